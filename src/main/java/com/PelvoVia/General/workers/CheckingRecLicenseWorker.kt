/*
 * Fetches the "reclib" document from the Firestore "license" collection and copies its SERIAL_LIB
 * and KEY_LIB fields into the call-record settings. If the device is offline, doWork posts a
 * persistent notification that opens the app and returns failure without touching Firestore. If it
 * is online, doWork first cancels that notification and then starts the read. doWork returns
 * success as soon as the read has started, and the settings are written later from the completion
 * listener.
 */
package com.PelvoVia.General.workers

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.support.v4.app.NotificationCompat
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.PelvoVia.General.Settings
import com.PelvoVia.General.Utils.NotificationUtils
import com.PelvoVia.General.Utils.Utils
import com.PelvoVia.R
import com.crashlytics.android.Crashlytics
import com.google.firebase.firestore.FirebaseFirestore
import org.jetbrains.anko.notificationManager

class CheckingRecLicenseWorker(context: Context, workerParameters: WorkerParameters)
    : Worker(context, workerParameters) {
    private val tag = CheckingRecLicenseWorker::class.java.simpleName
    lateinit var db : FirebaseFirestore

    companion object {
        /**
         * One fixed ID is used both to post and to cancel the need-network notice, so posting
         * again replaces the shown notice instead of adding a second one.
         */
        private const val NEED_NETWORK_NOTIFICATION_ID = 68912261

        /**
         * Lives in the companion so that code without a worker instance can clear the notice;
         * doWork also calls it on the online path.
         */
        fun cancelNeedInternetNotification(context: Context) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            notificationManager!!.cancel(NEED_NETWORK_NOTIFICATION_ID)
        }
    }

    override fun doWork(): Result {
        Log.d(tag, "doWork start")
        val settings = Settings(applicationContext)

        Crashlytics.log("start get license")


        // Offline: show the notice and stop here, so no Firestore call is made.
        if (!Utils.isDeviceOnline(applicationContext)) {
            generateNotificationsNeedNetwork()
            return Result.failure()
        }
        // The device is online now, so any notice left from an earlier offline run is stale.
        cancelNeedInternetNotification(applicationContext)

        db = FirebaseFirestore.getInstance()

        val docRef = db.collection("license").document("reclib");
        docRef.get()
                .addOnCompleteListener { task -> 
                    Log.d(tag, "isSuccessful " + task.isSuccessful.toString())
                    Crashlytics.log("isSuccessful " + task.isSuccessful.toString())

                    // The stored values are logged before the listener may overwrite them, so the
                    // log shows both the old and the new values.
                    Crashlytics.log("before activate (s) " + settings.callRecord.serialLib.toString())
                    Crashlytics.log("before activate (k) " + settings.callRecord.keyLib)
                    if (task.isSuccessful) {
                        // Both fields are written from the same snapshot; a failed task or a null
                        // result leaves the stored values unchanged.
                        if (task.result != null) {
                            settings.callRecord.serialLib = task.result!!.getLong("SERIAL_LIB")
                            settings.callRecord.keyLib = task.result!!.getString("KEY_LIB")
                        } else {
                            Crashlytics.logException(Throwable("No such document"))
                            Log.d(tag, "No such document")
                        }
                    } else {
                        Crashlytics.logException(task.exception)
                        Log.d(tag, task.exception.toString())
                    }
                }

        Log.d(tag, "doWork stop")
        return Result.success()
    }

    /**
     * Tapping the notice launches the app's launch activity; the ongoing and no-clear flags keep
     * the user from dismissing it, so it stays until cancelNeedInternetNotification runs.
     */
    private fun generateNotificationsNeedNetwork() {
        val packageManager = applicationContext.packageManager
        val intent = packageManager.getLaunchIntentForPackage(applicationContext.packageName)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and refreshes it
        // each time the notice is posted.
        val pendingIntent = PendingIntent.getActivity(applicationContext,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val CHANNEL_ID = NotificationUtils.getChannelId(applicationContext)

        val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle(applicationContext.getString(R.string.notify_title_need_network))
                .setContentText(applicationContext.getString(R.string.notify_msg_need_network))
                .setContentIntent(pendingIntent)


        val notification = builder.build()
        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR

        applicationContext.notificationManager.notify(NEED_NETWORK_NOTIFICATION_ID, notification)
    }

}
