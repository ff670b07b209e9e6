/*
 * Shows one voice record's label, comment, favorite flag and file details, and saves edits back
 * through the content provider. The hosting activity must implement OnVREditFragmentListener, and
 * onAttach casts it. changeData loads a record into mVRItem, or saves the id until
 * onActivityCreated if the view does not exist yet. fillViewData copies mVRItem into the views.
 * saveData checks isChange, renames the audio file when the label changed, updates the database
 * row, sends update broadcasts and may queue cloud sync. mFavorite holds the unsaved favorite
 * toggle between these calls.
 */
package com.PelvoVia.VoiceRecorder.Fragmens;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VoiceRecordItem;
import com.PelvoVia.ads.ManagerAds2;
import com.PelvoVia.ads.NativeAd;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.util.ArrayList;

public class VREditFragment extends ProgressFragment {

	/**
	 * Values for ARG_MODE; onAttach copies the argument into mMode.
	 */
	public static int MODE_REVIEW = 1;
	public static int MODE_EDIT = 2;
	private static final String ARG_FAVORITE = "ARG_FAVORITE";
	private static final String ARG_LOCK_EDIT = "ARG_LOCK_EDIT";
	private static final String ARG_MODE = "ARG_MODE";
	private static final String ARG_ID_RECORD = "ARG_ID_RECORD";

	/**
	 * Id given to changeData while the view did not exist; onActivityCreated replays it.
	 */
	private int mIdRecordChange;
	private TextView tvFileName, tvFileType, tvPath;
	private TextView etDuration;
	private TextView etPath, etFileSize;
	private TextView etFileName, etFileType;

	private ImageView ivFavorite;
	private EditText etComment;
	private EditText etLabel;
	private LinearLayout llFavorite;
	/**
	 * Working favorite state changed by taps; it reaches mVRItem and the database only in
	 * saveData.
	 */
	private boolean mFavorite;

	private int mMode = -1;
	private AppCompatActivity mActivity;

	private View mContentView;

	/**
	 * Replaced by changeData; an id of zero or less is treated throughout as no record loaded.
	 */
	private VoiceRecordItem mVRItem = new VoiceRecordItem();

