/*
 * A RecyclerView adapter that turns a list of call record items into rows showing caller name,
 * number, call direction, favorite mark, comment, duration, file size and a dated timestamp. The
 * avatar circle shows either a check mark, for checked rows, or a contact photo. Photos are looked
 * up off the UI thread by an AsyncTask and stored in a map keyed by phone number, so later binds
 * of the same number reuse the bitmap. Each view holder reports clicks to the adapter through
 * OnViewHolderListener. The adapter then either toggles the item's check state or looks up the
 * item id, and passes the event on to the outer OnCallRecordsRVAdapterListener.
 */
package com.PelvoVia.CallRecorder.Adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.PelvoVia.CallRecorder.DataModel.CallRecordItem;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Interface.OnViewHolderListener;
import com.PelvoVia.General.OtherClasses.CircularImageView;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnViewHolderListener so that holders call back here with a position, which is
 * resolved to an item in mData before the outer listener is told.
 */
public class CallRecordsRecycledViewAdapter extends RecyclerView.Adapter<CallRecordsRecycledViewAdapter.CallRecordsViewHolder> implements OnViewHolderListener {
    /**
     * Starts as an empty list so getItemCount is 0 until setData runs. setData stores the caller's
     * list reference, and the check-state methods below change the items in place.
     */
    private List<CallRecordItem> mData = Collections.emptyList();
    private LayoutInflater mInflater;

    /**
     * Only written by setBusy and read by isBusy; nothing else in this class looks at it.
     */
    private boolean mBusy;

    /**
     * Outer callbacks; each one gets the item id as well as the adapter position.
     */
    public interface OnCallRecordsRVAdapterListener {
        public void OnCheck(View view, int position, long id);

        public void OnItemClick(View view, int position, long id);

        public boolean OnItemLongClick(View view, int position, long id);

        /**
         * Compared with every bound item's id to pick the highlighted row background.
         */
        public long getIdSelectedItem();
    }

