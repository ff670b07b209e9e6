/*
 * Deletes call and voice recordings that are older than a configured number of days and not marked
 * favourite, then re-arms its own AlarmManager schedule. An intent action picks the kind of record
 * to clear. onHandleIntent first copies both storage periods from Settings into fields, and the
 * handlers read only those fields. For each kind, a handler selects the old rows through the
 * content provider, deletes the audio files, removes the database rows of records stored only on
 * the device, and updates the cloud-data rows of the rest. The resulting counts drive a
 * notification, a change broadcast and a Drive sync request.
 */
package com.PelvoVia.General.Service.deprecated;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.General.Core.CVRApplication;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As an IntentService, onHandleIntent runs on a single worker thread and handles one queued intent
 * at a time, so the fields below are refilled for each intent and never shared between parallel
 * runs.
 */
public class AutoClearIService extends IntentService {

    /**
     * Each action also identifies an alarm: updateScheduleDelRecords builds one PendingIntent per
     * action, so each action's alarm can be armed or cancelled on its own.
     */
    private static final String ACTION_CLEAR_CALL_VOICE_RECORDS = "com.PelvoVia.General.Service.action.CLEAR_CALL_VOICE_RECORDS";
    private static final String ACTION_CLEAR_CALL_RECORDS = "com.PelvoVia.General.Service.action.CLEAR_CALL_RECORDS";
    private static final String ACTION_CLEAR_VOICE_RECORDS = "com.PelvoVia.General.Service.action.CLEAR_VOICE_RECORDS";

    /**
     * Storage periods in days, refreshed at the start of every onHandleIntent; zero or a negative
     * value turns off both clearing and scheduling for that kind of record.
     */
    private int mStorageDayCR;
    private int mStorageDayVR;
    private Settings mSettings;
    private Logger log = LoggerFactory.getLogger(AutoClearIService.class.getSimpleName());
    private Context mContext;
    private CVRApplication mApp;


    /**
     * The starters only send an intent carrying the action; the clearing and rescheduling happen
     * later in onHandleIntent.
     */
    public static void startActionClearCallVoiceRecords(Context context) {
        Intent intent = new Intent(context, AutoClearIService.class);
        intent.setAction(ACTION_CLEAR_CALL_VOICE_RECORDS);
        Utils.startServiceFromSDK(context, intent);
    }

    public static void startActionClearCallRecords(Context context) {
        Intent intent = new Intent(context, AutoClearIService.class);
        intent.setAction(ACTION_CLEAR_CALL_RECORDS);
        Utils.startServiceFromSDK(context, intent);
    }

    public static void startActionClearVoiceRecords(Context context) {
        Intent intent = new Intent(context, AutoClearIService.class);
        intent.setAction(ACTION_CLEAR_VOICE_RECORDS);
        Utils.startServiceFromSDK(context, intent);
    }

