package com.PelvoVia.General.Service.deprecated;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Utils.DBUtilsTemp;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.badoo.mobile.util.WeakHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncGoogleDriveIService extends IntentService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, MediaHttpUploaderProgressListener {

    public final static String RECEIVER_EXTRA_SYNC_STATUS = "com.PelvoVia.General.Service.extra.RECEIVER_EXTRA_SYNC_STATUS";
    public static final String ACTION_SYNC = "com.PelvoVia.General.Service.action.SYNC";
    public static final String EXTRA_TYPE_SYNC = "com.PelvoVia.General.Service.extra.TYPE_SYNC";
    public static final String EXTRA_SYNC_ONLY_FAVORITE = "com.PelvoVia.General.Service.extra.SYNC_ONLY_FAVORITE";
    public static final String EXTRA_SYNC_ONLY_SYNC = "com.PelvoVia.General.Service.extra.SYNC_ONLY_SYNC";
    public static final String EXTRA_SYNC_SETTINGS = "com.PelvoVia.General.Service.extra.SYNC_SETTINGS";
    public static final String EXTRA_SYNC_SETTINGS_IMPORT = "com.PelvoVia.General.Service.extra.SYNC_SETTINGS_IMPORT";
    public static final String EXTRA_SYNC_CR = "com.PelvoVia.General.Service.extra.SYNC_CR";
    public static final String EXTRA_SYNC_VR = "com.PelvoVia.General.Service.extra.SYNC_VR";
    public static final int TYPE_SYNC_MANUAL = 1;
    public static final int TYPE_SYNC_AUTO = 2;
    public static final int TYPE_SYNC_FULL = 3;
    public static final String MIME_TYPE_AUDIO_FILE = "audio/*";
    public static final String MIME_TYPE_XML = "text/xml";
    private static final String PATTERN_DATE_FOLDER = "yyyy-MM-dd";
    private static volatile boolean SERVICE_STATE_RUN = false;
    private static volatile boolean FLAG_INTERRUPTED = false;
    private Intent mIntent;
    private volatile double mCurFileProgress;
    private String mItemSyncName = "";
    /**
     * Written by the worker thread and read by the notification runnable on the handler thread,
     * hence volatile.
     */
    private volatile int mCountItemSyncProcessing = 0;
    private volatile int mCountItemSyncProcessed = 0;
    private volatile int mCountItemDownloadProcessing = 0;
    private volatile int mCountItemDownloadProcessed = 0;
    /**
     * True from onCreate until onDestroy. Volatile because other threads and components poll it.
     */
    public static boolean isServiceRun() {
        return SERVICE_STATE_RUN;
    }
    /**
     * Takes effect within about a second, at the next run of rnScanFlagInterrupted. onCreate and
     * onDestroy clear the flag again.
     */
    public static void interruptService() {
        FLAG_INTERRUPTED = true;
    }

    public SyncGoogleDriveIService() {
        super("SyncGoogleDriveIService");
        log.trace("Выполнился конструктор");
    }

    private Drive mDrive;
    private String mDriveIdPelreLinFolder;
    private String mDriveIdRecIncFolder;
    private String mDriveIdRecOugFolder;
    private String mDriveIdRootFolderApp;
    private String mDriveIdRootFolderDrive;
    private String mDriveIdSettings;
    private String mDriveIdVoiceRecFolder;
    private WeakHandler mHandler;
    private com.PelvoVia.General.Settings mSettings;
    private OutputStream mOutStreamFileDownload;
    private InputStreamContent mInStreamFileUpload;
    private boolean mOnlyWiFi;
    private boolean mShowNotify;
    private String mAccountName = "";
    private boolean mFlagAuthorizationError = false;
    private boolean mFlagDeviceNoOnline = false;
    private ArrayList<String> mItemsSync = new ArrayList<>();
    private Logger log = LoggerFactory.getLogger("SyncGoogleDriveIService");

    // Refreshes the progress notification every second while the service runs
    private Runnable rnUpdateProgressScan = new Runnable() {
        @Override
        public void run() {
            // After the service stops, the loop also removes the progress notification and stops
            // reposting itself.
            if (!isServiceRun()) {
                mHandler.removeCallbacks(this);
                mNotifyManager.cancel(notifyId);
                log.trace("Остановили обновление прогресса");
                return;
            }
            if (TextUtils.isEmpty(mItemSyncName)) {
                mBuilder.setContentTitle(mMsgUpload);
            } else {
                mBuilder.setContentTitle(mItemSyncName);
            }
            if (mCountItemSyncProcessing > 0) {
                // Both counts refer to the current pass only, because handleActionSync resets them
                // before each pass. The bar is indeterminate, so the percentage value is not
                // drawn.
                mBuilder.setContentText(String.format(mMsgUploadCount,
                        mCountItemSyncProcessed, mCountItemSyncProcessing))
                        .setProgress(100, getPercentageProgressScan(), true);
            } else {
                mBuilder.setContentText(null).setProgress(100, 0, true);
            }
            mNotifyManager.notify(notifyId, mBuilder.build());
            mHandler.postDelayed(this, 1000L);
        }
    };

    // Closes the open transfer streams once an interrupt has been requested
    private Runnable rnScanFlagInterrupted = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends this polling loop once onDestroy has cleared the
            // running flag.
            if (!isServiceRun()) {
                return;
            }
            // Closing the open download or upload stream from this handler makes the transfer
            // blocked on it fail, which is how an interrupt stops work on the worker thread. The
            // field is nulled even if close throws, so each stream is closed once.
            if (FLAG_INTERRUPTED) {
                if (mOutStreamFileDownload != null) {
                    try {
                        mOutStreamFileDownload.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        mOutStreamFileDownload = null;
                    }
                }
                if (mInStreamFileUpload != null) {
                    try {
                        mInStreamFileUpload.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        mInStreamFileUpload = null;
                    }
                }
            }
            mHandler.postDelayed(this, 1000L);
        }
    };

    /**
     * Returns false without starting anything when there is no active account of cloud type 1.
     */
    public static boolean startActionAllAutoSync(Context context) {
        if (CursorHelper.getInt(DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(context,
                1), "_id", true, true) < 1) {
            return false;
        }
        Intent intent = new Intent(context, SyncGoogleDriveIService.class);
        intent.setAction(ACTION_SYNC);
        intent.putExtra(EXTRA_TYPE_SYNC, TYPE_SYNC_AUTO);
        intent.putExtra(EXTRA_SYNC_CR, true);
        intent.putExtra(EXTRA_SYNC_ONLY_FAVORITE, false);
        intent.putExtra(EXTRA_SYNC_VR, true);
        intent.putExtra(EXTRA_SYNC_SETTINGS, true);
        Utils.startServiceFromSDK(context, intent);
        return true;
    }

    /**
     * EXTRA_SYNC_SETTINGS is not set, so settings are never synced here, even though the manual
     * branch in handleActionSync enables them. A pass runs only when both the branch flag and the
     * intent extra are true.
     */
    public static void startActionManualAllSync(Context context) {
        if (CursorHelper.getInt(DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(context,
                1), "_id", true, true) < 1) {
            return;
        }
        Intent intent = new Intent(context, SyncGoogleDriveIService.class);
        intent.setAction(ACTION_SYNC);
        intent.putExtra(EXTRA_TYPE_SYNC, TYPE_SYNC_MANUAL);
        intent.putExtra(EXTRA_SYNC_CR, true);
        intent.putExtra(EXTRA_SYNC_VR, true);
        Utils.startServiceFromSDK(context, intent);
    }

    public static boolean startActionFullSync(Context context, boolean onlySync, boolean fullReplaceSettigns) {
        if (CursorHelper.getInt(DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(context,
                1), "_id", true, true) < 1) {
            return false;
        }
        Intent intent = new Intent(context, SyncGoogleDriveIService.class);
        intent.setAction(ACTION_SYNC);
        intent.putExtra(EXTRA_TYPE_SYNC, TYPE_SYNC_FULL);
        intent.putExtra(EXTRA_SYNC_CR, true);
        intent.putExtra(EXTRA_SYNC_ONLY_SYNC, onlySync);
        intent.putExtra(EXTRA_SYNC_VR, true);
        intent.putExtra(EXTRA_SYNC_SETTINGS, true);
        intent.putExtra(EXTRA_SYNC_SETTINGS_IMPORT, fullReplaceSettigns);
        Utils.startServiceFromSDK(context, intent);
        return true;
    }

    /**
     * Runs as TYPE_SYNC_AUTO, so settings are sent only if they changed and the Wi-Fi-only rule
     * allows it. Call and voice records are skipped because their extras are absent.
     */
    public static void startActionSyncSettings(Context context, boolean replaceSetting) {
        if (CursorHelper.getInt(DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(context,
                1), "_id", true, true) < 1) {
            return;
        }
        Intent intent = new Intent(context, SyncGoogleDriveIService.class);
        intent.setAction(ACTION_SYNC);
        intent.putExtra(EXTRA_TYPE_SYNC, TYPE_SYNC_AUTO);
        intent.putExtra(EXTRA_SYNC_SETTINGS, true);
        intent.putExtra(EXTRA_SYNC_SETTINGS_IMPORT, replaceSetting);
        Utils.startServiceFromSDK(context, intent);
    }


    @Override
    public void onCreate() {
        // The running flag is set and broadcast before anything else, so isServiceRun() is already
        // true when the progress and interrupt runnables first check it. The interrupt flag is
        // cleared so a request left over from an earlier run cannot stop this one.
        SERVICE_STATE_RUN = true;
        sendBroadcastChangeStateService();
        FLAG_INTERRUPTED = false;
        super.onCreate();
        // Dates written with this format are in UTC, independent of the device time zone.
        mDtfInternet.setTimeZone(TimeZone.getTimeZone("UTC"));
        mMsgUpload = getString(R.string.notify_msg_DataSyncCloud);
        mMsgUploadCount = getString(R.string.notify_msg_DataSyncCloudCount);
        mNotifyManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mHandler = new WeakHandler();
        mSettings = new com.PelvoVia.General.Settings(getApplicationContext());
        log.trace("Выполнился onCreate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log.trace("");
        log.trace("***** Начало onHandleIntent *****");
        mIntent = intent;
        if (intent != null) {
            final String action = intent.getAction();
            log.trace(String.format("Действие: %s", action));
            if (TextUtils.isEmpty(action)) return;
            if (ACTION_SYNC.equals(action)) {
                handleActionSync(intent);
            }
        }
        log.trace("***** Окончание onHandleIntent *****");
    }

    /**
     * IntentService handles queued intents one after another on the same instance, so all per-run
     * state is reset first.
     */
    private void handleActionSync(Intent intent) {
        mItemsSync.clear();
        mFlagAuthorizationError = false;
        mFlagDeviceNoOnline = false;
        mAccountName = "";
        Cursor cursor = null;
        try {
            cursor = DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(getApplicationContext(),
                    1);
            if (cursor != null && cursor.moveToFirst()) {
                mIdCloud = CursorHelper.getInt(cursor, "_id");
                mAccountName = CursorHelper.getString(cursor, "EMail");
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // Without an active account there is nothing to sync, and the run ends with no
        // notification.
        if (TextUtils.isEmpty(mAccountName)) return;
        if (!Utils.isDeviceOnline(getApplicationContext())) {
            log.trace("Нет подключения к интернету");
            return;
        }
        // A missing type gives -1 and falls to the default branch, which proceeds only when auto
        // sync is enabled.
        final int type_sync = intent.getIntExtra(EXTRA_TYPE_SYNC, -1);
        final boolean sync_only_favorite = intent.getBooleanExtra(EXTRA_SYNC_ONLY_FAVORITE, false);
        final boolean sync_only_sync = intent.getBooleanExtra(EXTRA_SYNC_ONLY_SYNC, false);
        boolean sync_settings = false;
        boolean sync_cr = false;
        boolean sync_vr = false;
        switch (type_sync) {
            case TYPE_SYNC_MANUAL:
                int countCRecords = CRCHelper.getId(DBContentProviderManager.CallRecordsDataCloud
                        .getRawData(getApplicationContext(),
                                getCrWhereSql(type_sync, sync_only_sync, sync_only_favorite), null), true, true);
                int countVRecords = VRCHelper.getId(DBContentProviderManager.VoiceRecordsDataCloud
                        .getRawData(getApplicationContext(),
                                getVrWhereSql(type_sync, sync_only_sync, sync_only_favorite), null), true, true);
                // A manual run ends when neither table has pending rows.
                if (countVRecords <= 0 && countCRecords <= 0) return;
                sync_settings = true;
                sync_cr = true;
                sync_vr = true;
                break;
            case TYPE_SYNC_AUTO:
                if (mSettings.getGeneral().getSyncGoogleDriveOnlyWiFi() && !Utils.isConnectedWifi(getApplicationContext())) {
                    return;
                }
                sync_settings = mSettings.getIsChangeSettings();
                sync_cr = mSettings.getGeneral().getAutoSyncGoogleDrive();
                // Call records and voice records follow the same auto-sync setting.
                sync_vr = mSettings.getGeneral().getAutoSyncGoogleDrive();
                if (!sync_cr && !sync_vr && !sync_settings) return;
                else {
                    if (sync_cr) {
                        countCRecords = CRCHelper.getId(DBContentProviderManager.CallRecordsDataCloud
                                .getRawData(getApplicationContext(),
                                        getCrWhereSql(type_sync, sync_only_sync, sync_only_favorite), null), true, true);
                        if (countCRecords <= 0) sync_cr = false;
                    }
                    if (sync_vr) {
                        countVRecords = VRCHelper.getId(DBContentProviderManager.VoiceRecordsDataCloud
                                .getRawData(getApplicationContext(),
                                        getVrWhereSql(type_sync, sync_only_sync, sync_only_favorite), null), true, true);
                        if (countVRecords <= 0) sync_vr = false;
                    }
                    // A type may be switched off here after its count comes back empty, so the
                    // check is repeated.
                    if (!sync_cr && !sync_vr && !sync_settings) return;
                }
                break;
            case TYPE_SYNC_FULL:
                if ((mSettings.getGeneral().getSyncGoogleDriveOnlyWiFi() && !Utils.isConnectedWifi(getApplicationContext()))
                        || !mSettings.getNeedRunFullSync()) return;
                sync_settings = true;
                sync_cr = true;
                sync_vr = true;
                break;
            default:
                if (mSettings.getGeneral().getAutoSyncGoogleDrive()) {
                    sync_settings = true;
                    sync_cr = true;
                    sync_vr = true;
                } else if (mSettings.getGeneral().getSyncGoogleDriveOnlyWiFi()
                        && !Utils.isConnectedWifi(getApplicationContext())) {
                    return;
                } else {
                    return;
                }
                break;
        }
        // When connecting fails, the run ends before any foreground notification is shown.
        if (!connectDrive(mAccountName, "")) return;
        mShowNotify = mSettings.getGeneral().getShowNotifyGoogleDrive();
        if (mShowNotify) {
            // The service goes to the foreground only when notifications are enabled.
            // stopForeground(true) at the end removes the notification again.
            startForeground(notifyId, generateNotification(true));
            startUpdateProgressScan();
        }
        // The interrupt watcher runs even when no notification is shown.
        mHandler.postDelayed(rnScanFlagInterrupted, 100L);
        prepareRootFolder();
        if (sync_settings && intent.getBooleanExtra(EXTRA_SYNC_SETTINGS, false)) {
            mCountItemSyncProcessed = 0;
            mCountItemSyncProcessing = 0;
            mItemSyncName = "";
            syncSettings(intent.getBooleanExtra(EXTRA_SYNC_SETTINGS_IMPORT, false));
        }
        DBUtilsTemp.insertCRecordsToTableDataCloud(getApplicationContext(), mIdCloud);
        DBUtilsTemp.insertVRecordsToTableDataCloud(getApplicationContext(), mIdCloud);
        // The counters are reset between passes, so the notification always shows counts for the
        // pass in progress.
        mCountItemSyncProcessed = 0;
        mCountItemSyncProcessing = 0;
        if (sync_cr && intent.getBooleanExtra(EXTRA_SYNC_CR, false)) {
            mItemSyncName = "";
            syncCRecords(type_sync, sync_only_favorite, sync_only_sync);
        }
        if (sync_vr && intent.getBooleanExtra(EXTRA_SYNC_VR, false)) {
            mCountItemSyncProcessed = 0;
            mCountItemSyncProcessing = 0;
            mItemSyncName = "";
            syncVRecords(type_sync, sync_only_favorite, sync_only_sync);
        }
        // The full-sync-needed setting is cleared only after a run with no authorization error and
        // no loss of connection. Otherwise the next full sync request repeats the work.
        if (type_sync == TYPE_SYNC_FULL && !mFlagAuthorizationError && !mFlagDeviceNoOnline)
            mSettings.setNeedRunFullSync(false);
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        // Clearing both flags makes the two handler runnables stop at their next tick, and the
        // progress one also cancels the notification.
        FLAG_INTERRUPTED = false;
        SERVICE_STATE_RUN = false;
        sendBroadcastChangeStateService();
        log.trace("Выполнился onDestroy");
        super.onDestroy();
    }

    private SimpleDateFormat mDtfInternet = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat mDtfFolder = new SimpleDateFormat(PATTERN_DATE_FOLDER);
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    /**
     * The foreground notification and the progress updates use the same id, so each update
     * replaces the foreground notification instead of adding a second one.
     */
    private int notifyId = 8;
    private String mMsgUpload = "";
    private String mMsgUploadCount = "";
    private int mIdCloud;
    /**
     * Подключено ли облако.
     */
    private boolean mCloudConnected = false;

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (!connectionResult.hasResolution()) {
            return;
        }
    }
}
