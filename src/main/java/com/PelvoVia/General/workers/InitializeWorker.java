/*
 * Runs start-up tasks. It restores the persistent voice-recorder notification when that setting is
 * on and the recorder service is stopped. It also fills the cloud data tables for existing call
 * and voice records once. The one-time step is guarded by a Settings flag that is set only after
 * the inserts, so a run without any cloud account leaves the flag unset and the step is tried
 * again on a later run.
 */
package com.PelvoVia.General.workers;

import android.content.Context;
import android.support.annotation.NonNull;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.DBUtilsTemp;
import com.PelvoVia.VoiceRecorder.Service.VoiceRecorderService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitializeWorker extends Worker {

    private Logger log = LoggerFactory.getLogger("InitializeIService");
    private Settings mSettings;

    public InitializeWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);

        // Settings is created once per worker instance, in the constructor, before doWork reads
        // it.
        mSettings = new Settings(this.getApplicationContext());
    }

    @NonNull
    @Override
    public Result doWork() {
        // показываем постоянное уведомление диктофона, если оно включено и запись не идёт
        if (mSettings.getVoiceRecord().getAlwaysNotification()
                && VoiceRecorderService.getServiceState() == VoiceRecorderService.ServiceState.STOP) {
            // StartRecord selects the start button; the ticker and the edit, favorite and mark
            // buttons follow the voice-record settings.
            VoiceRecorderService.updateNotification(this.getApplicationContext(), false,
                    VoiceRecorderService.NotifyButtonAction.StartRecord,
                    mSettings.getVoiceRecord().getTickerNotification(),
                    mSettings.getVoiceRecord().getEditNotifBtn(),
                    mSettings.getVoiceRecord().getFavNotifBtn(),
                    mSettings.getVoiceRecord().getAddMarkNotifBtn());
        }

        // таблица облачных данных заполняется один раз
        if (!mSettings.getInitTableDataCloud()) {

            // The first choice is an active account of cloud type 1; an id below 1 means none was
            // found.
            int accountId = CursorHelper.getInt(
                    DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(this.getApplicationContext(), 1),
                    "_id", true, true);

            // если активного аккаунта нет - берём из всех аккаунтов
            if (accountId < 1) {
                // The fallback searches all accounts, whether active or not.
                accountId = CursorHelper.getInt(
                        DBContentProviderManager.AccountsCloud.getAllData(this.getApplicationContext()),
                        "_id", true, true);
            }

            // Without any account the flag stays false, so a later run tries again.
            if (accountId > 0) {
                DBUtilsTemp.insertCRecordsToTableDataCloud(getApplicationContext(), accountId);
                DBUtilsTemp.insertVRecordsToTableDataCloud(getApplicationContext(), accountId);

                // The flag is set only after both inserts have returned.
                mSettings.setInitTableDataCloud(true);
            }

            log.info("Проинициализировали таблицу облачных данных");
        }

        return Result.success();
    }

}