    public AutoClearIService() {
        super("AutoClearIService"); //Это имя воркера, а не этого класса.
        log.debug("Выполнился конструктор AutoClearIService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mSettings = new Settings(getApplicationContext());
        // With redelivery off, an intent that is in progress when the process is killed is dropped
        // rather than replayed; the next alarm starts a new run.
        setIntentRedelivery(false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log.debug("Начало выполнения процедуры onHandleIntent");
        mContext = getApplicationContext();
        mApp = (CVRApplication)getApplication();

        if (intent != null) {
            final String action = intent.getAction();
            int countDel = 0;
            Boolean bUpdateAllSchedule;

            // These reads must come before the handlers, which look only at the fields and return
            // 0 at once when the matching period is not positive.
            mStorageDayCR = mSettings.getCallRecord().getStorageDayRecords();
            mStorageDayVR = mSettings.getVoiceRecord().getStorageDayRecords();

            // The non-short-circuit & evaluates both sides; the flag is true only when both
            // periods are positive, e.g. 30 and 7 give true, 30 and 0 give false.
            bUpdateAllSchedule = mStorageDayCR > 0 & mStorageDayVR > 0;

            log.debug("Действие из намерения: "+action);
            if (ACTION_CLEAR_CALL_VOICE_RECORDS.equals(action)) {
                // The combined handler shows its own notification with both counts, so no
                // notification call follows on this branch.
                countDel = handleActionClearCallVoiceRecords();
            } else if (ACTION_CLEAR_CALL_RECORDS.equals(action)) {
                countDel = handleActionClearCallRecords();
                if (mSettings.getGeneral().getShowNotifyAutoClearDay()) {
                    // The voice count is passed as 0 so the notification reports only deleted call
                    // records.
                    showNotification(countDel,0);
                }
            } else if (ACTION_CLEAR_VOICE_RECORDS.equals(action)) {
                countDel = handleActionClearVoiceRecords();
                if (mSettings.getGeneral().getShowNotifyAutoClearDay()) {
                    showNotification(0,countDel);
                }
            }

            // The sync request is made only when at least one row was deleted or updated; a run
            // that clears nothing starts no sync work.
            if (countDel > 0) {
                WorkerUtils.INSTANCE.checkAndRunActionAllAutoSyncGoogleDriveWork(mContext, true);
            }

            log.debug(String.format("Флаг \"Общего расписания\" равен: %s",bUpdateAllSchedule));
            // Rescheduling follows every handled intent, whatever its action, which keeps the
            // chain going because an exact alarm fires only once. With both periods on, the two
            // per-kind alarms are cancelled and only the combined alarm is armed, so each kind is
            // cleared once a day, not twice.
            if (bUpdateAllSchedule) {
                updateScheduleDelRecords(ACTION_CLEAR_CALL_RECORDS,false);
                log.debug("Отключили расписание запуска сервиса автоудаления записей звонков");

                updateScheduleDelRecords(ACTION_CLEAR_VOICE_RECORDS,false);
                log.debug("Отключили расписание запуска сервиса автоудаления диктофона");

                updateScheduleDelRecords(ACTION_CLEAR_CALL_VOICE_RECORDS, true);
                log.debug("Обновили (общее) расписание запуска сервиса автоудаления записей звонков и диктофона");

            } else {
                // With at least one period off, the combined alarm is cancelled and each kind gets
                // its own alarm only if its period is positive; with both periods at zero, every
                // alarm ends up cancelled.
                updateScheduleDelRecords(ACTION_CLEAR_CALL_VOICE_RECORDS,false);
                log.debug("Отключии (общее) расписание запуска сервиса автоудаления записей звонков и диктофона");

                updateScheduleDelRecords(ACTION_CLEAR_CALL_RECORDS,
                        mStorageDayCR > 0);
                log.debug(String.format("%s расписание запуска сервиса автоудаления записей звонков",
                        (mStorageDayCR > 0? "Обновили":"Отключили")));

                updateScheduleDelRecords(ACTION_CLEAR_VOICE_RECORDS,
                        mStorageDayVR > 0);
                log.debug(String.format("%s расписание запуска сервиса автоудаления диктофона",
                        (mStorageDayVR > 0? "Обновили":"Отключили")));
            }
        } else {
            // A null intent clears nothing and re-arms no alarm.
            log.debug("Действие равно null");
        }

        log.debug("Окончание выполнения процедуры onHandleIntent");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        log.debug("Выполнилась процедура onDestroy");
    }

    private int handleActionClearCallVoiceRecords() {
        log.debug("Запустили процедуру очистки записей звонков и диктофона");
        int countDelPelreLin = handleActionClearCallRecords();
        int countDelVoiceRec = handleActionClearVoiceRecords();
        if (mSettings.getGeneral().getShowNotifyAutoClearDay()) {
            showNotification(countDelPelreLin, countDelVoiceRec);
        }
        log.debug("Закончили процедуру очистки записей звонков и диктофона");
        // The summed count is what onHandleIntent tests before requesting sync.
        return countDelPelreLin + countDelVoiceRec;
    }

    private int handleActionClearCallRecords() {
        log.debug("Запустили процедуру очистки записей звонков");
        int intReturn = 0;
        // The early return also skips the change broadcast at the end.
        if (mStorageDayCR <= 0) return intReturn;
        ArrayList<Integer> AL_id;

        // Dates are compared as yyyy-MM-dd text, which sorts in date order. The SQL strftime codes
        // are passed in as format arguments so that String.format does not read their percent
        // signs as its own specifiers.
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        // The cutoff is today moved back by the storage period. Because the SQL comparison is
        // strict, a record dated exactly on the cutoff day is kept; with a 30-day period, only
        // records made 31 or more days ago are selected.
        cal.add(Calendar.DAY_OF_MONTH, -mStorageDayCR);

        // Записи старше срока хранения, не отмеченные как избранные
        String whereStr = String.format("strftime('%s-%s-%s', %s) < \"%s\" and %s = 0",
                "%Y", "%m", "%d", "DateTimeRec", SDF.format(cal.getTime()), "Favorite");

        // The mode comes from the auto-clear type setting. The 'all' key, or any value that is not
        // recognised, gives ALL. The device key narrows the query to rows whose FileLocationReal
        // is not 1, and the cloud key narrows it to rows whose FileLocationReal is not 0.
        final task taskCR;
        StringBuilder strbSel = new StringBuilder(whereStr);
        String strTypeDel = mSettings.getCallRecord().getCRAutoClearType();

        if (! strTypeDel.equals(getString(R.string.pref_CRAutoClearType_all_k).trim())) {
            if (strTypeDel.equals(getString(R.string.pref_CRAutoClearType_only_device_k).trim())) {
                taskCR = task.ONLY_LOCAL;
                strbSel.append(String.format(" and %s != %s",
                        "FileLocationReal", 1));
            } else if (strTypeDel.equals(getString(R.string.pref_CRAutoClearType_only_cloud_k).trim())) {
                taskCR = task.ONLY_CLOUD;
                strbSel.append(String.format(" and %s != %s",
                        "FileLocationReal", 0));
            } else {
                taskCR = task.ALL;
            }
        } else {
            taskCR = task.ALL;
        }
        String strSelection = strbSel.toString();

        Cursor cur = null;
        try {
            // The cursor is closed in finally, so it is released even if a file deletion or a
            // provider call throws.
            cur = DBContentProviderManager.CallRecords.getRawData(mContext, strSelection, null);

            switch (taskCR) {
                case ALL:
                case ONLY_LOCAL:
                    // ALL and ONLY_LOCAL both delete the files; they differ only in whether the
                    // cloud-data rows also get ActionSync set.
                    List<ArrayList<Integer>> arrList = executeCRDelFiles(cur);
                    ArrayList<Integer> ALIdLoc = arrList.get(IDX_DEVICE);
                    ArrayList<Integer> ALIdCld = arrList.get(IDX_CLOUD);

                    // The result adds the rows deleted from CallRecords to the rows updated in
                    // CallRecordsDataCloud.
                    intReturn = handleCROnlyLocal(ALIdLoc);
                    // Under ALL, the cloud-data rows get FileLocationReal 1 and ActionSync 2;
                    // under ONLY_LOCAL, they get only FileLocationReal 1. The CallRecords rows for
                    // these ids are not deleted.
                    intReturn += handleCRCloud(ALIdCld, taskCR == task.ALL, true);

                    break;
                // No file is touched here: every selected id goes straight to the cloud-data
                // update, which sets ActionSync 2 and leaves FileLocationReal unchanged.
                case ONLY_CLOUD:
                    AL_id = new ArrayList<>();
                    while (cur.moveToNext()) {
                        AL_id.add(CRCHelper.getId(cur));
                    }
                    intReturn = handleCRCloud(AL_id, true, false);
                    break;
            }
        } finally {
            if (cur != null) cur.close();
        }

        log.debug(String.format("Удалено записей звонков: %s шт.",intReturn));
        log.debug("Закончили процедуру очистки записей звонков");
        // The broadcast is sent on every run that got past the early return, even when nothing was
        // deleted.
        sendBroadcastChangeCallRecords();
        return intReturn;
    }

    private int handleActionClearVoiceRecords() {
        log.debug("Запустили процедуру очистки записей диктофона");
        int intReturn = 0;
        if (mStorageDayVR <= 0) return intReturn;
        ArrayList<Integer> AL_id;

        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -mStorageDayVR);

        // Записи старше срока хранения, не отмеченные как избранные
        String whereStr = String.format("strftime('%s-%s-%s', %s) < \"%s\" and %s = 0",
                "%Y", "%m", "%d", "DateTimeRec", SDF.format(cal.getTime()), "Favorite");

        final task taskVR;
        StringBuilder strbSel = new StringBuilder(whereStr);
        // strTypeDel is set from the 'all' key itself rather than read from Settings, so the check
        // below always takes the else branch. taskVR is therefore always ALL, and the voice path
        // always deletes files and applies both cloud-data changes.
        String strTypeDel = getString(R.string.pref_CRAutoClearType_all_k).trim();

        if (! strTypeDel.equals(getString(R.string.pref_CRAutoClearType_all_k).trim())) {
            if (strTypeDel.equals(getString(R.string.pref_CRAutoClearType_only_device_k).trim())) {
                taskVR = task.ONLY_LOCAL;
                strbSel.append(String.format(" and %s != %s",
                        "FileLocationReal", 1));
            } else if (strTypeDel.equals(getString(R.string.pref_CRAutoClearType_only_cloud_k).trim())) {
                taskVR = task.ONLY_CLOUD;
                strbSel.append(String.format(" and %s != %s",
                        "FileLocationReal", 0));
            } else {
                taskVR = task.ALL;
            }
        } else {
            taskVR = task.ALL;
        }
        String strSelection = strbSel.toString();

        Cursor cur = null;
        try {
            // From here on the logic mirrors the call-record path, but against the voice-record
            // tables and helpers.
            cur = DBContentProviderManager.VoiceRecords.getRawData(mContext, strSelection, null);

            switch (taskVR) {
                case ALL:
                case ONLY_LOCAL:
                    List<ArrayList<Integer>> arrList = executeVRDelFiles(cur);
                    ArrayList<Integer> ALIdLoc = arrList.get(IDX_DEVICE);
                    ArrayList<Integer> ALIdCld = arrList.get(IDX_CLOUD);

                    intReturn = handleVROnlyLocal(ALIdLoc);
                    intReturn += handleVRCloud(ALIdCld, taskVR == task.ALL, true);

                    break;
                case ONLY_CLOUD:
                    AL_id = new ArrayList<>();
                    while (cur.moveToNext()) {
                        AL_id.add(VRCHelper.getId(cur));
                    }
                    intReturn = handleVRCloud(AL_id, true, false);
                    break;
            }
        } finally {
            if (cur != null) cur.close();
        }

        log.debug(String.format("Удалено записей диктофона: %s шт.",intReturn));
        log.debug("Закончили процедуру очистки записей диктофона");
        sendBroadcastChangeVoiceRecords();
        return intReturn;
    }

    /**
     * Cancels the alarm for the given action and, when bUpdateSchedule is true, arms it again for
     * the next day.
     */
    private void updateScheduleDelRecords(String actionIntent, Boolean bUpdateSchedule) {

        AlarmManager alarmMngr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent delClsInt = new Intent(mContext, AutoClearIService.class);
        delClsInt.setAction(actionIntent);
        // The action is part of the intent's identity, so PendingIntents built for different
        // actions do not match, and only this action's alarm is affected.
        PendingIntent delClsPInt = PendingIntent.getService(mContext, 0, delClsInt, PendingIntent.FLAG_CANCEL_CURRENT);

        // The alarm is always cancelled first, so re-arming replaces it instead of adding a second
        // one, and a false flag simply leaves it off.
        alarmMngr.cancel(delClsPInt);

        if (!bUpdateSchedule) return;

        // Следующий запуск: завтра в 00:01
        Calendar cal = Calendar.getInstance();
        // The next run is set for tomorrow at 00:01:00 local time. A run at 23:50 schedules the
        // next one about 11 minutes later; a run at 00:05 schedules it almost a full day ahead.
        cal.add(Calendar.DAY_OF_MONTH,1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 1);
        cal.set(Calendar.SECOND, 0);

        // From KitKat on, a one-shot exact alarm is set and each run re-arms it; on older
        // versions, a repeating alarm is set with a daily interval from the same start time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmMngr.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), delClsPInt);
        else
            alarmMngr.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, delClsPInt);
    }

