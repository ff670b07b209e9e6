/*
 * Uploads locally stored call recordings that have no cloud file id yet to a remote service and
 * stores the id the service returns. Work arrives as intents on the IntentService worker thread:
 * an add-ids action first queues record ids into the cloud table, and then it, or a plain upload
 * action, runs one sync pass. A sync pass checks the token and the connection, starts a foreground
 * progress notification, then walks the pending rows, sending each file with up to three attempts.
 * Volatile companion flags publish the running state and let other components ask for the pass to
 * stop between rows.
 */
package com.PelvoVia.General.Service

import android.app.IntentService
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.CallLog
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.CallRecordFull.R
import com.PelvoVia.General.Providers.DBContentProviderManager
import com.PelvoVia.General.Receiver.CloudReceiver
import com.PelvoVia.General.Settings
import com.PelvoVia.General.Utils.Utils
import com.badoo.mobile.util.WeakHandler
import com.google.firebase.crash.FirebaseCrash
import retrofit2.Response
import com.PelvoVia.General.DataModel.ContentValuesHelper
import com.PelvoVia.CallRecorder.DataModel.CRCHelper as CursorHelper
import java.io.File
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import net.pelrelin.sprecord.ApiHelper
import net.pelrelin.sprecord.Data
import net.pelrelin.sprecord.RequestResponse

class SyncSpRecordIService : IntentService("SyncSpRecordIService") {
    companion object SyncSpRecordCompanion {
        private val ACTION_UPLOAD = "com.PelvoVia.General.Service.action.UPLOAD"
        internal val ACTION_ADD_ID = "com.PelvoVia.General.Service.action.ADD_IDS"
        internal val ACTION_FORCED_UPLOAD = "FORCED_UPLOAD"

        internal val EXTRA_IDS = "com.PelvoVia.General.Service.extra.IDS"

        /**
         * Shared across all instances and threads; onCreate sets the running flag and onDestroy
         * clears it, and each change is followed by a local state broadcast.
         */
        @Volatile private var mIsRunning = false
        @Volatile private var mIsStopRequested = false

        fun isRunning(): Boolean {
            return mIsRunning
        }

        fun isStopRequested(): Boolean {
            return mIsStopRequested
        }

        internal fun setStopRequested(value: Boolean) {
            mIsStopRequested = value
        }
    }

    private lateinit var mSettings: Settings

    internal var title: String = ""
    private val subtitle = ""
    internal lateinit var mBuilder: NotificationCompat.Builder
    internal lateinit var mNotificationManager: NotificationManager

    /**
     * Total pending rows for the current pass, written on the worker thread and volatile so other
     * threads read fresh values.
     */
    @Volatile internal var mCount = 0
    private val mTag = "PelreLin"
    internal val mNotificationId = 9
    internal val mHandler = WeakHandler()
    private val mUpdater = ProgressUpdater(this)

    internal var mCloudCountText: String = ""

    /**
     * Counts rows taken from the cursor, including rows skipped because their file is gone, so it
     * can reach mCount even when fewer files were uploaded.
     */
    @Volatile internal var mProcessedCount = 0
    private lateinit var mUserToken: String

    override fun onCreate() {
        // Set before the broadcast so receivers that query isRunning() already see true; the stop
        // flag is cleared so an earlier request does not cancel this run.
        mIsRunning = true
        sendSyncStateBroadcast()
        mIsStopRequested = false

        super.onCreate()

        mSettings = Settings(applicationContext)
        mUserToken = mSettings.general.userTokenSpRecord
        mNotificationManager = applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        mCloudCountText = getString(R.string.notify_msg_DataSyncCloudCount)
    }

    override fun onDestroy() {
        // Both flags are reset before the broadcast, so listeners see the service as idle with no
        // pending stop.
        mIsStopRequested = false
        mIsRunning = false
        sendSyncStateBroadcast()
        super.onDestroy()
    }

