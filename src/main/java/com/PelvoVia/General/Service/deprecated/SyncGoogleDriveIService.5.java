package com.PelvoVia.General.Service.deprecated;

import android.app.IntentService;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

/**
 * IntentService that mirrors call records and a device settings file to Google Drive through the
 * Drive client's children/files requests. It also receives the connection callbacks and the upload
 * progress callbacks of MediaHttpUploader.
 */
public class SyncGoogleDriveIService extends IntentService implements  GoogleApiClient.ConnectionCallbacks,  GoogleApiClient.OnConnectionFailedListener, MediaHttpUploaderProgressListener {

    /**
     * Titles of the Drive folders the service works with. Settings and Call records sit under the
     * app root folder, and Incoming and Outgoing sit under Call records.
     */
    private static class CloudStructFolder {
        public static final String NAME_ROOT_FOLDER  = "CVRecorder";

        public static class Settings {
            public static String NAME_FOLDER() {
                return "Settings";
            }
        }

        public static class CallRecords {
            public static String NAME_FOLDER() {
                return "Call records";
            }

            public static class Outgoing {
                public static String NAME_FOLDER() {
                    return "Outgoing";
                }

                public static String ALL() {
                    return "All";
                }
            }

            public static class Incoming {
                public static String NAME_FOLDER() {
                    return "Incoming";
                }

                public static String ALL() {
                    return "All";
                }
            }
        }

        public static class VoiceRecords {
            public static String NAME_FOLDER() {
                return "Voice records";
            }

            public static String ALL() {
                return "All";
            }
        }
    }

    /**
     * Static and volatile, so a stop request written from another thread or instance is seen by
     * the running loops, which check it before every item.
     */
    private static volatile boolean FLAG_INTERRUPTED;

    private Drive mDrive;

    private String mDriveIdPelreLinFolder;
    private String mDriveIdRecIncFolder;
    private String mDriveIdRecOugFolder;
    private String mDriveIdRootFolderApp;
    private String mDriveIdSettings;

    private com.PelvoVia.General.Settings mSettings;

    /**
     * Passed with each CallRecordsDataCloud row update to identify the cloud the row belongs to.
     */
    private int mIdCloud;

    private String mItemSyncName = "";

    /**
     * Volatile because other threads may read these progress counters while the sync loop writes
     * them.
     */
    private volatile int mCountItemSyncProcessing = 0;
    private volatile int mCountItemSyncProcessed = 0;

    /**
     * Once this or mFlagDeviceNoOnline is set, the remaining items of the run are skipped.
     */
    private boolean mFlagAuthorizationError = false;

    private boolean mFlagDeviceNoOnline = false;

    private ArrayList<String> mItemsSync = new ArrayList<String>();

    private Logger log = LoggerFactory.getLogger("SyncGoogleDriveIService");



