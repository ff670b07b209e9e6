/*
 * Uploads call recordings that have no cloud id yet to a remote API, then writes the id the API
 * returns back into the content provider. onHandleIntent runs an upload, or first bulk-inserts the
 * ids it was given and then uploads. The upload runs in the foreground. A handler runnable redraws
 * its notification each second from volatile counters that the loop updates. The companion flags
 * SERVICE_STATE_RUN and FLAG_INTERRUPTED are shared by all instances: onCreate and onDestroy set
 * the run state and broadcast it, and interruptService sets the flag the loop checks between
 * records.
 */
package com.PelvoVia.General.Service.deprecated

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.IntentService
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.CallLog
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log

import com.PelvoVia.CallRecorder.DataModel.CRCHelper
import com.PelvoVia.CallRecorder.DataModel.CRSpRecordCHelper
import com.PelvoVia.General.DataModel.ContentValuesHelper
import com.PelvoVia.General.Providers.DBContentProviderManager
import com.PelvoVia.General.Receiver.CloudReceiver
import com.PelvoVia.General.Settings
import com.PelvoVia.General.Utils.NotificationUtils
import com.PelvoVia.General.Utils.Utils
import com.PelvoVia.R
import com.badoo.mobile.util.WeakHandler
import com.crashlytics.android.Crashlytics

import java.io.File
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import net.pelrelin.sprecord.ApiHelper
import net.pelrelin.sprecord.Data
import net.pelrelin.sprecord.RequestResponse

import retrofit2.Response

/**
 * Deprecation warnings are silenced for the whole class, which covers calls such as
 * Resources.getColor(int) and TelephonyManager.deviceId below.
 */
@Suppress("DEPRECATION")
class SyncSpRecordIService : IntentService("SyncSpRecordIService") {

    /**
     * Sent as the source field of every Data request.
     */
    private val sourceForSpRecord = "PelreLin"
    private lateinit var settings: Settings
    /**
     * Read once in onCreate; checkToNeedSync stops the upload when it is empty, so no request is
     * built without a token.
     */
    private lateinit var userToken: String
    /**
     * One id shared by startForeground, notify and cancel, so each refresh replaces the foreground
     * notification instead of adding another.
     */
    private val notifyId = 9
    private var notificationManager: NotificationManager? = null
    private var uploadMessage: String = ""
    private lateinit var mBuilder: NotificationCompat.Builder
    /**
     * Written by the upload loop and read by rnUpdateProgress; volatile so each tick sees the
     * latest values.
     */
    @Volatile private var countOfProcessedItem: Int = 0
    @Volatile private var totalCountOfItem: Int = 0
    private var handler = WeakHandler()
    /**
     * Format string loaded in onCreate and filled with the processed and total counts.
     */
    private var msgUploadCount = ""

    override fun onCreate() {
        // Marked running and broadcast before any work. The interrupt flag is cleared so an
        // earlier stop request does not end this run.
        SERVICE_STATE_RUN = true
        sendBroadcastChangeStateService()
        FLAG_INTERRUPTED = false
        super.onCreate()
        settings = Settings(applicationContext)
        userToken = settings.General().userTokenSpRecord
        notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        msgUploadCount = getString(R.string.notify_msg_DataSyncCloudCount)
    }

    override fun onDestroy() {
        // Clearing the run state also makes rnUpdateProgress cancel the notification on its next
        // tick.
        FLAG_INTERRUPTED = false
        SERVICE_STATE_RUN = false
        sendBroadcastChangeStateService()
        super.onDestroy()
    }

    private fun sendBroadcastChangeStateService() {
        val intent = Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_STATE_SERVICE_SYNC_SPRECORD")
        // LocalBroadcastManager delivers only inside this app's process.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    override fun onHandleIntent(intent: Intent?) {
        // Null intents and unknown actions do nothing.
        intent?.let {
            val action = it.action
            val forcedUpload = it.getBooleanExtra(EXTRA_FORCED_UPLOAD, false)
            if (ACTION_UPLOAD == action) {
                handleActionUpload(forcedUpload)
            } else if (ACTION_ADD_IDS == action) {
                // The ids are inserted first, and the same forcedUpload flag then governs the
                // upload that follows.
                val arrIdCloudFiles = it.getIntArrayExtra(EXTRA_IDS)
                handleActionAddIds(arrIdCloudFiles)
                handleActionUpload(forcedUpload)
            }
        }
    }

