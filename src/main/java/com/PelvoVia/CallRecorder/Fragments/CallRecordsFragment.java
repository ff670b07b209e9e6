/*
 * Shows one tab of call recordings (all, incoming, outgoing or favorites) in a list, loading rows
 * through a loader whose SQL where-clause joins the tab's fixed condition with the current search
 * text. The host MainActivity is the shared hub: the fragment reads settings, license and scan
 * state from it and stores the selected record id in it. Only the tab the activity reports as
 * active drives the action bar, the context menu and toolbar hiding. Checking rows in the adapter
 * starts an ActionMode whose menu is rebuilt on each change from the checked records' favorite,
 * contact, exception and cloud state, while a long press opens the same menu for one record. Menu
 * actions write flags into the call-record and cloud-data tables through DBContentProviderManager,
 * then start background work or ask the activity to refresh the tabs. The fragment must be built
 * with newInstance and attached to a MainActivity that implements OnCallRecordsFragmentListener.
 */
package com.PelvoVia.CallRecorder.Fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvoVia.CallRecorder.Activity.ExceptionEditActivity;
import com.PelvoVia.CallRecorder.Adapter.CallRecordsAdapterLV;
import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.CallRecorder.DataModel.CREHelper;
import com.PelvoVia.CallRecorder.DataModel.CallRecordItem;
import com.PelvoVia.CallRecorder.Loaders.CallRecordsLoader;
import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Fragments.ProgressFragment;
import com.PelvoVia.General.Interface.ICVRFragment;
import com.PelvoVia.General.Interface.IViewHolder;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Utils.DBUtils;
import com.PelvoVia.General.Utils.ThemeManager;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.General.Utils.WorkerUtils;
import com.PelvoVia.R;
import com.PelvoVia.ads.ManagerAds2;
import com.PelvoVia.ads.MyAd;
import com.PelvoVia.utils.DataHelper;
import com.crashlytics.android.Crashlytics;
import com.google.common.primitives.Ints;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the loader, click, scroll, search and ActionMode callbacks itself, so one instance
 * handles loading, selection and menu actions for its tab; single-record actions use the pressed
 * row's id in the context menu or the first checked id in action mode.
 */
