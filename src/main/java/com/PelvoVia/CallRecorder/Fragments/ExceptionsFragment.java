package com.PelvoVia.CallRecorder.Fragments;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.PelvoVia.CallRecorder.Activity.ExceptionEditActivity;
import com.PelvoVia.CallRecorder.Adapter.ExceptionsAdapter;
import com.PelvoVia.CallRecorder.Loaders.ExceptionsLoader;
import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Utils.ThemeManager;
import com.PelvoVia.R;

import java.util.ArrayList;

/**
 * The exceptions list of the main screen, grouped by type: a tap opens one for editing, a tap on
 * the avatar selects it for deletion.
 */
public class ExceptionsFragment extends Fragment implements ExceptionsAdapter.OnExceptionsAdapterListener,
        ExpandableListView.OnChildClickListener, ActionMode.Callback {

    public static final String TAG = "exceptions";

    private ExpandableListView mElv;
    private ExceptionsAdapter mAdapter;
    private ActionMode mActionMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_exceptions, container, false);
        mElv = (ExpandableListView) view.findViewById(R.id.exc_elvData);
        mElv.setEmptyView(view.findViewById(android.R.id.empty));
        MainActivity activity = (MainActivity) getActivity();
        mAdapter = new ExceptionsAdapter(null, activity, ThemeManager.getUsingThemeId(activity.getSettings(), activity));
        mAdapter.setColGroup("Type");
        mAdapter.setColSort("Title");
        mAdapter.setOnExceptionsAdapterListener(this);
        mElv.setAdapter(mAdapter);
        mElv.setOnChildClickListener(this);
        updateData();
        return view;
    }

    @Override
    public void onDestroyView() {
        if (mActionMode != null) mActionMode.finish();
        mAdapter.changeCursor(null);
        super.onDestroyView();
    }

    /** Reads the exceptions again, keeping the selection of those still there. */
    public void updateData() {
        if (mAdapter == null) return;
        Cursor groups = new ExceptionsLoader(getActivity(), false, null, "Type").loadInBackground();
        mAdapter.changeCursor(groups);
        for (int i = 0; i < mAdapter.getGroupCount(); i++) mElv.expandGroup(i);
        mAdapter.checkSelectedList();
        OnCheck(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.exceptions_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.excm_Add) {
            ExceptionEditActivity.startActivityNewException(getActivity(), "", "", 1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        ExceptionEditActivity.startActivityEditException(getActivity(), (int) id);
        return true;
    }

    @Override
    public void OnCheck(View view) {
        if (mAdapter.getCountSelected() == 0) {
            if (mActionMode != null) mActionMode.finish();
        } else if (mActionMode == null) mActionMode = getActivity().startActionMode(this);
        else mActionMode.invalidate();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.exceptions_cntx_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        mode.setTitle(String.valueOf(mAdapter.getCountSelected()));
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.exccm_CheckAll:
                mAdapter.selectAll(true);
                mode.invalidate();
                return true;
            case R.id.exccm_Delete:
                int deleted = 0;
                for (int id : new ArrayList<>(mAdapter.getSelectedListId()))
                    if (DBContentProviderManager.Exceptions.deleteException(getActivity(), id) > 0) deleted++;
                Toast.makeText(getActivity(), deleted > 0 ? R.string.msg_ExceptionDel : R.string.msg_ExceptionDelErr,
                        Toast.LENGTH_SHORT).show();
                mAdapter.clearSelectedList(false);
                updateData();
                return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        mAdapter.clearSelectedList(true);
    }
}