    /** handle action upload call records. */
    private fun handleActionUpload(forcedUpload: Boolean) {
        if (!checkToNeedSync(forcedUpload)) return

        showNotification()

        val uid = getUID()
        val crContentProviders = DBContentProviderManager.CRSpRecordCloud

        var cursor: Cursor? = null
        try {
            // Selects rows whose IdCloudFile is an empty string; a row leaves this set once
            // updateByIdRecord stores its cloud id.
            cursor = crContentProviders.getRawData(
                    applicationContext, "IdCloudFile = ''", null)
            totalCountOfItem = cursor.count
            // Interruption is checked only between records, so a request already sent still
            // finishes.
            while (cursor.moveToNext() && !FLAG_INTERRUPTED) {
                // Counted before the file check, so skipped rows still advance progress: 4 rows
                // with one missing file still end at 4 of 4.
                countOfProcessedItem++
                val pathFile = CRCHelper.getPathFile(cursor)
                val file = File(pathFile)
                // A row whose file is gone sends no request and keeps its empty id.
                if (!file.exists()) continue
                val typeCall = CRCHelper.getCallType(cursor)
                val userPhoneNumber = settings.General().userPhoneNumberSpRecord
                // Duration is divided by 1000 with integer division, e.g. 65432 becomes "65".
                // getFrom and getTo fill both the number and the name fields by call direction.
                val data = Data(userToken,
                        sourceForSpRecord,
                        uid ?: "",
                        CRCHelper.getDateTime(cursor),
                        (CRCHelper.getDuration(cursor) / 1000).toString(),
                        getCallDir(typeCall),
                        getFrom(CRCHelper.getPhoneSubscr(cursor), userPhoneNumber, typeCall),
                        getTo(CRCHelper.getPhoneSubscr(cursor), userPhoneNumber, typeCall),
                        getFrom(CRCHelper.getNameSubscr(cursor), userPhoneNumber, typeCall),
                        getTo(CRCHelper.getNameSubscr(cursor), userPhoneNumber, typeCall),
                        CRCHelper.getComment(cursor),
                        pathFile)
                var result: Response<RequestResponse>? = null

                // Up to three attempts. The first response returned ends the loop, even an
                // unsuccessful HTTP one. Only the four caught network exceptions are retried; any
                // other exception leaves the method through the finally block.
                for (i in 0..2) {
                    try {
                        Log.d(TAG, "Try sendRequest: " + i)
                        result = ApiHelper.sendRequest<RequestResponse>(applicationContext, data, false)
                        break
                    } catch (e: SocketTimeoutException) {
                        Crashlytics.logException(e)
                        Log.e(TAG, "", e)
                    } catch (e: SSLException) {
                        Crashlytics.log("Try sendRequest: " + i)
                        Crashlytics.log("result " + result?.toString())
                        Crashlytics.logException(e)
                        Log.e(TAG, "", e)
                    } catch (e: UnknownHostException) {
                        Crashlytics.logException(e)
                        Log.e(TAG, "", e)
                    } catch (e: SocketException) {
                        Crashlytics.logException(e)
                        Log.e(TAG, "", e)
                    }
                }

                // No response after all attempts: stop syncing the remaining records
                if (result == null) break

                // Success needs an HTTP success and a body id above zero; a missing body or id
                // falls back to -1 and fails.
                if (result.isSuccessful && result.body()?.data?.id?.toInt() ?: -1 > 0) {
                    Log.d(TAG, "Uploaded file: " + pathFile)
                    val values = ContentValues()
                    // Storing the id removes the row from the empty-IdCloudFile query, so it is
                    // not uploaded again.
                    ContentValuesHelper.setString(values, "IdCloudFile",
                            result.body()!!.data.id)
                    crContentProviders.updateByIdRecord(applicationContext, values, CRCHelper.getId(cursor))
                    Log.d(TAG, "Updated id file: " + result.body()!!.data.id)
                } else {
                    // On failure the row keeps its empty id, so a later run selects it again.
                    Crashlytics.logException(Exception(result.body().toString()))
                    Log.d(TAG, "Error uploading file: " + pathFile)
                }
                result.let {
                    Log.d(TAG, "Result: " + it.body())
                }
                // Broadcast after each record so listeners can refresh. The one after the loop
                // also covers zero rows and the early break.
                sendBroadcastChangeCR()
            }
            sendBroadcastChangeCR()
        } finally {
            // Closes the cursor on every exit, including exceptions.
            cursor?.close()
        }
    }

