/*
 * Uploads call recordings that have no cloud ID yet to a remote record service. doWork calls init
 * to load settings, the user token and the notification string, then reads the forced flag from
 * the input data and calls handleActionUpload. That method stops unless checkToNeedSync allows the
 * sync. It then walks every pending database row, builds a Data request from the row's call fields
 * and file path, and sends it with up to three attempts. When a response carries a positive id,
 * the id is saved to the row, so the next query no longer returns it. A change broadcast follows
 * every response and the end of the pass. A row that still has no response after three attempts
 * ends the pass, and its remaining rows wait for a later run.
 */
package com.PelvoVia.General.workers

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.CallLog
import android.telephony.TelephonyManager
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.PelvoVia.CallRecorder.DataModel.CRCHelper
import com.PelvoVia.General.DataModel.ContentValuesHelper
import com.PelvoVia.General.Providers.DBContentProviderManager
import com.PelvoVia.General.Settings
import com.PelvoVia.General.Utils.Utils
import com.PelvoVia.General.Utils.WorkerUtils
import com.PelvoVia.R
import com.crashlytics.android.Crashlytics
import net.pelrelin.sprecord.ApiHelper
import net.pelrelin.sprecord.Data
import net.pelrelin.sprecord.RequestResponse
import retrofit2.Response
import java.io.File
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

