/*
 * Shows exception entries as an expandable two-level list: group rows come from the group cursor,
 * and each group's children are queried by matching the group column value, with an optional extra
 * where filter and a sort column. A selection of child ids is kept alongside a per-group selected
 * count keyed by group position and a child-id-to-group-position map that is filled whenever a
 * child cursor is queried. Clicks on a group checkbox, a row avatar or a photo change the
 * selection, rebind the list and call the optional listener. Contact photos are loaded in
 * background tasks and are shown only if the view still holds the same phone number. setColGroup
 * and setColSort must be called before children are requested, because the child query is built
 * from them.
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
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.PelvoVia.CallRecorder.DataModel.CREHelper;
import com.PelvoVia.CallRecorder.Loaders.ExceptionsLoader;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Interface.IViewHolder;
import com.PelvoVia.General.OtherClasses.CircularImageView;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ExceptionsAdapter extends CursorTreeAdapter {

    private static final String TAG = ExceptionsAdapter.class.getName();

    //region fields
    private AppCompatActivity mActivity;
    private LayoutInflater mInflater;

    /**
     * SQL condition text that is ANDed into every child query and used on its own by selectAll; an
     * empty string adds no condition.
     */
    private String mWhereFilter = "";
    /**
     * Selected child _id values. Each add and remove goes through putSelectedId and
     * removeSelectedId, except addSelectedListId, which appends directly.
     */
    private ArrayList<Integer> mSelectedIds = new ArrayList<Integer>();
    /**
     * Group position mapped to the number of selected children in that group. It drives the
     * "(selected/total)" header and the group checkbox state.
     */
    private HashMap<Integer, Integer> mSelectedGroupCount = new HashMap<Integer, Integer>();
    /**
     * Child _id mapped to the group position it was last queried under. Click handlers,
     * checkSelectedList and selectAll read it to find the group for an id.
     */
    private HashMap<Integer, Integer> mId_Group = new HashMap<Integer, Integer>();



    /**
     * Column whose value in a group row selects that group's children.
     */
    private String mColGroup = "";
    private String mColSort = "";
    /**
     * While true, bindChildView shows default avatars and starts no photo loads.
     */
    private boolean mBusy = false;
    private String colNameCountMarks = "CountMarks";
    /**
     * Only the values 1 and 2 change styling in the switches below; any other value falls through
     * them.
     */
    private int mThemeId = 0;

    // индексы колонок дочерней таблицы
    private int mChildIndID = -1;
    /**
     * Column positions in the child cursor, -1 until fillChildColumnsIndex reads them from the
     * first child cursor.
     */
    private int mChildIndTitle = -1;
    private int mChildIndPhone = -1;
    private int mChildIndType = -1;
    private int mChildIndAction = -1;
    private int mGrIndID = -1;

    // drawable checks
    private Drawable mCheckColor;
    /**
     * Drawables and colors are read once in the constructor and shared by every bound row.
     */
    private Drawable mCheckGrey;
    private Drawable mDefAvatarGrey;
    private Drawable mDefAvatarWhite;
    private int mBorderColorDark;
    private int mBorderColorLight;
    //endregion

    public ExceptionsAdapter(Cursor c, Context context, int theme) {
        super(c, context);
        // The context must be an AppCompatActivity, or this cast throws. The activity is also used
        // for string lookups, queries and posting photo results.
        mActivity = (AppCompatActivity) context;
        mInflater = LayoutInflater.from(context);
        mThemeId = theme;

        Resources res = context.getResources();
        mCheckColor = res.getDrawable(R.drawable.ic_check_circle_light_blue_700_48px);
        mCheckGrey = res.getDrawable(R.drawable.ic_check_circle_white_48dp);
        mDefAvatarGrey = res.getDrawable(R.drawable.ic_account_circle_grey600_48dp);
        mDefAvatarWhite = res.getDrawable(R.drawable.ic_account_circle_grey600_48dp);
        mBorderColorDark = res.getColor(R.color.background_material_dark);
        mBorderColorLight = res.getColor(R.color.background_material_light);
    }

    //region OnExceptionsAdapterListener
    public interface OnExceptionsAdapterListener {
        void OnCheck(View view);
    }

    /**
     * Optional listener. Every selection change made by a click is reported through it when it is
     * set.
     */
    private OnExceptionsAdapterListener mListener;

    public void setOnExceptionsAdapterListener(OnExceptionsAdapterListener listener) {
        mListener = listener;
    }
    //endregion

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {

        // Builds a condition such as: filter and GroupCol = "value".
        StringBuilder sbWhere = new StringBuilder();
        if (!TextUtils.isEmpty(mWhereFilter)) {
            sbWhere.append(mWhereFilter).append(" and ");
        }
        sbWhere.append(mColGroup).append(" = ");
        // double quotes inside the value are doubled so the quoted SQL literal stays intact
        String groupValue = groupCursor.getString(groupCursor.getColumnIndex(mColGroup));
        sbWhere.append('"').append(groupValue == null ? null : groupValue.replace("\"", "\"\"")).append('"');
        Cursor cursor = null;
        try {
            // The loader is run synchronously on the calling thread. getChildrenCursor is called
            // by the base adapter and also by the group checkbox handler.
            cursor = new ExceptionsLoader(mActivity, true, sbWhere.toString(), mColSort).loadInBackground();
            // Column indexes are cached from the first child cursor only, so every child query
            // must return the same column layout.
            fillChildColumnsIndex(cursor);
            // The new cursor starts before its first row, so this loop visits every child and
            // records which group it belongs to.
            while (cursor.moveToNext()) {
                mId_Group.put(cursor.getInt(mChildIndID), groupCursor.getPosition());
            }
            // The cursor is returned positioned on its first row, because the loop left it past
            // the end.
            cursor.moveToFirst();

        } catch (Exception e) {
            // If the query fails, the error is logged and the method returns whatever cursor was
            // obtained, possibly null.
            Log.e(TAG, e.getMessage());
        }

        return cursor;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        View view;
        view = mInflater.inflate(R.layout.layout_data_group_list, parent, false);
        ViewHolderGroup vhg = new ViewHolderGroup();

        vhg.tvListHeader = (TextView) view.findViewById(R.id.lgm_tvListHeader);
        CVRApplication.setTypeFaceRegular(vhg.tvListHeader);
        vhg.cbCheckedGroup = (CheckBox) view.findViewById(R.id.lgm_cbCheckGroup);

        // Before Lollipop, the checkbox gets a theme-specific button drawable; themes other than 1
        // and 2 keep the layout's default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            switch (mThemeId) {
                case 1:
                    vhg.cbCheckedGroup.setButtonDrawable(R.drawable.cvr_white_btn_check_holo_light);
                    break;
                case 2:
                    vhg.cbCheckedGroup.setButtonDrawable(R.drawable.cvr_white_btn_check_holo_dark);
                    break;
            }
        }
        view.setTag(vhg);
        return view;
    }

    @Override
    protected void bindGroupView(View view, final Context context, Cursor cursor, boolean isExpanded) {
        final ViewHolderGroup vh = (ViewHolderGroup) view.getTag();

        fillGroupColumnsIndex(cursor);
        String header = mActivity.getString(R.string.title_info_Contact);
        final int groupPosition = cursor.getPosition();
        int count = getChildrenCount(groupPosition);

        // The selection count covers all groups, so once anything is selected every header
        // switches to the "(selected/total)" form. For example, with 2 of 5 children selected the
        // header reads "title (2/5)"; with no selection at all it reads "title (5)".
        if (getCountSelected() > 0) {
            int selectedCount = 0;
            if (mSelectedGroupCount.containsKey(groupPosition)) {
                selectedCount = mSelectedGroupCount.get(groupPosition);
            }
            header = String.format("%s (%s/%s)", header, selectedCount, count);
        } else {
            header = String.format("%s (%s)", header, count);
        }
        vh.tvListHeader.setText(header);

        boolean isCheckGroup = false;
        if (mSelectedGroupCount.containsKey(groupPosition)) {
            // The group box is checked only for a non-empty group whose selected count equals its
            // child count.
            isCheckGroup = (count > 0) & (mSelectedGroupCount.get(groupPosition) == count);
        }

        vh.cbCheckedGroup.setChecked(isCheckGroup);
        vh.cbCheckedGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox) view;
                if (cb == null) return;

                Cursor cursor = null;
                try {
                    // Re-queries the group's children. This also refreshes mId_Group, and the
                    // cursor is closed in finally.
                    cursor = getChildrenCursor(getGroup(groupPosition));
                    // getChildrenCursor leaves the cursor on its first row; without this reset the
                    // loop would skip the first child.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        // By the time onClick runs, the box already shows its new state. Checking
                        // it selects every child, and unchecking it deselects every child.
                        if (cb.isChecked()) {
                            putSelectedId(groupPosition, cursor.getInt(mChildIndID));
                        } else {
                            removeSelectedId(groupPosition, cursor.getInt(mChildIndID));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Passing false rebinds the views without clearing the cached group column index.
                notifyDataSetChanged(false);
                if (mListener != null) {
                    mListener.OnCheck(view);
                }
            }
        });
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return super.getGroupView(groupPosition, isExpanded, convertView, parent);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        View view;
        view = mInflater.inflate(R.layout.layout_exception_item_list, parent, false);
        ViewHolderChild vh = new ViewHolderChild();
        vh.tvTitle = (TextView) view.findViewById(R.id.eil_tvTitle);
        CVRApplication.setTypeFace(vh.tvTitle);
        vh.tvSubTitle = (TextView) view.findViewById(R.id.eil_tvSubTitle);
        CVRApplication.setTypeFace(vh.tvSubTitle);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            switch (mThemeId) {
                case 1:
                    break;
                case 2:
                    break;
            }
        }
        vh.llAvatar = (LinearLayout) view.findViewById(R.id.eil_llAvatar);
        vh.civPhotoContact = (CircularImageView) view.findViewById(R.id.eil_civPhotoContact);
        view.setTag(vh);

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        ViewHolderChild vh = (ViewHolderChild) view.getTag();

        final int idRecord = cursor.getInt(mChildIndID);
        String title = cursor.getString(mChildIndTitle);
        String phone = cursor.getString(mChildIndPhone);
        int type = cursor.getInt(mChildIndType);
        int actionType = cursor.getInt(mChildIndAction);

        // A blank title falls back to the phone number. Otherwise type 1 appends the phone (title
        // "Work", phone "100" gives "Work (100)"), and type 2 appends the group label.
        if (title.trim().equals("")) {
            vh.tvTitle.setText(phone);
        } else {
            vh.tvTitle.setText(title);
            switch (type) {
                case 1:
                    vh.tvTitle.setText(vh.tvTitle.getText() + " (" + phone + ")");
                    break;
                case 2:
                    vh.tvTitle.setText(vh.tvTitle.getText() + " (" + context.getString(R.string.txt_Group) + ")");
                    break;
            }
        }

        // Action 1 shows the no-record message and action 2 shows the record message.
        switch (actionType) {
            case 1:
                vh.tvSubTitle.setText(context.getString(R.string.msg_ActionNoRecord));
                break;
            case 2:
                vh.tvSubTitle.setText(context.getString(R.string.msg_ActionRecord));
                break;
        }
        int checkedIndex = mSelectedIds.indexOf(idRecord);
        Boolean isChecked = (checkedIndex != -1);

        // A selected row replaces its photo with a theme-specific check icon and removes the
        // border.
        if (isChecked) {
            vh.civPhotoContact.setBorderWidth(0);
            switch (mThemeId) {
                case 1:
                    vh.civPhotoContact.setImageDrawable(mCheckColor);
                    vh.civPhotoContact.setBorderColor(mBorderColorLight);
                    break;
                case 2:
                    vh.civPhotoContact.setImageDrawable(mCheckGrey);
                    vh.civPhotoContact.setBorderColor(mBorderColorDark);
                    break;
            }
        }
        // Stores the selected state on the image view, so both click handlers toggle from the
        // state the row had when it was bound.
        vh.civPhotoContact.setTag(R.id.KEY_TAG_CHECK_ELEMENT_ID, isChecked);

        // When a recycled view was bound to a different phone number, its old photo is cleared
        // before a new load starts.
        if (!isChecked && vh.civPhotoContact.getTag(R.id.KEY_TAG_PHONE_NUMBER) != null
                && !vh.civPhotoContact.getTag(R.id.KEY_TAG_PHONE_NUMBER).toString().equals(phone)) {
            vh.civPhotoContact.setImageDrawable(mDefAvatarGrey);
        }

        // The phone tag is written after that comparison. DataLoader reads it in the background
        // and compares it again before showing a photo.
        vh.civPhotoContact.setTag(R.id.KEY_TAG_PHONE_NUMBER, phone);

        // Border styling for unselected rows; theme 2 gets a 1-pixel border.
        if (isChecked == false) {
            switch (mThemeId) {
                case 1:
                    vh.civPhotoContact.setBorderWidth(0);
                    vh.civPhotoContact.setBorderColor(mBorderColorLight);
                    break;
                case 2:
                    vh.civPhotoContact.setBorderWidth(1);
                    vh.civPhotoContact.setBorderColor(mBorderColorLight);
                    break;
            }
        }

        // The early return also skips setting the click listeners below for this bind.
        if (mBusy) {
            if (!isChecked) {
                vh.civPhotoContact.setImageDrawable(mDefAvatarGrey);
            }
            return;
        }

        // Starts one background photo load for each bind of an unselected row.
        if (!isChecked) {
            // Call AsyncTask to load data without freezing UI
            new DataLoader().execute(vh.civPhotoContact);
        }

        // Tapping the avatar area finds the photo view inside it and toggles the row. The group
        // position comes from mId_Group, which getChildrenCursor filled.
        vh.llAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView view = (ImageView) v.findViewById(R.id.eil_civPhotoContact);
                boolean isChecked = (Boolean) view.getTag(R.id.KEY_TAG_CHECK_ELEMENT_ID);
                if (!isChecked) {
                    putSelectedId(mId_Group.get(idRecord), idRecord);
                } else {
                    removeSelectedId(mId_Group.get(idRecord), idRecord);
                }

                notifyDataSetChanged(false);
                if (mListener != null) {
                    mListener.OnCheck(v);
                }
            }
        });

        // Tapping the photo itself toggles the row the same way as tapping the avatar area.
        vh.civPhotoContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView iv = (ImageView) v;

                if (iv == null) return;

                boolean isChecked = (Boolean) iv.getTag(R.id.KEY_TAG_CHECK_ELEMENT_ID);
                if (!isChecked) {
                    putSelectedId(mId_Group.get(idRecord), idRecord);
                } else {
                    removeSelectedId(mId_Group.get(idRecord), idRecord);
                }

                notifyDataSetChanged(false);
                if (mListener != null) {
                    mListener.OnCheck(v);
                }
            }
        });
    }

    @Override
    public void notifyDataSetChanged(boolean releaseCursorRefresh) {
        // Only a full refresh (true) drops the cached group _id index, so the next bindGroupView
        // reads it again.
        if (releaseCursorRefresh) {
            clearGroupColumnsIndex();
        }
        super.notifyDataSetChanged(releaseCursorRefresh);
    }

    @Override
    public void notifyDataSetInvalidated() {
        // An invalidated data set may have a different group column layout, so the cached index is
        // dropped.
        clearGroupColumnsIndex();
        super.notifyDataSetInvalidated();
    }

    /**
     * save check id
     */
    private void putSelectedId(int groupPosition, int id) {
        // Adds the id only if it is not already selected, and increments that group's count,
        // starting at 1. For example, a group at count 2 goes to 3, while a repeated id leaves all
        // counts unchanged.
        if (mSelectedIds.indexOf(id) <= -1) {
            mSelectedIds.add(id);
            mSelectedGroupCount.put(groupPosition,
                    mSelectedGroupCount.containsKey(groupPosition) ? mSelectedGroupCount.get(groupPosition) + 1 : 1);
        }
    }

    /**
     * remove check id
     */
    private void removeSelectedId(int groupPosition, int id) {
        // The count is decremented only when the id was selected; a group without an entry is set
        // to 0.
        if (mSelectedIds.indexOf(id) > -1) {
            mSelectedGroupCount.put(groupPosition,
                    mSelectedGroupCount.containsKey(groupPosition) ? (mSelectedGroupCount.get(groupPosition) - 1) : 0);
        }
        // Integer.valueOf makes this remove the element by value; remove(int) would remove by list
        // index.
        mSelectedIds.remove(Integer.valueOf(id));
    }

    /**
     * Returns 0 when nothing is selected.
     */
    public int getIdFirstSelected() {
        if (mSelectedIds.size() > 0)
            return mSelectedIds.get(0);
        else
            return 0;
    }

    /**
     * Returns the id of the first child of the first group, as reported by the base adapter,
     * narrowed to int. Returns -1 when there is no group or the first group is empty.
     */
    public int getIdFirst() {
        if (getGroupCount() > 0 && getChildrenCount(0) > 0) {
            return (int) getChildId(0, 0);
        }

        return -1;
    }

    public int getCountSelected() {
        return mSelectedIds.size();
    }

    /**
     * Returns the live list, so changes made by the caller change the selection directly.
     */
    public ArrayList<Integer> getSelectedListId() {
        return mSelectedIds;
    }

    /**
     * Appends the ids as given, with no duplicate check and no per-group count update;
     * checkSelectedList rebuilds those counts.
     */
    public void addSelectedListId(ArrayList<Integer> selectedIds) {
        mSelectedIds.addAll(selectedIds);
        notifyDataSetChanged(false);
    }

    public void clearSelectedList(Boolean isNotify) {
        mSelectedIds.clear();
        mSelectedGroupCount.clear();

        if (isNotify) {
            notifyDataSetChanged(false);
        }
    }

    /**
     * Keeps only the selected ids that the provider still returns, and rebuilds the per-group
     * counts through mId_Group. This method does not notify the list.
     */
    public void checkSelectedList() {
        Cursor cursor = null;

        try {
            // The query receives the current id list before clearSelectedList empties that same
            // list.
            cursor = DBContentProviderManager.Exceptions.getOfIds(mActivity, getSelectedListId());
            clearSelectedList(false);
            while (cursor.moveToNext()) {
                putSelectedId(mId_Group.get(CREHelper.getId(cursor)), CREHelper.getId(cursor));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public void selectAll(Boolean isNotify) {
        Cursor cursor = null;

        try {
            // Selects every row that matches the where filter. The group for each row is taken
            // from mId_Group.
            cursor = DBContentProviderManager.Exceptions.getData(mActivity, null, mWhereFilter, null, null);
            // Querying every group's children fills mId_Group for groups not yet shown.
            for (int i = 0; i < getGroupCount(); i++) getChildrenCount(i);
            // Clearing first means rows that no longer match the filter drop out of the selection.
            clearSelectedList(false);
            while (cursor.moveToNext()) {
                putSelectedId(mId_Group.get(CREHelper.getId(cursor)), CREHelper.getId(cursor));
            }
            if (isNotify) {
                notifyDataSetChanged(false);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Takes effect on the next child bind; views that are already bound are not refreshed.
     */
    public void setBusy(boolean mBusy) {
        this.mBusy = mBusy;
    }

    /**
     * Affects later child queries and selectAll; it does not refresh the list by itself.
     */
    public void setWhereFilter(String where) {
        mWhereFilter = where;
    }

    public String getWhereFilter() {
        return mWhereFilter;
    }

    public void setColGroup(String colGroup) {
        mColGroup = colGroup;
    }

    public void setColSort(String colSort) {
        mColSort = colSort;
    }

    /**
     * Indexes are resolved once, by the column names _id, Title, Phone, Type and Action. A missing
     * column yields -1.
     */
    private void fillChildColumnsIndex(Cursor cursor) {
        if (mChildIndID < 0) {
            mChildIndID = cursor.getColumnIndex("_id");
            mChildIndTitle = cursor.getColumnIndex("Title");
            mChildIndPhone = cursor.getColumnIndex("Phone");
            mChildIndType = cursor.getColumnIndex("Type");
            mChildIndAction = cursor.getColumnIndex("Action");
        }
    }

    /**
     * Cached until clearGroupColumnsIndex resets it on a full refresh or invalidation.
     */
    private void fillGroupColumnsIndex(Cursor cursor) {
        if (mGrIndID < 0) {
            mGrIndID = cursor.getColumnIndex("_id");
        }
    }

    private void clearGroupColumnsIndex() {
        mGrIndID = -1;
    }

    //region ViewHolder
    public class ViewHolderGroup implements IViewHolder {
        public TextView tvListHeader;
        public CheckBox cbCheckedGroup;

        private TypeView mTypeView = TypeView.GROUP;

        @Override
        public TypeView getTypeView() {
            return mTypeView;
        }
    }

    /**
     * Holds a child row's text, photo and avatar container, reporting itself as an ITEM view.
     */
    public class ViewHolderChild implements IViewHolder {
        public TextView tvTitle;
        public TextView tvSubTitle;
        public CircularImageView civPhotoContact;
        public LinearLayout llAvatar;

        private IViewHolder.TypeView mTypeView = IViewHolder.TypeView.ITEM;

        @Override
        public TypeView getTypeView() {
            return mTypeView;
        }
    }
    //endregion

    //region loader
    private class DataLoader extends AsyncTask<Object, Void, Bitmap> {
        private ImageView mIvAvatar;
        private String mPhoneNumber;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Object[] params) {
            mIvAvatar = (ImageView) params[0];
            // The phone tag is read once here, and onPostExecute compares against this value.
            mPhoneNumber = mIvAvatar.getTag(R.id.KEY_TAG_PHONE_NUMBER).toString();
            // A photo is decoded only when a contact id above 0 is found and a photo stream
            // exists; otherwise the result is null.
            long contactId = Utils.findContactId(mActivity, mPhoneNumber);
            if (contactId > 0) {
                InputStream input = Utils.getContactPhoto(mActivity, contactId);
                if (input != null) {
                    return BitmapFactory.decodeStream(input);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable
            // immediately.
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (bitmap != null && mIvAvatar != null) {
                        // Shows the photo only if the view is still tagged with the number it was
                        // loaded for; a view recycled to another row gets the default avatar.
                        if (mIvAvatar.getTag(R.id.KEY_TAG_PHONE_NUMBER) != null
                                && mIvAvatar.getTag(R.id.KEY_TAG_PHONE_NUMBER).toString().equals(mPhoneNumber)) {
                            mIvAvatar.setImageBitmap(bitmap);
                        } else {
                            mIvAvatar.setImageDrawable(mDefAvatarGrey);
                        }
                    } else {
                        // If no photo was found, the row shows the default avatar.
                        mIvAvatar.setImageDrawable(mDefAvatarGrey);
                    }
                }
            });
        }
    }
    //endregion
}
