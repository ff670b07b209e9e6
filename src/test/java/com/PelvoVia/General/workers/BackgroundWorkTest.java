package com.PelvoVia.General.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.CallLog;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Core.TestCVRApplication;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.DBUtils;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.General.Utils.WorkerUtils;

import net.pelrelin.sprecord.ApiHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import server.sprecord.SpRecordServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final Settings settings = new Settings(context);
    private File dir;
    private SpRecordServer server;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("work").toFile();
        server = new SpRecordServer(0, new File(dir, "server"));
        settings.getGeneral().setUrlSpRecord("http://127.0.0.1:" + server.getPort() + "/");
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A recorded call with its file, as the recorder leaves it. */
    private int record(String name, int daysAgo, int favorite) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), ("audio of " + name).getBytes());
        return (int) ContentUris.parseId(DBContentProviderManager.CallRecords.insertRecord(context,
                CRCHelper.createContentValues(name, file.getPath(), file.length(), "Ann", "+100",
                        CallLog.Calls.INCOMING_TYPE, 65000,
                        Utils.convertDateToDateDB(new Date(System.currentTimeMillis() - daysAgo * 86400000L)),
                        favorite, 0, 0, "note")));
    }

    private String cloudId(int id) {
        Cursor cursor = DBContentProviderManager.CRSpRecordCloud.getRawData(context, null, null);
        String result = null;
        while (cursor.moveToNext())
            if (CRCHelper.getId(cursor) == id) result = CursorHelper.getString(cursor, "IdCloudFile");
        cursor.close();
        return result;
    }

    @Test
    public void cleanupDeletesAnOldRecordWithItsFileAndKeepsFavouriteAndRecentOnes() throws Exception {
        int old = record("old.amr", 20, 0);
        int favourite = record("favourite.amr", 20, 1);
        int recent = record("recent.amr", 2, 0);
        settings.getCallRecord().setStorageDayRecords(10);
        CVRApplication.prepareApplication(context);

        assertEquals(1, TestCVRApplication.runWork("cleanup"));

        assertFalse(new File(dir, "old.amr").exists());
        assertTrue(new File(dir, "favourite.amr").exists() && new File(dir, "recent.amr").exists());
        List<Integer> left = new ArrayList<>();
        Cursor cursor = DBContentProviderManager.CallRecords.getRawData(context, null, null);
        while (cursor.moveToNext()) left.add(CRCHelper.getId(cursor));
        cursor.close();
        Collections.sort(left);
        assertEquals(Arrays.asList(favourite, recent), left);
        assertFalse(left.contains(old));
    }

    @Test
    public void queuedCallIsUploadedToSpRecordAndGetsItsCloudId() throws Exception {
        settings.getGeneral().setUserTokenSpRecord(ApiHelper.INSTANCE.api(context)
                .getTokenByEMail(settings.getGeneral().getPartnerSpRecord(), "ann@mail.example").execute().body().getData().getId());
        int id = record("call.amr", 0, 0);
        DBUtils.INSTANCE.addIdsForSpRecordSync(context, new int[]{id}, true);

        assertEquals(1, TestCVRApplication.runWork("syncSpRecord"));

        String cloudId = cloudId(id);
        assertEquals("1", cloudId);
        assertArrayEquals(Files.readAllBytes(new File(dir, "call.amr").toPath()),
                Files.readAllBytes(new File(dir, "server/" + cloudId + "/call.amr").toPath()));
    }

    @Test
    public void uploadSendsNothingWithoutTokenAndStaysPendingWhenTheServiceRefuses() throws Exception {
        int id = record("call.amr", 0, 0);
        DBUtils.INSTANCE.addIdsForSpRecordSync(context, new int[]{id}, true);
        TestCVRApplication.runWork("syncSpRecord");
        assertEquals(Collections.emptyList(), server.getRequests());

        settings.getGeneral().setUserTokenSpRecord("unknown token");
        SyncSpRecordWorker.Companion.startActionUpload(context, false);
        TestCVRApplication.runWork("syncSpRecord");
        assertEquals(Collections.singletonList("POST /records"), server.getRequests());
        assertEquals("", cloudId(id));
    }

    @Test
    public void recordingLicenceRefreshLeavesSerialAndKeyUnchanged() throws Exception {
        settings.getCallRecord().setSerialLib(123L);
        settings.getCallRecord().setKeyLib("key");
        WorkerUtils.INSTANCE.checkingRecLicenseWork(context, true);

        assertEquals(1, TestCVRApplication.runWork("checkingRecLicense"));

        // The licence server refuses: nothing is stored.
        assertEquals(Long.valueOf(123L), new Settings(context).getCallRecord().getSerialLib());
        assertEquals("key", new Settings(context).getCallRecord().getKeyLib());
    }
}
