package com.PelvoVia.VoiceRecorder;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Activity.MainFreeActivity;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Settings;
import com.PelvoVia.R;
import com.PelvoVia.RealTimeMicrophone;
import com.PelvoVia.VoiceRecorder.Adapter.VoiceRecordsAdapter;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.PelvoVia.VoiceRecorder.Fragmens.VREditFragment;
import com.PelvoVia.VoiceRecorder.Fragmens.VoiceRecordsFragment;
import com.PelvoVia.VoiceRecorder.Service.VoiceRecorderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A memo from VoiceRecorderService to the file and the row, shown in the All tab, edited and
 * deleted through the voice-record screens.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {

    private Application app;
    private File dict;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Settings settings = new Settings(app);
        settings.getGeneral().setRulesAccept(true);
        settings.getVoiceRecord().setFormatFile(app.getString(R.string.pref_TF_WAV_k));
        dict = new File(settings.getOutputDirDict());
        RealTimeMicrophone.install();
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioRecord.clearSource();
        // A list loader still querying after the test would open the next test's records provider
        // with this test's context, so its database: wait for the loaders' pool to go idle.
        Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
        field.setAccessible(true);
        ThreadPoolExecutor loaders = (ThreadPoolExecutor) field.get(null);
        for (int i = 0; i < 1000 && (loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty()); i++)
            Thread.sleep(10);
    }

    private int insertRecord(String name, int favorite) throws Exception {
        File file = new File(dict, name);
        dict.mkdirs();
        assertTrue(file.createNewFile());
        ContentValues cv = VRCHelper.parseRecord(app, file.getPath(), false, favorite, "", 0, 0);
        return Integer.parseInt(DBContentProviderManager.VoiceRecords.insertRecord(app, cv).getLastPathSegment());
    }

    private Cursor row(int id) {
        Cursor cursor = DBContentProviderManager.VoiceRecords.getOfId(app, id);
        cursor.moveToFirst();
        return cursor;
    }

    /** The voice tab of the given type once its list has loaded. */
    private VoiceRecordsFragment openVoiceTab(MainActivity activity, int type) throws Exception {
        NavigationView nav = activity.findViewById(R.id.main_navView);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_VoiceRecords));
        ((ViewPager) activity.findViewById(R.id.main_vpVoiceRecords)).setCurrentItem(type);
        VoiceRecordsFragment fragment = (VoiceRecordsFragment) activity.getVRPagAdapter().getVRItem(type);
        for (int i = 0; i < 200 && (fragment == null || fragment.getVoiceRecordsAdapter() == null
                || fragment.getVoiceRecordsAdapter().getCursor() == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            fragment = (VoiceRecordsFragment) activity.getVRPagAdapter().getVRItem(type);
        }
        return fragment;
    }

    @Test
    public void memoIsRecordedToDictaphoneRowAndAllTab() throws Exception {
        ServiceController<VoiceRecorderService> service = Robolectric.buildService(VoiceRecorderService.class,
                new Intent(VoiceRecorderService.ACTION_START_RECORD)).create().startCommand(0, 1);
        assertEquals(VoiceRecorderService.ServiceState.RECORD, VoiceRecorderService.getServiceState());
        for (int i = 0; i < 1000; i++) {
            File[] written = dict.listFiles();
            if (written != null && written.length == 1 && written[0].length() > 44)
                break;
            Thread.sleep(10);
        }
        Thread.sleep(300);
        service.destroy();
        assertEquals(VoiceRecorderService.ServiceState.STOP, VoiceRecorderService.getServiceState());

        File[] files = dict.listFiles();
        assertEquals(1, files.length);
        File file = files[0];
        assertTrue(file.getName(), file.getName().matches("\\[Memo]_\\[\\d\\d-\\d\\d-\\d{4}]_\\[\\d\\d-\\d\\d-\\d\\d]\\.wav"));
        byte[] header = new byte[44];
        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            wav.readFully(header);
        }
        assertEquals("RIFF", new String(header, 0, 4));
        assertEquals("WAVE", new String(header, 8, 4));
        assertEquals(file.length() - 44, ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
        assertTrue(file.length() > 44);

        int id;
        try (Cursor cursor = DBContentProviderManager.VoiceRecords.getData(app, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            id = VRCHelper.getId(cursor);
            assertEquals(file.getPath(), VRCHelper.getPathFile(cursor));
            assertEquals(file.length(), cursor.getLong(cursor.getColumnIndexOrThrow("FileSize")));
            assertTrue(VRCHelper.getDuration(cursor) >= 300);
        }

        MainActivity activity = Robolectric.setupActivity(MainFreeActivity.class);
        VoiceRecordsAdapter adapter = openVoiceTab(activity, VoiceRecordsFragment.TypeFragment.D_All_Rec).getVoiceRecordsAdapter();
        assertEquals(1, adapter.getGroupCount());
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals(id, adapter.getChildId(0, 0));
    }

    @Test
    public void newLabelInEditRenamesFile() throws Exception {
        int id = insertRecord("[Memo]_[01-02-2024]_[10-11-12].wav", 0);
        MainActivity activity = Robolectric.setupActivity(MainFreeActivity.class);

        activity.editVoiceRecord(id);
        shadowOf(Looper.getMainLooper()).idle();
        VREditFragment edit = (VREditFragment) activity.getFragmentManager().findFragmentByTag("edit");
        ((EditText) edit.getView().findViewById(R.id.vre_etLabel)).setText("Talk");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.vrem_Ok));

        File renamed = new File(dict, "[Talk]_[01-02-2024]_[10-11-12].wav");
        assertTrue(renamed.exists());
        assertFalse(new File(dict, "[Memo]_[01-02-2024]_[10-11-12].wav").exists());
        try (Cursor cursor = row(id)) {
            assertEquals(renamed.getPath(), VRCHelper.getPathFile(cursor));
            assertEquals("Talk", VRCHelper.getLabel(cursor));
        }
    }

    @Test
    public void longPressMenuOfAMemoOpensItsEditScreen() throws Exception {
        insertRecord("[Talk]_[01-02-2024]_[10-11-12].wav", 0);
        MainActivity activity = Robolectric.setupActivity(MainFreeActivity.class);
        ExpandableListView list = openVoiceTab(activity, VoiceRecordsFragment.TypeFragment.D_All_Rec).getExpandableListView();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.getChildAt(flat - list.getFirstVisiblePosition()).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        VREditFragment edit = (VREditFragment) activity.getFragmentManager().findFragmentByTag("edit");
        assertEquals("Talk", ((EditText) edit.getView().findViewById(R.id.vre_etLabel)).getText().toString());
    }

    @Test
    public void singleFavouriteIsNotDeletedPlainRecordIsWithItsFile() throws Exception {
        int favourite = insertRecord("[Fav]_[01-02-2024]_[10-11-12].wav", 1);
        int plain = insertRecord("[Plain]_[01-02-2024]_[10-11-13].wav", 0);
        MainActivity activity = Robolectric.setupActivity(MainFreeActivity.class);
        VoiceRecordsFragment fragment = openVoiceTab(activity, VoiceRecordsFragment.TypeFragment.D_All_Rec);
        VoiceRecordsAdapter adapter = fragment.getVoiceRecordsAdapter();

        adapter.addSelectedListId(new ArrayList<>(Collections.singletonList(favourite)));
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.vrcmDelete));
        assertEquals(app.getString(R.string.msg_ErrDeleteOneRecFavorite), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dict, "[Fav]_[01-02-2024]_[10-11-12].wav").exists());

        adapter.clearSelectedList(false);
        adapter.addSelectedListId(new ArrayList<>(Collections.singletonList(plain)));
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.vrcmDelete));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(dict, "[Plain]_[01-02-2024]_[10-11-13].wav").exists());
        try (Cursor cursor = DBContentProviderManager.VoiceRecords.getData(app, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(favourite, VRCHelper.getId(cursor));
        }
    }
}
