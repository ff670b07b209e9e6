package com.PelvoVia.General.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;

import com.PelvoVia.CallRecorder.Activity.ExceptionEditActivity;
import com.PelvoVia.CallRecorder.Adapter.CallRecordsAdapterLV;
import com.PelvoVia.CallRecorder.Adapter.CallRecordsPagerAdapter;
import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.CallRecorder.Fragments.CallRecordsFragment;
import com.PelvoVia.CallRecorder.Utils.CRFileNameUtils;
import com.PelvoVia.General.Fragments.MainDialogFragment;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Settings;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.Adapter.VoiceRecordsPagerAdapter;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launcherStartsWithItsToolbar() {
        // The launcher hands over to the free version's screen, which shows the ads.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(launcher.isFinishing());
        Intent free = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainFreeActivity.class.getName(), free.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainFreeActivity.class, free).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        assertEquals(toolbar.getTitle(), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void decliningTheRulesClosesTheApp() {
        MainActivity activity = Robolectric.setupActivity(MainFreeActivity.class);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(new Settings(context).getGeneral().getRulesAccept());
    }

    @Test
    public void acceptingTheRulesStoresItAndAsksForPermissions() {
        MainActivity activity = Robolectric.setupActivity(MainFreeActivity.class);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(new Settings(context).getGeneral().getRulesAccept());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void tabsListTheirRecordsAndSearchNarrowsThem() throws IOException {
        int ann = record("Ann", "111", 1, 0);
        int bob = record("Bob", "222", 2, 0);
        MainActivity activity = start();

        assertEquals(Arrays.asList(ann, bob), shownIds(activity, CallRecordsFragment.TypeFragment.CR_All));
        assertEquals(Collections.singletonList(ann), shownIds(activity, CallRecordsFragment.TypeFragment.CR_Inc));

        showTab(activity, CallRecordsFragment.TypeFragment.CR_All);
        MenuItem search = activity.getMenu().findItem(R.id.menu_Search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("bo", false);
        waitFor(() -> shownIds(activity, CallRecordsFragment.TypeFragment.CR_All).equals(Collections.singletonList(bob)));
    }

    @Test
    public void favouriteFromTheActionModeGoesToTheFavouriteTab() throws Exception {
        int ann = record("Ann", "111", 1, 0);
        int bob = record("Bob", "222", 2, 0);
        MainActivity activity = start();
        CallRecordsFragment all = showTab(activity, CallRecordsFragment.TypeFragment.CR_All);

        // two checked, then one of them again: the single record's items are all offered back
        check(all, ann);
        check(all, bob);
        check(all, ann);
        Field mode = CallRecordsFragment.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        assertTrue(((ActionMode) mode.get(all)).getMenu().findItem(R.id.crcmAddInException).isVisible());
        all.onActionItemClicked(null, actionItem(activity, R.id.crcmAddFavorite));
        idle();

        assertEquals(1, favorite(bob));
        assertEquals(Collections.singletonList(bob), shownIds(activity, CallRecordsFragment.TypeFragment.CR_Fav));
    }

    @Test
    public void deleteKeepsTheFavouriteOfTheSelection() throws IOException {
        int ann = record("Ann", "111", 1, 1);
        int bob = record("Bob", "222", 2, 0);
        File bobFile = new File(path(bob));
        MainActivity activity = start();
        CallRecordsFragment all = showTab(activity, CallRecordsFragment.TypeFragment.CR_All);

        check(all, ann);
        check(all, bob);
        all.onActionItemClicked(null, actionItem(activity, R.id.crcmDelete));
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(bobFile.exists());
        assertTrue(new File(path(ann)).exists());
        waitFor(() -> shownIds(activity, CallRecordsFragment.TypeFragment.CR_All).equals(Collections.singletonList(ann)));
    }

    @Test
    public void editingTheNameRenamesTheFileAndTheRow() throws IOException {
        int ann = record("Ann", "111", 1, 0);
        MainActivity activity = start();
        CallRecordsFragment all = showTab(activity, CallRecordsFragment.TypeFragment.CR_All);

        check(all, ann);
        all.onActionItemClicked(null, actionItem(activity, R.id.crcmEdit));
        idle();
        ((EditText) activity.findViewById(R.id.cre_etNameSubscrider)).setText("Kate");
        shadowOf(activity).clickMenuItem(R.id.crem_Ok);
        idle();

        String path = path(ann);
        assertTrue(path, path.endsWith("[Kate]_[111]_[01-02-2024]_[10-00-00].amr"));
        String title = new File(path).getName().replace(".amr", "");
        assertEquals("01-02-2024", CRFileNameUtils.getDate(title));
        assertEquals("10-00-00", CRFileNameUtils.getTime(title));
        assertTrue(new File(path).exists());
        assertFalse(new File(context.getFilesDir(), "[Ann]_[111]_[01-02-2024]_[10-00-00].amr").exists());
        Cursor cursor = DBContentProviderManager.CallRecords.getOfId(context, ann);
        cursor.moveToFirst();
        assertEquals("Kate", CRCHelper.getNameSubscr(cursor));
        cursor.close();
    }

    @Test
    public void newExceptionIsListedAndAnEmptyPhoneIsRefused() {
        new Settings(context).getGeneral().setRulesAccept(true);
        ActivityController<MainFreeActivity> controller = Robolectric.buildActivity(MainFreeActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        activity.onNavigationItemSelected(navItem(activity, R.id.nav_Settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onNavigationItemSelected(navItem(activity, R.id.nav_Exceptions));
        idle();
        shadowOf(activity).clickMenuItem(R.id.excm_Add);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        controller.pause();

        ExceptionEditActivity edit = Robolectric.buildActivity(ExceptionEditActivity.class, intent).setup().get();
        idle();
        ((EditText) edit.findViewById(R.id.ee_etTitle)).setText("Office");
        shadowOf(edit).clickMenuItem(R.id.eemOk);
        assertEquals(context.getString(R.string.msg_ExceptionPhoneNumberEmpty), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        ((EditText) edit.findViewById(R.id.ee_etPhoneNumber)).setText("555");
        shadowOf(edit).clickMenuItem(R.id.eemOk);
        assertTrue(edit.isFinishing());
        // a second tap before the screen closes saves the same exception again
        shadowOf(edit).clickMenuItem(R.id.eemOk);

        controller.resume();
        idle();
        ExpandableListView list = activity.findViewById(R.id.exc_elvData);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void eachStartShowsTheMainDialogItsSettingsCallFor() throws IOException {
        Settings settings = new Settings(context);
        settings.getGeneral().setRulesAccept(true);
        File dir = new File(settings.getOutputDir());
        FileUtils.deleteDirectory(dir);
        assertTrue(dir.createNewFile());
        assertEquals(MainDialogFragment.DialogType.ERR_WRITE_DIR, startAndPress(DialogInterface.BUTTON_POSITIVE));
        assertTrue(dir.delete());
        assertEquals(MainDialogFragment.DialogType.SETTINGS_RECORD, startAndPress(DialogInterface.BUTTON_POSITIVE));
        // The fresh install's versionCode is stored without the changes.
        assertEquals(MainDialogFragment.DialogType.RATING, startAndPress(DialogInterface.BUTTON_NEUTRAL));
        assertEquals(MainDialogFragment.DialogType.OFFER_BUY_FULL_VERSION, startAndPress(DialogInterface.BUTTON_NEUTRAL));
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 2;
        assertEquals(MainDialogFragment.DialogType.INFO_UPDATING, startAndPress(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, startAndPress(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void turningThePhoneKeepsTheSectionTabAndTitle() throws IOException {
        int ann = record("Ann", "111", 1, 0);
        record("Bob", "222", 2, 0);
        new Settings(context).getGeneral().setRulesAccept(true);
        ActivityController<MainFreeActivity> controller = Robolectric.buildActivity(MainFreeActivity.class).setup();
        idle();
        ((MainDialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog_main")).dismiss();
        showTab(controller.get(), CallRecordsFragment.TypeFragment.CR_Inc);
        assertEquals("1", turn(controller).getSupportActionBar().getTitle());
        assertEquals(CallRecordsFragment.TypeFragment.CR_Inc, controller.get().getActiveTypeFragment());

        controller.get().onNavigationItemSelected(navItem(controller.get(), R.id.nav_VoiceRecords));
        idle();
        ((ViewPager) controller.get().findViewById(R.id.main_vpVoiceRecords)).setCurrentItem(VoiceRecordsPagerAdapter.TYPE_FAV, false);
        idle();
        assertEquals("0", turn(controller).getSupportActionBar().getTitle());
        assertEquals(VoiceRecordsPagerAdapter.TYPE_FAV, controller.get().getActiveTypeFragment());
        assertTrue(controller.get().findViewById(R.id.main_vpVoiceRecords).isShown());

        controller.get().onNavigationItemSelected(navItem(controller.get(), R.id.nav_Exceptions));
        idle();
        assertEquals(context.getString(R.string.label_navDraw_item_Exceptions), turn(controller).getSupportActionBar().getTitle());
        assertFalse(controller.get().findViewById(R.id.main_tabs).isShown());

        controller.get().onNavigationItemSelected(navItem(controller.get(), R.id.nav_CallRecords));
        idle();
        controller.get().editCallRecord(ann);
        idle();
        MainActivity turned = turn(controller);
        assertTrue(turned.findViewById(R.id.cre_etNameSubscrider).isShown());
        assertEquals("Ann", turned.getSupportActionBar().getTitle());
        assertTrue(turned.getSupportFragmentManager().findFragmentByTag("dialog_main") == null);
        turned.onBackPressed();
        idle();
        assertEquals("1", turned.getSupportActionBar().getTitle());
    }

    // ===================== helpers =====================

    /** Turns the phone: the activity is recreated from its saved state; answers the new one once its tabs loaded. */
    private static MainActivity turn(ActivityController<MainFreeActivity> controller) {
        controller.recreate();
        CallRecordsPagerAdapter tabs = controller.get().getCRPagAdapter();
        for (int i = 0; i < CallRecordsFragment.TypeFragment.SIZE; i++) {
            CallRecordsFragment tab = tabs.getCRItem(i);
            if (tab != null) waitFor(() -> tab.getCallRecordsAdapter() != null && tab.getCallRecordsAdapter().getCursor() != null);
        }
        return controller.get();
    }

    /** Starts the launcher and presses a button of the main dialog shown; answers its type, or 0. */
    private int startAndPress(int button) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).create().get();
        MainActivity activity = Robolectric.buildActivity(MainFreeActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        idle();
        MainDialogFragment dlg = (MainDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_main");
        if (dlg == null) return 0;
        ((AlertDialog) dlg.getDialog()).getButton(button).performClick();
        idle();
        return dlg.getArguments().getInt(MainDialogFragment.ARG_DIALOG_TYPE);
    }

    /** A recorded call: its file named as the recorder names it, and its row. */
    private int record(String name, String phone, int callType, int favorite) throws IOException {
        File file = new File(context.getFilesDir(), String.format("[%s]_[%s]_[01-02-2024]_[10-00-00].amr", name, phone));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[100]);
        }
        ContentValues cv = CRCHelper.createContentValues(file.getName(), file.getPath(), 100, name, phone, callType,
                65000, "2024-02-01 10:00:00", favorite, 0, 0, "");
        return (int) ContentUris.parseId(DBContentProviderManager.CallRecords.insertRecord(context, cv));
    }

    private String path(int id) {
        return CRCHelper.getPathFile(DBContentProviderManager.CallRecords.getOfId(context, id), true, true);
    }

    private int favorite(int id) {
        return CRCHelper.getFavorite(DBContentProviderManager.CallRecords.getOfId(context, id), true, true);
    }

    private MainActivity start() {
        new Settings(context).getGeneral().setRulesAccept(true);
        MainActivity activity = Robolectric.setupActivity(MainFreeActivity.class);
        idle();
        return activity;
    }

    private CallRecordsFragment showTab(MainActivity activity, int type) {
        ((ViewPager) activity.findViewById(R.id.main_vpCallRecords)).setCurrentItem(type, false);
        idle();
        CallRecordsFragment fragment = activity.getCRPagAdapter().getCRItem(type);
        waitFor(() -> fragment.getCallRecordsAdapter() != null && fragment.getCallRecordsAdapter().getCursor() != null);
        return fragment;
    }

    private List<Integer> shownIds(MainActivity activity, int type) {
        CallRecordsAdapterLV adapter = showTab(activity, type).getCallRecordsAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) ids.add((int) adapter.getItemId(i));
        Collections.sort(ids);
        return ids;
    }

    /** A tap on the record's avatar, as the row offers it. */
    private void check(CallRecordsFragment fragment, int id) {
        android.widget.ListView list = fragment.getExpandableListView();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == id)
                list.getChildAt(i).findViewById(R.id.iv_llAvatar).performClick();
        }
        idle();
    }

    /** An item of the action-mode menu, with the title its menu gives it. */
    private MenuItem actionItem(MainActivity activity, int itemId) {
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.getMenuInflater().inflate(R.menu.cr_cntx_menu, menu);
        return menu.findItem(itemId);
    }

    private MenuItem navItem(MainActivity activity, int itemId) {
        android.support.design.widget.NavigationView nav = activity.findViewById(R.id.main_navView);
        return nav.getMenu().findItem(itemId);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The loaders read on background threads: waits for the main thread to see their answer. */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
