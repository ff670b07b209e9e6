/*
 * Shows one category of call records (all, incoming, outgoing or favourite) in a RecyclerView, and
 * lets the user filter them by search text, check them and act on them through a context menu or
 * an action mode. onAttach reads the category from the arguments and binds the host MainActivity.
 * onActivityCreated builds the adapter and starts a load through startLoaderFragment, and
 * onLoadFinished pushes the list into the adapter and refreshes the action bar. Check state lives
 * in the adapter, and updateHeadActionBar opens, refreshes or closes the action mode from the
 * checked count. The host activity must be a MainActivity that implements
 * OnCallRecordsFragmentListener.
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
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvoVia.CallRecorder.Adapter.CallRecordsRecycledViewAdapter;
import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.CallRecorder.DataModel.CallRecordItem;
import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Fragments.ProgressFragment;
import com.PelvoVia.General.Interface.ICVRFragment;
import com.PelvoVia.General.Interface.IViewHolder;
import com.PelvoVia.General.OtherClasses.DividerItemDecoration;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Utils.ThemeManager;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

import java.util.ArrayList;
import java.util.List;

public class CallRecordsFragment_test extends ProgressFragment
        implements LoaderManager.LoaderCallbacks<List<CallRecordItem>>
        , ExpandableListView.OnChildClickListener
        , ActionMode.Callback
        , SearchView.OnQueryTextListener
        , ICVRFragment
        , CallRecordsRecycledViewAdapter.OnCallRecordsRVAdapterListener, View.OnClickListener {

    /**
     * Keys for values in the saved-instance-state bundle; onActivityCreated reads SS_LIST when no
     * fresh load was started.
     */
    private static final String SS_ITEM_POSITION = "SS_ITEM_POSITION";
    private static final String SS_LIST_POSITION = "SS_LIST_POSITION";
    private static final String SS_CHECKED_GROUP_COUNT = "SS_CHECKED_GROUP_COUNT";
    private static final String SS_CHECKED_LIST = "SS_CHECKED_LIST";
    private static final String SS_LIST = "SS_LIST";
    private String logTag = CallRecordsFragment.class.getName();

    /**
     * Result states of calcFlagSelectedFavorite: NO_DATA means no checked record has been seen
     * yet, and DIFFERENT means the checked records mix favourites and non-favourites.
     */
    private static final int FLAG_FAVORITE_NO_DATA = 0;
    private static final int FLAG_FAVORITE_All_FAV = 1;
    private static final int FLAG_FAVORITE_All_NO_FAV = 2;
    private static final int FLAG_FAVORITE_DIFFERENT = 3;

    /**
     * Argument key that holds one of the TypeFragment values; newInstance writes it and onAttach
     * reads it.
     */
    private static final String ARG_TYPE_LIST = "ARG_TYPE_LIST";

    /**
     * The host activity cast in onAttach and cleared in onDetach, so every callback checks it for
     * null before use.
     */
    private OnCallRecordsFragmentListener mListener;
    private MainActivity mActivity;
    /**
     * One of the TypeFragment constants. It selects the record filter, is added to the loader id,
     * and tags the load-finished callback.
     */
    private int mTypeFragment = 0;
    /**
     * Kept across view destruction (onDestroyView does not clear it), so on view recreation a
     * non-empty adapter is shown at once without reloading.
     */
    private CallRecordsRecycledViewAdapter mAdapter;
    /**
     * Points at this fragment, set in onAttach, and passed to startActionMode so the action-mode
     * callbacks below handle the checked records.
     */
    private ActionMode.Callback mActionModeCallback;
    /**
     * Non-null only while an action mode is running; onDestroyActionMode clears it, so the next
     * check starts a new mode instead of invalidating a finished one.
     */
    private ActionMode mActionMode;
    private RecyclerView mRecyclerView;
    private View mContentView;
    /**
     * Current search text, where an empty string means no filter. The query listeners compare
     * against it so that unchanged text never triggers another load.
     */
    private String mCurFilter = "";
    private boolean mExecExpandAll = false;

    @Override
    public void onClick(View v) {
        Toast.makeText(mActivity, "5454545", Toast.LENGTH_SHORT).show();
    }

    /**
     * Callbacks the host activity must implement; onAttach throws ClassCastException if it does
     * not.
     */
    public interface OnCallRecordsFragmentListener {
        boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id);

        void onCheck(View view);

        /**
         * Receives the fragment's category so the host can tell which of several tabs finished
         * loading.
         */
        void onLoadDataFinished(int typeFragment);
    }

    /**
     * The four list categories. In the selection built by onCreateLoader, CR_Inc maps to CallType
     * = 1, CR_Out to CallType = 2, CR_Fav to Favorite = 1, and CR_All adds no condition. SIZE is
     * the number of categories.
     */
    public static class TypeFragment {
        public static final int CR_All = 0;
        public static final int CR_Inc = 1;
        public static final int CR_Out = 2;
        public static final int CR_Fav = 3;
        public static final int SIZE = 4;
    }

    public CallRecordsFragment_test() {
        // Required empty public constructor
    }

    /**
     * The category goes into the arguments bundle rather than a field, so it survives the fragment
     * being recreated by the system, and onAttach reads it back from there.
     */
    public static CallRecordsFragment newInstance(final int typeFragment) {
        // Номер фрагмента
        CallRecordsFragment fragment = new CallRecordsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE_LIST, typeFragment);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is only stored here; the view returned is the base class's own, and
        // the layout is handed over later through setContentView in onActivityCreated.
        mContentView = inflater.inflate(R.layout.cr_fragment_data, container, false);
        mRecyclerView = (RecyclerView) mContentView.findViewById(R.id.crfm_rv_Data);

        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set the content view to that which we created
        setContentView(mContentView);

        // Records whether this call started a load, so that saved state is not read over data that
        // is about to arrive fresh.
        Boolean firstLoaderInit = false;
        // The adapter is built once per fragment instance and reused whenever the view is
        // recreated.
        if (mAdapter == null) {
            mAdapter = new CallRecordsRecycledViewAdapter(mActivity,
                    ThemeManager.getUsingThemeId(mActivity.getSettings(), mActivity));
        }
        // An empty adapter means there is nothing to show yet. A load starts only when the
        // activity is not scanning and the rules are accepted; otherwise the progress state stays
        // up. The single & evaluates both activity calls every time.
        if (mAdapter.getItemCount() == 0) {
            if (!mActivity.isDataScanning() & mActivity.isRulesAccept()) {
                startLoaderFragment(true);
                firstLoaderInit = true;
            }
        } else {
            setContentShown(true);
        }

        // The adapter reports checks, clicks and long clicks back through
        // OnCallRecordsRVAdapterListener, which leads to OnCheck, OnItemClick and OnItemLongClick
        // below.
        mAdapter.setOnListener(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Text of the empty-state view shown when the list has no records.
        TextView tv = (TextView) mContentView.findViewById(android.R.id.empty);
        CVRApplication.setTypeFace(tv);
        tv.setText(R.string.msg_NoRecordsForDisplay);
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        setIndicatorGroup();
        // Registers for context menus so that OnItemLongClick can open one with openContextMenu on
        // a row view.
        mRecyclerView.setOnCreateContextMenuListener(this);

        if (savedInstanceState != null && !firstLoaderInit) {
            savedInstanceState.getParcelable(SS_LIST);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for a host that lacks the listener, and the rethrown exception
            // carries the host's name (the Russian message says it must implement
            // OnCallRecordsFragmentListener).
            mListener = (OnCallRecordsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " должен реализовать OnCallRecordsFragmentListener");
        }
        // Needs the arguments bundle set by newInstance; a fragment created without arguments
        // fails here with a NullPointerException.
        mTypeFragment = getArguments().getInt(ARG_TYPE_LIST);
        mActivity = (MainActivity)getActivity();
        // The log tag carries the category number, so log lines from different tabs can be told
        // apart.
        logTag = CallRecordsFragment.class.getName() + " " + mTypeFragment;

        mActionModeCallback = this;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that loader or adapter callbacks arriving after detach do not reach the old
        // activity.
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        // Only the views are dropped; the adapter and its data stay, which is what lets
        // onActivityCreated skip a reload.
        mRecyclerView = null;
        mContentView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Изменилась ориентация экрана
        setIndicatorGroup();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returning false for menu_SwitchMode leaves the item unconsumed for other handlers;
        // menu_CheckAll is reported as handled.
        if (id == R.id.menu_SwitchMode) {
            return false;
        } else if (id == R.id.menu_CheckAll) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = mActivity.getMenuInflater();
        ExpandableListView.ExpandableListContextMenuInfo elmi =(ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        // A RecyclerView gives no menu info, so there is no record to show a menu for.
        if (elmi == null) return;

        // Если тип группы, то не показываем контекстное меню
        IViewHolder holder = (IViewHolder) elmi.targetView.getTag();
        // Group rows get no context menu; only record rows do.
        if (holder.getTypeView() == IViewHolder.TypeView.GROUP) return;

        inflater.inflate(R.menu.cr_cntx_menu, menu);
        String titleMenu = getString(R.string.cm_label_Actions);
        String nameBD;
        // Получаем данные элемента на который нажали
        Cursor cursor = null;
        try {
            // The record is read by the row id. The finally block closes the cursor even if
            // building the item or the menu throws, and an empty cursor leaves the header at the
            // generic actions label.
            cursor = DBContentProviderManager.CallRecords.getOfId(mActivity, (int) elmi.id);
            if (cursor.moveToFirst()) {
                CallRecordItem item = new CallRecordItem(cursor);
                nameBD = item.getNameSubscr();
                // The comparison ignores case, so a stored name of "unknown" still matches the
                // Unknown string and the header shows the phone number instead.
                if (nameBD.toUpperCase().equals(getString(R.string.txt_Unknown).toUpperCase()))
                    nameBD = item.getPhoneSubscr();
                // The header becomes "name or number, abbreviated date and time" of the call.
                nameBD += ", " + DateUtils.formatDateTime(mActivity, item.getDate().getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                titleMenu = nameBD;

                MenuItem itemAddFavorite = menu.findItem(R.id.crcmAddFavorite);
                int iconDel, iconAdd;
                // Tinted white icons are used from Lollipop on, and the pre-coloured grey and
                // amber icons before it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    iconDel = R.drawable.ic_favorite_white_24dp_tint_gray_1;
                    iconAdd = R.drawable.ic_favorite_white_24dp_tint;
                } else {
                    iconDel = R.drawable.ic_favorite_grey600_24dp;
                    iconAdd = R.drawable.ic_favorite_amber_24px;
                }
                // The favourite item's title encodes the toggle direction, and
                // onContextItemSelected reads that title back to decide whether to add or remove.
                if (item.getFavorite()) {
                    itemAddFavorite.setTitle(getString(R.string.cm_label_DelFavorite));
                    itemAddFavorite.setIcon(iconDel);
                } else {
                    itemAddFavorite.setTitle(getString(R.string.cm_label_AddFavorite));
                    itemAddFavorite.setIcon(iconAdd);
                }
                // Пробуем определить абонента. ищем контакты на тел. номер
                Boolean existContact = Utils.existContact(mActivity, item.getPhoneSubscr());
                MenuItem itemAddContact = menu.findItem(R.id.crcmAddInContacts);
                if (existContact) {
                    itemAddContact.setTitle(getString(R.string.cm_label_OpenContact));
                } else {
                    itemAddContact.setTitle(getString(R.string.cm_label_AddInContacts));

                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        menu.setHeaderTitle(titleMenu);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo elmi =
                (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

        Cursor cursor;
        SearchView searchView;
        String number;

        // Every fragment of the activity gets a chance at the selected context item, so only the
        // tab the activity reports as active acts on it; the others return false.
        if (mActivity.getActiveTypeFragment() != getTypeFragment()) return false;

        int id = item.getItemId();
        if (id == R.id.crcmEdit) {
            // Редактируем один элемент
            mActivity.editCallRecord((int) elmi.id);
            return true;
        } else if (id == R.id.crcmAddFavorite) {
            Boolean newAddFavorite=false;
            String msgNonFillRecords = "";
            // The direction comes from the title set in onCreateContextMenu. If neither title
            // matches, the record is set to non-favourite and the message is empty.
            if (item.getTitle().equals(getString(R.string.cm_label_AddFavorite))) {
                newAddFavorite = true;
                msgNonFillRecords = getString(R.string.msg_AddRecFavorite);
            } else if (item.getTitle().equals(getString(R.string.cm_label_DelFavorite))) {
                newAddFavorite = false;
                msgNonFillRecords = getString(R.string.msg_DelRecFavorite);
            }

            ArrayList<Integer> setIds = new ArrayList<>();
            setIds.add((int) elmi.id);
            // setFavorite returns the number of rows updated, and that count fills the placeholder
            // in the localized message.
            int count = setFavorite(setIds, newAddFavorite);
            msgNonFillRecords = String.format(msgNonFillRecords, count);
            Toast.makeText(mActivity, msgNonFillRecords, Toast.LENGTH_SHORT).show();
             mActivity.showInterstitialAd();

            return true;
        }
        else if (id == R.id.crcmCall) {
            // Позвонить абоненту
            CRDialogFragment.showDialogCallSubscriber(mActivity, (int) elmi.id);
            return true;
        } else if (id == R.id.crcmFilterNumber) {
            // Отфильтровать по телефон. номеру
            MenuItem menuItem = mActivity.getMenu().findItem(R.id.menu_Search);

            // The search action view is expanded first so its SearchView exists and shows the
            // text. setQuery with submit set to true then runs the query at once, and clearFocus
            // takes focus away from the field.
            menuItem.expandActionView();

            number = CRCHelper.getPhoneSubscr(DBContentProviderManager.CallRecords.getOfId(mActivity,(int) elmi.id)
                    , true, true);
            searchView = (SearchView) menuItem.getActionView();
            searchView.setQuery(number, true);
            searchView.clearFocus();
            return true;
        } else if (id == R.id.crcmAddInContacts) {
            // Добавить абонента в контакты или открыть контакт
            number = CRCHelper.getPhoneSubscr(DBContentProviderManager.CallRecords.getOfId(mActivity,(int) elmi.id)
                    , true, true);
            addOrOpenContact(number);
            return true;
        } else if (id == R.id.crcmShare) {
            // Поделиться. Посылаем в виде аудиофайла
            ArrayList<String> listPath = new ArrayList<>();
            cursor = DBContentProviderManager.CallRecords.getOfId(mActivity,(int) elmi.id);
            listPath.add(CRCHelper.getPathFile(cursor, true, true));
            startActivity(Intent.createChooser(Utils.createAudioSharingIntent(listPath, mActivity),
                    getString(R.string.cm_label_Send)));
            return true;
        } else if (id == R.id.crcmCheckAll) {
            // Отмечаем все
            mAdapter.checkedAllItem(true);
            updateHeadActionBar();

            return true;
        } else if (id == R.id.crcmDelete) {
            // Удаляем файл из БД и его запись
            ArrayList<Integer> listId= new ArrayList<>();
            listId.add((int) elmi.id);
            // Deletion goes through a confirmation dialog, given a one-element id list so it
            // shares the multi-select path.
            CRDialogFragment.showDialogDelete(mActivity, listId);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Reads the current display metrics; any exception is printed and swallowed, so a rotation
     * never fails here.
     */
    private void setIndicatorGroup() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int mDivWidth = metrics.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts or reloads this tab's data. The loader id is the class-name hash plus the category,
     * so tabs sharing the activity's LoaderManager never collide; for example a hash H gives H for
     * the all tab and H+1 for incoming, with int overflow just wrapping.
     */
    public void startLoaderFragment(Boolean reloadData) {
        int IdLoader = getClass().getName().hashCode() + mTypeFragment;


        // A full reload clears the adapter and shows the progress state. A filter reload (false)
        // keeps the current list on screen until new data arrives.
        if (reloadData) {
            setContentShown(false);
            // Сбрасываем данные в адаптере
            mAdapter.setData(null, false);
        }
        else
            setContentShown(true);

        // The loader lives in the activity's LoaderManager, so it outlives this fragment's view.
        // An existing loader is restarted so the new filter takes effect, and initLoader is used
        // only the first time.
        Loader loader = mActivity.getSupportLoaderManager().getLoader(IdLoader);

        if (loader != null) {
            mActivity.getSupportLoaderManager().restartLoader(IdLoader, null, this);
        } else {
            mActivity.getSupportLoaderManager().initLoader(IdLoader, null, this);
        }
    }

    @Override
    public Loader<List<CallRecordItem>> onCreateLoader(int id, Bundle args) {
        StringBuilder builder = new StringBuilder();
        // Builds the record selection. For example, the incoming tab with filter "Ann" gives
        // "CallType = 1 and (PhoneSubscr like '%ann%' or NameSubscr_SRC like '%ann%' or
        // CALL_RECORDS.Comment_SRC like '%ann%')", and the all tab with no filter gives an empty
        // string.
        switch (mTypeFragment) {
            case TypeFragment.CR_All:
                builder.append("");
                break;
            case TypeFragment.CR_Inc:
                builder.append("CallType").append(" = ")
                        .append(1);
                break;
            case TypeFragment.CR_Out:
                builder.append("CallType").append(" = ")
                        .append(2);
                break;
            case TypeFragment.CR_Fav:
                builder.append("Favorite").append(" = ")
                        .append(1);
                break;
        }
        if (!mCurFilter.equals("")) {
            // " and " is added only when a category condition precedes it; in the all tab the
            // filter group stands alone.
            if (!builder.toString().equals("")) builder.append(" and ");
            // The filter text is lower-cased before it is matched against the three columns.
            String curFilter = mCurFilter.toLowerCase();
            builder.append("(")
                    .append("PhoneSubscr")
                    .append(" like '%").append(curFilter).append("%'")
                    .append(" or ")
                    .append("NameSubscr_SRC")
                    .append(" like '%").append(curFilter).append("%'")
                    .append(" or ")
                    .append("CALL_RECORDS")
                    .append(".").append("Comment_SRC")
                    .append(" like '%").append(curFilter).append("%'")
                    .append(")");
        }
        final String curSelection = builder.toString();

        mActivity.getSettings().getCallRecord().getGroupCol().equals("DateTimeRec");

        String sort = mActivity.getSettings().getCallRecord().getSortCol();
        String sortType = mActivity.getSettings().getCallRecord().getSortType();
        String orderBy = String.format("%s %s", sort, sortType);

        // The date pattern pieces are passed as arguments so String.format does not read their
        // percent signs as specifiers. The result is "strftime('%Y-%m-%d', DateTimeRec) as
        // value_1", and the where clause is left out when the selection is empty.
        String sql = String.format("Select *, strftime('%s-%s-%s', %s) as %s from %s %s order by %s"
                , "%Y", "%m", "%d", "DateTimeRec", "value_1", "CALL_RECORDS"
                , (curSelection.equals("")? "": "where " + curSelection)
                , orderBy);

        // Загрузчик не создаётся
        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<CallRecordItem>> loader, List<CallRecordItem> data) {
        mAdapter.setData(data, true);
        mExecExpandAll = true;

        // The loader belongs to the activity and may deliver after the fragment is removed, so
        // content is shown only while added; it animates only when the fragment is resumed.
        if (isAdded()) {
            if (isResumed())
                setContentShown(true);
            else
                setContentShownNoAnimation(true);

        }

        // The action bar is shared by all tabs, so only the active tab rewrites its title.
        if (mActivity.getActiveTypeFragment() == getTypeFragment())
            updateHeadActionBar();
        if (mListener != null) {
            mListener.onLoadDataFinished(getTypeFragment());
        }
    }

    @Override
    public void onLoaderReset(Loader<List<CallRecordItem>> loader) {
        // Clears the adapter so it never holds rows from a reset loader.
        mAdapter.setData(null, true);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The selected record id is stored in the activity, and getIdSelectedItem reads it back
        // from there.
        mActivity.setIdSelectedElementCR((int) id);
        boolean result = false;
        if (mListener != null) {
            result = mListener.onChildClick(parent, v, groupPosition, childPosition, id);
        }
        return result;
    }

    /**
     * The title or action mode is refreshed first, from the adapter's new checked count, and the
     * host is told afterwards.
     */
    @Override
    public void OnCheck(View view, int position, long itemId) {
        // Обновляем заголовок
        updateHeadActionBar();

        // Сообщаем всем, что произошло обновление данных
        if (mListener != null) {
            mListener.onCheck(view);
        }
    }

    @Override
    public void OnItemClick(View view, int position, long itemId) {
        mActivity.setIdSelectedElementCR((int) itemId);
        // Сообщаем всем
        if (mListener != null) {
            // An adapter click reaches the host as an expandable-list child click with no parent
            // view, group 0 and the row position as the child.
            mListener.onChildClick(null, view, 0, position, itemId);
        }
    }

    @Override
    public boolean OnItemLongClick(View view, int position, long itemId) {
        // показыаем контекстное меню
        mActivity.openContextMenu(view);
        return true;
    }

    @Override
    public long getIdSelectedItem() {
        return mActivity.getIdSelectedElementCR();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The action mode reuses the context-menu resource, so both menus share item ids and the
        // same handlers.
        mode.getMenuInflater().inflate(R.menu.cr_cntx_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        String number;

        MenuItem favoriteItem = menu.findItem(R.id.crcmAddFavorite);
        int iconDel, iconAdd;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconDel = R.drawable.ic_favorite_white_24dp_tint_gray_1;
            iconAdd = R.drawable.ic_favorite_white_24dp_tint;
        } else {
            iconDel = R.drawable.ic_favorite_grey600_24dp;
            iconAdd = R.drawable.ic_favorite_amber_24px;
        }

        // Mixed or all-non-favourite selections offer "add", and all-favourite offers "remove".
        // NO_DATA (nothing checked) leaves the item as it was.
        int checkedFav = calcFlagSelectedFavorite();
        switch (checkedFav) {
            case FLAG_FAVORITE_All_FAV: {
                favoriteItem.setTitle(getString(R.string.cm_label_DelFavorite));
                favoriteItem.setIcon(iconDel);
                break;
            }
            case FLAG_FAVORITE_DIFFERENT:
            case FLAG_FAVORITE_All_NO_FAV: {
                favoriteItem.setTitle(getString(R.string.cm_label_AddFavorite));
                favoriteItem.setIcon(iconAdd);
                break;
            }
        }

        MenuItem itemAddContact = menu.findItem(R.id.crcmAddInContacts);
        MenuItem itemEdit = menu.findItem(R.id.crcmEdit);
        MenuItem itemCall = menu.findItem(R.id.crcmCall);
        MenuItem itemFilterNumber = menu.findItem(R.id.crcmFilterNumber);

        // Single-record actions are hidden when several records are checked. When exactly one is
        // checked they return, and the contact title comes from the first checked record's number.
        // With none checked, both branches are skipped.
        if (mAdapter.getCountChecked() > 1) {
            itemAddContact.setVisible(false);
            itemEdit.setVisible(false);
            itemCall.setVisible(false);
            itemFilterNumber.setVisible(false);
        }
        if (mAdapter.getCountChecked() == 1) {
            itemAddContact.setVisible(true);
            itemEdit.setVisible(true);
            itemCall.setVisible(true);
            itemFilterNumber.setVisible(true);

            number = CRCHelper.getPhoneSubscr(DBContentProviderManager.CallRecords.getOfId(mActivity, (int) mAdapter.getIdFirstChecked())
                    , true, true);

            Boolean existContact = Utils.existContact(mActivity, number);
            if (existContact) {
                itemAddContact.setTitle(getString(R.string.cm_label_OpenContact));
            } else {
                itemAddContact.setTitle(getString(R.string.cm_label_AddInContacts));

            }
        }
        // The title shows checked over total records, for example "3/40" for 3 checked out of 40
        // loaded.
        mode.setTitle(String.format("%s/%s"
                , mAdapter.getCountChecked()
                , calcAllRecordsCount()));

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filter is only ever set if it's different
        // Don't do anything extra to kick off a query
        // Фильтрация инициирована пользователем, для каждой вкладки
        String newFilter = !TextUtils.isEmpty(query.trim()) ? query : "";
        if (mCurFilter.equals(newFilter)) {
            return true;
        }
        mCurFilter = newFilter;
        if (!mActivity.isDataScanning())
            startLoaderFragment(false);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Called when the action bar search text has changed.  Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        String newFilter = !TextUtils.isEmpty(newText.trim()) ? newText : "";
        if (mCurFilter.equals(newFilter)) {
            return true;
        }
        mCurFilter = newFilter;
        if (!mActivity.isDataScanning())
            startLoaderFragment(false);
        return true;
    }

    private int calcAllRecordsCount() {
        // The total is the adapter's loaded list, so under a filter it counts the matching records
        // only.
        return mAdapter.getItemCount();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        SearchView searchView;
        Cursor cursor = null;
        String number;
        int id = item.getItemId();
        if (id == R.id.crcmEdit) {
            // Редактируем один элемент
            mActivity.editCallRecord((int) mAdapter.getIdFirstChecked());
            return true;
        } else if (id == R.id.crcmAddFavorite) {
            Boolean newAddFavorite=false;
            String msgNonFillRecords = "";
            if (item.getTitle().equals(getString(R.string.cm_label_AddFavorite))) {
                newAddFavorite = true;
                msgNonFillRecords = getString(R.string.msg_AddRecFavorite);
            } else if (item.getTitle().equals(getString(R.string.cm_label_DelFavorite))) {
                newAddFavorite = false;
                msgNonFillRecords = getString(R.string.msg_DelRecFavorite);
            }

            // The favourite change applies to every checked record in one update.
            int count = setFavorite(mAdapter.getCheckedListId(), newAddFavorite);
            msgNonFillRecords = String.format(msgNonFillRecords, count);
            Toast.makeText(mActivity, msgNonFillRecords, Toast.LENGTH_SHORT).show();
            mActivity.showInterstitialAd();
            return true;
        } else if (id == R.id.crcmCall) {
            // Позвонить абоненту
            CRDialogFragment.showDialogCallSubscriber(mActivity, (int) mAdapter.getIdFirstChecked());
            return true;
        } else if (id == R.id.crcmFilterNumber) {
            // Отфильтровать по телефон. номеру
            MenuItem menuItem = mActivity.getMenu().findItem(R.id.menu_Search);

            menuItem.expandActionView();

            number = CRCHelper.getPhoneSubscr(DBContentProviderManager.CallRecords.getOfId(mActivity, (int) mAdapter.getIdFirstChecked())
                    , true, true);
            searchView = (SearchView) menuItem.getActionView();
            searchView.setQuery(number, true);
            searchView.clearFocus();

            return true;
        } else if (id == R.id.crcmAddInContacts) {
            // Добавить абонента в контакты или открыть контакт
            number = CRCHelper.getPhoneSubscr(DBContentProviderManager.CallRecords.getOfId(mActivity, (int) mAdapter.getIdFirstChecked())
                    , true, true);
            addOrOpenContact(number);
            return true;
        } else if (id == R.id.crcmCheckAll) {
            // Отмечаем все
            mAdapter.checkedAllItem(true);

            updateHeadActionBar();

            return true;
        } else if (id == R.id.crcmDelete) {
            // Удаляем файл из БД и его запись
            CRDialogFragment.showDialogDelete(mActivity, mAdapter.getCheckedListId());
            return true;
        }else if (id == R.id.crcmShare) {
            // Поделиться. Посылаем в виде аудиофайла
            ArrayList<String> listPath = new ArrayList<>();
            try {
                // The file paths of all checked records are read from one cursor, which the
                // finally block closes even if reading a path throws.
                cursor = DBContentProviderManager.CallRecords.getOfIds(mActivity, mAdapter.getCheckedListId());
                while (cursor.moveToNext()) {
                    listPath.add(CRCHelper.getPathFile(cursor));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            startActivity(Intent.createChooser(Utils.createAudioSharingIntent(listPath, mActivity),
                    getString(R.string.cm_label_Send)));
            return true;
        }

        // Unknown items are reported as not handled.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Ending the mode, by the user or through finishActionMode, clears the field and every
        // check in the adapter.
        mActionMode = null;
        mAdapter.resetCheckedItems(true);
    }

    @Override
    public int getTypeFragment() {
        return mTypeFragment;
    }

    @Override
    public void updateHeadActionBar() {
        String title = "";

        // Any check shows the action mode. Otherwise the mode is finished and the bar shows the
        // loaded record count; every category uses the same count format.
        if (mAdapter.getCountChecked() > 0) {
            startOrUpdateActionMode();

        } else {
            finishActionMode();
            int countRecord;
            countRecord = calcAllRecordsCount();

            switch (mTypeFragment) {
                case TypeFragment.CR_All: {
                    title = String.valueOf(countRecord);
                    break;
                }
                case TypeFragment.CR_Inc: {
                    title = String.valueOf(countRecord);
                    break;
                }
                case TypeFragment.CR_Out: {
                    title = String.valueOf(countRecord);
                    break;
                }
                case TypeFragment.CR_Fav: {
                    title = String.valueOf(countRecord);
                    break;
                }
            }

            mActivity.getSupportActionBar().setTitle(title);
            // Clears any subtitle so only the count is shown outside the action mode.
            mActivity.getSupportActionBar().setSubtitle(null);
        }
    }

    private void startOrUpdateActionMode() {
        // A new mode runs onCreateActionMode and onPrepareActionMode, while invalidate on an
        // existing mode reruns onPrepareActionMode to refresh its title and items.
        if (mActionMode == null) {
            // Запускаем
            mActionMode = mActivity.getSupportActionBar().startActionMode(mActionModeCallback);
        } else {
            // Обновляем
            mActionMode.invalidate();
        }
    }

    @Override
    public void finishActionMode() {
        // Does nothing when no action mode is running.
        if (mActionMode != null) mActionMode.finish();
    }

    public RecyclerView getExpandableListView() {
        return mRecyclerView;
    }

    public CallRecordsRecycledViewAdapter getCallRecordsAdapter() {
        return mAdapter;
    }

    @Override
    public void updateGroupData(Boolean reloadData) {
        // Loads only for a visible, added fragment. Otherwise the adapter is emptied, and an empty
        // adapter is what makes onActivityCreated start a load when the view is next created.
        if (isVisible() & isAdded()) {
            startLoaderFragment(reloadData);
        } else {
            // Откладываем загрузку
            if (mAdapter != null) mAdapter.setData(null, true);
        }
    }

    @Override
    public void setContentShownIsAdded(boolean shown) {
        // Forwards to the base class only when the view is visible and added.
        if (isVisible() & isAdded()) {
            super.setContentShown(shown);
        }
    }


    /**
     * Empty checked list leaves NO_DATA. The loop stops as soon as the state is DIFFERENT, because
     * no later record can change it; for example favourite values 1, 1, 0 give ALL_FAV, ALL_FAV,
     * then DIFFERENT.
     */
    private int calcFlagSelectedFavorite() {
        // Метод пробегается по отмеченным записям и оределяет, все ли записи
        // помечены избранными, или нет.
        // Если все, то возвращаем FLAG_FAVORITE_All_FAV
        // Если все не помечены, то возвращаем FLAG_FAVORITE_All_NO_FAV
        // Если смешанные, то возвращаем FLAG_FAVORITE_DIFFERENT
        int flag = FLAG_FAVORITE_NO_DATA;
        Cursor cursor = null;
        ArrayList<Integer> listId = mAdapter.getCheckedListId();
        try {
            cursor = DBContentProviderManager.CallRecords.getOfIds(mActivity, listId);
            while (cursor.moveToNext()) {
                flag = getFlagSelectedFavorite(flag, (CRCHelper.getFavorite(cursor) == 1));
                if (flag == FLAG_FAVORITE_DIFFERENT) break;
            }

        } finally {
            if (cursor != null) cursor.close();
        }

        return flag;
    }

    /**
     * One step of the state machine: the first record fixes ALL_FAV or ALL_NO_FAV, a record that
     * disagrees moves the state to DIFFERENT, and DIFFERENT never leaves. Any unknown state maps
     * back to NO_DATA.
     */
    private int getFlagSelectedFavorite(int currentFlag, Boolean isFavorite) {
        int flag;

        switch (currentFlag) {
            case FLAG_FAVORITE_NO_DATA: {
                flag = (isFavorite) ? FLAG_FAVORITE_All_FAV : FLAG_FAVORITE_All_NO_FAV;
                break;
            }
            case FLAG_FAVORITE_All_FAV: {
                flag = (isFavorite) ? FLAG_FAVORITE_All_FAV : FLAG_FAVORITE_DIFFERENT;
                break;
            }
            case FLAG_FAVORITE_All_NO_FAV: {
                flag = (isFavorite) ? FLAG_FAVORITE_DIFFERENT : FLAG_FAVORITE_All_NO_FAV;
                break;
            }
            case FLAG_FAVORITE_DIFFERENT: {
                flag = FLAG_FAVORITE_DIFFERENT;
                break;
            }
            default:
                flag = FLAG_FAVORITE_NO_DATA;
        }
        return flag;
    }

    /**
     * Builds content values carrying the favourite flag as 1 or 0 and updates the rows whose _id
     * is in the list, using a selection made by Utils.genSectionIn. It then ends the action mode,
     * which clears the checks, notifies the activity, and returns the number of rows changed.
     */
    private int setFavorite(ArrayList<Integer> listId, Boolean isFavorite) {
        // Процедура меняет признак добавления записи в избранное
        ContentValues record = null;
        // Ставим признак
        record = CRCHelper.createContentValues(record, null, -1L, null, null
                , -1, -1, null, isFavorite ? 1 : 0
                , -1, -1, null);

        int count = DBContentProviderManager.CallRecords.updateRecord(mActivity, record
                , Utils.genSectionIn("_id", listId), null);

        // Сбрасываем все отметки
        finishActionMode();
        mActivity.notifyCRFavFragmentDataChangedOtherChildChanged(false, true, true);
        return count;
    }


    private void addOrOpenContact(String phoneNumber) {
        // Открываем контакт абонента или добавляем абонента в контакты
        Intent intent = new Intent();
        // A contact id above zero opens that contact; otherwise the contacts insert screen opens
        // with the phone number filled in.
        int idContact = Utils.findContactId(mActivity, phoneNumber);

        if (idContact > 0) {
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(idContact));
            intent.setData(uri);
        } else {
            intent.setAction(Intent.ACTION_INSERT);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        }
        startActivity(intent);
    }

    public void collapseAll() {
    }

    public void expandAll() {
    }

    @Override
    public void refreshVisibleLayout() {
    }

}
