/*
 * Binds call-record rows from a database cursor to list items and keeps a list of checked record
 * ids. onClick, bindView and the public selection methods all share that list. bindView resolves
 * the cursor column indices on its first call and reuses them after that. It then sets the text
 * and icons for each row and picks between a check mark, a cached contact photo and a default
 * avatar. When a photo is missing, a background DataLoader looks it up by phone number. The loader
 * stores each found bitmap, or records the number as a miss, in synchronized collections that
 * later binds read.
 */
package com.PelvoVia.CallRecorder.Adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Const;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Interface.IViewHolder;
import com.PelvoVia.General.OtherClasses.CircularImageView;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The adapter registers itself as the click listener for the avatar views that each ViewHolder
 * creates, so checking a row is handled in onClick.
 */
public class CallRecordsAdapterLV  extends CursorAdapter
											implements View.OnClickListener {

	private MainActivity mActivity;
	private LayoutInflater mInflater; //For inflations in newView
	/**
	 * While true, bindView shows the default avatar for unchecked rows and starts no photo
	 * lookups; setBusy changes it.
	 */
	private boolean mBusy;
	/**
	 * Only the values 1 and 2 select cloud icons, check drawables and border settings in the
	 * switches below and in bindView.
	 */
	private int mThemeId = 0;
	/**
	 * Record ids of checked rows in the order they were checked; putCheckedId skips duplicates,
	 * and getIdFirstItemChecked returns the earliest entry.
	 */
	private ArrayList<Integer> mCheckedIds = new ArrayList<Integer>();
	/**
	 * Parses the DateTimeRec column text, which is stored in the Const.DateTimeFormatDB pattern.
	 */
	private SimpleDateFormat dtf = new SimpleDateFormat(Const.DateTimeFormatDB);
	private String colNameCountMarks = "CountMarks";
	/**
	 * Filter used only by checkedAllItem, so that "check all" selects the same rows the list query
	 * selects; it defaults to empty.
	 */
	private String mWhereFilter = "";
	private Drawable mCloudAlert, mCloudOnlyCloud, mCloudCheckGrey, mCloudSync,mCloudSyncSpRecord;
	private Drawable mCheckColor, mCheckGrey;
	private Drawable mDefAvatarGrey, mDefAvatarWhite;
	/**
	 * Unit labels from bytes up to terabytes, handed to Utils.getFileSizeForView when a row's file
	 * size is formatted.
	 */
	private String[] mConstSize;
	private OnAdapterListener mListener;
	//cursor column index
	private int mChildIndID = -1, mChildIndFileName = -1, mChildIndFilePath = -1,
			mChildIndNameSubscr = -1, mChildIndPhoneSubscr = -1, mChildIndCallType = -1,
			mChildIndDuration = -1, mChildIndDateTime = -1, mChildIndFavorite = -1,
			mChildIndCountMark = -1, mChildIndFileSize = -1, mChildIndHide = -1,
			mChildIndEdited = -1, mChildIndComment = -1, mChildIndFileLocationReal = -1,
			mChildIndForcedSync = -1, mChildIndIsChange = -1, mChildIndActionSync = -1,
			mChildIndSyncStatus = -1, mChildIndSyncSpRecord = -1;
	/**
	 * Border colours for the circular photo; bindView chooses between them by theme and checked
	 * state.
	 */
	private int mBorderColorDark, mBorderColorLight;
	//for contact photo
	// DataLoader fills both from its background thread while bindView reads them.
	private Map<String, Bitmap> mListConformity_PhoneNumber_Photo = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Phone numbers whose lookup found no contact or no photo. bindView never starts another
	 * lookup for them, so a miss lasts as long as the adapter does.
	 */
	private List<String> mListPhoneNoFindPhoto = Collections.synchronizedList(new ArrayList<String>());
	private Boolean mShowPhotoContact;

	public CallRecordsAdapterLV(MainActivity a, Cursor c, int themeId, boolean showPhotoContact) {
		// FLAG_REGISTER_CONTENT_OBSERVER makes CursorAdapter watch the cursor's content, so
		// database changes reach the list without a manual refresh.
		super(a, c, FLAG_REGISTER_CONTENT_OBSERVER);
		mActivity = a;
		mInflater = LayoutInflater.from(mActivity);
		mThemeId = themeId;
		Resources r = mActivity.getResources();
		// Resources.getDrawable(id, theme) exists only from Lollipop on, so older releases use the
		// one-argument overload to load the same resources.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// 1 - light theme, 2 - dark theme
			switch (mThemeId) {
				case 1:
					mCloudAlert = r.getDrawable(R.drawable.ic_cloud_sync_alert_grey600_18dp, null);
					mCloudOnlyCloud = r.getDrawable(R.drawable.ic_cloud_grey600_18dp, null);
					mCloudSync = r.getDrawable(R.drawable.ic_cloud_sync_grey600_18dp, null);
					mCloudSyncSpRecord = r.getDrawable(R.drawable.ic_cloud_black3_18px, null);
					mCloudCheckGrey = r.getDrawable(R.drawable.ic_cloud_and_offline_grey600_18dp, null);
					break;
				case 2:
					mCloudAlert = r.getDrawable(R.drawable.ic_cloud_sync_alert_white_18dp, null);
					mCloudOnlyCloud = r.getDrawable(R.drawable.ic_cloud_white_18dp, null);
					mCloudSync = r.getDrawable(R.drawable.ic_cloud_sync_white_18dp, null);
					mCloudSyncSpRecord = r.getDrawable(R.drawable.ic_cloud_white_18px, null);
					mCloudCheckGrey = r.getDrawable(R.drawable.ic_cloud_and_offline_white_18dp, null);
					break;
			}
			mCheckColor = r.getDrawable(R.drawable.ic_check_circle_light_blue_700_48px, null);
			mCheckGrey = r.getDrawable(R.drawable.ic_check_circle_white_48dp, null);
			mDefAvatarGrey = r.getDrawable(R.drawable.ic_account_circle_grey600_48dp, null);
			mDefAvatarWhite = r.getDrawable(R.drawable.ic_account_circle_grey600_48dp, null);
		} else {
			mCheckColor = r.getDrawable(R.drawable.ic_check_circle_light_blue_700_48px);
			mCheckGrey = r.getDrawable(R.drawable.ic_check_circle_white_48dp);
			mDefAvatarGrey = r.getDrawable(R.drawable.ic_account_circle_grey600_48dp);
			mDefAvatarWhite = r.getDrawable(R.drawable.ic_account_circle_grey600_48dp);
			switch (mThemeId) {
				case 1:
					mCloudAlert = r.getDrawable(R.drawable.ic_cloud_sync_alert_grey600_18dp);
					mCloudOnlyCloud = r.getDrawable(R.drawable.ic_cloud_grey600_18dp);
					mCloudSync = r.getDrawable(R.drawable.ic_cloud_sync_grey600_18dp);
					mCloudSyncSpRecord = r.getDrawable(R.drawable.ic_cloud_black3_18px);
					mCloudCheckGrey = r.getDrawable(R.drawable.ic_cloud_and_offline_grey600_18dp);
					break;
				case 2:
					mCloudAlert = r.getDrawable(R.drawable.ic_cloud_sync_alert_white_18dp);
					mCloudOnlyCloud = r.getDrawable(R.drawable.ic_cloud_white_18dp);
					mCloudSync = r.getDrawable(R.drawable.ic_cloud_sync_white_18dp);
					mCloudSyncSpRecord = r.getDrawable(R.drawable.ic_cloud_white_18px);
					mCloudCheckGrey = r.getDrawable(R.drawable.ic_cloud_and_offline_white_18dp);
					break;
			}
		}

		// The labels are kept in ascending unit order: bytes, kilobytes, megabytes, gigabytes,
		// terabytes.
		mConstSize = new String[]{
				mActivity.getString(R.string.txt_size_b),
				mActivity.getString(R.string.txt_size_Kb),
				mActivity.getString(R.string.txt_size_Mb),
				mActivity.getString(R.string.txt_size_Gb),
				mActivity.getString(R.string.txt_size_Tb)};

		mBorderColorDark = r.getColor(R.color.background_material_dark);
		mBorderColorLight = r.getColor(R.color.background_material_light);
		mShowPhotoContact = showPhotoContact;
	}

	//event for listener
	public void setOnListener(OnAdapterListener l) {
		mListener = l;
	}

	private void putPhotoContact(String key, Bitmap value) {
		mListConformity_PhoneNumber_Photo.put(key, value);
	}

	private void removePhotoContact(String key) {
		mListConformity_PhoneNumber_Photo.remove(key);
	}

	/**
	 * The indexOf check keeps the list free of duplicates; it is a linear scan over the checked
	 * ids.
	 */
	private void putCheckedId(int IdCR) {
		if (mCheckedIds.indexOf(IdCR) < 0) {
			mCheckedIds.add(IdCR);
		}
	}

	/**
	 * Integer.valueOf forces the remove(Object) overload; remove(int) would treat the id as a
	 * position, so an id of 5 would drop the sixth entry instead.
	 */
	private void removeCheckedId(int IdCR) {
		mCheckedIds.remove(Integer.valueOf(IdCR));
	}

	private void putPhoneNumberListNoFind(String phoneNumber) {
		if (mListPhoneNoFindPhoto.indexOf(phoneNumber) < 0) {
			mListPhoneNoFindPhoto.add(phoneNumber);
		}
	}

	private void removePhoneNumberListNoFind(String phoneNumber) {
		mListPhoneNoFindPhoto.remove(phoneNumber);
	}

	public int getCountChecked() {
		return mCheckedIds.size();
	}

	/**
	 * Returns 0 when nothing is checked.
	 */
	public int getIdFirstItemChecked(){
		if (mCheckedIds.size() > 0)
			return mCheckedIds.get(0);
		else
			return 0;
	}

	/**
	 * Returns the adapter's own list rather than a copy, so callers that change it change the
	 * checked state directly.
	 */
	public ArrayList<Integer> getCheckedListId() {
		return mCheckedIds;
	}

	/**
	 * Keeps only the checked ids that still exist in the database. The query runs before
	 * resetCheckedItems because getCheckedListId returns the same list that the reset clears. No
	 * redraw is requested here.
	 */
	public void verificationCheckedList() {
		Cursor fillData = null;
		try {
			fillData = DBContentProviderManager.CallRecords.getOfIds(mActivity, getCheckedListId());
			resetCheckedItems(false);
			while (fillData.moveToNext()) {
				putCheckedId(CRCHelper.getId(fillData));
			}
		} finally {
			if (fillData != null)
				fillData.close();
		}
	}

	/**
	 * Replaces the checked list with every record id matching mWhereFilter. The adapter is
	 * notified after the cursor is closed whether or not forceRequery is set; forceRequery adds
	 * one more notify while the cursor is still open.
	 */
	public void checkedAllItem(boolean forceRequery) {
		Cursor fillData = null;
		try {
			fillData = DBContentProviderManager.CallRecords.getData(mActivity, null, mWhereFilter, null, null);
			resetCheckedItems(false);
			while (fillData.moveToNext()) {
				putCheckedId(CRCHelper.getId(fillData));
			}
			if (forceRequery)
				notifyDataSetChanged();
		} finally {
			if (fillData != null)
				fillData.close();
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns -1 for an empty list; otherwise the first row's _id, narrowed from long to int.
	 */
	public int getIdFirstElement() {
		int id = -1;
		if (getCount() > 0)
			id = (int) getItemId(0);
		return id;
	}

	public void setBusy(boolean busy) {
		mBusy = busy;
	}

	public boolean isBusy() {
		return mBusy;
	}

	/**
	 * Unlike putCheckedId, this appends every id in the list without checking whether it is
	 * already present, then redraws.
	 */
	public void addCheckedListId(ArrayList<Integer> list) {
		mCheckedIds.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Indices are looked up only while mChildIndID is negative and then reused for every later
	 * cursor, so a swapped cursor must keep the same column layout. CountMarks is read through
	 * colNameCountMarks.
	 */
	private void fillColumnsIndex(Cursor c) {
		if (mChildIndID < 0) {
			mChildIndID = c.getColumnIndex("_id");
			mChildIndFileName = c.getColumnIndex("NameFile");
			mChildIndFilePath = c.getColumnIndex("PathFile");
			mChildIndNameSubscr = c.getColumnIndex("NameSubscr");
			mChildIndPhoneSubscr = c.getColumnIndex("PhoneSubscr");
			mChildIndCallType = c.getColumnIndex("CallType");
			mChildIndDuration = c.getColumnIndex("DurationRec");
			mChildIndDateTime = c.getColumnIndex("DateTimeRec");
			mChildIndFavorite = c.getColumnIndex("Favorite");
			mChildIndCountMark = c.getColumnIndex(colNameCountMarks);
			mChildIndFileSize = c.getColumnIndex("FileSize");
			mChildIndHide = c.getColumnIndex("Hide");
			mChildIndEdited = c.getColumnIndex("IsEdited");
			mChildIndComment = c.getColumnIndex("Comment");
			mChildIndFileLocationReal = c.getColumnIndex("FileLocationReal");
			mChildIndForcedSync = c.getColumnIndex("ForcedSync");
			mChildIndIsChange = c.getColumnIndex("IsChange");
			mChildIndActionSync = c.getColumnIndex("ActionSync");
			mChildIndSyncStatus = c.getColumnIndex("SyncStatus");
			mChildIndSyncSpRecord = c.getColumnIndex("IdCloudFile");
		}
	}

	public void resetCheckedItems(boolean forceRequery) {
		mCheckedIds.clear();
		if (forceRequery)
			notifyDataSetChanged();
	}

	public void setWhereFilter(String where) {
		mWhereFilter = where;
	}

	/**
	 * The row is inflated against the parent without being attached; its ViewHolder is kept as the
	 * view tag and receives this adapter as its click listener.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v;
		v = mInflater.inflate(R.layout.layout_cr_item_list, parent, false);
		ViewHolder holder = new ViewHolder(v, this);
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		// This must run before any getInt or getString below, because on the first bind all the
		// cached indices are still -1.
		fillColumnsIndex(c);

		ViewHolder holder = (ViewHolder) view.getTag();
		int id = c.getInt(mChildIndID);
		holder.NameSubscr.setText(c.getString(mChildIndNameSubscr));
		String phoneNumber = c.getString(mChildIndPhoneSubscr);
		holder.PhoneSubscr.setText(phoneNumber);
		switch (c.getInt(mChildIndCallType)) {
			case 1:
				holder.CallType.setImageResource(R.drawable.ic_call_inc_light_blue_16px);
				break;
			case 2:
				holder.CallType.setImageResource(R.drawable.ic_call_out_light_green_16px);
				break;
		}
		switch (c.getInt(mChildIndFavorite)) {
			case 0:
				holder.Favorite.setImageResource(0);
				holder.Favorite.setVisibility(View.GONE);
				break;
			case 1:
				holder.Favorite.setImageResource(R.drawable.ic_favorite_amber_16px);
				holder.Favorite.setVisibility(View.VISIBLE);
				break;
		}
		// Any positive mark count shows the label icon; zero or less hides it and clears its
		// image.
		if (c.getInt(mChildIndCountMark) > 0) {
			holder.Mark.setImageResource(R.drawable.ic_menu_label_small);
			holder.Mark.setVisibility(View.VISIBLE);
		}else{
			holder.Mark.setImageResource(0);
			holder.Mark.setVisibility(View.GONE);
		}
		// These values are read in sequence, so if one read throws, the ones after it stay -1. For
		// example, a failure on the IdCloudFile column leaves fileLocationReal, ForcedSync and
		// IsChange at -1, while actionSync and syncStatus keep the values already read.
		int actionSync = -1, ForcedSync = -1, IsChange = -1, syncStatus = -1, syncSpRecord = -1,
				fileLocationReal = -1;
		try {
			actionSync = c.getInt(mChildIndActionSync);
			syncStatus = c.getInt(mChildIndSyncStatus);
			syncSpRecord = c.getInt(mChildIndSyncSpRecord);
			fileLocationReal = c.getInt(mChildIndFileLocationReal);
			ForcedSync = c.getInt(mChildIndForcedSync);
			IsChange = c.getInt(mChildIndIsChange);
		} catch (Exception e) {
			// values not read stay at -1
		}
		// A positive IdCloudFile value shows the second cloud icon; zero or a failed read hides
		// it.
		if (syncSpRecord > 0) {
			holder.CloudSpRecord.setImageDrawable(mCloudSyncSpRecord);
			holder.CloudSpRecord.setVisibility(View.VISIBLE);
		} else {
			holder.CloudSpRecord.setImageDrawable(mCloudSyncSpRecord);
			holder.CloudSpRecord.setVisibility(View.GONE);
		}
		// Precedence: a sync status of 3 shows the sync icon. Otherwise any pending action shows
		// the alert icon; a failed read also does, since -1 is not 0. Only a row with nothing
		// pending shows its location icon: 1 is cloud only, 2 is cloud plus offline, and 0 or
		// anything else hides the icon.
		if (syncStatus != 3) {
			if (actionSync == 0 && ForcedSync <= 0 && IsChange <= 0) {
				if (fileLocationReal == 0) {
					holder.Cloud.setVisibility(View.GONE);
				} else if (fileLocationReal == 1) {
					holder.Cloud.setImageDrawable(mCloudOnlyCloud);
					holder.Cloud.setVisibility(View.VISIBLE);
				} else if (fileLocationReal == 2) {
					holder.Cloud.setImageDrawable(mCloudCheckGrey);
					holder.Cloud.setVisibility(View.VISIBLE);
				} else{
					holder.Cloud.setVisibility(View.GONE);
				}
			} else {
				holder.Cloud.setImageDrawable(mCloudAlert);
				holder.Cloud.setVisibility(View.VISIBLE);
			}
		} else {
			holder.Cloud.setImageDrawable(mCloudSync);
			holder.Cloud.setVisibility(View.VISIBLE);
		}
		// A checked row shows the check drawable in place of the contact photo. Later steps skip
		// the photo for it, and a pending DataLoader will not overwrite it.
		Boolean isChecked =  mCheckedIds.indexOf(id) != -1;
		if (isChecked) {
			holder.PhotoContact.setBorderWidth(0);
			switch (mThemeId) {
				case 1:
					holder.PhotoContact.setImageDrawable(mCheckColor);
					holder.PhotoContact.setBorderColor(mBorderColorLight);
					break;
				case 2:
					holder.PhotoContact.setImageDrawable(mCheckGrey);
					holder.PhotoContact.setBorderColor(mBorderColorDark);
					break;
			}
		} else {
			switch (mThemeId) {
				case 1:
					holder.PhotoContact.setBorderWidth(0);
					holder.PhotoContact.setBorderColor(mBorderColorLight);
					break;
				case 2:
					holder.PhotoContact.setBorderWidth(1);
					holder.PhotoContact.setBorderColor(mBorderColorLight);
					break;
			}
		}
		//save data for event listener
		holder.PhotoContact.setTag(R.id.KEY_TAG_ELEMENT_ID, id);
		// The id and the checked state captured at bind time are what onClick toggles, so a click
		// acts on the state the row last displayed.
		holder.Avatar.setTag(R.id.KEY_TAG_ELEMENT_ID, id);
		holder.PhotoContact.setTag(R.id.KEY_TAG_CHECK_ELEMENT_ID, isChecked);
		holder.Avatar.setTag(R.id.KEY_TAG_CHECK_ELEMENT_ID, isChecked);
		// DataLoader reads this phone number in the background and compares it again in
		// onPostExecute. If a recycled row now shows another number, the stale photo is dropped.
		holder.PhotoContact.setTag(R.id.KEY_TAG_PHONE_NUMBER, phoneNumber);

		//Comment
		String cm = c.getString(mChildIndComment);
		// An empty comment hides the comment line entirely instead of leaving a blank gap.
		if (cm.equals("")) {
			holder.Comment.setVisibility(View.GONE);
		} else {
			holder.Comment.setVisibility(View.VISIBLE);
			holder.Comment.setText(cm);
		}
		//if select list item
		if (mListener != null) {
			// Rows are highlighted only when a listener is set and its selected id matches this
			// row.
			if (mListener.getIdSelectedItem() == id) {
				view.setBackgroundResource(R.drawable.cvrdefault_list_selector_select_holo_light);
			} else {
				view.setBackgroundResource(R.drawable.cvrdefault_list_selector_holo_light);
			}
		}
		holder.Duration.setText(Utils.convertTimeUnixToNormal(c.getInt(mChildIndDuration)));
		holder.FileSize.setText(Utils.getFileSizeForView(mActivity, c.getInt(mChildIndFileSize), mConstSize, true));
		try {
			// Today's and yesterday's calls get a localized word and a comma in front of the
			// abbreviated weekday, date and time. An unparsable date leaves the field blank.
			long dateCall = dtf.parse(c.getString(mChildIndDateTime)).getTime();
			StringBuilder dateTime  = new StringBuilder();
			if (DateUtils.isToday(dateCall)) {
				dateTime.append(mActivity.getString(R.string.txt_IsToday));
				dateTime.append(", ");
			} else if (Utils.isYesterDay(dateCall)) {
				dateTime.append(mActivity.getString(R.string.txt_IsYesterday));
				dateTime.append(", ");
			}
			dateTime.append(DateUtils.formatDateTime(mActivity,
					dateCall, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL));
			holder.DateTime.setText(dateTime.toString());
		} catch (ParseException e) {
			e.printStackTrace();
			holder.DateTime.setText("");
		}
		Bitmap b;
		// Cached photos are keyed by the raw phone-number text, so the same number written in
		// different formats is looked up separately.
		b = mListConformity_PhoneNumber_Photo.get(phoneNumber);
		//Start DataLoader
		if (mBusy && !isChecked){
			holder.PhotoContact.setImageDrawable(mDefAvatarGrey);
		} else {
			if (!isChecked) {
				if (b != null) {
					holder.PhotoContact.setImageBitmap(b);
				} else {
					if (mShowPhotoContact) {
						if (mListPhoneNoFindPhoto.indexOf(phoneNumber) < 0) {
							// The loader gets only the view. It reads the phone number from the
							// view's tag. Until it finds a photo the row shows the default avatar.
							holder.PhotoContact.setImageDrawable(mDefAvatarGrey);
							new DataLoader().execute(holder.PhotoContact);
						} else {
							holder.PhotoContact.setImageDrawable(mDefAvatarGrey);
						}
					} else {
						holder.PhotoContact.setImageDrawable(mDefAvatarGrey);
					}

				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only views whose KEY_TAG_ITEM_CHECK tag is true react; ViewHolder sets that tag on the
		// avatar container and the photo.
		Object itemCheckTag = v.getTag(R.id.KEY_TAG_ITEM_CHECK);
		if (itemCheckTag != null && (Boolean) itemCheckTag) {
			int id = (int) v.getTag(R.id.KEY_TAG_ELEMENT_ID);
			Boolean isChecked = (Boolean) v.getTag(R.id.KEY_TAG_CHECK_ELEMENT_ID);
			// The tag holds the state at bind time, so an unchecked row becomes checked and a
			// checked row becomes unchecked.
			if (!isChecked) {
				putCheckedId(id);
			} else {
				removeCheckedId(id);
			}
			// Redrawing rebinds the rows so the check drawable and the tags match the new state
			// before the listener is told; position and id are passed as 0.
			notifyDataSetChanged();
			if (mListener != null) {
				mListener.OnCheck(v, 0, 0);
			}
		}
	}

	//holder class
	public static class ViewHolder implements IViewHolder {
		/**
		 * The holder is created once per inflated row in newView and reused by bindView each time
		 * the row is recycled.
		 */
		public TextView NameSubscr, PhoneSubscr, DateTime, Duration, Comment, FileSize;
		public ImageView CallType, Favorite, Mark, Cloud, CloudSpRecord, PlayStatus;
		public CircularImageView PhotoContact;
		public LinearLayout Avatar;
		private TypeView mTypeView = TypeView.ITEM;

		/**
		 * Looks up every child view once and applies the app typeface to the text fields. It marks
		 * the photo and its container as check targets and attaches the click listener to both.
		 */
		public ViewHolder(View v, View.OnClickListener listener) {
			NameSubscr = (TextView) v.findViewById(R.id.iv_tvNameSubscr);
			CVRApplication.setTypeFace(NameSubscr);
			PhoneSubscr = (TextView) v.findViewById(R.id.iv_tvPhoneSubscr);
			CVRApplication.setTypeFace(PhoneSubscr);
			DateTime = (TextView) v.findViewById(R.id.iv_tvDateTime);
			CVRApplication.setTypeFace(DateTime);
			Duration = (TextView) v.findViewById(R.id.iv_tvDuration);
			CVRApplication.setTypeFace(Duration);
			CallType = (ImageView) v.findViewById(R.id.iv_ivCallType);
			Favorite = (ImageView) v.findViewById(R.id.iv_ivFavorite);
			Mark = (ImageView) v.findViewById(R.id.iv_ivMarks);
			Cloud = (ImageView) v.findViewById(R.id.iv_ivCloud);
			CloudSpRecord = (ImageView) v.findViewById(R.id.ivCloudSpRecord);
			PlayStatus = (ImageView) v.findViewById(R.id.iv_ivPlayStatus);
			Avatar = (LinearLayout)v.findViewById(R.id.iv_llAvatar);
			Avatar.setTag(R.id.KEY_TAG_ITEM_CHECK, true);
			Avatar.setOnClickListener(listener);
			Comment = (TextView) v.findViewById(R.id.iv_tvComment);
			CVRApplication.setTypeFace(Comment);
			FileSize = (TextView) v.findViewById(R.id.iv_tvFileSize);
			CVRApplication.setTypeFace(FileSize);
			PhotoContact = (CircularImageView) v.findViewById(R.id.iv_civPhotoContact);
			PhotoContact.setTag(R.id.KEY_TAG_ITEM_CHECK, true);
			PhotoContact.setOnClickListener(listener);
		}

		/**
		 * Every holder made here reports the ITEM type.
		 */
		@Override
		public TypeView getTypeView() {
			return mTypeView;
		}
	}


	/**
	 * An AsyncTask that fetches one contact photo: doInBackground runs on a worker thread and
	 * writes to the synchronized cache or miss list, and onPostExecute applies the result on the
	 * UI thread.
	 */
	private class DataLoader extends AsyncTask<Object, Void, Bitmap> {

		private ImageView mIvAvatar;
		private String mPhoneNumber;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// The photo is applied only when one was found, the row is still unchecked, and the
			// view still shows the phone number the lookup started with.
			if (mIvAvatar != null && bitmap != null) {
				Boolean isChecked;
				isChecked =(Boolean)mIvAvatar.getTag(R.id.KEY_TAG_CHECK_ELEMENT_ID);
				if (isChecked)
					return;
				Object tag = mIvAvatar.getTag(R.id.KEY_TAG_PHONE_NUMBER);
				if (tag != null && (tag.toString().equals(mPhoneNumber))) {
					mIvAvatar.setImageBitmap(bitmap);
				}
			}
		}

		@Override
		protected Bitmap doInBackground(Object[] params) {
			mIvAvatar = ((ImageView)params[0]);
			// The phone number comes from the tag that bindView set just before execute, so the
			// tag must be set before the task starts.
			mPhoneNumber = mIvAvatar.getTag(R.id.KEY_TAG_PHONE_NUMBER).toString();
			long contactId = Utils.findContactId(mActivity, mPhoneNumber);
			// A contact id of zero or less means no contact matched, and the number is recorded as
			// a miss.
			if(contactId > 0) {
				InputStream photo = Utils.getContactPhoto(mActivity, contactId);
				if (photo != null){
					// The photo stream is decoded at full size and cached under the phone number,
					// so later binds of any row with that number use it without another lookup.
					Bitmap fullPhoto = BitmapFactory.decodeStream(photo);
					putPhotoContact(mPhoneNumber, fullPhoto);
					return  fullPhoto;
				}else {
					putPhoneNumberListNoFind(mPhoneNumber);
				}
			}else {
				putPhoneNumberListNoFind(mPhoneNumber);
			}
			return  null;
		}
	}


	/**
	 * getIdSelectedItem drives the row highlight in bindView, and OnCheck is called after every
	 * check toggle in onClick.
	 */
	public interface OnAdapterListener{
		long getIdSelectedItem();
		void OnCheck(View v, int position, long id);
	}

}
