/*
 * Schedules and cancels the app's background jobs through WorkManager. Each public method builds a
 * request for one worker class, tags it, and either enqueues it when enable is true or cancels
 * every request carrying that tag. The Google Drive variants first require an active cloud account
 * via checkIdCloud, then fill input Data with string-keyed sync flags and hand off to the shared
 * buildWork. The license check is further gated by API level and by the remaining expiry reported
 * by Native.
 */
package com.PelvoVia.General.Utils

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.PelvoVia.General.DataModel.CursorHelper
import com.PelvoVia.General.Providers.DBContentProviderManager
import com.PelvoVia.General.Service.deprecated.SyncGoogleDriveIService
import com.PelvoVia.General.Settings
import com.PelvoVia.General.workers.CheckingRecLicenseWorker
import com.PelvoVia.General.workers.CleanupWorker
import com.PelvoVia.General.workers.InitializeWorker
import com.PelvoVia.General.workers.SyncGoogleDriveWorker
import com.PelvoVia.General.workers.SyncSpRecordWorker
import com.crashlytics.android.Crashlytics
import com.nll.nativelibs.callrecording.Native
import java.util.concurrent.TimeUnit

/**
 * Stateless singleton: every call builds a fresh request and talks to the default WorkManager
 * instance.
 */
object WorkerUtils {
    private const val MINIMAL_LEFT_TIME = 604800 //expire 604800 = week
    private val TAG = WorkerUtils::class.java.simpleName

    fun runCleanupWork(enable: Boolean) {
        // The request repeats every 12 hours. Cancelling by the "cleanup" tag removes every
        // request enqueued under it, including ones from earlier calls.
        val cleanupWork = PeriodicWorkRequest.Builder(CleanupWorker::class.java, 12, TimeUnit.HOURS).addTag("cleanup").build()
        Log.d(TAG, "cleanupWork.id = ${cleanupWork.id}")
        Log.d(TAG, "cleanupWork action = $enable")

        if (enable)
            WorkManager.getInstance().enqueue(cleanupWork)
        else
            WorkManager.getInstance().cancelAllWorkByTag("cleanup")
    }