	/**
	 * favorite should be 0 or 1, because onActivityCreated ignores any other value and leaves
	 * mFavorite as fillViewData set it.
	 */
	public static VREditFragment newInstance(int mode, int favorite) {
		VREditFragment fragment = new VREditFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_FAVORITE, favorite);
		args.putInt(ARG_MODE, mode);
		fragment.setArguments(args);
		return fragment;
	}

	private OnVREditFragmentListener mListener;
	/**
	 * Set by setUp; when true, onActivityCreated refreshes the action bar once the views exist.
	 */
	private boolean mUpdHeadActBarOnActivityCreated = false;
	/**
	 * Set when changeData is called before the view exists, so the load is run later in
	 * onActivityCreated.
	 */
	private boolean mChangeDataOnActivityCreated;

	/**
	 * The title comes from the label field, so unsaved edits show; with no record the title is the
	 * empty message and a null subtitle clears the old date. Needs onAttach and onCreateView to
	 * have run first.
	 */
	public void updateHeadActionBar() {
		String sMainText = null;
		String sSubtitleText = null;
		if (mVRItem.getId() > 0) {
			sMainText = etLabel.getText().toString();
			sSubtitleText = DateUtils.formatDateTime(mActivity, mVRItem.getDate().getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		} else {
			sMainText = getActivity().getString(R.string.msg_NoItemForDisplay);
		}
		mActivity.getSupportActionBar().setTitle(sMainText);
		mActivity.getSupportActionBar().setSubtitle(sSubtitleText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private NativeAd ad;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated layout is kept and only handed to ProgressFragment in onActivityCreated;
		// this method returns the parent's view.
		mContentView = inflater.inflate(R.layout.fragment_vr_edit, container, false);

		CVRApplication.setTypeFaceRegular((TextView) mContentView.findViewById(R.id.vre_tvGeneral));
		CVRApplication.setTypeFaceRegular((TextView) mContentView.findViewById(R.id.vre_tvLabel));
		CVRApplication.setTypeFaceRegular((TextView) mContentView.findViewById(R.id.vre_tvDuration));
		CVRApplication.setTypeFaceRegular((TextView) mContentView.findViewById(R.id.vre_tvFavorite));
		CVRApplication.setTypeFaceRegular((TextView) mContentView.findViewById(R.id.vre_tvAddit));

		tvFileName = (TextView) mContentView.findViewById(R.id.vre_tvFileName);
		CVRApplication.setTypeFaceRegular(tvFileName);
		tvFileType = (TextView) mContentView.findViewById(R.id.vre_tvFileType);
		CVRApplication.setTypeFaceRegular(tvFileType);
		tvPath = (TextView) mContentView.findViewById(R.id.vre_tvPath);
		CVRApplication.setTypeFaceRegular(tvPath);
		CVRApplication.setTypeFaceRegular((TextView) mContentView.findViewById(R.id.vre_tvFileSize));

		etLabel = (EditText) mContentView.findViewById(R.id.vre_etLabel);

		CVRApplication.setTypeFaceRegular(etLabel);
		etDuration = (TextView) mContentView.findViewById(R.id.vre_etDuration);
		CVRApplication.setTypeFaceRegular(etDuration);
		etComment = (EditText) mContentView.findViewById(R.id.vre_etComment);
		CVRApplication.setTypeFaceRegular(etComment);

		etFileName = (TextView) mContentView.findViewById(R.id.vre_etFileName);
		CVRApplication.setTypeFaceRegular(etFileName);
		etFileType = (TextView) mContentView.findViewById(R.id.vre_etFileType);
		CVRApplication.setTypeFaceRegular(etFileType);

		etPath = (TextView) mContentView.findViewById(R.id.vre_etPath);
		CVRApplication.setTypeFaceRegular(etPath);
		etFileSize = (TextView) mContentView.findViewById(R.id.vre_etFileSize);
		CVRApplication.setTypeFaceRegular(etFileSize);

		ivFavorite = (ImageView) mContentView.findViewById(R.id.vre_ivFavorite);
		llFavorite = (LinearLayout) mContentView.findViewById(R.id.vre_llFavorite);
		// A tap only flips the local flag and icon; saveData persists it.
		llFavorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFavorite = !mFavorite;
				setImageFavorite(mFavorite);
			}

		});

		// Registered here and unregistered in onDestroyView, so the ad lives as long as this view.
		ad = new NativeAd(getActivity()).init((NativeExpressAdView) mContentView.findViewById(R.id.nativeAdView));
		ManagerAds2.INSTANCE.registerAdsAndShow(ad);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setContentView(mContentView);
		TextView emptyTextView = (TextView)getView().findViewById(android.R.id.empty);
		setEmptyText(R.string.msg_NoItemForDisplay);
		emptyTextView.setTextAppearance(mActivity, android.R.style.TextAppearance_Medium);
		CVRApplication.setTypeFace(emptyTextView);
		setContentShown(true);

		// With no record loaded, the empty message is shown and fillViewData clears the fields
		// from the blank item.
		if (mVRItem.getId() <= 0) {
			setContentEmpty(true);
			fillViewData();
		}

		if (mChangeDataOnActivityCreated) {
			mChangeDataOnActivityCreated = false;
			changeData(mIdRecordChange);
		}

		if (mUpdHeadActBarOnActivityCreated)
			updateHeadActionBar();
		// Runs after the record is loaded, so the argument overrides its favorite flag. Example:
		// the record is a favorite and ARG_FAVORITE is 0, so mFavorite becomes false and isChange
		// then reports a change.
		if (getArguments() != null) {

			switch (getArguments().getInt(ARG_FAVORITE)) {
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
			mListener = (OnVREditFragmentListener) activity;
		} catch (ClassCastException e) {
			// Rethrows with the activity name so a host that does not implement the listener fails
			// when it attaches.
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}

		mActivity = (AppCompatActivity) getActivity();
		if (getArguments() != null) {
			mMode = getArguments().getInt(ARG_MODE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.vr_edit_menu, menu);

		MenuItem miOk = menu.findItem(R.id.vrem_Ok);
		// The menu is built from mVRItem at inflate time; OK stays hidden while no record is
		// loaded.
		if (miOk != null)
			miOk.setVisible(mVRItem.getId() > 0);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.vrem_Ok) {
			saveData();
			return true;
		}

		if (id == R.id.vrem_Cancel) {
			// Reloads the fields from mVRItem, which drops unsaved edits and the favorite toggle,
			// then tells the host.
			fillViewData();
			mListener.onCancel(item);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// saveData and cancel call mListener, so they must run only while attached.
		mListener = null;
	}

	@Override
	public void onDestroyView() {
		ManagerAds2.INSTANCE.unRegisterAds(ad);
		super.onDestroyView();
	}

	public void setUp(boolean updHeadActBarOnActivityCreated) {
		mUpdHeadActBarOnActivityCreated = updHeadActBarOnActivityCreated;
	}

	public interface OnVREditFragmentListener {
		void onSaveData(boolean isChange);
		void onCancel(MenuItem item);
	}

	/**
	 * Ids of zero or less, and ids with no matching row, both leave a blank item and the empty
	 * state. The cursor is closed in finally even if loading throws.
	 */
	public void changeData(int idRecordChange) {
		if (!isAdded() || getView() == null) {
			mChangeDataOnActivityCreated = true;
			mIdRecordChange = idRecordChange;
			return;
		}

		Cursor cr = null;
		try {
			boolean isNullVRItem = true;
			if (idRecordChange > 0) {
				cr = DBContentProviderManager.VoiceRecords.getOfId(mActivity, idRecordChange);
				if (cr.moveToFirst()) {
					mVRItem = new VoiceRecordItem(cr);
					isNullVRItem = false;
					setContentEmpty(false);
				}
			}
			if (isNullVRItem) {
				mVRItem = new VoiceRecordItem();
				setContentEmpty(true);
			}
			fillViewData();
		} finally {
			if (cr != null)
				cr.close();
		}
	}

	/**
	 * Each view is null-checked so the method can run before onCreateView has inflated them.
	 */
	private void fillViewData() {

		if (etLabel != null)
			etLabel.setText(mVRItem.getLabel());

		if (etDuration != null)
			etDuration.setText(mVRItem.getDuration());

		if (etComment != null)
			etComment.setText(mVRItem.getComment());

		boolean isHidden = false;
		// Looks up the cloud-data row for this record; FileLocationReal equal to 1 hides the file
		// name, type and path rows, and the size row always stays visible.
		if (CursorHelper.getInt(DBContentProviderManager.VoiceRecordsDataCloud.getOfVoiceRecordId(mActivity, (int)mVRItem.getId()), "FileLocationReal", true, true) == 1) {
			isHidden = true;
		}

		if (!isHidden) {
			if (etFileName != null) {
				tvFileName.setVisibility(View.VISIBLE);
				etFileName.setVisibility(View.VISIBLE);
				etFileName.setText(mVRItem.getFileName());
			}

			if (etFileType != null) {
				tvFileType.setVisibility(View.VISIBLE);
				etFileType.setVisibility(View.VISIBLE);
				etFileType.setText(mVRItem.getFileFormat());
			}

			if (etPath != null) {
				tvPath.setVisibility(View.VISIBLE);
				etPath.setVisibility(View.VISIBLE);
				etPath.setText(mVRItem.getPath());
			}
		} else {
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
		}

		if (etFileSize != null) {
			etFileSize.setText(Utils.getFileSizeForView(mActivity, mVRItem.getFileSize(), true));
		}

		if (ivFavorite != null) {
			// Resets mFavorite from the record, which overwrites any tap since the last save.
			mFavorite = mVRItem.getFavorite();
			setImageFavorite(mFavorite);
		}
	}
	public int getIdRecord() {
		return (int)mVRItem.getId();
	}

	/**
	 * Compares the field text and mFavorite with mVRItem using exact, case-sensitive
	 * String.equals; file name and path are not compared. Needs the views inflated.
	 */
	public boolean isChange () {
		String label = etLabel.getText().toString();
		String comment = etComment.getText().toString();
		boolean isChange = false;
		isChange |= !label.equals(mVRItem.getLabel());
		isChange |= !comment.equals(mVRItem.getComment());
		isChange |= mFavorite != mVRItem.getFavorite();
		return isChange;
	}

	/**
	 * Returns whether anything differed; the listener is told the same value even when nothing was
	 * written.
	 */
	public boolean saveData() {
		boolean isChange = isChange();
		boolean isErrorWriteDB = false;

		if (isChange) {

			String label = etLabel.getText().toString();
			if (!label.equals(mVRItem.getLabel())) {

				// The cleaned label is merged into the old file name, and the new path is the old
				// directory plus that name. If renameTo fails, the name and path keep their old
				// values but the new label is still saved.
				String newFileName = VoiceRecordItem.replaceLabel(FileUtils.removeIllegalCVRChar(label), mVRItem.getFileName());
				String newPath = Utils.normalDir(Utils.getDirOfPath(mVRItem.getPath())) + newFileName;
				File from = new File(mVRItem.getPath());
				File to = new File(newPath);
				if (from.renameTo(to)) {
					mVRItem.setFileName(newFileName);
					mVRItem.setPath(newPath);
				}
			}
			mVRItem.setLabel(label);
			mVRItem.setComment(etComment.getText().toString());
			mVRItem.setFavorite(mFavorite);

			ContentValues cv = VRCHelper.createContentValues(mVRItem.getFileName(), mVRItem.getPath(), -1L, mVRItem.getLabel(), -1, null, (mVRItem.getFavorite()) ? 1 : 0, mVRItem.getComment(), 0, -1);
			// An update count of zero or less counts as a write failure, which suppresses the
			// toast and both broadcasts.
			if ( DBContentProviderManager.VoiceRecords.updateRecord(mActivity, cv, (int)mVRItem.getId()) <= 0 ) {
				isErrorWriteDB = true;
			}
			if (!isErrorWriteDB) {
				Toast.makeText(mActivity, getString(R.string.msg_ChangeSave), Toast.LENGTH_SHORT).show();

				mActivity.sendBroadcast(new Intent("com.PelvoVia.VoiceRecorder.Service.action.ACTION_RECEIVER_UPDATE_NOTIFICATION"));

				Intent intent = new Intent("com.PelvoVia.VoiceRecorder.Service.action.ACTION_UPDATE_WIDGET");
				intent.putExtra("EXTRA_UPDATE_ALL", true);
				mActivity.sendBroadcast(intent);
			}

			// Refreshes the file fields, since a successful rename changed the name and path.
			if (etFileName != null)
				etFileName.setText(mVRItem.getFileName());
			if (etPath != null)
				etPath.setText(mVRItem.getPath());

			// Looks for cloud-data rows of this record whose FileLocationReal is not 0; an _id
			// above 0 means at least one exists and sync should run.
			Cursor cr = DBContentProviderManager.VoiceRecordsDataCloud.getData(mActivity, new String[] { "_id" },
					String.format("%s = %s and %s != %s", "Fk_id_record", mVRItem.getId(), "FileLocationReal", 0), null, null);
			boolean isContainsDataCloudItems = CursorHelper.getInt(cr, "_id", true, true) > 0;

			boolean warningLimitSetFavoriteSyncOnly = false;
			// When only favorites sync, a newly saved favorite is queued by setting ActionSync to
			// 1 on its rows with FileLocationReal 0. Unlicensed users are checked against the sync
			// limit first; if it is exceeded, nothing is queued, sync is skipped and a warning
			// toast is shown. Example: with licensePurchase true the warning stays false, so the
			// rows are queued and sync runs.
			if (mVRItem.getFavorite() && getSettingsSyncOnlyFavorite()) {
				ArrayList<Integer> listId = new ArrayList<Integer>();
				listId.add((int)mVRItem.getId());
				if (!CVRApplication.licensePurchase)
					warningLimitSetFavoriteSyncOnly = Utils.maxLimitCountSyncVRecords(mActivity, listId);
				isContainsDataCloudItems = !warningLimitSetFavoriteSyncOnly;
				if (!warningLimitSetFavoriteSyncOnly) {
					ContentValues values = new ContentValues();
					ContentValuesHelper.setInt(values, "ActionSync", 1);
					String sWhere = String.format("%s and %s = %s", Utils.genSectionIn("Fk_id_record", listId), "FileLocationReal", 0);
					DBContentProviderManager.VoiceRecordsDataCloud.update(mActivity, values, sWhere, null);
				}
			}
			if (warningLimitSetFavoriteSyncOnly)
				Toast.makeText(mActivity, R.string.msg_LimitSyncRecords, Toast.LENGTH_LONG).show();
			if (isContainsDataCloudItems) {
				// Starts the auto-sync work when the record has cloud rows or was just queued.
				WorkerUtils.INSTANCE.checkAndRunActionAllAutoSyncGoogleDriveWork(mActivity, true);
			}
		}
		mListener.onSaveData(isChange);
		return isChange;
	}

	private boolean getSettingsSyncOnlyFavorite() {
		// True only when an active cloud account of type 1 exists and both the auto-sync and
		// favorites-only settings are on.
		Cursor crG = DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(mActivity, 1);
		int idGoogleDrive = CursorHelper.getInt(crG, "_id", true, true);
		Settings s = new Settings(mActivity);
		return idGoogleDrive > 0 && s.getGeneral().getAutoSyncGoogleDrive() && s.getGeneral().getSyncGoogleDriveOnlyFavorite();
	}
	/**
	 * Needs ivFavorite, so it must be called after onCreateView; amber marks a favorite and grey a
	 * non-favorite.
	 */
	private void setImageFavorite(boolean favorite) {
		ivFavorite.setImageResource(favorite ? R.drawable.ic_favorite_amber_32px : R.drawable.ic_favorite_grey600_32dp);
	}

}
