package com.PelvoVia.General.Service.deprecated;

import android.app.IntentService;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.PelvoVia.CallRecorder.DataModel.CRCCHelper;
import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.VoiceRecorder.DataModel.VRCCHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Syncs call and voice recordings between the device, the local database and Google Drive. Each
 * record folder on Drive holds an audio file and an optional XML file.
 */
public class SyncGoogleDriveIService extends IntentService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MediaHttpUploaderProgressListener {

    /**
     * This flag is static and volatile so the worker thread sees a stop request set from another
     * thread. The download listener and the folder loops both check it.
     */
    private static volatile boolean FLAG_INTERRUPTED;

    private Drive mDrive;
    private com.PelvoVia.General.Settings mSettings;
    private int mIdCloud;

    private String mItemSyncName = "";
    private boolean mCloudConnected = false;
    /**
     * This parses the local "CaseDateModified" strings using the default locale and time zone.
     * SimpleDateFormat is not thread-safe, so this instance must stay confined to the worker
     * thread.
     */
    private SimpleDateFormat mDtfInternet = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String mDriveIdRootFolderApp;       // Корневая папка приложения на Google Drive
    private String mDriveIdRootFolderDrive;     // Корневая папка Google Drive
    private boolean mFlagAuthorizationError = false;
    private OutputStream mOutStreamFileDownload;
    private boolean mFlagDeviceNoOnline = false;

    private ArrayList<String> mItemsSync = new ArrayList<>();
    private Logger log = LoggerFactory.getLogger("SyncGoogleDriveIService");

    /**
     * Класс описывает обработчик прогресса загрузки файла
     */
    private static class FileDownloadProgressListener implements MediaHttpDownloaderProgressListener {

        private OutputStream mOutputStream;

        public FileDownloadProgressListener(OutputStream os) {
            mOutputStream = os;
        }