    fun checkingRecLicenseWork(context: Context, enable: Boolean) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) { //do nothing on Lollipop and older
            WorkManager.getInstance().cancelAllWorkByTag("checkingRecLicense")//cancel the work should it have been set earlier
            return
        }

        val settings = Settings(context)
        // The serial and key read from Settings go to Native.getExpiry, and the result is compared
        // against MINIMAL_LEFT_TIME below. For example, 259200 (three days) is below 604800, so
        // the check is scheduled.
        val expire = Native.getExpiry(settings.callRecord.serialLib, settings.getCallRecord().keyLib)
        Crashlytics.log("expire $expire")
        //check  for expiry
        if (expire >= MINIMAL_LEFT_TIME) {
            Crashlytics.log("break get rec license")
            //something like week left or more, no need to worry about it yet
            return
        }

        val checkingRecLicenseWork = OneTimeWorkRequest.Builder(CheckingRecLicenseWorker::class.java).addTag("checkingRecLicense").build()
        Log.d(TAG, "checkingRecLicenseWork.id = ${checkingRecLicenseWork.id}")
        Log.d(TAG, "checkingRecLicenseWork action = $enable")

        if (enable) WorkManager.getInstance().enqueue(checkingRecLicenseWork)
        else WorkManager.getInstance().cancelAllWorkByTag("checkingRecLicense")
    }

    fun runLicenseWork(context: Context, enable: Boolean) {
        // This uses the same worker class as checkingRecLicenseWork but a different tag.
        // Cancelling "licenseWork" therefore leaves requests tagged "checkingRecLicense"
        // untouched, and the reverse also holds. Unlike that method, there is no API-level or
        // expiry gate here.
        val licenseWork = OneTimeWorkRequest.Builder(CheckingRecLicenseWorker::class.java).addTag("licenseWork").build()
        Log.d(TAG, "licenseWork.id = ${licenseWork.id}")
        Log.d(TAG, "licenseWork action = $enable")

        if (enable) WorkManager.getInstance().enqueue(licenseWork)
        else WorkManager.getInstance().cancelAllWorkByTag("licenseWork")
    }


    fun runSyncSpRecordWork(enable: Boolean, forceUpload: Boolean = false) {
        // With NetworkType.CONNECTED, WorkManager holds the request until a network connection is
        // available.
        val networkConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        val dataBuilder = Data.Builder()
        // The flag travels under the worker's own EXTRA_FORCED_UPLOAD key, so the worker reads it
        // from its input data. It defaults to false.
        dataBuilder.putBoolean(SyncSpRecordWorker.EXTRA_FORCED_UPLOAD, forceUpload)
        val syncSpRecordWork = OneTimeWorkRequest.Builder(SyncSpRecordWorker::class.java).setConstraints(networkConstraints).setInputData(dataBuilder.build()).addTag("syncSpRecord").build()
        Log.d(TAG, "syncSpRecordWork.id = ${syncSpRecordWork.id}")
        Log.d(TAG, "syncSpRecordWork action = $enable")

        if (enable)
            WorkManager.getInstance().enqueue(syncSpRecordWork)
        else
            WorkManager.getInstance().cancelAllWorkByTag("syncSpRecord")
    }

    fun checkAndRunActionAllAutoSyncGoogleDriveWork(context: Context, enable: Boolean): Boolean {
        // Without an active cloud account the method returns false and neither enqueues nor
        // cancels anything. The true return only means the request was enqueued or cancelled.
        if (!checkIdCloud(context)) {
            return false
        }
        val networkConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val dataBuilder = Data.Builder()

        // These string keys must match what SyncGoogleDriveWorker reads from its input data.
        // Renaming one here without changing the reader silently drops that setting.
        dataBuilder.putInt("com.PelvoVia.General.Service.extra.TYPE_SYNC", SyncGoogleDriveIService.TYPE_SYNC_AUTO)
        dataBuilder.putBoolean("com.PelvoVia.General.Service.extra.SYNC_CR", true)
        dataBuilder.putBoolean("com.PelvoVia.General.Service.extra.SYNC_ONLY_FAVORITE", false)
        dataBuilder.putBoolean("com.PelvoVia.General.Service.extra.SYNC_VR", true)
        dataBuilder.putBoolean("com.PelvoVia.General.Service.extra.SYNC_SETTINGS", true)
        buildWork(networkConstraints, dataBuilder, enable)
        return true
    }

    fun checkAndRunActionFullSyncGoogleDriveWork(context: Context, enable: Boolean, onlySync: Boolean, settingsImport: Boolean): Boolean {
        if (!checkIdCloud(context)) {
            return false
        }
        val networkConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val dataBuilder = Data.Builder()

        // Full sync carries SYNC_ONLY_SYNC and SYNC_SETTINGS_IMPORT from the caller and omits
        // SYNC_ONLY_FAVORITE, which the auto variant sets to false.
        dataBuilder.putInt("com.PelvoVia.General.Service.extra.TYPE_SYNC", SyncGoogleDriveIService.TYPE_SYNC_FULL)
        dataBuilder.putBoolean("com.PelvoVia.General.Service.extra.SYNC_CR", true)
        dataBuilder.putBoolean("com.PelvoVia.General.Service.extra.SYNC_ONLY_SYNC", onlySync)
        dataBuilder.putBoolean("com.PelvoVia.General.Service.extra.SYNC_VR", true)
        dataBuilder.putBoolean("com.PelvoVia.General.Service.extra.SYNC_SETTINGS", true)
        dataBuilder.putBoolean("com.PelvoVia.General.Service.extra.SYNC_SETTINGS_IMPORT", settingsImport)
        buildWork(networkConstraints, dataBuilder, enable)
        return true
    }

    fun checkAndRunActionManualAllSyncGoogleDriveWork(context: Context, enable: Boolean): Boolean {
        if (!checkIdCloud(context)) {
            return false
        }
        val networkConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val dataBuilder = Data.Builder()

        // Manual sync sets only the two content flags and leaves out every settings-related key.
        dataBuilder.putInt("com.PelvoVia.General.Service.extra.TYPE_SYNC", SyncGoogleDriveIService.TYPE_SYNC_MANUAL)
        dataBuilder.putBoolean("com.PelvoVia.General.Service.extra.SYNC_CR", true)
        dataBuilder.putBoolean("com.PelvoVia.General.Service.extra.SYNC_VR", true)
        buildWork(networkConstraints, dataBuilder, enable)
        return true
    }

    fun checkAndRunActionSyncSettingsGoogleDriveWork(context: Context, enable: Boolean, importOfCloud: Boolean): Boolean {
        if (!checkIdCloud(context)) {
            return false
        }
        val networkConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val dataBuilder = Data.Builder()

        // Settings-only sync reuses TYPE_SYNC_AUTO and distinguishes itself by sending
        // SYNC_SETTINGS without SYNC_CR or SYNC_VR.
        dataBuilder.putInt("com.PelvoVia.General.Service.extra.TYPE_SYNC", SyncGoogleDriveIService.TYPE_SYNC_AUTO)
        dataBuilder.putBoolean("com.PelvoVia.General.Service.extra.SYNC_SETTINGS", true)
        dataBuilder.putBoolean("com.PelvoVia.General.Service.extra.SYNC_SETTINGS_IMPORT", importOfCloud)
        buildWork(networkConstraints, dataBuilder, enable)
        return true
    }

    /**
     * All four Drive variants share the "syncGoogleDrive" tag. Disabling through any one of them
     * cancels pending Drive syncs of every type, not just its own kind.
     */
    private fun buildWork(networkConstraints: Constraints, dataBuilder: Data.Builder, enable: Boolean) {
        val syncGoogleDriveWork = OneTimeWorkRequest.Builder(SyncGoogleDriveWorker::class.java).setConstraints(networkConstraints).setInputData(dataBuilder.build()).addTag("syncGoogleDrive").build()
        Log.d(TAG, "syncGoogleDriveWork.id = ${syncGoogleDriveWork.id}")
        Log.d(TAG, "SyncGoogleDriveWork action = $enable")
        if (enable) WorkManager.getInstance().enqueue(syncGoogleDriveWork)
        else WorkManager.getInstance().cancelAllWorkByTag("syncGoogleDrive")
    }

    private fun checkIdCloud(context: Context): Boolean {
        // The query result's "_id" column must read as at least 1 to pass. A value of 0 or below
        // makes every Drive method return false.
        return CursorHelper.getInt(DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(context, 1), "_id", true, true) >= 1
    }

    /**
     * There is no enable switch here and no cancellation path. A request is enqueued only while
     * settings.initTableDataCloud is false, and each such call enqueues another request tagged
     * "initializeWorker".
     */
    fun runInitWork(context: Context) {
        val settings = Settings(context)
        if (!settings.initTableDataCloud) {
            val initializeWork = OneTimeWorkRequest.Builder(InitializeWorker::class.java).addTag("initializeWorker").build()
            Log.d(TAG, "initializeWork.id = ${initializeWork.id}")
            WorkManager.getInstance().enqueue(initializeWork)
        }
    }
}