public class CallRecordsFragment extends ProgressFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, CallRecordsAdapterLV.OnAdapterListener, ActionMode.Callback, AbsListView.OnScrollListener,
        SearchView.OnQueryTextListener, ICVRFragment
{
    /**
     * Reset in onAttach to include the tab number, so instances of different tabs can be told
     * apart.
     */
    private String logTag = CallRecordsFragment.class.getName();

    /**
     * Host activity cast in onAttach; many methods dereference it without a null check, so they
     * assume the fragment is attached.
     */
    private MainActivity mActivity;

    /**
     * Tab kinds; the value is passed to newInstance, selects the where-condition in onCreateLoader
     * and is added to the loader id, so each tab has its own loader.
     */
    public static class TypeFragment
    {
        public static final int CR_All = 0;
        public static final int CR_Inc = 1;
        public static final int CR_Out = 2;
        public static final int CR_Fav = 3;
        /**
         * Number of tab kinds defined above.
         */
        public static final int SIZE = 4;
    }

    /**
     * Bundle key for the tab kind, written by newInstance and read in onAttach.
     */
    private static final String ARG_TYPE_LIST = "ARG_TYPE_LIST";
    /**
     * Keys for the state written in onSaveInstanceState and read back in onActivityCreated.
     */
    private static final String SS_LIST = "SS_LIST";
    private static final String SS_LIST_POSITION = "SS_LIST_POSITION";
    private static final String SS_ITEM_POSITION = "SS_ITEM_POSITION";
    private static final String SS_CHECKED_GROUP_COUNT = "SS_CHECKED_GROUP_COUNT";
    private static final String SS_CHECKED_LIST = "SS_CHECKED_LIST";

    /**
     * States of the fold done by getFlagSelectedFavorite over the checked records: nothing seen
     * yet, all favorites, no favorites, or a mix.
     */
    private static final int FLAG_FAVORITE_NO_DATA = 0;
    private static final int FLAG_FAVORITE_All_FAV = 1;
    private static final int FLAG_FAVORITE_All_NO_FAV = 2;
    private static final int FLAG_FAVORITE_DIFFERENT = 3;

    /**
     * One of the TypeFragment values, read from the arguments in onAttach.
     */
    private int mTypeFragment = 0;

    /**
     * Kept across view recreation because onDestroyView leaves it set, which lets
     * onActivityCreated reuse an already loaded cursor instead of restarting the loader.
     */
    private CallRecordsAdapterLV mAdapter;
    private ListView mElv;
    /**
     * Current search text; empty means no text condition is added to the query.
     */
    private String mCurFilter = "";
    private boolean mExecExpandAll = false;
    private View mContentView;
    /**
     * The attached activity cast to the listener interface; cleared in onDetach, so every use
     * checks it for null.
     */
    private OnCallRecordsFragmentListener mListener;
    /**
     * Non-null while the selection action mode runs; startOrUpdateActionMode starts a mode only
     * when it is null, and onDestroyActionMode clears it.
     */
    private ActionMode mActionMode;
    /**
     * Set to this in onAttach and handed to startActionMode.
     */
    private ActionMode.Callback mActionModeCallback;
    /**
     * Ad placed in the list header; registered in onCreateView and unregistered in onDestroyView.
     */
    private MyAd ad;

    /**
     * First visible row seen by the previous layout check; refreshVisibleLayout compares against
     * it to tell scrolling down from scrolling up.
     */
    private int mLastfirstVisibleItem;

    /**
     * Returns the record id that onItemClick stored in the activity, so the selection lives
     * outside this fragment.
     */
    @Override
    public long getIdSelectedItem()
    {
        return mActivity.getIdSelectedElementCR();
    }

    /**
     * Adapter callback for a check toggle: refreshes the action mode or title first, then notifies
     * the activity.
     */
    @Override
    public void OnCheck(View view, int position, long id)
    {
        updateHeadActionBar();
        if (mListener != null) mListener.onCheck(view);
        // Any failure while showing the interstitial ad is sent to Crashlytics and dropped, so
        // toggling a check never fails because of the ad.
        try {
            mActivity.showInterstitialAd();
        } catch (Exception e) {
           Crashlytics.logException(e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        // Rows outside the adapter, such as the header and footer views, report an id below 1 and
        // are ignored.
        if (id < 1) return;
        // Record ids are narrowed to int here, as everywhere else in this class.
        mActivity.setIdSelectedElementCR((int) id);
        if (mListener != null) mListener.onItemClick((ListView) parent, v, position, id);
    }

    /**
     * Implemented by the host activity; onAttach throws ClassCastException when it is missing.
     */
    public interface OnCallRecordsFragmentListener
    {
        void onItemClick(ListView parent, View v, int position, long id);
        void onCheck(View view);
        void onLoadDataFinished(int typeFragment);
    }

    public CallRecordsFragment()
    {
    }

    /**
     * The only place that sets ARG_TYPE_LIST; a fragment made with the bare constructor has no
     * arguments for onAttach to read.
     */
    public static CallRecordsFragment newInstance(int typeFragment)
    {
        CallRecordsFragment fragment = new CallRecordsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE_LIST, typeFragment);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the list with its header and footer but returns the ProgressFragment view; the list
     * layout is kept in mContentView and installed by setContentView in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mContentView = inflater.inflate(R.layout.fragment_cr_data_listview, container, false);
        mElv = mContentView.findViewById(R.id.crfm_lv_Data);

        // Add header
        View headerView = inflater.inflate(R.layout.layout_header_lv, null, false);
        // The ad is created inside the header's container and registered with the shared ad
        // manager straight away.
        ad = new MyAd(getActivity()).init((LinearLayout) headerView.findViewById(R.id.ad_container));
        ManagerAds2.INSTANCE.registerAdsAndShow(ad);
        // Header and footer are added before onActivityCreated calls setAdapter; older platform
        // versions accept header views only before an adapter is set.
        mElv.addHeaderView(headerView);

        mElv.setHeaderDividersEnabled(false);

        // Add Footer
        View footerView = inflater.inflate(R.layout.layout_footer_lv, null, false);
        mElv.addFooterView(footerView);
        mElv.setFooterDividersEnabled(false);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Creates the adapter on first use, starts loading when the adapter has no cursor, wires
     * listeners and, after recreation, restores either the scroll position or the checked ids.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setContentView(mContentView);

        Boolean needCreateLoader = false;

        if (mAdapter == null)
            mAdapter = new CallRecordsAdapterLV(mActivity, null, ThemeManager.getUsingThemeId(
                mActivity.getSettings(), mActivity), mActivity.getSettings().getCallRecord().getShowPhotoContact());

        // A surviving cursor means only the view was rebuilt, so content is shown at once;
        // otherwise loading starts only when no scan is running and the rules are accepted, and is
        // left to updateGroupData or a search later.
        if (mAdapter.getCursor() == null)
        {
            if (!mActivity.isDataScanning() & mActivity.isRulesAccept())
            {
                startLoaderFragment(true);
                needCreateLoader = true;
            }
        }
        else setContentShown(true); // refresh fragment if needed

        mAdapter.setOnListener(this);

        mElv.setAdapter(mAdapter);

        // The empty view shows the no-records message whenever the adapter has no rows.
        TextView textView = mContentView.findViewById(android.R.id.empty);
        CVRApplication.setTypeFace(textView);
        textView.setText(R.string.msg_NoRecordsForDisplay);
        mElv.setEmptyView(textView);

        mElv.setOnItemClickListener(this);
        mElv.setOnScrollListener(this);
        registerForContextMenu(mElv);

        // Если после поворота
        if (savedInstanceState != null)
        {
            // Scroll state is restored only when no new load was started here, since a fresh load
            // empties the list; otherwise the saved checked ids go to the adapter so the selection
            // survives the reload.
            if (!needCreateLoader && savedInstanceState.getParcelable(SS_LIST) != null)
            {
                mElv.onRestoreInstanceState(savedInstanceState.getParcelable(SS_LIST));
                // SS_ITEM_POSITION is the pixel top of the first child, so row 12 saved with top
                // -30 reappears with 30 pixels of it above the list edge.
                mElv.setSelectionFromTop(savedInstanceState.getInt(SS_LIST_POSITION),
                        savedInstanceState.getInt(SS_ITEM_POSITION));

            }
            else mAdapter.addCheckedListId(savedInstanceState.getIntegerArrayList(SS_CHECKED_LIST));
        }
    }

    /**
     * Casts the activity to the listener and to MainActivity, reads the tab kind and registers
     * this instance with the activity's pager adapter under that kind.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mListener = (OnCallRecordsFragmentListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " должен реализовать OnCallRecordsFragmentListener");
        }

        mTypeFragment = getArguments().getInt(ARG_TYPE_LIST);

        mActivity = (MainActivity) getActivity();
        logTag = CallRecordsFragment.class.getName() + " " + mTypeFragment;

        mActionModeCallback = this;

        mActivity.getCRPagAdapter().setFragment(mTypeFragment, this, true);
    }

    /**
     * With the listener cleared, later loader and click callbacks skip notifying the activity.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    /**
     * Dropping the view references makes onSaveInstanceState skip list state and the public
     * refreshVisibleLayout do nothing until the view is rebuilt; the adapter is kept.
     */
    @Override
    public void onDestroyView()
    {
        mElv = null;
        mContentView = null;

        // Balances the registration in onCreateView; the next onCreateView makes a new ad.
        ManagerAds2.INSTANCE.unRegisterAds(ad);

        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Saves the list's own state, the first visible position, that row's pixel offset and the
     * checked ids; nothing is saved once the view is gone.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (mElv != null)
        {
            outState.putParcelable(SS_LIST, mElv.onSaveInstanceState());
            outState.putInt(SS_LIST_POSITION, mElv.getFirstVisiblePosition());
            outState.putIntegerArrayList(SS_CHECKED_LIST, mAdapter.getCheckedListId());

            // With no child views the offset falls back to 0.
            View itemView = mElv.getChildAt(0);
            outState.putInt(SS_ITEM_POSITION, itemView == null ? 0 : itemView.getTop());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
    	super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * menu_CheckAll is consumed without further action and menu_SwitchMode reaches return false;
     * other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_SwitchMode:
                break;
            case R.id.menu_CheckAll:

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }

    /**
     * Always shows the item; whether spCloudActivate holds is checked only when the item is
     * chosen.
     */
    private void prepareSpRecordItemsMenu(MenuItem syncItem)
    {
        syncItem.setVisible(true);
    }

    /**
     * Sync is always offered; download visibility comes from the record's row in the cloud-data
     * table and is hidden when no such row exists.
     */
    private void prepareCloudItemsMenu(MenuItem syncItem, MenuItem downloadItem, CallRecordItem callRecordItem)
    {
        syncItem.setVisible(true);

        Cursor cursor = null;
        try {
            cursor = DBContentProviderManager.CallRecordsDataCloud.getOfCallRecordId(mActivity, (int) callRecordItem.getId());
            if (cursor.moveToFirst()) {
                int fileLocationReal = CursorHelper.getInt(cursor, "FileLocationReal");
                int syncStatus = CursorHelper.getInt(cursor, "SyncStatus");
                // The ternary binds last, so download shows only when SyncStatus is 0 and either
                // the local file is missing or FileLocationReal is 1; for example an existing file
                // with FileLocationReal 0 hides it.
                downloadItem.setVisible(new File(callRecordItem.getPath()).exists() && fileLocationReal != 1 || syncStatus != 0 ? false : true);
            } else {
                downloadItem.setVisible(false);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Builds the long-press menu for one record, setting titles, icons and visibility from the
     * record's current database state; header, footer and group rows get no items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        MenuInflater inflater = mActivity.getMenuInflater();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Ids below 1 belong to the header and footer; returning before inflation leaves the menu
        // without items.
        if (info.id < 1) 
        	return;

        // Group rows are recognised by their view holder's type and likewise get no items.
        if (((IViewHolder) info.targetView.getTag()).getTypeView() == IViewHolder.TypeView.GROUP)
        	return;
        
        inflater.inflate(R.menu.cr_cntx_menu, menu); // Заполняет меню контекстное
        
        // Fallback header title, kept when the record row is no longer in the database.
        String headerTitle = getString(R.string.cm_label_Actions);

        Cursor cursor = null;
        try
        {
            cursor = DBContentProviderManager.CallRecords.getOfId(mActivity, (int) info.id);
            if (cursor.moveToFirst())
            {
                CallRecordItem callRecordItem = new CallRecordItem(cursor);
                // A stored name equal to the unknown label, compared after upper-casing both, is
                // replaced by the phone number in the header.
                boolean isUnknown = callRecordItem.getNameSubscr().toUpperCase()
                        .equals(getString(R.string.txt_Unknown).toUpperCase());
                headerTitle = isUnknown ? callRecordItem.getPhoneSubscr() : callRecordItem.getNameSubscr();
                headerTitle += ", " + DateUtils.formatDateTime(mActivity, callRecordItem.getDate().getTime(),
                        DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);

                // Изменяем действие, если избранное
                MenuItem item = menu.findItem(R.id.crcmAddFavorite);
                // Lollipop and later use the tinted white icons; older versions keep the grey and
                // amber drawables.
                int icDelFav = R.drawable.ic_favorite_grey600_24dp;
                int icAddFav = R.drawable.ic_favorite_amber_24px;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    icDelFav = R.drawable.ic_favorite_white_24dp_tint_gray_1;
                    icAddFav = R.drawable.ic_favorite_white_24dp_tint;
                }
                // The title also selects the action: onActionFavoriteClicked compares it with the
                // add and delete labels to choose the new Favorite value.
                if (callRecordItem.getFavorite())
                {
                    item.setTitle(getString(R.string.cm_label_DelFavorite));
                    item.setIcon(icDelFav);
                }
                else
                {
                    item.setTitle(getString(R.string.cm_label_AddFavorite));
                    item.setIcon(icAddFav);
                }

                // Изменяем действие, если существующий контакт
                Boolean existContact = Utils.existContact(mActivity, callRecordItem.getPhoneSubscr());

                MenuItem addContactItem = menu.findItem(R.id.crcmAddInContacts);
                MenuItem callItem = menu.findItem(R.id.crcmCall);
                // A number equal to the hidden-number label cannot be called or added as a
                // contact, so both items are hidden.
                if (callRecordItem.getPhoneSubscr().equals(getString(R.string.txt_HiddenNumber)))
                {
                    addContactItem.setVisible(false);
                    callItem.setVisible(false);
                }
                else
                {
                    addContactItem.setVisible(true);
                    callItem.setVisible(true);
                }

                // Only the label changes here; addOrOpenContact does its own contact lookup when
                // the item is chosen.
                if (existContact) addContactItem.setTitle(getString(R.string.cm_label_OpenContact));
                else addContactItem.setTitle(getString(R.string.cm_label_AddInContacts));

                // Изменяем действие, если запись или номер телефона в исключаемых записях
                MenuItem addExceptionItem = menu.findItem(R.id.crcmAddInException);
                // Without the purchased license the item always offers adding, and addException
                // then shows the purchase dialog instead of the editor.
                if (!isPurchased())
                {
                    addExceptionItem.setTitle(getString(R.string.cm_label_AddInExceptions));
                }
                else
                {
                    Cursor ce = null;
                    int id = 0;
                    try {
                        ce = DBContentProviderManager.Exceptions.getOfPhoneNumber(mActivity, callRecordItem.getPhoneSubscr());
                        // A positive exception id for this number switches the item to removal;
                        // the selection handler tells the two cases apart by this title.
                        id = CREHelper.getId(ce, true, true);
                    } finally {
                        if (ce != null) ce.close();
                    }

                    if (id > 0) addExceptionItem.setTitle(getString(R.string.cm_label_DelInExceptions));
                    else addExceptionItem.setTitle(getString(R.string.cm_label_AddInExceptions));
                }

                // Cloud and syncWithSpRecord items are set only when the record row was found.
                prepareCloudItemsMenu(menu.findItem(R.id.crcmSyncCloud), menu.findItem(R.id.crcmDownloadCloud), callRecordItem);

                prepareSpRecordItemsMenu(menu.findItem(R.id.syncWithSpRecord));
            }
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
        
        // Set even when the record was not found, with the generic actions title.
        menu.setHeaderTitle(headerTitle);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Read from the activity on every call rather than cached in this fragment.
     */
    private boolean isPurchased(){
        return mActivity.licensePurchased();
    }
    
    /**
     * Handles long-press choices for the pressed row's id; the record is looked up again for each
     * action instead of reusing what onCreateContextMenu read.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
    {
    	AdapterView.AdapterContextMenuInfo info = 
    			(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	
    	// MainActivity offers context-menu selections to the active tab only; any other returns
    	// false.
    	if (mActivity.getActiveTypeFragment() != getTypeFragment())
    		return false;
    	
    	switch (item.getItemId())
    	{
	    	case R.id.crcmPlayIn:
                onActionPlayInClicked((int) info.id);
                return true;

	    	case R.id.crcmEdit:
                mActivity.editCallRecord((int) info.id);
                return true;

	    	case R.id.crcmAddFavorite:
                // The single id is wrapped in a list so the same helpers serve the multi-select
                // action mode; false leaves any running action mode open.
                ArrayList<Integer> favoriteIds = new ArrayList<>();
                favoriteIds.add((int) info.id);
                onActionFavoriteClicked(item, favoriteIds, false);
                return true;

            case R.id.crcmSyncCloud:
                ArrayList<Integer> syncIds = new ArrayList<>();
                syncIds.add((int) info.id);
                onActionSyncClicked(item, syncIds);
                return true;

            case R.id.syncWithSpRecord:
                // When spCloudActivate reports false, the user is sent to the storage settings
                // instead of the record being queued.
                if (DataHelper.INSTANCE.spCloudActivate(mActivity.getSettings())) {
                    DBUtils.INSTANCE.addIdsForSpRecordSync(mActivity, new int[]{(int) info.id}, true);
                } else {
                    mActivity.startSettingsActivityStorageRules();
                }
                return true;

            case R.id.crcmDownloadCloud:
                ArrayList<Integer> downloadIds = new ArrayList<>();
                downloadIds.add((int) info.id);
                downloadCloud(downloadIds);

                // After the download is flagged, the activity is asked to refresh the tabs' data.
                mActivity.notifyCRFragmentsDataChildSetChanged(true, false);
                return true;

	    	case R.id.crcmCall:
                com.PelvoVia.utils.Utils.INSTANCE.callSubscriber(mActivity, (int) info.id);
                return true;

	    	case R.id.crcmFilterNumber:
                // Expands the toolbar search, submits the record's phone number as the query and
                // then clears focus from the search field.
                MenuItem searchItem = mActivity.getMenu().findItem(R.id.menu_Search);
                searchItem.expandActionView();
                Cursor cursor = null;
                String phoneSubscr = "";
                try {
                    cursor = DBContentProviderManager.CallRecords.getOfId(mActivity, (int) info.id);
                    phoneSubscr = CRCHelper.getPhoneSubscr(cursor, true, true);
                } finally {
                    if (cursor != null) cursor.close();
                }

                SearchView searchView = (SearchView) searchItem.getActionView();
                searchView.setQuery(phoneSubscr, true);
                searchView.clearFocus();
                return true;

	    	case R.id.crcmAddInContacts:
                // Reuses cursor and phoneSubscr declared in the crcmFilterNumber case, since all
                // cases share one switch scope.
                cursor = null;
                phoneSubscr = "";
                try {
                    cursor = DBContentProviderManager.CallRecords.getOfId(mActivity, (int) info.id);
                    phoneSubscr = CRCHelper.getPhoneSubscr(cursor, true, true);
                } finally {
                    if (cursor != null) cursor.close();
                }

                addOrOpenContact(phoneSubscr);
	    		return true;
	    		
	    	case R.id.crcmAddInException:
	    		// The branch follows the title set in onCreateContextMenu; a title matching
	    		// neither label does nothing.
	    		if (item.getTitle().equals(getString(R.string.cm_label_AddInExceptions))) addException((int) info.id);
                else if (item.getTitle().equals(getString(R.string.cm_label_DelInExceptions)))
                {
                    cursor = null;
                    phoneSubscr = "";
                    try {
                        cursor = DBContentProviderManager.CallRecords.getOfId(mActivity, (int) info.id);
                        phoneSubscr = CRCHelper.getPhoneSubscr(cursor, true, true);
                    } finally {
                        if (cursor != null) cursor.close();
                    }

                    int id = 0;
                    Cursor ce = null;
                    try {
                        // The exception is looked up by the record's phone number and deleted by
                        // its id; when none is found the id stays 0.
                        ce = DBContentProviderManager.Exceptions.getOfPhoneNumber(mActivity, phoneSubscr);
                        id = CREHelper.getId(ce, true, true);
                    } finally {
                        if (ce != null) ce.close();
                    }

                    delException(id);
                }
	    		return true;

            case R.id.crcmShare:
                ArrayList<String> list = new ArrayList<>();
                cursor = null;
                try {
                    cursor = DBContentProviderManager.CallRecords.getOfId(mActivity, (int) info.id);
                    list.add(CRCHelper.getPathFile(cursor, true, true));
                } finally {
                    if (cursor != null) cursor.close();
                }
                startActivity(Intent.createChooser(Utils.createAudioSharingIntent(list, mActivity), getString(R.string.cm_label_Send)));

                eventShare(String.valueOf(mAdapter.getCount()), "MY_PARAM_COUNT_CHECKED", "RECORDS", "share");
                return true;
	    	case R.id.crcmCheckAll:
                // Checking every row makes updateHeadActionBar start the action mode.
                mAdapter.checkedAllItem(true);
                updateHeadActionBar();
                return true;
                	    		    		
	    	case R.id.crcmDelete:
                ArrayList<Integer> listIds = new ArrayList<>();
                cursor = null;
                int favorite = 0;
                try {
                    cursor = DBContentProviderManager.CallRecords.getOfId(mActivity, (int) info.id);
                    favorite = CRCHelper.getFavorite(cursor, true, true);
                } finally {
                    if (cursor != null) cursor.close();
                }
                // A favorite record cannot be deleted alone from this menu: a toast is shown and
                // no dialog opens.
                if (favorite == 1)
                    Toast.makeText(mActivity, getString(R.string.msg_ErrDeleteOneRecFavorite), Toast.LENGTH_LONG).show();
                else
                {
                    listIds.add((int) info.id);
                    // The deletion itself is left to the confirmation dialog, which receives the
                    // id list.
                    CRDialogFragment.showDialogDelete(mActivity, listIds);
                }
                return true;

            default:
	        	return super.onContextItemSelected(item);
    	}
	}

    /**
     * With clearList true shows the progress state and empties the list, otherwise keeps the
     * current rows visible during loading; then restarts this tab's loader if it exists or creates
     * it.
     */
    public void startLoaderFragment(Boolean clearList)
    {
        // Class-name hash plus tab kind gives each tab a distinct id in the activity's shared
        // loader manager: hash H yields H, H+1, H+2 and H+3, still distinct if the sum wraps.
        int LOADER_ID = getClass().getName().hashCode() + mTypeFragment;
        
        if (clearList)
        {
            setContentShown(false);
            mAdapter.changeCursor(null);
        }
        else setContentShown(true);
        

        // restartLoader is needed for an existing loader so onCreateLoader runs again with the
        // current filter; initLoader would keep the old query.
        Loader<Cursor> loader = mActivity.getSupportLoaderManager().getLoader(LOADER_ID);
        if (loader != null)
        	mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        else 
        	mActivity.getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    /**
     * Builds the where-clause from the tab kind and search text and the sort order from settings,
     * and hands the same where-clause to the adapter.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        StringBuilder whereBuilder = new StringBuilder();
    	
        // Выбираем данные для загрузки в соответствии с типом вкладки
        switch (mTypeFragment)
    	{
    		// All records: no condition, so the clause stays empty unless a search is active.
    		case TypeFragment.CR_All:
    			whereBuilder.append("");
    			break;
    		// Incoming, outgoing and favorite tabs filter on CallType 1, CallType 2 and Favorite
    		// 1.
    		case TypeFragment.CR_Inc:
                whereBuilder.append("CallType");
                whereBuilder.append(" = ");
                whereBuilder.append(1);
    			break;
    		case TypeFragment.CR_Out:
                whereBuilder.append("CallType");
                whereBuilder.append(" = ");
                whereBuilder.append(2);
    		    break;
    		case TypeFragment.CR_Fav:
                whereBuilder.append("Favorite");
                whereBuilder.append(" = ");
                whereBuilder.append(1);
    			break;
    	}
    	
    	// A search adds a parenthesised OR over phone, name and comment columns, joined with and
    	// when a tab condition exists; tab CR_Inc with text O'Neil gives CallType = 1 and
    	// (PhoneSubscr like '%o''neil%' or NameSubscr_SRC like '%o''neil%' or
    	// CALL_RECORDS.Comment_SRC like '%o''neil%').
    	if (!mCurFilter.equals(""))
    	{
    		if (!whereBuilder.toString().equals("")) whereBuilder.append(" and ");
    		
    		// The text is lowercased and single quotes are doubled so they stay inside the quoted
    		// SQL literals.
    		String filter = mCurFilter.toLowerCase().replaceAll("'", "''");
            whereBuilder.append("(");
            whereBuilder.append("PhoneSubscr");
            whereBuilder.append(" like '%");
            whereBuilder.append(filter);
            whereBuilder.append("%' or ");

            whereBuilder.append("NameSubscr_SRC");
            whereBuilder.append(" like '%");
            whereBuilder.append(filter);
            whereBuilder.append("%' or ");

            whereBuilder.append("CALL_RECORDS");
            whereBuilder.append(".");
            whereBuilder.append("Comment_SRC");
            whereBuilder.append(" like '%");
            whereBuilder.append(filter);
            whereBuilder.append("%')");
    	}

    	String where = whereBuilder.toString();
    	
    	mActivity.getSettings().getCallRecord().getGroupCol().equals("DateTimeRec");

		// Column and direction from the settings joined by a space, for example sort column
		// DateTimeRec with type desc gives DateTimeRec desc.
		String sortOrder = String.format("%s %s", mActivity.getSettings().getCallRecord().getSortCol(),
    					mActivity.getSettings().getCallRecord().getSortType());

        mAdapter.setWhereFilter(where);
    	return new CallRecordsLoader(mActivity, where, sortOrder);
    }

    /**
     * Swaps in the new cursor, reconciles checked ids with it, shows the content and refreshes the
     * action bar only for the active tab before telling the activity.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        mAdapter.changeCursor(data);
        mExecExpandAll = true;

        // Checked ids from before the reload are verified against the new data only when any
        // exist.
        if (mAdapter.getCountChecked() > 0) mAdapter.verificationCheckedList();

        // A detached fragment skips this; a resumed one animates, while a load finishing in the
        // background switches without animation.
        if (this.isAdded())
        {
            if (isResumed()) setContentShown(true);
            else setContentShownNoAnimation(true);
        }

        // Only the active tab may change the shared action bar, so a background tab's reload does
        // not overwrite the visible tab's title.
        if (mActivity.getActiveTypeFragment() == getTypeFragment()) updateHeadActionBar();
        if (mListener != null) mListener.onLoadDataFinished(getTypeFragment());
    }
    
    /**
     * The loader's cursor is being released, so the adapter must stop using it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) 
    {
    	mAdapter.changeCursor(null);
    }

    // CALLBACKS для ActionMode
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        // Reuses the long-press menu resource; onPrepareActionMode then hides and relabels items
        // for the current selection.
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.cr_cntx_menu, menu);
        return true;
    }

    /**
     * Runs when the mode starts and on every invalidate from startOrUpdateActionMode, so each
     * check change recomputes the favorite label, the per-count visibility and the checked/all
     * title.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {       
    	CallRecordItem callRecordItem = null;
    	Cursor cursor = null;

        // All checked records favorite offers removal, none or a mix offers adding, and no rows
        // found leaves the item as inflated.
        int flagSelectedFavorite = calcFlagSelectedFavorite();

        // Items
        MenuItem favoriteItem = menu.findItem(R.id.crcmAddFavorite);
        int icDelFav = R.drawable.ic_favorite_grey600_24dp;
        int icAddFav = R.drawable.ic_favorite_amber_24px;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icDelFav = R.drawable.ic_favorite_white_24dp_tint_gray_1;
            icAddFav = R.drawable.ic_favorite_white_24dp_tint;
        }
        switch (flagSelectedFavorite) {
            case FLAG_FAVORITE_All_FAV:
                favoriteItem.setTitle(getString(R.string.cm_label_DelFavorite));
                favoriteItem.setIcon(icDelFav);
                break;
            case FLAG_FAVORITE_All_NO_FAV:
            case FLAG_FAVORITE_DIFFERENT:
                favoriteItem.setTitle(getString(R.string.cm_label_AddFavorite));
                favoriteItem.setIcon(icAddFav);
                break;
            case FLAG_FAVORITE_NO_DATA:
            default:
                break;
        }

        MenuItem playInItem = menu.findItem(R.id.crcmPlayIn);
        MenuItem addContactItem = menu.findItem(R.id.crcmAddInContacts);
        MenuItem addExceptionItem = menu.findItem(R.id.crcmAddInException);
        MenuItem editItem = menu.findItem(R.id.crcmEdit);
        MenuItem callItem = menu.findItem(R.id.crcmCall);
        MenuItem filterNumberItem = menu.findItem(R.id.crcmFilterNumber);
        MenuItem syncCloudItem = menu.findItem(R.id.crcmSyncCloud);
        MenuItem syncSpRecordItem = menu.findItem(R.id.syncWithSpRecord);
        MenuItem downloadCloudItem = menu.findItem(R.id.crcmDownloadCloud);
        // Кол-во выбранных записей > 1
        if (mAdapter.getCountChecked() > 1)
        {
            playInItem.setVisible(false);
            addContactItem.setVisible(false);
            addExceptionItem.setVisible(false);
            editItem.setVisible(false);
            callItem.setVisible(false);
            filterNumberItem.setVisible(false);

            // Если есть настроенные аккаунты, то отображаем пункты меню связанные с облаками
            Boolean existSettingsCloud = CursorHelper.getInt(
                    DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(mActivity, 1),
                    "_id", true, true) > 0;
            // Cloud items depend on an active account row of cloud type 1; without one only
            // download is hidden here and the sync item keeps its previous visibility.
            if (existSettingsCloud)
            {
                syncCloudItem.setVisible(true);

                // Видимость элемента downloadCloud
                try {
                    // Download is offered when any checked record has a cloud row with SyncStatus
                    // 0 and FileLocationReal 1: the clause is the id section from genSectionIn
                    // followed by those two conditions.
                    String where = String.format("%s and %s = %s and %s = %s",
                            Utils.genSectionIn("Fk_id_record", mAdapter.getCheckedListId()),
                            "SyncStatus",
                            0,
                            "FileLocationReal",
                            1);

                    cursor = DBContentProviderManager.CallRecordsDataCloud.
                            getData(mActivity, null, where, null, null);
                    if (cursor != null && cursor.moveToFirst()) downloadCloudItem.setVisible(true);
                    else downloadCloudItem.setVisible(false);
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
            else downloadCloudItem.setVisible(false);
        }

        // Кол-во выбранных записей == 1
        if (mAdapter.getCountChecked() == 1)
        {
            // Exactly one checked: the single-record items return, and the record is read by the
            // first checked id to refine them.
            playInItem.setVisible(true);
            addExceptionItem.setVisible(true);
            editItem.setVisible(true);
            callItem.setVisible(true);
            filterNumberItem.setVisible(true);

            cursor = null;
            try {
                cursor = DBContentProviderManager.CallRecords.getOfId(mActivity, mAdapter.getIdFirstItemChecked());
                if (cursor.moveToFirst()) callRecordItem = new CallRecordItem(cursor);
            } finally {
                if (cursor != null) cursor.close();
            }

            // A checked id whose row is already gone leaves the single-record items as they are.
            if (callRecordItem != null)
            {
                // Same per-record rules as the long-press menu: cloud items, hidden-number
                // handling, contact label and exception label.
                prepareCloudItemsMenu(syncCloudItem, downloadCloudItem, callRecordItem);

                if (callRecordItem.getPhoneSubscr().equals(getString(R.string.txt_HiddenNumber)))
                {
                    addContactItem.setVisible(false);
                    callItem.setVisible(false);
                }
                else
                {
                    addContactItem.setVisible(true);
                    callItem.setVisible(true);
                }

                if (Utils.existContact(mActivity, callRecordItem.getPhoneSubscr()))
                    addContactItem.setTitle(getString(R.string.cm_label_OpenContact));
                else
                    addContactItem.setTitle(getString(R.string.cm_label_AddInContacts));

                if (!isPurchased())
                {
                    addExceptionItem.setTitle(getString(R.string.cm_label_AddInExceptions));
                }
                else
                {
                    Cursor ce = null;
                    int id = 0;
                    try {
                        ce = DBContentProviderManager.Exceptions.getOfPhoneNumber(mActivity, callRecordItem.getPhoneSubscr());
                        id = CREHelper.getId(ce, true, true);
                    } finally {
                        if (ce != null) ce.close();
                    }

                    if (id > 0) addExceptionItem.setTitle(getString(R.string.cm_label_DelInExceptions));
                    else addExceptionItem.setTitle(getString(R.string.cm_label_AddInExceptions));
                }
            }

        }

        // The syncWithSpRecord item is shown for any selection size.
        prepareSpRecordItemsMenu(syncSpRecordItem);

        // Checked count over all adapter rows, so 3 checked of 42 gives 3/42.
        String title = String.format("%s/%s", mAdapter.getCountChecked(), calcAllRecordsCount());
        mode.setTitle(title);
        
        return true;
    }

    /**
     * Whitespace-only text counts as empty; an unchanged filter does nothing, otherwise the filter
     * is stored and the list reloaded without being emptied first.
     */
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        if (TextUtils.isEmpty(query.trim())) query = "";
        if (mCurFilter.equals(query)) return true;

        mCurFilter = query;

        // During a data scan the reload is skipped but the new filter is kept, so the next load
        // applies it.
        if (!mActivity.isDataScanning()) startLoaderFragment(false);
        return true;
    }

    /**
     * Same handling as onQueryTextSubmit, so the list refilters while the user types.
     */
    @Override
    public boolean onQueryTextChange(String newText)
    {
        if (TextUtils.isEmpty(newText.trim())) newText = "";
        if (mCurFilter.equals(newText)) return true;
        
        mCurFilter = newText;

        if (!mActivity.isDataScanning()) startLoaderFragment(false);
        return true;
    }

    /**
     * Single-record actions use getIdFirstItemChecked, and onPrepareActionMode shows them only
     * when exactly one record is checked; bulk actions take the whole checked list.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
    	switch (item.getItemId())
    	{
    		case R.id.crcmPlayIn:
                onActionPlayInClicked(mAdapter.getIdFirstItemChecked());
                return true;

    		case R.id.crcmEdit:
                mActivity.editCallRecord(mAdapter.getIdFirstItemChecked());
    			return true;
    			
    		case R.id.crcmAddFavorite:
                // true ends the action mode after the favorites are updated.
                onActionFavoriteClicked(item, mAdapter.getCheckedListId(), true);
    			return true;
    			
	    	case R.id.crcmCall:
                com.PelvoVia.utils.Utils.INSTANCE.callSubscriber(mActivity, mAdapter.getIdFirstItemChecked());
	    		return true;

	    	case R.id.crcmSyncCloud:
                onActionSyncClicked(item, mAdapter.getCheckedListId());
	    		return true;

	    	case R.id.crcmDownloadCloud:
                downloadCloud(mAdapter.getCheckedListId());
                mActivity.notifyCRFragmentsDataChildSetChanged(true, false);
	    		return true;
	    		
	    	case R.id.crcmFilterNumber:
                MenuItem searchItem = mActivity.getMenu().findItem(R.id.menu_Search);
                searchItem.expandActionView();
                Cursor cursor = null;
                String phoneSubscr = "";
                try {
                    cursor = DBContentProviderManager.CallRecords.getOfId(mActivity, mAdapter.getIdFirstItemChecked());
                    phoneSubscr = CRCHelper.getPhoneSubscr(cursor, true, true);
                } finally {
                    if (cursor != null) cursor.close();
                }

                SearchView searchView = (SearchView) searchItem.getActionView();
	    		searchView.setQuery(phoneSubscr, true);
	    		searchView.clearFocus();
	    		return true;
	    		
	    	case R.id.crcmAddInContacts:
                cursor = null;
                phoneSubscr = "";
                try {
                    cursor = DBContentProviderManager.CallRecords.getOfId(mActivity, mAdapter.getIdFirstItemChecked());
                    phoneSubscr = CRCHelper.getPhoneSubscr(cursor, true, true);
                } finally {
                    if (cursor != null) cursor.close();
                }

                addOrOpenContact(phoneSubscr);
	    		return true;
	    		
	    	case R.id.crcmAddInException:
	    		// The labels compared here were set by onPrepareActionMode for the checked record,
	    		// as in the long-press menu.
	    		if (item.getTitle().equals(getString(R.string.cm_label_AddInExceptions))) addException(mAdapter.getIdFirstItemChecked());
                else if (item.getTitle().equals(getString(R.string.cm_label_DelInExceptions)))
                {
                    cursor = null;
                    phoneSubscr = "";
                    try {
                        cursor = DBContentProviderManager.CallRecords.getOfId(mActivity, mAdapter.getIdFirstItemChecked());
                        phoneSubscr = CRCHelper.getPhoneSubscr(cursor, true, true);
                    } finally {
                        if (cursor != null) cursor.close();
                    }

                    int id = 0;
                    Cursor ce = null;
                    try {
                        ce = DBContentProviderManager.Exceptions.getOfPhoneNumber(mActivity, phoneSubscr);
                        id = CREHelper.getId(ce, true, true);
                    } finally {
                        if (ce != null) ce.close();
                    }

                    delException(id);
                }
	    		return true;
                             	
	    	case R.id.crcmCheckAll:
                mAdapter.checkedAllItem(true);
	    		updateHeadActionBar();
	    		return true;
	    		
	    	case R.id.crcmDelete:
                // The favorite guard applies only to a single checked record; with several
                // checked, the dialog receives all ids, favorites included.
                if (mAdapter.getCountChecked() == 1)
                {
                    cursor = null;
                    int favorite = 0;
                    try {
                        cursor = DBContentProviderManager.CallRecords.getOfId(mActivity, mAdapter.getIdFirstItemChecked());
                        favorite = CRCHelper.getFavorite(cursor, true, true);
                    } finally {
                        if (cursor != null) cursor.close();
                    }

                    if (favorite == 1)
                    {
                        Toast.makeText(mActivity, getString(R.string.msg_ErrDeleteOneRecFavorite), Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                ArrayList<Integer> listIds = mAdapter.getCheckedListId();
                CRDialogFragment.showDialogDelete(mActivity, listIds);
                return true;

            case R.id.crcmShare:
                ArrayList<String> list = new ArrayList<>();
                cursor = null;
                try {
                    // Paths of all checked records are collected in cursor order and shared in one
                    // chooser.
                    cursor = DBContentProviderManager.CallRecords.getOfIds(mActivity, mAdapter.getCheckedListId());
                    while (cursor.moveToNext()) {
                        list.add(CRCHelper.getPathFile(cursor));
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }

                startActivity(Intent.createChooser(Utils.createAudioSharingIntent(list, mActivity), getString(R.string.cm_label_Send)));

                eventShare(String.valueOf(mAdapter.getCount()), "MY_PARAM_COUNT_CHECKED", "RECORDS", "share");
                return true;

            case R.id.syncWithSpRecord:
                if (DataHelper.INSTANCE.spCloudActivate(mActivity.getSettings())) {
                    // Ints.toArray turns the checked id list into the int array the queue call
                    // takes.
                    DBUtils.INSTANCE.addIdsForSpRecordSync(mActivity, Ints.toArray(mAdapter.getCheckedListId()), true);
                } else {
                    mActivity.startSettingsActivityStorageRules();
                }
                return true;

    		// Returning false reports the item as not handled by this mode.
    		default:
    			return false; 			
    	}
    }

	/**
	 * Runs however the mode ends, including the back key; clearing mActionMode lets the next check
	 * start a new mode, and unchecking every row keeps selection and mode in step.
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode)
    {
        mActionMode = null;
        mAdapter.resetCheckedItems(true);
	}

    @Override
    public int getTypeFragment()
    {
        return mTypeFragment;
    }

    /**
     * The adapter is marked busy only during a fling, and the list is redrawn once scrolling goes
     * idle.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        switch (scrollState)
        {
            case SCROLL_STATE_IDLE:
                mAdapter.setBusy(false);
                mAdapter.notifyDataSetChanged();
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                mAdapter.setBusy(false);
                break;
            case SCROLL_STATE_FLING:
                mAdapter.setBusy(true);
                break;
        }

        // Every scroll state change releases the activity's lock, so refreshVisibleLayout can hide
        // or show the toolbar again.
        mActivity.setLockToolbarAndLayout(false);

    }

    /**
     * Forwards each scroll callback without force, so an unchanged first row never hides the
     * toolbar from here.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Для Toolbar и плавающей кнопки
        refreshVisibleLayout(firstVisibleItem, visibleItemCount, totalItemCount, false);
    }

    /**
     * With checks present, starts or refreshes the action mode; otherwise ends it and sets the
     * action bar title to this tab's row count, such as 42, clearing the subtitle.
     */
    @Override
    public void updateHeadActionBar()
    {
        if (mAdapter.getCountChecked() > 0) startOrUpdateActionMode();
        else {
            finishActionMode();

            int count = 0;
            String subTitle = "";

            // All four tab kinds show the same plain count.
            count = calcAllRecordsCount();
            switch (mTypeFragment) {
                case TypeFragment.CR_All:
                    subTitle = String.valueOf(count);
                    break;
                case TypeFragment.CR_Inc:
                    subTitle = String.valueOf(count);
                    break;
                case TypeFragment.CR_Out:
                    subTitle = String.valueOf(count);
                    break;
                case TypeFragment.CR_Fav:
                    subTitle = String.valueOf(count);
                    break;
            }

            mActivity.getSupportActionBar().setTitle(subTitle);
            mActivity.getSupportActionBar().setSubtitle(null);
        }
    }

    /**
     * The first check starts the mode; later calls invalidate it so onPrepareActionMode recomputes
     * the menu and title.
     */
    private void startOrUpdateActionMode()
    {
        if (mActionMode == null) mActionMode =
                mActivity.startActionMode(mActionModeCallback);
        else mActionMode.invalidate();
    }

    /**
     * Finishing the mode calls onDestroyActionMode, which also unchecks every row.
     */
    @Override
    public void finishActionMode()
    {
        if (mActionMode != null) mActionMode.finish();
    }

    // показывает или скрывает тулбар и нижюю панель, в зависимости от последней позиции первой
    // видимой строки (mLastfirstVisibleItem)
    private void refreshVisibleLayout(int firstVisibleItem, int visibleItemCount, int totalItemCount, boolean force)
    {
        // While the activity holds the lock, nothing changes, not even the stored position;
        // onScrollStateChanged releases the lock.
        if (mActivity.isLockToolbarAndLayout()) {
            return;
        }

        // Если список пустой
        if (totalItemCount <= 0)
        {
            // An empty list brings a hidden toolbar back for the active tab and leaves the stored
            // position unchanged.
            if (mActivity.getViewMode() == MainActivity.ViewMode.HIDDEN & mActivity.getActiveTypeFragment() == mTypeFragment)
                mActivity.showToolbarAndLayout();
            return;
        }

        // Условие на скрытие тулбара и панели, если скролл вниз
        if (!((mLastfirstVisibleItem > firstVisibleItem) ||
                (mLastfirstVisibleItem == 0 & firstVisibleItem == 0)) &
                (totalItemCount != firstVisibleItem + visibleItemCount))
        {
            // In the scroll-down case, hiding also needs the first row to have moved down, or
            // force with no movement, plus a showing toolbar on the active tab; last 3, first 5, 6
            // visible of 20 hides, since 5+6 is not 20.
            if (((mLastfirstVisibleItem < firstVisibleItem) | (force & mLastfirstVisibleItem == firstVisibleItem))
                    & mActivity.getViewMode() == MainActivity.ViewMode.SHOWING &
                    mActivity.getActiveTypeFragment() == mTypeFragment) {
                mActivity.hideToolbarAndLayout();
            }
        }

        // Если последний
        // или mLastfirstVisibleItem > firstVisibleItem
        // или первый и mLastfirstVisibleItem = firstVisibleItem
        else if (mActivity.getViewMode() == MainActivity.ViewMode.HIDDEN & mActivity.getActiveTypeFragment() == mTypeFragment)
        {
            // Reached when scrolling up, at the very top, or with the last row visible, for
            // example last 5 and first 3; a hidden toolbar on the active tab is shown again.
            mActivity.showToolbarAndLayout();
        }
        // Stored after every unlocked call on a non-empty list, so the next call compares with
        // this position.
        mLastfirstVisibleItem = firstVisibleItem;
    }

    /**
     * Recomputes from the live list with force set, so an unchanged position can still hide the
     * toolbar; the visible count is last minus first plus one, so positions 4 to 9 give 6.
     */
    @Override
    public void refreshVisibleLayout()
    {
        if (mElv != null)
            refreshVisibleLayout(mElv.getFirstVisiblePosition(), mElv.getLastVisiblePosition()
                    - mElv.getFirstVisiblePosition() + 1, mElv.getCount(), true);
    }


    // ========================================================
    // ===================== Дополнительные методы ============
    // ========================================================


    // Принимает список Id записей, которые надо обновить
    private void onActionFavoriteClicked(MenuItem item, ArrayList<Integer> paramList, boolean clearActionMode)
    {
        // Sets Favorite on all given records according to the item title, may flag them for sync,
        // toasts the updated count and, when asked, ends the action mode.
        Cursor cursor = null;
        Boolean newValue = false;
        String msg = "";

        // A title matching neither label leaves newValue false and the message empty.
        if (item.getTitle().equals(getString(R.string.cm_label_AddFavorite)))
        {
            newValue = true;
            msg = getString(R.string.msg_AddRecFavorite);
        }
        else if (item.getTitle().equals(getString(R.string.cm_label_DelFavorite)))
        {
            newValue = false;
            msg = getString(R.string.msg_DelRecFavorite);
        }

        int localSyncCount = 0;

        boolean maxLimitFull = false;

        // localSyncCount starts as 1 when the _id read from the cloud rows of these records with
        // FileLocationReal other than 0 is positive.
        try {
            String where = String.format("%s and %s != %s",
                    Utils.genSectionIn("Fk_id_record", paramList),
                    "FileLocationReal",
                    0);

            cursor = DBContentProviderManager.CallRecordsDataCloud.getData(mActivity, new String[] {"_id"}, where, null, null);
            int count = CursorHelper.getInt(cursor, "_id", true, true);
            localSyncCount = count > 0 ? 1 : 0;
        } finally {
            if (cursor != null) cursor.close();
        }

        ContentValues values = new ContentValues();
        ContentValuesHelper.setInt(values, "Favorite", newValue ? 1 : 0);
        // Favorite is written before any sync flags; cnt is the number of rows updated and fills
        // the toast.
        int cnt = DBContentProviderManager.CallRecords.updateRecord(mActivity, values, Utils.genSectionIn("_id", paramList), null);

        // Если разрешена опция автосинхронизации "Только избранные" (для добавления в избранное)
        if (newValue && getSettingsSyncOnlyFavorite())
        {
            // Проверяем на достижение лимита загрузки
            if (!isPurchased())
            {
                // Only unlicensed users are checked against the sync limit, so licensed users
                // never reach it.
                maxLimitFull = Utils.maxLimitCountSyncCRecords(mActivity, paramList);
            }
            // When favorites drive auto-sync, this replaces the earlier localSyncCount: 1 unless
            // the limit is full.
            localSyncCount = !maxLimitFull ? 1 : 0;
            if (!maxLimitFull)
            {
                // Cloud rows of these records with FileLocationReal 0 get ActionSync 1 before the
                // work is started below.
                ContentValues values2 = new ContentValues();
                ContentValuesHelper.setInt(values2, "ActionSync", 1);
                String where = String.format("%s and %s = %s",
                        Utils.genSectionIn("Fk_id_record", paramList),
                        "FileLocationReal", 0);
                DBContentProviderManager.CallRecordsDataCloud.update(mActivity, values2, where, null);
            }
        }

        mActivity.notifyCRFavFragmentDataChangedOtherChildChanged(false, true, true);

        // The message resource is a format taking the updated count, so 3 updated rows put 3 into
        // the text.
        msg = String.format(msg, cnt);
        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();

        // Предлагаем купить полную версию, если достигнут лимит синхронизации записей
        if (maxLimitFull) Utils.showDialogBuyFullVersion(mActivity, getString(R.string.msg_LimitSyncRecordsPremium));

        // The auto-sync work starts only when localSyncCount ends as 1.
        if (localSyncCount == 1) WorkerUtils.INSTANCE.checkAndRunActionAllAutoSyncGoogleDriveWork(mActivity, true);

        // Context-menu calls pass false, so an open action mode stays.
        if (clearActionMode) finishActionMode();
        mActivity.showInterstitialAd();
    }

    /**
     * Counts the adapter's own rows; header and footer views belong to the list's wrapper adapter
     * and are not included.
     */
    private int calcAllRecordsCount(){
        return mAdapter.getCount();
    }

    /**
     * Stops playback, reads the record's file name and path, and plays the stored path or, when
     * that file is gone, the same name in the temporary records directory.
     */
    private void onActionPlayInClicked(int id)
    {
        mActivity.stopPlay();
        String fileName = "";
        String filePath = "";
        Cursor cursor = null;
        try {
            cursor = DBContentProviderManager.CallRecords.getOfId(mActivity, id);
            // A missing row leaves both strings empty.
            if (cursor != null && cursor.moveToFirst()) {
                fileName = CRCHelper.getNameFile(cursor);
                filePath = CRCHelper.getPathFile(cursor);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // Если запись была скопирована с облачного хранилища
        File file = new File(filePath);
        if (!file.exists())
        {
            File tempFile = new File(mActivity.getSettings().getOutputDirTempRecords(), fileName);
            if (tempFile.exists()) file = tempFile;
        }

        // When neither file exists, the stored path is still passed to the player.
        Utils.playRecordIn(mActivity, file.getPath());
    }

    /**
     * Without an active cloud setup the user goes to the storage settings; otherwise the records
     * are queued unless an unlicensed user is over the sync limit, and the tabs are refreshed
     * either way.
     */
    private void onActionSyncClicked(MenuItem item, ArrayList<Integer> paramList)
    {
        if (!DataHelper.INSTANCE.googleCloudActivate(mActivity)) mActivity.startSettingsActivityStorageRules();
        else {
            boolean maxLimitFull = false;

            // Если пользователь премиум, не показываем сообщение о лимите
            if (!isPurchased())
                maxLimitFull = Utils.maxLimitCountSyncCRecords(mActivity, paramList);

            if (!maxLimitFull) syncCloud(paramList);
            else {
                Utils.showDialogBuyFullVersion(mActivity, getString(R.string.msg_LimitSyncRecordsPremium));
            }

            mActivity.notifyCRFragmentsDataChildSetChanged(true, false);
        }
    }

    /**
     * Sets ForcedSync 1 on the cloud rows of the given records, then asks WorkerUtils to run the
     * manual sync work.
     */
    private void syncCloud(ArrayList<Integer> recordIds)
    {
        ContentValues values2 = new ContentValues();
        ContentValuesHelper.setInt(values2, "ForcedSync", 1);

        String where = String.format("%s", Utils.genSectionIn("Fk_id_record", recordIds));
        DBContentProviderManager.CallRecordsDataCloud.update(mActivity, values2, where, null);

        WorkerUtils.INSTANCE.checkAndRunActionManualAllSyncGoogleDriveWork(mActivity, true);
    }

    /**
     * True only with an active account of cloud type 1, auto-sync on and the favorites-only option
     * on.
     */
    private boolean getSettingsSyncOnlyFavorite()
    {
        boolean existSettingsCloud = CursorHelper.getInt(
                DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(mActivity, 1),
                "_id", true, true) > 0;

        return existSettingsCloud && mActivity.getSettings().getGeneral().getAutoSyncGoogleDrive()
                && mActivity.getSettings().getGeneral().getSyncGoogleDriveOnlyFavorite();
    }

    /**
     * Like syncCloud, but also sets ActionSync 3 on the records' cloud rows before starting the
     * same work.
     */
    private void downloadCloud(ArrayList<Integer> recordIds)
    {
        ContentValues values2 = new ContentValues();
        ContentValuesHelper.setInt(values2, "ActionSync", 3);

        ContentValuesHelper.setInt(values2, "ForcedSync", 1);

        String where = String.format("%s", Utils.genSectionIn("Fk_id_record", recordIds));
        DBContentProviderManager.CallRecordsDataCloud.update(mActivity, values2, where, null);

        WorkerUtils.INSTANCE.checkAndRunActionManualAllSyncGoogleDriveWork(mActivity,true);
    }

    /**
     * Reads the checked records and folds each Favorite value into a flag, stopping early at a
     * mix; values 1, 1, 0 go NO_DATA, ALL_FAV, ALL_FAV, DIFFERENT, and no rows leave NO_DATA.
     */
    private int calcFlagSelectedFavorite()
    {
        int flag = FLAG_FAVORITE_NO_DATA;

        ArrayList<Integer> listIds = mAdapter.getCheckedListId();

        Cursor cursor = null;
        try {
            cursor = DBContentProviderManager.CallRecords.getOfIds(mActivity, listIds);
            while (cursor.moveToNext()) {
                flag = getFlagSelectedFavorite(flag, CRCHelper.getFavorite(cursor) == 1 ? true : false);
                if (flag == FLAG_FAVORITE_DIFFERENT) break;
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return flag;
    }

    /**
     * One fold step: the first value fixes all-favorite or none-favorite, a later differing value
     * gives DIFFERENT, which then stays; an unknown flag resets to NO_DATA.
     */
    private int getFlagSelectedFavorite(int flag, Boolean currentSelected)
    {
        switch (flag)
        {
            case FLAG_FAVORITE_NO_DATA:
                if (currentSelected) flag = FLAG_FAVORITE_All_FAV;
                else flag = FLAG_FAVORITE_All_NO_FAV;
                break;
            case FLAG_FAVORITE_All_FAV:
                if (currentSelected) flag = FLAG_FAVORITE_All_FAV;
                else flag = FLAG_FAVORITE_DIFFERENT;
                break;
            case FLAG_FAVORITE_All_NO_FAV:
                if (currentSelected) flag = FLAG_FAVORITE_DIFFERENT;
                else flag = FLAG_FAVORITE_All_NO_FAV;
                break;
            case FLAG_FAVORITE_DIFFERENT:
                break;
            default:
                flag = FLAG_FAVORITE_NO_DATA;
                break;
        }
        return flag;
    }

    //------- contact actions
    private void addOrOpenContact(String phoneNumber)
    {
        // Opens the contact when the number matches one with a positive id, otherwise starts
        // contact insertion prefilled with the number.
        Intent intentAddContact = new Intent();

        int id = Utils.findContactId(mActivity, phoneNumber);

        if (id > 0)
        {
            intentAddContact.setAction(Intent.ACTION_VIEW);
            // The view URI is the contacts content URI with the id appended as its last path
            // segment.
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
            intentAddContact.setData(uri);
        }
        else
        {
            intentAddContact.setAction(Intent.ACTION_INSERT);
            intentAddContact.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
            intentAddContact.setType(ContactsContract.Contacts.CONTENT_TYPE);
        }

        startActivity(intentAddContact);
    }

    // ------- exception
    private void addException(int id)
    {
        // Unlicensed users get the purchase dialog instead of the exception editor.
        if (!isPurchased())
        {
            Utils.showDialogBuyFullVersion(mActivity, getString(R.string.label_navDraw_item_Exceptions));
            return;
        }

        Cursor cursor = null;
        try {
            cursor = DBContentProviderManager.CallRecords.getOfId(mActivity, id);
            if (cursor.moveToFirst()) {
                CallRecordItem callRecordItem = new CallRecordItem(cursor);
                // The editor opens prefilled with the record's name and number; nothing opens when
                // the record row is gone.
                ExceptionEditActivity.startActivityNewException(mActivity, callRecordItem.getNameSubscr(),
                        callRecordItem.getPhoneSubscr(), 1);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Deletes the exception by id and reports success only when a row was removed.
     */
    private void delException(int id)
    {
        int deletedCount = DBContentProviderManager.Exceptions.deleteException(mActivity, id);

        String msg = "";

        if (deletedCount > 0)
            msg = getString(R.string.msg_ExceptionDel);
        else
            msg = getString(R.string.msg_ExceptionDelErr);
        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns null after onDestroyView.
     */
    public ListView getExpandableListView()
    {
        return mElv;
    }

    public CallRecordsAdapterLV getCallRecordsAdapter()
    {
        return mAdapter;
    }

    /**
     * Called to reload: a visible, added tab reloads now; otherwise its cursor is dropped so
     * onActivityCreated starts a load when the view comes back.
     */
    @Override
    public void updateGroupData(Boolean clearList)
    {
        if (isVisible() & isAdded())
            startLoaderFragment(clearList);
        else if (mAdapter != null) mAdapter.changeCursor(null);
    }

    /**
     * Changes the progress state only when the tab is visible and added.
     */
    @Override
    public void setContentShownIsAdded(boolean is)
    {
        if (isVisible() & isAdded()) setContentShown(is);
    }

    private void eventShare(String value, String parameter, String category, String action){
    }
}
