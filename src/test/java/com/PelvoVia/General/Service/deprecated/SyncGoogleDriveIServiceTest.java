package com.PelvoVia.General.Service.deprecated;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.General.Activity.SettingsActivity;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.GoogleAccountAuthorization;
import com.PelvoVia.General.Utils.WorkerUtils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;

import org.apache.commons.io.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import server.drive.DriveServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = SyncGoogleDriveIServiceTest.App.class)
public class SyncGoogleDriveIServiceTest {

    /**
     * On a device WorkManager's provider starts it before the application; here each test gets a
     * fresh one, with its database in memory.
     */
    public static class App extends CVRApplication {
        @Override
        public void onCreate() {
            Configuration config = new Configuration.Builder().build();
            WorkManagerImpl.setDelegate(new WorkManagerImpl(this, config,
                    new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
            super.onCreate();
        }
    }

    private static final String EMAIL = "user@example.com";
    private static final String INC = "[Ann]_[5551234]_[01-05-2020]_[10-20-30].amr";
    private static final String OUT = "[Bob]_[5559876]_[02-05-2020]_[11-00-00].amr";
    private static final String VOICE = "[Memo]_[03-05-2020]_[12-00-00].amr";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private Settings settings;
    private DriveServer server;
    private int inc, out, voice;

    @Before
    public void setUp() throws Exception {
        settings = new Settings(app);
        // The app's start asked for LicenseService (the sale notifications); only the services started here count.
        shadowOf(app).clearStartedServices();
        server = new DriveServer(tmp.newFolder("drive"));
        server.start(0);
        settings.setGDRootUrl(server.getRootUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An account as the settings screen stores it, then two calls and a memo on the device. */
    private void addAccountAndRecords() throws Exception {
        Account account = new Account(EMAIL, "com.google");
        AccountManager accountManager = AccountManager.get(app);
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, GoogleAccountAuthorization.SCOPE, "token-1");
        ContentValues cv = new ContentValues();
        cv.put("TypeCloud", 1);
        cv.put("EMail", EMAIL);
        cv.put("IsActive", 1);
        app.getContentResolver().insert(DBContentProviderManager.uri("AccountsCloud"), cv);

        inc = id(DBContentProviderManager.CallRecords.insertRecord(app, CRCHelper.parseRecord(app,
                record(settings.getOutputDirInc(), INC, "incoming"), 1, false, 0, 0, 0, "first")));
        out = id(DBContentProviderManager.CallRecords.insertRecord(app, CRCHelper.parseRecord(app,
                record(settings.getOutputDirOut(), OUT, "outgoing"), 2, false, 1, 0, 0, "")));
        voice = id(DBContentProviderManager.VoiceRecords.insertRecord(app, VRCHelper.parseRecord(app,
                record(settings.getOutputDirDict(), VOICE, "memo"), false, 0, "", 0, 0)));
    }

    private static int id(android.net.Uri uri) {
        return Integer.parseInt(uri.getLastPathSegment());
    }

    private static String record(String dir, String name, String content) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** What the list screens do before a manual sync: flags on the records' cloud rows. */
    private void flag(String table, int record, String... columnValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < columnValues.length; i += 2)
            ContentValuesHelper.setInt(cv, columnValues[i], Integer.parseInt(columnValues[i + 1]));
        app.getContentResolver().update(DBContentProviderManager.uri(table), cv, "Fk_id_record = " + record, null);
    }

    /**
     * Runs the enqueued sync work as WorkManager does once the network constraint is met (its
     * network tracker gets no callbacks here), then the service that the worker started.
     */
    private void runSyncWork() throws Exception {
        runSyncWork(false);
    }

    /** As above; interrupted: the user stops the service as soon as it runs. */
    private void runSyncWork(boolean interrupted) throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        for (WorkInfo info : workManager.getWorkInfosByTag("syncGoogleDrive").get()) {
            if (info.getState() != WorkInfo.State.ENQUEUED) continue;
            WorkSpec spec = workManager.getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString());
            WorkerParameters params = new WorkerParameters(info.getId(), spec.input, info.getTags(),
                    new WorkerParameters.RuntimeExtras(), 0, null, null, null, null, null);
            ListenableWorker worker = workManager.getConfiguration().getWorkerFactory()
                    .createWorkerWithDefaultFallback(app, spec.workerClassName, params);
            assertTrue(((Worker) worker).doWork() instanceof ListenableWorker.Result.Success);
            workManager.cancelWorkById(info.getId());
        }
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) started.add(intent);
        for (Intent intent : started) {
            assertEquals(SyncGoogleDriveIService.class.getName(), intent.getComponent().getClassName());
            ServiceController<SyncGoogleDriveIService> controller =
                    Robolectric.buildService(SyncGoogleDriveIService.class, intent).create();
            if (interrupted) SyncGoogleDriveIService.interruptService();
            controller.get().onHandleIntent(intent);
            controller.destroy();
        }
    }

    private int cloudInt(String table, int record, String column) {
        return CursorHelper.getInt(app.getContentResolver().query(DBContentProviderManager.uri(table), null,
                "Fk_id_record = " + record, null, null), column, true, true);
    }

    private void manualSyncOfAll() throws Exception {
        flag("CallRecordsDataCloud", inc, "ForcedSync", "1");
        flag("CallRecordsDataCloud", out, "ForcedSync", "1");
        flag("VoiceRecordsDataCloud", voice, "ForcedSync", "1");
        assertTrue(WorkerUtils.INSTANCE.checkAndRunActionManualAllSyncGoogleDriveWork(app, true));
        runSyncWork();
    }

    @Test
    public void manualSyncUploadsRecordsWithInfoAndSecondSendsNothing() throws Exception {
        addAccountAndRecords();
        manualSyncOfAll();

        String incName = INC.replace(".amr", "");
        DriveServer.Item audio = server.find("CVRecorder/Call records/Incoming/2020-05-01/" + incName + "/" + INC);
        assertNotNull(audio);
        assertEquals("incoming", new String(server.content(audio), StandardCharsets.UTF_8));
        DriveServer.Item info = server.find("CVRecorder/Call records/Incoming/2020-05-01/" + incName + "/" + incName + ".xml");
        assertTrue(new String(server.content(info), StandardCharsets.UTF_8).contains("first"));
        assertNotNull(server.find("CVRecorder/Call records/Outgoing/2020-05-02/" + OUT.replace(".amr", "") + "/" + OUT));
        assertNotNull(server.find("CVRecorder/Voice records/2020-05-03/" + VOICE.replace(".amr", "") + "/" + VOICE));
        assertEquals(2, cloudInt("CallRecordsDataCloud", inc, "SyncStatus"));
        assertEquals(2, cloudInt("CallRecordsDataCloud", out, "SyncStatus"));
        assertEquals(2, cloudInt("VoiceRecordsDataCloud", voice, "SyncStatus"));
        assertEquals(0, cloudInt("CallRecordsDataCloud", inc, "ForcedSync"));

        server.getRequests().clear();
        manualSyncOfAll();
        assertFalse(server.getRequests().isEmpty());
        for (String request : server.getRequests())
            assertFalse(request, request.contains("/upload/") || request.startsWith("POST"));
    }

    @Test
    public void downloadBringsCloudOnlyFileBackAndCloudOnlyDeleteTrashesIt() throws Exception {
        addAccountAndRecords();
        manualSyncOfAll();
        // both files deleted on the device only: their rows stay, located in the cloud (1)
        new File(settings.getOutputDirInc(), INC).delete();
        new File(settings.getOutputDirOut(), OUT).delete();
        flag("CallRecordsDataCloud", inc, "FileLocationReal", "1", "ActionSync", "3", "ForcedSync", "1");
        flag("CallRecordsDataCloud", out, "FileLocationReal", "1", "ActionSync", "2", "ForcedSync", "1");
        assertTrue(WorkerUtils.INSTANCE.checkAndRunActionManualAllSyncGoogleDriveWork(app, true));
        runSyncWork();

        File back = new File(settings.getOutputDirInc(), INC);
        assertEquals("incoming", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));
        assertEquals(2, cloudInt("CallRecordsDataCloud", inc, "SyncStatus"));
        assertTrue(server.find("CVRecorder/Call records/Outgoing/2020-05-02/" + OUT.replace(".amr", "")).trashed);
        assertFalse(server.find("CVRecorder/Call records/Incoming/2020-05-01/" + INC.replace(".amr", "")).trashed);
        Cursor gone = DBContentProviderManager.CallRecords.getOfId(app, out);
        assertEquals(0, gone.getCount());
        gone.close();
    }

    @Test
    public void settingsExportThenImportRoundTrips() throws Exception {
        addAccountAndRecords();
        settings.getCallRecord().setPauseBeforeRecordInc(7);
        settings.setIsChangeSettings(true);
        String title = "Settings_" + android.os.Build.MANUFACTURER + "_" + android.os.Build.MODEL + ".xml";
        // a run stopped before the upload keeps the change for the next one
        assertTrue(WorkerUtils.INSTANCE.checkAndRunActionSyncSettingsGoogleDriveWork(app, true, false));
        runSyncWork(true);
        assertNull(server.find("CVRecorder/Settings/" + title));
        assertTrue(settings.getIsChangeSettings());

        assertTrue(WorkerUtils.INSTANCE.checkAndRunActionSyncSettingsGoogleDriveWork(app, true, false));
        runSyncWork();
        assertNotNull(server.find("CVRecorder/Settings/" + title));
        assertFalse(settings.getIsChangeSettings());

        // The free version keeps its own storage days and call actions; this one is imported for every type.
        settings.getCallRecord().setPauseBeforeRecordInc(30);
        settings.setIsChangeSettings(true);
        assertTrue(WorkerUtils.INSTANCE.checkAndRunActionSyncSettingsGoogleDriveWork(app, true, true));
        runSyncWork();
        assertEquals(7, new Settings(app).getCallRecord().getPauseBeforeRecordInc());
    }

    @Test
    public void withoutAccountNoEntryPointStartsASync() throws Exception {
        assertFalse(WorkerUtils.INSTANCE.checkAndRunActionAllAutoSyncGoogleDriveWork(app, true));
        assertFalse(WorkerUtils.INSTANCE.checkAndRunActionManualAllSyncGoogleDriveWork(app, true));
        assertFalse(WorkerUtils.INSTANCE.checkAndRunActionFullSyncGoogleDriveWork(app, true, false, false));
        assertFalse(WorkerUtils.INSTANCE.checkAndRunActionSyncSettingsGoogleDriveWork(app, true, false));
        assertFalse(SyncGoogleDriveIService.startActionAllAutoSync(app));
        assertFalse(SyncGoogleDriveIService.startActionFullSync(app, false, false));
        assertTrue(WorkManager.getInstance().getWorkInfosByTag("syncGoogleDrive").get().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unauthorisedAnswerStopsTheSyncKeepsItPendingAndRestartsTheService() throws Exception {
        server.stop();
        server = new DriveServer(tmp.newFolder("drive401")) {
            @Override
            protected boolean authorized(String token, String method, String path, Map<String, String> query) {
                return super.authorized(token, method, path, query) && !path.startsWith("/upload/");
            }
        };
        server.start(0);
        settings.setGDRootUrl(server.getRootUrl());
        addAccountAndRecords();
        manualSyncOfAll();

        assertNull(server.find("CVRecorder/Call records/Incoming/2020-05-01/" + INC.replace(".amr", "") + "/" + INC));
        for (int record : new int[]{inc, out}) {
            assertEquals(0, cloudInt("CallRecordsDataCloud", record, "SyncStatus"));
            assertEquals(1, cloudInt("CallRecordsDataCloud", record, "ForcedSync"));
        }
        assertEquals(1, cloudInt("VoiceRecordsDataCloud", voice, "ForcedSync"));
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(SyncGoogleDriveIService.ACTION_SYNC, restarted.getAction());
        assertEquals(SyncGoogleDriveIService.TYPE_SYNC_MANUAL, restarted.getIntExtra(SyncGoogleDriveIService.EXTRA_TYPE_SYNC, 0));
    }

    @Test
    public void aLaterPageThatFailsEndsItsListingInsteadOfAskingForItAgain() throws Exception {
        List<String> refused = new ArrayList<>();
        boolean[] failPages = {false};
        server.stop();
        server = new DriveServer(tmp.newFolder("drivePaged")) {
            {
                pageSize = 1;
            }

            @Override
            protected boolean authorized(String token, String method, String path, Map<String, String> query) {
                // a later page fails (at most 20 times, so that a listing asking again still ends)
                if (failPages[0] && query.containsKey("pageToken") && refused.size() < 20) {
                    refused.add(path + "?" + query);
                    return false;
                }
                return super.authorized(token, method, path, query);
            }
        };
        server.start(0);
        settings.setGDRootUrl(server.getRootUrl());
        addAccountAndRecords();
        manualSyncOfAll();
        assertNotNull(server.find("CVRecorder/Call records/Incoming/2020-05-01/" + INC.replace(".amr", "") + "/" + INC));

        failPages[0] = true;
        server.getRequests().clear();
        settings.setNeedRunFullSync(true);
        assertTrue(WorkerUtils.INSTANCE.checkAndRunActionFullSyncGoogleDriveWork(app, true, false, false));
        runSyncWork();
        assertFalse(refused.isEmpty());
        assertEquals(refused.toString(), new HashSet<>(refused).size(), refused.size());
    }

    @Test
    public void accountChosenInSettingsOnEmptyAppDataBringsTheCloudsRecordsAndSettingsBack() throws Exception {
        // a first device sends its records and settings, then the app's data is emptied
        addAccountAndRecords();
        manualSyncOfAll();
        settings.getCallRecord().setPauseBeforeRecordInc(7);
        settings.setIsChangeSettings(true);
        assertTrue(WorkerUtils.INSTANCE.checkAndRunActionSyncSettingsGoogleDriveWork(app, true, false));
        runSyncWork();
        for (String table : new String[]{"CALL_RECORDS", "VOICE_RECORDS", "AccountsCloud"})
            app.getContentResolver().delete(DBContentProviderManager.uri(table), null, null);
        FileUtils.deleteDirectory(new File(settings.getOutputDir()));
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        settings.setGDRootUrl(server.getRootUrl());
        WorkManager.getInstance().pruneWork().getResult().get();

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        GoogleAccountAuthorization.pickUserAccount(activity, 1);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));
        for (int i = 0; i < 500 && WorkManager.getInstance().getWorkInfosByTag("syncGoogleDrive").get().isEmpty(); i++)
            Thread.sleep(20);
        Cursor cursor = DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(app, 1);
        assertTrue(cursor.moveToFirst());
        assertEquals("token-1", CursorHelper.getString(cursor, "Token"));
        cursor.close();
        runSyncWork();

        assertEquals("incoming", new String(Files.readAllBytes(new File(settings.getOutputDirInc(), INC).toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(settings.getOutputDirOut(), OUT).exists());
        Cursor records = app.getContentResolver().query(DBContentProviderManager.uri("CALL_RECORDS"), null, null, null, null);
        assertEquals(2, records.getCount());
        records.close();
        assertEquals(7, settings.getCallRecord().getPauseBeforeRecordInc());
        assertFalse(settings.getNeedRunFullSync());
    }

    @Test
    public void settingChangedOnTheScreenGoesUpWithTheNextAutoSync() throws Exception {
        addAccountAndRecords();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListPreference) ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container))
                .findPreference(activity.getString(R.string.pref_CRFileType_k))).setValueIndex(1);
        assertTrue(WorkerUtils.INSTANCE.checkAndRunActionAllAutoSyncGoogleDriveWork(app, true));
        runSyncWork();

        DriveServer.Item file = server.find("CVRecorder/Settings/Settings_" + android.os.Build.MANUFACTURER + "_" + android.os.Build.MODEL + ".xml");
        assertTrue(new String(server.content(file), StandardCharsets.UTF_8).contains(activity.getString(R.string.pref_TF_AAC_k)));
    }
}
