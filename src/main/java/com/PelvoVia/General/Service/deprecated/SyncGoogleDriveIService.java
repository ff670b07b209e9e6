/*
 * Keeps call recordings, voice recordings, their XML descriptions and a per-device settings file
 * in step between the local content provider and a folder tree on Google Drive. Static start
 * methods queue an ACTION_SYNC intent. handleActionSync then checks the account, network and mode,
 * connects with an OAuth token, ensures the root folder exists, and runs the settings, call and
 * voice phases in that order. Each record phase may first walk the Drive date folders to restore
 * missing records, then reconciles the selected data-cloud rows by date and MD5. Per-run flags,
 * counters and handled names live in shared fields, and two handler runnables poll once a second
 * for progress and interrupts.
 */
package com.PelvoVia.General.Service.deprecated;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Xml;
import com.PelvoVia.CallRecorder.DataModel.CRCCHelper;
import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.CallRecorder.DataModel.CRDCCHelper;
import com.PelvoVia.CallRecorder.Utils.CRFileNameUtils;
import com.PelvoVia.General.Const;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Receiver.CloudReceiver;
import com.PelvoVia.General.Utils.DBUtilsTemp;
import com.PelvoVia.General.Utils.NotificationUtils;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.DataModel.VRCCHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VRDCCHelper;
import com.badoo.mobile.util.WeakHandler;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Syncs call and voice recordings between the device, the local database and Google Drive. Each
 * record folder on Drive holds an audio file and an optional XML file.
 *
 * An IntentService that reconciles voice and call records and their XML info files between Google
 * Drive and the local content provider. Newer timestamps win.
 *
 * IntentService that mirrors call records and a device settings file to Google Drive through the
 * Drive client's children/files requests. It also receives the connection callbacks and the upload
 * progress callbacks of MediaHttpUploader.
 *
 * Background IntentService that also acts as a GoogleApiClient connection listener and as the
 * progress listener for MediaHttpUploader uploads.
 *
 * <h1>Intent-сервис для выполнения синхронизации файлов с Google Drive</h1>
 *
 */
public class SyncGoogleDriveIService extends IntentService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, MediaHttpUploaderProgressListener {

    /**
     * Key of the boolean extra carried by the state broadcast. sendBroadcastChangeStateService
     * writes the same literal rather than this constant, so the two strings must stay identical.
     */
    public final static String RECEIVER_EXTRA_SYNC_STATUS = "com.PelvoVia.General.Service.extra.RECEIVER_EXTRA_SYNC_STATUS";
    /**
     * The only action onHandleIntent dispatches. An intent with any other action, or an empty one,
     * ends the call without touching Drive.
     */
    public static final String ACTION_SYNC = "com.PelvoVia.General.Service.action.SYNC";
    /**
     * Carries one of the TYPE_SYNC_ values. handleActionSync reads it with -1 as the default,
     * which falls into the switch's default branch.
     */
    public static final String EXTRA_TYPE_SYNC = "com.PelvoVia.General.Service.extra.TYPE_SYNC";
    /**
     * Read as sync_only_favorite and passed as pFavorite to the where builders. Only
     * TYPE_SYNC_AUTO turns it into a Favorite = 1 condition.
     */
    public static final String EXTRA_SYNC_ONLY_FAVORITE = "com.PelvoVia.General.Service.extra.SYNC_ONLY_FAVORITE";
    /**
     * Read as sync_only_sync and passed as pFileLocationReal. In TYPE_SYNC_FULL a false value
     * leaves the where clause empty; the other modes ignore it.
     */
    public static final String EXTRA_SYNC_ONLY_SYNC = "com.PelvoVia.General.Service.extra.SYNC_ONLY_SYNC";
    /**
     * The settings phase runs only when this extra and the mode's own sync_settings decision are
     * both true.
     */
    public static final String EXTRA_SYNC_SETTINGS = "com.PelvoVia.General.Service.extra.SYNC_SETTINGS";
    /**
     * Passed to syncSettings as isInit. When it is true and a settings file is found on Drive,
     * that file is imported into the local settings instead of the local settings being uploaded.
     */
    public static final String EXTRA_SYNC_SETTINGS_IMPORT = "com.PelvoVia.General.Service.extra.SYNC_SETTINGS_IMPORT";
    /**
     * Gates the call-record phase together with the mode decision. startActionSyncSettings leaves
     * it out, so that request never touches call records.
     */
    public static final String EXTRA_SYNC_CR = "com.PelvoVia.General.Service.extra.SYNC_CR";
    /**
     * Gates the voice-record phase in the same way as EXTRA_SYNC_CR.
     */
    public static final String EXTRA_SYNC_VR = "com.PelvoVia.General.Service.extra.SYNC_VR";
    /**
     * Manual mode picks rows marked ForcedSync = 1 for the active account. It proceeds only when
     * the call query or the voice query finds something.
     */
    public static final int TYPE_SYNC_MANUAL = 1;
    /**
     * Automatic mode honours the Wi-Fi-only and auto-sync settings. It selects rows that changed
     * since their last sync or that carry a pending action or forced flag.
     */
    public static final int TYPE_SYNC_AUTO = 2;
    /**
     * Full mode also walks the Drive folders to restore records missing locally. It runs only
     * while the settings ask for a full sync, and it clears that request after a run without auth
     * or network failure.
     */
    public static final int TYPE_SYNC_FULL = 3;
    /**
     * Declared MIME type for audio uploads. Files found on Drive are classed as audio by a
     * contains("audio") test on their MIME type, not by equality with this value.
     */
    public static final String MIME_TYPE_AUDIO_FILE = "audio/*";
    /**
     * MIME type of the XML description and settings files. Drive items are recognised by a
     * contains("xml") test.
     */
    public static final String MIME_TYPE_XML = "text/xml";
    /**
     * Pattern of the per-day folder that holds record folders: a four-digit year, a two-digit
     * month and a two-digit day joined by hyphens.
     */
    private static final String PATTERN_DATE_FOLDER = "yyyy-MM-dd";
    /**
     * True from onCreate to onDestroy. It is volatile because isServiceRun is read from other
     * threads, and both polling runnables stop once it turns false.
     */
    private static volatile boolean SERVICE_STATE_RUN = false;
    /**
     * Set by interruptService from any thread and cleared in onCreate and onDestroy. Every sync
     * loop breaks on it, and while it is set the watcher and the progress listeners close the open
     * transfer stream.
     */
    private static volatile boolean FLAG_INTERRUPTED = false;
    /**
     * Intent of the run in progress, kept so handleHttpResponseException can queue the same
     * request again after an authorization failure.
     */
    private Intent mIntent;
    private volatile double mCurFileProgress;
    /**
     * Shown as the notification title by rnUpdateProgressScan. An empty value shows the generic
     * sync message instead.
     */
    private String mItemSyncName = "";
    /**
     * Total rows queued in the current phase. Each record phase resets it and adds its cursor
     * count, and the notification shows it as the second number.
     */
    private volatile int mCountItemSyncProcessing = 0;
    /**
     * Rows taken from the cursor so far. It is incremented before the skip check, so skipped rows
     * still advance the progress text.
     */
    private volatile int mCountItemSyncProcessed = 0;
    private volatile int mCountItemDownloadProcessing = 0;
    private volatile int mCountItemDownloadProcessed = 0;
    /**
     * Lets activities and receivers see whether a run is in progress without binding to the
     * service.
     */
    public static boolean isServiceRun() {
        return SERVICE_STATE_RUN;
    }
    /**
     * Only raises the flag. Work stops at the next loop check, or when a transfer stream gets
     * closed, and onDestroy clears the flag again.
     */
    public static void interruptService() {
        FLAG_INTERRUPTED = true;
    }

    public SyncGoogleDriveIService() {
        // The name is given to the worker thread that IntentService creates for onHandleIntent.
        super("SyncGoogleDriveIService");
        log.trace("Выполнился конструктор");
    }

    /**
     * Drive client built in connectDrive. Every Drive call goes through it, so no Drive work may
     * run before connectDrive has returned true.
     */
    private Drive mDrive;
    /**
     * Drive id of the Call records folder, set by syncCRecords and saved to settings. The Incoming
     * and Outgoing folders are looked up under this id.
     */
    private String mDriveIdPelreLinFolder;
    /**
     * Drive id of the Incoming folder. syncCRItem(Cursor, boolean) uses it as the parent of the
     * date folders for incoming calls.
     */
    private String mDriveIdRecIncFolder;
    /**
     * Drive id of the Outgoing folder, the parent of the date folders for outgoing calls.
     */
    private String mDriveIdRecOutFolder;
    /**
     * Drive id of the app root folder, set by prepareRootFolder. The Settings, Call records and
     * Voice records folders are found or created under it.
     */
    private String mDriveIdRootFolderApp;
    /**
     * Root folder id of the whole Drive, filled by testAccessCloud as a side effect of the access
     * check.
     */
    private String mDriveIdRootFolderDrive;
    /**
     * Drive id of the Settings folder, where the per-device settings file is uploaded.
     */
    private String mDriveIdSettings;
    /**
     * Drive id of the Voice records folder, set by syncVRecords and used as the parent of the
     * voice date folders.
     */
    private String mDriveIdVoiceRecFolder;
    /**
     * Created in onCreate, so both runnables run on the thread that called onCreate rather than on
     * the onHandleIntent worker thread.
     */
    private WeakHandler mHandler;
    /**
     * Application preferences. Besides the sync options, they store the Drive ids of the folders
     * and of the settings file, so later runs can find them by id first.
     */
    private com.PelvoVia.General.Settings mSettings;
    /**
     * Stream of the download in progress. The interrupt watcher closes and clears it, so the
     * blocked download fails and unwinds.
     */
    private OutputStream mOutStreamFileDownload;
    /**
     * Media content of the upload in progress. The watcher closes its input stream on interrupt.
     */
    private InputStreamContent mInStreamFileUpload;
    private boolean mOnlyWiFi;
    /**
     * Read once per run from settings. When false, no foreground notification and no progress
     * refresh are started.
     */
    private boolean mShowNotify;
    /**
     * Email of the active account. An empty value after the account query ends the run before any
     * network use.
     */
    private String mAccountName = "";
    /**
     * Set when Drive answers 401. Every loop breaks on it, and it keeps a full sync pending. It is
     * reset at the start of each handleActionSync.
     */
    private boolean mFlagAuthorizationError = false;
    /**
     * Set after an IOException when Utils.isDeviceOnline reports no network. Loops break on it,
     * and it also keeps a full sync pending.
     */
    private boolean mFlagDeviceNoOnline = false;
    /**
     * Audio file names handled in this run, filled by addSyncItem. The loops consult it so that a
     * record brought down during the Drive walk is not synced again in the database pass. It is
     * cleared at the start of each run.
     */
    private ArrayList<String> mItemsSync = new ArrayList<>();
    private Logger log = LoggerFactory.getLogger("SyncGoogleDriveIService");

    // Refreshes the progress notification every second while the service runs
    private Runnable rnUpdateProgressScan = new Runnable() {
        @Override
        public void run() {
            // A stopped service ends the refresh chain here: the callback unregisters itself and
            // removes the notification, and no new post is made.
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
            // With a known total, the text shows the processed and total counts through the format
            // resource. The last setProgress argument, true, draws an indeterminate bar.
            if (mCountItemSyncProcessing > 0) {
                mBuilder.setContentText(String.format(mMsgUploadCount,
                        mCountItemSyncProcessed, mCountItemSyncProcessing))
                        .setProgress(100, getPercentageProgressScan(), true);
            } else {
                // Before a phase has counted its rows, the text is cleared.
                mBuilder.setContentText(null).setProgress(100, 0, true);
            }
            // Posting under the same notifyId replaces the notification started by startForeground
            // instead of adding a second one.
            mNotifyManager.notify(notifyId, mBuilder.build());
            // Reposts itself, so the title and counts refresh about once a second until the
            // service stops.
            mHandler.postDelayed(this, 1000L);
        }
    };

    // Closes the open transfer streams once an interrupt has been requested
    private Runnable rnScanFlagInterrupted = new Runnable() {
        @Override
        public void run() {
            // Without a repost here, the watcher chain ends once the service has stopped.
            if (!isServiceRun()) {
                return;
            }
            if (FLAG_INTERRUPTED) {
                // Closing the file stream makes the executeMediaAndDownloadTo call in downloadFile
                // fail with an IOException, which the sync loops catch and log.
                if (mOutStreamFileDownload != null) {
                    try {
                        mOutStreamFileDownload.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Cleared in finally, so a failed close is not retried on the next tick.
                        mOutStreamFileDownload = null;
                    }
                }
                if (mInStreamFileUpload != null) {
                    try {
                        // Closing the source stream breaks the upload the next time the uploader
                        // reads from it.
                        mInStreamFileUpload.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        mInStreamFileUpload = null;
                    }
                }
            }
            // Reposted whether or not the flag is set, so an interrupt requested at any point in
            // the run is noticed within about a second.
            mHandler.postDelayed(this, 1000L);
        }
    };

    /**
     * Returns false without starting anything when the active-account query yields an _id below 1.
     * Otherwise it queues an automatic run covering calls, voice records and settings, and returns
     * true.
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
        // Favorite filtering is switched off explicitly; getBooleanExtra in handleActionSync would
        // default it to false anyway.
        intent.putExtra(EXTRA_SYNC_ONLY_FAVORITE, false);
        intent.putExtra(EXTRA_SYNC_VR, true);
        intent.putExtra(EXTRA_SYNC_SETTINGS, true);
        // Utils.startServiceFromSDK starts the service. Repeated requests become queued intents
        // that IntentService handles one after another.
        Utils.startServiceFromSDK(context, intent);
        return true;
    }

    /**
     * Manual run for calls and voice records. EXTRA_SYNC_SETTINGS is not put, so the settings
     * phase is skipped even though the manual branch sets sync_settings to true.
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

    /**
     * Full run of all three parts. onlySync decides whether the full-mode where clause is built,
     * and fullReplaceSettings makes the settings phase import the Drive copy.
     */
    public static boolean startActionFullSync(Context context, boolean onlySync, boolean fullReplaceSettings) {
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
        intent.putExtra(EXTRA_SYNC_SETTINGS_IMPORT, fullReplaceSettings);
        Utils.startServiceFromSDK(context, intent);
        return true;
    }

    /**
     * Settings-only run in automatic mode. Without the record extras, only syncSettings can run.
     * The automatic branch still enforces the Wi-Fi rule, and the phase itself runs only when
     * getIsChangeSettings is true.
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
        // Marks the service as running and broadcasts the new state before anything else is set
        // up.
        SERVICE_STATE_RUN = true;
        sendBroadcastChangeStateService();
        // Clears an interrupt left over from a previous run, so it does not stop this one at its
        // first check.
        FLAG_INTERRUPTED = false;
        super.onCreate();
        // CaseDateModified values are parsed, and the sync time written to the data-cloud rows is
        // formatted, as UTC through this formatter.
        mDtfInternet.setTimeZone(TimeZone.getTimeZone("UTC"));
        mMsgUpload = getString(R.string.notify_msg_DataSyncCloud);
        mMsgUploadCount = getString(R.string.notify_msg_DataSyncCloudCount);
        mNotifyManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mHandler = new WeakHandler();
        mSettings = new com.PelvoVia.General.Settings(getApplicationContext());
        // Makes sure the temp directory exists. XML descriptions, the settings file and verified
        // downloads are staged there.
        new java.io.File(mSettings.getOutputDirTemp()).mkdirs();
        log.trace("Выполнился onCreate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread. Queued intents are handled one by one, so a
        // second request waits until the current run finishes.
        log.trace("");
        log.trace("***** Начало onHandleIntent *****");
        // Stored before dispatch, so an authorization failure can re-queue this exact intent.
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

    private void handleActionSync(Intent intent) {
        // Per-run state is reset first, so mItemsSync only prevents repeats within one run.
        mItemsSync.clear();
        mFlagAuthorizationError = false;
        mFlagDeviceNoOnline = false;
        mAccountName = "";
        Cursor cursor = null;
        try {
            // Type 1 is the only cloud type queried. The first row supplies the account id used in
            // every data-cloud query and the email used for the token request.
            cursor = DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(getApplicationContext(),
                    1);
            if (cursor != null && cursor.moveToFirst()) {
                mIdCloud = CursorHelper.getInt(cursor, "_id");
                mAccountName = CursorHelper.getString(cursor, "EMail");
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        if (TextUtils.isEmpty(mAccountName)) return;
        // Without a network there is no run, and the pending rows keep their state for a later
        // request.
        if (!Utils.isDeviceOnline(getApplicationContext())) {
            log.trace("Нет подключения к интернету");
            return;
        }
        final int type_sync = intent.getIntExtra(EXTRA_TYPE_SYNC, -1);
        final boolean sync_only_favorite = intent.getBooleanExtra(EXTRA_SYNC_ONLY_FAVORITE, false);
        final boolean sync_only_sync = intent.getBooleanExtra(EXTRA_SYNC_ONLY_SYNC, false);
        boolean sync_settings = false;
        boolean sync_cr = false;
        boolean sync_vr = false;
        switch (type_sync) {
            case TYPE_SYNC_MANUAL:
                // Manual mode: the run ends when both the call query and the voice query, over
                // rows flagged ForcedSync for this account, give 0 or less. Otherwise all three
                // parts are enabled.
                int countCRecords = CRCHelper.getId(DBContentProviderManager.CallRecordsDataCloud
                        .getRawData(getApplicationContext(),
                                getCrWhereSql(type_sync, sync_only_sync, sync_only_favorite), null), true, true);
                int countVRecords = VRCHelper.getId(DBContentProviderManager.VoiceRecordsDataCloud
                        .getRawData(getApplicationContext(),
                                getVrWhereSql(type_sync, sync_only_sync, sync_only_favorite), null), true, true);
                if (countVRecords <= 0 && countCRecords <= 0) return;
                sync_settings = true;
                sync_cr = true;
                sync_vr = true;
                break;
            case TYPE_SYNC_AUTO:
                // Automatic mode stops on a non-Wi-Fi connection when the Wi-Fi-only setting is
                // on.
                if (mSettings.getGeneral().getSyncGoogleDriveOnlyWiFi() && !Utils.isConnectedWifi(getApplicationContext())) {
                    return;
                }
                // Settings sync only when they were marked as changed. Both record kinds follow
                // the auto-sync setting.
                sync_settings = mSettings.getIsChangeSettings();
                sync_cr = mSettings.getGeneral().getAutoSyncGoogleDrive();
                sync_vr = mSettings.getGeneral().getAutoSyncGoogleDrive();
                if (!sync_cr && !sync_vr && !sync_settings) return;
                else {
                    if (sync_cr) {
                        // countCRecords and countVRecords were declared in the manual case. A
                        // switch body is one scope, so they are assigned here without a new
                        // declaration. Each record kind is dropped when its query finds nothing
                        // pending.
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
                    // The run ends when checking the pending rows left no part to sync.
                    if (!sync_cr && !sync_vr && !sync_settings) return;
                }
                break;
            case TYPE_SYNC_FULL:
                // Full mode runs only while a full sync is requested and, when Wi-Fi only is set,
                // only on Wi-Fi.
                if ((mSettings.getGeneral().getSyncGoogleDriveOnlyWiFi() && !Utils.isConnectedWifi(getApplicationContext()))
                        || !mSettings.getNeedRunFullSync()) return;
                sync_settings = true;
                sync_cr = true;
                sync_vr = true;
                break;
            default:
                // Any other type runs everything only when auto-sync is enabled, and then without
                // the Wi-Fi check. Both other branches end the run.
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
        // An empty token makes connectDrive request one from the account. A false result ends the
        // run before any notification is shown.
        if (!connectDrive(mAccountName, "")) return;
        mShowNotify = mSettings.getGeneral().getShowNotifyGoogleDrive();
        if (mShowNotify) {
            // startForeground keeps the service in the foreground with the progress notification
            // while the phases run.
            startForeground(notifyId, generateNotification(true));
            startUpdateProgressScan();
        }
        // The interrupt watcher starts even when no notification is shown.
        mHandler.postDelayed(rnScanFlagInterrupted, 100L);
        // The root folder id must exist before the phases run, because they create their folders
        // under it.
        prepareRootFolder();
        if (sync_settings && intent.getBooleanExtra(EXTRA_SYNC_SETTINGS, false)) {
            mCountItemSyncProcessed = 0;
            mCountItemSyncProcessing = 0;
            mItemSyncName = "";
            syncSettings(intent.getBooleanExtra(EXTRA_SYNC_SETTINGS_IMPORT, false));
        }
        // Called before the record phases, whose queries read the call and voice data-cloud tables
        // for mIdCloud.
        DBUtilsTemp.insertCRecordsToTableDataCloud(getApplicationContext(), mIdCloud);
        DBUtilsTemp.insertVRecordsToTableDataCloud(getApplicationContext(), mIdCloud);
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
        // An interrupted run still clears the full-sync request. Only authorization or network
        // failures keep it for next time.
        if (type_sync == TYPE_SYNC_FULL && !mFlagAuthorizationError && !mFlagDeviceNoOnline)
            mSettings.setNeedRunFullSync(false);
        // Removes the notification. The progress runnable also cancels it on its first tick after
        // onDestroy.
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        // Both flags are cleared and the stopped state is broadcast. The two runnables see the
        // change on their next tick and stop posting.
        FLAG_INTERRUPTED = false;
        SERVICE_STATE_RUN = false;
        sendBroadcastChangeStateService();
        log.trace("Выполнился onDestroy");
        super.onDestroy();
    }

    /**
     * Parses CaseDateModified and formats the sync time written back. Its zone is set to UTC in
     * onCreate.
     */
    private SimpleDateFormat mDtfInternet = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Names the date folders in the device's default time zone, since no zone is set on it.
     */
    private SimpleDateFormat mDtfFolder = new SimpleDateFormat(PATTERN_DATE_FOLDER);
    /**
     * Built by generateNotification and reused by rnUpdateProgressScan, which changes its title,
     * text and progress.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    /**
     * The same id goes to startForeground, notify and cancel, so every update replaces one
     * notification.
     */
    private int notifyId = 8;
    private String mMsgUpload = "";
    private String mMsgUploadCount = "";
    /**
     * _id of the active cloud account row. It appears in every where clause and data-cloud update
     * and keys the token update in connectDrive, so it must be set before those run.
     */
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

    /**
     * Closes the output stream on any progress callback after an interrupt request, ending the
     * download from inside the download loop.
     */
    private static class FileDownloadProgressListener implements MediaHttpDownloaderProgressListener {
        private OutputStream mOutputStream;

        public FileDownloadProgressListener(OutputStream outputStream) {
            mOutputStream = outputStream;
        }

        @Override
        public void progressChanged(MediaHttpDownloader downloader) throws IOException {
            // NOT_STARTED, MEDIA_IN_PROGRESS and MEDIA_COMPLETE all lead to the same interrupt
            // check.
            switch (downloader.getDownloadState()) {
                case MEDIA_IN_PROGRESS:
                case MEDIA_COMPLETE:
                case NOT_STARTED:
                    if (FLAG_INTERRUPTED) {
                        mOutputStream.close();
                    }
                    break;
            }
        }
    }

