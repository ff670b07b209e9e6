/*
 * Shows one call record in a form, lets the user edit its subscriber name, number, comment and
 * favorite flag, and writes the changes back through the content provider. The host activity must
 * implement OnCREditFragmentListener. changeData loads a record by id, or waits until the view
 * exists, and fillViewData copies the loaded item into the views. While a record is open and lock
 * editing is on, lockRecord sets the record's edited flag in the database and clears it on stop or
 * detach. saveData compares the form with the item, renames the record's file when the name or
 * number changes, updates the row, and may mark the record for cloud sync and start the sync work.
 */
package com.PelvoVia.CallRecorder.Fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.CallRecorder.DataModel.CallRecordItem;
import com.PelvoVia.CallRecorder.Utils.CRFileNameUtils;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Fragments.ProgressFragment;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.FileUtils;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.General.Utils.WorkerUtils;
import com.PelvoVia.R;
import com.PelvoVia.ads.ManagerAds2;
import com.PelvoVia.ads.NativeAd;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.util.ArrayList;

/**
 * Edit and review screen for a single call record, built on ProgressFragment so it can switch
 * between the form and an empty-state message.
 */
public class CREditFragment extends ProgressFragment {

	private static final String ARG_MODE = "ARG_MODE";
	private static final String ARG_ID_RECORD = "ARG_ID_RECORD";
	private static final String ARG_LOCK_EDIT = "ARG_LOCK_EDIT";
	/**
	 * Mode values passed to newInstance; the chosen one is stored in mMode by onAttach.
	 */
	public static int MODE_REVIEW = 1;
	public static int MODE_EDIT = 2;
	private static final String ARG_FAVORITE = "ARG_FAVORITE";
	/**
	 * The record being shown. An id of 0 or less means no record is loaded, and most methods then
	 * show the empty state or skip database locking.
	 */
	private CallRecordItem mCRItem;
	private OnCREditFragmentListener mListener;
	
	/**
	 * Stays -1 until onAttach reads ARG_MODE from the arguments.
	 */
	private int mMode = -1;
	private View mContentView;
	private EditText etNameSubscrider, etNumberSubscrider, etComment;
	private TextView etDuration, etFileName, etFileType, etPath, etFileSize;
	private AppCompatActivity mActivity;
	private ImageView ivFavorite;
	/**
	 * Favorite state as shown in the form. Clicks toggle it, isChange compares it with the item,
	 * and saveData stores it.
	 */
	private boolean mFavorite;
	private TextView tvFileName, tvFileType, tvPath;
	/**
	 * When true, opening a record marks it as being edited in the database, and leaving clears
	 * that mark.
	 */
	private boolean mLockEdit;
	/**
	 * Holds a changeData request that arrived before the view existed, so onActivityCreated can
	 * replay it with mIdRecordChange.
	 */
	private boolean mChangeDataOnActivityCreated;
	private int mIdRecordChange;
	private boolean mUpdHeadActBarOnActivityCreated = false;
	private NativeAd ad;

	private LinearLayout llFavorite;
	

	/**
	 * onSaveData is told whether saveData wrote anything; onCancel receives the cancel menu item
	 * that was chosen.
	 */
	public interface OnCREditFragmentListener {
		public void onSaveData(boolean isChange);
		public void onCancel(MenuItem item);
	}

