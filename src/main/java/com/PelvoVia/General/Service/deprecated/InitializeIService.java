/*
 * Runs startup work on the IntentService worker thread each time an intent arrives. It first may
 * post the recorder's idle notification, taking the ticker and button options from the
 * voice-record settings. It then copies existing call and voice records into the cloud data table
 * for a chosen account, once. A settings flag is stored after the copy so later intents skip that
 * step.
 */
package com.PelvoVia.General.Service.deprecated;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;

import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.DBUtilsTemp;
import com.PelvoVia.VoiceRecorder.Service.VoiceRecorderService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * Сервис, выполняющий инициализацию некоторых процессов приложения
 */
public class InitializeIService extends IntentService {

    private Logger log = LoggerFactory.getLogger("InitializeIService");

    private Settings mSettings;

    public InitializeIService() {
        super("InitializeIService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Settings is built here rather than in the constructor because the application context is
        // not yet available while the service is being constructed.
        mSettings = new Settings(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The notification posted here carries a start-record button, so it is only shown when the
        // always-on option is set and the recorder is in the STOP state.
        if (mSettings.getVoiceRecord().getAlwaysNotification()
                && VoiceRecorderService.getServiceState() == VoiceRecorderService.ServiceState.STOP) {
            VoiceRecorderService.updateNotification(this,
                    false,
                    VoiceRecorderService.NotifyButtonAction.StartRecord,
                    mSettings.getVoiceRecord().getTickerNotification(),
                    mSettings.getVoiceRecord().getEditNotifBtn(),
                    mSettings.getVoiceRecord().getFavNotifBtn(),
                    mSettings.getVoiceRecord().getAddMarkNotifBtn());

        }

        // The copy is guarded by a stored flag, so it runs at most until one pass finds an account
        // and completes both inserts.
        if (!mSettings.getInitTableDataCloud()) {

            //составим список записей, которых ещё нет в TableDataCloud, и перенесем их туда

            //определим в какой аккаунт вставлять эти записи
            int nAccountId=0;

            //сначала попытаемся найти активный аккаунт облака типа 1
            Cursor cursor = DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(getApplicationContext(), 1);

            //"Берем первое значение"
            nAccountId = CursorHelper.getInt(cursor, "_id", true, true);
            // An id below 1 means no active type-1 cloud account was found, so the first account
            // of any kind is taken instead.
            if (nAccountId<1)
            {
                //если записей нет то просто "берем первое значение"
                cursor = DBContentProviderManager.AccountsCloud.getAllData(getApplicationContext());
                nAccountId = CursorHelper.getInt(cursor, "_id", true, true);
            }

            //переносим записи
            if (nAccountId>0)
            {
                // Call records are copied before voice records, and if either insert throws, the
                // flag below is never set and the whole copy is tried again on the next intent.
                DBUtilsTemp.insertCRecordsToTableDataCloud(getApplicationContext(), nAccountId);
                DBUtilsTemp.insertVRecordsToTableDataCloud(getApplicationContext(), nAccountId);
                mSettings.setInitTableDataCloud(true);
            }

            // Logged on every pass while the flag was unset, including passes where no account
            // existed and nothing was copied.
            log.info("Проинициализировали таблицу облачных данных");

        }

    }
}
