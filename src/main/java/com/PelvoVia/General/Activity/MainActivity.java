package com.PelvoVia.General.Activity;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.PelvoVia.CallRecorder.Adapter.CallRecordsPagerAdapter;
import com.PelvoVia.CallRecorder.Fragments.CRDialogFragment;
import com.PelvoVia.CallRecorder.Fragments.CREditFragment;
import com.PelvoVia.CallRecorder.Fragments.CallRecordsFragment;
import com.PelvoVia.CallRecorder.Fragments.ExceptionsFragment;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Fragments.MainDialogFragment;
import com.PelvoVia.General.Interface.ICVRFragment;
import com.PelvoVia.General.Service.notifications.actions.OpenUrlAction;
import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.Adapter.VoiceRecordsPagerAdapter;
import com.PelvoVia.VoiceRecorder.Fragmens.VRDialogFragment;
import com.PelvoVia.VoiceRecorder.Fragmens.VREditFragment;
import com.PelvoVia.VoiceRecorder.Fragmens.VoiceRecordsFragment;
import com.PelvoVia.license.LicenseHelper;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.io.File;
import java.util.ArrayList;

/**
 * The main screen: the toolbar with its search, the call-record and voice-record tabs, the
 * exceptions list, and the edit screen of a record. Shows the rules on the first start, then at
 * most one main dialog a start.
 */
