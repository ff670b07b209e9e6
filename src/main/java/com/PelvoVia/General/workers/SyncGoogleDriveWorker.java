package com.PelvoVia.General.workers;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.PelvoVia.General.Service.deprecated.SyncGoogleDriveIService;
import com.PelvoVia.General.Utils.Utils;

/**
 * Hands the sync request that WorkerUtils put in the input data on to SyncGoogleDriveIService, so
 * the worker and the service run the same sync.
 */
public class SyncGoogleDriveWorker extends Worker {

    private static final String[] EXTRAS_BOOLEAN = {
            SyncGoogleDriveIService.EXTRA_SYNC_CR,
            SyncGoogleDriveIService.EXTRA_SYNC_VR,
            SyncGoogleDriveIService.EXTRA_SYNC_SETTINGS,
            SyncGoogleDriveIService.EXTRA_SYNC_SETTINGS_IMPORT,
            SyncGoogleDriveIService.EXTRA_SYNC_ONLY_FAVORITE,
            SyncGoogleDriveIService.EXTRA_SYNC_ONLY_SYNC};

    public SyncGoogleDriveWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        Intent intent = new Intent(getApplicationContext(), SyncGoogleDriveIService.class);
        intent.setAction(SyncGoogleDriveIService.ACTION_SYNC);
        intent.putExtra(SyncGoogleDriveIService.EXTRA_TYPE_SYNC, input.getInt(SyncGoogleDriveIService.EXTRA_TYPE_SYNC, -1));
        for (String key : EXTRAS_BOOLEAN) {
            intent.putExtra(key, input.getBoolean(key, false));
        }
        Utils.startServiceFromSDK(getApplicationContext(), intent);
        return Result.success();
    }
}