    /**
     * Reads the phone number tagged on an avatar view, finds the matching contact and decodes its
     * photo. The photo is stored in the shared map and applied on the UI thread.
     */
    private class DataLoader extends AsyncTask<Object, Void, Bitmap> {
        private String mPhoneNumber;
        private ImageView mIvAvatar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null && mIvAvatar != null) {
                // The row may have been recycled for another number while the photo was loading,
                // so the bitmap is applied only if the view's phone tag still matches the number
                // the load started with. Otherwise the view is left as it is.
                if (mIvAvatar.getTag(R.id.KEY_TAG_PHONE_NUMBER) != null &&
                        mIvAvatar.getTag(R.id.KEY_TAG_PHONE_NUMBER).toString().equals(mPhoneNumber)) {
                    mIvAvatar.setImageBitmap(result);
                }
            } else if (mIvAvatar.getTag(R.id.KEY_TAG_PHONE_NUMBER) != null &&
                    mIvAvatar.getTag(R.id.KEY_TAG_PHONE_NUMBER).toString().equals(mPhoneNumber)) {
                // No photo was found for the number the view still shows, so it gets the default
                // avatar.
                mIvAvatar.setImageDrawable(mDefAvatarGrey);
            }
        }

        @Override
        protected Bitmap doInBackground(Object[] params) {
            // params[0] must be the avatar view carrying a non-null KEY_TAG_PHONE_NUMBER tag.
            // onBindViewHolder sets that tag before it starts the task.
            mIvAvatar = (ImageView) params[0];
            mPhoneNumber = mIvAvatar.getTag(R.id.KEY_TAG_PHONE_NUMBER).toString();
            Bitmap bitmap = null;
            long contactID = Utils.findContactId(mActivity, mPhoneNumber);
            // Only a contact id above 0 counts as found; otherwise bitmap stays null and
            // onPostExecute falls back to the default avatar.
            if (contactID > 0) {
                InputStream input = Utils.getContactPhoto(mActivity, contactID);
                if (input != null) {
                    bitmap = BitmapFactory.decodeStream(input);
                    // Stored under the number so that later binds of this number skip the contact
                    // query.
                    putPhotoContact(mPhoneNumber, bitmap);
                }
            }
            return bitmap;
        }
    }

    /**
     * Used as the Context for contact lookups, string and drawable resources, and for posting to
     * the UI thread.
     */
    private AppCompatActivity mActivity;
    private int mThemeId = 0;
    private View.OnCreateContextMenuListener mOnCreateContextMenuListener;
    private OnCallRecordsRVAdapterListener mListener;

    /**
     * Maps a phone number to its decoded photo. DataLoader adds entries from its background step
     * and onBindViewHolder reads them, so entries persist across rebinds.
     */
    private HashMap<String, Bitmap> mListConformity_PhoneNumber_Photo = new HashMap<>();
    private Drawable mCheckColor;
    private Drawable mCheckGrey;
    /**
     * Placeholder for unchecked rows with no known photo, and for rows rebound to a different
     * number.
     */
    private Drawable mDefAvatarGrey;
    private Drawable mDefAvatarWhite;
    private int mBorderColorDark;
    private int mBorderColorLight;
    /**
     * Size unit labels from bytes up to terabytes, in ascending order.
     */
    private String[] mConstSize;

    /**
     * theme_id 1 is treated as light and 2 as dark in onBindViewHolder. Any other value leaves the
     * check image and border settings untouched.
     */
    public CallRecordsRecycledViewAdapter(AppCompatActivity mActivity, int theme_id) {
        this.mActivity = mActivity;
        mInflater = LayoutInflater.from(this.mActivity);
        mThemeId = theme_id;

        Resources resources = this.mActivity.getResources();
        // The getDrawable overload that takes a theme exists only from Lollipop on, so older
        // releases use the one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCheckColor = resources.getDrawable(R.drawable.ic_check_circle_light_blue_700_48px, null);
            mCheckGrey = resources.getDrawable(R.drawable.ic_check_circle_white_48dp, null);
            mDefAvatarGrey = resources.getDrawable(R.drawable.ic_account_circle_grey600_48dp, null);
            mDefAvatarWhite = resources.getDrawable(R.drawable.ic_account_circle_grey600_48dp, null);
        } else {
            mCheckColor = resources.getDrawable(R.drawable.ic_check_circle_light_blue_700_48px);
            mCheckGrey = resources.getDrawable(R.drawable.ic_check_circle_white_48dp);
            mDefAvatarGrey = resources.getDrawable(R.drawable.ic_account_circle_grey600_48dp);
            mDefAvatarWhite = resources.getDrawable(R.drawable.ic_account_circle_grey600_48dp);
        }

        mConstSize = new String[]{
                this.mActivity.getString(R.string.txt_size_b),
                this.mActivity.getString(R.string.txt_size_Kb),
                this.mActivity.getString(R.string.txt_size_Mb),
                this.mActivity.getString(R.string.txt_size_Gb),
                this.mActivity.getString(R.string.txt_size_Tb)
        };

        mBorderColorDark = resources.getColor(R.color.background_material_dark);
        mBorderColorLight = resources.getColor(R.color.background_material_light);
    }

    /**
     * The notify flag lets a caller swap the list without a full refresh, for example to send
     * finer change events itself.
     */
    public void setData(List<CallRecordItem> data, boolean notifyDataSetChanged) {
        mData = data;
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener listener) {
        mOnCreateContextMenuListener = listener;
    }

    public void setOnListener(OnCallRecordsRVAdapterListener listener) {
        mListener = listener;
    }

    @Override
    public CallRecordsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = mInflater.inflate(R.layout.layout_cr_item_list, parent, false);
        return new CallRecordsViewHolder(layout, this);
    }

    @Override
    public void onBindViewHolder(CallRecordsViewHolder holder, int position) {
        final CallRecordsViewHolder callRecordsViewHolder = holder;

        // position comes from RecyclerView and indexes mData directly, so mData must not change
        // size without a matching notify call.
        CallRecordItem currentItem = mData.get(position);
        holder.NameSubscr.setText(currentItem.getNameSubscr());
        holder.PhoneSubscr.setText(currentItem.getPhoneSubscr());

        // Only types 1 and 2 set an icon; for any other value the view keeps its current image.
        switch (currentItem.getTypeCall()) {
            case 1: // incoming
                holder.CallType.setImageResource(R.drawable.ic_call_inc_light_blue_16px);
                break;
            case 2: // outgoing
                holder.CallType.setImageResource(R.drawable.ic_call_out_light_green_16px);
                break;
        }
        if (currentItem.getFavorite() == true) {
            holder.Favorite.setImageResource(R.drawable.ic_favorite_amber_16px);
            holder.Favorite.setVisibility(View.VISIBLE);
        } else {
            holder.Favorite.setImageResource(0);
            holder.Favorite.setVisibility(View.GONE);
        }

        // Checked rows show a check drawable for the theme with no border, in place of the photo.
        if (currentItem.isChecked()) {
            holder.PhotoContact.setBorderWidth(0);
            switch (mThemeId) {
                case 1: // light theme
                    holder.PhotoContact.setImageDrawable(mCheckColor);
                    holder.PhotoContact.setBorderColor(mBorderColorLight);
                    break;
                case 2: // dark theme
                    holder.PhotoContact.setImageDrawable(mCheckGrey);
                    holder.PhotoContact.setBorderColor(mBorderColorDark);
                    break;
            }
        }

        // The check state is also stored on the avatar view, next to the phone tag.
        holder.PhotoContact.setTag(R.id.KEY_TAG_CHECK_ELEMENT_ID, currentItem.isChecked());

        // A recycled holder may still show the photo of a different number; reset it to the default avatar
        if (!currentItem.isChecked()) {
            // The tag still holds the number from the view's previous bind, while PhoneSubscr
            // already shows the new one. A holder last tagged with number A and now bound to
            // number B gets the grey avatar until B's photo arrives. A rebind to A keeps the
            // current image.
            if (holder.PhotoContact.getTag(R.id.KEY_TAG_PHONE_NUMBER) != null &&
                    !holder.PhotoContact.getTag(R.id.KEY_TAG_PHONE_NUMBER).toString().equals(holder.PhoneSubscr.getText().toString())) {
                holder.PhotoContact.setImageDrawable(mDefAvatarGrey);
            }
        }
        // Set after the comparison above and before DataLoader starts, because the loader reads
        // this tag to know which number to load.
        holder.PhotoContact.setTag(R.id.KEY_TAG_PHONE_NUMBER, currentItem.getPhoneSubscr());

        // getComment must not be null, or equals throws here.
        if (currentItem.getComment().equals("")) {
            holder.Comment.setVisibility(View.GONE);
        } else {
            holder.Comment.setVisibility(View.VISIBLE);
            holder.Comment.setText(currentItem.getComment());
        }

        // With no listener set, the background is not reset, so a recycled row keeps its previous
        // background.
        if (mListener != null) {
            if (mListener.getIdSelectedItem() == currentItem.getId()) {
                holder.RootView.setBackgroundResource(R.drawable.cvrdefault_list_selector_select_holo_light);
            } else {
                holder.RootView.setBackgroundResource(R.drawable.cvrdefault_list_selector_holo_light);
            }
        }
        holder.Duration.setText(currentItem.getDurationUnix());
        // Unchecked rows get a border of width 1 in the dark theme and none in the light theme.
        // Both use the light border colour.
        if (!currentItem.isChecked()) {
            switch (mThemeId) {
                case 1: // light theme
                    holder.PhotoContact.setBorderWidth(0);
                    holder.PhotoContact.setBorderColor(mBorderColorLight);
                    break;
                case 2: // dark theme
                    holder.PhotoContact.setBorderWidth(1);
                    holder.PhotoContact.setBorderColor(mBorderColorLight);
                    break;
            }
        }
        holder.FileSize.setText(currentItem.getFileSizeView());
        // getDate must not be null.
        long millisecond = currentItem.getDate().getTime();
        StringBuilder dateTime_sb = new StringBuilder();
        // Today's and yesterday's records get a label and a comma ahead of the formatted text. For
        // example, a call made yesterday afternoon reads as the yesterday label, then the
        // abbreviated weekday, date and time. Older records get no prefix.
        if (DateUtils.isToday(millisecond)) {
            dateTime_sb.append(mActivity.getString(R.string.txt_IsToday)).append(", ");
        } else {
            if (Utils.isYesterDay(millisecond)) {
                dateTime_sb.append(mActivity.getString(R.string.txt_IsYesterday)).append(", ");
            }
        }
        String date_time = dateTime_sb.append(DateUtils.formatDateTime(mActivity, millisecond, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME)).toString();
        holder.DateTime.setText(date_time);

        // Checked rows skip the photo entirely, so the check drawable set above stays visible.
        final Bitmap photo = mListConformity_PhoneNumber_Photo.get(currentItem.getPhoneSubscr());
        if (!currentItem.isChecked()) {
            if (photo != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callRecordsViewHolder.PhotoContact.setImageBitmap(photo);
                    }
                });
            } else {
                // Every bind without a stored photo starts a new loader. onPostExecute compares
                // tags, so a result is dropped if the row has since been rebound to another
                // number.
                new DataLoader().execute(holder.PhotoContact);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Guards against setData having been given null.
        if (mData != null) return mData.size();
        else return 0;
    }

    /**
     * Scans the whole list on each call, so the cost grows with the item count.
     */
    public int getCountChecked() {
        int count = 0;
        int size = getItemCount();
        for (int i = 0; i < size; i++) {
            CallRecordItem item = mData.get(i);
            if (item.isChecked()) count++;
        }
        return count;
    }

    /**
     * Returns 0 when nothing is checked, so a caller cannot tell that case apart from a checked
     * item whose id is 0.
     */
    public long getIdFirstChecked() {
        int size = getItemCount();
        for (int i = 0; i < size; i++) {
            CallRecordItem item = mData.get(i);
            if (item.isChecked()) return item.getId();
        }
        return 0;
    }

    /**
     * Ids are narrowed from long to int, so any id above Integer.MAX_VALUE wraps around in the
     * result.
     */
    public ArrayList<Integer> getCheckedListId() {
        int size = getItemCount();
        ArrayList<Integer> list_id = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            CallRecordItem item = mData.get(i);
            if (item.isChecked()) {
                list_id.add((int) item.getId());
            }
        }
        return list_id;
    }

    /**
     * Notifying the full range rebinds every row, so each avatar switches to the check mark. With
     * false, the caller must notify itself.
     */
    public void checkedAllItem(boolean notifyDataSetChanged) {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            CallRecordItem item = mData.get(i);
            item.setChecked(true);
        }
        if (notifyDataSetChanged) notifyItemRangeChanged(0, count);
    }

    public void resetCheckedItems(boolean notifyDataSetChanged) {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            CallRecordItem item = mData.get(i);
            item.setChecked(false);
        }
        if (notifyDataSetChanged) notifyItemRangeChanged(0, count);
    }

    /**
     * Returns 0 for an empty list.
     */
    public long getIdFirstElement() {
        long id_first = 0;
        if (getItemCount() > 0) id_first = mData.get(0).getId();
        return id_first;
    }

    public void setBusy(boolean value) {
        mBusy = value;
    }

    public boolean isBusy() {
        return mBusy;
    }

    private void putPhotoContact(String phoneNumber, Bitmap image) {
        mListConformity_PhoneNumber_Photo.put(phoneNumber, image);
    }

    private void removePhotoContact(String phoneNumber) {
        mListConformity_PhoneNumber_Photo.remove(phoneNumber);
    }

    /**
     * Toggles the state and rebinds the row so its avatar swaps between check mark and photo. The
     * outer listener is then called with the new state already in place.
     */
    @Override
    public void OnCheck(View v, int position) {
        CallRecordItem item = mData.get(position);
        item.setChecked(!item.isChecked());
        notifyItemChanged(position);
        if (mListener != null) {
            mListener.OnCheck(v, position, item.getId());
        }
    }

    @Override
    public void OnItemClick(View v, int position) {
        if (mListener != null) {
            mListener.OnItemClick(v, position, mData.get(position).getId());
        }
    }

    @Override
    public boolean OnItemLongClick(View v, int position) {
        // Without a listener the long click is reported as not consumed.
        if (mListener != null)
            return mListener.OnItemLongClick(v, position, mData.get(position).getId());
        return false;
    }

    /**
     * Caches the row's child views and routes root and avatar clicks to the adapter by position.
     */
    public static class CallRecordsViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        public View RootView;
        private OnViewHolderListener mListener;

        public TextView NameSubscr;
        public TextView PhoneSubscr;
        public TextView DateTime;
        public TextView Duration;
        public ImageView CallType;
        public ImageView Favorite;
        public ImageView Mark;
        public ImageView PlayStatus;
        public LinearLayout Avatar;
        public TextView Comment;
        public TextView FileSize;
        public CircularImageView PhotoContact;

        public CallRecordsViewHolder(View itemView, OnViewHolderListener listener) {
            super(itemView);
            RootView = itemView;
            mListener = listener;

            RootView.setOnClickListener(this);
            RootView.setOnLongClickListener(this);
            // Only the root view is tagged here. Avatar and PhotoContact share this click listener
            // but are not tagged, so their clicks go to OnCheck rather than OnItemClick.
            RootView.setTag(R.id.KEY_TAG_ITEM_CLICK, true);

            NameSubscr = (TextView) RootView.findViewById(R.id.iv_tvNameSubscr);
            CVRApplication.setTypeFace(NameSubscr);

            PhoneSubscr = (TextView) RootView.findViewById(R.id.iv_tvPhoneSubscr);
            CVRApplication.setTypeFace(PhoneSubscr);

            DateTime = (TextView) RootView.findViewById(R.id.iv_tvDateTime);
            CVRApplication.setTypeFace(DateTime);

            Duration = (TextView) RootView.findViewById(R.id.iv_tvDuration);
            CVRApplication.setTypeFace(Duration);

            CallType = (ImageView) RootView.findViewById(R.id.iv_ivCallType);
            Favorite = (ImageView) RootView.findViewById(R.id.iv_ivFavorite);
            Mark = (ImageView) RootView.findViewById(R.id.iv_ivMarks);
            PlayStatus = (ImageView) RootView.findViewById(R.id.iv_ivPlayStatus);

            Avatar = (LinearLayout) RootView.findViewById(R.id.iv_llAvatar);
            Avatar.setOnClickListener(this);

            Comment = (TextView) RootView.findViewById(R.id.iv_tvComment);
            CVRApplication.setTypeFace(Comment);

            FileSize = (TextView) RootView.findViewById(R.id.iv_tvFileSize);
            CVRApplication.setTypeFace(FileSize);

            PhotoContact = (CircularImageView) RootView.findViewById(R.id.iv_civPhotoContact);
            PhotoContact.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            Object IS_ITEM_CLICK = v.getTag(R.id.KEY_TAG_ITEM_CLICK);
            // getAdapterPosition is negative while the holder is detached or its position is
            // pending, so the click is ignored rather than indexing the list.
            if (position < 0) return;
            if (IS_ITEM_CLICK != null && (Boolean) IS_ITEM_CLICK) {
                if (mListener != null) {
                    mListener.OnItemClick(v, position);
                }
            } else {
                if (mListener != null) {
                    mListener.OnCheck(v, position);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            // Same negative-position guard as in onClick; the long click is then not consumed.
            if (position < 0) return false;
            if (mListener != null) {
                return mListener.OnItemLongClick(v, position);
            }
            return false;
        }
    }
}