    private fun sendSyncStateBroadcast() {
        val intent = Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_STATE_SERVICE_SYNC_SPRECORD")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            val action = intent.action
            // Read for every action, so an add-ids intent can also bypass the Wi-Fi-only setting.
            var forcedUpload = intent.getBooleanExtra(ACTION_FORCED_UPLOAD, false)

            if (action == ACTION_ADD_ID) {
                var idsArray = intent.getIntArrayExtra(EXTRA_IDS)
                // One ContentValues per id; an entry for a negative id stays empty but is still
                // passed to bulkInsert.
                var valuesArray = Array<ContentValues>(idsArray.size, { ContentValues() })
                for (i in idsArray.indices) {
                    val recordIdFk = idsArray[i]
                    val values = valuesArray[i]

                    if (recordIdFk >= 0) {
                        values.put("Fk_id_record", recordIdFk)
                    }
                }
                if (valuesArray.isNotEmpty()) {
                    DBContentProviderManager.CRSpRecordCloud.bulkInsert(applicationContext, valuesArray)
                }
            } else if (action != ACTION_UPLOAD) {
                return
            }

            setupStartSync(forcedUpload)

        }
    }

    private fun setupStartSync(forcedUpload: Boolean) {
        // Syncing needs a non-empty token and a network. The Wi-Fi-only setting is checked only
        // when the upload is not forced: with onlyWiFi true on mobile data, sync becomes false,
        // while a forced upload still proceeds.
        val apiKey = !mUserToken.isEmpty()
        var sync = apiKey && Utils.isDeviceOnline(applicationContext)
        if (sync && !forcedUpload) {
            val settingsGeneral = mSettings.general
            var onlyWiFi = settingsGeneral.syncSpRecordOnlyWiFi
            sync = !(onlyWiFi && !Utils.isConnectedWifi(applicationContext))
        }

        if (!sync) {
            return
        }

        mBuilder = NotificationCompat.Builder(applicationContext)

        val baseActivityIntent = packageManager.getLaunchIntentForPackage(packageName)
        // The launch intent is asserted non-null and reused as the notification tap target.
        val mainActivityIntent = baseActivityIntent!!
        mainActivityIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

        val stopSyncIntent = Intent(applicationContext, CloudReceiver::class.java)
                .setAction("ACTION_SYNC_SERVICE_INTERRUPTED_SP_RECORD")
        // The stop button sends this broadcast to CloudReceiver; the loop below checks
        // isStopRequested() before each row.
        val stopPIntent = PendingIntent
                .getBroadcast(applicationContext, 0, stopSyncIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        val onClickPIntent = PendingIntent
                .getActivity(applicationContext, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val iconSmall: Int
        // Notification action buttons are only added from Jelly Bean onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.addAction(R.drawable.ic_cloud_off_grey600_24dp, getString(R.string.notify_btn_label_StopSync),
                    stopPIntent)
        }
        // Lollipop and later get the grey icon plus an accent color; older versions use the white
        // icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconSmall = R.drawable.ic_cloud_sync_grey600_24dp
            mBuilder.setColor(applicationContext.resources.getColor(R.color.clr_primary))
        } else {
            iconSmall = R.drawable.ic_cloud_sync_white_24dp
        }
        val iconLarge = BitmapFactory.decodeResource(applicationContext.resources,
                R.drawable.ic_stat_notify_rec_ok_large)

        mBuilder.setLargeIcon(iconLarge)
                .setSmallIcon(iconSmall)
                .setContentTitle(title)
                .setContentIntent(onClickPIntent)
        mBuilder.setContentText(null)
                .setProgress(100, 0, true)

        val notification = mBuilder.build()

        // Promotes the service to the foreground for the length of the pass, using the same id as
        // the progress notification.
        startForeground(mNotificationId, notification)

        // Removing first leaves only one updater post pending if a second pass starts.
        mHandler.removeCallbacks(mUpdater)
        mHandler.postDelayed(mUpdater, 100)

        // Selects only rows whose IdCloudFile is empty; once a row is uploaded and its id is
        // written back, later passes no longer pick it up.
        val cursor = DBContentProviderManager.CRSpRecordCloud.getRawData(applicationContext, "IdCloudFile = ''", null)
        try {
            mCount = cursor.count
            while (cursor.moveToNext()) {
                if (isStopRequested()) {
                    break
                }
                mProcessedCount++

                val pathFile = CursorHelper.getPathFile(cursor)
                if (!File(pathFile).exists()) {
                    continue
                }

                val callType = CursorHelper.getCallType(cursor)
                val createDate = CursorHelper.getDateTime(cursor)
                val durationInMillis = CursorHelper.getDuration(cursor)
                // Whole seconds, truncated: 65432 ms becomes "65".
                val callDur = (durationInMillis / 1000).toString()
                val inOut: String
                when (callType) {
                    CallLog.Calls.OUTGOING_TYPE -> inOut = "out"
                    CallLog.Calls.INCOMING_TYPE -> inOut = "in"
                    else -> inOut = "unk"
                }
                // For an outgoing call, the in-fields are blank and the out-fields carry the
                // number and name; an incoming call is the reverse. Any other call type blanks all
                // four fields.
                val contactInSubscrNumber: String = maskOutgoing(CursorHelper.getPhoneSubscr(cursor), callType)
                val contactOutSubscrNumber: String = maskIncoming(CursorHelper.getPhoneSubscr(cursor), callType)

                val contactInSubscrName: String = maskOutgoing(CursorHelper.getNameSubscr(cursor), callType)
                val contactOutSubscrName: String = maskIncoming(CursorHelper.getNameSubscr(cursor), callType)
                val comment = CursorHelper.getComment(cursor)

                val data = Data(mUserToken, mTag, "", createDate, callDur, inOut, contactInSubscrNumber,
                        contactOutSubscrNumber, contactInSubscrName, contactOutSubscrName, comment, pathFile)

                val maxAttempts = 3
                var result: Response<RequestResponse>? = null
                // Up to three attempts, and only the four caught network exceptions lead to a
                // retry; any other exception leaves the method, and the finally block still closes
                // the cursor.
                for (i in 0..maxAttempts - 1) {
                    try {
                        Log.d("SyncSpRecordIService", "Try sendRequest: " + i)
                        result = ApiHelper.sendRequest<RequestResponse>(applicationContext, data, false)
                        break
                    } catch (e: SocketTimeoutException) {
                        FirebaseCrash.report(e)
                        Log.e("SyncSpRecordIService", "", e)
                    } catch (e: SSLException) {
                        FirebaseCrash.log("Try sendRequest: " + i)
                        FirebaseCrash.log("result " + if (result == null) null else result!!.toString())
                        FirebaseCrash.report(e)
                        Log.e("SyncSpRecordIService", "", e)
                    } catch (e: UnknownHostException) {
                        FirebaseCrash.report(e)
                        Log.e("SyncSpRecordIService", "", e)
                    } catch (e: SocketException) {
                        FirebaseCrash.report(e)
                        Log.e("SyncSpRecordIService", "", e)
                    }

                }
                // If no attempt returned a response, the whole pass stops rather than moving to
                // the next row, leaving the remaining rows for a later run.
                if (result == null) {
                    break
                }
                var uploaded = false
                if (result.isSuccessful) {
                    val resBody = result.body()
                    // A missing body, data or id yields -1, and only a positive id counts as a
                    // successful upload, even when the HTTP status is successful.
                    val idFile = (resBody?.data?.id)?.toInt() ?: -1
                    if (idFile > 0) {
                        Log.d("SyncSpRecordIService", "Uploaded file: " + pathFile)

                        val values = ContentValues()
                        val data = result.body()!!.data
                        ContentValuesHelper.setString(values, "IdCloudFile", data.id)
                        val idRecord = CursorHelper.getId(cursor)
                        // Writes the cloud id back by the record's id, which removes the row from
                        // future pending queries.
                        DBContentProviderManager.CRSpRecordCloud.updateByIdRecord(applicationContext, values, idRecord)

                        Log.d("SyncSpRecordIService", "Updated id file: " +
                                result.body()!!.data.id)
                        uploaded = true
                    }
                }

                if (!uploaded) {
                    // Failed uploads are reported with the response body text, and the loop
                    // continues with the next row.
                    FirebaseCrash.report(Exception("${result.body()}"))
                    Log.d("SyncSpRecordIService", "Error uploading file: " + pathFile)
                }
                Log.d("SyncSpRecordIService", "Result: " + result.body())

                // Sent after every row that reached the server, whether or not the upload
                // succeeded; rows skipped for a missing file send nothing.
                sendCallRecordsChanged()
            }

            // A final broadcast also follows a stop request, a network failure, or an empty
            // cursor.
            sendCallRecordsChanged()
        } finally {
            cursor.close()
        }
    }

    // Keeps the value only for outgoing calls
    private fun maskIncoming(value: String, callType: Int): String = when (callType) {
        CallLog.Calls.OUTGOING_TYPE -> value
        else -> ""
    }

    // Keeps the value only for incoming calls
    private fun maskOutgoing(value: String, callType: Int): String = when (callType) {
        CallLog.Calls.INCOMING_TYPE -> value
        else -> ""
    }

    /**
     * A global broadcast, unlike the local one used for the service state.
     */
    private fun sendCallRecordsChanged() {
        this.sendBroadcast(Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_CALL_RECORDS"))
    }
}
