/*
 * Shows one tab of voice records as a grouped, expandable list that a cursor loader fills, with
 * multi-selection through an action mode and per-row actions through a context menu. onAttach
 * reads the tab kind, which decides the base condition built in onCreateLoader; the search text in
 * mCurFilter is appended to that condition. The same where clause, sort and group column are
 * pushed into the adapter, so counts and titles use the filter the list was loaded with.
 * onLoadFinished swaps the new cursor into the adapter, expands every group (or defers that until
 * the list view exists) and refreshes the action bar header when this tab is the active one.
 * Favorite, delete, share, play and cloud actions write through the content provider manager and
 * then ask the host activity to refresh its fragments, while scroll callbacks decide whether the
 * activity hides or shows its toolbar.
 */
package com.PelvoVia.VoiceRecorder.Fragmens;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Fragments.ProgressFragment;
import com.PelvoVia.General.Interface.ICVRFragment;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Utils.ThemeManager;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.General.Utils.WorkerUtils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.Adapter.VoiceRecordsAdapter;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VoiceRecordItem;
import com.PelvoVia.VoiceRecorder.Loaders.VoiceRecordsLoader;
import com.PelvoVia.ads.ManagerAds2;
import com.PelvoVia.ads.NativeAd;
import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.util.ArrayList;

/**
 * The instance is its own loader callback, action mode callback, scroll listener, search listener
 * and adapter check listener, so every one of these paths reaches the same fields and the same
 * adapter.
 */