    /**
     * Tries deviceId first; on Android O and later it falls back to imei and then meid. It can
     * still return null, which the upload sends as "".
     */
    private fun getUID(): String? {
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var uid = telephonyManager.deviceId
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            uid = uid ?: telephonyManager.imei
            uid = uid ?: telephonyManager.meid
        }
        return uid
    }

    /** Show notification with message and percentage of sync record. */
    private fun showNotification() {
        // Must run before the first rnUpdateProgress tick, because generateNotification creates
        // the mBuilder that the tick uses.
        startForeground(notifyId, generateNotification(true))
        startUpdateProgressScan()
    }

    private fun startUpdateProgressScan() {
        // Removing first leaves only one pending tick if this is called again.
        handler.removeCallbacks(rnUpdateProgress)
        handler.postDelayed(rnUpdateProgress, 100)
    }

    /**
     * Redraws every second while the service runs. When isServiceRun turns false, it removes
     * itself and cancels the notification, which ends the cycle.
     */
    private val rnUpdateProgress = object : Runnable {
        override fun run() {
            if (!isServiceRun()) {
                handler.removeCallbacks(this)
                notificationManager?.cancel(notifyId)
            } else {
                if (TextUtils.isEmpty(itemName)) {
                    mBuilder.setContentTitle(uploadMessage)
                } else {
                    mBuilder.setContentTitle(itemName)
                }
                // The bar is always indeterminate here, so the text carries the numbers, e.g. the
                // format filled with 3 and 12.
                if (totalCountOfItem > 0) {
                    mBuilder.setContentText(String.format(msgUploadCount, countOfProcessedItem, totalCountOfItem))
                            .setProgress(100,
                                    Utils.getPercentageProgress(totalCountOfItem, countOfProcessedItem),
                                    true)
                } else {
                    // Before the total is known, no count text is shown.
                    mBuilder.setContentText(null).setProgress(100, 0, true)
                }
                notificationManager?.notify(notifyId, mBuilder.build())
                handler.postDelayed(this, 1000)
            }
        }
    }

    private val itemName = ""

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("InlinedApi")
    private fun generateNotification(indeterminate: Boolean): Notification {
        val channelId = NotificationUtils.getChannelId(applicationContext)
        // Builds a new builder into mBuilder; rnUpdateProgress keeps mutating this same instance.
        mBuilder = NotificationCompat.Builder(applicationContext, channelId)

        val intent = packageManager.getLaunchIntentForPackage(packageName)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

        // The Stop action sends this action string to CloudReceiver as a broadcast.
        val intentServiceInterrupted = Intent(applicationContext, CloudReceiver::class.java)
        intentServiceInterrupted.action = "ACTION_SYNC_SERVICE_INTERRUPTED_SP_RECORD"
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
        val pendingIntentServiceInterrupted = PendingIntent.getBroadcast(applicationContext, 0, intentServiceInterrupted, PendingIntent.FLAG_CANCEL_CURRENT)

        // Tapping the notification opens the app's launch activity with FLAG_ACTIVITY_SINGLE_TOP.
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.addAction(R.drawable.ic_cloud_off_grey600_24dp,
                    getString(R.string.notify_btn_label_StopSync), pendingIntentServiceInterrupted)
        }
        val icon: Int
        // On Lollipop and later the notification uses the grey icon with an accent color; older
        // versions get the white icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = R.drawable.ic_cloud_sync_grey600_24dp
            mBuilder.setColor(applicationContext.resources.getColor(R.color.clr_primary))
        } else {
            icon = R.drawable.ic_cloud_sync_white_24dp
        }
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(applicationContext.resources,
                R.drawable.ic_stat_notify_rec_ok_large))
                .setSmallIcon(icon)
                .setContentTitle(uploadMessage)
                .setContentIntent(pendingIntent)
        mBuilder.setContentText(null).setProgress(100, 0, indeterminate)
        return mBuilder.build()
    }

    /**
     * Order matters: no token or no network always stops. A forced upload skips only the
     * Wi-Fi-only setting.
     */
    private fun checkToNeedSync(forcedUpload: Boolean): Boolean {
        if (userToken.isEmpty()) return false
        if (!Utils.isDeviceOnline(applicationContext)) return false
        if (forcedUpload) return true
        val generalSettings = settings.general
        if (generalSettings.syncSpRecordOnlyWiFi && !Utils.isConnectedWifi(applicationContext)) return false
        return true
    }

    /** handle action add id files. */
    private fun handleActionAddIds(arrIdCloudFiles: IntArray) {
        // One ContentValues per id; an empty array skips bulkInsert.
        val arrValues = arrayOfNulls<ContentValues>(arrIdCloudFiles.size)
        for (i in arrIdCloudFiles.indices) {
            arrValues[i] = CRSpRecordCHelper.createContentValues(arrIdCloudFiles[i], null)
        }
        if (arrValues.isNotEmpty()) {
            val crContentProviders = DBContentProviderManager.CRSpRecordCloud
            crContentProviders.bulkInsert(applicationContext, arrValues)
        }
    }

    private fun sendBroadcastChangeCR() {
        val intent = Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_CALL_RECORDS")
        sendBroadcast(intent)
    }

    /**
     * Types other than outgoing and incoming, such as missed, map to "unk".
     */
    private fun getCallDir(cdCallType: Int): String {
        var cdCall: String = "unk"
        when (cdCallType) {
            CallLog.Calls.OUTGOING_TYPE -> cdCall = "out"
            CallLog.Calls.INCOMING_TYPE -> cdCall = "in"
        }
        return cdCall
    }

    /**
     * Incoming: the caller is the remote number. Outgoing: the caller is the user's own number.
     * Other types give "". Example: incoming from 555 gives from = 555.
     */
    private fun getFrom(number: String, myNumber: String, callType: Int): String =
            when (callType) {
                CallLog.Calls.INCOMING_TYPE -> number
                CallLog.Calls.OUTGOING_TYPE -> myNumber
                else -> ""
            }

    /**
     * Mirror of getFrom: incoming goes to the user's number, outgoing to the remote number.
     */
    private fun getTo(number: String, myNumber: String, callType: Int): String =
            when (callType) {
                CallLog.Calls.INCOMING_TYPE -> myNumber
                CallLog.Calls.OUTGOING_TYPE -> number
                else -> ""
            }

    companion object {
        private val ACTION_UPLOAD = "com.PelvoVia.General.Service.action.UPLOAD"
        private val ACTION_ADD_IDS = "com.PelvoVia.General.Service.action.ADD_IDS"
        private val EXTRA_IDS = "com.PelvoVia.General.Service.extra.IDS"
        /**
         * Public key read by onHandleIntent for both actions; when absent it defaults to false.
         */
        val EXTRA_FORCED_UPLOAD = "FORCED_UPLOAD"
        private val TAG = "SyncSpRecordIService"
        /**
         * Companion state shared by every instance and thread, hence volatile.
         */
        @Volatile private var SERVICE_STATE_RUN: Boolean = false
        @Volatile private var FLAG_INTERRUPTED: Boolean = false

        /**
         * forcedUpload defaults to false, so the Wi-Fi-only setting applies unless the caller sets
         * it.
         */
        fun startActionUpload(context: Context, forcedUpload: Boolean = false) {
            val intent = Intent(context, SyncSpRecordIService::class.java)
            intent.action = ACTION_UPLOAD
            intent.putExtra(EXTRA_FORCED_UPLOAD, forcedUpload)
            Utils.startServiceFromSDK(context, intent)
        }

        fun startActionAddIds(context: Context, ids: IntArray) {
            val intent = Intent(context, SyncSpRecordIService::class.java)
            intent.action = ACTION_ADD_IDS
            intent.putExtra(EXTRA_IDS, ids)
            Utils.startServiceFromSDK(context, intent)
        }

        /**
         * True from onCreate until onDestroy.
         */
        fun isServiceRun(): Boolean {
            return SERVICE_STATE_RUN
        }

        /**
         * Only sets the flag. The loop stops before the next record, and onDestroy clears the flag
         * again.
         */
        fun interruptService() {
            FLAG_INTERRUPTED = true
        }
    }
}
