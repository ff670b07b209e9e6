package com.PelvoVia.General.Service.deprecated;

import android.app.IntentService;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.CallRecorder.DataModel.CRDCCHelper;
import com.PelvoVia.CallRecorder.Utils.CRFileNameUtils;
import com.PelvoVia.General.Const;
import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VRDCCHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncGoogleDriveIService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MediaHttpUploaderProgressListener {

    private Drive mDrive ;

    /**
     * Static, so every instance shares it. The loops check it between items and between Drive
     * children.
     */
    private volatile static boolean FLAG_INTERRUPTED = false;

    private String mDriveIdRootFolderApp;
    private String mDriveIdVoiceRecFolder;
    private String mDriveIdRecIncFolder;
    private String mDriveIdRecOugFolder;
    private String mItemSyncName = "";
    /**
     * Volatile, so updates from the sync loop are seen by any thread that reads the counters.
     */
    private volatile int mCountItemSyncProcessing = 0;
    private volatile int mCountItemSyncProcessed = 0;
    private SimpleDateFormat mDtfInternet = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat mDtfFolder = new SimpleDateFormat("yyyy-MM-dd");
    private int mIdCloud;
    private boolean mFlagAuthorizationError = false;
    private boolean mFlagDeviceNoOnline = false;
    /**
     * Names of records already synced by this instance. A name listed here is skipped.
     */
    private ArrayList<String> mItemsSync = new ArrayList<String>();
    private com.PelvoVia.General.Settings mSettings ;
    private Logger log = LoggerFactory.getLogger(SyncGoogleDriveIService.class.getSimpleName());

    /**
     * Names of the app's folder structure on Drive.
     */
    private static class CloudStructFolder
    {
        public static final String NAME_ROOT_FOLDER = "CVRecorder";
        public static class VoiceRecords
        {
            public static String NAME_FOLDER() { return "Voice records"; }
            public static String ALL() { return "All"; }
        }
        public static class CallRecords
        {
            public static String NAME_FOLDER() { return "Call records"; }
            public static class Incoming
            {
                public static String NAME_FOLDER() { return "Incoming"; }
                public static String ALL() { return "All"; }
            }
            public static class Outgoing
            {
                public static String NAME_FOLDER() { return "Outgoing"; }
                public static String ALL() { return "All"; }
            }
        }
        public static class Settings
        {
            public static String NAME_FOLDER() { return "Settings"; }
        }
    }

    private void syncVRItem(Cursor pItem, boolean pIsExternal) throws ParseException, IOException {
        File oItemCloud;
        File oItemCloudInfo = null;
        File lCloudFolderBase;
        File lCloudFolderParent;
        File oFolder;
        java.io.File yItemLocal = new java.io.File(VRCHelper.getPathFile(pItem));
        java.io.File lParentFolderBase = null;
        String lNameFolder = FilenameUtils.getBaseName(yItemLocal.getName());

        SimpleDateFormat yDateTimeFormat = new SimpleDateFormat(Const.DateTimeFormatDB);


        // The DB date must match Const.DateTimeFormatDB. Otherwise ParseException leaves the
        // method before any cloud call, and syncVRecords restores the row's flags.
        Date lDateTimeRecord = yDateTimeFormat.parse(VRCHelper.getDateTime(pItem));

        // The date folder is named by mDtfFolder from the record's date and sits under the voice
        // records folder, whose id syncVRecords sets before any item is processed.
        oFolder = getOrCreateFolder("", mDtfFolder.format(lDateTimeRecord), mDriveIdVoiceRecFolder, true);

        // Each record gets one cloud folder named after the audio file's base name, inside the
        // date folder. Its id goes back into IdCloudFolderParentFile through the update below, so
        // the next run reuses it.
        lCloudFolderBase = updateOrCreateFolder(lNameFolder, CursorHelper.getString(pItem, "IdCloudFolderParentFile"), "", oFolder.getId());
        lCloudFolderParent = lCloudFolderBase;

        oItemCloud = findFile(CursorHelper.getString(pItem, "IdCloudFile"), CursorHelper.getString(pItem, "FileNameCloud"), yItemLocal.getName());
        if (oItemCloud == null)
        {
            // With no local file and no cloud copy, oItemCloud stays null. Nothing is uploaded, no
            // description file is made and the status written is 0.
            if (yItemLocal.exists()) oItemCloud = insertFile(yItemLocal, "audio/*", new String[]{lCloudFolderParent.getId()});
        }
        else
        {
            // The returned file replaces yItemLocal, and the sync status, the log line and
            // addSyncItem below all use it.
            yItemLocal = syncVRAudioFile(pItem, yItemLocal, oItemCloud, lCloudFolderParent);
        }

        if (oItemCloud != null)
        {
            // ---------------------- Подготавливаем файл с описанием записи
            try {
                // The description is built in the temp dir as the audio file's base name plus
                // ".xml", the same name as the record's cloud folder. A leftover copy is removed
                // first, and the finally block deletes the file even when the upload fails.
                lParentFolderBase = new java.io.File(mSettings.getOutputDirTemp(), lNameFolder + ".xml");
                if (lParentFolderBase.exists()) lParentFolderBase.delete();
                writeVRInfoToFile(pItem, lParentFolderBase);

                // ---------------------- Отпраялем описание записи в облако
                oItemCloudInfo = findFile(CursorHelper.getString(pItem, "IdCloudFileInfo"), CursorHelper.getString(pItem, "FileNameInfoCloud"), lParentFolderBase.getName());
                if (oItemCloudInfo == null)
                {
                    oItemCloudInfo = insertFile(lParentFolderBase, "text/xml", new String[]{lCloudFolderParent.getId()});
                    // Журнал
                    log.trace("Выгрузили новый файл:" + oItemCloudInfo.getTitle());
                }
                else
                {
                    syncVRAudioFileInfo(pItem, lParentFolderBase, oItemCloudInfo, lCloudFolderParent);
                    // Журнал
                    log.trace("Синхронизировали файл:" + oItemCloudInfo.getTitle());
                }
            }
            finally
            {
                if (lParentFolderBase != null) if (lParentFolderBase.exists()) lParentFolderBase.delete();
            }
        }

        // 2 - запись есть локально и в облаке (файл и описание), 1 - только в облаке, 0 - иначе
        int lSyncStatus = yItemLocal.exists() && oItemCloud != null && oItemCloudInfo != null ? 2
                : yItemLocal.exists() || oItemCloud == null || oItemCloudInfo == null ? 0 : 1;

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

        // The stored ids and names let the next run find these cloud files by id instead of
        // uploading them again.
        long lCountUpdated =  DBContentProviderManager.VoiceRecordsDataCloud.update(getApplicationContext(), yValues, VRCHelper.getId(pItem), mIdCloud);
        log.trace("Синхронизировали запись: " + yItemLocal.getName());
        log.trace("Количество обновленных статусов: " + lCountUpdated);
        addSyncItem(yItemLocal.getName());
    }

    private void syncCRItem(Cursor pItem, boolean pIsExternal) throws ParseException, IOException {
        File oItemCloud;
        File oItemCloudInfo = null;
        File lCloudFolderBase;
        File lCloudFolderParent;
        File oFolder;
        String lParentIdFolder = "";
        java.io.File yItemLocal = new java.io.File(CRCHelper.getPathFile(pItem));
        String lNameFolder = FilenameUtils.getBaseName(yItemLocal.getName());
        java.io.File lParentFolderBase = null;

        // For call records the date comes from the file's base name, not from a DB column.
        Date lDateTimeRecord =  CRFileNameUtils.getDateTime(lNameFolder);

        // Call type 1 goes under Incoming and 2 under Outgoing. Any other value leaves the parent
        // id empty.
        switch (CRCHelper.getCallType(pItem))
        {
            case 1: lParentIdFolder = mDriveIdRecIncFolder;
                break;
            case 2: lParentIdFolder = mDriveIdRecOugFolder;
                break;
        }
        oFolder = getOrCreateFolder("", mDtfFolder.format(lDateTimeRecord), lParentIdFolder, true);

        lCloudFolderBase = updateOrCreateFolder(lNameFolder, CursorHelper.getString(pItem, "IdCloudFolderParentFile"), "", oFolder.getId());
        lCloudFolderParent = lCloudFolderBase;

        oItemCloud = findFile(CursorHelper.getString(pItem, "IdCloudFile"), CursorHelper.getString(pItem, "FileNameCloud"), yItemLocal.getName());
        if (oItemCloud == null)
        {
            if (yItemLocal.exists()) oItemCloud = insertFile(yItemLocal, "audio/*", new String[]{lCloudFolderParent.getId()});
        }else{
            // The returned file replaces yItemLocal for the status, the log and addSyncItem below.
            yItemLocal = syncCRAudioFile(pItem, yItemLocal, oItemCloud, lCloudFolderParent);
        }

        if (oItemCloud != null)
        {
            // ---------------------- Подготавливаем файл с описанием записи
            try {
                // The temp description file is removed first and again in finally, even when the
                // upload fails.
                lParentFolderBase = new java.io.File(mSettings.getOutputDirTemp(), lNameFolder + ".xml");
                if (lParentFolderBase.exists()) lParentFolderBase.delete();
                writeCRInfoToFile(pItem, lParentFolderBase);

                // ---------------------- Отпраялем описание записи в облако
                oItemCloudInfo = findFile(CursorHelper.getString(pItem, "IdCloudFileInfo"), CursorHelper.getString(pItem, "FileNameInfoCloud"), lParentFolderBase.getName());
                if (oItemCloudInfo == null)
                {
                    oItemCloudInfo = insertFile(lParentFolderBase, "text/xml", new String[]{lCloudFolderParent.getId()});
                    // Журнал
                    log.trace("Выгрузили новый файл: " + oItemCloudInfo.getTitle());
                }
                else
                {
                    syncCRAudioFileInfo(pItem, lParentFolderBase, oItemCloudInfo, lCloudFolderParent);
                    // Журнал
                    log.trace("Синхронизировали файл: " + oItemCloudInfo.getTitle());
                }
            }
            finally
            {
                if (lParentFolderBase != null) if (lParentFolderBase.exists()) lParentFolderBase.delete();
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


        long lCountUpdated =  DBContentProviderManager.CallRecordsDataCloud.update(getApplicationContext(), yValues, CRCHelper.getId(pItem), mIdCloud);
        log.trace("Синхронизировали запись: " + yItemLocal.getName());
        log.trace("Количество обновленных статусов: " + lCountUpdated);
        addSyncItem(yItemLocal.getName());
    }



    /**
     * Builds the WHERE clause for call records of the current cloud (mIdCloud). Mode 1 selects
     * only forced rows. Mode 2 selects rows changed since a non-empty DateSync with
     * FileLocationReal not 0, rows with a pending ActionSync, or forced rows, optionally favorites
     * only. Mode 3 selects pending or relocated rows, and only when pFileLocationReal is true. Any
     * other case returns an empty string.
     */
    public String getCrWhereSql(int pActionSync, boolean pFileLocationReal, boolean pFavorite)
    {
        StringBuilder lSql = new StringBuilder();
        switch (pActionSync)
        {
            case 1:
                lSql.append("ForcedSync");
                lSql.append(" = 1 ");
                lSql.append("and ");
                lSql.append("Fk_id_cloud");
                lSql.append(" = ");
                lSql.append(mIdCloud);
                break;
            case 2:
                // With mIdCloud 5 and pFavorite true this gives "((((ModifiedDate > DateSync and
                // DateSync != '')) and FileLocationReal != 0) or ActionSync != 0 or ForcedSync =
                // 1) and Favorite = 1 and (Fk_id_cloud = 5)". The favorite and cloud filters
                // follow the closed group, so they apply to every alternative.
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
            case 3:
                // If pFileLocationReal is false, mode 3 returns an empty string.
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

    /**
     * Same rules as getCrWhereSql, applied to voice records.
     */
    public String getVrWhereSql(int pActionSync, boolean pFileLocationReal, boolean pFavorite)
    {
        StringBuilder lSql = new StringBuilder();

        switch (pActionSync)
        {
            case 1:
                lSql.append("ForcedSync");
                lSql.append(" = 1 ");
                lSql.append("and ");
                lSql.append("Fk_id_cloud");
                lSql.append(" = ");
                lSql.append(mIdCloud);
                break;
            case 2:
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
            case 3:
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
        // Syncs voice records. It finds or creates the voice folder, walks its date folders on
        // Drive in mode 3, then processes every matching DB row in order. The loops stop between
        // items when interrupted, after an authorization error or when the device is offline.
        File oFolder;
        File oFolderTemp;
        try {

            Cursor yRecord = null;
            oFolder = getOrCreateFolder(mSettings.getGDIdFolderVoiceRecords(), CloudStructFolder.VoiceRecords.NAME_FOLDER(), mDriveIdRootFolderApp, true);

            // Without the voice folder nothing can be placed, so the whole pass ends.
            if (oFolder == null) return;

            mDriveIdVoiceRecFolder = oFolder.getId();
            // The id is cached in settings and passed to the next lookup of this folder.
            mSettings.setGDIdFolderVoiceRecords(mDriveIdVoiceRecFolder);

            // Режим полного восстановления
            try {

                //====== Получим список папок с диска
                if (pActionSync == 3)
                {
                    // Mode 3 (full restore) lists the voice folder's children page by page.
                    // Trashed entries are skipped, and each remaining one goes to
                    // processFolderDateVR.
                    String lDirDict = mSettings.getOutputDirDict();

                    Drive.Children.List request = mDrive.children().list(oFolder.getId());
                    do {
                        try {
                            ChildList children = request.execute();

                            for (ChildReference child : children.getItems()) {

                                if (FLAG_INTERRUPTED) break;
                                if (mFlagAuthorizationError) break;
                                if (mFlagDeviceNoOnline) break;

                                oFolderTemp = (File) mDrive.files().get(child.getId()).execute();
                                if (!oFolderTemp.getLabels().getTrashed())
                                {
                                    processFolderDateVR(oFolderTemp, lDirDict, true);
                                }
                            }
                            request.setPageToken(children.getNextPageToken());
                        } catch (HttpResponseException e) {
                            e.printStackTrace();
                            log.error("", e);
                            handleHttpResponseException(e);
                        } catch (IOException e) {
                            mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                            System.out.println("An error occurred: " + e);
                            log.error("", e);
                            // An IOException clears the page token, which ends paging.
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
            // Progress counters restart for this pass, and processing grows by the row count.
            mCountItemSyncProcessing = 0;
            mCountItemSyncProcessed = 0;
            try {
                // Сбросим у всех статус "в обработке"
                {
                    // Rows still at SyncStatus 3 were left by a run that stopped mid-item, and
                    // they go back to 0 before the new selection. The where string carries no
                    // cloud id, so rows of every cloud are reset.
                    String lWhere = String.format("%s = %s", "SyncStatus", 3);
                    ContentValues yV = new ContentValues();
                    ContentValuesHelper.setInt(yV, "SyncStatus", 0);
                    DBContentProviderManager.VoiceRecordsDataCloud.update(getApplicationContext(), yV, lWhere, null);
                }
                // Mode 3 orders by FileLocationReal and the other modes by CaseDateModified, both
                // ascending.
                String orderBy = pActionSync == 3 ? "FileLocationReal asc" : "CaseDateModified asc";
                yRecord = DBContentProviderManager.VoiceRecordsDataCloud.getRawData(getApplicationContext(), getVrWhereSql(pActionSync, pFileLocationReal, pFavorite), orderBy);

                if ((yRecord != null)) {
                    mCountItemSyncProcessing += yRecord.getCount();
                    while (yRecord.moveToNext()){
                        if (FLAG_INTERRUPTED) break;
                        if (mFlagAuthorizationError) break;
                        if (mFlagDeviceNoOnline) break;
                        // ---------- Обработка
                        mCountItemSyncProcessed++;
                        mItemSyncName = VRCHelper.getNameFile(yRecord);
                        // Names already handled by this instance are skipped. addSyncItem in
                        // syncVRItem stores yItemLocal.getName(), so the skip works only while
                        // that name equals VRCHelper.getNameFile. The processed counter is bumped
                        // before this check, so skipped rows still count toward progress.
                        if (mItemsSync.indexOf(VRCHelper.getNameFile(yRecord)) >= 0) continue;
                        // Keep the original ActionSync and ForcedSync. Every failure branch below
                        // writes them back with SyncStatus 0, so the record is selected again on
                        // the next run.
                        int yLastActionSync = CursorHelper.getInt(yRecord, "ActionSync");
                        int yLastForcedSync = CursorHelper.getInt(yRecord, "ForcedSync");
                        // Статус
                        {
                            ContentValues yV = new ContentValues();
                            // Mark the row as in progress (3) and clear ActionSync and ForcedSync
                            // before any cloud work. The reset above turns any 3 left behind by an
                            // unfinished run back into 0.
                            ContentValuesHelper.setInt(yV, "SyncStatus", 3);
                            ContentValuesHelper.setInt(yV, "ActionSync", 0);
                            ContentValuesHelper.setInt(yV, "ForcedSync", 0);
                            DBContentProviderManager.VoiceRecordsDataCloud.update(getApplicationContext(), yV, VRCHelper.getId(yRecord), mIdCloud);
                        }
                        // Интерфейс
                        sendBroadcastChangeVR();

                        // This reads the row as it was queried, the same value as yLastActionSync.
                        // Values 0, 1 and 3 upload or refresh the record, and 2 removes its cloud
                        // folder. Any other value does nothing apart from the broadcasts.
                        switch (CursorHelper.getInt(yRecord, "ActionSync")) {
                            case 0:
                            case 1:
                            case 3:
                                try {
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
                                    // A non-HTTP failure checks connectivity, and when the device
                                    // is offline the flag stops the loop before the next row.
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
                                    String lIdParent = CursorHelper.getString(yRecord, "IdCloudFolderParentFile");
                                    if (!TextUtils.isEmpty(lIdParent))
                                    {
                                        try {
                                            // A 404 whose first error reason is "notFound" means
                                            // the folder is already gone, and that is not treated
                                            // as a failure. Any other error is rethrown so the
                                            // catch blocks restore the saved flags.
                                            trashFile(lIdParent);
                                        } catch (GoogleJsonResponseException e) {
                                            // Отсутствие папки в облаке ошибкой не считаем
                                            if (e.getStatusCode() != 404 || !e.getDetails().getErrors().get(0).getReason().equals("notFound")) throw e;
                                        }
                                    }
                                    // FileLocationReal decides what happens locally after the
                                    // cloud folder is trashed. With 0 only the status is cleared.
                                    // With 1 the database record is removed when the audio file is
                                    // gone, and otherwise the location is set to 0. With 2 the
                                    // location is set to 0. Any other value writes nothing, so the
                                    // row keeps SyncStatus 3 until the reset at the start of the
                                    // next run.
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
                // The cursor is closed on every exit, including the flag breaks and exceptions.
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


}
