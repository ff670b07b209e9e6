/*
 * Deletes old call and voice-recorder records once their storage period in days has passed,
 * skipping favorites, then posts an optional summary notification and broadcasts a change event
 * for each record type. doWork loads both storage periods from Settings into fields that the
 * clearing methods read, so that load must come first. Each clear queries the matching rows,
 * deletes their audio files, removes rows that existed only on the device, and marks rows that
 * have a cloud copy in the cloud data table. The counts from both record types are summed. A
 * positive total starts Google Drive auto-sync, and when neither period is positive runCleanupWork
 * is called with false.
 */
package com.PelvoVia.General.workers;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.NotificationUtils;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.General.Utils.WorkerUtils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CleanupWorker extends Worker {
    private String TAG = CleanupWorker.class.getSimpleName();

    /**
     * Created anew on each doWork run, so the current settings are read each time; it also
     * supplies the notification switch and the call-record clear type.
     */
    private Settings mSettings;
    /**
     * Storage periods in days. Zero or less means no limit for that type, and its clear method
     * then returns 0 at once.
     */
    private int mStorageDayCR;
    private int mStorageDayVR;

    public CleanupWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Order matters: the fields set here are read by handleActionClearCallRecords and
        // handleActionClearVoiceRecords, which run next.
        mSettings = new Settings(this.getApplicationContext());
        mStorageDayCR = mSettings.getCallRecord().getStorageDayRecords();
        mStorageDayVR = mSettings.getVoiceRecord().getStorageDayRecords();

        // The total counts deleted rows plus updated cloud-data rows, so any change of either kind
        // starts the sync.
        if (handleActionClearCallVoiceRecords() > 0) {
            // если удалили записи - запустим автосинхронизацию с Google Drive
            WorkerUtils.INSTANCE.checkAndRunActionAllAutoSyncGoogleDriveWork(this.getApplicationContext(), true);
        }

        // отключим расписание Worker, если сроки хранения записей не заданы
        updateScheduleDelRecords(mStorageDayCR > 0 || mStorageDayVR > 0);

        Log.d(TAG, "Отключии (общее) расписание запуска сервиса автоудаления записей звонков и диктофона");
        // Success is returned whatever number of records was removed.
        return Result.success();
    }

    /**
     * Управление фоновым расписанием
     * В случае если настройки указывающие срок хранения записей не указаны - такое расписание не нужно
     * Если указаны - должно работать
     *
     * @param CRorVR - указание значений по которым изменяем (false отключаем (если настроечные переменные пустые),
     *               true обычный режим работы расписания )
     */
    private void updateScheduleDelRecords(Boolean CRorVR) {
        // Only the false case acts; true leaves the existing schedule untouched.
        if (!CRorVR)
            WorkerUtils.INSTANCE.runCleanupWork(false);
    }

    /**
     * Процедура очистки записей звонков и диктофона на основании количества дней хранения
     */
    private int handleActionClearCallVoiceRecords() {
        Log.d(TAG, "Запустили процедуру очистки записей звонков и диктофона");

        // получаем количество удаленных записей (PelreLin & VoiceRec)
        int deletedPelreLin = handleActionClearCallRecords();
        // Call records are cleared before voice records, and each sends its own change broadcast.
        int deletedVoiceRec = handleActionClearVoiceRecords();

        // The notification is optional, but the counts are returned to doWork either way.
        if (mSettings.getGeneral().getShowNotifyAutoClearDay()) {
            showNotification(deletedPelreLin, deletedVoiceRec);
        }

        Log.d(TAG, "Закончили процедуру очистки записей звонков и диктофона");
        return deletedPelreLin + deletedVoiceRec;
    }

    private void showNotification(int deletedPelreLin, int deletedVoiceRec) {
        int deletedSum = deletedPelreLin + deletedVoiceRec;

        // Nothing is shown when neither clear removed or updated anything.
        if (deletedSum <= 0) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this.getApplicationContext(),
                NotificationUtils.INSTANCE.getChannelId(this.getApplicationContext()));

        builder.setAutoCancel(true);
        Intent intent = this.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(this.getApplicationContext().getPackageName());
        // Tapping opens the app's launch activity. Request code 0 with FLAG_UPDATE_CURRENT makes
        // every run reuse the same PendingIntent and refresh its extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // On Lollipop and later a different small icon and the primary colour are set; older
        // versions get only the two icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.ic_stat_notify_rec_ok_large))
                    .setSmallIcon(R.drawable.ic_stat_notify_rec_ok_small_5)
                    .setColor(this.getApplicationContext().getResources().getColor(R.color.clr_primary));
        } else {
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.ic_stat_notify_rec_ok_large))
                    .setSmallIcon(R.drawable.ic_stat_notify_rec_ok_small);
        }
        builder.setContentTitle(this.getApplicationContext().getString(R.string.notify_title_AutoClearVal, deletedSum))
                .setContentIntent(pendingIntent);

        String msgContent = "";
        // Exactly one text is chosen. When both types lost records it shows the combined total;
        // otherwise it shows the count of the one type that did. For example, 3 calls and 0 voice
        // records give the call-record message with 3.
        if ((deletedPelreLin > 0) & (deletedVoiceRec > 0))
            msgContent = this.getApplicationContext().getString(R.string.notify_msg_RecDeleted, deletedSum);
        else if (deletedPelreLin > 0) {
            msgContent = this.getApplicationContext().getString(R.string.notify_msg_PelreLinDeleted, deletedPelreLin);
        } else if (deletedVoiceRec > 0) {
            msgContent = this.getApplicationContext().getString(R.string.notify_msg_VoiceRecDeleted, deletedVoiceRec);
        }
        builder.setContentText(msgContent);
        builder.setTicker(msgContent);

        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && (deletedPelreLin > 0) & (deletedVoiceRec > 0)) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(this.getApplicationContext().getString(R.string.notify_title_AutoClearVal, deletedSum));
            if (deletedPelreLin > 0) {
                inboxStyle.addLine(this.getApplicationContext().getString(R.string.notify_msg_PelreLinDeleted, deletedPelreLin));
            }
            if (deletedVoiceRec > 0) {
                inboxStyle.addLine(this.getApplicationContext().getString(R.string.notify_msg_VoiceRecDeleted, deletedVoiceRec));
            }
            builder.setStyle(inboxStyle);
        }

        // The fixed id 5 makes a later run replace the previous cleanup notification instead of
        // adding another.
        Utils.getNotificationManager(this.getApplicationContext()).notify(5, builder.build());
    }

    private int handleActionClearCallRecords() {
        Log.d(TAG, "Запустили процедуру очистки записей звонков");

        // On this early return no change broadcast is sent.
        if (mStorageDayCR <= 0) {
            return 0;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        // The cutoff is today's date moved back by the storage period; with 30 days it is the date
        // 30 days ago, formatted as yyyy-MM-dd.
        calendar.add(Calendar.DAY_OF_MONTH, -mStorageDayCR);

        String sqlNeedDel;
        // The %s slots receive %Y, %m and %d, so SQLite's strftime reduces DateTimeRec to a
        // yyyy-MM-dd string. A plain string comparison then orders dates correctly because both
        // sides are zero-padded. Records from the cutoff day itself are kept, as are rows with
        // Favorite set.
        sqlNeedDel = String.format("strftime('%s-%s-%s', %s) < \"%s\" and %s = 0", "%Y", "%m", "%d",
                "DateTimeRec", sdf.format(calendar.getTime()), "Favorite");

        StringBuilder strBuilder = new StringBuilder(sqlNeedDel);

        Cursor cursorDelRecords = null;
        int result = 0;
        // The clear-type preference decides whether matching records are cleared everywhere, only
        // from the device or only from the cloud.
        String newPrefValue = mSettings.getCallRecord().getCRAutoClearType();
        // 0 - все записи, 1 - только на устройстве, 2 - только в облаке
        int AutoClearType = 0;
        // A value that is not the "all" key becomes type 2 at first. The device key turns it into
        // 1, the cloud key keeps 2, and any other value falls back to 0, the same as "all".
        if (!newPrefValue.equals(this.getApplicationContext().getString(R.string.pref_CRAutoClearType_all_k).trim())) {
            AutoClearType = 2;
            if (newPrefValue.equals(this.getApplicationContext().getString(R.string.pref_CRAutoClearType_only_device_k).trim())) {
                // Device-only mode drops rows whose FileLocationReal is 1 from the query.
                strBuilder.append(" and ").append("FileLocationReal").append(" != ").append(1);
                AutoClearType = 1;
            } else if (newPrefValue.equals(this.getApplicationContext().getString(R.string.pref_CRAutoClearType_only_cloud_k).trim())) {
                // Cloud-only mode drops rows whose FileLocationReal is 0, which are the rows
                // executeCRDelFiles would treat as local-only.
                strBuilder.append(" and ").append("FileLocationReal").append(" != ").append(0);
            } else {
                AutoClearType = 0;
            }
        }

        try {
            cursorDelRecords = DBContentProviderManager.CallRecords.getRawData(this.getApplicationContext(), strBuilder.toString(), null);

            // Types 0 and 1 delete files and split the ids. Type 2 touches no files and only
            // updates cloud rows.
            switch (AutoClearType) {
                case 0:
                case 1:
                    // Index 0 holds the ids to delete from the call-record table; index 1 holds
                    // the ids whose cloud rows are updated.
                    List<ArrayList<Integer>> listDeleted = executeCRDelFiles(cursorDelRecords);
                    ArrayList<Integer> delOnlyLocalFile;
                    ArrayList<Integer> delOnlyCloudFile;
                    delOnlyLocalFile = listDeleted.get(0);
                    delOnlyCloudFile = listDeleted.get(1);

                    // обработка сразу всех позиций для физического хранилища
                    int local_count = handleCROnlyLocal(delOnlyLocalFile);

                    // обработка сразу всех позиций из облака
                    int cloud_count = handleCRCloud(delOnlyCloudFile,
                            AutoClearType == 0, true);

                    // The result adds deleted call rows to updated cloud-data rows, so it can
                    // differ from the number of records matched.
                    result = local_count + cloud_count;
                    break;
                case 2:
                    // обработка сразу всех позиций из облака
                    ArrayList<Integer> idRecords = new ArrayList<>();
                    // Every matched row is taken here, whatever its FileLocationReal.
                    while (cursorDelRecords.moveToNext()) {
                        idRecords.add(CRCHelper.getId(cursorDelRecords));
                    }
                    // Only ActionSync 2 is written; FileLocationReal keeps its value.
                    result = handleCRCloud(idRecords, true, false);
                    break;
            }
        } finally {
            // The cursor is closed even when a delete or update throws, and the exception still
            // reaches doWork.
            if (cursorDelRecords != null)
                cursorDelRecords.close();
        }

        Log.d(TAG, String.format("Удалено записей звонков: %s шт.", result));

        Log.d(TAG, "Закончили процедуру очистки записей звонков");
        // Sent on every run past the storage-period check, even when nothing was removed.
        sendBroadcastChangeCallRecords();

        return result;
    }

    private void sendBroadcastChangeCallRecords() {
        Intent intent = new Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_CALL_RECORDS");
        this.getApplicationContext().sendBroadcast(intent);
    }

    private void sendBroadcastChangeVoiceRecords() {
        Intent intent = new Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_VOICE_RECORDS");
        this.getApplicationContext().sendBroadcast(intent);
    }

    private int handleActionClearVoiceRecords() {
        Log.d(TAG, "Запустили процедуру очистки записей диктофона");

        // Same early return as for calls, also without a broadcast.
        if (mStorageDayVR <= 0) {
            return 0;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -mStorageDayVR);

        String sqlNeedDel;
        sqlNeedDel = String.format("strftime('%s-%s-%s', %s) < \"%s\" and %s = 0", "%Y", "%m", "%d",
                "DateTimeRec", sdf.format(calendar.getTime()), "Favorite");

        StringBuilder strBuilder = new StringBuilder(sqlNeedDel);

        Cursor cursorDelRecords = null;
        int result = 0;
        // для записей диктофона всегда очищаются все записи
        String newPrefValue = getApplicationContext().getString(R.string.pref_CRAutoClearType_all_k).trim();
        // 0 - все записи, 1 - только на устройстве, 2 - только в облаке
        int AutoClearType = 0;
        if (!newPrefValue.equals(this.getApplicationContext().getString(R.string.pref_CRAutoClearType_all_k).trim())) {
            AutoClearType = 2;
            if (newPrefValue.equals(this.getApplicationContext().getString(R.string.pref_CRAutoClearType_only_device_k).trim())) {
                strBuilder.append(" and ").append("FileLocationReal").append(" != ").append(1);
                AutoClearType = 1;
            } else if (newPrefValue.equals(this.getApplicationContext().getString(R.string.pref_CRAutoClearType_only_cloud_k).trim())) {
                strBuilder.append(" and ").append("FileLocationReal").append(" != ").append(0);
            } else {
                AutoClearType = 0;
            }
        }

        try {
            // The same date and favorite filter as for calls, run against the voice-record table.
            cursorDelRecords = DBContentProviderManager.VoiceRecords.getRawData(this.getApplicationContext(), strBuilder.toString(), null);

            switch (AutoClearType) {
                case 0:
                case 1:
                    // executeVRDelFiles splits the ids the same way executeCRDelFiles does: index
                    // 0 for table deletion, index 1 for cloud updates.
                    List<ArrayList<Integer>> listDeleted = executeVRDelFiles(cursorDelRecords);
                    ArrayList<Integer> delOnlyLocalFile;
                    ArrayList<Integer> delOnlyCloudFile;
                    delOnlyLocalFile = listDeleted.get(0);
                    delOnlyCloudFile = listDeleted.get(1);

                    // обработка сразу всех позиций для физического хранилища
                    int local_count = handleVROnlyLocal(delOnlyLocalFile);

                    // обработка сразу всех позиций из облака
                    int cloud_count = handleVRCloud(delOnlyCloudFile,
                            AutoClearType == 0, true);

                    result = local_count + cloud_count;
                    break;
                case 2:
                    // обработка сразу всех позиций из облака
                    ArrayList<Integer> idRecords = new ArrayList<>();
                    // Every matched id is collected without touching files.
                    while (cursorDelRecords.moveToNext()) {
                        idRecords.add(VRCHelper.getId(cursorDelRecords));
                    }
                    result = handleVRCloud(idRecords, true, false);
                    break;
            }
        } finally {
            if (cursorDelRecords != null)
                cursorDelRecords.close();
        }

        Log.d(TAG, String.format("Удалено записей диктофона: %s шт.", result));

        Log.d(TAG, "Закончили процедуру очистки записей диктофона");
        // Lets listeners refresh their voice-record views after the table or the cloud rows
        // changed.
        sendBroadcastChangeVoiceRecords();
        return result;
    }

    /**
     * Удаляем файлы указанных в курсоре записей звонков
     * ( возвращаемый результат: [0] - ID записей с FileLocationReal = 0,
     * [1] - ID записей с FileLocationReal = 1 или 2 )
     *
     * @param cursorCR - курсор запрос записей, для которых выполнить удаление
     * @return два списка ID записей
     */
    public List<ArrayList<Integer>> executeCRDelFiles(@NonNull Cursor cursorCR) {
        ArrayList<Integer> delOnlyLocalFile = new ArrayList<>();
        ArrayList<Integer> delOnlyCloudFile = new ArrayList<>();
        // For each row, an existing file must be deleted successfully before its id is classified.
        // If the delete fails, the id goes into neither list, so its row stays untouched. A
        // missing file is classified as if it had been deleted.
        while (cursorCR.moveToNext()) {
            File oldFile = new File(CRCHelper.getPathFile(cursorCR));
            if (oldFile.exists()) {
                if (oldFile.delete()) {
                    // FileLocationReal 0 sends the id to table deletion, and 1 or 2 sends it to
                    // the cloud update; any other value is dropped. For example, rows (id 7, 0)
                    // and (id 8, 2) give [[7], [8]].
                    switch (CursorHelper.getInt(cursorCR, "FileLocationReal")) {
                        case 0:
                            delOnlyLocalFile.add(CRCHelper.getId(cursorCR));
                            break;
                        case 1:
                        case 2:
                            delOnlyCloudFile.add(CRCHelper.getId(cursorCR));
                            break;
                    }
                }
            } else {
                switch (CursorHelper.getInt(cursorCR, "FileLocationReal")) {
                    case 0:
                        delOnlyLocalFile.add(CRCHelper.getId(cursorCR));
                        break;
                    case 1:
                    case 2:
                        delOnlyCloudFile.add(CRCHelper.getId(cursorCR));
                        break;
                }
            }
        }
        // The order is fixed because callers read index 0 as local and index 1 as cloud.
        List<ArrayList<Integer>> result = new ArrayList<>();
        result.add(delOnlyLocalFile);
        result.add(delOnlyCloudFile);
        return result;
    }

    /**
     * Удаляем из БД записи звонков
     *
     * @param delOnlyLocalFile - список ID записей, которые надо удалить
     * @return - количество удаленных записей
     */
    private int handleCROnlyLocal(@NonNull ArrayList<Integer> delOnlyLocalFile) {
        int result = 0;
        // An empty list makes no provider call and returns 0.
        if (delOnlyLocalFile.size() > 0) {
            // genSectionIn builds the condition over _id; an empty result skips the delete.
            String sqlGenInValue = Utils.genSectionIn("_id", delOnlyLocalFile);
            if (!TextUtils.isEmpty(sqlGenInValue)) {
                // The row count returned by the provider's delete is what the caller adds to its
                // total.
                result += DBContentProviderManager.CallRecords.deleteRecord(this.getApplicationContext(), sqlGenInValue, null);
            }
        }
        return result;
    }

    /**
     * Обновляем облачные данные записей звонков
     *
     * @param delOnlyCloudFile - список ID записей
     * @param isSyncAction     - установить ActionSync = 2
     * @param isLocationFile   - установить FileLocationReal = 1
     * @return - количество обновленных записей
     */
    private int handleCRCloud(@NonNull ArrayList<Integer> delOnlyCloudFile, boolean isSyncAction, boolean isLocationFile) {
        int result = 0;
        // An empty list returns 0 without touching the cloud table.
        if (delOnlyCloudFile.size() > 0) {
            ContentValues values = new ContentValues();
            // The flags choose which columns go into the update, and every call in this class sets
            // at least one of them.
            if (isLocationFile)
                ContentValuesHelper.setInt(values, "FileLocationReal", 1);
            if (isSyncAction)
                ContentValuesHelper.setInt(values, "ActionSync", 2);

            // Cloud rows are matched by Fk_id_record, the call-record id, not by their own _id.
            String sqlGenInValue = Utils.genSectionIn("Fk_id_record", delOnlyCloudFile);
            if (!TextUtils.isEmpty(sqlGenInValue)) {
                result += DBContentProviderManager.CallRecordsDataCloud.update(this.getApplicationContext(), values, sqlGenInValue, null);
            }
        }
        return result;
    }

    /**
     * Удаляем файлы указанных в курсоре записей диктофона
     * ( возвращаемый результат: [0] - ID записей с FileLocationReal = 0,
     * [1] - ID записей с FileLocationReal = 1 или 2 )
     *
     * @param cursorVR - курсор запрос записей, для которых выполнить удаление
     * @return два списка ID записей
     */
    public List<ArrayList<Integer>> executeVRDelFiles(@NonNull Cursor cursorVR) {
        ArrayList<Integer> delOnlyLocalFile = new ArrayList<>();
        ArrayList<Integer> delOnlyCloudFile = new ArrayList<>();
        // Same per-row rule as executeCRDelFiles: a failed delete of an existing file leaves the
        // id out of both lists.
        while (cursorVR.moveToNext()) {
            File oldFile = new File(VRCHelper.getPathFile(cursorVR));
            if (oldFile.exists()) {
                if (oldFile.delete()) {
                    // FileLocationReal 0 means table deletion, 1 or 2 means cloud update, and
                    // other values are skipped.
                    switch (CursorHelper.getInt(cursorVR, "FileLocationReal")) {
                        case 0:
                            delOnlyLocalFile.add(VRCHelper.getId(cursorVR));
                            break;
                        case 1:
                        case 2:
                            delOnlyCloudFile.add(VRCHelper.getId(cursorVR));
                            break;
                    }
                }
            } else {
                switch (CursorHelper.getInt(cursorVR, "FileLocationReal")) {
                    case 0:
                        delOnlyLocalFile.add(VRCHelper.getId(cursorVR));
                        break;
                    case 1:
                    case 2:
                        delOnlyCloudFile.add(VRCHelper.getId(cursorVR));
                        break;
                }
            }
        }
        List<ArrayList<Integer>> result = new ArrayList<>();
        result.add(delOnlyLocalFile);
        result.add(delOnlyCloudFile);
        return result;
    }

    /**
     * Удаляем из БД записи диктофона
     *
     * @param delOnlyLocalFile - список ID записей, которые надо удалить
     * @return - количество удаленных записей
     */
    private int handleVROnlyLocal(@NonNull ArrayList<Integer> delOnlyLocalFile) {
        int result = 0;
        if (delOnlyLocalFile.size() > 0) {
            // genSectionIn builds the _id condition; an empty result skips the delete and keeps
            // the count at 0.
            String sqlGenInValue = Utils.genSectionIn("_id", delOnlyLocalFile);
            if (!TextUtils.isEmpty(sqlGenInValue)) {
                result += DBContentProviderManager.VoiceRecords.deleteRecord(this.getApplicationContext(), sqlGenInValue, null);
            }
        }
        return result;
    }

    /**
     * Обновляем облачные данные записей диктофона
     *
     * @param delOnlyCloudFile - список ID записей
     * @param isSyncAction     - установить ActionSync = 2
     * @param isLocationFile   - установить FileLocationReal = 1
     * @return - количество обновленных записей
     */
    private int handleVRCloud(@NonNull ArrayList<Integer> delOnlyCloudFile, boolean isSyncAction, boolean isLocationFile) {
        int result = 0;
        if (delOnlyCloudFile.size() > 0) {
            ContentValues values = new ContentValues();
            if (isLocationFile)
                ContentValuesHelper.setInt(values, "FileLocationReal", 1);
            if (isSyncAction)
                ContentValuesHelper.setInt(values, "ActionSync", 2);

            // The voice cloud rows are matched by Fk_id_record, the voice-record id.
            String sqlGenInValue = Utils.genSectionIn("Fk_id_record", delOnlyCloudFile);
            if (!TextUtils.isEmpty(sqlGenInValue)) {
                result += DBContentProviderManager.VoiceRecordsDataCloud.update(this.getApplicationContext(), values, sqlGenInValue, null);
            }
        }
        return result;
    }

}