    /**
     * Подключение к Google Drive
     *
     * @param pEmail - email (аккаунт)
     * @param gToken   - токен авторизации
     * @return True или False
     */
    private boolean connectDrive(String pEmail, String gToken) {

        // Makes up to two attempts. Each one gets a token, builds a Drive client and proves access
        // with testAccessCloud, and the first passing attempt returns true.
        for (int i = 0; i < 2; i++) {
            log.trace("Попытка подключения №{}", i+1);
            String token = "";

            // A passed-in token is tried only on the first attempt. The second attempt, or any
            // attempt with an empty gToken, asks GoogleAuthUtil for a token.
            if (!TextUtils.isEmpty(gToken) && i != 1) {
                token = gToken;
                log.trace("Взяли старый токен");
            } else {
                // Получаем маркер авторизации
                try {
                    // Requests an OAuth2 token with the full drive scope for the given account.
                    token = GoogleAuthUtil.getToken(
                            getApplicationContext(), pEmail,
                            "oauth2:https://www.googleapis.com/auth/drive");
                    // The token is saved on the account row keyed by mIdCloud.
                    ContentValues values = new ContentValues();
                    ContentValuesHelper.setString(values, "Token", token);
                    DBContentProviderManager.AccountsCloud.update(getApplicationContext(), values, mIdCloud);
                    log.trace("Получили новый токен");
                } catch (IOException e) {
                    e.printStackTrace();
                    log.error("", e);
                    // A token failure ends the whole method with false, so in that case the loop
                    // gets no second attempt.
                    return false;
                } catch (GoogleAuthException e) {
                    e.printStackTrace();
                    log.error("", e);
                    return false;
                }
            }

            // Подключаемся к сервису
            GoogleCredential cred = new GoogleCredential().setAccessToken(token);
            NetHttpTransport transport = new NetHttpTransport();
            JacksonFactory jsonFactory = new JacksonFactory();
            // The root URL comes from settings, so all requests go to the address stored there.
            mDrive = new Drive.Builder(transport, jsonFactory, cred).setRootUrl(mSettings.getGDRootUrl()).build();

            // Only a successful about request marks the cloud as connected. A failure falls
            // through to the next attempt.
            if (testAccessCloud()) {
                mCloudConnected = true;
                log.trace("Прошли проверку на доступ к сервису");
                return true;
            }
        }
        return false;
    }

    /**
     * Проверка подключения к сервису
     *
     * @return True или False
     */
    private boolean testAccessCloud() {
        try {
            // One about().get() call checks both the token and the network. Any IOException,
            // including an HTTP error, counts as no access.
            mDriveIdRootFolderDrive = mDrive.about().get().execute().getRootFolderId();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            log.error("", e);
        }
        return false;
    }

    /**
     * Подготовка корневой папки
     */
    private void prepareRootFolder() {
        // Looks up the app root folder by its stored id, then by the name CVRecorder under
        // mDriveIdRootFolderApp, and creates it when neither is found. While mDriveIdRootFolderApp
        // is null or empty, the name search is not limited to a parent and a created folder goes
        // to the Drive root.
        try {
            File file = getOrCreateFolder(mSettings.getGDIdFolderRoot(), "CVRecorder", mDriveIdRootFolderApp, true);
            if (file != null) {
                mDriveIdRootFolderApp = file.getId();
                // Saving the id lets the next run find the folder by id even after it has been
                // renamed.
                mSettings.setGDIdFolderRoot(mDriveIdRootFolderApp);
            }
        } catch (HttpResponseException e) {
            e.printStackTrace();
            log.error("", e);
            // HTTP errors go to handleHttpResponseException. On any failure, mDriveIdRootFolderApp
            // keeps its previous value.
            handleHttpResponseException(e);
        } catch (IOException e) {
            e.printStackTrace();
            log.error("", e);
        }
    }

    /**
     * Обработка папки Даты записи диктофона <br>
     * Для каждой подпапки выполняется обработка папки записи
     */
    private void processFolderDateVR(File folderDate, String pathAppFolder, boolean isForce) {
        try {
            // Children come back one page at a time with ids only. The do-while follows the next
            // page token until Drive returns none.
            Drive.Children.List request = mDrive.children().list(folderDate.getId());
            do {
                try {
                    ChildList children = request.execute();
                    for (ChildReference child : children.getItems()) {
                        // Если прервано действие, аутентификация не прошла или нет сети, выходим из цикла
                        if (FLAG_INTERRUPTED || mFlagAuthorizationError || mFlagDeviceNoOnline) break;
                        try {
                            // Each child is fetched in full, because the child list carries
                            // neither labels nor titles.
                            File subFolder = mDrive.files().get(child.getId()).execute();
                            if (!subFolder.getLabels().getTrashed()) {
                                processFolderVR(subFolder, pathAppFolder, isForce);
                            }
                        }  catch (HttpResponseException e) {
                            e.printStackTrace();
                            log.error("", e);
                            handleHttpResponseException(e);
                        } catch (IOException e) {
                            mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                            e.printStackTrace();
                            log.error("", e);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            log.error("", e);
                        }
                        // Sent after every child, whether it succeeded or not, so record lists
                        // refresh during a long walk.
                        sendBroadcastChangeVR();
                    }
                    // An empty or missing next token ends the loop.
                    request.setPageToken(children.getNextPageToken());
                } catch (HttpResponseException e) {
                    e.printStackTrace();
                    log.error("", e);
                    handleHttpResponseException(e);
                    // Clearing the token after a failed page request ends paging for this folder.
                    request.setPageToken(null);
                } catch (IOException e) {
                    mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                    System.out.println("An error occurred: " + e);
                    log.error("", e);
                    request.setPageToken(null);
                }
            } while (request.getPageToken() != null
                    && request.getPageToken().length() > 0);
        } catch (HttpResponseException e) {
            // Reached when building the first request fails.
            e.printStackTrace();
            log.error("", e);
            handleHttpResponseException(e);
        } catch (IOException e) {
            mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
            e.printStackTrace();
            log.error("", e);
        }
    }

    /**
     * Обработка папки Даты записи разговора  <br>
     * Для каждой подпапки выполняется обработка папки записи
     */
    private void processFolderDate(File folderDate, int callType, String pathAppFolder, boolean isForce) {
        try {
            // Same paging walk as processFolderDateVR, except that each record folder goes to
            // processFolderRecord together with the call type of the parent folder.
            Drive.Children.List request = mDrive.children().list(folderDate.getId());
            do {
                try {
                    ChildList children = request.execute();
                    for (ChildReference child : children.getItems()) {
                        // Если прервано действие, аутентификация не прошла или нет сети, выходим из цикла
                        if (FLAG_INTERRUPTED || mFlagAuthorizationError || mFlagDeviceNoOnline) break;
                        try {
                            File subFolder = mDrive.files().get(child.getId()).execute();
                            if (!subFolder.getLabels().getTrashed()) {
                                // callType depends on whether the walk started in the incoming or
                                // the outgoing folder.
                                processFolderRecord(subFolder, callType, pathAppFolder, isForce);
                            }
                        }  catch (HttpResponseException e) {
                            e.printStackTrace();
                            log.error("", e);
                            handleHttpResponseException(e);
                        } catch (IOException e) {
                            mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                            e.printStackTrace();
                            log.error("", e);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            log.error("", e);
                        }
                        // Notifies the call-record list after each child.
                        sendBroadcastChangeCR();
                    }
                    request.setPageToken(children.getNextPageToken());
                } catch (HttpResponseException e) {
                    e.printStackTrace();
                    log.error("", e);
                    handleHttpResponseException(e);
                    // A failed page request stops paging for this folder only; the caller moves on
                    // to the next date folder.
                    request.setPageToken(null);
                } catch (IOException e) {
                    mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                    System.out.println("An error occurred: " + e);
                    log.error("", e);
                    request.setPageToken(null);
                }
            } while (request.getPageToken() != null
                    && request.getPageToken().length() > 0);
        } catch (HttpResponseException e) {
            e.printStackTrace();
            log.error("", e);
            handleHttpResponseException(e);
        } catch (IOException e) {
            mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
            e.printStackTrace();
            log.error("", e);
        }
    }

    /**
     * Разбираем (парсим) папку записи
     */
    private void processFolderVR(File fRecord, String pathAppFolder, boolean isForce)
            throws IOException, ParseException {
        // The folder title becomes the item name in the notification.
        mItemSyncName = fRecord.getTitle();
        File fAudio = null;
        File fXML = null;
        // Экранируем имя для строки запроса
        String title = fRecord.getTitle().replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. A title it's becomes it\'s inside the quoted query.
        String query = String.format("fullText contains '%s' and trashed = false", title);
        // The search runs only among this folder's children and skips trashed items.
        Drive.Children.List request = mDrive.children().list(fRecord.getId()).setQ(query);
        do {
            try {
                ChildList children = request.execute();
                for (ChildReference child : children.getItems()) {
                    File subItem = mDrive.files().get(child.getId()).execute();
                    if (!subItem.getLabels().getTrashed()) {
                        // Items are classed by MIME type. If several audio or XML files match, the
                        // last one listed wins.
                        if (subItem.getMimeType().contains("audio")) {
                            fAudio = subItem;
                        } else if (subItem.getMimeType().contains("xml")) {
                            fXML = subItem;
                        }
                    }
                }
                request.setPageToken(children.getNextPageToken());
            }  catch (HttpResponseException e) {
                e.printStackTrace();
                log.error("", e);
                handleHttpResponseException(e);
                // A failed page stops the listing, and whatever was found so far is used.
                request.setPageToken(null);
            } catch (IOException e) {
                System.out.println("An error occurred: " + e);
                log.error("", e);
                request.setPageToken(null);
            }
        } while (request.getPageToken() != null
                && request.getPageToken().length() > 0);

        // A folder without audio is ignored. A missing XML is allowed and is passed on as null.
        if (fAudio != null) {
            // Names handled earlier in this run are kept in mItemsSync. syncVRItem is called when
            // indexOf returns a value below 1.
            if (mItemsSync.indexOf(fAudio.getTitle()) < 1) {
                syncVRItem(fRecord, fAudio, fXML, pathAppFolder, isForce);
            }
        }
    }

    /**
     * Разбираем (парсим) папку записи разговора
     */
    private void processFolderRecord(File fRecord, int callType, String pathAppFolder, boolean isForce)
            throws IOException, ParseException {
        // Same parsing as processFolderVR for a call-record folder. The chosen files go to
        // syncCRItem together with the call type.
        mItemSyncName = fRecord.getTitle();
        File fAudio = null;
        File fXML = null;
        // Экранируем имя для строки запроса
        String title = fRecord.getTitle().replace("\\", "\\\\").replace("'", "\\'");
        String query = String.format("fullText contains '%s' and trashed = false", title);
        // As in processFolderVR, the escaped folder title limits the search to matching children
        // of this folder.
        Drive.Children.List request = mDrive.children().list(fRecord.getId()).setQ(query);
        do {
            try {
                ChildList children = request.execute();
                for (ChildReference child : children.getItems()) {
                    File subItem = mDrive.files().get(child.getId()).execute();
                    if (!subItem.getLabels().getTrashed()) {
                        if (subItem.getMimeType().contains("audio")) {
                            fAudio = subItem;
                        } else if (subItem.getMimeType().contains("xml")) {
                            fXML = subItem;
                        }
                    }
                }
                request.setPageToken(children.getNextPageToken());
            }  catch (HttpResponseException e) {
                e.printStackTrace();
                log.error("", e);
                handleHttpResponseException(e);
                request.setPageToken(null);
            } catch (IOException e) {
                System.out.println("An error occurred: " + e);
                log.error("", e);
                request.setPageToken(null);
            }
        } while (request.getPageToken() != null
                && request.getPageToken().length() > 0);

        // Only a folder holding audio reaches syncCRItem; its description may be null.
        if (fAudio != null) {
            if (mItemsSync.indexOf(fAudio.getTitle()) < 1) {
                syncCRItem(fRecord, fAudio, fXML, callType, pathAppFolder, isForce);
            }
        }
    }