        @Override
        public void progressChanged(MediaHttpDownloader downloader) throws IOException {
            switch (downloader.getDownloadState()) {
                case MEDIA_NOT_STARTED:
                    break;
                case MEDIA_IN_PROGRESS:
                    break;
                case MEDIA_COMPLETE:
                    break;
            }
            // При прерывании закрываем поток, чтобы остановить загрузку
            if (FLAG_INTERRUPTED) {
                mOutputStream.close();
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

        // There are at most two attempts. The first reuses the stored token if it is non-empty.
        // The second (i == 1) always requests a fresh one. With an empty stored token, both
        // attempts request a new token.
        for (int i = 0; i < 2; i++) {
            log.trace("Попытка подключения №{}", i+1);
            String token = "";

            if (!TextUtils.isEmpty(gToken) && i != 1) {
                token = gToken;
                log.trace("Взяли старый токен");
            } else {
                // Получаем маркер авторизации
                try {
                    // A new token is saved to the AccountsCloud row mIdCloud so later runs can
                    // reuse it. Any failure to obtain a token ends the method with false, with no
                    // second attempt.
                    token = GoogleAuthUtil.getToken(
                            getApplicationContext(), pEmail,
                            "oauth2:https://www.googleapis.com/auth/drive");
                    ContentValues values = new ContentValues();
                    ContentValuesHelper.setString(values, "Token", token);
                    DBContentProviderManager.AccountsCloud.update(getApplicationContext(), values, mIdCloud);
                    log.trace("Получили новый токен");
                } catch (IOException e) {
                    e.printStackTrace();
                    log.error("", e);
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
            mDrive = new Drive.Builder(transport, jsonFactory, cred).build();

            // The check also fills mDriveIdRootFolderDrive as a side effect. mCloudConnected is
            // set only on success.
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
            // This is a cheap authenticated call. A rejected token surfaces here as an
            // IOException.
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
        try {
            // The resolved folder id is stored both in the field and in settings. If nothing is
            // returned, both keep their previous values.
            File file = getOrCreateFolder(mSettings.getGDIdFolderRoot(), "CVRecorder", mDriveIdRootFolderApp, true);
            if (file != null) {
                mDriveIdRootFolderApp = file.getId();
                mSettings.setGDIdFolderRoot(mDriveIdRootFolderApp);
            }
        } catch (HttpResponseException e) {
            e.printStackTrace();
            log.error("", e);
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
            // Each pass requests one page of children. The loop ends on an empty or null next-page
            // token. An IOException clears the token to stop paging.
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
                                processFolderVR(subFolder, pathAppFolder, isForce);
                            }
                        }  catch (HttpResponseException e) {
                            e.printStackTrace();
                            log.error("", e);
                            handleHttpResponseException(e);
                        } catch (IOException e) {
                            // This flag is raised only when the device is really offline. It then
                            // stops processing of the remaining children.
                            mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                            e.printStackTrace();
                            log.error("", e);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            log.error("", e);
                        }
                        // A broadcast is sent after every child, including trashed ones and ones
                        // that failed.
                        sendBroadcastChangeVR();
                    }
                    // The break only leaves the for loop. Later pages are still requested, but
                    // each one stops at its first child.
                    request.setPageToken(children.getNextPageToken());
                } catch (HttpResponseException e) {
                    e.printStackTrace();
                    log.error("", e);
                    handleHttpResponseException(e);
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
     * Обработка папки Даты записи разговора  <br>
     * Для каждой подпапки выполняется обработка папки записи
     */
    private void processFolderDate(File folderDate, int idAccCloud, String pathAppFolder, boolean isForce) {
        try {
            // Same paging and stop rules as processFolderDateVR, but call records are handled and
            // call-record broadcasts are sent.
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
                                processFolderRecord(subFolder, idAccCloud, pathAppFolder, isForce);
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
                        sendBroadcastChangeCR();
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
        // Recorded so progress can show the record being handled.
        mItemSyncName = fRecord.getTitle();
        File fAudio = null;
        File fXML = null;
        // Экранируем имя для строки запроса
        String title = fRecord.getTitle().replace("\\", "\\\\").replace("'", "\\'");
        // Only children whose full text contains the folder title and that are not trashed are
        // returned. Each item's trashed label is still checked again below.
        String query = String.format("fullText contains '%s' and trashed = false", title);
        Drive.Children.List request = mDrive.children().list(fRecord.getId()).setQ(query);
        do {
            try {
                ChildList children = request.execute();
                for (ChildReference child : children.getItems()) {
                    File subItem = mDrive.files().get(child.getId()).execute();
                    if (!subItem.getLabels().getTrashed()) {
                        // The audio match is tested first, so a MIME type containing both words
                        // counts as audio. If several files match, the last one listed wins.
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
            } catch (IOException e) {
                System.out.println("An error occurred: " + e);
                log.error("", e);
                request.setPageToken(null);
            }
        } while (request.getPageToken() != null
                && request.getPageToken().length() > 0);

        // A record is synced only when an audio file exists. fXML may be null.
        if (fAudio != null) {
            if (mItemsSync.indexOf(fAudio.getTitle()) < 1) {
                syncVRItem(fRecord, fAudio, fXML, pathAppFolder, isForce);
            }
        }
    }

    /**
     * Разбираем (парсим) папку записи разговора
     */
    private void processFolderRecord(File fRecord, int idAccCloud, String pathAppFolder, boolean isForce)
            throws IOException, ParseException {
        // Same lookup rules as processFolderVR, for a call-record folder.
        mItemSyncName = fRecord.getTitle();
        File fAudio = null;
        File fXML = null;
        // Экранируем имя для строки запроса
        String title = fRecord.getTitle().replace("\\", "\\\\").replace("'", "\\'");
        String query = String.format("fullText contains '%s' and trashed = false", title);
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
            } catch (IOException e) {
                System.out.println("An error occurred: " + e);
                log.error("", e);
                request.setPageToken(null);
            }
        } while (request.getPageToken() != null
                && request.getPageToken().length() > 0);

        if (fAudio != null) {
            if (mItemsSync.indexOf(fAudio.getTitle()) < 1) {
                syncCRItem(fRecord, fAudio, fXML, idAccCloud, pathAppFolder, isForce);
            }
        }
    }

    /**
     * Загрузка файла из Google Drive на локальный диск по идентификатору файла
     * Downloading File
     */
    private void downloadFile(File file, java.io.File fileOut) throws IOException {
        // Nothing is downloaded when the download URL is null or empty. fileOut is left as the
        // caller created it.
        if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
            Drive.Files.Get request = mDrive.files().get(file.getId());
            MediaHttpDownloader downloader = request.getMediaHttpDownloader();
            // With direct download enabled, the whole file comes in one request. The chunk size
            // matters only if direct download is turned off.
            downloader.setChunkSize(256000);
            downloader.setDirectDownloadEnabled(true);

            OutputStream outStr = new FileOutputStream(fileOut);
            try {
                // Kept so the stream of the running download can be reached outside this method.
                mOutStreamFileDownload = outStr;
                downloader.setProgressListener(new FileDownloadProgressListener(outStr));
                request.executeMediaAndDownloadTo(outStr);
            } finally {
                // The stream is flushed and closed even after a failure or an interruption, so a
                // partly written file can remain.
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
        // Returns null when there is no download URL. Otherwise the caller owns the returned
        // stream and must close it.
        if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
            return mDrive.files().get(file.getId()).executeMediaAsInputStream();
        } else {
            return null;
        }
    }

    private void writeCRInfoToFile(Cursor cDetails, java.io.File fileOut) throws IOException {
        Cursor cMarks = null;
        CRecordInfo record = new CRecordInfo();
        // A stored favorite value of 1 becomes true; any other value becomes false.
        record.setFavorite(CRCHelper.getFavorite(cDetails) == 1);
        record.setDuration(CRCHelper.getDuration(cDetails));
        record.setComment(CRCHelper.getComment(cDetails));
        try {
            cMarks = DBContentProviderManager.CallRecordsComments.getOfCallRecordId(
                    getApplicationContext(), CRCHelper.getId(cDetails));
            while (cMarks.moveToNext()) {
                record.addMark(new CRecordInfo.Mark(CRCCHelper.getTimeMark(cMarks), CRCCHelper.getComment(cMarks)));
            }
        } finally {
            // The marks cursor is closed even if reading a mark throws. The file is written only
            // after that.
            if (cMarks != null) {
                cMarks.close();
            }
        }
        record.writeToFile(fileOut);
    }

    private void writeVRInfoToFile(Cursor cDetails, java.io.File fileOut) throws IOException {
        Cursor cMarks = null;
        VRecordInfo record = new VRecordInfo();
        // A stored favorite value of 1 becomes true; any other value becomes false.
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
        // Accepts "a.mp3" but rejects "", ".", "..", and "dir/a.mp3", because getName() would
        // return only "a.mp3". This keeps a remote title from placing the file outside its folder.
        return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
                && new java.io.File(name).getName().equals(name);
    }

    /**
     * Returns the local audio file as it ends up, either renamed or the original. Drive wins when
     * the record is marked deleted on the phone (ActionSync 3), when the local date is missing or
     * unparseable, or when it is older. The device wins only when its date is strictly later.
     * Equal dates change nothing.
     */
    private java.io.File syncVRAudioFile(Cursor cLocal, java.io.File fAudioLocal, File fAudioGD, File fFolderGD)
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

        if (CursorHelper.getInt(cLocal, "ActionSync") == 3 // удалено на телефоне
                || fDateLocal == null || fDateLocal.before(fDateRemote)) {
            // Данные на GD актуальнее: приводим локальный файл к имени и содержимому файла на GD
            cValues = new ContentValues();
            // If the rename fails, the old file stays as the result and no new name is written to
            // the database.
            if (!fAudioGD.getTitle().equals(fAudioLocal.getName()) && isPlainFileName(fAudioGD.getTitle())) {
                // Переименовываем локальный файл, новые имя и путь сохраняем в БД
                tmpFile = new java.io.File(fAudioLocal.getParent(), fAudioGD.getTitle());
                if (fAudioLocal.renameTo(tmpFile)) {
                    ContentValuesHelper.setString(cValues, "NameFile", tmpFile.getName());
                    ContentValuesHelper.setString(cValues, "PathFile", tmpFile.getPath());
                    result = tmpFile;
                }
            }
            if (isPlainFileName(fAudioGD.getTitle()) && filesHaveDifferences(fAudioGD, result)) {
                // The title is appended directly to the temp directory string, so that string must
                // end with a path separator.
                tmpFile = new java.io.File(mSettings.getOutputDirTemp() + fAudioGD.getTitle());
                try {
                    // A leftover temp file is removed first, so the download starts from an empty
                    // file.
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    tmpFile.createNewFile();
                    downloadFile(fAudioGD, tmpFile);
                    // The local file is replaced only if the downloaded copy matches the Drive
                    // file. The current file is moved to "<name>.old" and the temp file is moved
                    // in. If that move fails, the ".old" file is renamed back.
                    if (!filesHaveDifferences(fAudioGD, tmpFile)) {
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
                    // The temp file is removed on every path. After a successful swap it no longer
                    // exists under that name.
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                }
            }
            // The database is touched only when a rename or a reparse produced values.
            if (cValues.size() > 0) {
                DBContentProviderManager.VoiceRecords.updateRecord(getApplicationContext(), cValues, VRCHelper.getId(cLocal));
            }
        } else if (fDateLocal.after(fDateRemote)) {
            // На локальном диске данные актуальнее, обновляем данные в GD
            boolean flagUpdFolder = false;
            // On Drive, the audio file and its folder are renamed to the local name. The folder
            // update is sent immediately.
            if (!fAudioGD.getTitle().equals(fAudioLocal.getName())) {
                fAudioGD.setTitle(fAudioLocal.getName());
                fFolderGD.setTitle(fAudioLocal.getName());
                updateFolder(fFolderGD);
                flagUpdFolder = true;
            }
            // Content is uploaded only if the local file exists and differs. Otherwise a rename
            // alone is pushed without content. The cast selects the overload taking a
            // java.io.File.
            if (fAudioLocal.exists() && filesHaveDifferences(fAudioGD, fAudioLocal)) {
                updateFile(fAudioGD, fAudioLocal);
            } else if (flagUpdFolder) {
                updateFile(fAudioGD, (java.io.File) null);
            }
        }
        return result;
    }

    /**
     * Same rules as syncVRAudioFile, for call records. The reparse and the database update go to
     * the call-record tables.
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

        if (CursorHelper.getInt(cLocal, "ActionSync") == 3 // удалено на телефоне
                || fDateLocal == null || fDateLocal.before(fDateRemote)) {
            // Данные на GD актуальнее: приводим локальный файл к имени и содержимому файла на GD
            cValues = new ContentValues();
            if (!fAudioGD.getTitle().equals(fAudioLocal.getName()) && isPlainFileName(fAudioGD.getTitle())) {
                // Переименовываем локальный файл, новые имя и путь сохраняем в БД
                tmpFile = new java.io.File(fAudioLocal.getParent(), fAudioGD.getTitle());
                if (fAudioLocal.renameTo(tmpFile)) {
                    ContentValuesHelper.setString(cValues, "NameFile", tmpFile.getName());
                    ContentValuesHelper.setString(cValues, "PathFile", tmpFile.getPath());
                    result = tmpFile;
                }
            }
            if (isPlainFileName(fAudioGD.getTitle()) && filesHaveDifferences(fAudioGD, result)) {
                tmpFile = new java.io.File(mSettings.getOutputDirTemp() + fAudioGD.getTitle());
                try {
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    tmpFile.createNewFile();
                    downloadFile(fAudioGD, tmpFile);
                    if (!filesHaveDifferences(fAudioGD, tmpFile)) {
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
            if (cValues.size() > 0) {
                DBContentProviderManager.CallRecords.updateRecord(getApplicationContext(), cValues, CRCHelper.getId(cLocal));
            }
        } else if (fDateLocal.after(fDateRemote)) {
            // На локальном диске данные актуальнее, обновляем данные в GD
            boolean flagUpdFolder = false;
            if (!fAudioGD.getTitle().equals(fAudioLocal.getName())) {
                fAudioGD.setTitle(fAudioLocal.getName());
                fFolderGD.setTitle(fAudioLocal.getName());
                updateFolder(fFolderGD);
                flagUpdFolder = true;
            }
            if (fAudioLocal.exists() && filesHaveDifferences(fAudioGD, fAudioLocal)) {
                updateFile(fAudioGD, fAudioLocal);
            } else if (flagUpdFolder) {
                updateFile(fAudioGD, (java.io.File) null);
            }
        }
        return result;
    }
}
