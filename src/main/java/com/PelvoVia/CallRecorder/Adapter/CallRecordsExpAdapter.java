/*
 * Binds call-recording entries into an expandable list. Each group row shows a subscriber phone
 * label, and each child row shows one recording with its name, number, call direction, favorite
 * mark, comment, duration, file size, date and a contact photo. Callers load data with setData,
 * passing group items plus a parallel list of child lists, then use the check helpers to count,
 * collect, set or clear checked flags across all children. Binding an unchecked child starts an
 * AsyncTask that looks up the contact photo by phone number off the UI thread and caches it in a
 * map keyed by number. The photo is applied only if the view still carries that number as its tag.
 * Child view holders send their clicks to the listener given at creation, which is this adapter.
 */
package com.PelvoVia.CallRecorder.Adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.PelvoVia.CallRecorder.DataModel.CallRecordItem;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Interface.OnExpViewHolderListener;
import com.PelvoVia.General.OtherClasses.CircularImageView;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CallRecordsExpAdapter extends AbstractExpandableItemAdapter<CallRecordsExpAdapter.CRExpGroupViewHolder, CallRecordsExpAdapter.CRExpChildViewHolder>
                                    implements OnExpViewHolderListener
{
    /**
     * Only stored and returned by setBusy and isBusy; nothing else in this class reads it.
     */
    private boolean mBusy;
    private List<CallRecordItem> mGroups;
    /**
     * Child list at index i holds the recordings shown under group i. The loops below take their
     * group count from mGroups but index mListChild, so mListChild needs at least as many entries
     * as mGroups.
     */
    private List<List<CallRecordItem>> mListChild;
    private LayoutInflater mInflater;
    /**
     * Any other value matches no case in onBindChildViewHolder, so the check icon and border
     * colours are then left as the recycled view had them.
     */
    private int mThemeId = 0; //1 - LIGHT, 2 - DARK
    private AppCompatActivity mActivity;
    private OnCRRVEAdapterListener mListener;
    /**
     * Unit labels in order byte, kilo, mega, giga, tera (indexes 0 to 4), passed with each size to
     * Utils.getFileSizeForView.
     */
    private String[] mConstSize;
    private Drawable mCheckColor, mCheckGrey, mDefAvatarGrey, mDefAvatarWhite;
    private int mBorderColorDark, mBorderColorLight;
    /**
     * Decoded contact photos keyed by phone number. DataLoader writes to it from its background
     * step, and onBindChildViewHolder reads it to show a photo before a fresh lookup finishes.
     */
    private HashMap<String, Bitmap> mListConformity_PhoneNumber_Photo = new HashMap<>();

    /**
     * Callbacks a host registers with setOnListener. Of these, this class calls only
     * getIdSelectedItem, to highlight the row whose record id matches.
     */
    public interface OnCRRVEAdapterListener
    {
        public void OnCheck(View view, int groupPosition, long childPosition);
        public void OnItemClick(View view, int groupPosition, long childPosition);
        public boolean OnItemLongClick(View view, int groupPosition, long childPosition);
        public long getIdSelectedItem();
    }


    public CallRecordsExpAdapter(AppCompatActivity activity, int theme)
    {
      // Ids come from getChildId (the record id) and getGroupId (the group position).
      setHasStableIds(true);
      // Empty lists keep every count at 0 until setData is called.
      mGroups = Collections.emptyList();
      mListChild = Collections.emptyList();
      mActivity = activity;
      mInflater = LayoutInflater.from(activity);
      mThemeId = theme;

        Resources res = activity.getResources();

        // From Lollipop on, the two-argument getDrawable is used with a null theme; earlier
        // versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            mCheckColor = res.getDrawable(R.drawable.ic_check_circle_light_blue_700_48px, null);
            mCheckGrey = res.getDrawable(R.drawable.ic_check_circle_white_48dp, null);
            mDefAvatarGrey = res.getDrawable(R.drawable.ic_account_circle_grey600_48dp, null);
            // Both default avatar fields load the same grey drawable, so the theme does not change
            // the avatar.
            mDefAvatarWhite = res.getDrawable(R.drawable.ic_account_circle_grey600_48dp, null);
        }
        else
        {
            mCheckColor = res.getDrawable(R.drawable.ic_check_circle_light_blue_700_48px);
            mCheckGrey = res.getDrawable(R.drawable.ic_check_circle_white_48dp);
            mDefAvatarGrey = res.getDrawable(R.drawable.ic_account_circle_grey600_48dp);
            mDefAvatarWhite = res.getDrawable(R.drawable.ic_account_circle_grey600_48dp);
        }

        mConstSize = new String[5];
        mConstSize[0] = activity.getString(R.string.txt_size_b);
        mConstSize[1] = activity.getString(R.string.txt_size_Kb);
        mConstSize[2] = activity.getString(R.string.txt_size_Mb);
        mConstSize[3] = activity.getString(R.string.txt_size_Gb);
        mConstSize[4] = activity.getString(R.string.txt_size_Tb);

        mBorderColorDark =  res.getColor(R.color.background_material_dark);
        mBorderColorLight = res.getColor(R.color.background_material_light);
    }

    /**
     * Keeps references to the given lists, replacing the previous ones. With false, the caller
     * must notify the adapter itself before the list shows the new data.
     */
    public void setData(List<CallRecordItem> Groups, List<List<CallRecordItem>> Child, boolean notifyDataSetChanged)
    {
        mGroups = Groups;
        mListChild = Child;

        if(notifyDataSetChanged)
            notifyDataSetChanged();
    }

    public void setOnListener(OnCRRVEAdapterListener listener)
    {
        mListener = listener;
    }

    /**
     * If the Adapter does not contain items, the result is 0
     */
    public int getCountChecked()
    {
        int Count = 0;
        int countGroup = getGroupCount();

        // Counts over every child of every group, reading the checked flag kept on each item.
        for(int i = 0; i < countGroup; i++)
        {
            int countChild = mListChild.get(i).size();

            for(int c = 0; c < countChild; c++)
                if(mListChild.get(i).get(c).isChecked())
                    Count++;
        }

        return Count;
    }

    /**
     * If the Adapter does not contain items, the result is 0
     */
    public long getIdFirstChecked()
    {
        int countGroup = getGroupCount();

        // Groups are scanned in order, and children within each group, so the first checked child
        // of the lowest group wins. 0 is returned when nothing is checked.
        for(int i = 0; i < countGroup; i++)
        {
            int countChild = mListChild.get(i).size();

            for(int c = 0; c < countChild; c++)
            {
                if(mListChild.get(i).get(c).isChecked())
                    return mListChild.get(i).get(c).getId();
            }

        }

        return 0;
    }

    /**
     * If there are no items, the result is not Null. It's just empty
     */
    public ArrayList<Integer> getCheckedListId()
    {
        int countGroup = getGroupCount();
        ArrayList<Integer> mListId = new ArrayList<Integer>();

        for(int g = 0; g < countGroup; g++)
        {
            int countChild = mListChild.get(g).size();

            for(int c = 0; c < countChild; c++)
            {
                CallRecordItem record = mListChild.get(g).get(c);

                if(record.isChecked())
                    mListId.add((int) record.getId());
            }
        }

        return mListId;
    }

    public void setBusy(boolean busy)
    {
        mBusy = busy;
    }

    public boolean isBusy()
    {
        return mBusy;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        if(mListChild != null)
            return mListChild.get(groupPosition).get(childPosition).getId();
        else
            return 0;
    }

    @Override
    public int getGroupCount()
    {
        if(mGroups != null)
            return mGroups.size();
        else
            return 0;
    }

    @Override
    public int getChildCount(int groupPosition)
    {
        // A group position past the end of the child lists gives 0 children instead of an index
        // error.
        if((mListChild != null) && (groupPosition < mListChild.size()))
            return mListChild.get(groupPosition).size();
        else
            return 0;
    }

    public void resetCheckedItems(boolean notifyDataSetChanged)
    {
        // The flag is cleared on the item objects themselves, so the same objects held by the
        // caller see the change too.
        int countGroup = getGroupCount();

        for(int g = 0; g < countGroup; g++)
        {
            int countChild = mListChild.get(g).size();

            for(int c = 0; c < countChild; c++)
            {
                mListChild.get(g).get(c).setChecked(false);
            }
        }

        if(notifyDataSetChanged)
            notifyDataSetChanged();
    }

    private void putPhotoContact(String PhoneNumber, Bitmap Photo)
    {
        mListConformity_PhoneNumber_Photo.put(PhoneNumber, Photo);
    }

    private void removePhotoContact(String PhoneNumber)
    {
        mListConformity_PhoneNumber_Photo.remove(PhoneNumber);
    }

    public void checkedAllItem(boolean notifyAdapter)
    {
        int countGroup = getGroupCount();

        for(int g = 0; g < countGroup; g++)
        {
            int countChild = mListChild.get(g).size();

            for(int c = 0; c < countChild; c++)
            {
                // Marks every child of every group; groups themselves carry no checked flag here.
                mListChild.get(g).get(c).setChecked(true);
            }
        }

        if(notifyAdapter)
            notifyDataSetChanged();
    }

    /**
     * If the Adapter does not contain items, the result is 0.
     * @return Id first element
     */
    public long getIdFirstElement()
    {
        // Only checks that a group exists; the id comes from the first child of the first group.
        if(getGroupCount() > 0)
            return mListChild.get(0).get(0).getId();
        else
            return 0;
    }

    @Override
    public CRExpGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_data_group_list, parent, false);
        return new CRExpGroupViewHolder(v);
    }

    @Override
    public CRExpChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType)
    {
        View v = mInflater.inflate(R.layout.layout_cr_item_list, parent, false);
        // The holder receives this adapter as its click listener, so taps on a child reach
        // OnItemClick, OnItemLongClick and OnCheck below.
        return new CRExpChildViewHolder(v, this);
    }

    @Override
    public void onBindGroupViewHolder(CRExpGroupViewHolder holder, int groupPosition, int viewType)
    {
        CallRecordItem item = mGroups.get(groupPosition);

        holder.mTextView.setText(item.getPhoneSubscr());
        // Being clickable is one of the two conditions onCheckCanExpandOrCollapseGroup needs
        // before it lets this group expand or collapse.
        holder.itemView.setClickable(true);

        int expandState = holder.getExpandStateFlags();
        expandState = expandState & Integer.MIN_VALUE;
    }

    @Override
    public void onBindChildViewHolder(final CRExpChildViewHolder crvh, int groupPosition, int childPosition, int viewType)
    {
        CallRecordItem item = mListChild.get(groupPosition).get(childPosition);

        crvh.NameSubscr.setText(item.getNameSubscr());
        crvh.PhoneSubscr.setText(item.getPhoneSubscr());

        // Only types 1 and 2 set an icon; any other type keeps the icon a recycled view last
        // showed.
        switch (item.getTypeCall())
        {
            case 1: //Incoming
                crvh.CallType.setImageResource(R.drawable.ic_call_inc_light_blue_16px);
                break;
            case 2: //Outgoing
                crvh.CallType.setImageResource(R.drawable.ic_call_out_light_green_16px);
                break;
        }

        if(item.getFavorite())
        {
            crvh.Favorite.setImageResource(R.drawable.ic_favorite_amber_16px);
            crvh.Favorite.setVisibility(View.VISIBLE);
        }
        else
        {
            // Clearing the resource as well as hiding the view stops a recycled row from showing
            // an earlier row's star.
            crvh.Favorite.setImageResource(0);
            crvh.Favorite.setVisibility(View.GONE);
        }

        // A checked row shows the check icon in place of the contact photo, with border width 0;
        // the icon and border colour follow the theme.
        if(item.isChecked())
        {
            crvh.PhotoContact.setBorderWidth(0);

            switch (mThemeId)
            {
                case 1: //Light
                    crvh.PhotoContact.setImageDrawable(mCheckColor);
                    crvh.PhotoContact.setBorderColor(mBorderColorLight);
                    break;
                case 2: //Dark
                    crvh.PhotoContact.setImageDrawable(mCheckGrey);
                    crvh.PhotoContact.setBorderColor(mBorderColorDark);
                    break;
            }
        }

        crvh.PhotoContact.setTag(R.id.KEY_TAG_CHECK_ELEMENT_ID, item.isChecked());

        // The number tag still holds the number this recycled view was last bound to, while
        // PhoneSubscr already shows the new one. If they differ and the row is unchecked, the old
        // contact's photo gives way to the default avatar until the new photo arrives. A null tag
        // means the view was never bound and keeps its layout image.
        if((!item.isChecked()) && (crvh.PhotoContact.getTag(R.id.KEY_TAG_PHONE_NUMBER) != null) &&
                (!crvh.PhotoContact.getTag(R.id.KEY_TAG_PHONE_NUMBER).toString().equals(crvh.PhoneSubscr.getText().toString())))
        {
            crvh.PhotoContact.setImageDrawable(mDefAvatarGrey);
        }

        // Must be set before DataLoader is started below, because the loader reads this tag to
        // learn which number to look up and later compares the tag against it.
        crvh.PhotoContact.setTag(R.id.KEY_TAG_PHONE_NUMBER, item.getPhoneSubscr());

        // The comment is dereferenced here, so items need a non-null comment; an empty one hides
        // the comment view.
        if(item.getComment().equals(""))
            crvh.Comment.setVisibility(View.GONE);
        else
        {
            crvh.Comment.setVisibility(View.VISIBLE);
            crvh.Comment.setText(item.getComment());
        }

        //Configuration colors + Select
        if(mListener != null)
        {
            // Selection is matched by record id rather than position, so the highlight stays with
            // the record when rows move.
            if(mListener.getIdSelectedItem() == item.getId())
            {
                crvh.RootView.setBackgroundResource(R.drawable.cvrdefault_list_selector_select_holo_light);
            }
            else
            {
                crvh.RootView.setBackgroundResource(R.drawable.cvrdefault_list_selector_holo_light);

            }
        }

        crvh.Duration.setText(item.getDurationUnix());

        if(!item.isChecked())
        {
            // Unchecked rows get no border in the light theme. In the dark theme they get a border
            // of width 1 in the light background colour, which sets the avatar off against the
            // dark list.
            switch (mThemeId)
            {
                case 1: //Light
                    crvh.PhotoContact.setBorderWidth(0);
                    crvh.PhotoContact.setBorderColor(mBorderColorLight);
                    break;
                case 2: //Dark
                    crvh.PhotoContact.setBorderWidth(1);
                    crvh.PhotoContact.setBorderColor(mBorderColorLight);
                    break;
            }
        }

        // A cached photo for this number is shown at once, but a DataLoader is still started on
        // every bind. Its result replaces the image only if the view still carries this number by
        // then.
        if(!item.isChecked())
        {
            final Bitmap photo = mListConformity_PhoneNumber_Photo.get(item.getPhoneSubscr());

            if(photo != null)
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        crvh.PhotoContact.setImageBitmap(photo);
                    }
                });
            }

            new DataLoader().execute(crvh.PhotoContact);
        }

        //File Size
        crvh.FileSize.setText(Utils.getFileSizeForView(mActivity, item.getFileSize(), mConstSize, true));

        //DateTime
        long DateItem = item.getDate().getTime();
        StringBuilder StrDateTime = new StringBuilder();

        // For a timestamp from today the text becomes the today label plus a comma, then the
        // abbreviated weekday, date and time. Yesterday gets the yesterday label the same way, and
        // older dates get only the formatted part.
        if(DateUtils.isToday(DateItem))
        {
            StrDateTime.append(mActivity.getString(R.string.txt_IsToday)).append(", ");
        }
        else
        {
            if(Utils.isYesterDay(DateItem))
                StrDateTime.append(mActivity.getString(R.string.txt_IsYesterday)).append(", ");
        }

        StrDateTime.append(DateUtils.formatDateTime(mActivity, DateItem,
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));

        crvh.DateTime.setText(StrDateTime.toString());
    }

    /**
     * A new instance is made for each bind. Its fields are filled in doInBackground and read in
     * onPostExecute, so each task keeps the view and number it started with.
     */
    private class DataLoader extends AsyncTask<Object, Void, Bitmap>
    {
        private String mPhoneNumber;
        private ImageView mIvAvatar;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap)
        {
            super.onPostExecute(bitmap);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // No photo found (unknown contact or no photo stream) falls back to the
                    // default avatar. A view rebound to another number meanwhile is left as it is.
                    if((bitmap != null) && (mIvAvatar != null))
                    {
                        //Verify the view still shows the same phone number before setting the photo
                        if((mIvAvatar.getTag(R.id.KEY_TAG_PHONE_NUMBER) != null) &&
                            mIvAvatar.getTag(R.id.KEY_TAG_PHONE_NUMBER).toString().equals(mPhoneNumber))
                        {
                            mIvAvatar.setImageBitmap(bitmap);
                        }
                    }
                    else if((mIvAvatar.getTag(R.id.KEY_TAG_PHONE_NUMBER) != null) &&
                            mIvAvatar.getTag(R.id.KEY_TAG_PHONE_NUMBER).toString().equals(mPhoneNumber))
                    {
                        mIvAvatar.setImageDrawable(mDefAvatarGrey);
                    }
                }
            });

        }

        @Override
        protected Bitmap doInBackground(Object... params)
        {
            mIvAvatar = (ImageView) params[0];

            mPhoneNumber = mIvAvatar.getTag(R.id.KEY_TAG_PHONE_NUMBER).toString(); //Save PhoneNumber, maybe it was replaced when loading photo contact

            // A contact id of 0 or less means no match, and null is returned so that onPostExecute
            // shows the default avatar.
            long ContactId = Utils.findContactId(mActivity, mPhoneNumber);
            Bitmap Photo;

            if(ContactId > 0)
            {
                InputStream in = Utils.getContactPhoto(mActivity, ContactId);

                if(in != null)
                {
                    // decodeStream gives null for a stream it cannot decode. That null is stored
                    // under the number and returned like a missing photo.
                    Photo = BitmapFactory.decodeStream(in);
                    putPhotoContact(mPhoneNumber, Photo);
                    return Photo;
                }
            }

            return null;
        }

    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(CRExpGroupViewHolder holder, int groupPosition, int x, int y, boolean expand)
    {
        // Disabled or non-clickable group rows refuse to expand or collapse. Groups become
        // clickable in onBindGroupViewHolder.
        if(!holder.itemView.isEnabled() || !holder.itemView.isClickable())
        {
            return false;
        }

        final ViewGroup container = holder.mContainer;

        final int left = container.getLeft();
        final int translationX = (int) (ViewCompat.getTranslationX(container) + 0.5f);
        final int top = container.getTop();
        final int translationY = (int) (ViewCompat.getTranslationY(container) + 0.5f);

        return true;
    }

    @Override
    public int getGroupItemViewType(int groupPosition)
    {
        return 0;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition)
    {
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // The group id is the group's position, so it describes a slot rather than a record and
        // moves to whatever group occupies that position.
        return groupPosition;
    }

    @Override
    public void OnItemClick(View view, int groupPosition, int childPosition)
    {
    }

    @Override
    public boolean OnItemLongClick(View view, int groupPosition, int childPosition)
    {
        return false;
    }

    @Override
    public void OnCheck(View view, int groupPosition, int childPosition)
    {
    }

    /**
     * Shared by the group and child holders; mContainer is read by
     * onCheckCanExpandOrCollapseGroup.
     */
    public abstract static class CRExpBaseViewHolder extends AbstractExpandableItemViewHolder
    {
        public ViewGroup mContainer;

        public CRExpBaseViewHolder(View itemView)
        {
            super(itemView);
            // Stays null if the inflated layout has no view with this id.
            mContainer = (ViewGroup) itemView.findViewById(R.id.container);
        }
    }

    public static class CRExpGroupViewHolder extends CRExpBaseViewHolder
    {
        public TextView mTextView;

        public CRExpGroupViewHolder(View itemView)
        {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(R.id.lgm_tvListHeader);
        }
    }

    public static class CRExpChildViewHolder extends CRExpBaseViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        private OnExpViewHolderListener mListener;
        public View RootView;
        public TextView NameSubscr, PhoneSubscr, DateTime, Duration, Comment, FileSize;
        public ImageView CallType, Favorite, PlayStatus, Mark;
        public CircularImageView PhotoContact;
        public LinearLayout Avatar;


        public CRExpChildViewHolder(View itemView, OnExpViewHolderListener listener)
        {
            super(itemView);

            RootView = itemView;
            mListener = listener;

            RootView.setOnClickListener(this);
            RootView.setOnLongClickListener(this);
            // Only the root view carries this tag as true. This lets onClick tell a row tap from a
            // tap on the avatar or photo, which carry no such tag.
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
                 // Taps on the avatar area and on the photo itself both end up as OnCheck in
                 // onClick.
                 Avatar.setOnClickListener(this);
            Comment = (TextView) RootView.findViewById(R.id.iv_tvComment);
                 CVRApplication.setTypeFace(Comment);
            FileSize = (TextView) RootView.findViewById(R.id.iv_tvFileSize);
                 CVRApplication.setTypeFace(FileSize);
            PhotoContact = (CircularImageView) RootView.findViewById(R.id.iv_civPhotoContact);
                 PhotoContact.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // The group is always passed as -1, and the child as the holder's adapter position in
            // the whole list rather than an index inside a group.
            int GroupPosition = -1;
            int ChildPosition = this.getAdapterPosition();
            Object VisibleClick = v.getTag(R.id.KEY_TAG_ITEM_CLICK);

            // A negative position means the holder currently has no adapter position, and the tap
            // is dropped.
            if(ChildPosition < 0)
                return;

            // A tagged root view is an item click; any other view wired to this listener toggles
            // the check.
            if((VisibleClick != null) && ((boolean)VisibleClick))
            {
                if(mListener != null)
                    mListener.OnItemClick(v, GroupPosition, ChildPosition);
            }
            else
            {
                if(mListener !=  null)
                    mListener.OnCheck(v, GroupPosition, ChildPosition);
            }
        }

        @Override
        public boolean onLongClick(View v)
        {
            final int GroupPosition = -1;
            final int ChildPosition  = this.getAdapterPosition();

            // With no adapter position the long click is reported as not handled, so the system
            // can treat it as unconsumed.
            if(ChildPosition < 0)
                return false;

            if(mListener !=  null)
                return mListener.OnItemLongClick(v, GroupPosition, ChildPosition);
            else
                return false;
        }
    }

}