    /**
     * Загрузка файла из Google Drive на локальный диск по идентификатору файла
     * Downloading File
     */
    private void downloadFile(File file, java.io.File fileOut) throws IOException {
        // Items without a download URL are skipped, leaving fileOut as the caller prepared it.
        if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
            Drive.Files.Get request = mDrive.files().get(file.getId());
            MediaHttpDownloader downloader = request.getMediaHttpDownloader();
            // With direct download enabled, the media is fetched in a single request instead of
            // ranged chunks of this size.
            downloader.setChunkSize(256000);
            downloader.setDirectDownloadEnabled(true);

            OutputStream outStr = new FileOutputStream(fileOut);
            try {
                // Published so the interrupt watcher can close it.
                mOutStreamFileDownload = outStr;
                // The progress listener also closes the stream once an interrupt is requested.
                downloader.setProgressListener(new FileDownloadProgressListener(outStr));
                request.executeMediaAndDownloadTo(outStr);
            } finally {
                // Flush and close run even when the download fails, so the file handle is
                // released.
                outStr.flush();
                outStr.close();
            }
        }
    }

    /**
     * Загрузка файла из Google Drive в исходящий поток для дальнейшей его обработки по идентификатору файла, но не на
     * локальный диск. Downloading File into InputStream for processing.
     */
    private InputStream downloadFile(File file) throws IOException {
        // Returns an open stream that the caller must close; the parse methods close it in their
        // finally blocks. Items without a download URL give null.
        if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
            return mDrive.files().get(file.getId()).executeMediaAsInputStream();
        } else {
            return null;
        }
    }

    /**
     * Builds the XML description of a call record from the current cursor row: the favorite flag,
     * duration, comment and every mark from the comments table for the record id. It then writes
     * the description to fileOut.
     */
    private void writeCRInfoToFile(Cursor cDetails, java.io.File fileOut) throws IOException {
        Cursor cMarks = null;
        CRecordInfo record = new CRecordInfo();
        // A stored value of 1 means favorite; any other value writes false.
        record.setFavorite(CRCHelper.getFavorite(cDetails) == 1);
        record.setDuration(CRCHelper.getDuration(cDetails));
        record.setComment(CRCHelper.getComment(cDetails));
        try {
            cMarks = DBContentProviderManager.CallRecordsComments.getOfCallRecordId(
                    getApplicationContext(), CRCHelper.getId(cDetails));
            // Marks are added in the order the comments query returns them.
            while (cMarks.moveToNext()) {
                record.addMark(new CRecordInfo.Mark(CRCCHelper.getTimeMark(cMarks), CRCCHelper.getComment(cMarks)));
            }
        } finally {
            if (cMarks != null) {
                cMarks.close();
            }
        }
        // writeToFile creates or truncates fileOut.
        record.writeToFile(fileOut);
    }

    /**
     * Voice-record counterpart of writeCRInfoToFile, reading the voice comments table.
     */
    private void writeVRInfoToFile(Cursor cDetails, java.io.File fileOut) throws IOException {
        Cursor cMarks = null;
        VRecordInfo record = new VRecordInfo();
        record.setFavorite(VRCHelper.getFavorite(cDetails) == 1);
        record.setDuration(VRCHelper.getDuration(cDetails));
        record.setComment(VRCHelper.getComment(cDetails));
        try {
            cMarks = DBContentProviderManager.VoiceRecordsComments.getOfVoiceRecordId(
                    getApplicationContext(), CRCHelper.getId(cDetails));
            while (cMarks.moveToNext()) {
                record.addMark(new VRecordInfo.Mark(VRCCHelper.getTimeMark(cMarks), VRCCHelper.getComment(cMarks)));
            }
        } finally {
            if (cMarks != null) {
                cMarks.close();
            }
        }
        record.writeToFile(fileOut);
    }

    /**
     * Имя является одним элементом пути (без разделителей каталогов и ссылок на родительский каталог)
     */
    private static boolean isPlainFileName(String name) {
        // True only for a single path element. For example, "a.mp3" passes, while "dir/a.mp3" and
        // "../a.mp3" fail because getName returns only "a.mp3". "." and ".." are listed separately
        // because getName returns them unchanged.
        return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
                && new java.io.File(name).getName().equals(name);
    }

    /**
     * Reconciles one voice audio file with its Drive copy by comparing the record's
     * CaseDateModified with the Drive modified date. It returns the local file, which may carry a
     * new name, and updates the record itself when the Drive side wins.
     */
    private java.io.File syncVRAudioFile(Cursor cLocal, java.io.File fAudioLocal, File fAudioGD, File fFolderGD)
            throws IOException, ParseException {
        ContentValues cValues;
        java.io.File result = fAudioLocal;
        java.io.File tmpFile;
        // Дата изменения файла в локальной базе данных
        Date fDateLocal = null;
        try {
            // An unparsable date leaves fDateLocal null, which lets the Drive copy win below.
            fDateLocal = mDtfInternet.parse(CursorHelper.getString(cLocal, "CaseDateModified"));
        } catch (ParseException e) {
            e.printStackTrace();
            log.error("", e);
        }
        // Дата файла на GD
        Date fDateRemote = new Date(fAudioGD.getModifiedDate().getValue());

        if (CursorHelper.getInt(cLocal, "ActionSync") == 3 // удалено на телефоне
                || fDateLocal == null || fDateLocal.before(fDateRemote)) {
            // Данные на GD актуальнее: приводим локальный файл к имени и содержимому файла на GD
            cValues = new ContentValues();
            // The local file is renamed only when the Drive title differs and is a single plain
            // name, so the renamed file stays in the same directory.
            if (!fAudioGD.getTitle().equals(fAudioLocal.getName()) && isPlainFileName(fAudioGD.getTitle())) {
                // Переименовываем локальный файл, новые имя и путь сохраняем в БД
                tmpFile = new java.io.File(fAudioLocal.getParent(), fAudioGD.getTitle());
                // The name and path are written to the record only if the rename succeeded.
                // Otherwise result still points at the old file.
                if (fAudioLocal.renameTo(tmpFile)) {
                    ContentValuesHelper.setString(cValues, "NameFile", tmpFile.getName());
                    ContentValuesHelper.setString(cValues, "PathFile", tmpFile.getPath());
                    result = tmpFile;
                }
            }
            // filesHaveDifferences is also true when result does not exist, so a missing local
            // file gets downloaded.
            if (isPlainFileName(fAudioGD.getTitle()) && filesHaveDifferences(fAudioGD, result)) {
                // The path is the temp directory string followed directly by the Drive title.
                tmpFile = new java.io.File(mSettings.getOutputDirTemp() + fAudioGD.getTitle());
                try {
                    // A leftover temp file is removed before a fresh, empty one is created and
                    // filled.
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    tmpFile.createNewFile();
                    downloadFile(fAudioGD, tmpFile);
                    // The local file is replaced only when the download's MD5 matches the Drive
                    // checksum. On a mismatch the temp copy is discarded and the local file stays
                    // as it was.
                    if (!filesHaveDifferences(fAudioGD, tmpFile)) {
                        // The swap goes through a .old name: rec.m4a becomes rec.m4a.old while the
                        // download takes the name rec.m4a. The old copy is deleted on success and
                        // renamed back if the move fails.
                        java.io.File oldFile = new java.io.File(result.getParent(), result.getName() + ".old");
                        result.renameTo(oldFile);
                        if (tmpFile.renameTo(result)) {
                            oldFile.delete();
                            // Разбираем запись, для получения доп данных
                            cValues = VRCHelper.parseRecord(getApplicationContext(), result.getPath(), true, -1, null, -1, -1);
                        } else {
                            oldFile.renameTo(result);
                        }
                    }
                } finally {
                    // The temp copy is removed whatever happened.
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                }
            }
            // Only a record with collected changes is updated.
            if (cValues.size() > 0) {
                DBContentProviderManager.VoiceRecords.updateRecord(getApplicationContext(), cValues, VRCHelper.getId(cLocal));
            }
        } else if (fDateLocal.after(fDateRemote)) {
            // На локальном диске данные актуальнее, обновляем данные в GD
            boolean flagUpdFolder = false;
            // When the local data are newer, a local rename is mirrored on Drive by renaming both
            // the audio file and its record folder to the local file name, extension included.
            // Equal dates match neither branch and change nothing.
            if (!fAudioGD.getTitle().equals(fAudioLocal.getName())) {
                fAudioGD.setTitle(fAudioLocal.getName());
                fFolderGD.setTitle(fAudioLocal.getName());
                updateFolder(fFolderGD);
                flagUpdFolder = true;
            }
            // Content is uploaded only when the local file exists and its MD5 differs. A
            // title-only change is sent as a metadata update without content.
            if (fAudioLocal.exists() && filesHaveDifferences(fAudioGD, fAudioLocal)) {
                updateFile(fAudioGD, fAudioLocal);
            } else if (flagUpdFolder) {
                updateFile(fAudioGD, (java.io.File) null);
            }
        }
        return result;
    }

    /**
     * Call-record counterpart of syncVRAudioFile. It uses the same date comparison, rename,
     * verified download and swap, but new record data come from CRCHelper.parseRecord and are
     * saved to the call records table.
     */
    private java.io.File syncCRAudioFile(Cursor cLocal, java.io.File fAudioLocal, File fAudioGD, File fFolderGD)
            throws IOException, ParseException {
        ContentValues cValues;
        java.io.File result = fAudioLocal;
        java.io.File tmpFile;
        // Дата изменения файла в локальной базе данных
        Date fDateLocal = null;
        try {
            fDateLocal = mDtfInternet.parse(CursorHelper.getString(cLocal, "CaseDateModified"));
        } catch (ParseException e) {
            e.printStackTrace();
            log.error("", e);
        }
        // Дата файла на GD
        Date fDateRemote = new Date(fAudioGD.getModifiedDate().getValue());

        // ActionSync 3, an unreadable local date or an older local date all let Drive win.
        if (CursorHelper.getInt(cLocal, "ActionSync") == 3 // удалено на телефоне
                || fDateLocal == null || fDateLocal.before(fDateRemote)) {
            // Данные на GD актуальнее: приводим локальный файл к имени и содержимому файла на GD
            cValues = new ContentValues();
            // The rename is limited to single plain names, so the file stays in its own directory.
            if (!fAudioGD.getTitle().equals(fAudioLocal.getName()) && isPlainFileName(fAudioGD.getTitle())) {
                // Переименовываем локальный файл, новые имя и путь сохраняем в БД
                tmpFile = new java.io.File(fAudioLocal.getParent(), fAudioGD.getTitle());
                if (fAudioLocal.renameTo(tmpFile)) {
                    ContentValuesHelper.setString(cValues, "NameFile", tmpFile.getName());
                    ContentValuesHelper.setString(cValues, "PathFile", tmpFile.getPath());
                    result = tmpFile;
                }
            }
            // A missing or different local file triggers a download into the temp directory.
            if (isPlainFileName(fAudioGD.getTitle()) && filesHaveDifferences(fAudioGD, result)) {
                tmpFile = new java.io.File(mSettings.getOutputDirTemp() + fAudioGD.getTitle());
                try {
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    tmpFile.createNewFile();
                    downloadFile(fAudioGD, tmpFile);
                    // The downloaded copy must match the Drive checksum before it replaces the
                    // local file.
                    if (!filesHaveDifferences(fAudioGD, tmpFile)) {
                        // The current file steps aside as name.old and is restored if moving the
                        // download in fails.
                        java.io.File oldFile = new java.io.File(result.getParent(), result.getName() + ".old");
                        result.renameTo(oldFile);
                        if (tmpFile.renameTo(result)) {
                            oldFile.delete();
                            // Разбираем запись, для получения доп данных
                            cValues = CRCHelper.parseRecord(getApplicationContext(), result.getPath(), -1, true, -1, -1, -1, null);
                        } else {
                            oldFile.renameTo(result);
                        }
                    }
                } finally {
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                }
            }
            // The record is updated only when there is something to write.
            if (cValues.size() > 0) {
                DBContentProviderManager.CallRecords.updateRecord(getApplicationContext(), cValues, CRCHelper.getId(cLocal));
            }
        } else if (fDateLocal.after(fDateRemote)) {
            // На локальном диске данные актуальнее, обновляем данные в GD
            boolean flagUpdFolder = false;
            // When the local side is newer, a different local name is first copied to the Drive
            // file and folder titles.
            if (!fAudioGD.getTitle().equals(fAudioLocal.getName())) {
                fAudioGD.setTitle(fAudioLocal.getName());
                fFolderGD.setTitle(fAudioLocal.getName());
                updateFolder(fFolderGD);
                flagUpdFolder = true;
            }
            // Content is uploaded when the local file exists and differs by MD5. A rename alone
            // sends metadata only.
            if (fAudioLocal.exists() && filesHaveDifferences(fAudioGD, fAudioLocal)) {
                updateFile(fAudioGD, fAudioLocal);
            } else if (flagUpdFolder) {
                updateFile(fAudioGD, (java.io.File) null);
            }
        }
        return result;
    }

    private static java.io.File fileInDir(String dir, String name) throws IOException
    {
        // Rejects null or empty names, "." and "..", and any name holding a slash, backslash or
        // NUL, so the result is a direct child of dir. For example, "a.mp3" gives dir/a.mp3, while
        // "x/a.mp3" throws.
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
            // Thrown as an IOException, so the IO error handling of the sync loops covers it.
            throw new IOException("Invalid file name: " + name);
        }
        return new java.io.File(dir, name);
    }

    private boolean filesHaveDifferences(File fileOnDisk, java.io.File fileInCache)
    {
        // Defaults to true, so a null or missing local file always counts as different.
        boolean result = true;

        if (fileInCache != null && fileInCache.exists()) {
          FileInputStream is = null;
          String localHash = "";

          try {
              is = new FileInputStream(fileInCache);
            // Hex.encodeHex gives lower-case hex, the same form Drive reports in md5Checksum, so
            // the two strings compare directly.
            localHash = new String(Hex.encodeHex(DigestUtils.md5(is)));
          } catch (FileNotFoundException e) {
            e.printStackTrace();
            log.error("", e);
          } catch (IOException e) {
            e.printStackTrace();
            log.error("", e);
          }
         finally {
            if (is != null) {
              try {
                is.close();
              } catch (IOException e) {
                e.printStackTrace();
                log.error("", e);
              }
            }
          }

          // Equal checksums are the only way to return false.
          if (fileOnDisk.getMd5Checksum().equals(localHash)) {
            result = false;
          }
        }

        return result;
      }

      private  void syncVRAudioFileInfo(Cursor cursor, java.io.File fileInCache, File infoFile, File folder)
      throws IOException
      {

          // Reconciles the XML description of a voice record. When Drive is newer, its favorite
          // flag, comment and marks are written to the database. When the database is newer, the
          // temp XML written from it replaces the Drive file.
          Date dtLocalModify = null;
          try {
              dtLocalModify = mDtfInternet.parse(CursorHelper.getString(cursor, "CaseDateModified"));
          } catch (ParseException e) {
              e.printStackTrace();
              log.error("", e);
          }
          Date cloudModifyDate = new Date(infoFile.getModifiedDate().getValue());

          // Cloud copy is newer or the local date is unknown: take the info from the cloud
          if (dtLocalModify == null || dtLocalModify.before(cloudModifyDate))
          {
            VRecordInfo recordInfo = null;
            // Parse errors are logged and leave recordInfo with its defaults, so favorite reads as
            // false and the comment as empty.
            if (infoFile != null) {
              recordInfo = new VRecordInfo();
              try {
                recordInfo.parse(downloadFile(infoFile));
              } catch (IOException e) {
                e.printStackTrace();
                log.error("", e);
              } catch (XmlPullParserException e) {
                e.printStackTrace();
                log.error("", e);
              }
            }

            String comment = null;
            int favorite = -1;
            if (recordInfo != null) {
              // When no description was read, favorite -1 and a null comment are passed on.
              favorite = (recordInfo.getFavorite().booleanValue() ? 1 : 0);
              comment = recordInfo.getComment();
            }
            int id = VRCCHelper.getId(cursor);
            ContentValues cv = VRCHelper.createContentValues(null, null, -1L, null, -1, null, favorite, comment, -1, -1);
            DBContentProviderManager.VoiceRecords.updateRecord(getApplicationContext(), cv, id);

            // Each mark is matched by record id and time. An existing comment row at that time
            // gets the new text; otherwise a row is inserted. Marks present only locally are left
            // in place.
            int i = 0;
            for (int count = recordInfo.getMarks().size(); i < count; i++)
            {
              VRecordInfo.Mark mark = recordInfo.getMarks().get(i);
              Cursor cMark = null;
              try {
                cMark = DBContentProviderManager.VoiceRecordsComments.getDataTime(
                        getApplicationContext(), id, mark.Time);
                if (cMark != null && cMark.moveToFirst())
                {
                  // When an existing row is updated, the record id is passed as -1.
                  cv = VRCCHelper.createContentValues(-1, mark.Time, mark.Comment);
                  DBContentProviderManager.VoiceRecordsComments.update(getApplicationContext(), cv, VRCCHelper
                          .getId(cMark));
                }
                else
                {
                  cv = VRCCHelper.createContentValues(id, mark.Time, mark.Comment);
                  DBContentProviderManager.VoiceRecordsComments.insert(getApplicationContext(), cv);
                }
              }
              finally {
                if (cMark != null)
                  cMark.close();
              }

            }

          }
          else if (dtLocalModify != null && dtLocalModify.after(cloudModifyDate))
          {
            // Database newer: the Drive file takes the local temp name if it differs, then gets
            // the new content when the MD5 differs, or only the new title. Equal dates leave both
            // sides unchanged.
            boolean needUpdateInfo = false;
            if (!infoFile.getTitle().equals(fileInCache.getName())) {
              infoFile.setTitle(fileInCache.getName());
              needUpdateInfo = true;
            }
            if (filesHaveDifferences(infoFile, fileInCache)) {
              updateFile(infoFile, fileInCache);
            }
            else if (needUpdateInfo) {
              updateFile(infoFile, (java.io.File) null);
            }
          }
    }

    private void syncCRAudioFileInfo(Cursor cursor, java.io.File fileInCache, File infoFile, File folder)
    throws IOException
    {
        // Call-record counterpart of syncVRAudioFileInfo, working on the call records and call
        // comments tables.
        Date dtLocalModify = null;
        try {
          dtLocalModify = mDtfInternet.parse(CursorHelper.getString(cursor, "CaseDateModified"));
        } catch (ParseException e) {
          e.printStackTrace();
          log.error("", e);
        }
        Date cloudModifyDate = new Date(infoFile.getModifiedDate().getValue());

        // Cloud copy is newer or the local date is unknown: take the info from the cloud
        if (dtLocalModify == null || dtLocalModify.before(cloudModifyDate))
        {
          CRecordInfo recordInfo = null;
          if (infoFile != null) {
            recordInfo = new CRecordInfo();
            try {
              // downloadFile returns the content stream, which parse closes when it is done.
              recordInfo.parse(downloadFile(infoFile));
            } catch (IOException e) {
              e.printStackTrace();
              log.error("", e);
            } catch (XmlPullParserException e) {
              e.printStackTrace();
              log.error("", e);
            }
          }

          String comment = null;
          int favorite = -1;
          if (recordInfo != null) {
            // The parsed favorite becomes 1 or 0; without a description it stays -1.
            favorite = (recordInfo.getFavorite().booleanValue() ? 1 : 0);
            comment = recordInfo.getComment();
          }
          int id = CRCCHelper.getId(cursor);
          // Only favorite and comment carry values here; the other arguments are passed as null or
          // -1.
          ContentValues cv = CRCHelper.createContentValues(null, null, -1L, null, null, -1, -1, null, favorite, -1, -1, comment);

          DBContentProviderManager.CallRecords.updateRecord(getApplicationContext(), cv, id);

          // Marks from Drive are upserted one by one, keyed by record id and mark time.
          int i = 0;
          for (int count = recordInfo.getMarks().size(); i < count; i++)
          {
            CRecordInfo.Mark mark = recordInfo.getMarks().get(i);
            Cursor cMark = null;
            try {
              cMark = DBContentProviderManager.CallRecordsComments.getDataTime(
                      getApplicationContext(), id, mark.Time);
              if (cMark != null && cMark.moveToFirst())
              {
                // An existing mark at the same time gets the Drive comment.
                cv = CRCCHelper.createContentValues(-1, mark.Time, mark.Comment);
                DBContentProviderManager.CallRecordsComments.update(getApplicationContext(),
                                                                    cv, CRCCHelper.getId(cMark));
              }
              else
              {
                // A time not yet stored for this record gets a new comment row.
                cv = CRCCHelper.createContentValues(id, mark.Time, mark.Comment);
                DBContentProviderManager.CallRecordsComments.insert(getApplicationContext(), cv);
              }
            }
            finally {
              if (cMark != null) {
                cMark.close();
              }
            }
          }
        }
        else if (dtLocalModify != null && dtLocalModify.after(cloudModifyDate))
        {
          // The local copy is newer: the Drive info file is renamed to the temp file's name when
          // they differ.
          boolean needUpdateInfo = false;
          if (!infoFile.getTitle().equals(fileInCache.getName())) {
            infoFile.setTitle(fileInCache.getName());
            needUpdateInfo = true;
          }
          // New content is uploaded only when the MD5 differs; otherwise a pending rename is sent
          // as metadata alone.
          if (filesHaveDifferences(infoFile, fileInCache)) {
            updateFile(infoFile, fileInCache);
          }
          else if (needUpdateInfo)
            updateFile(infoFile, (java.io.File) null);
        }
    }

    /**
     * Syncs one voice record found while walking the Drive folders. If a data-cloud row names this
     * audio file, the local record is reconciled with the Drive files; otherwise the record is
     * created locally from the Drive audio and XML. Either way, the name is added to mItemsSync.
     */
    private void syncVRItem(File folder, File audioFile, File infoFile, String dirSyncCache, boolean isDataExists)
    throws FileNotFoundException, IOException, ParseException
    {
        Cursor cVRDC = null;
        try
        {
          // The title is quoted by sqlEscapeString, so a name such as it's.m4a becomes 'it''s.m4a'
          // in the where clause.
          cVRDC = DBContentProviderManager.VoiceRecordsDataCloud.getRawData(getApplicationContext(),
                          "NameFile = " + DatabaseUtils.sqlEscapeString(audioFile.getTitle()), null);
          File infoCloudFile = null;
          boolean bExistsFullLocaleFile = false;

          if ((cVRDC != null) && (cVRDC.moveToFirst()))
          {
            int idRecord = VRCHelper.getId(cVRDC);

            cVRDC.moveToFirst();

            java.io.File localFile = new java.io.File(VRCHelper.getPathFile(cVRDC));

            // The XML is named after the audio's base name, so rec.m4a gives rec.xml in the temp
            // directory.
            String pathFileXml = FilenameUtils.getBaseName(localFile.getName());
            java.io.File localInfoFile = null;
            try
            {
              localInfoFile = new java.io.File(this.mSettings.getOutputDirTemp(), pathFileXml + ".xml");
              if (localInfoFile.exists())
              {
                localInfoFile.delete();
              }

              // The local XML is always written, because it is either uploaded or compared with
              // the Drive copy.
              writeVRInfoToFile(cVRDC, localInfoFile);
              if (infoFile == null)
              {
                // With no description on Drive yet, the local one is uploaded into the record
                // folder.
                infoCloudFile = insertFile(localInfoFile, "text/xml", new String[] { folder.getId() });
              }
              else
              {
                // An existing description is reconciled by date and checksum and kept as the Drive
                // info file.
                syncVRAudioFileInfo(cVRDC, localInfoFile, infoFile, folder);
                infoCloudFile = infoFile;
              }
            }
            finally
            {
              // The temp XML is deleted even when the upload fails.
              if ((localInfoFile != null) && (localInfoFile.exists()))
                localInfoFile.delete();
            }
            if ((localInfoFile != null) && (localInfoFile.exists()))
            {
              localInfoFile.delete();
            }
            // Audio reconciliation runs after the description and may rename the local file.
            localFile = syncVRAudioFile(cVRDC, localFile, audioFile, folder);
            bExistsFullLocaleFile = localFile.exists();

            // The status is 2 when the local audio exists after reconciliation and 1 when only the
            // Drive copy remains.
            int numSynced = bExistsFullLocaleFile ? 2 : 1;

            ContentValues cv = VRDCCHelper.createContentValues(
                                idRecord, audioFile.getId(), audioFile.getTitle(),
                                infoCloudFile.getId(), infoCloudFile.getTitle(),
                                folder.getId(), numSynced, this.mIdCloud, 0,
                                0, this.mDtfInternet.format( Calendar.getInstance().getTime()),
                                0);

            // The row is keyed by record id and account id.
            DBContentProviderManager.VoiceRecordsDataCloud.update(getApplicationContext(), cv, idRecord, mIdCloud);
          }
          else
          {
            // With no local row, the record is rebuilt from Drive.
            VRecordInfo recordInfo = null;
            int favorite = -1;
            String comment = null;
            int duration = 0;

            // The Drive description, when there is one, supplies favorite, comment and duration.
            // Parse errors leave the defaults.
            if (infoFile != null) {
              recordInfo = new VRecordInfo();
              try {
                recordInfo.parse(downloadFile(infoFile));
              } catch (IOException e) {
                e.printStackTrace();
                log.error("", e);
              } catch (XmlPullParserException e) {
                e.printStackTrace();
                log.error("", e);
              }
            }

            if (recordInfo != null) {
              favorite = recordInfo.getFavorite().booleanValue() ? 1 : 0;
              comment = recordInfo.getComment();
              duration = recordInfo.getDuration();
            }

            int idRecord = -1;

            // fileInDir rejects titles containing separators, so the audio lands directly in
            // dirSyncCache.
            java.io.File localFile = fileInDir(dirSyncCache, audioFile.getTitle());

            // When isDataExists is set and the file is already at localFile, nothing is
            // downloaded and the record is built from it.
            if (!isDataExists || !localFile.exists())
            {
                // Parent directories are created in case dirSyncCache does not exist yet.
                localFile.getParentFile().mkdirs();
                downloadFile(audioFile, localFile);
            }

            try
            {
              // parseRecord builds the record values from the audio file plus the favorite flag
              // and comment read from Drive.
              ContentValues cv = VRCHelper.parseRecord(getApplicationContext(), localFile.getPath(), true,
                              favorite, comment, 0,
                              0);

              // No local audio: take size and duration from the cloud data
              if (!localFile.exists())
              {
                // Without a local file, size comes from Drive and duration from the description.
                ContentValuesHelper.setLong(cv, "FileSize", audioFile.getFileSize());
                ContentValuesHelper.setInt(cv, "DurationRec", duration);
              }
              Uri uriNewRecord = DBContentProviderManager.VoiceRecords.insertRecord(getApplicationContext(), cv);
              if (uriNewRecord != null)
              {
                  // The new id is the last path segment of the returned URI, so a URI ending in
                  // /42 gives 42.
                  idRecord = Integer.parseInt(uriNewRecord.getLastPathSegment());

              }
            }
            catch (ParseException e) {
              e.printStackTrace();
              log.error("", e);
            }

            // Marks from the description are inserted only once a record id exists.
            if (idRecord > 0)
            {
              int i = 0;
              for (int count = recordInfo.getMarks().size(); i < count; i++) {
                VRecordInfo.Mark mark = recordInfo.getMarks().get(i);
                ContentValues cv = VRCCHelper.createContentValues(
                                    idRecord, mark.Time, mark.Comment);
                DBContentProviderManager.VoiceRecordsComments.insert(getApplicationContext(), cv);
              }
            }

            if (idRecord > 0) {
              Cursor cVR = null;
              try {
                int idCloud = this.mIdCloud;
                // A data-cloud row for the new record may already exist. It is updated if so and
                // inserted otherwise.
                cVR = DBContentProviderManager.VoiceRecordsDataCloud.getOfKey(getApplicationContext(), idRecord, idCloud);

                int numSync = localFile.exists() ? 2 : 1;
                Date currentDate = Calendar.getInstance().getTime();
                ContentValues cv;
                if ((cVR != null) && (cVR.moveToFirst())) {
                  // The update passes -1 as record id and account id and uses numSync, while the
                  // insert below fixes the status at 1.
                  cv = VRDCCHelper.createContentValues(-1, audioFile.getId(), audioFile.getTitle(), infoFile.getId(), infoFile.getTitle(), folder.getId(), numSync, -1, 0, 0, this.mDtfInternet.format(currentDate), 0);

                  DBContentProviderManager.VoiceRecordsDataCloud.update(getApplicationContext(), cv, idRecord, idCloud);
                } else {
                  cv = VRDCCHelper.createContentValues(
                                          idRecord, audioFile.getId(), audioFile.getTitle(),
                                          infoFile.getId(), infoFile.getTitle(), folder.getId(),
                                          1, idCloud,
                                          0, 0, this.mDtfInternet.format(currentDate),
                                          0);

                  DBContentProviderManager.VoiceRecordsDataCloud.insert(getApplicationContext(), cv);
                }
              }
              finally
              {
                if (cVR != null)
                  cVR.close();
              }
            }
          }
          // The name is added after both branches, so later passes in this run skip it.
          addSyncItem(audioFile.getTitle());
        } finally {
            if (cVRDC != null) {
                cVRDC.close();
            }
        }

    }

    /**
     * Call-record counterpart of syncVRItem(File, ...). Here typeRec sets the call type of a
     * record created from Drive.
     */
    private void syncCRItem(File folder, File audioFile, File infoFile, int typeRec,
                String dirSyncCache, boolean isDataExists)
    throws FileNotFoundException, IOException, ParseException
    {
        Cursor cCRDC = null;
        try
        {
          // The data-cloud row is matched on the quoted audio title.
          cCRDC = DBContentProviderManager.CallRecordsDataCloud.getRawData(getApplicationContext(),
                          "NameFile = " + DatabaseUtils.sqlEscapeString(audioFile.getTitle()), null);
          File infoCloudFile = null;
          boolean bExistsFullLocaleFile = false;

          if ((cCRDC != null) && (cCRDC.moveToFirst()))
          {
            int idRecord = CRCHelper.getId(cCRDC);

            cCRDC.moveToFirst();
            // The local path stored for the record is the file being reconciled.
            java.io.File localFile = new java.io.File(CRCHelper.getPathFile(cCRDC));

            String pathFileXml = FilenameUtils.getBaseName(localFile.getName());
            java.io.File localInfoFile = null;
            try
            {
              // The description is staged as base name plus .xml in the temp directory.
              localInfoFile = new java.io.File(this.mSettings.getOutputDirTemp(), pathFileXml + ".xml");
              if (localInfoFile.exists())
              {
                localInfoFile.delete();
              }

              writeCRInfoToFile(cCRDC, localInfoFile);
              if (infoFile == null)
              {
                // A record folder without a description on Drive gets the freshly written one.
                infoCloudFile = insertFile(localInfoFile, "text/xml", new String[] { folder.getId() });
              }
              else
              {
                // An existing description is reconciled by date and MD5.
                syncCRAudioFileInfo(cCRDC, localInfoFile, infoFile, folder);
                infoCloudFile = infoFile;
              }
            }
            finally
            {
              if ((localInfoFile != null) && (localInfoFile.exists()))
                localInfoFile.delete();
            }
            // The temp XML is gone either way before the audio is handled.
            if ((localInfoFile != null) && (localInfoFile.exists()))
            {
              localInfoFile.delete();
            }
            // The audio may be renamed or replaced here, so localFile is refreshed from the
            // result.
            localFile = syncCRAudioFile(cCRDC, localFile, audioFile, folder);
            bExistsFullLocaleFile = localFile.exists();

            // 2 marks a local copy present after reconciliation, 1 a Drive-only record.
            int numSynced = bExistsFullLocaleFile ? 2 : 1;
            ContentValues cv = CRDCCHelper.createContentValues(
                                idRecord, audioFile.getId(), audioFile.getTitle(),
                                infoCloudFile.getId(), infoCloudFile.getTitle(),
                                folder.getId(), numSynced, this.mIdCloud, 0,
                                0, this.mDtfInternet.format(Calendar.getInstance().getTime()),
                                0);

            DBContentProviderManager.CallRecordsDataCloud.update(getApplicationContext(), cv, idRecord, mIdCloud);
          }
          else
          {
            // No matching row: the call record is created from the Drive files.
            CRecordInfo recordInfo = null;
            int favorite = -1;
            int duration = 0;
            String comment = null;
            int idRecord = -1;
            if (infoFile != null) {
              recordInfo = new CRecordInfo();
              try {
                recordInfo.parse(downloadFile(infoFile));
              } catch (IOException e) {
                e.printStackTrace();
                log.error("", e);
              } catch (XmlPullParserException e) {
                e.printStackTrace();
                log.error("", e);
              }
            }

            if (recordInfo != null) {
              favorite = recordInfo.getFavorite().booleanValue() ? 1 : 0;
              comment = recordInfo.getComment();
              duration = recordInfo.getDuration();
            }

            // The audio goes straight into dirSyncCache under its Drive title.
            java.io.File localRecFile = fileInDir(dirSyncCache, audioFile.getTitle());
            // When isDataExists is set and the file is already at localRecFile, nothing is
            // downloaded and the record is built from it.
            if (!isDataExists || !localRecFile.exists()) {
              localRecFile.getParentFile().mkdirs();
              // Downloaded unless isDataExists is set and the file is already there.
              downloadFile(audioFile, localRecFile);
            }
            try
            {
              // typeRec goes to parseRecord, so a restored record gets the incoming or outgoing
              // type of its Drive folder.
              ContentValues cv = CRCHelper.parseRecord(
                              getApplicationContext(), localRecFile.getPath(), typeRec, true,
                              favorite, 0, 0,
                              comment);

              // No local audio: take size and duration from the cloud data
              if (!localRecFile.exists()) {
                // Without a local file, the size comes from Drive and the duration from the
                // description.
                ContentValuesHelper.setLong(cv, "FileSize", audioFile.getFileSize());
                ContentValuesHelper.setInt(cv, "DurationRec", duration);
              }
              Uri uriNewRecord = DBContentProviderManager.CallRecords.insertRecord(getApplicationContext(), cv);
              if (uriNewRecord != null) {
                // The last URI segment holds the new record id.
                idRecord = Integer.parseInt(uriNewRecord.getLastPathSegment());
              }
            } catch (ParseException e) {
              e.printStackTrace();
              log.error("", e);
            }
            if (idRecord > 0)
            {
              int i = 0;
              // Marks from the Drive description become comment rows of the new record.
              for (int count = recordInfo.getMarks().size(); i < count; i++) {
                CRecordInfo.Mark mark = recordInfo.getMarks().get(i);
                ContentValues cv = CRCCHelper.createContentValues(
                                    idRecord, mark.Time, mark.Comment);
                DBContentProviderManager.CallRecordsComments.insert(getApplicationContext(), cv);
              }
            }
            if (idRecord > 0)
            {
              int idCloud = this.mIdCloud;

              ContentValues cv;
              Cursor cCR = null;
              try {
                cCR = DBContentProviderManager.CallRecordsDataCloud.getOfKey(getApplicationContext(),
                                idRecord, idCloud);

                // 2 when the audio is on the device, else 1.
                int numSync = localRecFile.exists() ? 2 : 1;
                Date currentDate = Calendar.getInstance().getTime();
                if ((cCR != null) && (cCR.moveToFirst())) {
                  // An existing row is updated with -1 for the key fields.
                  cv = CRDCCHelper.createContentValues(-1,
                        audioFile.getId(), audioFile.getTitle(),
                        infoFile.getId(), infoFile.getTitle(),
                        folder.getId(),
                        numSync,
                        -1, 0, 0,
                        this.mDtfInternet.format(currentDate),
                        0);

                  DBContentProviderManager.CallRecordsDataCloud.update(getApplicationContext(), cv, idRecord, idCloud);
                } else {
                  // A new row is inserted with status fixed at 1.
                  cv = CRDCCHelper.createContentValues(
                                          idRecord, audioFile.getId(), audioFile.getTitle(),
                                          infoFile.getId(), infoFile.getTitle(), folder.getId(),
                                          1, idCloud,
                                          0, 0, this.mDtfInternet.format(currentDate),
                                          0);

                  DBContentProviderManager.CallRecordsDataCloud.insert(getApplicationContext(), cv);
                }
              }
              finally {
                if (cCR != null)
                  cCR.close();
              }
            }
          }
          // Recorded so this name is skipped for the rest of the run.
          addSyncItem(audioFile.getTitle());
        } finally {
            if (cCRDC != null) {
              cCRDC.close();
            }
        }
    }


    /**
     * Holds the names of the folder structure on the drive.
     */
    private static class CloudStructFolder {

        /**
         * Same literal that prepareRootFolder passes as the root folder name. The tree below it is
         * Settings, Call records with Incoming and Outgoing, and Voice records.
         */
        public static final String NAME_ROOT_FOLDER = "CVRecorder";

        //#region static methods

        /**
         * A node that names the settings folder on the drive
         */
        public static class Settings {

            //#region static methods

            public static String NAME_FOLDER() {
                return "Settings";
            }

            //#endregion static methods

        } // class Settings

        /**
         * A node that names the voice records folder and its subfolder on the drive
         */
        public static class VoiceRecords {

            //#region static methods

            public static String ALL() {
                return "All";
            }

            public static String NAME_FOLDER() {
                return "Voice records";
            }

            //#endregion static methods

        } // class VoiceRecords

        /**
         * A node that contains the folders of outgoing and incoming call records on the drive
         */
        public static class CallRecords {

            //#region static methods

            public static String NAME_FOLDER() {
                return "Call records";
            }

            /**
             * A node that names the outgoing call records folder and its subfolder on the drive
             */
            public static class Outgoing {

                //#region static methods

                public static String ALL() {
                    return "All";
                }

                public static String NAME_FOLDER() {
                    return "Outgoing";
                }

                //#endregion static methods

            } // class Outgoing

            /**
             * A node that names the incoming call records folder and its subfolder on the drive
             */
            public static class Incoming {

                //#region static methods

                public static String ALL() {
                    return "All";
                }

                public static String NAME_FOLDER() {
                    return "Incoming";
                }

                //#endregion static methods

            } // class Incoming

            //#endregion static methods

        } // class CallRecords

        //#endregion static methods

    } // class CloudStructFolder

    /**
     * Syncs one voice record from its data-cloud row. It makes sure the date and record folders
     * exist on Drive, uploads or reconciles the audio and the XML description, and writes the
     * resulting ids and status back to the row.
     */
    private void syncVRItem(Cursor pItem, boolean pIsExternal) throws ParseException, IOException {
        File oItemCloud;
        File oItemCloudInfo = null;
        File lCloudFolderParent;
        File oFolder;
        // The local file path comes from the row, and the record folder on Drive is named after
        // its base name.
        java.io.File yItemLocal = new java.io.File(VRCHelper.getPathFile(pItem));
        java.io.File localInfoFile = null;
        String lNameFolder = FilenameUtils.getBaseName(yItemLocal.getName());

        // The record date is parsed with the database pattern in the default zone. An unparsable
        // value throws ParseException to syncVRecords, which restores the row.
        SimpleDateFormat yDateTimeFormat = new SimpleDateFormat(Const.DateTimeFormatDB);


        Date lDateTimeRecord = yDateTimeFormat.parse(VRCHelper.getDateTime(pItem));

        // The date folder is looked up by name under the voice folder and created if missing; no
        // id is stored for it.
        oFolder = getOrCreateFolder("", mDtfFolder.format(lDateTimeRecord), mDriveIdVoiceRecFolder, true);

        // The record folder is found by its stored id, then by name under the date folder, and
        // created if neither exists. A found folder with a different title is renamed.
        lCloudFolderParent = updateOrCreateFolder(lNameFolder, CursorHelper.getString(pItem, "IdCloudFolderParentFile"), "", oFolder.getId());

        // The audio is looked up by its stored id, then by its stored Drive name, or by the local
        // name when no Drive name is stored. The name search covers the whole Drive, not only the
        // record folder.
        oItemCloud = findFile(CursorHelper.getString(pItem, "IdCloudFile"), CursorHelper.getString(pItem, "FileNameCloud"), yItemLocal.getName());
        if (oItemCloud == null)
        {
            // A missing Drive copy is uploaded only if the local file exists. Otherwise the record
            // is left without audio or description on Drive.
            if (yItemLocal.exists()) oItemCloud = insertFile(yItemLocal, "audio/*", new String[]{lCloudFolderParent.getId()});
        }
        else
        {
            // Existing copies are reconciled, and the returned file may carry a new name taken
            // from Drive.
            yItemLocal = syncVRAudioFile(pItem, yItemLocal, oItemCloud, lCloudFolderParent);
        }

        if (oItemCloud != null)
        {
            // ---------------------- Подготавливаем файл с описанием записи
            try {
                // The description is staged in the temp directory under the record folder's name.
                localInfoFile = new java.io.File(mSettings.getOutputDirTemp(), lNameFolder + ".xml");
                if (localInfoFile.exists()) localInfoFile.delete();
                writeVRInfoToFile(pItem, localInfoFile);

                // ---------------------- Отпраялем описание записи в облако
                oItemCloudInfo = findFile(CursorHelper.getString(pItem, "IdCloudFileInfo"), CursorHelper.getString(pItem, "FileNameInfoCloud"), localInfoFile.getName());
                // A description missing on Drive is uploaded; an existing one is reconciled by
                // date.
                if (oItemCloudInfo == null)
                {
                    oItemCloudInfo = insertFile(localInfoFile, "text/xml", new String[]{lCloudFolderParent.getId()});
                    // Журнал
                    log.trace("Выгрузили новый файл:" + oItemCloudInfo.getTitle());
                }
                else
                {
                    syncVRAudioFileInfo(pItem, localInfoFile, oItemCloudInfo, lCloudFolderParent);
                    // Журнал
                    log.trace("Синхронизировали файл:" + oItemCloudInfo.getTitle());
                }
            }
            finally
            {
                // The temp XML is removed whatever the outcome.
                if (localInfoFile != null) if (localInfoFile.exists()) localInfoFile.delete();
            }
        }

        // 2 - запись есть локально и в облаке (файл и описание), 1 - только в облаке, 0 - иначе
        int lSyncStatus = yItemLocal.exists() && oItemCloud != null && oItemCloudInfo != null ? 2
                : yItemLocal.exists() || oItemCloud == null || oItemCloudInfo == null ? 0 : 1;

        // For example, local audio present with both Drive files gives status 2; no local audio
        // but both Drive files gives 1; a missing Drive audio or description gives 0.
        ContentValues yValues = VRDCCHelper.createContentValues(
                -1
                , oItemCloud != null ? oItemCloud.getId() : null
                , oItemCloud != null ? oItemCloud.getTitle() : null
                , oItemCloudInfo != null ? oItemCloudInfo.getId() : null
                , oItemCloudInfo != null ? oItemCloudInfo.getTitle() : null
                , lCloudFolderParent.getId()
                , lSyncStatus
                , -1
                , pIsExternal ? 0 : -1
                , -1
                , mDtfInternet.format(Calendar.getInstance().getTime())
                , -1
        );

        // The update is keyed by record id and account; the returned count is only logged.
        long lCountUpdated =  DBContentProviderManager.VoiceRecordsDataCloud.update(getApplicationContext(), yValues, VRCHelper.getId(pItem), mIdCloud);
        log.trace("Синхронизировали запись: " + yItemLocal.getName());
        log.trace("Количество обновленных статусов: " + lCountUpdated);
        // The name recorded is the local name after reconciliation, which may differ from the name
        // at the start.
        addSyncItem(yItemLocal.getName());
    }

    /**
     * Call-record counterpart of syncVRItem(Cursor, boolean). The date folder goes under the
     * incoming or outgoing folder depending on the call type.
     */
    private void syncCRItem(Cursor pItem, boolean pIsExternal) throws ParseException, IOException {
        File oItemCloud;
        File oItemCloudInfo = null;
        File lCloudFolderParent;
        File oFolder;
        String lParentIdFolder = "";
        java.io.File yItemLocal = new java.io.File(CRCHelper.getPathFile(pItem));
        String lNameFolder = FilenameUtils.getBaseName(yItemLocal.getName());
        java.io.File localInfoFile = null;

        // The record date is taken from the file's base name by CRFileNameUtils, not from a
        // database column.
        Date lDateTimeRecord =  CRFileNameUtils.getDateTime(lNameFolder);

        // Call types other than incoming and outgoing leave the parent empty, so the date folder
        // is searched across the whole Drive and, if created, placed at the Drive root.
        switch (CRCHelper.getCallType(pItem))
        {
            case CallLog.Calls.INCOMING_TYPE: lParentIdFolder = mDriveIdRecIncFolder;
                break;
            case CallLog.Calls.OUTGOING_TYPE: lParentIdFolder = mDriveIdRecOutFolder;
                break;
        }
        oFolder = getOrCreateFolder("", mDtfFolder.format(lDateTimeRecord), lParentIdFolder, true);

        // The record folder is found by its stored id, then by name under the date folder, and
        // renamed or created as needed.
        lCloudFolderParent = updateOrCreateFolder(lNameFolder, CursorHelper.getString(pItem, "IdCloudFolderParentFile"), "", oFolder.getId());

        oItemCloud = findFile(CursorHelper.getString(pItem, "IdCloudFile"), CursorHelper.getString(pItem, "FileNameCloud"), yItemLocal.getName());
        if (oItemCloud == null)
        {
            // Only an existing local file can be uploaded as the Drive audio.
            if (yItemLocal.exists()) oItemCloud = insertFile(yItemLocal, "audio/*", new String[]{lCloudFolderParent.getId()});
        }else{
            // An audio file already on Drive is reconciled, and the local file may come back
            // renamed.
            yItemLocal = syncCRAudioFile(pItem, yItemLocal, oItemCloud, lCloudFolderParent);
        }

        if (oItemCloud != null)
        {
            // ---------------------- Подготавливаем файл с описанием записи
            try {
                localInfoFile = new java.io.File(mSettings.getOutputDirTemp(), lNameFolder + ".xml");
                if (localInfoFile.exists()) localInfoFile.delete();
                writeCRInfoToFile(pItem, localInfoFile);

                // ---------------------- Отпраялем описание записи в облако
                oItemCloudInfo = findFile(CursorHelper.getString(pItem, "IdCloudFileInfo"), CursorHelper.getString(pItem, "FileNameInfoCloud"), localInfoFile.getName());
                if (oItemCloudInfo == null)
                {
                    oItemCloudInfo = insertFile(localInfoFile, "text/xml", new String[]{lCloudFolderParent.getId()});
                    // Журнал
                    log.trace("Выгрузили новый файл: " + oItemCloudInfo.getTitle());
                }
                else
                {
                    syncCRAudioFileInfo(pItem, localInfoFile, oItemCloudInfo, lCloudFolderParent);
                    // Журнал
                    log.trace("Синхронизировали файл: " + oItemCloudInfo.getTitle());
                }
            }
            finally
            {
                if (localInfoFile != null) if (localInfoFile.exists()) localInfoFile.delete();
            }
        }

        // 2 - запись есть локально и в облаке (файл и описание), 1 - только в облаке, 0 - иначе
        int lSyncStatus = yItemLocal.exists() && oItemCloud != null && oItemCloudInfo != null ? 2
                : yItemLocal.exists() || oItemCloud == null || oItemCloudInfo == null ? 0 : 1;
        ContentValues yValues = CRDCCHelper.createContentValues(
                -1
                , oItemCloud != null ? oItemCloud.getId() : null
                , oItemCloud != null ? oItemCloud.getTitle() : null
                , oItemCloudInfo != null ? oItemCloudInfo.getId() : null
                , oItemCloudInfo != null ? oItemCloudInfo.getTitle() : null
                , lCloudFolderParent.getId()
                , lSyncStatus
                , -1
                , pIsExternal ? 0 : -1
                , -1
                , mDtfInternet.format(Calendar.getInstance().getTime())
                , -1
        );


        // Writes ids, status and sync time for this record and account.
        long lCountUpdated =  DBContentProviderManager.CallRecordsDataCloud.update(getApplicationContext(), yValues, CRCHelper.getId(pItem), mIdCloud);
        log.trace("Синхронизировали запись: " + yItemLocal.getName());
        log.trace("Количество обновленных статусов: " + lCountUpdated);
        addSyncItem(yItemLocal.getName());
    }



    public String getCrWhereSql(int pActionSync, boolean pFileLocationReal, boolean pFavorite)
    {
        // Builds the where clause for the call data-cloud table from mIdCloud, so it must run
        // after handleActionSync has read the account. For example, manual mode with mIdCloud 5
        // gives ForcedSync = 1 and Fk_id_cloud = 5.
        StringBuilder lSql = new StringBuilder();
        switch (pActionSync)
        {
            case TYPE_SYNC_MANUAL:
                lSql.append("ForcedSync");
                lSql.append(" = 1 ");
                lSql.append("and ");
                lSql.append("Fk_id_cloud");
                lSql.append(" = ");
                lSql.append(mIdCloud);
                break;
            case TYPE_SYNC_AUTO:
                // Automatic mode, mIdCloud 5, no favorite filter: ((((ModifiedDate > DateSync and
                // DateSync != '')) and FileLocationReal != 0) or ActionSync != 0 or ForcedSync =
                // 1) and (Fk_id_cloud = 5). A row qualifies when it changed after a recorded sync
                // with FileLocationReal not 0, or when an action or forced sync is pending.
                lSql.append(String.format("((((%s > %s and %s != '')) and %s != %s) or %s != %s or %s = 1)"
                        , "ModifiedDate", "DateSync", "DateSync"
                        , "FileLocationReal", 0
                        , "ActionSync", 0
                        , "ForcedSync") );
                // The favorite condition is joined with "and" after the whole group and before the
                // account filter.
                if (pFavorite)
                {
                    lSql.append(" and ");
                    lSql.append("Favorite");
                    lSql.append(" = 1");
                }
                lSql.append(String.format(" and (%s = %s)", "Fk_id_cloud", mIdCloud));
                break;
            case TYPE_SYNC_FULL:
                // Full mode builds a clause only when pFileLocationReal is true. Otherwise, and
                // for any unknown mode, the method returns an empty string.
                if (pFileLocationReal)
                {
                    // With mIdCloud 5 this gives ((FileLocationReal != 0) or ActionSync != 0 or
                    // ForcedSync = 1) and (Fk_id_cloud = 5).
                    lSql.append(String.format("((%s != %s) or %s != %s or %s = 1)"
                            , "FileLocationReal", 0
                            , "ActionSync", 0
                            , "ForcedSync"));
                    lSql.append(String.format(" and (%s = %s)", "Fk_id_cloud", mIdCloud));
                }
                break;
        }
        return lSql.toString();
    }

    public String getVrWhereSql(int pActionSync, boolean pFileLocationReal, boolean pFavorite)
    {
        // Produces exactly the same text as getCrWhereSql, applied to the voice data-cloud table.
        StringBuilder lSql = new StringBuilder();

        switch (pActionSync)
        {
            case TYPE_SYNC_MANUAL:
                lSql.append("ForcedSync");
                lSql.append(" = 1 ");
                lSql.append("and ");
                lSql.append("Fk_id_cloud");
                lSql.append(" = ");
                lSql.append(mIdCloud);
                break;
            case TYPE_SYNC_AUTO:
                lSql.append(String.format("((((%s > %s and %s != '')) and %s != %s) or %s != %s or %s = 1)"
                        , "ModifiedDate", "DateSync", "DateSync"
                        , "FileLocationReal", 0
                        , "ActionSync", 0
                        , "ForcedSync") );
                if (pFavorite)
                {
                    lSql.append(" and ");
                    lSql.append("Favorite");
                    lSql.append(" = 1");
                }
                lSql.append(String.format(" and (%s = %s)", "Fk_id_cloud", mIdCloud));
                break;
            case TYPE_SYNC_FULL:
                if (pFileLocationReal)
                {
                    lSql.append(String.format("((%s != %s) or %s != %s or %s = 1)"
                            , "FileLocationReal", 0
                            , "ActionSync", 0
                            , "ForcedSync"));
                    lSql.append(String.format(" and (%s = %s)", "Fk_id_cloud", mIdCloud));
                }
                break;
        }

        return lSql.toString();
    }

    //========================== Методы синхронизации
    //============================= Записи голса

    private void syncVRecords(int pActionSync, boolean pFavorite, boolean pFileLocationReal)
    {
        // Voice phase: ensure the Voice records folder exists, in full mode walk its date folders
        // to bring in Drive-only records, clear stale in-progress marks, then process each
        // selected data-cloud row according to its ActionSync value.
        File oFolder;
        File oFolderTemp;
        try {

            Cursor yRecord = null;
            // Found by its stored id, then by name under the app root, or created.
            oFolder = getOrCreateFolder(mSettings.getGDIdFolderVoiceRecords(), CloudStructFolder.VoiceRecords.NAME_FOLDER(), mDriveIdRootFolderApp, true);

            if (oFolder == null) return;

            mDriveIdVoiceRecFolder = oFolder.getId();
            // The id is saved so the next run can find the folder even after a rename.
            mSettings.setGDIdFolderVoiceRecords(mDriveIdVoiceRecFolder);

            // Режим полного восстановления
            try {

                //====== Получим список папок с диска
                if (pActionSync == TYPE_SYNC_FULL)
                {
                    // Records restored from Drive are downloaded into the directory given by
                    // getOutputDirDict.
                    String lDirDict = mSettings.getOutputDirDict();

                    Drive.Children.List request = mDrive.children().list(oFolder.getId());
                    do {
                        try {
                            ChildList children = request.execute();

                            for (ChildReference child : children.getItems()) {

                                if (FLAG_INTERRUPTED) break;
                                if (mFlagAuthorizationError) break;
                                if (mFlagDeviceNoOnline) break;

                                oFolderTemp = mDrive.files().get(child.getId()).execute();
                                if (!oFolderTemp.getLabels().getTrashed())
                                {
                                    // isForce true reaches syncVRItem as isDataExists, so an audio
                                    // file already present in that directory is reused instead of
                                    // downloaded.
                                    processFolderDateVR(oFolderTemp, lDirDict, true);
                                }
                            }
                            request.setPageToken(children.getNextPageToken());
                        } catch (HttpResponseException e) {
                            e.printStackTrace();
                            log.error("", e);
                            handleHttpResponseException(e);
                            request.setPageToken(null);
                        } catch (IOException e) {
                            mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                            System.out.println("An error occurred: " + e);
                            log.error("", e);
                            request.setPageToken(null);
                        }
                    } while (request.getPageToken() != null &&
                            request.getPageToken().length() > 0);
                }
            } catch (HttpResponseException e) {
                e.printStackTrace();
                log.error("", e);
                handleHttpResponseException(e);
            } catch (IOException e) {
                mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                e.printStackTrace();
                log.error("", e);
            }
            mCountItemSyncProcessing = 0;
            mCountItemSyncProcessed = 0;
            try {
                // Сбросим у всех статус "в обработке"
                {
                    // Rows left at SyncStatus 3 by an earlier interrupted run would otherwise stay
                    // marked as in progress, so they are reset to 0 before the new query.
                    String lWhere = String.format("%s = %s", "SyncStatus", 3);
                    ContentValues yV = new ContentValues();
                    ContentValuesHelper.setInt(yV, "SyncStatus", 0);
                    DBContentProviderManager.VoiceRecordsDataCloud.update(getApplicationContext(), yV, lWhere, null);
                }
                // Full mode orders by FileLocationReal; the other modes order by CaseDateModified
                // ascending, oldest change first.
                String orderBy = pActionSync == TYPE_SYNC_FULL ? "FileLocationReal asc" : "CaseDateModified asc";
                yRecord = DBContentProviderManager.VoiceRecordsDataCloud.getRawData(getApplicationContext(), getVrWhereSql(pActionSync, pFileLocationReal, pFavorite), orderBy);

                if ((yRecord != null)) {
                    // Added to the counter the notification reads.
                    mCountItemSyncProcessing += yRecord.getCount();
                    while (yRecord.moveToNext()){
                        if (FLAG_INTERRUPTED) break;
                        if (mFlagAuthorizationError) break;
                        if (mFlagDeviceNoOnline) break;
                        // ---------- Обработка
                        mCountItemSyncProcessed++;
                        mItemSyncName = VRCHelper.getNameFile(yRecord);
                        // Records already handled in this run, for instance during the Drive walk,
                        // are skipped.
                        if (mItemsSync.indexOf(VRCHelper.getNameFile(yRecord)) >= 0) continue;
                        // The pending action and the forced flag are saved so a failure can put
                        // them back.
                        int yLastActionSync = CursorHelper.getInt(yRecord, "ActionSync");
                        int yLastForcedSync = CursorHelper.getInt(yRecord, "ForcedSync");
                        // Статус
                        {
                            // Before any Drive work the row is marked as in progress with its
                            // action and forced flags cleared. Every failure path below restores
                            // the saved values with status 0.
                            ContentValues yV = new ContentValues();
                            ContentValuesHelper.setInt(yV, "SyncStatus", 3);
                            ContentValuesHelper.setInt(yV, "ActionSync", 0);
                            ContentValuesHelper.setInt(yV, "ForcedSync", 0);
                            DBContentProviderManager.VoiceRecordsDataCloud.update(getApplicationContext(), yV, VRCHelper.getId(yRecord), mIdCloud);
                        }
                        // Интерфейс
                        sendBroadcastChangeVR();

                        // ActionSync 0, 1 and 3 lead to a full reconcile of the record; 2 moves
                        // its Drive folder to the trash.
                        switch (CursorHelper.getInt(yRecord, "ActionSync")) {
                            case 0:
                            case 1:
                            case 3:
                                try {
                                    // With pIsExternal true, syncVRItem passes 0 instead of -1 in
                                    // that argument of createContentValues.
                                    syncVRItem(yRecord, true);
                                } catch (HttpResponseException e) {
                                    e.printStackTrace();
                                    log.error("", e);
                                    // Вернем обратно признак того, что действие не было выполнено
                                    {
                                        ContentValues yV = new ContentValues();
                                        ContentValuesHelper.setInt(yV, "SyncStatus", 0);
                                        ContentValuesHelper.setInt(yV, "ActionSync", yLastActionSync);
                                        ContentValuesHelper.setInt(yV, "ForcedSync", yLastForcedSync);
                                        DBContentProviderManager.VoiceRecordsDataCloud.update(getApplicationContext(), yV, VRCHelper.getId(yRecord), mIdCloud);
                                    }
                                    handleHttpResponseException(e);
                                }catch (Exception e) {
                                    // Any other failure, including ParseException and runtime
                                    // errors, rechecks the network before the row is restored.
                                    mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                                    e.printStackTrace();
                                    log.error("", e);
                                    // Вернем обратно признак того, что действие не было выполнено
                                    {
                                        ContentValues yV = new ContentValues();
                                        ContentValuesHelper.setInt(yV, "SyncStatus", 0);
                                        ContentValuesHelper.setInt(yV, "ActionSync", yLastActionSync);
                                        ContentValuesHelper.setInt(yV, "ForcedSync", yLastForcedSync);
                                        DBContentProviderManager.VoiceRecordsDataCloud.update(getApplicationContext(), yV, VRCHelper.getId(yRecord), mIdCloud);
                                    }
                                }
                                break;
                            case 2:
                                try {
                                    // The Drive id of the record folder. An empty id means there
                                    // is nothing to trash.
                                    String lIdParent = CursorHelper.getString(yRecord, "IdCloudFolderParentFile");
                                    if (!TextUtils.isEmpty(lIdParent))
                                    {
                                        try {
                                            // Moves the folder to the Drive trash rather than
                                            // deleting it permanently.
                                            trashFile(lIdParent);
                                        } catch (GoogleJsonResponseException e) {
                                            // Отсутствие папки в облаке ошибкой не считаем
                                            if (e.getStatusCode() != HttpStatusCodes.STATUS_CODE_NOT_FOUND || !e.getDetails().getErrors().get(0).getReason().equals("notFound")) throw e;
                                        }
                                    }
                                    // The local outcome depends on FileLocationReal: 0 only resets
                                    // the status; 1 deletes the record when its file is gone and
                                    // otherwise sets the location to 0; 2 sets the location to 0.
                                    switch (CursorHelper.getInt(yRecord, "FileLocationReal")) {
                                        case 0: {
                                            ContentValues yV = new ContentValues();
                                            ContentValuesHelper.setInt(yV, "SyncStatus", 0);
                                            DBContentProviderManager.VoiceRecordsDataCloud.update(getApplicationContext(), yV, VRCHelper.getId(yRecord), mIdCloud);
                                            break;
                                        }
                                        case 1: {
                                            // Если локального файла нет, удалим запись
                                            java.io.File oFile = new java.io.File(VRCHelper.getPathFile(yRecord));
                                            if (!oFile.exists()) {
                                                // No audio is left on the device, so the local
                                                // record is deleted.
                                                DBContentProviderManager.VoiceRecords.deleteRecord(getApplicationContext(), VRCHelper.getId(yRecord));
                                            }else{
                                                // Файл существует, сбросим расположение и статус
                                                ContentValues yV = new ContentValues();
                                                ContentValuesHelper.setInt(yV, "FileLocationReal", 0);
                                                ContentValuesHelper.setInt(yV, "SyncStatus", 0);
                                                DBContentProviderManager.VoiceRecordsDataCloud.update(getApplicationContext(), yV, VRCHelper.getId(yRecord), mIdCloud);
                                            }
                                            break;
                                        }
                                        case 2: {
                                            ContentValues yV = new ContentValues();
                                            ContentValuesHelper.setInt(yV, "FileLocationReal", 0);
                                            ContentValuesHelper.setInt(yV, "SyncStatus", 0);
                                            DBContentProviderManager.VoiceRecordsDataCloud.update(getApplicationContext(), yV, VRCHelper.getId(yRecord), mIdCloud);
                                            break;
                                        }
                                    }
                                } catch (HttpResponseException e) {
                                    e.printStackTrace();
                                    log.error("", e);
                                    // Вернем обратно признак того, что действие не было выполнено
                                    {
                                        ContentValues yV = new ContentValues();
                                        ContentValuesHelper.setInt(yV, "SyncStatus", 0);
                                        ContentValuesHelper.setInt(yV, "ActionSync", yLastActionSync);
                                        ContentValuesHelper.setInt(yV, "ForcedSync", yLastForcedSync);
                                        DBContentProviderManager.VoiceRecordsDataCloud.update(getApplicationContext(), yV, VRCHelper.getId(yRecord), mIdCloud);
                                    }
                                    // Заналируем об ошибке
                                    handleHttpResponseException(e);
                                }catch (Exception e) {
                                    mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                                    e.printStackTrace();
                                    log.error("", e);
                                    // Вернем обратно признак того, что действие не было выполнено
                                    {
                                        ContentValues yV = new ContentValues();
                                        ContentValuesHelper.setInt(yV, "SyncStatus", 0);
                                        ContentValuesHelper.setInt(yV, "ActionSync", yLastActionSync);
                                        ContentValuesHelper.setInt(yV, "ForcedSync", yLastForcedSync);
                                        DBContentProviderManager.VoiceRecordsDataCloud.update(getApplicationContext(), yV, VRCHelper.getId(yRecord), mIdCloud);
                                    }
                                }
                                break;
                        }
                        // Интерфейс
                        sendBroadcastChangeVR();
                    }
                }
            }
            finally {
                if (yRecord != null) yRecord.close();
            }


        }catch (HttpResponseException e) {
            e.printStackTrace();
            log.error("", e);
            handleHttpResponseException(e);
        } catch (IOException e) {
            e.printStackTrace();
            log.error("", e);
        }
    }



    private void syncCRecords(int pActionSync, boolean pFavorite, boolean pFileLocationReal) {
        // Call phase: makes sure the Call records, Incoming and Outgoing folders exist, and stops
        // the phase if any of them fails. In full mode it then walks their date folders, and
        // finally it processes the selected data-cloud rows.
        try {
            File callRecordsFolder = getOrCreateFolder(mSettings.getGDIdFolderCallRecords(), CloudStructFolder.CallRecords.NAME_FOLDER(), mDriveIdRootFolderApp, true);
            if (callRecordsFolder == null) {
                return;
            }
            // The Incoming and Outgoing folders are looked up under this id.
            mDriveIdPelreLinFolder = callRecordsFolder.getId();
            mSettings.setGDIdFolderCallRecords(mDriveIdPelreLinFolder);
        } catch (HttpResponseException e) {
            e.printStackTrace();
            log.error("", e);
            handleHttpResponseException(e);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            log.error("", e);
            return;
        }

        File incomingFolder;
        try {
            // Found by its stored id, then by name under Call records, or created.
            incomingFolder = getOrCreateFolder(mSettings.getGDIdFolderIncoming(), CloudStructFolder.CallRecords.Incoming.NAME_FOLDER(), mDriveIdPelreLinFolder, true);
            if (incomingFolder == null) {
                return;
            }
            mDriveIdRecIncFolder = incomingFolder.getId();
            mSettings.setGDIdFolderIncoming(mDriveIdRecIncFolder);
        } catch (HttpResponseException e) {
            e.printStackTrace();
            log.error("", e);
            handleHttpResponseException(e);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            log.error("", e);
            return;
        }

        File outgoingFolder;
        try {
            // Same lookup for the Outgoing folder.
            outgoingFolder = getOrCreateFolder(mSettings.getGDIdFolderOutgoing(), CloudStructFolder.CallRecords.Outgoing.NAME_FOLDER(), mDriveIdPelreLinFolder, true);
            if (outgoingFolder == null) {
                return;
            }
            mDriveIdRecOutFolder = outgoingFolder.getId();
            mSettings.setGDIdFolderOutgoing(mDriveIdRecOutFolder);
        } catch (HttpResponseException e) {
            e.printStackTrace();
            log.error("", e);
            handleHttpResponseException(e);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            log.error("", e);
            return;
        }


        // walk the subfolders of the incoming and outgoing folders
        if (pActionSync == TYPE_SYNC_FULL) {
            // Records restored from the incoming tree go to the incoming output directory.
            String dirIncoming = mSettings.getOutputDirInc();
            try {
                Drive.Children.List request = mDrive.children().list(incomingFolder.getId());

                do {
                    try {
                        ChildList children = request.execute();

                        for (ChildReference child : children.getItems()) {
                            // The loop stops at the first child seen after an interrupt, an auth
                            // error or a lost network.
                            if (!FLAG_INTERRUPTED && !mFlagAuthorizationError && !mFlagDeviceNoOnline) {
                                File folderIncoming = mDrive.files().get(child.getId()).execute();
                                if (!folderIncoming.getLabels().getTrashed()) {
                                    // isForce true lets an audio file already present in
                                    // dirIncoming be reused.
                                    processFolderDate(folderIncoming, CallLog.Calls.INCOMING_TYPE,
                                            dirIncoming, true);
                                }
                            } else {
                                break;
                            }
                        }
                        request.setPageToken(children.getNextPageToken());
                    } catch (HttpResponseException e) {
                        e.printStackTrace();
                        log.error("", e);
                        handleHttpResponseException(e);
                        request.setPageToken(null);
                    } catch (IOException e) {
                        mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                        System.out.println("An error occurred: " + e);
                        log.error("", e);
                        request.setPageToken(null);
                    }
                } while (request.getPageToken() != null &&
                        request.getPageToken().length() > 0);
            } catch (HttpResponseException e) {
                e.printStackTrace();
                log.error("", e);
                handleHttpResponseException(e);
            } catch (IOException e) {
                mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                e.printStackTrace();
                log.error("", e);
            }


            // Same walk for the outgoing tree, with its own output directory.
            String dirOutgoing = mSettings.getOutputDirOut();
            try {
                Drive.Children.List request = mDrive.children().list(outgoingFolder.getId());

                do {
                    try {
                        ChildList children = request.execute();

                        for (ChildReference child : children.getItems()) {
                            if (!FLAG_INTERRUPTED && !mFlagAuthorizationError && !mFlagDeviceNoOnline) {
                                File folderOutgoing = mDrive.files().get(child.getId()).execute();
                                if (!folderOutgoing.getLabels().getTrashed()) {
                                    processFolderDate(folderOutgoing, CallLog.Calls.OUTGOING_TYPE,
                                            dirOutgoing, true);
                                }
                            } else {
                                break;
                            }
                        }
                        request.setPageToken(children.getNextPageToken());
                    } catch (HttpResponseException e) {
                        e.printStackTrace();
                        handleHttpResponseException(e);
                        request.setPageToken(null);
                    } catch (IOException e) {
                        mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                        System.out.println("An error occurred: " + e);
                        log.error("", e);
                        request.setPageToken(null);
                    }
                } while (request.getPageToken() != null &&
                        request.getPageToken().length() > 0);
            } catch (HttpResponseException e) {
                e.printStackTrace();
                log.error("", e);
                handleHttpResponseException(e);
            } catch (IOException e) {
                mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                e.printStackTrace();
                log.error("", e);
            }
        }
        mCountItemSyncProcessing = 0;
        mCountItemSyncProcessed = 0;

        Cursor curFilesSync = null;
        try {
            // reset records left in sync status 3
            String where =  String.format("%s = %s", "SyncStatus",
                    3);
            // Rows left at status 3 by an earlier run are returned to 0 before selection.
            ContentValues cv = new ContentValues();
            ContentValuesHelper.setInt(cv, "SyncStatus", 0);
            DBContentProviderManager.CallRecordsDataCloud.update(getApplicationContext(), cv, where, null);

            String orderBy;
            // For mode 3 the rows are ordered by FileLocationReal instead of modification date.
            if (pActionSync != TYPE_SYNC_FULL) {
                orderBy = "CaseDateModified asc";
            } else {
                orderBy = "FileLocationReal asc";
            }


            curFilesSync = DBContentProviderManager.CallRecordsDataCloud
                    .getRawData(getApplicationContext(),
                            getCrWhereSql(pActionSync, pFileLocationReal, pFavorite),
                    orderBy);

            // Without a cursor the phase ends with its counters at zero.
            if (curFilesSync == null) return;

            mCountItemSyncProcessing += curFilesSync.getCount();

            log.trace(String.format("Количество файлов для синхронизации: %s", mCountItemSyncProcessing));

            while (curFilesSync.moveToNext()) {
                if (FLAG_INTERRUPTED  || mFlagAuthorizationError || mFlagDeviceNoOnline) break;
                mCountItemSyncProcessed++;
                mItemSyncName = CRCHelper.getNameFile(curFilesSync);
                // Names handled in this run are looked up here; the row is skipped when indexOf
                // returns more than 0.
                int key = mItemsSync.indexOf(CRCHelper.getNameFile(curFilesSync));
                if (key > 0) continue;

                int actionSync = CursorHelper.getInt(curFilesSync, "ActionSync");
                int forcedSync = CursorHelper.getInt(curFilesSync, "ForcedSync");

                // Marked as in progress with the action and forced flags cleared before the work.
                // Failures below restore both with status 0.
                cv = new ContentValues();
                ContentValuesHelper.setInt(cv, "SyncStatus", 3);
                ContentValuesHelper.setInt(cv, "ActionSync", 0);
                ContentValuesHelper.setInt(cv, "ForcedSync", 0);
                DBContentProviderManager.CallRecordsDataCloud.update(getApplicationContext(), cv, CRCHelper.getId(curFilesSync), mIdCloud);
                sendBroadcastChangeCR();

                // The cases match syncVRecords: 0, 1 and 3 reconcile, and 2 trashes the Drive
                // folder and adjusts the local row.
                switch (CursorHelper.getInt(curFilesSync, "ActionSync")) {
                    case 0:
                    case 1:
                    case 3:
                        try {
                            log.trace(String.format("Начали синхронизацию файла."));
                            // Reconciles folders, audio and description for this row.
                            syncCRItem(curFilesSync, true);
                            log.trace(String.format("Закончили синхронизацию файла."));
                        } catch (HttpResponseException e) {
                            e.printStackTrace();
                            log.error("", e);
                            cv = new ContentValues();
                            ContentValuesHelper.setInt(cv, "SyncStatus", 0);
                            ContentValuesHelper.setInt(cv, "ActionSync", actionSync);
                            ContentValuesHelper.setInt(cv, "ForcedSync", forcedSync);
                            DBContentProviderManager.CallRecordsDataCloud.update(getApplicationContext(), cv, CRCHelper.getId(curFilesSync), mIdCloud);
                            handleHttpResponseException(e);
                        }catch (Exception e) {
                            mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                            e.printStackTrace();
                            log.error("", e);
                            cv = new ContentValues();
                            ContentValuesHelper.setInt(cv, "SyncStatus", 0);
                            ContentValuesHelper.setInt(cv, "ActionSync", actionSync);
                            ContentValuesHelper.setInt(cv, "ForcedSync", forcedSync);
                            DBContentProviderManager.CallRecordsDataCloud.update(getApplicationContext(), cv, CRCHelper.getId(curFilesSync), mIdCloud);
                        }
                        break;
                    case 2:
                        log.trace(String.format("Начали удаления файла."));
                        try {
                            // An empty folder id skips the trash call and goes straight to the
                            // local update.
                            String driveId = CursorHelper.getString(curFilesSync, "IdCloudFolderParentFile");
                            if (!TextUtils.isEmpty(driveId)) {
                                try {
                                    // A folder already gone from Drive is accepted by the
                                    // not-found check below.
                                    File file = trashFile(driveId);
                                    log.trace(String.format("Удалили файл", file.getTitle()));
                                } catch (GoogleJsonResponseException e) {
                                    // a file that is already gone from Drive counts as removed
                                    if (e.getStatusCode() != HttpStatusCodes.STATUS_CODE_NOT_FOUND || !e.getDetails().getErrors().get(0)
                                            .getReason().equals("notFound")) {
                                        throw e;
                                    }
                                }
                            }
                            // 0 resets only the status, 1 depends on the local file, and 2 moves
                            // the location to 0.
                            switch (CursorHelper.getInt(curFilesSync, "FileLocationReal")) {
                                case 0:
                                    cv = new ContentValues();
                                    ContentValuesHelper.setInt(cv, "SyncStatus", 0);
                                    DBContentProviderManager.CallRecordsDataCloud.update(getApplicationContext(), cv, CRCHelper.getId(curFilesSync), mIdCloud);
                                    break;
                                case 1:
                                    java.io.File file = new java.io.File(CRCHelper.getPathFile(curFilesSync));
                                    if (!file.exists()) {
                                        // The local record is removed only when its audio file is
                                        // already gone.
                                        DBContentProviderManager.CallRecords.deleteRecord(getApplicationContext(), CRCHelper.getId(curFilesSync));
                                    } else {
                                        cv = new ContentValues();
                                        ContentValuesHelper.setInt(cv, "FileLocationReal", 0);
                                        ContentValuesHelper.setInt(cv, "SyncStatus", 0);
                                        DBContentProviderManager.CallRecordsDataCloud.update(getApplicationContext(), cv, CRCHelper.getId(curFilesSync), mIdCloud);
                                    }
                                    break;
                                case 2:
                                    cv = new ContentValues();
                                    ContentValuesHelper.setInt(cv, "FileLocationReal", 0);
                                    ContentValuesHelper.setInt(cv, "SyncStatus", 0);
                                    DBContentProviderManager.CallRecordsDataCloud.update(getApplicationContext(), cv, CRCHelper.getId(curFilesSync), mIdCloud);
                                    break;
                                default:
                                    break;
                            }
                        } catch (HttpResponseException e) {
                            e.printStackTrace();
                            log.error("", e);
                            cv = new ContentValues();
                            ContentValuesHelper.setInt(cv, "SyncStatus", 0);
                            ContentValuesHelper.setInt(cv, "ActionSync", actionSync);
                            ContentValuesHelper.setInt(cv, "ForcedSync", forcedSync);
                            DBContentProviderManager.CallRecordsDataCloud.update(getApplicationContext(), cv, CRCHelper.getId(curFilesSync), mIdCloud);
                            handleHttpResponseException(e);
                        }catch (Exception e) {
                            mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                            e.printStackTrace();
                            log.error("", e);
                            cv = new ContentValues();
                            ContentValuesHelper.setInt(cv, "SyncStatus", 0);
                            ContentValuesHelper.setInt(cv, "ActionSync", actionSync);
                            ContentValuesHelper.setInt(cv, "ForcedSync", forcedSync);
                            DBContentProviderManager.CallRecordsDataCloud.update(getApplicationContext(), cv, CRCHelper.getId(curFilesSync), mIdCloud);
                        }
                        break;
                }
                sendBroadcastChangeCR();
            }
        }
        finally {
            if (curFilesSync != null) curFilesSync.close();
        }
    }

    /**
     * Settings phase: makes sure the Settings folder exists, then either imports the device's
     * settings file from Drive or uploads the current settings to it. The change flag stays set
     * whenever the upload does not happen.
     */
    private void syncSettings(boolean isInit) {
        File settingsFolder;
        try {
            // Found by its stored id, then by name under the app root, or created.
            settingsFolder = getOrCreateFolder(mSettings.getGDIdFolderSettings(), CloudStructFolder.Settings.NAME_FOLDER(), mDriveIdRootFolderApp, true);
            if (settingsFolder == null) return;
            mDriveIdSettings = settingsFolder.getId();
            mSettings.setGDIdFolderSettings(mDriveIdSettings);
        } catch (HttpResponseException e) {
            e.printStackTrace();
            log.error("", e);
            handleHttpResponseException(e);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            log.error("", e);
            return;
        }
        // Cleared before the upload; a skipped run and each failure path below set it back to true.
        mSettings.setIsChangeSettings(false);
        java.io.File tmpFileSettings = null;
        // One file per device model: a device reporting manufacturer Acme and model X1 uses
        // Settings_Acme_X1.xml.
        String fileTitle = "Settings_" + Build.MANUFACTURER + "_" + Build.MODEL + ".xml";
        mItemSyncName = fileTitle;
        try {
            // An earlier stop in this run skips the phase and keeps the settings marked as
            // changed.
            if (FLAG_INTERRUPTED || mFlagAuthorizationError || mFlagDeviceNoOnline) {
                mSettings.setIsChangeSettings(true);
                return;
            }
            // Looked up by its stored id first, then by title anywhere on Drive, including outside
            // the Settings folder.
            File fileSettings = findFile(mSettings.getGDIdFileSettings(), fileTitle, "");

            // The file is imported only when that was requested and a file exists; in every other
            // case the local settings are written out.
            if (isInit && fileSettings != null) {
                // importSettings closes the stream.
                InputStream in  = downloadFile(fileSettings);
                importSettings(in);
            } else {
                tmpFileSettings = new java.io.File(mSettings.getOutputDirTemp() , fileTitle);
                if (tmpFileSettings.exists()) tmpFileSettings.delete();

                // Serialises the current settings into the temp file.
                generateTempFileSettings(tmpFileSettings);

                if (fileSettings == null) {
                    fileSettings = insertFile(tmpFileSettings, "text/xml", new String[]{settingsFolder.getId()});
                    // The new id is saved so the next run finds this file by id.
                    mSettings.setGDIdFileSettings(fileSettings.getId());
                } else {
                    updateFile(fileSettings, tmpFileSettings);
                }
            }
        } catch (HttpResponseException e) {
            mSettings.setIsChangeSettings(true);
            e.printStackTrace();
            log.error("", e);
            handleHttpResponseException(e);
        } catch (IOException e) {
            mSettings.setIsChangeSettings(true);
            e.printStackTrace();
            log.error("", e);
        } catch (XmlPullParserException e) {
            mSettings.setIsChangeSettings(true);
            e.printStackTrace();
            log.error("", e);
        } finally {
            // The temp file is removed even after a failed upload.
            if (tmpFileSettings != null) tmpFileSettings.delete();
        }

    }

  /**
   * Reads the Drive settings file into the inner Settings map and copies each known key into the
   * app settings. A key missing from the file leaves the current value, because each getValue
   * falls back to the getter it is given.
   */
  private void importSettings(InputStream is) throws IOException, XmlPullParserException {

    try {
      // This is the inner Settings parser class, not the app settings held in mSettings.
      Settings settings = new Settings();
      // parseForMap also closes the stream.
      settings.parseForMap(is);

      // The application type decides whether two groups of values below are imported.
      boolean isPelreLinFree = Utils.isPelreLinFree(CVRApplication.getTypeApplication());
      boolean isVoiceRecFree = Utils.isVoiceRecFree(CVRApplication.getTypeApplication());

      // The getValue overload is chosen by the type of the default, so an int setting is parsed
      // with Integer.parseInt and a boolean with Boolean.parseBoolean.
      mSettings.getGeneral().setFlagSettingsDifferentFromDefault(
          settings.getValue(getString(R.string.pref_FlagSettingsDifferentFromDefault_k),
          mSettings.getGeneral().getFlagSettingsDifferentFromDefault()));

      mSettings.getGeneral().setShakeSensitivityValue(
          settings.getValue(getString(R.string.pref_ShakeSensitivityValue_k),
          mSettings.getGeneral().getShakeSensitivityValue()));

      mSettings.getGeneral().setShakeNumberMovements(
          settings.getValue(getString(R.string.pref_ShakeNumberMovements_k),
          mSettings.getGeneral().getShakeNumberMovements()));

      mSettings.getGeneral().setShakeDuration(
          settings.getValue(getString(R.string.pref_ShakeDuration_k),
          mSettings.getGeneral().getShakeDuration()));

      mSettings.getGeneral().setThemeApp(settings.getValue(getString(R.string.pref_ThemeApp_k),
          mSettings.getGeneral().getThemeApp()));

      mSettings.getGeneral().setFont(
          settings.getValue(getString(R.string.pref_Font_k), mSettings.getGeneral().getFont()));

      mSettings.getGeneral().setHideMediaResources(
          settings.getValue(getString(R.string.pref_HideMediaResources_k),
          mSettings.getGeneral().getHideMediaResources()));

      mSettings.getGeneral().setNoCreateRecordsIfNoExist(
          settings.getValue(getString(R.string.pref_NoCreateRecordsIfNoExist_k),
          mSettings.getGeneral().getNoCreateRecordsIfNoExist()));

      mSettings.getGeneral().setHideFolderDataRecords(
          settings.getValue(getString(R.string.pref_HideFolderDataRecords_k),
          mSettings.getGeneral().getHideFolderDataRecords()));

      mSettings.getGeneral().setShowNotifyAutoClearDay(
          settings.getValue(getString(R.string.pref_ShowNotifyAutoClearDay_k),
          mSettings.getGeneral().getShowNotifyAutoClearDay()));

      mSettings.getGeneral().setLogs(
          settings.getValue(getString(R.string.pref_Logs_k), mSettings.getGeneral().getLogs()));

      mSettings.getGeneral().setWidgetBtnFavVisible(
          settings.getValue(getString(R.string.pref_WidgetBtnFavVisible_k),
          mSettings.getGeneral().getWidgetBtnFavVisible()));

      mSettings.getGeneral().setWidgetBtnAddMarkVisible(
          settings.getValue(getString(R.string.pref_WidgetBtnAddMarkVisible_k),
          mSettings.getGeneral().getWidgetBtnAddMarkVisible()));

      mSettings.getGeneral().setWidgetBtnEditVisible(
          settings.getValue(getString(R.string.pref_WidgetBtnEditVisible_k),
          mSettings.getGeneral().getWidgetBtnEditVisible()));

      mSettings.getGeneral().setWidgetBtnAppVisible(
          settings.getValue(getString(R.string.pref_WidgetBtnAppVisible_k),
          mSettings.getGeneral().getWidgetBtnAppVisible()));

      mSettings.getGeneral().setWidgetTheme(
          settings.getValue(getString(R.string.pref_WidgetTheme_k),
          mSettings.getGeneral().getWidgetTheme()));

      // Sync options travel with the file too, so an import can turn auto-sync or Wi-Fi-only on or
      // off for later runs.
      mSettings.getGeneral().setAutoSyncGoogleDrive(
          settings.getValue(getString(R.string.pref_AutoSyncGoogleDrive_k),
          mSettings.getGeneral().getAutoSyncGoogleDrive()));

      mSettings.getGeneral().setSyncGoogleDriveOnlyWiFi(
          settings.getValue(getString(R.string.pref_SyncGoogleDriveOnlyWiFi_k),
          mSettings.getGeneral().getSyncGoogleDriveOnlyWiFi()));

      mSettings.getGeneral().setSyncGoogleDriveOnlyFavorite(
          settings.getValue(getString(R.string.pref_SyncGoogleDriveOnlyFavorite_k),
          mSettings.getGeneral().getSyncGoogleDriveOnlyFavorite()));

      mSettings.getGeneral().setShowNotifyGoogleDrive(
          settings.getValue(getString(R.string.pref_ShowNotifyGoogleDrive_k),
          mSettings.getGeneral().getShowNotifyGoogleDrive()));

      mSettings.getGeneral().setLanguage(
          settings.getValue(getString(R.string.pref_Language_k), mSettings.getGeneral().getLanguage()));

      mSettings.getCallRecord().setFormatFile(
          settings.getValue(getString(R.string.pref_CRFileType_k),
          mSettings.getCallRecord().getFormatFile()));

      mSettings.getCallRecord().setQualityAAC(
          settings.getValue(getString(R.string.pref_CRQualityAAC_k),
          mSettings.getCallRecord().getQualityAAC()));

      mSettings.getCallRecord().setQualityWAV(
          settings.getValue(getString(R.string.pref_CRQualityWAV_k),
          mSettings.getCallRecord().getQualityWAV()));

      mSettings.getCallRecord().setStereoChanel(
          settings.getValue(getString(R.string.pref_CRStereoChannel_k),
          mSettings.getCallRecord().getStereoChanel()));

      mSettings.getCallRecord().setAudioSourceInc(
          settings.getValue(getString(R.string.pref_AudioSourceInc_k),
          mSettings.getCallRecord().getAudioSourceInc()));

      mSettings.getCallRecord().setAudioSourceOut(
          settings.getValue(getString(R.string.pref_AudioSourceOut_k),
          mSettings.getCallRecord().getAudioSourceOut()));

      // When Utils.isPelreLinFree is true for the application type, these seven fields are not read
      // from the file and keep their current values.
      if (!isPelreLinFree) {
        mSettings.getCallRecord().setDurationRecordForDelInc(
            settings.getValue(getString(R.string.pref_DurationRecordForDelInc_k),
            mSettings.getCallRecord().getDurationRecordForDelInc()));

        mSettings.getCallRecord().setDurationRecordForDelOut(
            settings.getValue(getString(R.string.pref_DurationRecordForDelOut_k),
            mSettings.getCallRecord().getDurationRecordForDelOut()));

        mSettings.getCallRecord().setActionInc(
            settings.getValue(getString(R.string.pref_ActionInc_k),
            mSettings.getCallRecord().getActionInc()));

        mSettings.getCallRecord().setActionOut(
            settings.getValue(getString(R.string.pref_ActionOut_k),
            mSettings.getCallRecord().getActionOut()));

        mSettings.getCallRecord().setStorageDayRecords(
            settings.getValue(getString(R.string.pref_AutoClearDayCR_k),
            mSettings.getCallRecord().getStorageDayRecords()));

        mSettings.getCallRecord().setShowDlgSaveRecord(
            settings.getValue(getString(R.string.pref_ShowDlgSaveRecord_k),
            mSettings.getCallRecord().getShowDlgSaveRecord()));

        mSettings.getCallRecord().setShakeStartRec(
            settings.getValue(getString(R.string.pref_CRShakeStartRec_k),
            mSettings.getCallRecord().getShakeStartRec()));
      }

      // These remaining call recording fields sit outside the isPelreLinFree check and are imported
      // for every application type.
      mSettings.getCallRecord().setPauseBeforeRecordInc(
          settings.getValue(getString(R.string.pref_ValPauseBeforeRecordInc_k),
          mSettings.getCallRecord().getPauseBeforeRecordInc()));

      mSettings.getCallRecord().setPauseBeforeRecordOut(
          settings.getValue(getString(R.string.pref_ValPauseBeforeRecordOut_k),
          mSettings.getCallRecord().getPauseBeforeRecordOut()));

      mSettings.getCallRecord().setSortCol(
          settings.getValue(getString(R.string.pref_CRSortField_k),
          mSettings.getCallRecord().getSortCol()));

      mSettings.getCallRecord().setSortType(
          settings.getValue(getString(R.string.pref_CRSortType_k),
          mSettings.getCallRecord().getSortType()));

      mSettings.getCallRecord().setGroupCol(
          settings.getValue(getString(R.string.pref_CRGroupField_k),
          mSettings.getCallRecord().getGroupCol()));

      mSettings.getCallRecord().setNotifyErrorRecord(
          settings.getValue(getString(R.string.pref_NotifyErrRecord_k),
          mSettings.getCallRecord().getNotifyErrorRecord()));

      mSettings.getCallRecord().setTickerNotification(
          settings.getValue(getString(R.string.pref_TickerNotificationCR_k),
          mSettings.getCallRecord().getTickerNotification()));

      mSettings.getCallRecord().setShakeAddMark(
          settings.getValue(getString(R.string.pref_CRShakeAddMark_k),
          mSettings.getCallRecord().getShakeAddMark()));

      mSettings.getCallRecord().setVibrationStartRec(
          settings.getValue(getString(R.string.pref_CRVibrationStartRec_k),
          mSettings.getCallRecord().getVibrationStartRec()));

      mSettings.getCallRecord().setShowPhotoContact(
          settings.getValue(getString(R.string.pref_ShowPhotoContact_k),
          mSettings.getCallRecord().getShowPhotoContact()));

      mSettings.getCallRecord().setEditNotifBtn(
          settings.getValue(getString(R.string.pref_CRBtnEditVisible_k),
          mSettings.getCallRecord().getEditNotifBtn()));

      mSettings.getCallRecord().setFavNotifBtn(
          settings.getValue(getString(R.string.pref_CRBtnFavVisible_k),
          mSettings.getCallRecord().getFavNotifBtn()));

      mSettings.getCallRecord().setAddMarkNotifBtn(
          settings.getValue(getString(R.string.pref_CRBtnAddMarkVisible_k),
          mSettings.getCallRecord().getAddMarkNotifBtn()));

      mSettings.getCallRecord()
          .setIconRecStatus(settings.getValue(getString(R.string.pref_IconRecStatus_k),
              mSettings.getCallRecord().getIconRecStatus()));

      mSettings.getCallRecord().setFlagAutoRescan(
          settings.getValue(getString(R.string.pref_CRFlagAutoRescan_k),
          mSettings.getCallRecord().getFlagAutoRescan()));

      mSettings.getCallRecord().setCRAutoClearType(
          settings.getValue(getString(R.string.pref_CRAutoClearType_k),
          mSettings.getCallRecord().getCRAutoClearType()));

      mSettings.getVoiceRecord().setFormatFile(
          settings.getValue(getString(R.string.pref_VRFileType_k),
          mSettings.getVoiceRecord().getFormatFile()));

      mSettings.getVoiceRecord().setQualityAAC(
          settings.getValue(getString(R.string.pref_VRQualityAAC_k),
          mSettings.getVoiceRecord().getQualityAAC()));

      mSettings.getVoiceRecord().setQualityWAV(
          settings.getValue(getString(R.string.pref_VRQualityWAV_k),
          mSettings.getVoiceRecord().getQualityWAV()));

      mSettings.getVoiceRecord().setStereoChanel(
          settings.getValue(getString(R.string.pref_VRStereoChannel_k),
          mSettings.getVoiceRecord().getStereoChanel()));

      mSettings.getVoiceRecord().setAudioSource(
          settings.getValue(getString(R.string.pref_VRAudioSource_k),
          mSettings.getVoiceRecord().getAudioSource()));

      // Only the voice storage period depends on isVoiceRecFree.
      if (!isVoiceRecFree) {
        mSettings.getVoiceRecord().setStorageDayRecords(
            settings.getValue(getString(R.string.pref_AutoClearDayVR_k),
            mSettings.getVoiceRecord().getStorageDayRecords()));
      }

      mSettings.getVoiceRecord().setSortCol(
          settings.getValue(getString(R.string.pref_VRSortField_k),
          mSettings.getVoiceRecord().getSortCol()));

      mSettings.getVoiceRecord().setSortType(
          settings.getValue(getString(R.string.pref_VRSortType_k),
          mSettings.getVoiceRecord().getSortType()));

      mSettings.getVoiceRecord().setGroupCol(
          settings.getValue(getString(R.string.pref_VRGroupField_k),
          mSettings.getVoiceRecord().getGroupCol()));

      mSettings.getVoiceRecord().setAlwaysNotification(
          settings.getValue(getString(R.string.pref_AlwaysNotificationVR_k),
              mSettings.getVoiceRecord().getAlwaysNotification()));

      mSettings.getVoiceRecord().setTickerNotification(
          settings.getValue(getString(R.string.pref_TickerNotificationVR_k),
              mSettings.getVoiceRecord().getTickerNotification()));

      mSettings.getVoiceRecord().setShakeAddMark(
          settings.getValue(getString(R.string.pref_VRShakeAddMark_k),
          mSettings.getVoiceRecord().getShakeAddMark()));

      mSettings.getVoiceRecord().setEditNotifBtn(
          settings.getValue(getString(R.string.pref_VRBtnEditVisible_k),
          mSettings.getVoiceRecord().getEditNotifBtn()));

      mSettings.getVoiceRecord().setFavNotifBtn(
          settings.getValue(getString(R.string.pref_VRBtnFavVisible_k),
          mSettings.getVoiceRecord().getFavNotifBtn()));

      mSettings.getVoiceRecord().setAddMarkNotifBtn(
          settings.getValue(getString(R.string.pref_VRBtnAddMarkVisible_k),
          mSettings.getVoiceRecord().getAddMarkNotifBtn()));

      mSettings.getVoiceRecord().setFlagAutoRescan(
          settings.getValue(getString(R.string.pref_VRFlagAutoRescan_k),
          mSettings.getVoiceRecord().getFlagAutoRescan()));

      // Runs once after every setter, so it sees the imported values.
      CVRApplication.prepareApplication(getApplicationContext());

    } finally {
      // The caller's stream is closed here as well, even when parsing fails.
      if (is != null) is.close();
    }
  }

    /**
     * Writes every exported app setting into file as the inner Settings XML map. The overload
     * picked for each value depends on the getter's type, and that type decides the element tag
     * importSettings must read back.
     */
    private void generateTempFileSettings(java.io.File file) throws IOException, FileNotFoundException {
        Settings serializer;
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));

            serializer = new Settings();
            // start opens the map element, and stop must follow before the stream is closed.
            serializer.start(out);

            // importSettings reads neither this key nor pref_RatingDateLater_k, so these two
            // values go to Drive without coming back on import.
            serializer.setValue(getString(R.string.pref_RatingAccept_k), mSettings.getGeneral().getRatingAccept());
            serializer.setValue(getString(R.string.pref_FlagSettingsDifferentFromDefault_k), mSettings.getGeneral().getFlagSettingsDifferentFromDefault());
            serializer.setValue(getString(R.string.pref_RatingDateLater_k), mSettings.getGeneral().getRatingDateLater());

            serializer.setValue(getString(R.string.pref_ShakeSensitivityValue_k), mSettings.getGeneral().getShakeSensitivityValue());
            serializer.setValue(getString(R.string.pref_ShakeNumberMovements_k), mSettings.getGeneral().getShakeNumberMovements());
            serializer.setValue(getString(R.string.pref_ShakeDuration_k), mSettings.getGeneral().getShakeDuration());

            serializer.setValue(getString(R.string.pref_ThemeApp_k), mSettings.getGeneral().getThemeApp());
            serializer.setValue(getString(R.string.pref_Font_k), mSettings.getGeneral().getFont());
            serializer.setValue(getString(R.string.pref_HideMediaResources_k), mSettings.getGeneral().getHideMediaResources());
            serializer.setValue(getString(R.string.pref_NoCreateRecordsIfNoExist_k), mSettings.getGeneral().getNoCreateRecordsIfNoExist());
            serializer.setValue(getString(R.string.pref_HideFolderDataRecords_k), mSettings.getGeneral().getHideFolderDataRecords());
            serializer.setValue(getString(R.string.pref_ShowNotifyAutoClearDay_k), mSettings.getGeneral().getShowNotifyAutoClearDay());
            serializer.setValue(getString(R.string.pref_Logs_k), mSettings.getGeneral().getLogs());
            serializer.setValue(getString(R.string.pref_WidgetBtnFavVisible_k), mSettings.getGeneral().getWidgetBtnFavVisible());
            serializer.setValue(getString(R.string.pref_WidgetBtnAddMarkVisible_k), mSettings.getGeneral().getWidgetBtnAddMarkVisible());
            serializer.setValue(getString(R.string.pref_WidgetBtnEditVisible_k), mSettings.getGeneral().getWidgetBtnEditVisible());
            serializer.setValue(getString(R.string.pref_WidgetBtnAppVisible_k), mSettings.getGeneral().getWidgetBtnAppVisible());
            serializer.setValue(getString(R.string.pref_WidgetTheme_k), mSettings.getGeneral().getWidgetTheme());
            serializer.setValue(getString(R.string.pref_AutoSyncGoogleDrive_k), mSettings.getGeneral().getAutoSyncGoogleDrive());
            serializer.setValue(getString(R.string.pref_SyncGoogleDriveOnlyWiFi_k), mSettings.getGeneral().getSyncGoogleDriveOnlyWiFi());
            serializer.setValue(getString(R.string.pref_SyncGoogleDriveOnlyFavorite_k), mSettings.getGeneral().getSyncGoogleDriveOnlyFavorite());
            serializer.setValue(getString(R.string.pref_ShowNotifyGoogleDrive_k), mSettings.getGeneral().getShowNotifyGoogleDrive());
            serializer.setValue(getString(R.string.pref_Language_k), mSettings.getGeneral().getLanguage());

            serializer.setValue(getString(R.string.pref_CRFileType_k), mSettings.getCallRecord().getFormatFile());
            serializer.setValue(getString(R.string.pref_CRQualityAAC_k), mSettings.getCallRecord().getQualityAAC());
            serializer.setValue(getString(R.string.pref_CRQualityWAV_k), mSettings.getCallRecord().getQualityWAV());
            serializer.setValue(getString(R.string.pref_CRStereoChannel_k), mSettings.getCallRecord().getStereoChanel());
            serializer.setValue(getString(R.string.pref_AudioSourceInc_k), mSettings.getCallRecord().getAudioSourceInc());
            serializer.setValue(getString(R.string.pref_AudioSourceOut_k), mSettings.getCallRecord().getAudioSourceOut());
            // Exported for every application type, although importSettings reads this group only
            // when Utils.isPelreLinFree is false.
            serializer.setValue(getString(R.string.pref_DurationRecordForDelInc_k), mSettings.getCallRecord().getDurationRecordForDelInc());
            serializer.setValue(getString(R.string.pref_DurationRecordForDelOut_k), mSettings.getCallRecord().getDurationRecordForDelOut());
            serializer.setValue(getString(R.string.pref_ValPauseBeforeRecordInc_k), mSettings.getCallRecord().getPauseBeforeRecordInc());
            serializer.setValue(getString(R.string.pref_ValPauseBeforeRecordOut_k), mSettings.getCallRecord().getPauseBeforeRecordOut());
            serializer.setValue(getString(R.string.pref_CRSortField_k), mSettings.getCallRecord().getSortCol());
            serializer.setValue(getString(R.string.pref_CRSortType_k), mSettings.getCallRecord().getSortType());
            serializer.setValue(getString(R.string.pref_CRGroupField_k), mSettings.getCallRecord().getGroupCol());
            serializer.setValue(getString(R.string.pref_ActionInc_k), mSettings.getCallRecord().getActionInc());
            serializer.setValue(getString(R.string.pref_NotifyErrRecord_k), mSettings.getCallRecord().getNotifyErrorRecord());
            serializer.setValue(getString(R.string.pref_ActionOut_k), mSettings.getCallRecord().getActionOut());
            serializer.setValue(getString(R.string.pref_AutoClearDayCR_k), mSettings.getCallRecord().getStorageDayRecords());
            serializer.setValue(getString(R.string.pref_ShowDlgSaveRecord_k), mSettings.getCallRecord().getShowDlgSaveRecord());
            serializer.setValue(getString(R.string.pref_TickerNotificationCR_k), mSettings.getCallRecord().getTickerNotification());
            serializer.setValue(getString(R.string.pref_CRShakeAddMark_k), mSettings.getCallRecord().getShakeAddMark());
            serializer.setValue(getString(R.string.pref_CRShakeStartRec_k), mSettings.getCallRecord().getShakeStartRec());
            serializer.setValue(getString(R.string.pref_CRVibrationStartRec_k), mSettings.getCallRecord().getVibrationStartRec());
            serializer.setValue(getString(R.string.pref_ShowPhotoContact_k), mSettings.getCallRecord().getShowPhotoContact());
            serializer.setValue(getString(R.string.pref_CRBtnEditVisible_k), mSettings.getCallRecord().getEditNotifBtn());
            serializer.setValue(getString(R.string.pref_CRBtnFavVisible_k), mSettings.getCallRecord().getFavNotifBtn());
            serializer.setValue(getString(R.string.pref_CRBtnAddMarkVisible_k), mSettings.getCallRecord().getAddMarkNotifBtn());
            serializer.setValue(getString(R.string.pref_IconRecStatus_k), mSettings.getCallRecord().getIconRecStatus());
            serializer.setValue(getString(R.string.pref_CRFlagAutoRescan_k), mSettings.getCallRecord().getFlagAutoRescan());
            serializer.setValue(getString(R.string.pref_CRAutoClearType_k), mSettings.getCallRecord().getCRAutoClearType());

            serializer.setValue(getString(R.string.pref_VRFileType_k), mSettings.getVoiceRecord().getFormatFile());
            serializer.setValue(getString(R.string.pref_VRQualityAAC_k), mSettings.getVoiceRecord().getQualityAAC());
            serializer.setValue(getString(R.string.pref_VRQualityWAV_k), mSettings.getVoiceRecord().getQualityWAV());
            serializer.setValue(getString(R.string.pref_VRStereoChannel_k), mSettings.getVoiceRecord().getStereoChanel());
            serializer.setValue(getString(R.string.pref_VRAudioSource_k), mSettings.getVoiceRecord().getAudioSource());
            // Always exported; imported only when Utils.isVoiceRecFree is false.
            serializer.setValue(getString(R.string.pref_AutoClearDayVR_k), mSettings.getVoiceRecord().getStorageDayRecords());
            serializer.setValue(getString(R.string.pref_VRSortField_k), mSettings.getVoiceRecord().getSortCol());
            serializer.setValue(getString(R.string.pref_VRSortType_k), mSettings.getVoiceRecord().getSortType());
            serializer.setValue(getString(R.string.pref_VRGroupField_k), mSettings.getVoiceRecord().getGroupCol());
            serializer.setValue(getString(R.string.pref_AlwaysNotificationVR_k), mSettings.getVoiceRecord().getAlwaysNotification());
            serializer.setValue(getString(R.string.pref_TickerNotificationVR_k), mSettings.getVoiceRecord().getTickerNotification());
            serializer.setValue(getString(R.string.pref_VRShakeAddMark_k), mSettings.getVoiceRecord().getShakeAddMark());
            serializer.setValue(getString(R.string.pref_VRBtnEditVisible_k), mSettings.getVoiceRecord().getEditNotifBtn());
            serializer.setValue(getString(R.string.pref_VRBtnFavVisible_k), mSettings.getVoiceRecord().getFavNotifBtn());
            serializer.setValue(getString(R.string.pref_VRBtnAddMarkVisible_k), mSettings.getVoiceRecord().getAddMarkNotifBtn());
            serializer.setValue(getString(R.string.pref_VRFlagAutoRescan_k), mSettings.getVoiceRecord().getFlagAutoRescan());

            // Closes the root element and finishes the document.
            serializer.stop();

        } finally {
            if (out != null) {
                // flush and close run even when serialising fails, releasing the file.
                out.flush();
                out.close();
            }
        }
    }

    /**
     * Создать на диске файл в указанной папке и закачать в него локальный файл с тем же именем
     *
     * @return новый {@link File} или null при ошибке
     */
    private File insertFile(String folderId, String mimeType, String filename) {
        // создаем файл
        File body = new File();
        // The same string serves as the Drive title and the local path, so a path with directories
        // becomes the title unchanged.
        body.setTitle(filename);
        body.setMimeType(mimeType);

        // помещаем файл в нужную папку
        if (!TextUtils.isEmpty(folderId))
            body.setParents(Arrays.asList(new ParentReference().setId(folderId)));

        // загружаем файл
        java.io.File fileContent = new java.io.File(filename);
        // FileContent streams the local file during the request.
        FileContent mediaContent = new FileContent(mimeType, fileContent);

        try {
            // Any IOException is logged and turned into a null result.
            return mDrive.files().insert(body, mediaContent).execute();
        } catch (IOException e) {
            System.out.println("An error occured: " + e);
            log.error("", e);
            return null;
        }
    }

    /**
     * Возвратить существующий на диске файл с указанным идентификатором или именем, если он не был помещен в корзину вручную.
     *
     * @param fileId   идентификатор файла
     * @param filename имя файла
     * @param fullPath полный путь к файлу
     * @return файл или null, если он не существует
     * @throws IOException
     */
    private File findFile(String fileId, String filename, String fullPath) throws IOException {
        // Returns the file for fileId when it exists and is not trashed. Otherwise it searches by
        // filename, or by fullPath when filename is empty.
        File file = null;
        // Starts true, so a missing id or a not-found answer falls through to the name search.
        boolean flagTrashed = true;
        if (!TextUtils.isEmpty(fileId)) {
            try {
                file = mDrive.files().get(fileId).execute();
                flagTrashed = file.getLabels().getTrashed();
            } catch (GoogleJsonResponseException e) {
                // Only a 404 with reason notFound counts as missing; any other Drive error is
                // rethrown.
                e.printStackTrace();
                log.error("", e);
                // File not found
                if (e.getStatusCode() != HttpStatusCodes.STATUS_CODE_NOT_FOUND
                        || !e.getDetails().getErrors().get(0).getReason().equals("notFound"))
                    throw e;
                else
                    file = null;
            }
        }
        // Если файл с идентификатором не существует или он удален, значит, он мог быть перемещен,
        // поэтому проверяем сначала по имени файла
        if (!flagTrashed)
            return file;
        // The fallback search matches the title exactly and is not restricted to a folder.
        return !TextUtils.isEmpty(filename) ? findFile(filename) : findFile(fullPath);
    }

    /**
     * Возвратить существующий на диске файл с указанным именем, если он не был помещен в корзину вручную.
     *
     * @param filename имя файла
     * @return файл или null, если он не существует
     * @throws IOException
     */
    private File findFile(String filename) throws IOException {
        // Exact title match outside folders and trash, anywhere on Drive. The title is inserted
        // into the quoted query as given.
        String query = String.format("title = '%s' and mimeType != '%s' and trashed = false",
                filename, "application/vnd.google-apps.folder");
        return findResources(query);
    }

    /**
     * Возвратить существующую на диске папку с указанным именем, если она не была помещена в корзину вручную.
     *
     * @param nameFolder имя папки
     * @return папка или null, если она не существует
     * @throws IOException
     */
    private File findFolder(String nameFolder) throws IOException {
        // A null root means the search is not limited to a parent folder.
        return findFolder(nameFolder, null);
    }

    /**
     * Возвратить существующую на диске папку с указанным именем или идентификатором, если она не была помещена в корзину вручную.
     *
     * @param folderId   идентификатор папки
     * @param folderName имя папки
     * @param rootFolder корневая папка
     * @return папка или null, если она не существует
     * @throws IOException
     */
    private File findFolder(String folderId, String folderName, String rootFolder) throws IOException {
        // Same id-then-name lookup as findFile(String, String, String), but for folders, and with
        // the name search limited to rootFolder when one is given.
        File folder = null;
        boolean flagTrashed = true;
        if (!TextUtils.isEmpty(folderId)) {
            try {
                folder = mDrive.files().get(folderId).execute();
                flagTrashed = folder.getLabels().getTrashed();
            } catch (GoogleJsonResponseException e) {
                e.printStackTrace();
                log.error("", e);
                // File not found
                if (e.getStatusCode() != HttpStatusCodes.STATUS_CODE_NOT_FOUND
                        || !e.getDetails().getErrors().get(0).getReason().equals("notFound"))
                    throw e;
                else
                    folder = null;
            }
        }
        // Если папка с данным идентификатором не существует или была помещена в корзину,
        // значит, она могла быть перемещена или переименована, тогда выполним дополнительный
        // поиск по имени папки
        if (!flagTrashed)
            return folder;
        return findFolder(folderName, rootFolder);
    }

    /**
     * Возвратить существующую на диске папку с указанным именем и родительской папкой, если она не была помещена в корзину вручную.
     *
     * @param nameFolder имя папки
     * @param rootFolder имя или идентификатор родительской(корневой) папки
     * @return папка или null, если она не существует
     * @throws IOException
     */
    private File findFolder(String nameFolder, String rootFolder) throws IOException {
        // With rootFolder R the query reads: title = 'Settings' and 'R' in parents and mimeType =
        // 'application/vnd.google-apps.folder' and trashed = false.
        String query = TextUtils.isEmpty(rootFolder) ?
                String.format("title = '%s' and mimeType = '%s' and trashed = false",
                        nameFolder, "application/vnd.google-apps.folder") :
                String.format("title = '%s' and '%s' in parents and mimeType = '%s' and trashed = false",
                        nameFolder, rootFolder, "application/vnd.google-apps.folder");
        return findResources(query);
    }

    /**
     * Возвратить существующий на диске ресурс, удовлетворяющий указанному запросу
     *
     * @param query запрос для выбора ресурсов
     * @return файл или null, если не найден ни одного файла, удовлетворяющего запросу
     * @throws IOException
     */
    private File findResources(String query) throws IOException {
        File file = null;
        // Reads the first page of matches and returns the first item not marked trashed, or null
        // when none is left.
        FileList result = mDrive.files().list().setQ(query).execute();
        if (result != null) {
            List<File> files = result.getItems();
            if (files != null) {
                int len = files.size();
                for (int i = 0; i < len; i++) {
                    file = files.get(i);
                    // Trashed items are filtered again, even though the queries already ask for
                    // trashed = false.
                    if (!file.getLabels().getTrashed())
                        return file;
                }
            }
        }
        return null;
    }

    /**
     * Checks the interrupt flag on every upload progress callback and closes the source stream,
     * which makes the upload fail.
     */
    private static class FileUploadProgressListener implements MediaHttpUploaderProgressListener {

        private InputStreamContent mInputStream;

        public FileUploadProgressListener(InputStreamContent inputStream) {
            mInputStream = inputStream;
        }

        @Override
        public void progressChanged(MediaHttpUploader uploader) throws IOException {
            // Every upload state takes the default branch.
            switch (uploader.getUploadState()) {
                default:
                    // при прерывании сервиса закрываем поток, чтобы остановить загрузку
                    if (FLAG_INTERRUPTED)
                        mInputStream.getInputStream().close();
                    break;
            }
        }
    }

    /**
     * Вставить аудиофайл на Google Диск или обновить существующий файл
     *
     * @param filePath       путь к исходному аудиофайлу
     * @param fileId         идентификатор файла на Google Диске
     * @param fileIdNew      новый идентификатор файла на Google Диске
     * @param folderId       идентификаторы папок на Google Диске, в которые помещается файл
     * @return новый {@link File} или обновленный на Google Диске или null, если он не был помещен или возникли ошибки
     * @throws FileNotFoundException
     * @throws IOException
     */
    private File insertOrUpdateAudioFile(String filePath, String fileId, String fileIdNew, String[] folderId)
            throws FileNotFoundException, IOException {
        return insertOrUpdateFile(filePath, fileId, fileIdNew, folderId, "audio/*");
    }

    /**
     * Вставить файл на Google Диск или обновить существующий файл
     *
     * @param filePath    путь к исходному файлу
     * @param fileId      идентификатор файла на Google Диске
     * @param fileIdNew   новый идентификатор файла на Google Диске
     * @param folderId       идентификаторы папок на Google Диске, в которые помещается файл
     * @param mimeType    mime-тип вставляемого (обновляемого) файла
     * @return новый {@link File} или обновленный на Google Диске или null, если он не был помещен или возникли ошибки
     * @throws FileNotFoundException
     * @throws IOException
     */
    private File insertOrUpdateFile(String filePath, String fileId, String fileIdNew, String[] folderId, String mimeType)
            throws FileNotFoundException, IOException {
        // Finds the Drive file by fileId, then by fileIdNew as a title, then by the local file
        // name. When none is found the file is uploaded; otherwise its title and, if the size
        // differs, its content are updated.
        File file = null;
        java.io.File fileSrc = new java.io.File(filePath);
        // Size of the local file, the only content comparison used below.
        long sizeFileSrc = fileSrc.length();
        String fileTitle = FilenameUtils.getName(filePath);

        // ищем файл по идентификатору fileId, затем по fileIdNew и по текущему имени
        if (!TextUtils.isEmpty(fileId)) {
            try {
                // A not-found answer leaves file null; other errors are rethrown.
                file = mDrive.files().get(fileId).execute();
            } catch (GoogleJsonResponseException e) {
                e.printStackTrace();
                log.error("", e);
                // File not found
                if (e.getStatusCode() != HttpStatusCodes.STATUS_CODE_NOT_FOUND
                        || !e.getDetails().getErrors().get(0).getReason().equals("notFound"))
                    throw e;
            }
        }
        // fileIdNew is handed to the single-argument findFile, which searches by title.
        if (file == null && !TextUtils.isEmpty(fileIdNew))
            file = findFile(fileIdNew);
        if (file == null)
            file = findFile(fileTitle);

        // если файл не существует, значит, помещаем его на диск
        if (file == null) {
            file = insertFile(fileSrc, mimeType, folderId);
        }
        // если файл существует, обновляем
        else {
            // Content is compared by size alone: a local file of 1000 bytes against a Drive file
            // of 1000 bytes uploads no content, even if the bytes differ.
            boolean flagUpdateContent = sizeFileSrc != file.getFileSize();
            boolean flagUpdateTitle = !fileSrc.getName().equals(file.getTitle());

            if (flagUpdateContent || flagUpdateTitle) {
                file.setTitle(fileTitle);
                // Without a content change, the update sends metadata only.
                file = updateFile(file, flagUpdateContent ? fileSrc : null);
            }
        }

        return file;
    }

    /**
     * Создать на диске новый файл и закачать в него указанный файл
     *
     * @param fileSrc    исходный файл
     * @param mimeType   mime-тип вставляемого файла
     * @param folderId   идентификаторы папок на Google Диске, в которые помещается файл
     * @return новый {@link File}
     * @throws FileNotFoundException
     * @throws IOException
     */
    private File insertFile(java.io.File fileSrc, String mimeType, String[] folderId) throws
            FileNotFoundException, IOException {
        // Opens the local file, uploads it under its own name, and closes the stream after the
        // upload returns or fails.
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(fileSrc));
            return insertFile(in, fileSrc.getName(), mimeType, folderId);
        } finally {
            if (in != null)
                in.close();
        }
    }

    /**
     * Создать на диске файл с указанным именем и закачать в него данные потока
     *
     * @param in       поток исходного файла
     * @param title    имя файла
     * @param mimeType mime-тип вставляемого файла
     * @param folderId идентификаторы папок на Google Диске, в которые помещается файл
     * @return новый {@link File}
     * @throws FileNotFoundException
     * @throws IOException
     */
    private File insertFile(InputStream in, String title, String mimeType, String[] folderId) throws
            FileNotFoundException, IOException {
        // Creates the Drive file with a title, a MIME type and one parent per id in folderId, then
        // uploads the stream.
        File file = new File();
        file.setTitle(title);
        file.setMimeType(mimeType);

        // помещаем файл в нужную папку
        List<ParentReference> parentReference = new ArrayList<ParentReference>();
        for (String id : folderId)
            parentReference.add(new ParentReference().setId(id));
        file.setParents(parentReference);

        // выбираем файл
        InputStreamContent mediaContent = new InputStreamContent(mimeType, in);

        Drive.Files.Insert insert = mDrive.files().insert(file, mediaContent);
        MediaHttpUploader uploader = insert.getMediaHttpUploader();
        // Direct upload sends the media in a single request rather than in resumable chunks.
        uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
        uploader.setDirectUploadEnabled(true);
        // запоминаем для выполнения прерывания
        mInStreamFileUpload = mediaContent;

        // настраиваем загрузку
        uploader.setProgressListener(new FileUploadProgressListener(mediaContent));
        // Blocks until the upload finishes, or fails if the watcher closed the stream.
        return insert.execute();
    }

    /**
     * Заменить содержимое файла на Google Диске
     *
     * @param file    существующий файл на Google Диске
     * @param fileSrc новое содержимое файла
     * @return обновленный {@link File}
     * @throws FileNotFoundException
     * @throws IOException
     */
    private File updateFile(File file, java.io.File fileSrc)
            throws FileNotFoundException, IOException {
        // A null fileSrc gives a null stream, and so a metadata-only update of the edited File.
        InputStream in = null;
        try {
            if (fileSrc != null)
                in = new BufferedInputStream(new FileInputStream(fileSrc));
            return updateFile(file, in);
        } finally {
            if (in != null)
                in.close();
        }
    }

    /**
     * Заменить содержимое файла на Google Диске
     *
     * @param file отредактированный файл на Google Диске
     * @param in   поток нового содержимого файла или null
     * @return обновленный {@link File}
     * @throws FileNotFoundException
     * @throws IOException
     */
    private File updateFile(File file, InputStream in)
            throws FileNotFoundException, IOException {
        com.google.api.client.http.InputStreamContent mediaContent = null;
        // Without a stream, only the changed metadata, such as the title, is sent. New content
        // takes the MIME type already set on the Drive file.
        if (in != null) {
            mediaContent = new InputStreamContent(file.getMimeType(), in);
        }

        // загружаем файл
        return mediaContent != null ?
                mDrive.files().update(file.getId(), file, mediaContent).execute() :
                mDrive.files().update(file.getId(), file).execute();
    }

    /**
     * Удалить (перенести в корзину) существующий на Google Диске файл
     *
     * @param fileId идентификатор файла на Google Диске
     * @return удаленный {@link File}
     * @throws IOException
     */
    private File trashFile(String fileId) throws IOException {
        // Moves the item to the Drive trash. The lookups in this class skip trashed items, so it
        // is treated as gone.
        return mDrive.files().trash(fileId).execute();
    }

    /**
     * Обновить существующую папку или создать новую на Google Диске
     *
     * @param folderName  новое имя папки
     * @param folderId    идентификатор папки
     * @param folderIdNew имя папки для поиска
     * @param rootFolder  идентификатор родительской папки {@code folderName}
     * @return обновленная или новая {@link File}
     * @throws FileNotFoundException
     * @throws IOException
     */
    private File updateOrCreateFolder(String folderName, String folderId, String folderIdNew, String rootFolder)
            throws FileNotFoundException, IOException {
        // если папка с идентификатором folderId или с именем folderIdNew не существует,
        // создаем папку
        File folder = findFolder(folderId, folderIdNew, rootFolder);
        // folderIdNew is used as a folder name in the search, not as an id. A folder that is not
        // found is created through getOrCreateFolder, which searches by folderName once more.
        if (folder == null) {
            return getOrCreateFolder("", folderName, rootFolder, true);
        } else {
            // если новое имя папки не совпадает с текущим, выполним обновление папки
            if (!folderName.equals(folder.getTitle())) {
                // A found folder with another title is renamed to folderName.
                folder.setTitle(folderName);
                return updateFolder(folder);
            } else
                return folder;
        }
    }

    /**
     * Создать на диске новую папку
     *
     * @param folderId      идентификатор папки
     * @param folderName    имя папки
     * @param rootFolder    корневая папка
     * @param queryIfFolder искать ли папку с тем же именем
     * @return {@link File}, представляющий найденную папку или только что созданную
     * @throws IOException
     */
    private File getOrCreateFolder(String folderId, String folderName, String rootFolder, boolean queryIfFolder)
            throws IOException {
        // если необходимо, проверить существует ли папка с таким именем
        if (queryIfFolder) {
            // With queryIfFolder true, an existing folder is looked up by id, then by name under
            // rootFolder, and returned unchanged.
            File folder = findFolder(folderId, folderName, rootFolder);
            if (folder != null)
                return folder;
        }

        // A new folder is a file with the folder MIME type.
        File folder = new File();
        folder.setTitle(folderName);
        folder.setMimeType("application/vnd.google-apps.folder");

        // помещаем папку в указанную верхнюю папку
        if (!TextUtils.isEmpty(rootFolder))
            folder.setParents(Arrays.asList(new ParentReference().setId(rootFolder)));

        // Without a rootFolder, the new folder gets no parent reference.
        return mDrive.files().insert(folder).execute();
    }

    /**
     * Обновить папку на диске
     *
     * @param file отредактированная папка
     * @return обновленную {@link File}
     * @throws FileNotFoundException
     * @throws IOException
     */
    private File updateFolder(File file) throws FileNotFoundException, IOException {
        // Sends the edited metadata, such as a new title, with no content.
        return mDrive.files().update(file.getId(), file).execute();
    }

    /**
     * Выполнить обработку списка файлов на диске
     *
     * @param storage    список файлов
     * @param storageSrc текущий список файлов на Google Диске
     * @param folderId   идентификатор папки записей телефонных звонков
     * @param pathFolder путь хранения записей на устройстве
     * @param isCR       обрабатываются ли записи телефонных звонков
     */
    private void processListFiles(HashMap<String, File[]> storage, File storageSrc, int folderId,
                                  String pathFolder, boolean isCR) {
        // Each map value holds the audio in slot 0 and the XML in slot 1, as filled by
        // putFileInList; entries without audio are skipped. folderId is passed as the call type
        // and isCR as isDataExists.
        for (File[] cr : storage.values()) {
            // прерываем поиск, если:
            // - удалось отключить службу
            // - произошла ошибка авторизации
            // - устройство отключено от сети
            if (FLAG_INTERRUPTED || mFlagAuthorizationError || mFlagDeviceNoOnline)
                break;

            try {
                File fileAudio = cr[0], fileMetaData = cr[1];
                if (fileAudio != null) {
                    // если файл не был ранее закачан, добавляем для него файл на диск
                    if (mItemsSync.indexOf(fileAudio.getTitle()) < 1)
                        syncCRItem(storageSrc, fileAudio, fileMetaData, folderId, pathFolder, isCR);
                }
            } catch (HttpResponseException e) {
                // An HTTP error on one entry is reported, and the loop moves on.
                e.printStackTrace();
                log.error("", e);
                // проверяем на проблемы авторизации
                handleHttpResponseException(e);
            } catch (IOException e) {
                // если отключено сетевое подключение
                mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                System.out.println("An error occurred: " + e);
                log.error("", e);
            } catch (ParseException e) {
                e.printStackTrace();
                log.error("", e);
            }
        }
    }

    /**
     * Получить все файлы в папке
     *
     * @param folderId идентификатор папки
     * @param files    результирующий список файлов
     */
    private void getFilesInFolder(String folderId, HashMap<String, File[]> files) {
        // Pages through the folder's children, fetches each one, and adds those not trashed to
        // files through putFileInList.
        try {
            Drive.Children.List request = mDrive.children().list(folderId);

            do {
                try {
                    ChildList children = request.execute();

                    for (ChildReference child : children.getItems()) {
                        // прерываем поиск, если:
                        // - удалось отключить службу
                        // - произошла ошибка авторизации
                        // - устройство отключено от сети
                        if (FLAG_INTERRUPTED || mFlagAuthorizationError || mFlagDeviceNoOnline)
                            break;

                        File file = mDrive.files().get(child.getId()).execute();
                        boolean flagTrashed = file.getLabels().getTrashed();

                        if (!flagTrashed)
                            putFileInList(files, file);
                    }
                    request.setPageToken(children.getNextPageToken());
                } catch (HttpResponseException e) {
                    e.printStackTrace();
                    log.error("", e);
                    // проверяем на проблемы авторизации
                    handleHttpResponseException(e);
                    request.setPageToken(null);
                } catch (IOException e) {
                    // если отключено сетевое подключение
                    mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                    System.out.println("An error occurred: " + e);
                    log.error("", e);
                    request.setPageToken(null);
                }
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);
        } catch (HttpResponseException e) {
            e.printStackTrace();
            log.error("", e);
            // проверяем на проблемы авторизации
            handleHttpResponseException(e);
        } catch (IOException e) {
            // если отключено сетевое подключение
            mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
            e.printStackTrace();
            log.error("", e);
        }
    }

    /**
     * Поместить аудио или meta-data файл в список
     *
     * @param storage список файлов
     * @param file    {@link File}
     */
    private void putFileInList(HashMap<String, File[]> storage, File file) {
        // Groups a file by base name: rec.m4a and rec.xml share the key rec, with the audio in
        // slot 0 and the XML in slot 1. Other MIME types still create the entry but fill no slot.
        String fileTitle = FilenameUtils.getBaseName(file.getTitle());
        File[] files = storage.get(fileTitle);
        if (files == null)
            files = new File[2];
        if (file.getMimeType().contains("audio"))
            files[0] = file;
        else if (file.getMimeType().contains("xml"))
            files[1] = file;
        storage.put(fileTitle, files);
    }

    private void handleHttpResponseException(HttpResponseException e) {
        // Only 401 is acted on. The run is flagged so every loop stops, and the same intent is
        // queued again; it runs after this one ends and begins with a new token request. Other
        // status codes are ignored here.
        switch (e.getStatusCode()) {
            case HttpStatusCodes.STATUS_CODE_UNAUTHORIZED:
                // ошибка авторизации: запоминаем её и перезапускаем сервис
                mFlagAuthorizationError = true;
                Utils.startServiceFromSDK(getApplicationContext(), mIntent);
                break;
        }
    }

    private boolean addSyncItem(String name) {
        // добавляем элемент, только если такого элемента еще нет
        if (!mItemsSync.contains(name)) {
            mItemsSync.add(name);

            return true;
        } else {
            return false;
        }
    }

    public Notification generateNotification(boolean animate) {
        // Builds the sync notification and keeps the builder in mBuilder for the refresh runnable.
        // handleActionSync calls it before startUpdateProgressScan, so the builder exists by the
        // first tick.
        mBuilder = new NotificationCompat.Builder(getApplicationContext(), NotificationUtils.INSTANCE.getChannelId(getApplicationContext()));

        // Tapping the notification opens the app's launch activity without creating a new instance
        // when it is already on top.
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The stop button sends this action to CloudReceiver as a broadcast.
        Intent buttonIntent = new Intent(getApplicationContext(), CloudReceiver.class);
        buttonIntent.setAction("com.PelvoVia.General.Receiver.action.SYNC_SERVICE_INTERRUPTED");
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(getApplicationContext(), 0, buttonIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Action buttons are added only on Jelly Bean and later.
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)) {
            mBuilder.addAction(R.drawable.ic_cloud_off_grey600_24dp, getString(R.string.notify_btn_label_StopSync), pendingIntentStop);
        }
        // Lollipop and later get the accent colour and the grey small icon; older versions get the
        // white one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(getApplicationContext().getResources().getColor(R.color.clr_primary));
            mBuilder.setSmallIcon(R.drawable.ic_cloud_sync_grey600_24dp);
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_cloud_sync_white_24dp);
        }
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_stat_notify_rec_ok_large))
                .setContentTitle(mMsgUpload)
                .setContentIntent(pendingIntent);

        // animate chooses an indeterminate bar, and handleActionSync passes true.
        mBuilder.setContentText(null)
                .setProgress(100, 0, animate);

        return mBuilder.build();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Called when we are disconnected from the Google API service.
    }

    @Override
    public void onConnected(Bundle connectionHint) {
    }

    private void startSyncVR() {
    }

    private void handleActionDownload() {

    }

    @Override
    public void progressChanged(MediaHttpUploader uploader) throws IOException {

    }

    /**
     * Removes any pending tick first so only one refresh chain runs, then starts the chain after
     * 100 ms.
     */
    private void startUpdateProgressScan() {
        mHandler.removeCallbacks(rnUpdateProgressScan);
        mHandler.postDelayed(rnUpdateProgressScan, 100);
    }

    private void stopUpdateProgressScan() {
        mHandler.removeCallbacks(rnUpdateProgressScan);
    }

    /**
     * Passes the total first and the processed count second to Utils.getPercentageProgress.
     */
    private int getPercentageProgressScan() {
        return Utils.getPercentageProgress(mCountItemSyncProcessing, mCountItemSyncProcessed);
    }

    /**
     * A global broadcast that tells call-record screens to reload.
     */
    private void sendBroadcastChangeCR() {
        sendBroadcast(new Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_CALL_RECORDS"));
    }

    /**
     * The same kind of broadcast for voice-record screens.
     */
    private void sendBroadcastChangeVR() {
        sendBroadcast(new Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_VOICE_RECORDS"));
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process get the running
     * state.
     */
    private void sendBroadcastChangeStateService() {
        Intent statusSyncIntent = new Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_STATE_SERVICE_SYNC");
        statusSyncIntent.putExtra("com.PelvoVia.General.Service.extra.RECEIVER_EXTRA_SYNC_STATUS", isServiceRun());

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(statusSyncIntent);
    }

    private void startSyncDatabase() {

    }


    /**
     * Casts to the type variable T, which erasure removes, so any Throwable leaves through a
     * method that declares only T. The RuntimeException return type lets a caller write throw
     * rethrow$(t).
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        throw (T)t;
    }


    /**
     * Model of a call record's XML description. The written form is a record element with favorite
     * and duration attributes, an optional comment element, and an optional marks element holding
     * mark elements, each with a time attribute and a comment child.
     */
    private static class CRecordInfo {
        private static final String ATTR_FAVORITE = "favorite";
        private static final String ATTR_DURATION = "duration";
        private static final String ATTR_TIME = "time";

        private static final String TAG_RECORD = "record";
        private static final String TAG_COMMENT = "comment";
        private static final String TAG_MARKS = "marks";
        private static final String TAG_MARK = "mark";

        /**
         * These defaults apply when the XML lacks the element or attribute: an empty comment, not
         * favorite, and duration 0.
         */
        private String mComment = "";
        private Boolean mFavorite = false;
        private int mDuration = 0;
        private ArrayList<Mark> mMarks;

        /**
         * A mark pairs a time string with its comment text; both are written as given.
         */
        public static class Mark {
            public String Time = "";
            public String Comment = "";

            public Mark() {

            }

            public Mark(String time, String comment) {
                this.Time = time;
                this.Comment = comment;
            }
        }

        public CRecordInfo() {
            mMarks = new ArrayList<>();
        }

        public String getComment() {
            return mComment;
        }

        public void setComment(String comment) {
            mComment = comment;
        }

        public Boolean getFavorite() {
            return mFavorite;
        }

        public void setFavorite(Boolean favorite) {
            mFavorite = favorite;
        }

        public int getDuration() {
            return mDuration;
        }

        public void setDuration(int duration) {
            mDuration = duration;
        }

        public ArrayList<Mark> getMarks() {
            return mMarks;
        }

        /**
         * Mark does not override equals, so contains rejects only the same instance, and two marks
         * with equal values are both kept.
         */
        public void addMark(Mark item) {
            if (!mMarks.contains(item)) {
                mMarks.add(item);
            }
        }

        /**
         * Creates or truncates file. flush and close run even when writing fails.
         */
        public void writeToFile(java.io.File file) throws IOException {
            BufferedOutputStream bufferedOutputStream = null;
            try {
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                writeToStream(bufferedOutputStream);
            } finally {
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }
            }
        }

        public void writeToStream(OutputStream stream) throws IOException {
            XmlSerializer serializer = Xml.newSerializer();

            serializer.setOutput(stream, "UTF-8");
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            // Declares UTF-8 and standalone in the XML prolog.
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", TAG_RECORD);

            // favorite is written as true or false, and duration as a decimal integer.
            serializer.attribute("", ATTR_FAVORITE, String.valueOf(mFavorite));
            serializer.attribute("", ATTR_DURATION, String.valueOf(mDuration));

            // An empty or null comment writes no comment element.
            if (!TextUtils.isEmpty(mComment)) {
                serializer.startTag("", TAG_COMMENT);
                serializer.text(mComment);
                serializer.endTag("", TAG_COMMENT);
            }

            // The marks block appears only when there is at least one mark.
            if (mMarks.size() > 0) {
                serializer.startTag("", TAG_MARKS);

                for (int i = 0; i < mMarks.size(); i++) {
                    serializer.startTag("", TAG_MARK);

                    serializer.attribute("", ATTR_TIME, mMarks.get(i).Time);

                    // Each mark always gets a comment child, even when its text is empty.
                    serializer.startTag("", TAG_COMMENT);
                    serializer.text(mMarks.get(i).Comment);
                    serializer.endTag("", TAG_COMMENT);

                    serializer.endTag("", TAG_MARK);
                }

                serializer.endTag("", TAG_MARKS);
            }

            serializer.endTag("", TAG_RECORD);

            serializer.endDocument();
        }

        /**
         * The stream is closed whether or not parsing succeeds.
         */
        public void parse(InputStream inputStream) throws XmlPullParserException, IOException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(inputStream, "UTF-8");
                // Moves to the root element, which parseRecord requires to be record.
                parser.nextTag();
                parseRecord(parser);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }

        private void parseRecord(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_RECORD);
            // Boolean.valueOf gives true only for the text true in any letter case; a missing
            // attribute gives false.
            setFavorite(Boolean.valueOf(parser.getAttributeValue("", ATTR_FAVORITE)));

            String duration = parser.getAttributeValue("", ATTR_DURATION);

            // A missing or empty duration keeps 0. Non-numeric text throws NumberFormatException.
            if (!TextUtils.isEmpty(duration)) {
                setDuration(Integer.valueOf(duration));
            }

            // Reads children until the record's end tag. Text is passed over, and unknown elements
            // are skipped whole.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                if (name.equals(TAG_COMMENT)) {
                    setComment(readComment(parser));
                } else if (name.equals(TAG_MARKS)) {
                    parseMarks(parser);
                } else {
                    skip(parser);
                }
            }

            parser.require(XmlPullParser.END_TAG, "", TAG_RECORD);
        }

        private String readComment(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_COMMENT);

            String comment = readText(parser);

            parser.require(XmlPullParser.END_TAG, "", TAG_COMMENT);

            return comment;
        }

        private void parseMarks(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_MARKS);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();

                if (name.equals(TAG_MARK)) {
                    parseMark(parser);
                } else {
                    skip(parser);
                }
            }

            parser.require(XmlPullParser.END_TAG, "", TAG_MARKS);
        }

        private void parseMark(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_MARK);

            // The time attribute is read before moving to the child elements.
            Mark item = new Mark();
            item.Time = parser.getAttributeValue("", ATTR_TIME);

            // The first child of a mark must be its comment; readComment checks this with require.
            parser.nextTag();
            item.Comment = readComment(parser);

            addMark(item);

            // Moves past any whitespace to the mark's end tag.
            parser.nextTag();

            parser.require(XmlPullParser.END_TAG, "", TAG_MARK);
        }

        private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            // For a comment element holding hi, this returns hi and leaves the parser on the end
            // tag. For an empty element, next already reaches the end tag and the result stays
            // empty.
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }

        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }

            // Depth counting: for an element a holding an empty child b, the events take the depth
            // to 2 at b's start, back to 1 at b's end, and to 0 at a's end, where the loop stops.
            int depth = 1;

            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                }
            }
        }
    }

    /**
     * Same XML format as CRecordInfo, down to the record root element, so either class can read
     * files written by the other.
     */
    private static class VRecordInfo {
        private static final String ATTR_FAVORITE = "favorite";
        private static final String ATTR_DURATION = "duration";
        private static final String ATTR_TIME = "time";

        private static final String TAG_RECORD = "record";
        private static final String TAG_COMMENT = "comment";
        private static final String TAG_MARKS = "marks";
        private static final String TAG_MARK = "mark";

        private String mComment = "";
        private Boolean mFavorite = false;
        private int mDuration = 0;
        private ArrayList<Mark> mMarks;

        public static class Mark {
            public String Time = "";
            public String Comment = "";

            public Mark() {

            }

            public Mark(String time, String comment) {
                this.Time = time;
                this.Comment = comment;
            }
        }

        public VRecordInfo() {
            mMarks = new ArrayList<>();
        }

        public String getComment() {
            return mComment;
        }

        public void setComment(String comment) {
            mComment = comment;
        }

        public Boolean getFavorite() {
            return mFavorite;
        }

        public void setFavorite(Boolean favorite) {
            mFavorite = favorite;
        }

        public int getDuration() {
            return mDuration;
        }

        public void setDuration(int duration) {
            mDuration = duration;
        }

        public ArrayList<Mark> getMarks() {
            return mMarks;
        }

        public void addMark(Mark item) {
            // As in CRecordInfo, only the same instance counts as a duplicate.
            if (!mMarks.contains(item)) {
                mMarks.add(item);
            }
        }

        public void writeToFile(java.io.File file) throws IOException {
            BufferedOutputStream bufferedOutputStream = null;
            try {
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                writeToStream(bufferedOutputStream);
            } finally {
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }
            }
        }

        /**
         * Writes the same layout as CRecordInfo.writeToStream: attributes first, then the optional
         * comment, then the optional marks.
         */
        public void writeToStream(OutputStream stream) throws IOException {
            XmlSerializer serializer = Xml.newSerializer();

            serializer.setOutput(stream, "UTF-8");
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            serializer.startDocument("UTF-8", true);

            serializer.startTag("", TAG_RECORD);

            serializer.attribute("", ATTR_FAVORITE, String.valueOf(mFavorite));
            serializer.attribute("", ATTR_DURATION, String.valueOf(mDuration));

            if (!TextUtils.isEmpty(mComment)) {
                serializer.startTag("", TAG_COMMENT);
                serializer.text(mComment);
                serializer.endTag("", TAG_COMMENT);
            }

            if (mMarks.size() > 0) {
                serializer.startTag("", TAG_MARKS);

                for (int i = 0; i < mMarks.size(); i++) {
                    serializer.startTag("", TAG_MARK);

                    serializer.attribute("", ATTR_TIME, mMarks.get(i).Time);

                    serializer.startTag("", TAG_COMMENT);
                    serializer.text(mMarks.get(i).Comment);
                    serializer.endTag("", TAG_COMMENT);

                    serializer.endTag("", TAG_MARK);
                }

                serializer.endTag("", TAG_MARKS);
            }

            serializer.endTag("", TAG_RECORD);

            serializer.endDocument();
        }

        /**
         * Closes inputStream in every case, so callers pass the download stream directly.
         */
        public void parse(InputStream inputStream) throws XmlPullParserException, IOException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(inputStream, "UTF-8");
                parser.nextTag();
                parseRecord(parser);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }

        private void parseRecord(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_RECORD);
            // Any favorite value other than true in any letter case, including a missing one,
            // gives false.
            setFavorite(Boolean.valueOf(parser.getAttributeValue("", ATTR_FAVORITE)));

            String duration = parser.getAttributeValue("", ATTR_DURATION);

            if (!TextUtils.isEmpty(duration)) {
                setDuration(Integer.valueOf(duration));
            }

            // Comment and marks may come in any order, and other elements are skipped.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                if (name.equals(TAG_COMMENT)) {
                    setComment(readComment(parser));
                } else if (name.equals(TAG_MARKS)) {
                    parseMarks(parser);
                } else {
                    skip(parser);
                }
            }

            parser.require(XmlPullParser.END_TAG, "", TAG_RECORD);
        }

        private String readComment(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_COMMENT);

            String comment = readText(parser);

            parser.require(XmlPullParser.END_TAG, "", TAG_COMMENT);

            return comment;
        }

        private void parseMarks(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_MARKS);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();

                if (name.equals(TAG_MARK)) {
                    parseMark(parser);
                } else {
                    skip(parser);
                }
            }

            parser.require(XmlPullParser.END_TAG, "", TAG_MARKS);
        }

        /**
         * Each parsed mark is appended through addMark in document order.
         */
        private void parseMark(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_MARK);

            Mark item = new Mark();
            item.Time = parser.getAttributeValue("", ATTR_TIME);

            parser.nextTag();
            item.Comment = readComment(parser);

            addMark(item);

            parser.nextTag();

            parser.require(XmlPullParser.END_TAG, "", TAG_MARK);
        }

        private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            // Leaves the parser on the end tag in both the text and the empty case, which
            // readComment then checks.
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }

        /**
         * Throws if called away from a start tag, then consumes events until the matching end tag.
         */
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }

            int depth = 1;

            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                }
            }
        }
    }

    /**
     * A class designed to store the settings application
     */
    private class Settings {

        //#region fields

        private static final String TAG_BOOL = "boolean";
        /**
         * Element names for the value types. The tag that is written decides which parse method
         * reads the entry back.
         */
        private static final String TAG_STR  = "string";
        private static final String TAG_INT  = "int";
        private static final String TAG_LONG = "long";
        /**
         * Root element of the settings document.
         */
        private static final String TAG_MAP  = "map"; //root

        private static final String ATTR_NAME  = "name";
        private static final String ATTR_VALUE = "value";

        /**
         * Keys mapped to the raw text read from the file; values are converted only in getValue.
         */
        private HashMap<String, Object> mMap = new HashMap<>();

        private OutputStream mOutputStream;
        private XmlSerializer mSerializer;

        //#endregion fields

        //#region instance methods

        /**
         * Constructs an empty instance
         */
        public Settings() { }

        /**
         * Populates map from the stream
         */
        public void parseForMap(final InputStream inputStream) throws XmlPullParserException, IOException {
            // Reads a map root and stores every string, boolean, int and long entry by its name
            // attribute; other elements are skipped whole. A repeated name keeps the last value.
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(inputStream, "UTF-8");
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, "", TAG_MAP);

                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    String name = parser.getName();

                    if (name.equals(TAG_STR)) {
                        parseStr(parser);
                    } else if (name.equals(TAG_BOOL)) {
                        parseBool(parser);
                    } else if (name.equals(TAG_INT)) {
                        parseInt(parser);
                    } else if (name.equals(TAG_LONG)) {
                        parseLong(parser);
                    } else {
                        skip(parser);
                    }
                }
                parser.require(XmlPullParser.END_TAG, "", TAG_MAP);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }

        //#region read - utility

        /** Puts a string element into the map */
        private void parseStr(final XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_STR);

            String key = parser.getAttributeValue("", ATTR_NAME);
            // Unlike the record parsers, this readText stops on the text event without moving on.
            String value = readText(parser);
            mMap.put(key, value);

            // an empty element has no text, so the end tag is already current
            if (parser.getEventType() != XmlPullParser.END_TAG) {
                parser.nextTag();
            }
            parser.require(XmlPullParser.END_TAG, "", TAG_STR);
        }
        /** Puts a boolean element into the map */
        private void parseBool(final XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_BOOL);
            String key = parser.getAttributeValue("", ATTR_NAME);
            // Boolean, int and long entries keep their value in the value attribute and have no
            // body.
            String value = parser.getAttributeValue("", ATTR_VALUE);
            mMap.put(key, value);
            // The element must be empty; nextTag fails on body text other than whitespace.
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, "", TAG_BOOL);
        }

        /** Puts an int element into the map */
        private void parseInt(final XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_INT);
            String key = parser.getAttributeValue("", ATTR_NAME);
            String value = parser.getAttributeValue("", ATTR_VALUE);
            mMap.put(key, value);
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, "", TAG_INT);
        }

        /** Puts a long element into the map */
        private void parseLong(final XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, "", TAG_LONG);
            String key = parser.getAttributeValue("", ATTR_NAME);
            String value = parser.getAttributeValue("", ATTR_VALUE);
            mMap.put(key, value);
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, "", TAG_LONG);
        }

        /** Reads the text of the current element, or an empty string if it has none */
        private String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
            }
            return result;
        }

        //#endregion read - utility

        //#region read - skip

        /**
         * Skips the current tag with all its children
         */
        private void skip(final XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }

        //#endregion read - skip

        //#region read - get value

        /**
         * Gets a string
         * @param key       a key to be retrieved
         * @param defValue  a value returned default by key not found
         * @return value specified by key or defValue if not retrieved
         */
        public String getValue(final String key, final String defValue) {
            Object object = mMap.get(key);
            // Any stored value is returned as its text; only a missing key gives defValue.
            return object == null ? defValue : String.valueOf(object);
        }

        /**
         * Gets a boolean
         * @param key       a key to be retrieved
         * @param defValue  a value returned default by key not found
         * @return value specified by key or defValue if not retrieved
         */
        public boolean getValue(final String key, final boolean defValue) {
            Object object = mMap.get(key);
            // Anything other than true in any letter case reads as false.
            return object == null ? defValue : Boolean.parseBoolean(String.valueOf(object));
        }

        /**
         * Gets an int
         * @param key       a key to be retrieved
         * @param defValue  a value returned default by key not found
         * @return value specified by key or defValue if not retrieved
         */
        public int getValue(final String key, final int defValue) {
            Object object = mMap.get(key);
            // Non-numeric text throws NumberFormatException rather than returning defValue.
            return object == null ? defValue : Integer.parseInt(String.valueOf(object));
        }

        /**
         * Gets a long
         * @param key       a key to be retrieved
         * @param defValue  a value returned default by key not found
         * @return value specified by key or defValue if not retrieved
         */
        public long getValue(final String key, final long defValue) {
            Object object = mMap.get(key);
            // Same rule for longs: a present key must hold a parsable number.
            return object == null ? defValue : Long.parseLong(String.valueOf(object));
        }

        //#endregion read - get value

        //#region write - start stop

        /**
         * Starts serialization. stop() must be called afterwards to finish the document
         * @throws IOException if an I/O error occurs
         */
        public void start(final OutputStream outputStream) throws IOException {
            // Must run before any setValue, which writes through mSerializer.
            mSerializer = Xml.newSerializer();
            mSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            mOutputStream = outputStream;
            mSerializer.setOutput(mOutputStream, "UTF-8");

            mSerializer.startDocument("UTF-8", true);
            mSerializer.startTag("", TAG_MAP);
        }

        /**
         * Stops serialization
         * @throws IOException if an I/O error occurs
         */
        public void stop() throws IOException {
            // Closes the map and the document; the caller flushes and closes the stream.
            mSerializer.endTag("", TAG_MAP);
            mSerializer.endDocument();
        }

        //#endregion write - start stop

        //#region write - set value

        /**
         * Sets a string
         * @throws IOException if an I/O error occurs
         */
        public void setValue(final String key, final String value) throws IOException {
            mSerializer.startTag("", TAG_STR);
            mSerializer.attribute("", ATTR_NAME, key);
            // The value goes into the element body, where the serializer escapes it.
            mSerializer.text(value);
            mSerializer.endTag("", TAG_STR);
        }

        /**
         * Sets a boolean
         * @throws IOException if an I/O error occurs
         */
        public void setValue(final String key, final boolean value) throws IOException {
            mSerializer.startTag("", TAG_BOOL);
            mSerializer.attribute("", ATTR_NAME, key);
            // Stored as true or false text and read back with Boolean.parseBoolean.
            mSerializer.attribute("", ATTR_VALUE, String.valueOf(value));
            mSerializer.endTag("", TAG_BOOL);
        }

        /**
         * Sets an int
         * @throws IOException if an I/O error occurs
         */
        public void setValue(final String key, final int value) throws IOException {
            mSerializer.startTag("", TAG_INT);
            mSerializer.attribute("", ATTR_NAME, key);
            // Written as decimal text, which importSettings reads back with Integer.parseInt.
            mSerializer.attribute("", ATTR_VALUE, String.valueOf(value));
            mSerializer.endTag("", TAG_INT);
        }

        /**
         * Sets a long
         * @throws IOException if an I/O error occurs
         */
        public void setValue(final String key, final long value) throws IOException {
            mSerializer.startTag("", TAG_LONG);
            mSerializer.attribute("", ATTR_NAME, key);
            // Written as decimal text and read back with Long.parseLong.
            mSerializer.attribute("", ATTR_VALUE, String.valueOf(value));
            mSerializer.endTag("", TAG_LONG);
        }

        //#endregion write - set value

        //#endregion instance methods

    } // class Settings
}