    /**
     * Folder order matters: each child folder needs the id resolved in the step before it.
     * mDriveIdRootFolderApp must already be set when this runs. A null folder or an I/O error
     * stops the whole call-record sync.
     */
    private void syncCRecords(int folder, boolean force, boolean executeSystemRequest) {
        try {
            File fieldsFolder = getOrCreateFolder(mSettings.getGDIdFolderCallRecords(), CloudStructFolder.CallRecords.NAME_FOLDER(), mDriveIdRootFolderApp, true);
            if (fieldsFolder == null) {
                return;
            }
            mDriveIdPelreLinFolder = fieldsFolder.getId();
            // The resolved id is stored in settings so the next run can look the folder up by id.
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
            outgoingFolder = getOrCreateFolder(mSettings.getGDIdFolderOutgoing(), CloudStructFolder.CallRecords.Outgoing.NAME_FOLDER(), mDriveIdPelreLinFolder, true);
            if (outgoingFolder == null) {
                return;
            }
            mDriveIdRecOugFolder = outgoingFolder.getId();
            mSettings.setGDIdFolderOutgoing(mDriveIdRecOugFolder);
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
        if (folder == 3) {
            String dirIncoming = mSettings.getOutputDirInc();
            try {
                Drive.Children.List request = mDrive.children().list(incomingFolder.getId());

                do {
                    try {
                        ChildList children = request.execute();

                        for (ChildReference child : children.getItems()) {
                            // The break only leaves the current page of children.
                            if (!FLAG_INTERRUPTED && !mFlagAuthorizationError && !mFlagDeviceNoOnline) {
                                File folderIncoming = mDrive.files().get(child.getId()).execute();
                                // Trashed folders stay listed as children, so they are filtered
                                // out here.
                                if (!folderIncoming.getLabels().getTrashed()) {
                                    processFolderDate(folderIncoming, 1,
                                            dirIncoming, true);
                                }
                            } else {
                                break;
                            }
                        }
                        // An empty or null next-page token ends the do-while.
                        request.setPageToken(children.getNextPageToken());
                    } catch (HttpResponseException e) {
                        e.printStackTrace();
                        log.error("", e);
                        handleHttpResponseException(e);
                    } catch (IOException e) {
                        // Checked again after the failure so the rest of the run can stop when the
                        // device has gone offline.
                        mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                        System.out.println("An error occurred: " + e);
                        log.error("", e);
                        // A null token ends the walk of this folder after a network error.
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
                                    processFolderDate(folderOutgoing, 2,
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
        // Counters restart for every call; the number of processed items can trail the cursor
        // count when the loop breaks early.
        mCountItemSyncProcessing = 0;
        mCountItemSyncProcessed = 0;

        Cursor curFilesSync = null;
        try {
            // reset records left in sync status 3
            String where =  String.format("%s = %s", "SyncStatus",
                    3);
            ContentValues cv = new ContentValues();
            ContentValuesHelper.setInt(cv, "SyncStatus", 0);
            // This runs before the query below, so the query already sees those rows at status 0.
            DBContentProviderManager.CallRecordsDataCloud.update(getApplicationContext(), cv, where, null);

            String orderBy;
            // For folder 3 the rows are ordered by FileLocationReal instead of modification date.
            if (folder != 3) {
                orderBy = "CaseDateModified asc";
            } else {
                orderBy = "FileLocationReal asc";
            }


            curFilesSync = DBContentProviderManager.CallRecordsDataCloud
                    .getRawData(getApplicationContext(),
                            getCrWhereSql(folder, executeSystemRequest, force),
                    orderBy);

            // There is nothing to sync, and the finally block has nothing to close.
            if (curFilesSync == null) return;

            mCountItemSyncProcessing += curFilesSync.getCount();

            log.trace(String.format("Количество файлов для синхронизации: %s", mCountItemSyncProcessing));

            while (curFilesSync.moveToNext()) {
                // Rows after this point keep their current status and action.
                if (FLAG_INTERRUPTED  || mFlagAuthorizationError || mFlagDeviceNoOnline) break;
                // Counted before the duplicate check, so skipped names still advance the progress
                // count.
                mCountItemSyncProcessed++;
                mItemSyncName = CRCHelper.getNameFile(curFilesSync);
                int key = mItemsSync.indexOf(CRCHelper.getNameFile(curFilesSync));
                if (key > 0) continue;

                // Saved before the row is cleared below, so every failure path can write them
                // back.
                int actionSync = CursorHelper.getInt(curFilesSync, "ActionSync");
                int forcedSync = CursorHelper.getInt(curFilesSync, "ForcedSync");

                // The row is marked 3 and its action flags are cleared before any Drive work. A
                // row left in this state by an interrupted run is reset by the update at the top
                // of this method.
                cv = new ContentValues();
                ContentValuesHelper.setInt(cv, "SyncStatus", 3);
                ContentValuesHelper.setInt(cv, "ActionSync", 0);
                ContentValuesHelper.setInt(cv, "ForcedSync", 0);
                DBContentProviderManager.CallRecordsDataCloud.update(getApplicationContext(), cv, CRCHelper.getId(curFilesSync), mIdCloud);
                sendBroadcastChangeCR();

                // Actions 0, 1 and 3 sync the file, and action 2 trashes it on Drive. Any other
                // value only triggers the broadcast.
                switch (CursorHelper.getInt(curFilesSync, "ActionSync")) {
                    case 0:
                    case 1:
                    case 3:
                        try {
                            log.trace(String.format("Начали синхронизацию файла."));
                            syncCRItem(curFilesSync, true);
                            log.trace(String.format("Закончили синхронизацию файла."));
                        } catch (HttpResponseException e) {
                            e.printStackTrace();
                            log.error("", e);
                            // Puts the row back to status 0 with its original action flags, so the
                            // pending action is not lost.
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
                            // An empty id means nothing was uploaded, so the Drive step is skipped
                            // and only the local row is updated.
                            String driveId = CursorHelper.getString(curFilesSync, "IdCloudFolderParentFile");
                            if (!TextUtils.isEmpty(driveId)) {
                                try {
                                    File file = trashFile(driveId);
                                    log.trace(String.format("Удалили файл", file.getTitle()));
                                } catch (GoogleJsonResponseException e) {
                                    // a file that is already gone from Drive counts as removed
                                    if (e.getStatusCode() != 404 || !e.getDetails().getErrors().get(0)
                                            .getReason().equals("notFound")) {
                                        throw e;
                                    }
                                }
                            }
                            // After removal on Drive, FileLocationReal decides what happens to the
                            // row. For 1 the row is deleted when the local file is gone. Otherwise
                            // it is kept with location 0. For 0 only the status is reset.
                            switch (CursorHelper.getInt(curFilesSync, "FileLocationReal")) {
                                case 0:
                                    cv = new ContentValues();
                                    ContentValuesHelper.setInt(cv, "SyncStatus", 0);
                                    DBContentProviderManager.CallRecordsDataCloud.update(getApplicationContext(), cv, CRCHelper.getId(curFilesSync), mIdCloud);
                                    break;
                                case 1:
                                    // java.io.File is written out because File here means the
                                    // Drive model class.
                                    java.io.File file = new java.io.File(CRCHelper.getPathFile(curFilesSync));
                                    if (!file.exists()) {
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
                            // The row keeps its original action and forced flags so the removal is
                            // not lost.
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
            // Runs on every exit path, including the early returns inside the loop's catch
            // handlers.
            if (curFilesSync != null) curFilesSync.close();
        }
    }

    /**
     * With isInit set and a settings file already on Drive, the file is downloaded and imported.
     * Otherwise the local settings are written to a temp file and uploaded, either as a new file
     * or over the existing one.
     */
    private void syncSettings(boolean isInit) {
        File settingsFolder;
        try {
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
        // Cleared before the upload; each failure path below sets it back to true.
        mSettings.setIsChangeSettings(false);
        java.io.File tmpFileSettings = null;
        // One file per manufacturer and model. MANUFACTURER "A" and MODEL "B1" give
        // "Settings_A_B1.xml", so two devices of the same model share one file.
        String fileTitle = "Settings_" + Build.MANUFACTURER + "_" + Build.MODEL + ".xml";
        mItemSyncName = fileTitle;
        try {
            if (FLAG_INTERRUPTED || mFlagAuthorizationError || mFlagDeviceNoOnline) {
                return;
            }
            // The stored file id is tried with the device-specific title.
            File fileSettings = findFile(mSettings.getGDIdFileSettings(), fileTitle, "");

            if (isInit && fileSettings != null) {
                InputStream in  = downloadFile(fileSettings);
                importSettings(in);
            } else {
                tmpFileSettings = new java.io.File(mSettings.getOutputDirTemp() , fileTitle);
                // A stale temp file from an earlier run is removed before the new settings are
                // written.
                if (tmpFileSettings.exists()) tmpFileSettings.delete();

                generateTempFileSettings(tmpFileSettings);

                if (fileSettings == null) {
                    fileSettings = insertFile(tmpFileSettings, "text/xml", new String[]{settingsFolder.getId()});
                    // The new id is kept so later runs update this file instead of inserting
                    // another one.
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
            // The temp file is removed whether the upload succeeded, failed or was skipped by the
            // import branch.
            if (tmpFileSettings != null) tmpFileSettings.delete();
        }

    }

}
