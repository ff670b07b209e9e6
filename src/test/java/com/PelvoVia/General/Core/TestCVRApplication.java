package com.PelvoVia.General.Core;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.work.Configuration;

import com.amplitude.api.Amplitude;
import com.android.vending.billing.UnpaidBillingService;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.Processor;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The application as Robolectric starts it (it takes the "Test" class beside the manifest's): here the
 * manifest's WorkManager initializer only runs after onCreate, so WorkManager is set up first, the way
 * work-testing's driver does it: synchronous executors, an in-memory database and no scheduler, each
 * request started by {@link #runWork}. Like a phone with Play on which nothing was bought, it serves the billing
 * library's bind with {@link UnpaidBillingService}, so billing works and answers unpaid; and it has no network, so
 * Amplitude keeps its events on the device.
 */
public class TestCVRApplication extends CVRApplication {

    @Override
    public void onCreate() {
        Executor direct = Runnable::run;
        SerialExecutor serial = new SerialExecutor(direct);
        TaskExecutor tasks = new TaskExecutor() {
            public void postToMainThread(Runnable runnable) { runnable.run(); }
            public Executor getMainThreadExecutor() { return direct; }
            public void executeOnBackgroundThread(Runnable runnable) { serial.execute(runnable); }
            public SerialExecutor getBackgroundExecutor() { return serial; }
        };
        Configuration configuration = new Configuration.Builder().setExecutor(direct).build();
        WorkDatabase database = WorkDatabase.create(this, direct, true);
        List<Scheduler> schedulers = Collections.emptyList();
        Processor processor = new Processor(this, configuration, tasks, database, schedulers);
        WorkManagerImpl.setDelegate(new WorkManagerImpl(this, configuration, tasks, database, schedulers, processor));
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName play = new ComponentName("com.android.vending", UnpaidBillingService.class.getName());
        shadowOf(getPackageManager()).addServiceIfNotPresent(play);
        shadowOf(getPackageManager()).addIntentFilterForService(play, new IntentFilter(billing.getAction()));
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(billing, play, new UnpaidBillingService());
        Amplitude.getInstance().setOffline(true);
        super.onCreate();
    }

    /** Runs each enqueued request with the tag, as the system does once its constraints and delay are met; answers how many. */
    public static int runWork(String tag) throws Exception {
        int count = 0;
        for (WorkInfo info : WorkManager.getInstance().getWorkInfosByTag(tag).get())
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerImpl.getInstance().startWork(info.getId().toString());
                count++;
            }
        return count;
    }
}
