package com.PelvoVia.VoiceRecorder.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Interface.IViewHolder;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VoiceRecordItem;
import com.PelvoVia.VoiceRecorder.Loaders.VoiceRecordsLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Voice records grouped by the mColGroup column (the day, value_1); each group's children come
 * from their own query filtered by the group value. Rows show the favourite star, the marks and
 * the cloud state; tapping a row's icon or a group's box selects records by id.
 */
public class VoiceRecordsAdapter extends CursorTreeAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final int mThemeId;

    private String mWhereFilter = "";
    private String mColGroup = "value_1";
    private String mColSort = "";
    private boolean mBusy = false;
    private final ArrayList<Integer> mSelectedIds = new ArrayList<>();
    private final HashMap<Integer, Integer> mId_Group = new HashMap<>();

    public interface OnVoiceRecordsAdapterListener {
        void OnCheck(View view);
    }

    private OnVoiceRecordsAdapterListener mListener;

    public VoiceRecordsAdapter(Cursor c, Context context, int themeId) {
        super(c, context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mThemeId = themeId;
    }

    public void setOnVoiceRecordsAdapterListener(OnVoiceRecordsAdapterListener listener) {
        mListener = listener;
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        String groupValue = groupCursor.getString(groupCursor.getColumnIndex(mColGroup));
        String where = mColGroup + " = ?";
        if (!TextUtils.isEmpty(mWhereFilter))
            where = mWhereFilter + " and " + where;
        Cursor cursor = new VoiceRecordsLoader(mContext, true, where,
                new String[]{groupValue == null ? "" : groupValue}, mColSort).loadInBackground();
        // Every child id keeps its group position, for the group's selected count.
        while (cursor.moveToNext())
            mId_Group.put(VRCHelper.getId(cursor), groupCursor.getPosition());
        cursor.moveToPosition(-1);
        return cursor;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.layout_data_group_list, parent, false);
        ViewHolderGroup vh = new ViewHolderGroup();
        vh.tvListHeader = (TextView) view.findViewById(R.id.lgm_tvListHeader);
        CVRApplication.setTypeFaceRegular(vh.tvListHeader);
        vh.cbCheckedGroup = (CheckBox) view.findViewById(R.id.lgm_cbCheckGroup);
        view.setTag(vh);
        return view;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        ViewHolderGroup vh = (ViewHolderGroup) view.getTag();
        final int groupPosition = cursor.getPosition();
        int count = getChildrenCount(groupPosition);
        int selected = 0;
        for (Integer id : mSelectedIds)
            if (Integer.valueOf(groupPosition).equals(mId_Group.get(id)))
                selected++;

        String header = cursor.getString(cursor.getColumnIndex(mColGroup));
        // With a selection anywhere, each header shows "day (2/5)"; otherwise "day (5)".
        vh.tvListHeader.setText(getCountSelected() > 0 ? String.format("%s (%s/%s)", header, selected, count)
                : String.format("%s (%s)", header, count));
        vh.cbCheckedGroup.setChecked(count > 0 && selected == count);
        vh.cbCheckedGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean check = ((CheckBox) v).isChecked();
                Cursor children = getChildrenCursor(getGroup(groupPosition));
                try {
                    while (children.moveToNext()) {
                        Integer id = VRCHelper.getId(children);
                        mSelectedIds.remove(id);
                        if (check)
                            mSelectedIds.add(id);
                    }
                } finally {
                    children.close();
                }
                notifyDataSetChanged(false);
                if (mListener != null)
                    mListener.OnCheck(v);
            }
        });
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.layout_vr_item_list, parent, false);
        ViewHolderChild vh = new ViewHolderChild();
        vh.ivCheck = (ImageView) view.findViewById(R.id.vril_ivCheck);
        vh.tvLabel = (TextView) view.findViewById(R.id.vril_tvLabel);
        CVRApplication.setTypeFace(vh.tvLabel);
        vh.tvInfo = (TextView) view.findViewById(R.id.vril_tvInfo);
        CVRApplication.setTypeFace(vh.tvInfo);
        vh.ivCloud = (ImageView) view.findViewById(R.id.vril_ivCloud);
        vh.ivFavorite = (ImageView) view.findViewById(R.id.vril_ivFavorite);
        view.setTag(vh);
        return view;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        ViewHolderChild vh = (ViewHolderChild) view.getTag();
        VoiceRecordItem item = new VoiceRecordItem(cursor);
        final Integer id = (int) item.getId();

        vh.tvLabel.setText(item.getLabel());
        String info = String.format("%s  %s", DateUtils.formatDateTime(context, item.getDate().getTime(),
                DateUtils.FORMAT_SHOW_TIME), item.getDuration());
        int marks = cursor.getInt(cursor.getColumnIndex("CountMarks"));
        if (marks > 0)
            info += "  " + context.getString(R.string.txt_VoiceRecordMarks, marks);
        if (!TextUtils.isEmpty(item.getComment()))
            info += "\n" + item.getComment();
        vh.tvInfo.setText(info);

        vh.ivFavorite.setVisibility(item.getFavorite() ? View.VISIBLE : View.GONE);
        vh.ivFavorite.setImageResource(item.getFavorite() ? R.drawable.ic_favorite_amber_16px : 0);

        // Sync in progress, a pending sync, cloud only, or on both; nothing for a record only here.
        int cloudIcon = 0;
        if (getInt(cursor, "SyncStatus") == 3)
            cloudIcon = mThemeId == 2 ? R.drawable.ic_cloud_sync_white_18dp : R.drawable.ic_cloud_sync_grey600_18dp;
        else if (getInt(cursor, "ActionSync") > 0 || getInt(cursor, "ForcedSync") > 0 || getInt(cursor, "IsChange") > 0)
            cloudIcon = mThemeId == 2 ? R.drawable.ic_cloud_sync_alert_white_18dp : R.drawable.ic_cloud_sync_alert_grey600_18dp;
        else if (getInt(cursor, "FileLocationReal") == 1)
            cloudIcon = mThemeId == 2 ? R.drawable.ic_cloud_white_18dp : R.drawable.ic_cloud_grey600_18dp;
        else if (getInt(cursor, "FileLocationReal") == 2)
            cloudIcon = mThemeId == 2 ? R.drawable.ic_cloud_and_offline_white_18dp : R.drawable.ic_cloud_and_offline_grey600_18dp;
        vh.ivCloud.setImageResource(cloudIcon);
        vh.ivCloud.setVisibility(cloudIcon == 0 ? View.GONE : View.VISIBLE);

        boolean checked = mSelectedIds.contains(id);
        vh.ivCheck.setImageResource(!checked ? R.drawable.ic_menu_record_red
                : mThemeId == 2 ? R.drawable.ic_check_circle_white_48dp : R.drawable.ic_check_circle_light_blue_700_48px);
        vh.ivCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSelectedIds.remove(id))
                    mSelectedIds.add(id);
                notifyDataSetChanged(false);
                if (mListener != null)
                    mListener.OnCheck(v);
            }
        });
    }

    /** A column the cursor lacks, or null, reads as 0. */
    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    /** Returns 0 when nothing is selected. */
    public int getIdFirstSelected() {
        return mSelectedIds.isEmpty() ? 0 : mSelectedIds.get(0);
    }

    public int getCountSelected() {
        return mSelectedIds.size();
    }

    /** The adapter's own list. */
    public ArrayList<Integer> getSelectedListId() {
        return mSelectedIds;
    }

    public void addSelectedListId(ArrayList<Integer> selectedIds) {
        if (selectedIds != null)
            mSelectedIds.addAll(selectedIds);
        notifyDataSetChanged(false);
    }

    public void clearSelectedList(boolean isNotify) {
        mSelectedIds.clear();
        if (isNotify)
            notifyDataSetChanged(false);
    }

    /** Keeps only the selected ids whose records still exist. */
    public void checkSelectedList() {
        Cursor cursor = DBContentProviderManager.VoiceRecords.getOfIds(mContext, new ArrayList<>(mSelectedIds));
        try {
            mSelectedIds.clear();
            while (cursor.moveToNext())
                mSelectedIds.add(VRCHelper.getId(cursor));
        } finally {
            cursor.close();
        }
    }

    /** Selects every record the current filter lists. */
    public void selectAll(boolean isNotify) {
        Cursor cursor = DBContentProviderManager.VoiceRecords.getRawData(mContext,
                TextUtils.isEmpty(mWhereFilter) ? null : mWhereFilter, null);
        try {
            mSelectedIds.clear();
            while (cursor.moveToNext())
                mSelectedIds.add(VRCHelper.getId(cursor));
        } finally {
            cursor.close();
        }
        if (isNotify)
            notifyDataSetChanged(false);
    }

    public void setBusy(boolean busy) {
        mBusy = busy;
    }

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

    public class ViewHolderGroup implements IViewHolder {
        public TextView tvListHeader;
        public CheckBox cbCheckedGroup;

        @Override
        public TypeView getTypeView() {
            return TypeView.GROUP;
        }
    }

    public class ViewHolderChild implements IViewHolder {
        public ImageView ivCheck, ivCloud, ivFavorite;
        public TextView tvLabel, tvInfo;

        @Override
        public TypeView getTypeView() {
            return TypeView.ITEM;
        }
    }
}
