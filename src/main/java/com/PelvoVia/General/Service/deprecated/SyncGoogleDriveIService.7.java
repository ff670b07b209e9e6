package com.PelvoVia.General.Service.deprecated;

import android.app.IntentService;
import android.text.TextUtils;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.InputStreamContent;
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
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>Intent-сервис для выполнения синхронизации файлов с Google Drive</h1>
 *
 */
public class SyncGoogleDriveIService extends IntentService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, MediaHttpUploaderProgressListener {

    /**
     * Static and volatile so a stop request made on another thread is seen by the worker thread
     * and by FileUploadProgressListener. It is shared by every instance of the service.
     */
    private static volatile boolean FLAG_INTERRUPTED;

    private com.PelvoVia.General.Settings mSettings;

    /**
     * Once set, these flags stop the loops in processListFiles and getFilesInFolder.
     */
    private boolean mFlagAuthorizationError = false, mFlagDeviceNoOnline = false;

    private com.google.api.services.drive.Drive mDrive;
    /**
     * Holds the content of the most recent insertFile upload.
     */
    private InputStreamContent mInStreamFileUpload;

    /**
     * Titles that processListFiles checks against before calling syncCRItem.
     */
    private ArrayList<String> mItemsSync = new ArrayList<String>();

    private Logger log = LoggerFactory.getLogger("SyncGoogleDriveIService");