public class VoiceRecordsFragment extends ProgressFragment
		implements LoaderManager.LoaderCallbacks<Cursor>,
		ExpandableListView.OnChildClickListener,
		VoiceRecordsAdapter.OnVoiceRecordsAdapterListener,
		ActionMode.Callback, AbsListView.OnScrollListener,
		SearchView.OnQueryTextListener, ICVRFragment {

	/**
	 * Argument key for the tab kind, one of the TypeFragment values; newInstance writes it and
	 * onAttach reads it back.
	 */
	private final static String ARG_TYPE_LIST = "ARG_TYPE_LIST";
	/**
	 * Keys used by onSaveInstanceState: list view state, first visible position, pixel offset of
	 * the top child and the ids of the checked records.
	 */
	private final static String SS_LIST = "SS_LIST";
	private final static String SS_LIST_POSITION = "SS_LIST_POSITION";
	private final static String SS_ITEM_POSITION = "SS_ITEM_POSITION";
	private final static String SS_CHECKED_LIST = "SS_CHECKED_LIST";
	/**
	 * Results of calcFlagSelectedFavorite. getFlagSelectedFavorite moves between them as a small
	 * state machine that starts at NO_DATA.
	 */
	private final static int FLAG_FAVORITE_NO_DATA = 0;
	private final static int FLAG_FAVORITE_All_FAV = 1;
	private final static int FLAG_FAVORITE_All_NO_FAV = 2;
	private final static int FLAG_FAVORITE_DIFFERENT = 3;

	/**
	 * Ad shown in the list header; it is registered in onCreateView and unregistered in
	 * onDestroyView.
	 */
	private NativeAd ad;

	private View mContentView;
	/**
	 * Null between onDestroyView and the next onCreateView, so callbacks that can arrive without a
	 * view check it before use.
	 */
	private FloatingGroupExpandableListView mElv;

	/**
	 * Host cast in onAttach. Settings, the loader manager, the toolbar and most actions go through
	 * it, so the fragment works only inside MainActivity.
	 */
	private MainActivity mActivity;
	private OnVoiceRecordsFragmentListener mListener;

	private VoiceRecordsAdapter mAdapter;
	private String logTag = VoiceRecordsFragment.class.getName();
	/**
	 * Default value until onAttach replaces it with the value from the arguments.
	 */
	private int mTypeFragment = TypeFragment.D_All_Rec;
	private ActionMode.Callback mActionModeCallback;
	/**
	 * Non-null while an action mode runs. onDestroyActionMode clears it, and
	 * startOrUpdateActionMode uses it to choose between starting a mode and invalidating the
	 * current one.
	 */
	private ActionMode mActionMode;
	/**
	 * First visible position seen by the previous refreshVisibleLayout run; comparing against it
	 * tells the scroll direction.
	 */
	private int mLastfirstVisibleItem;
	/**
	 * Current search text. Blank input is stored as an empty string, and an empty string means no
	 * search condition is added.
	 */
	private String mCurFilter = "";

	/**
	 * Set when a load finishes before the list view exists, so that onActivityCreated expands the
	 * groups later.
	 */
	private boolean mExecExpandAll = false;

	/**
	 * Stores the tab kind in the arguments so it survives re-creation of the fragment; onAttach
	 * reads it from there.
	 */
	public static VoiceRecordsFragment newInstance(int typeList) {
		VoiceRecordsFragment fragment = new VoiceRecordsFragment();
		Bundle args = new Bundle();

		args.putInt(ARG_TYPE_LIST, typeList);

		fragment.setArguments(args);
		return fragment;
	}

	public VoiceRecordsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated root is kept in mContentView and handed to ProgressFragment through
		// setContentView in onActivityCreated.
		mContentView = inflater.inflate(R.layout.fragment_data, container, false);
		mElv = (FloatingGroupExpandableListView) mContentView.findViewById(R.id.fm_explv_Data);

		View view;
		// Header and footer are added here, before setAdapter runs in onActivityCreated, which
		// older ListView versions require.
		view = inflater.inflate(R.layout.layout_header_lv, null, false);
		ad = new NativeAd(getActivity()).init((NativeExpressAdView) view.findViewById(R.id.nativeAdView));
		ManagerAds2.INSTANCE.registerAdsAndShow(ad);

		mElv.addHeaderView(view);
		mElv.setHeaderDividersEnabled(false);

		view = inflater.inflate(R.layout.layout_footer_lv, null, false);
		mElv.addFooterView(view);
		mElv.setFooterDividersEnabled(false);

		// Returns ProgressFragment's own view instead of mContentView; the list content is
		// attached later, in onActivityCreated.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		TextView emptyView;
		// Records whether a load started in this call. A fresh load makes the saved scroll state
		// refer to old data, so in that case only the checked ids are restored.
		Boolean startedLoader = false;
		setContentView(mContentView);

		// The adapter field outlives onDestroyView, so it is created once and may still hold a
		// cursor when the view is re-created.
		if (mAdapter == null) {
			mAdapter = new VoiceRecordsAdapter(null, mActivity, ThemeManager.getUsingThemeId(mActivity.getSettings(), mActivity));
		}

		// Without a cursor a load starts and the progress view is shown. The load is skipped while
		// the activity reports a data scan, and an existing cursor simply reveals the content.
		if (mAdapter.getCursor() == null) {
			if (!mActivity.isDataScanning()) {
				startLoaderFragment(true);
				startedLoader = true;
			}
		} else {
			setContentShown(true);
		}

		mAdapter.setOnVoiceRecordsAdapterListener(this);

		// The floating-group list view takes this wrapper; the real adapter stays in mAdapter for
		// every other call.
		WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(mAdapter);

		mElv.setAdapter(wrapperAdapter);

		emptyView = (TextView) mContentView.findViewById(android.R.id.empty);
		CVRApplication.setTypeFace(emptyView);
		emptyView.setText(R.string.msg_NoRecordsForDisplay);

		mElv.setEmptyView(emptyView);

		mElv.setOnChildClickListener(this);
		mElv.setOnScrollListener(this);


		// The indicator position depends on screen width, so it is also recomputed in
		// onConfigurationChanged.
		setIndicatorGroup();

		registerForContextMenu(mElv);

		// Scroll position is restored only when the old cursor is reused. After a fresh load the
		// checked ids go back into the adapter, and onLoadFinished calls checkSelectedList when
		// any are selected.
		if (savedInstanceState != null) {
			if (!startedLoader && savedInstanceState.getParcelable(SS_LIST) != null) {
				mElv.onRestoreInstanceState(savedInstanceState.getParcelable(SS_LIST));
				mElv.setSelectionFromTop(savedInstanceState.getInt(SS_LIST_POSITION), savedInstanceState.getInt(SS_ITEM_POSITION));
			} else {
				mAdapter.addSelectedListId(savedInstanceState.getIntegerArrayList(SS_CHECKED_LIST));
			}
		}

		// Completes the expansion that onLoadFinished deferred when the load finished while mElv
		// was null.
		try {
			if (mExecExpandAll && (mAdapter.getCursor() != null)) {
				for (int i = 0; i < mAdapter.getGroupCount(); i++) {
					mElv.expandGroup(i);
				}
				mExecExpandAll = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host must implement the listener. A failing cast is rethrown with the activity's
			// name in the message.
			mListener = (OnVoiceRecordsFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " должен реализовать OnVoiceRecordsFragmentListener");
		}

		mTypeFragment = getArguments().getInt(ARG_TYPE_LIST);
		mActivity = (MainActivity) getActivity();
		// The tab kind is appended to the log tag so that log lines from different tabs can be
		// told apart.
		logTag = VoiceRecordsFragment.class.getName() + " " + mTypeFragment;

		// Registers this instance with the activity's pager adapter under its tab kind.
		mActivity.getVRPagAdapter().setFragment(mTypeFragment, this, true);

		mActionModeCallback = this;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onDestroyView() {
		// Only view references are dropped here. mAdapter and its cursor stay, and
		// onActivityCreated reuses them.
		mElv = null;
		mContentView = null;

		ManagerAds2.INSTANCE.unRegisterAds(ad);

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setIndicatorGroup();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// mElv is null after onDestroyView, so no list state is saved then.
		if (mElv != null) {
			outState.putParcelable(SS_LIST, mElv.onSaveInstanceState());
			outState.putInt(SS_LIST_POSITION, mElv.getFirstVisiblePosition());
			outState.putIntegerArrayList(SS_CHECKED_LIST, mAdapter.getSelectedListId());

			// The top offset of the first child lets setSelectionFromTop return to the exact
			// pixel. For example, a row scrolled 30 px under the top edge saves -30.
			View view = mElv.getChildAt(0);
			int itemPosition = (view == null) ? 0 : view.getTop();

			outState.putInt(SS_ITEM_POSITION, itemPosition);
		}

		super.onSaveInstanceState(outState);
	}

	//Обработка нажатий на в ActionBar пункты меню.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// Returning false leaves menu_SwitchMode to other handlers, while menu_CheckAll is
		// reported as handled without any work here.
		if (itemId == R.id.menu_SwitchMode) {
			return false;
		} else if (itemId == R.id.menu_CheckAll) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		mActivity.getMenuInflater().inflate(R.menu.vr_cntx_menu, menu);

		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		// Ids below 1 are treated as group rows. The menu stays inflated but gets no header title
		// and no per-record item state.
		if (info.id < 1) { //Выбрана группа
			return;
		}

		String cntxMenuTitle = getString(R.string.cm_label_Actions);

		Cursor cr = null;
		try {
			// Looks up the record behind the row id. If no row is found, the generic actions title
			// stays in place.
			cr = DBContentProviderManager.VoiceRecords.getOfId(mActivity, (int) info.id);

			if (cr.moveToFirst()) {
				VoiceRecordItem item = new VoiceRecordItem(cr);
				cntxMenuTitle = item.getLabel() + ", " + DateUtils.formatDateTime(mActivity, item.getDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);

				MenuItem addFavoriteItem = menu.findItem(R.id.vrcmAddFavorite);
				int resDelFavorite;
				int resAddFavorite;

				// Icons are chosen by API level; onPrepareActionMode picks the same pair.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					resDelFavorite = R.drawable.ic_favorite_white_24dp_tint_gray_1;
					resAddFavorite = R.drawable.ic_favorite_white_24dp_tint;
				} else {
					resDelFavorite = R.drawable.ic_favorite_grey600_24dp;
					resAddFavorite = R.drawable.ic_favorite_amber_24px;
				}

				// A record that is already a favorite gets the removal title.
				// onActionFavoriteClicked later compares the item's title with these strings to
				// choose the direction, so the titles and that handler must stay in step.
				if (item.getFavorite()) {
					addFavoriteItem.setTitle(getString(R.string.cm_label_DelFavorite));
					addFavoriteItem.setIcon(resDelFavorite);
				} else {
					addFavoriteItem.setTitle(getString(R.string.cm_label_AddFavorite));
					addFavoriteItem.setIcon(resAddFavorite);
				}

				MenuItem syncCloudItem = menu.findItem(R.id.vrcmSyncCloud);
				MenuItem downloadCloudItem = menu.findItem(R.id.vrcmDownloadCloud);
				prepareCloudItemsMenu(syncCloudItem, downloadCloudItem, item);
			}
		} finally {
			if (cr != null) {
				cr.close();
			}
		}

		menu.setHeaderTitle(cntxMenuTitle);

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	//Обработка нажатий на контекстное меню, которое появляется на элементе
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the row id of the record that was long-pressed; each branch below casts it to
		// int.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

		// MainActivity offers context-menu selections to the active tab only; any other returns
		// false.
		if (mActivity.getActiveTypeFragment() != getTypeFragment()) {
			return false;
		}


		int itemId = item.getItemId();
		if (itemId == R.id.vrcmPlayIn) {
			onActionPlayInClicked((int) info.id);
			return true;
		} else if (itemId == R.id.vrcmEdit) {
			mActivity.editVoiceRecord((int) info.id);
			return true;
		} else if (itemId == R.id.vrcmAddFavorite) {
			ArrayList<Integer> listId = new ArrayList<>();
			listId.add((int) info.id);

			// Passing false keeps any running action mode open, because this selection came from
			// the context menu.
			onActionFavoriteClicked(item, listId, false); //Не заканчивать ActionMode так как context menu

			return true;
		} else if (itemId == R.id.vrcmShare) {
			ArrayList<String> listFiles = new ArrayList<>();
			// Only the one pressed record is shared; its file path comes from
			// VRCHelper.getPathFile.
			Cursor cr = DBContentProviderManager.VoiceRecords.getOfId(mActivity, (int) info.id);
			String nameFile = VRCHelper.getPathFile(cr, true, true);
			listFiles.add(nameFile);

			startActivity(Intent.createChooser(Utils.createAudioSharingIntent(listFiles, mActivity), getString(R.string.cm_label_Send)));
			return true;
		} else if (itemId == R.id.vrcmCheckAll) {
			// Selects every record and refreshes the header, which starts or updates the action
			// mode.
			mAdapter.selectAll(true);
			updateHeadActionBar();


			return true;
		} else if (itemId == R.id.vrcmDelete) {
			ArrayList<Integer> listId = new ArrayList<>();

			// A favorite record is refused with a toast. Any other record goes to the delete
			// confirmation dialog as a one-element list.
			Cursor cr = DBContentProviderManager.VoiceRecords.getOfId(mActivity, (int) info.id);
			int favorite = VRCHelper.getFavorite(cr, true, true);

			if (favorite == 1) {
				Toast.makeText(mActivity, getString(R.string.msg_ErrDeleteOneRecFavorite), Toast.LENGTH_LONG).show();
			} else {
				listId.add((int) info.id);
				VRDialogFragment.showDialogDelete(mActivity, listId);
			}
			return true;
		} else if (itemId == R.id.vrcmSyncCloud) {
			ArrayList<Integer> listId = new ArrayList<>();
			listId.add((int) info.id);
			onActionSyncClicked(item, listId);
			return true;

		} else if (itemId == R.id.vrcmDownloadCloud) {
			ArrayList<Integer> listId = new ArrayList<>();
			listId.add((int) info.id);
			// Marks the record for download, then asks the activity to refresh the data in its
			// fragments.
			downloadCloud(listId);
			mActivity.notifyVRFragmentsDataChildSetChanged(true, false);
			return true;
		}

		return super.onContextItemSelected(item);
	}

	//Индикатор группы выводится у правого края списка
	private void setIndicatorGroup() {
		try {
			// Places the group indicator between 34 dp and 10 dp from the right edge. For example,
			// a width of 1080 px, with 34 dp = 102 px and 10 dp = 30 px, gives bounds of 978 to
			// 1050.
			DisplayMetrics metrics = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int width = metrics.widthPixels;

			// setIndicatorBoundsRelative exists from API 18 on, so older versions set absolute
			// bounds instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				mElv.setIndicatorBounds(width - Utils.convertDpToPixel(34, mActivity), width - Utils.convertDpToPixel(10, mActivity));
			} else {
				mElv.setIndicatorBoundsRelative(width - Utils.convertDpToPixel(34, mActivity), width - Utils.convertDpToPixel(10, mActivity));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	public void collapseAll() {
		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			mElv.collapseGroup(i);
		}
	}

	/**
	 * Expands groups by index, from 0 up to the adapter's current group count.
	 */
	public void expandAll() {
		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			mElv.expandGroup(i);
		}
	}

	//Запускает "Загрузчик"
	public void startLoaderFragment(Boolean clearAdapter) {
		// The loader id is the class name hash plus the tab kind, so each tab gets its own loader
		// in the activity's shared loader manager. For example, tabs 1 and 2 use hash+1 and
		// hash+2.
		int idLoader = this.getClass().getName().hashCode() + mTypeFragment;

		Loader<Object> loader = mActivity.getSupportLoaderManager().getLoader(idLoader);

		//Если ранее уже вызывался и он создан, то его надо заново перезапустить.
		if (loader != null) {
			// An existing loader is restarted so that onCreateLoader runs again with the new
			// filter; initLoader would just reuse the old loader.
			mActivity.getSupportLoaderManager().restartLoader(idLoader, null, this);
		} else {
			mActivity.getSupportLoaderManager().initLoader(idLoader, null, this);
		}

		// With clearAdapter the list is emptied behind the progress view. Otherwise the old rows
		// stay visible while the new query runs, which is the mode the search callbacks use.
		if (clearAdapter) {
			setContentShown(false);
			mAdapter.changeCursor(null);
		} else {
			setContentShown(true);
		}
	}


	//----- Реализация методов класса LoaderCallbacks ----------------------------------------------
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String where;
		StringBuilder whereBuilder = new StringBuilder();

		// The tab kind picks the base condition. All records and D_Dict add none, and the
		// favorites tab adds "Favorite = 1".
		switch (mTypeFragment) {
		case TypeFragment.D_All_Rec:
			whereBuilder.append("");
			break;

		case TypeFragment.D_Fav:
			whereBuilder.append("Favorite");
			whereBuilder.append(" = ");
			whereBuilder.append(1);
			break;

		case TypeFragment.D_Dict:
			break;
		}

		// The search text is lowercased and its single quotes are doubled, so it stays inside the
		// SQL string literal. It is matched against the label or the comment; for example, Bob's
		// on the favorites tab yields "Favorite = 1 and (Label_SRC like '%bob''s%' or
		// VOICE_RECORDS.Comment_SRC like '%bob''s%')".
		if (!mCurFilter.equals("")) { //Искать все строки в которых есть или ключевое слово или в тексе присутвует значение которое ищет пользователь.
			if (!whereBuilder.toString().equals("")) {
				whereBuilder.append(" and ");
			}

			String curFilter = mCurFilter.toLowerCase().replaceAll("'", "''");
			whereBuilder.append("(");
			whereBuilder.append("Label_SRC");
			whereBuilder.append(" like '%");
			whereBuilder.append(curFilter);
			whereBuilder.append("%' or ");
			whereBuilder.append("VOICE_RECORDS");
			whereBuilder.append(".");
			whereBuilder.append("Comment_SRC");
			whereBuilder.append(" like '%");
			whereBuilder.append(curFilter);
			whereBuilder.append("%')");
		}

		where = whereBuilder.toString();

		// The group column comes from settings; DateTimeRec is replaced with value_1 before it
		// reaches the adapter.
		String colGroup = mActivity.getSettings().getVoiceRecord().getGroupCol();
		if (colGroup.equals("DateTimeRec")) {
			colGroup = "value_1";
		}

		// The sort clause is the sort column and the sort type from settings, joined by one space.
		String colSort = String.format("%s %s",
				mActivity.getSettings().getVoiceRecord().getSortCol(),
				mActivity.getSettings().getVoiceRecord().getSortType());

		//Заносим условие и группировку в адаптер
		mAdapter.setWhereFilter(where);
		mAdapter.setColSort(colSort);
		mAdapter.setColGroup(colGroup);


		// The loader gets the where clause and the sort; the group column goes only to the
		// adapter.
		return new VoiceRecordsLoader(mActivity, false, where, colSort);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.changeCursor(cursor);

		// The flag is raised first, so if the list view is missing, onActivityCreated performs the
		// expansion later.
		mExecExpandAll = true;
		try {
			if (mElv != null) {
				for (int i = 0; i < mAdapter.getGroupCount(); i++) {
					mElv.expandGroup(i);
				}
				mExecExpandAll = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// When ids are still selected, the adapter's checkSelectedList runs against the new
		// cursor.
		if (mAdapter.getCountSelected() > 0) {
			mAdapter.checkSelectedList();
		}

		//Может вызываться когда фрагмент не добавлен в активити
		if (isAdded()) {
			// The content appears with an animation only when the fragment is resumed.
			if (isResumed()) {
				setContentShown(true);
			} else {
				setContentShownNoAnimation(true);
			}
		}

		// Tabs share one action bar, so only the active tab rewrites its header.
		if (mActivity.getActiveTypeFragment() == getTypeFragment()) {
			updateHeadActionBar();
		}

		if (mListener != null) {
			mListener.onLoadDataFinished(getTypeFragment());
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader is reset.
		mAdapter.changeCursor(null);
	}
	//----- /Реализация методов класса LoaderCallbacks ---------------------------------------------





	//----- Реализация методов класса ExpandableListView.OnChildClickListener ----------------------
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Group rows return false, which leaves them to the list's default handling.
		if (id < 1) { //Выбрана группа
			return false;
		}

		// The selected id is stored in the activity before the click is forwarded to the listener.
		mActivity.setIdSelectedElementVR((int) id);

		return (mListener != null) ? mListener.onChildClick(parent, v, groupPosition, childPosition, id) : false;
	}
	//----- /Реализация методов класса ExpandableListView.OnChildClickListener ---------------------


	//----- Реализация методов класса VoiceRecordsAdapter.OnVoiceRecordsAdapterListener ------------
	@Override
	public void OnCheck(View view) {
		// Every check toggle refreshes the header, which starts, updates or ends the action mode
		// depending on the selection count.
		updateHeadActionBar();

		if (mListener != null) {
			mListener.onCheck(view);
		}
	}
	//----- /Реализация методов класса VoiceRecordsAdapter.OnVoiceRecordsAdapterListener -----------



	//----- Реализация методов класса ActionMode.Callback-----------------------------------------------------
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		// Uses the same menu resource as the context menu, so both paths share item ids and
		// handlers.
		inflater.inflate(R.menu.vr_cntx_menu, menu);

		return true;
	}

	//Вызывается при старте ActionMode и при каждом вызове ActionMode.invalidate()
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		MenuItem item;

		int resDelFavorite;
		int resAddFavorite;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			resDelFavorite = R.drawable.ic_favorite_white_24dp_tint_gray_1;
			resAddFavorite = R.drawable.ic_favorite_white_24dp_tint;
		} else {
			resDelFavorite = R.drawable.ic_favorite_grey600_24dp;
			resAddFavorite = R.drawable.ic_favorite_amber_24px;
		}

		// With NO_DATA the favorite item keeps its inflated title and icon.
		int flagFavorite = calcFlagSelectedFavorite();
		switch (flagFavorite) {
		case FLAG_FAVORITE_All_FAV:
			item = menu.findItem(R.id.vrcmAddFavorite);
			item.setTitle(getString(R.string.cm_label_DelFavorite));
			item.setIcon(resDelFavorite);
			break;

		case FLAG_FAVORITE_All_NO_FAV:
		case FLAG_FAVORITE_DIFFERENT:
			item = menu.findItem(R.id.vrcmAddFavorite);
			item.setTitle(getString(R.string.cm_label_AddFavorite));
			item.setIcon(resAddFavorite);
			break;
		}

		MenuItem itemPlayIn = menu.findItem(R.id.vrcmPlayIn);
		MenuItem itemEdit = menu.findItem(R.id.vrcmEdit);
		MenuItem syncCloudItem = menu.findItem(R.id.vrcmSyncCloud);
		MenuItem downloadCloudItem = menu.findItem(R.id.vrcmDownloadCloud);

		// With several records selected, play and edit are hidden. Download is shown only if at
		// least one selected record has a cloud row with SyncStatus 0 and FileLocationReal 1.
		if (mAdapter.getCountSelected() > 1) {
			itemPlayIn.setVisible(false);
			itemEdit.setVisible(false);

			// Counts active cloud accounts of type 1 through their _id column; without one, both
			// cloud items are hidden.
			int accountsCount = CursorHelper.getInt(DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(mActivity, 1), "_id", true, true);
			if (accountsCount > 0) {
				syncCloudItem.setVisible(true);

				Cursor vrcDataCloud = null;

				try {
					String where = String.format("%s and %s = %s and %s = %s", Utils.genSectionIn("Fk_id_record", mAdapter.getSelectedListId()), "SyncStatus", 0, "FileLocationReal", 1);
					vrcDataCloud = DBContentProviderManager.VoiceRecordsDataCloud.getData(mActivity, null, where, null, null);
					if (vrcDataCloud != null && vrcDataCloud.moveToFirst()) {
						downloadCloudItem.setVisible(true);
					} else {
						downloadCloudItem.setVisible(false);
					}
				} finally {
					if (vrcDataCloud != null) {
						vrcDataCloud.close();
					}
				}
			} else {
				syncCloudItem.setVisible(false);
				downloadCloudItem.setVisible(false);
			}
		}

		// The mode's menu persists across invalidate, so play and edit, hidden by an earlier
		// multi-selection, must be made visible again here.
		if (mAdapter.getCountSelected() == 1) {
			itemPlayIn.setVisible(true);
			itemEdit.setVisible(true);

			VoiceRecordItem voiceRecordItem = null;
			Cursor cr = null;
			try {
				cr = DBContentProviderManager.VoiceRecords.getOfId(mActivity, mAdapter.getIdFirstSelected());
				if (cr.moveToFirst()) {
					voiceRecordItem = new VoiceRecordItem(cr);
				}
			} finally {
				if (cr != null) {
					cr.close();
				}
			}

			// A selected id whose row is already gone has no cloud items to show.
			if (voiceRecordItem != null)
				prepareCloudItemsMenu(syncCloudItem, downloadCloudItem, voiceRecordItem);
		}

		// The title shows the selected count over the filtered total; for example, 3 selected out
		// of 42 matching rows gives "3/42".
		mode.setTitle(String.format("%s/%s", mAdapter.getCountSelected(), calcAllRecordsCount()));

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Whitespace-only input counts as empty, and unchanged text does nothing. Non-blank text
		// is kept untrimmed, so " a" and "a" differ. The reload keeps the current rows visible.
		query = TextUtils.isEmpty(query.trim()) ? "" : query;
		if (mCurFilter.equals(query)) {
			return true;
		}

		mCurFilter = query;

		if (!mActivity.isDataScanning()) {
			startLoaderFragment(false);
		}

		return true;

	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Same rule as onQueryTextSubmit, applied on every keystroke.
		newText = TextUtils.isEmpty(newText.trim()) ? "" : newText;
		if (mCurFilter.equals(newText)) {
			return true;
		}

		mCurFilter = newText;

		if (!mActivity.isDataScanning()) {
			startLoaderFragment(false);
		}

		return true;
	}

	private int calcAllRecordsCount() {
		// Returns 0 before the adapter or its cursor exists. Otherwise it runs a separate query
		// with the adapter's where filter, so it counts records rather than groups.
		if (getVoiceRecordsAdapter() == null) {
			return 0;
		}

		if (getVoiceRecordsAdapter().getCursor() == null) {
			return 0;
		}

		Cursor cr = null;
		try {
			cr = DBContentProviderManager.VoiceRecords.getData(mActivity, null, mAdapter.getWhereFilter(), null, null);
			return cr.getCount();
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
	}

	//Обработка нажатий на элементы ActionBar
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == R.id.vrcmPlayIn) {
			// Play and edit use the first selected id; onPrepareActionMode shows these items only
			// for a single selection.
			onActionPlayInClicked(mAdapter.getIdFirstSelected());
			return true;
		} else if (itemId == R.id.vrcmEdit) {
			mActivity.editVoiceRecord(mAdapter.getIdFirstSelected());
			return true;
		} else if (itemId == R.id.vrcmAddFavorite) {
			// Passing true ends the action mode once the favorite change is applied.
			onActionFavoriteClicked(item, mAdapter.getSelectedListId(), true); //Заканчивать ActionMode так как ActionBar
			return true;
		} else if (itemId == R.id.vrcmCheckAll) {
			mAdapter.selectAll(true);
			updateHeadActionBar();

			return true;
		} else if (itemId == R.id.vrcmDelete) {
			// The favorite check applies only to a single selection. Several selected records go
			// straight to the delete dialog.
			if (mAdapter.getCountSelected() == 1) {
				Cursor cr = DBContentProviderManager.VoiceRecords.getOfId(mActivity, mAdapter.getIdFirstSelected());
				int favorite = VRCHelper.getFavorite(cr, true, true);

				if (favorite == 1) {
					Toast.makeText(mActivity, getString(R.string.msg_ErrDeleteOneRecFavorite), Toast.LENGTH_LONG).show();
					return true;
				}
			}

			VRDialogFragment.showDialogDelete(mActivity, mAdapter.getSelectedListId());
			return true;
		} else if (itemId == R.id.vrcmShare) {
			ArrayList<String> listFiles = new ArrayList<>();

			Cursor cr = null;
			try {
				// Collects the file path of every selected record to put into one sharing intent.
				cr = DBContentProviderManager.VoiceRecords.getOfIds(mActivity, mAdapter.getSelectedListId());
				while (cr.moveToNext()) {
					String fullFileName = VRCHelper.getPathFile(cr);
					listFiles.add(fullFileName);
				}
			} finally {
				if (cr != null) {
					cr.close();
				}
			}
			startActivity(Intent.createChooser(Utils.createAudioSharingIntent(listFiles, mActivity), getString(R.string.cm_label_Send)));

			return true;
		} else if (itemId == R.id.vrcmSyncCloud) {
			onActionSyncClicked(item, mAdapter.getSelectedListId());
			return true;

		} else if (itemId == R.id.vrcmDownloadCloud) {
			downloadCloud(mAdapter.getSelectedListId());
			mActivity.notifyVRFragmentsDataChildSetChanged(true, false);
			return true;
		}

		// Unknown item ids return false.
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clearing the field lets the next selection start a new mode. Clearing the adapter's
		// selection keeps the rows in step with the closed mode.
		mActionMode = null;
		mAdapter.clearSelectedList(true);
	}
	//----- /Реализация методов класса ActionMode.Callback------------------------------------------



	//----- Реализация методов класса TypeFragment -------------------------------------------------

	/**
	 * Возвращает тип списка(элементов) для которого нужно показать список.
	 */
	@Override
	public int getTypeFragment() {
		return mTypeFragment;
	}
	//----- /Реализация методов класса TypeFragment ------------------------------------------------


	//----- Реализация методов класса AbsListView.OnScrollListener --------------------------------------
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The adapter is busy only while flinging. Returning to idle clears the busy flag and
		// notifies the adapter, so visible rows are bound again.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			mAdapter.setBusy(false);
			mAdapter.notifyDataSetChanged(false);
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mAdapter.setBusy(false);
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mAdapter.setBusy(true);
			break;
		}
	}

	/**
	 * Параметры firstVisibleItem и visibleItemCount указывают на то,
	 * какие из видимых в настоящий момент объектов отображены в листе.
	 * А параметр totalItemCount указывает общее количество этих объектов.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		refreshVisibleLayout(firstVisibleItem, visibleItemCount, totalItemCount, false);
	}
	//---- /Реализация методов класса AbsListView.OnScrollListener--------------------------------------

	private void refreshVisibleLayout(int firstVisibleItem, int visibleItemCount, int totalItemCount, boolean fromRefresh) {
		// While the activity locks its toolbar and layout nothing happens, and
		// mLastfirstVisibleItem is not updated either.
		if (mActivity.isLockToolbarAndLayout()) {
			return;
		}

		// An empty list forces the toolbar back for the active tab, so it cannot stay hidden with
		// nothing to scroll.
		if (totalItemCount <= 0) { //Элементы в списке отсутствуют
			if (mActivity.getViewMode() == MainActivity.ViewMode.HIDDEN && mActivity.getActiveTypeFragment() == mTypeFragment) {
				mActivity.showToolbarAndLayout();
			}
			return;
		}

		// The hide branch needs forward or unchanged movement that is not at position 0 on both
		// sides, and it must not have reached the end. For example, last 5, first 8, 6 visible,
		// total 40: 14 is not 40, so it hides. With first 34 the sum is 40, and the toolbar shows.
		if ((mLastfirstVisibleItem <= firstVisibleItem && (mLastfirstVisibleItem != 0 || firstVisibleItem != 0)) && totalItemCount != (visibleItemCount + firstVisibleItem)) {
			// fromRefresh also hides at an unchanged position, so a refresh while scrolled down
			// hides the toolbar again.
			if ((mLastfirstVisibleItem < firstVisibleItem || (fromRefresh && mLastfirstVisibleItem == firstVisibleItem)) && mActivity.getViewMode() == MainActivity.ViewMode.SHOWING && mActivity.getActiveTypeFragment() == mTypeFragment) { //скролим ВНИЗ
				mActivity.hideToolbarAndLayout();
			}
		} else {
			if (mActivity.getViewMode() == MainActivity.ViewMode.HIDDEN && mActivity.getActiveTypeFragment() == mTypeFragment) {
				//скролим ВВЕРХ или находимся в самом верху списка
				mActivity.showToolbarAndLayout();
			}
		}

		mLastfirstVisibleItem = firstVisibleItem;
	}

	@Override
	public void refreshVisibleLayout() {
		if (mElv != null) {
			// The visible count is derived from the positions; for example, positions 4 to 11 give
			// 8.
			refreshVisibleLayout(mElv.getFirstVisiblePosition(), mElv.getLastVisiblePosition() - mElv.getFirstVisiblePosition() + 1, mElv.getCount(), true);
		}
	}

	@Override
	public void updateHeadActionBar() {
		// With a selection, the action mode carries the header. Otherwise the mode ends, and the
		// title shows the filtered total, or stays empty for D_Dict.
		if (mAdapter.getCountSelected() > 0) {
			startOrUpdateActionMode();
		} else {
			finishActionMode();
			String headTitle = "";
			int allCount = calcAllRecordsCount();
			switch (mTypeFragment) {
			case TypeFragment.D_Dict:

				break;

			case TypeFragment.D_All_Rec:
				headTitle = String.valueOf(allCount);
				break;

			case TypeFragment.D_Fav:
				headTitle = String.valueOf(allCount);
				break;
			}

			mActivity.getSupportActionBar().setTitle(headTitle);
			mActivity.getSupportActionBar().setSubtitle(null);
		}
	}

	private void startOrUpdateActionMode() {
		// invalidate makes onPrepareActionMode run again, refreshing the title and the item
		// visibility.
		if (mActionMode == null) {
			mActionMode = mActivity.startActionMode(mActionModeCallback);
		} else {
			mActionMode.invalidate();
		}
	}

	//Завершение работы ActionMode
	@Override
	public void finishActionMode() {
		// finish leads to onDestroyActionMode, which clears mActionMode and the adapter's
		// selection.
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	private void prepareCloudItemsMenu(MenuItem syncCloudItem, MenuItem downloadCloudItem, VoiceRecordItem voiceRecordItem) {
		// The sync item shows only when an active cloud account exists; download also needs the
		// record's cloud row.
		int accountsCount = CursorHelper.getInt(DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(mActivity, 1), "_id", true, true);
		if (accountsCount > 0) {
			syncCloudItem.setVisible(true);

			Cursor vrcDataCloud = null;
			try {
				vrcDataCloud = DBContentProviderManager.VoiceRecordsDataCloud.getOfVoiceRecordId(mActivity, (int) voiceRecordItem.getId());
				if (vrcDataCloud.moveToFirst()) {
					int fileLocationReal = CursorHelper.getInt(vrcDataCloud, "FileLocationReal");
					int downloadedCloud = CursorHelper.getInt(vrcDataCloud, "SyncStatus");

					//Скачивание предлагается, только если файла нет на диске (или он в облачном расположении)
					//и синхронизация не выполняется
					File tempFile = new File(voiceRecordItem.getPath());
					// For example, a missing file with FileLocationReal 0 and SyncStatus 0 shows
					// download. An existing file with FileLocationReal 0 hides it, as does any
					// non-zero SyncStatus.
					if ((tempFile.exists() && fileLocationReal != 1) || downloadedCloud != 0) {
						downloadCloudItem.setVisible(false);
					} else {
						downloadCloudItem.setVisible(true);
					}
				} else {
					// A record with no cloud row never offers download.
					downloadCloudItem.setVisible(false);
				}
			} finally {
				if (vrcDataCloud != null) {
					vrcDataCloud.close();
				}
			}
		} else {
			syncCloudItem.setVisible(false);
			downloadCloudItem.setVisible(false);
		}
	}

	private boolean getSettingsSyncOnlyFavorite() {
		// True only with an active account and both the auto-sync and only-favorite settings on.
		Cursor crs = DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(mActivity, 1);
		return CursorHelper.getInt(crs, "_id", true, true) > 0 && mActivity.getSettings().getGeneral().getAutoSyncGoogleDrive() && mActivity.getSettings().getGeneral().getSyncGoogleDriveOnlyFavorite();
	}

	private void syncCloud(ArrayList<Integer> listId) {
		// Sets ForcedSync to 1 on the cloud rows of the given records, then asks WorkerUtils to
		// run the manual sync.
		ContentValues cv = new ContentValues();
		ContentValuesHelper.setInt(cv, "ForcedSync", 1);

		String where = String.format("%s", Utils.genSectionIn("Fk_id_record", listId));
		DBContentProviderManager.VoiceRecordsDataCloud.update(mActivity, cv, where, null);
		WorkerUtils.INSTANCE.checkAndRunActionManualAllSyncGoogleDriveWork(mActivity, true);
	}

	private void downloadCloud(ArrayList<Integer> listId) {
		// Same as syncCloud, but ActionSync is also set to 3.
		ContentValues cv = new ContentValues();
		ContentValuesHelper.setInt(cv, "ActionSync", 3);
		ContentValuesHelper.setInt(cv, "ForcedSync", 1);

		String where = String.format("%s", Utils.genSectionIn("Fk_id_record", listId));
		DBContentProviderManager.VoiceRecordsDataCloud.update(mActivity, cv, where, null);
		WorkerUtils.INSTANCE.checkAndRunActionManualAllSyncGoogleDriveWork(mActivity, true);
	}

	/**
	 * May return null after onDestroyView.
	 */
	public ExpandableListView getExpandableListView() {
		return mElv;
	}

	public VoiceRecordsAdapter getVoiceRecordsAdapter() {
		return mAdapter;
	}

	@Override
	public void updateGroupData(Boolean clearAdapter) {
		// The non-short-circuit & evaluates both calls. A hidden fragment drops its cursor
		// instead, so the next onActivityCreated starts a load.
		if (isVisible() & isAdded()) {
			startLoaderFragment(clearAdapter);
		} else {
			if (mAdapter != null) {
				mAdapter.changeCursor(null);
			}
		}
	}

	@Override
	public void setContentShownIsAdded(boolean shown) {
		// Content visibility changes only while the fragment is visible and added.
		if (isVisible() & isAdded()) {
			super.setContentShown(shown);
		}
	}

	//Вернет:
	//FLAG_FAVORITE_NO_DATA - записи отсутвуют т.е. отмечены для удаления, но пока еще не удалено
	//FLAG_FAVORITE_All_FAV -  все записи в избранном
	//FLAG_FAVORITE_All_NO_FAV - все записи не избранные
	//FLAG_FAVORITE_DIFFERENT - записи избранные и не избранные
	public int calcFlagSelectedFavorite() {
		// Queries the rows of the selected ids and folds each favorite value into the flag,
		// stopping early at DIFFERENT. For example, values 1, 1, 0 step through ALL_FAV, ALL_FAV,
		// DIFFERENT; no rows leave NO_DATA.
		Cursor cr = null;
		ArrayList<Integer> listId;

		try {
			listId = mAdapter.getSelectedListId();
			cr = DBContentProviderManager.VoiceRecords.getOfIds(mActivity, listId);

			int favorite;
			int flagTemp = 0;

			while (cr.moveToNext()) {
				favorite = VRCHelper.getFavorite(cr);
				flagTemp = getFlagSelectedFavorite(flagTemp, favorite == 1);

				if (flagTemp == FLAG_FAVORITE_DIFFERENT) {
					break;
				}
			}

			return flagTemp;
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
	}

	/**
	 * NO_DATA takes the first row's state, either uniform state turns DIFFERENT on a mismatch,
	 * DIFFERENT stays, and any unknown flag resets to NO_DATA.
	 */
	private int getFlagSelectedFavorite(int recentFlag, Boolean thisFavorite) {
		int flag = recentFlag;

		switch (recentFlag) {
		case FLAG_FAVORITE_NO_DATA:
			flag = thisFavorite ? FLAG_FAVORITE_All_FAV : FLAG_FAVORITE_All_NO_FAV;
			break;

		case FLAG_FAVORITE_All_FAV:
			if (!thisFavorite) {
				flag = FLAG_FAVORITE_DIFFERENT;
			}
			break;

		case FLAG_FAVORITE_All_NO_FAV:
			if (thisFavorite) {
				flag = FLAG_FAVORITE_DIFFERENT;
			}
			break;

		case FLAG_FAVORITE_DIFFERENT:
			flag = FLAG_FAVORITE_DIFFERENT;
			break;

		default:
			flag = FLAG_FAVORITE_NO_DATA;
			break;
		}

		return flag;
	}

	private void onActionPlayInClicked(int idSelectedElementVR) {
		// Current playback is stopped before another player is launched.
		mActivity.stopPlay();

		Cursor cr = null;
		String path = "";
		String fileName = "";

		try {
			cr = DBContentProviderManager.VoiceRecords.getOfId(mActivity, idSelectedElementVR);

			// A missing row leaves the path and name empty.
			if (cr != null && cr.moveToFirst()) {
				fileName = VRCHelper.getNameFile(cr);
				path = VRCHelper.getPathFile(cr);
			}
		} finally {
			if (cr != null) {
				cr.close();
			}
		}

		File checkFile = new File(path);
		// Falls back to the temporary records folder by file name. If neither file exists, the
		// original path is passed on anyway.
		if (!checkFile.exists()) { //Файл может находиться во временном каталоге записей
			File tempFile = new File(mActivity.getSettings().getOutputDirTempRecords(), fileName);
			if (tempFile.exists()) {
				checkFile = tempFile;
			}
		}

		Utils.playRecordIn(mActivity, checkFile.getPath());
	}

	private void onActionSyncClicked(MenuItem item, ArrayList<Integer> listId) {
		// Syncs when the license is purchased or the limit check passes, and otherwise shows the
		// purchase dialog. The fragments are notified either way.
		if (this.isPurchased() || !(Utils.maxLimitCountSyncVRecords(mActivity, listId))) {
			syncCloud(listId);
		} else {
			Utils.showDialogBuyFullVersion(mActivity, this.getString(R.string.msg_LimitSyncRecordsPremium));
		}
		mActivity.notifyVRFragmentsDataChildSetChanged(true, false);
	}

	private boolean isPurchased() {
		return mActivity.licensePurchased();
	}

	private void onActionFavoriteClicked(MenuItem item, ArrayList<Integer> listId, boolean finishActionMode) {
		Boolean bFavorite = false;
		String message = "";

		// The direction comes from the item's title. A title matching neither string leaves
		// bFavorite false and the message empty.
		if (item.getTitle().equals(getString(R.string.cm_label_AddFavorite))) {
			bFavorite = true;
			message = getString(R.string.msg_AddRecFavorite);
		} else if (item.getTitle().equals(getString(R.string.cm_label_DelFavorite))) {
			bFavorite = false;
			message = getString(R.string.msg_DelRecFavorite);
		}


		// Counts cloud rows of these records with FileLocationReal not 0; any such row requests
		// auto sync at the end.
		String wherePart = String.format("%s and %s != %s", Utils.genSectionIn("Fk_id_record", listId), "FileLocationReal", 0);

		int accountsAutoSyncCloudCount = CursorHelper.getInt(DBContentProviderManager.VoiceRecordsDataCloud.getData(mActivity, new String[]{"_id"}, wherePart, null, null), "_id", true, true);
		boolean boolNeedAutoSync = accountsAutoSyncCloudCount > 0;

		boolean boolMaxLimitCountSyncVRecords = false;

		ContentValues cv = new ContentValues();
		ContentValuesHelper.setInt(cv, "Favorite", (bFavorite ? 1 : 0));
		// The number of updated records later fills the message through String.format.
		int updateCount = DBContentProviderManager.VoiceRecords.updateRecord(mActivity, cv, Utils.genSectionIn("_id", listId), null);


		//Если добавляем запись в избранное, и видим настройки по автоматической синхронизации
		//то автоматически добавляем в очередь на синхронизацию с облаком
		if (bFavorite && (this.getSettingsSyncOnlyFavorite())) {
			// Without a purchase, the limit check can block sync. Auto sync is then suppressed,
			// and the purchase dialog follows the toast.
			boolMaxLimitCountSyncVRecords = !(this.isPurchased()) && Utils.maxLimitCountSyncVRecords(mActivity, listId); //Если позитивный результат и пользователь не купил полную версию вернем запрет.
			boolNeedAutoSync = !boolMaxLimitCountSyncVRecords;

			if (!boolMaxLimitCountSyncVRecords) {
				ContentValues cv0 = new ContentValues();
				ContentValuesHelper.setInt(cv0, "ActionSync", 1);

				// Only cloud rows with FileLocationReal 0 get ActionSync 1.
				String where = String.format("%s and %s = %s", Utils.genSectionIn("Fk_id_record", listId), "FileLocationReal", 0);
				DBContentProviderManager.VoiceRecordsDataCloud.update(mActivity, cv0, where, null);
			}
		}

		// Refreshes the other tabs through the activity after the favorite change.
		mActivity.notifyVRFavFragmentDataChangedOtherChildChanged(false, true, true);

		message = String.format(message, updateCount);
		Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();

		if (boolMaxLimitCountSyncVRecords) {
			Utils.showDialogBuyFullVersion(mActivity, this.getString(R.string.msg_LimitSyncRecordsPremium));
		}
		if (boolNeedAutoSync) {
			WorkerUtils.INSTANCE.checkAndRunActionAllAutoSyncGoogleDriveWork(mActivity, true);
		}

		// Broadcasts an update of the notification and of all widgets.
		mActivity.sendBroadcast(new Intent("com.PelvoVia.VoiceRecorder.Service.action.ACTION_RECEIVER_UPDATE_NOTIFICATION"));
		Intent updateIntent = new Intent("com.PelvoVia.VoiceRecorder.Service.action.ACTION_UPDATE_WIDGET");
		updateIntent.putExtra("EXTRA_UPDATE_ALL", true);
		mActivity.sendBroadcast(updateIntent);

		// The context menu path passes false, so its action mode survives.
		if (finishActionMode) {
			finishActionMode();
		}

		mActivity.showInterstitialAd();
	}

	@SuppressWarnings("unused")
	public static class TypeFragment {
		public static final int D_Dict = 0;
		public static final int D_All_Rec = 1;
		public static final int D_Fav = 2;
		public static final int SIZE = 3;
	}

	/**
	 * Implemented by the host activity, as checked in onAttach; it receives clicks on record rows,
	 * load completion with the tab kind, and check toggles.
	 */
	public interface OnVoiceRecordsFragmentListener {
		boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id);

		void onLoadDataFinished(int typeFragment);

		void onCheck(View view);
	}
}