    /**
     * These broadcasts tell any receiver registered for these action strings that the record
     * tables may have changed.
     */
    private void sendBroadcastChangeVoiceRecords() {
        sendBroadcast(new Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_VOICE_RECORDS"));
    }
    private void sendBroadcastChangeCallRecords() {
        sendBroadcast(new Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_CALL_RECORDS"));
    }

    /**
     * Nothing is shown when the total is zero. Counts of 3 and 0 give a title with 3 and the
     * call-record text; counts of 3 and 2 give the combined text with 5 and an inbox list of both
     * lines.
     */
    private void showNotification(int intCountDelPelreLin, int intCountDelVoiceRec) {
        int intCountDel = intCountDelPelreLin + intCountDelVoiceRec;
        if (intCountDel <= 0) return;

        String strTickerText;

        NotificationCompat.Builder builderNotify = new NotificationCompat.Builder(mContext, NotificationUtils.INSTANCE.getChannelId(mContext));

        builderNotify.setAutoCancel(true);

        // Tapping the notification opens the app's launch activity.
        Intent notifyIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int SmallIcon = R.drawable.ic_stat_notify_rec_ok_small;
        // From Lollipop on, a different small icon is used and an accent colour is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SmallIcon = R.drawable.ic_stat_notify_rec_ok_small_5;
            builderNotify.setColor(mContext.getResources().getColor(R.color.clr_primary));
        }

        builderNotify.setLargeIcon(
                BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_stat_notify_rec_ok_large)).
                setSmallIcon(SmallIcon).
                setContentTitle(getString(R.string.notify_title_AutoClearVal, intCountDel)).
                setContentIntent(pendingIntent);

        Boolean bPelreLin = intCountDelPelreLin > 0;
        Boolean bVoiceRec = intCountDelVoiceRec > 0;
        Boolean bCallVoiceRec = bPelreLin & bVoiceRec;
        if (bCallVoiceRec)
            strTickerText =getString(R.string.notify_msg_RecDeleted,intCountDel);
        else if (bPelreLin)
            strTickerText =getString(R.string.notify_msg_PelreLinDeleted,intCountDelPelreLin);
        else if (bVoiceRec)
            strTickerText =getString(R.string.notify_msg_VoiceRecDeleted,intCountDelVoiceRec);
        else
            strTickerText = "";
        builderNotify.setContentText(strTickerText);
        builderNotify.setTicker(strTickerText);

        // The expanded inbox layout is added only on Jelly Bean and later, and only when both
        // kinds had deletions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            if (bCallVoiceRec) {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(getString(R.string.notify_title_AutoClearVal, intCountDel));
                if (bPelreLin) inboxStyle.addLine(getString(R.string.notify_msg_PelreLinDeleted, intCountDelPelreLin));
                if (bVoiceRec) inboxStyle.addLine(getString(R.string.notify_msg_VoiceRecDeleted, intCountDelVoiceRec));
                builderNotify.setStyle(inboxStyle);
            }
        }

        // The fixed id 5 means each new auto-clear notification replaces the previous one instead
        // of stacking.
        Utils.getNotificationManager(mContext).notify(5, builderNotify.build());
    }

    /**
     * These are the positions of the device list and the cloud list in the list returned by
     * executeCRDelFiles and executeVRDelFiles.
     */
    private static final int IDX_DEVICE = 0;
    private static final int IDX_CLOUD = 1;

    /**
     * Sets which part of a selected record is cleared: ALL and ONLY_LOCAL delete the files, while
     * ONLY_CLOUD only updates the cloud-data rows.
     */
    private enum task {ALL, ONLY_LOCAL, ONLY_CLOUD}

    /**
     * Walks the cursor, deletes each record's audio file and sorts the ids by FileLocationReal: 0
     * goes to the device list, 1 or 2 goes to the cloud list, and any other value goes to neither.
     * A missing file counts as already deleted. If delete() fails, the id is left out, so that
     * record's rows stay unchanged and the record is selected again on the next run.
     */
    public List<ArrayList<Integer>> executeCRDelFiles(Cursor cur) {
        File fileDel;

        ArrayList<Integer> ALIdLoc = new ArrayList<>();
        ArrayList<Integer> ALIdCld = new ArrayList<>();

        while (cur.moveToNext()) {
            fileDel = new File(CRCHelper.getPathFile(cur));
            if (! fileDel.exists()) {
                switch (CursorHelper.getInt(cur, "FileLocationReal")) {
                    case 0:
                        ALIdLoc.add(CRCHelper.getId(cur));
                        break;
                    case 1:
                    case 2:
                        ALIdCld.add(CRCHelper.getId(cur));
                        break;
                }
                continue;
            }
            if (fileDel.delete()) {
                switch (CursorHelper.getInt(cur, "FileLocationReal")) {
                    case 0:
                        ALIdLoc.add(CRCHelper.getId(cur));
                        break;
                    case 1:
                    case 2:
                        ALIdCld.add(CRCHelper.getId(cur));
                        break;
                }
            }
        }

        List<ArrayList<Integer>> arrList = new ArrayList<>();
        arrList.add(ALIdLoc);
        arrList.add(ALIdCld);

        return arrList;
    }

    /**
     * Works the same way as executeCRDelFiles, but takes paths and ids through VRCHelper for voice
     * records.
     */
    public List<ArrayList<Integer>> executeVRDelFiles(Cursor cur) {
        File fileDel;

        ArrayList<Integer> ALIdLoc = new ArrayList<>();
        ArrayList<Integer> ALIdCld = new ArrayList<>();

        while (cur.moveToNext()) {
            fileDel = new File(VRCHelper.getPathFile(cur));
            if (! fileDel.exists()) {
                switch (CursorHelper.getInt(cur, "FileLocationReal")) {
                    case 0:
                        ALIdLoc.add(VRCHelper.getId(cur));
                        break;
                    case 1:
                    case 2:
                        ALIdCld.add(VRCHelper.getId(cur));
                        break;
                }
                continue;
            }
            if (fileDel.delete()) {
                switch (CursorHelper.getInt(cur, "FileLocationReal")) {
                    case 0:
                        ALIdLoc.add(VRCHelper.getId(cur));
                        break;
                    case 1:
                    case 2:
                        ALIdCld.add(VRCHelper.getId(cur));
                        break;
                }
            }
        }

        List<ArrayList<Integer>> arrList = new ArrayList<>();
        arrList.add(ALIdLoc);
        arrList.add(ALIdCld);

        return arrList;
    }

    /**
     * Deletes the CallRecords rows whose _id is in the list, using a selection built by
     * Utils.genSectionIn. An empty list or an empty selection deletes nothing and returns 0.
     */
    private int handleCROnlyLocal(ArrayList<Integer> ALIdLoc) {
        int rezDelLoc = 0;

        if (ALIdLoc.size() > 0) {
            String strSelSrvLocLoc = Utils.genSectionIn("_id", ALIdLoc);
            if (!TextUtils.isEmpty(strSelSrvLocLoc))
                rezDelLoc = DBContentProviderManager.CallRecords.deleteRecord(mContext, strSelSrvLocLoc, null);
        }

        return rezDelLoc;
    }

    /**
     * Works the same way as handleCROnlyLocal, but against the VoiceRecords table.
     */
    private int handleVROnlyLocal(ArrayList<Integer> ALIdLoc) {
        int rezDelLoc = 0;

        if (ALIdLoc.size() > 0) {
            String strSelSrvLocLoc = Utils.genSectionIn("_id", ALIdLoc);
            if (!TextUtils.isEmpty(strSelSrvLocLoc))
                rezDelLoc = DBContentProviderManager.VoiceRecords.deleteRecord(mContext, strSelSrvLocLoc, null);
        }

        return rezDelLoc;
    }

    /**
     * Updates the CallRecordsDataCloud rows linked through Fk_id_record instead of deleting
     * anything. bChangeFileLoc writes FileLocationReal 1 and bDelSrvLoc writes ActionSync 2; every
     * caller sets at least one of the two. Returns the number of rows updated.
     */
    private int handleCRCloud(ArrayList<Integer> ALIdCld, boolean bDelSrvLoc, boolean bChangeFileLoc) {
        int rezDel = 0;

        if (ALIdCld.size() > 0) {
            ContentValues cVCloud = new ContentValues();
            if (bChangeFileLoc) {
                ContentValuesHelper.setInt(cVCloud, "FileLocationReal", 1);
            }
            if (bDelSrvLoc) {
                ContentValuesHelper.setInt(cVCloud, "ActionSync", 2);
            }

            String strSelCloudLoc = Utils.genSectionIn("Fk_id_record", ALIdCld);
            if (!TextUtils.isEmpty(strSelCloudLoc)) {
                rezDel = DBContentProviderManager.CallRecordsDataCloud.update(mContext, cVCloud, strSelCloudLoc, null);
            }
        }

        return rezDel;
    }

    /**
     * Works the same way as handleCRCloud, but updates VoiceRecordsDataCloud.
     */
    private int handleVRCloud(ArrayList<Integer> ALIdCld, boolean bDelSrvLoc, boolean bChangeFileLoc) {
        int rezDel = 0;

        if (ALIdCld.size() > 0) {
            ContentValues cVCloud = new ContentValues();
            if (bChangeFileLoc) {
                ContentValuesHelper.setInt(cVCloud, "FileLocationReal", 1);
            }
            if (bDelSrvLoc) {
                ContentValuesHelper.setInt(cVCloud, "ActionSync", 2);
            }

            String strSelCloudLoc = Utils.genSectionIn("Fk_id_record", ALIdCld);
            if (!TextUtils.isEmpty(strSelCloudLoc)) {
                rezDel = DBContentProviderManager.VoiceRecordsDataCloud.update(mContext, cVCloud, strSelCloudLoc, null);
            }
        }

        return rezDel;
    }

}