class SyncSpRecordWorker(context: Context, workerParameters: WorkerParameters) :
        Worker(context, workerParameters) {
    /**
     * The lateinit fields are filled by init(), which doWork calls first; reading them before that
     * throws.
     */
    private lateinit var settings: Settings
    private lateinit var userToken: String
    /**
     * Set to the size of the pending-row query. countOfProcessedItem is incremented before the
     * file-exists check, so rows with missing files are counted as well.
     */
    @Volatile private var totalCountOfItem: Int = 0
    @Volatile private var countOfProcessedItem: Int = 0
    private var notificationManager: NotificationManager? = null
    private val sourceForSpRecord = "PelreLin"
    private var msgUploadCount = ""

    override fun doWork(): Result {
        init()

        // If the key is absent, the default false means the Wi-Fi-only setting is respected.
        val isForcedUpload: Boolean = inputData.getBoolean(EXTRA_FORCED_UPLOAD, false)
        handleActionUpload(isForcedUpload)

        return Result.success()
    }


    private fun init() {
        settings = Settings(applicationContext)
        userToken = settings.General().userTokenSpRecord

        notificationManager = applicationContext.getSystemService(Context
                .NOTIFICATION_SERVICE) as NotificationManager
        msgUploadCount = applicationContext.getString(R.string.notify_msg_DataSyncCloudCount)
    }

    private fun handleActionUpload(forcedUpload: Boolean) {
        if(!checkToNeedSync(forcedUpload)) return

        // When no device identifier is available, an empty string is sent as unk_id.
        val uid = getUID() ?: ""

        //region upload from DB
        val cursor = DBContentProviderManager.CRSpRecordCloud.getRawData(applicationContext,
                "IdCloudFile = ''", null)
        // The query selects only rows whose IdCloudFile is empty, that is, rows not yet uploaded;
        // the finally block closes the cursor even when a request throws.
        try {
            totalCountOfItem = cursor.count
            while (cursor.moveToNext()) {
                countOfProcessedItem++

                val pathRecFile = CRCHelper.getPathFile(cursor)
                val file = File(pathRecFile!!)
                // A row whose recording file no longer exists is skipped without any change, so it
                // stays pending.
                if (file.exists()) {
                    val ctype = CRCHelper.getCallType(cursor)
                    val myNumber = settings.General().userPhoneNumberSpRecord
                    val unk_id = uid
                    val call_date = CRCHelper.getDateTime(cursor)
                    // The duration is divided by 1000 with integer truncation, so 65432 becomes
                    // "65".
                    val talk_time = (CRCHelper.getDuration(cursor) / 1000).toString()
                    val call_dir = getCallDir(ctype)
                    val number = CRCHelper.getPhoneSubscr(cursor)
                    // The call direction decides which side is the user. Incoming goes from the
                    // subscriber to myNumber, outgoing goes from myNumber to the subscriber, and
                    // any other type leaves both ends empty.
                    val phoneFrom = getFrom(number, myNumber, ctype)
                    val phoneTo = getTo(number, myNumber, ctype)
                    val name = CRCHelper.getNameSubscr(cursor)
                    // The same helpers are applied to names. For an incoming call, nameFrom is the
                    // contact name and nameTo is the user's own number; for an outgoing call these
                    // are swapped.
                    val nameTo = getTo(name, myNumber, ctype)
                    val nameFrom = getFrom(name, myNumber, ctype)
                    val comment = CRCHelper.getComment(cursor)


                    val data = Data(userToken, sourceForSpRecord, unk_id, call_date, talk_time,
                            call_dir, phoneFrom, phoneTo, nameFrom, nameTo, comment!!,
                            pathRecFile)


                    var result: Response<RequestResponse>? = null

                    // Добавляем количество ошибок, если ошибка / 3, то ошибка :)
                    for (i in 0..2) {
                        try {
                            Log.d("SyncSpRecordIService", "Try sendRequest: $i")
                            result = ApiHelper.sendRequest(applicationContext, data, false)
                            break
                        } catch (e: SocketTimeoutException) {
                            Crashlytics.logException(e)
                            Log.e("SyncSpRecordIService", "", e)
                        } catch (e: SSLException) {
                            Crashlytics.log("Try sendRequest: $i")
                            Crashlytics.log("result ${result?.toString()}")
                            Crashlytics.logException(e)
                            Log.e("SyncSpRecordIService", "", e)
                        } catch (e: UnknownHostException) {
                            Crashlytics.logException(e)
                            Log.e("SyncSpRecordIService", "", e)
                        } catch (e: SocketException) {
                            Crashlytics.logException(e)
                            Log.e("SyncSpRecordIService", "", e)
                        }
                    }


                    if (result != null) {
                        // An upload counts only if HTTP succeeded and the body's data.id converts
                        // to a positive number; a missing body or id falls back to -1. For
                        // example, id "17" is stored, while "0" goes to the error branch.
                        if (result.isSuccessful && (result.body()?.data?.id?.toInt() ?: -1) > 0) {
                            Log.d("SyncSpRecordIService", "Uploaded file: " + pathRecFile)

                            val cvCR = ContentValues()
                            // Writing the id means this row no longer matches the "IdCloudFile =
                            // ''" query, so later runs do not upload it again.
                            ContentValuesHelper.setString(cvCR, "IdCloudFile",
                                    result.body()!!.data.id)
                            DBContentProviderManager.CRSpRecordCloud.updateByIdRecord(
                                    applicationContext, cvCR, CRCHelper.getId(cursor))
                            Log.d("SyncSpRecordIService",
                                    "Updated id file: " + result.body()!!.data.id)
                        } else {
                            val message = result.body().toString()
                            Crashlytics.logException(Exception(message))
                            Log.d("SyncSpRecordIService", "Error uploading file: " + pathRecFile)
                        }

                        Log.d("SyncSpRecordIService", "Result: " + result.body())
                        // A broadcast goes out after each response, so listeners can refresh while
                        // the pass is still running.
                        sendBroadcastChangeCR()
                    } else {
                        // no response from the server: stop uploading the remaining records
                        break
                    }
                } //if file not exist
            }
        } finally {
            cursor.close()
        }
        //endregion upload from DB
        sendBroadcastChangeCR()
    }


    /**
     * Sent after every response and once after the loop whenever the sync was allowed to run, even
     * if nothing was uploaded.
     */
    private fun sendBroadcastChangeCR() {
        val broadcastFinishUploadCR = Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_CALL_RECORDS")
        applicationContext.sendBroadcast(broadcastFinishUploadCR)
    }

    private fun getUID(): String? {
        val manager = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // On API 26 and above, the IMEI is tried first and then the MEID; older versions use
        // deviceId.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.imei ?: manager.meid
        } else {
            manager.deviceId
        }
    }

    /**
     * The checks run in order. A missing token or no network blocks the sync even when it is
     * forced. Forcing skips only the Wi-Fi check. Otherwise the sync is blocked only when the
     * Wi-Fi-only setting is on and the connection is not Wi-Fi.
     */
    private fun checkToNeedSync(forcedUpload: Boolean): Boolean {
        if (userToken.isEmpty())
            return false

        if (!Utils.isDeviceOnline(applicationContext))
            return false

        if (forcedUpload)
            return true

        val syncSpRecordOnlyWiFi = settings.general.syncSpRecordOnlyWiFi

        return !(syncSpRecordOnlyWiFi && !Utils.isConnectedWifi(applicationContext))

    }

    /**
     * Any call type other than incoming or outgoing, such as a missed call, is sent as "unk".
     */
    private fun getCallDir(callType: Int): String {
        return when (callType) {
            CallLog.Calls.INCOMING_TYPE -> "in"
            CallLog.Calls.OUTGOING_TYPE -> "out"
            else -> "unk"
        }
    }

    private fun getFrom(number: String, myNumber: String, callType: Int): String {
        return when (callType) {
            CallLog.Calls.INCOMING_TYPE -> number
            CallLog.Calls.OUTGOING_TYPE -> myNumber
            else -> ""
        }
    }

    /**
     * This mirrors getFrom: the two helpers always return opposite ends for the same call type.
     */
    private fun getTo(number: String, myNumber: String, callType: Int): String {
        return when (callType) {
            CallLog.Calls.INCOMING_TYPE -> myNumber
            CallLog.Calls.OUTGOING_TYPE -> number
            else -> ""
        }
    }

    companion object {
        private var ACTION_UPLOAD = "com.PelvoVia.General.Service.action.UPLOAD"

        /**
         * This is the input-data key that doWork reads to get the forced flag.
         */
        val EXTRA_FORCED_UPLOAD = "FORCED_UPLOAD"

        /** A worker is not a service: the upload is enqueued as WorkManager work. */
        fun startActionUpload(context: Context, forcedUpload: Boolean = false) {
            WorkerUtils.runSyncSpRecordWork(true, forcedUpload)
        }
    }
}