	/**
	 * A favorite value of 0 or 1 later overrides the favorite icon in onActivityCreated; any other
	 * value leaves it as loaded.
	 */
	public static CREditFragment newInstance(int mode, int favorite, boolean blLockEdit) {
		CREditFragment fragment = new CREditFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_LOCK_EDIT, blLockEdit);
		args.putInt(ARG_FAVORITE, favorite);
        args.putInt(ARG_MODE, mode); 
		fragment.setArguments(args);
		return fragment;
	}

	public CREditFragment() {
		mCRItem = new CallRecordItem();
	}
	

	/**
	 * Reads the title from the name field, not from the item, so unsaved edits show in the action
	 * bar. Needs mActivity from onAttach and the views from onCreateView.
	 */
	public void updateHeadActionBar(){
		
		String title = "", subTitle = null;
		if (mCRItem.getId() > 0){
			title = etNameSubscrider.getText().toString();
			subTitle = DateUtils.formatDateTime(mActivity,
					mCRItem.getDate().getTime(), DateUtils.FORMAT_ABBREV_ALL
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_SHOW_TIME);
		}
		else
			title = getActivity().getString(R.string.msg_NoItemForDisplay);
		mActivity.getSupportActionBar().setTitle(title);
		mActivity.getSupportActionBar().setSubtitle(subTitle);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.fragment_cr_edit_2, container,
				false);

		TextView tvComment = (TextView) mContentView.findViewById(R.id.cre_tvComment);
		CVRApplication.setTypeFaceRegular(tvComment);
		
		TextView tvGeneral = (TextView) mContentView.findViewById(R.id.cre_tvGeneral);
		CVRApplication.setTypeFaceRegular(tvGeneral);

		TextView tvNameSubscrider = (TextView) mContentView.findViewById(R.id.cre_tvNameSubscrider_lbl);
		CVRApplication.setTypeFaceRegular(tvNameSubscrider);

		TextView tvNumberSubscrider = (TextView) mContentView.findViewById(R.id.cre_tvNumberSubscrider);
		CVRApplication.setTypeFaceRegular(tvNumberSubscrider);

		TextView tvDuration = (TextView) mContentView.findViewById(R.id.cre_tvDuration);
		CVRApplication.setTypeFaceRegular(tvDuration);

		TextView tvFavorite = (TextView) mContentView.findViewById(R.id.cre_tvFavorite);
		CVRApplication.setTypeFaceRegular(tvFavorite);		
		
		TextView tvSizeFile = (TextView) mContentView.findViewById(R.id.cre_tvAddit);
		CVRApplication.setTypeFaceRegular(tvSizeFile);

		tvFileName = (TextView) mContentView.findViewById(R.id.cre_tvFileName);
		CVRApplication.setTypeFaceRegular(tvFileName);

		tvFileType = (TextView) mContentView.findViewById(R.id.cre_tvFileType);
		CVRApplication.setTypeFaceRegular(tvFileType);

		tvPath = (TextView) mContentView.findViewById(R.id.cre_tvPath);
		CVRApplication.setTypeFaceRegular(tvPath);


		TextView tvFileSize = (TextView) mContentView.findViewById(R.id.cre_tvFileSize);
		CVRApplication.setTypeFaceRegular(tvFileSize);

		etNameSubscrider = (EditText) mContentView.findViewById(R.id.cre_etNameSubscrider);
		etNumberSubscrider = (EditText) mContentView.findViewById(R.id.cre_etNumberSubscrider);
		CVRApplication.setTypeFaceRegular(etNameSubscrider);
		CVRApplication.setTypeFaceRegular(etNumberSubscrider);

		etDuration = (TextView) mContentView.findViewById(R.id.cre_etDuration);
		CVRApplication.setTypeFaceRegular(etDuration);

		etComment = (EditText) mContentView.findViewById(R.id.cre_etComment);
		CVRApplication.setTypeFaceRegular(etComment);

		etFileName = (TextView) mContentView.findViewById(R.id.cre_etFileName);
		CVRApplication.setTypeFaceRegular(etFileName);

		etFileType = (TextView) mContentView.findViewById(R.id.cre_etFileType);
		CVRApplication.setTypeFaceRegular(etFileType);

		etPath = (TextView) mContentView.findViewById(R.id.cre_etPath);
		CVRApplication.setTypeFaceRegular(etPath);

		etFileSize = (TextView) mContentView.findViewById(R.id.cre_etFileSize);
		CVRApplication.setTypeFaceRegular(etFileSize);


		ivFavorite = (ImageView) mContentView.findViewById(R.id.cre_ivFavorite);
		
		llFavorite = (LinearLayout) mContentView.findViewById(R.id.cre_llFavorite);
		// Toggling only changes the icon and mFavorite; nothing reaches the database until
		// saveData runs.
		llFavorite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFavorite = !(mFavorite);
				setImageFavorite(mFavorite);
			}
		});

		// The ad is registered here and unregistered in onDestroyView, so the two calls pair with
		// the view's lifetime.
		ad = new NativeAd(getActivity())
				.init((NativeExpressAdView)mContentView.findViewById(R.id.nativeAdView));
		ManagerAds2.INSTANCE.registerAdsAndShow(ad);


		// Returns the progress container from the superclass; mContentView is placed inside it
		// later by setContentView in onActivityCreated.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Container Contents
		setContentView(mContentView);

		// Content Empty
		TextView vEmpty = (TextView) getView().findViewById(android.R.id.empty);
		setEmptyText(R.string.msg_NoItemForDisplay);
		vEmpty.setTextAppearance(mActivity, android.R.style.TextAppearance_Medium);
		CVRApplication.setTypeFace(vEmpty);
		setContentShown(true);

		// No record loaded yet, so the empty message is shown and the fields are filled from the
		// blank item.
		if (mCRItem.getId() <= 0) {
			setContentEmpty(true);
			fillViewData();
		}

		// Replays a changeData call that arrived before the view existed; the flag is cleared
		// first so the replay cannot defer itself again.
		if (mChangeDataOnActivityCreated) {
			mChangeDataOnActivityCreated = false;
			changeData(mIdRecordChange);
		}

		if (mUpdHeadActBarOnActivityCreated)
		    updateHeadActionBar();
		// Runs after any loading, so a favorite argument of 0 or 1 wins over the favorite value
		// that fillViewData read from the record.
		if (getArguments() != null){
			switch (getArguments().getInt(ARG_FAVORITE)){
			case 0:
				mFavorite = false;
				break;
			case 1:
				mFavorite = true;
				break;
			}
			setImageFavorite(mFavorite);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnCREditFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnCREditFragmentListener");
		}
		// Cached after the cast check so later database and action-bar calls can use it as both
		// Context and AppCompatActivity.
		mActivity = (AppCompatActivity) getActivity();
		if (getArguments() != null){
		    mMode = getArguments().getInt(ARG_MODE);
		    mLockEdit = getArguments().getBoolean(ARG_LOCK_EDIT);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.cr_edit_menu, menu);
		
		
		// The OK item is visible only while a record is loaded; this is decided each time the menu
		// is created.
		MenuItem miOk = menu.findItem(R.id.crem_Ok);
		if (miOk != null)
		    miOk.setVisible(mCRItem.getId() > 0);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.crem_Ok) {
			saveData();
			return true;
		} else if (id == R.id.crem_Cancel) {
			// Cancel refills the form from the unchanged item, which drops unsaved edits and
			// resets the favorite icon, before telling the listener.
			fillViewData();
			mListener.onCancel(item);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	


	@Override
	public void onStart() {
		super.onStart();
		// Block Edit
		if (mLockEdit && mCRItem.getId() > 0 && !mCRItem.isEdited())
		    lockRecord(true);
	}
	
	@Override
	public void onStop() {
		// UnBlock Edit
		if (mLockEdit && mCRItem.getId() > 0 && mCRItem.isEdited())
		    lockRecord(false);
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		ManagerAds2.INSTANCE.unRegisterAds(ad);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the edited mark on detach whatever mLockEdit is, using the current item's id.
		lockRecord(false);
		mListener = null;
	}
	
	public void setUp(boolean updHeadActBarOnActivityCreated){
		mUpdHeadActBarOnActivityCreated = updHeadActBarOnActivityCreated;
	}
	
	public void changeData(int idRec) {
		// Releases the lock on the previous record before another record replaces it.
		if (mCRItem.getId() > 0)
			lockRecord(false);

		// Before the view exists only the last requested id is kept; earlier deferred ids are
		// overwritten.
		if (!isAdded() || (getView() == null)) {
			mChangeDataOnActivityCreated = true;
			mIdRecordChange = idRec;
			return;
		}

		Cursor crs = null;
		try {
			boolean blEmpty = true;
			if (idRec > 0) {
				crs = DBContentProviderManager.CallRecords.getOfId(mActivity, idRec);
				// If the query returns no row, blEmpty stays true and a blank item with the empty
				// state replaces the old record.
				if (crs.moveToFirst()) {
					mCRItem = new CallRecordItem(crs);
					blEmpty = false;
					if (mLockEdit)
					    lockRecord(true);
					setContentEmpty(false);
				}
			}

			if (blEmpty) {
				mCRItem = new CallRecordItem();
				setContentEmpty(true);
			}

			fillViewData();
		} finally {
			// The cursor is closed even if building the item or filling the views throws.
			if (crs != null)
				crs.close();
		}
	}

	private void setImageFavorite(boolean favorite){
		ivFavorite.setImageResource(favorite ? R.drawable.ic_favorite_amber_32px : R.drawable.ic_favorite_grey600_32dp);
	}

	/**
	 * Each view is null-checked, so a call made before onCreateView only skips the views.
	 */
	private void fillViewData() {
		if (etNameSubscrider != null)
			etNameSubscrider.setText(mCRItem.getNameSubscr());

		if (etNumberSubscrider != null)
			etNumberSubscrider.setText(mCRItem.getPhoneSubscr());

		if (etDuration != null)
			etDuration.setText(mCRItem.getDurationUnix());

		if (etComment != null)
			etComment.setText(mCRItem.getComment());

		// Looks up the record's cloud data row to decide whether the file name, type and path rows
		// are shown.
		Cursor c = DBContentProviderManager.CallRecordsDataCloud.getOfCallRecordId(mActivity, (int)mCRItem.getId());
		long fileLocationReal = CursorHelper.getInt(c, "FileLocationReal", true, true);
		// File details are hidden when the record's real location is not on the phone
		if (fileLocationReal == 1){
			if (etFileName != null) {
				tvFileName.setVisibility(View.GONE);
				etFileName.setVisibility(View.GONE);
			}

			if (etFileType != null) {
				tvFileType.setVisibility(View.GONE);
				etFileType.setVisibility(View.GONE);
			}

			if (etPath != null) {
				tvPath.setVisibility(View.GONE);
				etPath.setVisibility(View.GONE);
			}
		}else{
			if (etFileName != null) {
				tvFileName.setVisibility(View.VISIBLE);
				etFileName.setVisibility(View.VISIBLE);
				etFileName.setText(mCRItem.getFileName());
			}

			if (etFileType != null) {
				tvFileType.setVisibility(View.VISIBLE);
				etFileType.setVisibility(View.VISIBLE);
				etFileType.setText(mCRItem.getFileFormat());
			}

			if (etPath != null) {
				tvPath.setVisibility(View.VISIBLE);
				etPath.setVisibility(View.VISIBLE);
				etPath.setText(mCRItem.getPath());
			}
		}


		// File size is shown whatever the file location is.
		if (etFileSize != null) {
			etFileSize.setText(Utils.getFileSizeForView(mActivity, mCRItem.getFileSize(), true));
		}
		
		// Resets mFavorite from the item, so an unsaved favorite toggle is lost whenever the form
		// is refilled.
		if (ivFavorite != null){
			mFavorite = mCRItem.getFavorite();
			setImageFavorite(mFavorite);
		}
		
	}
	
	public int getIdRecord(){
		return (int)mCRItem.getId();
	}

	/**
	 * Compares the comment, favorite, name and number against the item; duration and file fields
	 * are not compared. The non-short-circuit | evaluates every test. Example: same text in all
	 * fields but favorite toggled from false to true gives true.
	 */
	public boolean isChange(){
		String comment = etComment.getText().toString();
		String nameSubscr = etNameSubscrider.getText().toString();
		String phoneSubscr = etNumberSubscrider.getText().toString();
		boolean blIsChange = !(comment.equals(mCRItem.getComment())) | (mFavorite	!= mCRItem.getFavorite())
				| !(nameSubscr.equals(mCRItem.getNameSubscr()))| !(phoneSubscr.equals(mCRItem.getPhoneSubscr()));
		return blIsChange;
	}
	
	/**
	 * Returns true only when isChange found a difference; the listener is notified in both cases.
	 */
	public boolean saveData() {
		Boolean result = false;
		if (isChange()) {
			Boolean isChangeSubscr = false, isChangeFileName = false;
			mCRItem.setComment(etComment.getText().toString());
			mCRItem.setFavorite(mFavorite);
			String fileName = mCRItem.getFileName();
			// A new name replaces the name part of the file name, with characters unusable in file
			// names removed. A changed number is then applied to that same updated name, so both
			// can change in one save.
			if (!mCRItem.getNameSubscr().equals(etNameSubscrider.getText().toString())) {
				isChangeSubscr = true;
				mCRItem.setNameSubscr(etNameSubscrider.getText().toString());
				fileName = CRFileNameUtils.replaceNameSubscr(fileName,
						FileUtils.removeIllegalCVRChar(mCRItem.getNameSubscr()));
			}

			if (!mCRItem.getPhoneSubscr().equals(etNumberSubscrider.getText().toString())) {
				isChangeSubscr = true;
				mCRItem.setPhoneSubscr(etNumberSubscrider.getText().toString());
				fileName = CRFileNameUtils.replacePhoneSubscr(fileName,
						FileUtils.removeIllegalCVRChar(mCRItem.getPhoneSubscr()));
			}

			// The new path keeps the old directory and swaps in the new file name.
			String newPath = Utils.normalDir(Utils.getDirOfPath(mCRItem.getPath())) + fileName;
			// If the rename fails, the item keeps its old file name and path, but the new name and
			// number are still written below.
			if (isChangeSubscr && new File(mCRItem.getPath()).renameTo(new File(newPath))) {
				isChangeFileName = true;
				mCRItem.setFileName(fileName);
				mCRItem.setPath(newPath);
			}

			// Full Update
			ContentValues cv = CRCHelper.createContentValues(isChangeFileName ? mCRItem.getFileName() : null,
					isChangeFileName ? mCRItem.getPath() : null, -1, mCRItem.getNameSubscr(), mCRItem.getPhoneSubscr(), -1, -1, null,
					mCRItem.getFavorite() ? 1 : 0, -1, -1, mCRItem.getComment());

			long updatedCount = DBContentProviderManager.CallRecords.updateRecord(mActivity, cv, (int)mCRItem.getId());
			// The toast and the update broadcast happen only when at least one row was updated.
			if (updatedCount > 0) {
				Toast.makeText(mActivity, getString(R.string.msg_ChangeSave), Toast.LENGTH_SHORT).show();

				Intent atcInt = new Intent("com.PelvoVia.Intent.action.ACTION_RECEIVER_UPDATE_NOTIFICATION");
				mActivity.sendBroadcast(atcInt);
			}


            // Sync is needed when the record already has a cloud entry outside the phone
            String whereCloud = String.format("%s = %s and %s != %s", "Fk_id_record", mCRItem.getId(),
            		"FileLocationReal", 0);
            // A sync is needed when this record already has a cloud row whose FileLocationReal is
            // not 0.
            boolean blNeedSync = (CursorHelper.getInt(DBContentProviderManager.CallRecordsDataCloud.getData(mActivity,
            		new String[]{"_id"}, whereCloud, null, null), "_id", true, true) > 0);
            // With sync limited to favorites, a favorite record is queued: unlicensed users are
            // first checked against the sync record limit. Within the limit, its cloud rows with
            // FileLocationReal 0 get ActionSync 1 and a sync is needed; over the limit a toast is
            // shown and no sync starts, overriding the earlier check.
            if (mCRItem.getFavorite() && getSettingsSyncOnlyFavorite()){
            	ArrayList<Integer> crIds = new ArrayList<>();
            	crIds.add((int) mCRItem.getId());
            	boolean blLimitRecord = false;
            	if (!CVRApplication.licensePurchase){
            		blLimitRecord = Utils.maxLimitCountSyncCRecords(mActivity, crIds);
            	}
            	blNeedSync = !blLimitRecord;
            	if (!blLimitRecord) {
			    	ContentValues cvUpd = new ContentValues();
			    	ContentValuesHelper.setInt(cvUpd, "ActionSync", 1);
			    	String where = String.format("%s and %s = %s", Utils.genSectionIn("Fk_id_record", crIds), 
			    			"FileLocationReal", 0);
			    	DBContentProviderManager.CallRecordsDataCloud.update(mActivity, cvUpd, where, null);
            	}
    			if (blLimitRecord){
    				Toast.makeText(mActivity, R.string.msg_LimitSyncRecords, Toast.LENGTH_LONG).show();
    			} 					    		
            }
            
            if (blNeedSync){
        		// Start Async Tasks
        		WorkerUtils.INSTANCE.checkAndRunActionAllAutoSyncGoogleDriveWork(mActivity, true);
            }
			// Set once changes were found, even if the update affected no rows.
			result = true;
		}
		mListener.onSaveData(result);
		return result;
	}
	
	/**
	 * True only if an active cloud account of type 1 is found with a positive id and the settings
	 * enable both Google Drive auto-sync and favorites-only sync.
	 */
	private boolean getSettingsSyncOnlyFavorite(){
		Cursor cAccountC = DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(mActivity, 1);
		int iCountAccountC = CursorHelper.getInt(cAccountC, BaseColumns._ID, true, true);
		boolean blGoogleAccountActiv = iCountAccountC > 0;
		
		Settings sett = new Settings(mActivity);
		return (blGoogleAccountActiv && sett.getGeneral().getAutoSyncGoogleDrive() && sett.getGeneral().getSyncGoogleDriveOnlyFavorite());
	}
	
	/**
	 * Writes the lock state as the only set value of the record's row. The local edited flag
	 * follows only when a row was updated, so it matches the database and guides the checks in
	 * onStart and onStop.
	 */
	private void lockRecord(boolean blLock){
		ContentValues cv = CRCHelper.createContentValues(null, null, -1, null, null, -1, -1, null, -1, -1, blLock ? 1 : 0, null);
		long updatedCount = DBContentProviderManager.CallRecords.updateRecord(mActivity, cv, (int)mCRItem.getId());
		if (updatedCount > 0)
			mCRItem.setEdited(blLock);
	}
}