public class MainActivity extends AppCompatActivity implements CallRecordsFragment.OnCallRecordsFragmentListener,
        CREditFragment.OnCREditFragmentListener, VREditFragment.OnVREditFragmentListener, SearchView.OnQueryTextListener,
        NavigationView.OnNavigationItemSelectedListener, VoiceRecordsFragment.OnVoiceRecordsFragmentListener {

    public enum ViewMode {
        SHOWING,
        HIDDEN
    }

    private static final int REQUEST_PERMISSIONS = 1;
    private static final String TAG_DIALOG_RULES = "dialog_rules";
    private static final String TAG_DIALOG_MAIN = "dialog_main";
    /** The rating and the offer come back this long after Later. */
    private static final long PERIOD_MAIN_DIALOGS = 3L * 24 * 60 * 60 * 1000;
    private static final String TAG_EDIT = "edit";
    private static final String SS_SECTION = "SS_SECTION";
    private static final String SS_ID_EDIT = "SS_ID_EDIT";
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_CONTACTS};

    private Settings mSettings;
    private Menu mMenu;
    private CallRecordsPagerAdapter mCRPagAdapter;
    private VoiceRecordsPagerAdapter mVRPagAdapter;
    private ViewPager mCRPager, mVRPager;
    private TabLayout mTabs;
    private View mAppBar, mSectionsLayout, mDetailLayout;
    private DrawerLayout mDrawer;
    private NavigationView mNavView;
    private int mSection = R.id.nav_CallRecords;
    private int mIdSelectedElementCR = -1, mIdSelectedElementVR = -1, mIdEdit = -1;
    private ViewMode mViewMode = ViewMode.SHOWING;
    private boolean mLockToolbarAndLayout;
    private String mQuery = "";
    private BillingProcessor mBillingProcessor;
    private boolean mBillingReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs restored by super.onCreate register themselves in the pager adapters.
        mSettings = new Settings(this);
        mCRPagAdapter = new CallRecordsPagerAdapter(this, getFragmentManager());
        mVRPagAdapter = new VoiceRecordsPagerAdapter(this, getFragmentManager());
        super.onCreate(savedInstanceState);
        // A link push (OpenUrlAction) opens its link over the main screen.
        Bundle push = getIntent().getBundleExtra("push");
        if (savedInstanceState == null && Intent.ACTION_VIEW.equals(getIntent().getAction())
                && push != null && push.getString(OpenUrlAction.URL) != null)
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(push.getString(OpenUrlAction.URL))));
        // The free versions start their own screen, with the ads.
        if (getClass() == MainActivity.class && Utils.isPelreLinFree(CVRApplication.getTypeApplication())) {
            startActivity(new Intent(this, MainFreeActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mAppBar = findViewById(R.id.main_appbar);
        mTabs = (TabLayout) findViewById(R.id.main_tabs);
        mSectionsLayout = findViewById(R.id.main_container);
        mDetailLayout = findViewById(R.id.main_detail);
        mCRPager = (ViewPager) findViewById(R.id.main_vpCallRecords);
        mVRPager = (ViewPager) findViewById(R.id.main_vpVoiceRecords);
        mDrawer = (DrawerLayout) findViewById(R.id.main_drawer);
        mNavView = (NavigationView) findViewById(R.id.main_navView);
        mNavView.setNavigationItemSelectedListener(this);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, toolbar,
                R.string.label_navDraw_open, R.string.label_navDraw_close);
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();

        ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onTabChanged();
            }
        };
        mCRPager.setAdapter(mCRPagAdapter);
        mCRPager.addOnPageChangeListener(pageListener);
        mVRPager.addOnPageChangeListener(pageListener);

        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateDetailVisibility();
            }
        });

        if (savedInstanceState != null) {
            mSection = savedInstanceState.getInt(SS_SECTION, mSection);
            mIdEdit = savedInstanceState.getInt(SS_ID_EDIT, mIdEdit);
        }
        // An edit screen restored on a turn gets its menu and record again; it reads them before its view exists.
        android.app.Fragment edit = getFragmentManager().findFragmentByTag(TAG_EDIT);
        if (edit != null) edit.setHasOptionsMenu(true);
        if (edit instanceof CREditFragment) {
            ((CREditFragment) edit).setUp(true);
            ((CREditFragment) edit).changeData(mIdEdit);
        } else if (edit instanceof VREditFragment) {
            ((VREditFragment) edit).setUp(true);
            ((VREditFragment) edit).changeData(mIdEdit);
        }
        showSection(mSection);
        updateDetailVisibility();
        updateNavPanelData();

        if (!isRulesAccept()) {
            if (getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_RULES) == null) {
                MainDialogFragment dlg = new MainDialogFragment();
                Bundle args = new Bundle();
                args.putInt(MainDialogFragment.ARG_DIALOG_TYPE, MainDialogFragment.DialogType.RULES);
                dlg.setArguments(args);
                dlg.show(getSupportFragmentManager(), TAG_DIALOG_RULES);
            }
        } else if (savedInstanceState == null) {
            requestPermissions();
            showMainDialog();
        }
        // The licence check at start: its answer goes to licensePurchased(), the settings, the ads and analytics.
        mBillingProcessor = LicenseHelper.INSTANCE.initializeBilling(this, new LicenseBillingHandler());
    }

    /** Shows on a start the first main dialog that the settings call for. */
    private void showMainDialog() {
        Settings.General general = mSettings.getGeneral();
        long now = System.currentTimeMillis();
        File dir = new File(mSettings.getOutputDir());
        int type;
        if (!(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) type = MainDialogFragment.DialogType.ERR_WRITE_DIR;
        else if (general.getShowDlgSettingsRecord()) type = MainDialogFragment.DialogType.SETTINGS_RECORD;
        else if (isNewVersion()) type = MainDialogFragment.DialogType.INFO_UPDATING;
        else if (!general.getRatingAccept() && now - general.getRatingDateLater() >= PERIOD_MAIN_DIALOGS)
            type = MainDialogFragment.DialogType.RATING;
        else if (Utils.isPelreLinFree(CVRApplication.getTypeApplication()) && !general.getLicensePurchased()
                && general.getShowOfferDlgBuyFullVersion()
                && now - general.getLaterDateShowDlgBuyFullVersion() >= PERIOD_MAIN_DIALOGS)
            type = MainDialogFragment.DialogType.OFFER_BUY_FULL_VERSION;
        else return;
        MainDialogFragment dlg = new MainDialogFragment();
        Bundle args = new Bundle();
        args.putInt(MainDialogFragment.ARG_DIALOG_TYPE, type);
        dlg.setArguments(args);
        dlg.show(getSupportFragmentManager(), TAG_DIALOG_MAIN);
    }

    /** Stores the app's versionCode; true when an older one was stored (a fresh install has none). */
    private boolean isNewVersion() {
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            int stored = mSettings.getGeneral().getVersionCode();
            mSettings.getGeneral().setVersionCode(versionCode);
            return stored != 0 && stored < versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        LicenseHelper.INSTANCE.releaseBilling(mBillingProcessor);
        super.onDestroy();
    }

    private class LicenseBillingHandler implements BillingProcessor.IBillingHandler {
        @Override
        public void onBillingInitialized() {
            mBillingReady = true;
            mBillingProcessor.loadOwnedPurchasesFromGoogle();
            LicenseHelper.INSTANCE.checkLicense(MainActivity.this, mBillingProcessor, true);
        }

        @Override
        public void onPurchaseHistoryRestored() {
            LicenseHelper.INSTANCE.checkLicense(MainActivity.this, mBillingProcessor, mBillingReady);
        }

        @Override
        public void onProductPurchased(String productId, TransactionDetails details) {
            LicenseHelper.INSTANCE.checkLicense(MainActivity.this, mBillingProcessor, mBillingReady);
        }

        @Override
        public void onBillingError(int errorCode, Throwable error) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SS_SECTION, mSection);
        outState.putInt(SS_ID_EDIT, mIdEdit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A free licence may have started or run out while away
        LicenseHelper.INSTANCE.checkLicense(this, mBillingProcessor, mBillingReady);
        // An exception may have been saved in ExceptionEditActivity meanwhile.
        ExceptionsFragment exceptions = getExceptionsFragment();
        if (exceptions != null) exceptions.updateData();
    }

    @Override
    public void onBackPressed() {
        if (mDrawer.isDrawerOpen(GravityCompat.START)) mDrawer.closeDrawer(GravityCompat.START);
        else if (getFragmentManager().getBackStackEntryCount() > 0) getFragmentManager().popBackStack();
        else super.onBackPressed();
    }

    // ===================== menu and search =====================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        mMenu = menu;
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_Search).getActionView();
        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenu();
        return super.onPrepareOptionsMenu(menu);
    }

    /** Shows the record items in the record sections; rebuilding the menu would close the search. */
    private void updateMenu() {
        if (mMenu == null) return;
        boolean records = !isDetailShown() && mSection != R.id.nav_Exceptions;
        mMenu.setGroupVisible(R.id.menu_grRecords, records);
        mMenu.findItem(R.id.menu_AddMark).setVisible(records
                && (mSection == R.id.nav_VoiceRecords ? mIdSelectedElementVR : mIdSelectedElementCR) > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mSection == R.id.nav_VoiceRecords) {
            switch (item.getItemId()) {
                case R.id.menu_Sort:
                    VRDialogFragment.showDialogSort(this);
                    return true;
                case R.id.menu_Group:
                    VRDialogFragment.showDialogGroup(this);
                    return true;
                case R.id.menu_AddMark:
                    VRDialogFragment.showDialogEditMark(this, mIdSelectedElementVR, -1, -1);
                    return true;
            }
        }
        switch (item.getItemId()) {
            case R.id.menu_Sort:
                CRDialogFragment.showDialogSort(this);
                return true;
            case R.id.menu_Group:
                CRDialogFragment.showDialogGroup(this);
                return true;
            case R.id.menu_AddMark:
                CRDialogFragment.showDialogEditMark(this, mIdSelectedElementCR, -1, -1);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Menu getMenu() {
        return mMenu;
    }

    /** The text is handed to every call-record tab, so that each lists the same search. */
    @Override
    public boolean onQueryTextSubmit(String query) {
        mQuery = query;
        for (CallRecordsFragment fragment : getCRFragments()) fragment.onQueryTextSubmit(query);
        for (ICVRFragment fragment : getVRFragments()) ((VoiceRecordsFragment) fragment).onQueryTextSubmit(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mQuery = newText;
        for (CallRecordsFragment fragment : getCRFragments()) fragment.onQueryTextChange(newText);
        for (ICVRFragment fragment : getVRFragments()) ((VoiceRecordsFragment) fragment).onQueryTextChange(newText);
        return true;
    }

    // ===================== navigation panel =====================

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_Power) {
            if (mSettings.getCallRecord().getPower()) CRDialogFragment.showDialogDisabledCallRecorder(this);
            else {
                mSettings.getCallRecord().setPower(true);
                updateNavPanelData();
            }
            return true;
        }
        mDrawer.closeDrawer(GravityCompat.START);
        if (item.getItemId() == R.id.nav_Settings) {
            SettingsActivity.startActivity(this, null);
            return true;
        }
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showSection(item.getItemId());
        return true;
    }

    /** Shows the recorder's power in the navigation panel. */
    public void updateNavPanelData() {
        MenuItem power = mNavView.getMenu().findItem(R.id.nav_Power);
        power.setChecked(mSettings.getCallRecord().getPower());
        power.setTitle(mSettings.getCallRecord().getPower() ? R.string.label_navDraw_PowerOn : R.string.label_navDraw_PowerOff);
    }

    private void showSection(int section) {
        mSection = section;
        mNavView.setCheckedItem(section);
        for (ICVRFragment fragment : getActiveFragments()) fragment.finishActionMode();
        mCRPager.setVisibility(section == R.id.nav_CallRecords ? View.VISIBLE : View.GONE);
        mVRPager.setVisibility(section == R.id.nav_VoiceRecords ? View.VISIBLE : View.GONE);
        if (section == R.id.nav_VoiceRecords && mVRPager.getAdapter() == null) mVRPager.setAdapter(mVRPagAdapter);

        FragmentManager fm = getFragmentManager();
        ExceptionsFragment exceptions = getExceptionsFragment();
        if (section == R.id.nav_Exceptions && exceptions == null)
            fm.beginTransaction().add(R.id.main_flSection, new ExceptionsFragment(), ExceptionsFragment.TAG).commit();
        else if (section != R.id.nav_Exceptions && exceptions != null)
            fm.beginTransaction().remove(exceptions).commit();

        if (section == R.id.nav_Exceptions) {
            mTabs.setVisibility(View.GONE);
            getSupportActionBar().setTitle(R.string.label_navDraw_item_Exceptions);
            getSupportActionBar().setSubtitle(null);
        } else {
            mTabs.setVisibility(View.VISIBLE);
            mTabs.setupWithViewPager(section == R.id.nav_CallRecords ? mCRPager : mVRPager);
            onTabChanged();
        }
        showToolbarAndLayout();
        updateMenu();
    }

    private ExceptionsFragment getExceptionsFragment() {
        return (ExceptionsFragment) getFragmentManager().findFragmentByTag(ExceptionsFragment.TAG);
    }

    private void onTabChanged() {
        // The new tab keeps the toolbar until the user scrolls it.
        setLockToolbarAndLayout(true);
        showToolbarAndLayout();
        updateActiveHead();
    }

    /**
     * The shown tab writes the header. A tab restored on a turn has no view yet, and a tab of the other section may
     * write its own on a load: each load's end calls this again.
     */
    private void updateActiveHead() {
        ICVRFragment fragment = getActiveFragment();
        if (fragment != null && !isDetailShown() && ((android.app.Fragment) fragment).getView() != null)
            fragment.updateHeadActionBar();
    }

    // ===================== tabs =====================

    public CallRecordsPagerAdapter getCRPagAdapter() {
        return mCRPagAdapter;
    }

    public VoiceRecordsPagerAdapter getVRPagAdapter() {
        return mVRPagAdapter;
    }

    /** The type of the tab shown in the current section (call or voice records); -1 in the exceptions or an edit screen. */
    public int getActiveTypeFragment() {
        if (mSection == R.id.nav_Exceptions || isDetailShown()) return -1;
        return mSection == R.id.nav_VoiceRecords ? mVRPager.getCurrentItem() : mCRPager.getCurrentItem();
    }

    private ICVRFragment getActiveFragment() {
        if (mSection == R.id.nav_CallRecords) return mCRPagAdapter.getCRItem(mCRPager.getCurrentItem());
        if (mSection == R.id.nav_VoiceRecords) return mVRPagAdapter.getVRItem(mVRPager.getCurrentItem());
        return null;
    }

    /** Only the shown tab gets context items: the other section's tabs stay attached, with another list. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ICVRFragment fragment = getActiveFragment();
        if (fragment == null) return super.onContextItemSelected(item);
        ((android.app.Fragment) fragment).onContextItemSelected(item);
        return true;
    }

    private ArrayList<CallRecordsFragment> getCRFragments() {
        ArrayList<CallRecordsFragment> list = new ArrayList<>();
        for (int i = 0; i < CallRecordsFragment.TypeFragment.SIZE; i++)
            if (mCRPagAdapter.getCRItem(i) != null) list.add(mCRPagAdapter.getCRItem(i));
        return list;
    }

    private ArrayList<ICVRFragment> getVRFragments() {
        ArrayList<ICVRFragment> list = new ArrayList<>();
        for (int i = 0; i < mVRPagAdapter.getCount(); i++)
            if (mVRPagAdapter.getVRItem(i) != null) list.add(mVRPagAdapter.getVRItem(i));
        return list;
    }

    private ArrayList<? extends ICVRFragment> getActiveFragments() {
        return mSection == R.id.nav_VoiceRecords ? getVRFragments() : getCRFragments();
    }

    public void notifyCRFragmentsDataChanged(boolean clearList) {
        for (ICVRFragment fragment : getCRFragments()) fragment.updateGroupData(clearList);
    }

    public void notifyCRFragmentsDataChildSetChanged(boolean refresh, boolean clearList) {
        if (refresh) notifyCRFragmentsDataChanged(clearList);
    }

    /** Reloads the Favourite tab, and the other tabs when refreshOthers. */
    public void notifyCRFavFragmentDataChangedOtherChildChanged(boolean clearFav, boolean refreshOthers, boolean clearOthers) {
        for (ICVRFragment fragment : getCRFragments()) {
            if (fragment.getTypeFragment() == CallRecordsFragment.TypeFragment.CR_Fav) fragment.updateGroupData(clearFav);
            else if (refreshOthers) fragment.updateGroupData(clearOthers);
        }
    }

    public void notifyVRFragmentsDataChanged(boolean clearList) {
        for (ICVRFragment fragment : getVRFragments()) fragment.updateGroupData(clearList);
    }

    public void notifyVRFragmentsDataChildSetChanged(boolean refresh, boolean clearList) {
        if (refresh) notifyVRFragmentsDataChanged(clearList);
    }

    /** Reloads the voice Favourite tab, and the other tabs when refreshOthers. */
    public void notifyVRFavFragmentDataChangedOtherChildChanged(boolean clearFav, boolean refreshOthers, boolean clearOthers) {
        for (ICVRFragment fragment : getVRFragments()) {
            if (fragment.getTypeFragment() == VoiceRecordsPagerAdapter.TYPE_FAV) fragment.updateGroupData(clearFav);
            else if (refreshOthers) fragment.updateGroupData(clearOthers);
        }
    }

    /** The marks icon of the rows follows the marks just written. */
    public void updateCRMarks() {
        notifyCRFragmentsDataChanged(false);
    }

    public void updateVRMarks() {
        notifyVRFragmentsDataChanged(false);
    }

    @Override
    public void onItemClick(ListView parent, View v, int position, long id) {
        // The selected row is highlighted and gets the Add mark item.
        for (CallRecordsFragment fragment : getCRFragments())
            if (fragment.getCallRecordsAdapter() != null) fragment.getCallRecordsAdapter().notifyDataSetChanged();
        updateMenu();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The selected voice record gets the Add mark item.
        updateMenu();
        return true;
    }

    @Override
    public void onCheck(View view) {
        // The action mode of the selection stands in the toolbar's place.
        showToolbarAndLayout();
    }

    @Override
    public void onLoadDataFinished(int typeFragment) {
        updateActiveHead();
        updateMenu();
    }

    public int getIdSelectedElementCR() {
        return mIdSelectedElementCR;
    }

    public void setIdSelectedElementCR(int id) {
        mIdSelectedElementCR = id;
    }

    public int getIdSelectedElementVR() {
        return mIdSelectedElementVR;
    }

    public void setIdSelectedElementVR(int id) {
        mIdSelectedElementVR = id;
    }

    // ===================== toolbar hiding =====================

    public ViewMode getViewMode() {
        return mViewMode;
    }

    public void hideToolbarAndLayout() {
        mAppBar.setVisibility(View.GONE);
        mViewMode = ViewMode.HIDDEN;
    }

    public void showToolbarAndLayout() {
        mAppBar.setVisibility(View.VISIBLE);
        mViewMode = ViewMode.SHOWING;
    }

    public boolean isLockToolbarAndLayout() {
        return mLockToolbarAndLayout;
    }

    public void setLockToolbarAndLayout(boolean lock) {
        mLockToolbarAndLayout = lock;
    }

    // ===================== edit screens =====================

    private boolean isDetailShown() {
        return getFragmentManager().getBackStackEntryCount() > 0;
    }

    private void updateDetailVisibility() {
        boolean detail = isDetailShown();
        mDetailLayout.setVisibility(detail ? View.VISIBLE : View.GONE);
        mSectionsLayout.setVisibility(detail ? View.GONE : View.VISIBLE);
        if (!detail) {
            mTabs.setVisibility(mSection == R.id.nav_Exceptions ? View.GONE : View.VISIBLE);
            updateActiveHead();
        } else mTabs.setVisibility(View.GONE);
        showToolbarAndLayout();
        updateMenu();
    }

    /** Opens the edit screen of a call record; the record stays locked while it is open. */
    public void editCallRecord(int id) {
        stopPlay();
        mIdEdit = id;
        for (ICVRFragment fragment : getCRFragments()) fragment.finishActionMode();
        CREditFragment fragment = CREditFragment.newInstance(CREditFragment.MODE_EDIT, -1, true);
        fragment.setHasOptionsMenu(true);
        fragment.setUp(true);
        fragment.changeData(id);
        getFragmentManager().beginTransaction().replace(R.id.main_detail, fragment, TAG_EDIT)
                .addToBackStack(TAG_EDIT).commit();
    }

    /** Opens the edit screen of a voice record. */
    public void editVoiceRecord(int id) {
        stopPlay();
        mIdEdit = id;
        for (ICVRFragment fragment : getVRFragments()) fragment.finishActionMode();
        VREditFragment fragment = VREditFragment.newInstance(VREditFragment.MODE_EDIT, -1);
        fragment.setHasOptionsMenu(true);
        fragment.setUp(true);
        fragment.changeData(id);
        getFragmentManager().beginTransaction().replace(R.id.main_detail, fragment, TAG_EDIT)
                .addToBackStack(TAG_EDIT).commit();
    }

    @Override
    public void onSaveData(boolean isChange) {
        getFragmentManager().popBackStack();
        if (isChange) {
            notifyCRFragmentsDataChanged(false);
            notifyVRFragmentsDataChanged(false);
        }
    }

    @Override
    public void onCancel(MenuItem item) {
        getFragmentManager().popBackStack();
    }

    // ===================== state, licence, ads, playback =====================

    public Settings getSettings() {
        return mSettings;
    }

    /** No folder scan runs in this version: records come only from the recorder. */
    public boolean isDataScanning() {
        return false;
    }

    public boolean isRulesAccept() {
        return mSettings.getGeneral().getRulesAccept();
    }

    public boolean licensePurchased() {
        return CVRApplication.licensePurchase;
    }

    /** Records play in an outside player (Utils.playRecordIn): nothing plays in this screen. */
    public void stopPlay() {
    }

    /** The full version shows no ads; MainFreeActivity shows them. */
    public void showInterstitialAd() {
    }

    public void showAd() {
    }

    /** The storage rules are set on the settings screen. */
    public void startSettingsActivityStorageRules() {
        SettingsActivity.startActivity(this, getString(R.string.pref_ScreenStorage_k));
    }

    /** Asks for the permissions the recorder and the lists need that are not granted yet. */
    public void requestPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        if (!missing.isEmpty())
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }
}
