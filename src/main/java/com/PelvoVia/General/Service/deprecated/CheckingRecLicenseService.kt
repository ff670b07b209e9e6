/*
 * Keeps the call-recording library's serial and key stored in Settings current.
 * startActionCheckLicense starts the service only when Native.getExpiry reports less than a week
 * of remaining time. onStartCommand then runs handleActionCheckLicense2. When the device is
 * offline, that method posts an ongoing need-network notification. When it is online, the method
 * cancels that notification and reads the serial and key from the Firestore document
 * license/reclib. The service stops itself once that read completes.
 */
package com.PelvoVia.General.Service.deprecated

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.support.v4.app.NotificationCompat

import com.PelvoVia.General.Settings
import com.PelvoVia.General.Utils.NotificationUtils
import com.PelvoVia.General.Utils.Utils
import com.PelvoVia.R
import com.crashlytics.android.Crashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.nll.nativelibs.callrecording.Native

import org.jetbrains.anko.notificationManager

class CheckingRecLicenseService : Service() {


    lateinit var firebaseRemoteConfig: FirebaseRemoteConfig
    lateinit var db: FirebaseFirestore

    companion object {
        private const val ACTION_CHECK_LICENSE = "com.PelvoVia.General.Service.action.CHECK_LICENSE"

        /**
         * A fixed id, so generateNotificationsNeedNetwork replaces the same need-network
         * notification and cancelNeedInternetNotification removes it.
         */
        private const val NEED_NETWORK_NOTIFICATION_ID = 68912261

        /**
         * One week in seconds: 60*60*24*7 = 604800, compared with the value returned by
         * Native.getExpiry.
         */
        private const val MINIMAL_LEFT_TIME = 60 * 60 * 24 * 7

        fun startActionCheckLicense(context: Context) {
            val settings = Settings(context)
            // With expire at 86400 the check below is true and the service starts; at 700000 it is
            // not, and only a log line is written.
            val expire = Native.getExpiry(settings.callRecord.serialLib, settings.callRecord.keyLib)
            Crashlytics.log("expire $expire")


            if (expire < MINIMAL_LEFT_TIME) {
                val intent = Intent(context, CheckingRecLicenseService::class.java).apply {
                    action = ACTION_CHECK_LICENSE
                }

                context.startService(intent)
            }else {
                Crashlytics.log("break get rec license")
            }

        }

        /**
         * Cancels the need-internet notification if it exists.
         */
        fun cancelNeedInternetNotification(context: Context){
            // The !! throws if the system returns no NotificationManager.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            notificationManager!!.cancel(NEED_NETWORK_NOTIFICATION_ID)
        }


    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // The intent's action is not checked, so every start command runs the Firestore check.
        handleActionCheckLicense2()

        // The return value comes from the base Service. The work itself finishes asynchronously
        // and stops the service from the completion listener.
        return super.onStartCommand(intent,flags,startId)
    }


    override fun onBind(intent: Intent): IBinder? {
        return null
    }


    private fun handleActionCheckLicense() {


        val settings = Settings(applicationContext)

        Crashlytics.log("start get license")
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        firebaseRemoteConfig.fetch(0).addOnCompleteListener {
            Crashlytics.log("isSuccessful " + it.isSuccessful)
            Crashlytics.log("before activate (s) " + firebaseRemoteConfig.getLong("SERIAL_LIB"))
            Crashlytics.log("before activate (k) " + firebaseRemoteConfig.getString("KEY_LIB").isNotEmpty())

            if (it.isSuccessful) {
                val activate = firebaseRemoteConfig.activateFetched()

                Crashlytics.log("activateFetched $activate")
                if (!activate) {
                    Crashlytics.logException(Throwable("no activate fetched"))
                }
            } else {
                Crashlytics.logException(Throwable("no is successful"))
            }
            settings.callRecord.serialLib = firebaseRemoteConfig.getLong("SERIAL_LIB")
            settings.callRecord.keyLib = firebaseRemoteConfig.getString("KEY_LIB")
            stopService(Intent(applicationContext, javaClass))
        }



    }

    private fun handleActionCheckLicense2(){




        val settings = Settings(applicationContext)

        Crashlytics.log("start get license")

        // When offline, no request is made. A later start with a network cancels the notification
        // before reading.
        if (!Utils.isDeviceOnline(this)) {
            generateNotificationsNeedNetwork()
            return
        } else {
            cancelNeedInternetNotification(this)
        }


        db = FirebaseFirestore.getInstance()

         // A single document read; the listener runs on completion whether the read succeeds or
         // fails.
         db.collection("license").document("reclib")
                .get()
                .addOnCompleteListener { task ->
                    Crashlytics.log("isSuccessful " + task.isSuccessful)
                    Crashlytics.log("before activate (s) " + settings.callRecord.serialLib)
                    Crashlytics.log("before activate (k) " + !settings.callRecord.keyLib.isNullOrEmpty())

                    // Stored values are overwritten only when the task succeeds and a document is
                    // returned. Fields missing from the document yield null from getLong or
                    // getString.
                    if (task.isSuccessful) {
                        val document = task.result
                        if (document != null) {

                            settings.callRecord.serialLib = document.getLong("SERIAL_LIB")
                            settings.callRecord.keyLib = document.getString("KEY_LIB")
                        } else {
                            Crashlytics.logException(Throwable("No such document"))
                        }
                    } else {
                        Crashlytics.logException(task.exception)
                    }


                    // Stopping here, inside the listener, happens on every outcome, so the service
                    // ends after the read whether or not values were saved.
                    stopService(Intent(applicationContext, javaClass))
                }


    }

    private fun generateNotificationsNeedNetwork() {
        val pm = packageManager
        val intent = pm.getLaunchIntentForPackage(packageName)
        // Tapping the notification opens the app's launch activity. FLAG_UPDATE_CURRENT reuses any
        // existing PendingIntent with request code 0 and updates its extras.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val channelId = NotificationUtils.getChannelId(applicationContext)
        val needInternetNotification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_app)
            .setContentTitle(getString(R.string.notify_title_need_network))
            .setContentText(getString(R.string.notify_msg_need_network))
            .setContentIntent(pendingIntent)



            .build()

        // Ongoing and not clearable by the user
        needInternetNotification.flags = needInternetNotification.flags or Notification.FLAG_ONGOING_EVENT
        needInternetNotification.flags = needInternetNotification.flags or Notification.FLAG_NO_CLEAR

        // Posting with the fixed id replaces an earlier copy instead of adding another.
        notificationManager.notify(NEED_NETWORK_NOTIFICATION_ID, needInternetNotification)
    }




}