    /**
     * Writes the current preferences as key/value pairs into file. Each key is taken from a string
     * resource, so it matches the key the preference is stored under.
     */
    private void generateTempFileSettings(java.io.File file) throws IOException, FileNotFoundException {
        Settings serializer;
        BufferedOutputStream out = null;
        try {
            // If the FileOutputStream constructor throws, out stays null and the finally block
            // closes nothing.
            out = new BufferedOutputStream(new FileOutputStream(file));

            serializer = new Settings();
            serializer.start(out);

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

            // stop() must run before the flush and close in finally, so that the serializer's
            // trailing output reaches the file.
            serializer.stop();

        } finally {
            // The stream is flushed and closed in finally even when a setValue call throws.
            if (out != null) {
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
        // The same string is used both as the Drive title and as the local path read below. A path
        // containing directories therefore becomes the title exactly as given.
        body.setTitle(filename);
        body.setMimeType(mimeType);

        // помещаем файл в нужную папку
        if (!TextUtils.isEmpty(folderId))
            body.setParents(Arrays.asList(new ParentReference().setId(folderId)));

        // загружаем файл
        java.io.File fileContent = new java.io.File(filename);
        FileContent mediaContent = new FileContent(mimeType, fileContent);

        try {
            // Here an IOException returns null rather than propagating, so callers must check for
            // null.
            File file = mDrive.files().insert(body, mediaContent).execute();
            return file;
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
        File file = null;
        // This starts as true so that an empty fileId, or a 404 on get, falls through to the
        // search by name.
        boolean flagTrashed = true;
        if (!TextUtils.isEmpty(fileId)) {
            try {
                file = mDrive.files().get(fileId).execute();
                // A file found by id but sitting in the trash is treated as missing, and the
                // search by name runs instead.
                flagTrashed = file.getLabels().getTrashed();
            } catch (GoogleJsonResponseException e) {
                e.printStackTrace();
                log.error("", e);
                // File not found
                if (e.getStatusCode() != 404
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
        // The filename is searched first. fullPath is used only when filename is empty, and either
        // one is matched against the Drive title.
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
        // Titles must match exactly, and folders and trashed items are excluded. If several files
        // share the title, only the first non-trashed one is returned.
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
                if (e.getStatusCode() != 404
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
        // With no root, the search covers the whole Drive. With a root id, it covers only the
        // direct children of that folder.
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
        // Only the first page of list results is checked; no page token is followed.
        FileList result = mDrive.files().list().setQ(query).execute();
        if (result != null) {
            List<File> files = result.getItems();
            if (files != null) {
                int len = files.size();
                for (int i = 0; i < len; i++) {
                    file = files.get(i);
                    // The trashed label is checked again on each result, even though the query
                    // already excludes trashed items.
                    if (!file.getLabels().getTrashed())
                        return file;
                }
            }
        }
        return null;
    }

    /**
     * This class is static, so it cannot see instance fields and reads the static FLAG_INTERRUPTED
     * instead. Closing the stream makes the uploader's next read fail, so insert.execute() throws
     * IOException and the upload ends.
     */
    private static class FileUploadProgressListener implements MediaHttpUploaderProgressListener {

        private InputStreamContent mInputStream;

        public FileUploadProgressListener(InputStreamContent inputStream) {
            mInputStream = inputStream;
        }

        @Override
        public void progressChanged(MediaHttpUploader uploader) throws IOException {
            // The switch has only a default branch, so the interrupt check runs on every progress
            // callback, whatever the upload state.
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
        File file = null;
        java.io.File fileSrc = new java.io.File(filePath);
        long sizeFileSrc = fileSrc.length();
        // getName drops the directories. For example, "/sdcard/rec/a.amr" gives "a.amr".
        String fileTitle = FilenameUtils.getName(filePath);

        // ищем файл по идентификатору fileId, затем по fileIdNew и по текущему имени
        if (!TextUtils.isEmpty(fileId)) {
            try {
                file = mDrive.files().get(fileId).execute();
            } catch (GoogleJsonResponseException e) {
                e.printStackTrace();
                log.error("", e);
                // File not found
                if (e.getStatusCode() != 404
                        || !e.getDetails().getErrors().get(0).getReason().equals("notFound"))
                    throw e;
            }
        }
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
            // Content is re-uploaded only when the byte size differs. A local file changed at the
            // same length is not uploaded again.
            boolean flagUpdateContent = sizeFileSrc != file.getFileSize();
            boolean flagUpdateTitle = !fileSrc.getName().equals(file.getTitle());

            if (flagUpdateContent || flagUpdateTitle) {
                file.setTitle(fileTitle);
                // A rename alone passes a null source, so only metadata is sent and the content on
                // Drive stays as it is.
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
        File file = new File();
        file.setTitle(title);
        file.setMimeType(mimeType);

        // помещаем файл в нужную папку
        List<ParentReference> parentReference = new ArrayList<ParentReference>();
        // folderId must not be null. Each id becomes one parent, so the file appears in every
        // listed folder.
        for (String id : folderId)
            parentReference.add(new ParentReference().setId(id));
        file.setParents(parentReference);

        // выбираем файл
        InputStreamContent mediaContent = new InputStreamContent(mimeType, in);

        Drive.Files.Insert insert = mDrive.files().insert(file, mediaContent);
        MediaHttpUploader uploader = insert.getMediaHttpUploader();
        // 262144 bytes is 256 KiB, the unit MediaHttpUploader requires chunk sizes to be a
        // multiple of. With direct upload enabled, the whole content goes in one request, so this
        // size does not split the data.
        uploader.setChunkSize(262144);
        uploader.setDirectUploadEnabled(true);
        // запоминаем для выполнения прерывания
        mInStreamFileUpload = mediaContent;

        // настраиваем загрузку
        uploader.setProgressListener(new FileUploadProgressListener(mediaContent));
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
        if (in != null) {
            // The new content is typed with the mime type already recorded on the Drive file.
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
        // This moves the file to the trash rather than deleting it permanently, so it can still be
        // restored from Drive.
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
        if (folder == null) {
            // With an empty id and queryIfFolder set, the folder is searched by name under
            // rootFolder once more before a new one is created.
            return getOrCreateFolder("", folderName, rootFolder, true);
        } else {
            // если новое имя папки не совпадает с текущим, выполним обновление папки
            if (!folderName.equals(folder.getTitle())) {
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
            // When queryIfFolder is false, there is no search and a new folder is always created,
            // even if one with the same name exists.
            File folder = findFolder(folderId, folderName, rootFolder);
            if (folder != null)
                return folder;
        }

        File folder = new File();
        folder.setTitle(folderName);
        folder.setMimeType("application/vnd.google-apps.folder");

        // помещаем папку в указанную верхнюю папку
        if (!TextUtils.isEmpty(rootFolder))
            folder.setParents(Arrays.asList(new ParentReference().setId(rootFolder)));

        // Without rootFolder, no parent is set and the folder is created in the Drive root.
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
        // HashMap values come in no fixed order. The flags are checked before each item, so an
        // item already started always runs to the end.
        for (File[] cr : storage.values()) {
            // прерываем поиск, если:
            // - удалось отключить службу
            // - произошла ошибка авторизации
            // - устройство отключено от сети
            if (FLAG_INTERRUPTED || mFlagAuthorizationError || mFlagDeviceNoOnline)
                break;

            try {
                // Index 0 holds the audio file and index 1 the metadata file, and either may be
                // null. Entries without an audio file are skipped.
                File fileAudio = cr[0], fileMetaData = cr[1];
                if (fileAudio != null) {
                    // если файл не был ранее закачан, добавляем для него файл на диск
                    if (mItemsSync.indexOf(fileAudio.getTitle()) < 1)
                        syncCRItem(storageSrc, fileAudio, fileMetaData, folderId, pathFolder, isCR);
                }
            } catch (HttpResponseException e) {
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
        try {
            // The root list request is built outside the loop, and only its page token changes
            // between iterations.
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

                        // A ChildReference carries only an id, so each child needs its own get to
                        // read its title, mime type and trashed label. That is one extra request
                        // per child.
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
                } catch (IOException e) {
                    // если отключено сетевое подключение
                    mFlagDeviceNoOnline = !Utils.isDeviceOnline(getApplicationContext());
                    System.out.println("An error occurred: " + e);
                    log.error("", e);
                    // A null token ends the paging loop after an I/O error instead of retrying the
                    // same page.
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
        // Audio and metadata files are paired by base name. For example, "call_1.amr" and
        // "call_1.xml" both go under the key "call_1". A later file with the same base name and
        // kind replaces the earlier one in its slot.
        String fileTitle = FilenameUtils.getBaseName(file.getTitle());
        File[] files = storage.get(fileTitle);
        if (files == null)
            files = new File[2];
        // The mime type decides the slot: "audio" goes to index 0 and "xml" to index 1. Any other
        // type still creates an entry whose slots stay null.
        if (file.getMimeType().contains("audio"))
            files[0] = file;
        else if (file.getMimeType().contains("xml"))
            files[1] = file;
        // The put is needed for a newly created array. For an existing array it stores the same
        // reference again.
        storage.put(fileTitle, files);
    }
}
