/*
 * Edits a single exception entry made of a title, phone number, type and record/no-record action,
 * and saves it through the content provider. Data enters through one of two changeData overloads,
 * one loading by id and one taking raw values; when the form view does not exist yet, a flag
 * defers filling until onActivityCreated. fillViewData pushes mExcItem into the views, isChange
 * compares the views with it, and saveData writes an update or an insert before reporting the
 * outcome to the host. The form is inflated in onCreateView but installed into the
 * ProgressFragment container only in onActivityCreated. The host activity must implement
 * OnExpEditFragmentListener and be an AppCompatActivity.
 */
package com.PelvoVia.CallRecorder.Fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvoVia.CallRecorder.DataModel.CREHelper;
import com.PelvoVia.CallRecorder.DataModel.ExceptionItem;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Fragments.ProgressFragment;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.R;

public class ExceptionEditFragment extends ProgressFragment {
    /**
     * Argument keys; newInstance writes only the lock flag, and onAttach reads it back.
     */
    private static final String ARG_TYPE_EXCEPTION = "ARG_TYPE_EXCEPTION";
    private static final String ARG_ID_EXCEPTION = "ARG_ID_EXCEPTION";
    private static final String ARG_LOCK_EXCEPTION = "ARG_LOCK_EXCEPTION";

    /**
     * Spinner indices matching the order of the two labels built in fillViewData.
     */
    private static final int ACTION_POS_RECORD = 0;
    private static final int ACTION_POS_NO_RECORD = 1;

    private EditText etTitle;
    private EditText etPhoneNumber;
    private View mContentView;
    private Spinner spActions;
    private TextView tvActions;

    private OnExpEditFragmentListener mListener;
    private AppCompatActivity mActivity;
    /**
     * The item the form currently shows; each changeData call replaces it.
     */
    private ExceptionItem mExcItem = new ExceptionItem();
    /**
     * Set when changeData runs before the view exists; onActivityCreated consumes it once and
     * resets it.
     */
    private boolean mFillViewDataOnActivityCreated;
    /**
     * Id remembered for a deferred load; zero means fill straight from mExcItem rather than
     * querying again.
     */
    private int mIdExceptionChange;
    private boolean mLockEdit;
    private boolean mUpdHeadActBarOnActivityCreated = false;

    public ExceptionEditFragment() {
        // Required empty public constructor
    }

    public static ExceptionEditFragment newInstance(boolean lock) {
        ExceptionEditFragment fragment = new ExceptionEditFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_LOCK_EXCEPTION, lock);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears both title and subtitle; needs mActivity, so it only works after onAttach.
     */
    public void updateHeadActionBar() {
        ActionBar actionBar = mActivity.getSupportActionBar();
        actionBar.setTitle(null);
        actionBar.setSubtitle(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mContentView = inflater.inflate(R.layout.fragment_exception_edit, container, false);

        tvActions = (TextView) mContentView.findViewById(R.id.ee_tvAction);
        CVRApplication.setTypeFaceRegular(tvActions);

        etTitle = (EditText) mContentView.findViewById(R.id.ee_etTitle);
        CVRApplication.setTypeFaceRegular(etTitle);
        etPhoneNumber = (EditText) mContentView.findViewById(R.id.ee_etPhoneNumber);
        CVRApplication.setTypeFaceRegular(etPhoneNumber);
        spActions = (Spinner) mContentView.findViewById(R.id.ee_spAction);

        // Returns the ProgressFragment container; the inflated form is kept in mContentView until
        // setContentView installs it.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The form must be installed before the empty-text view is looked up and styled and the
        // content is shown.
        setContentView(mContentView);
        TextView tvEmpty = (TextView) getView().findViewById(android.R.id.empty);
        setEmptyText(R.string.msg_NoItemExcForDisplay);
        tvEmpty.setTextAppearance(mActivity, android.R.style.TextAppearance_Medium);
        CVRApplication.setTypeFace(tvEmpty);

        setContentShown(true);

        // The flag is cleared first so the deferred fill runs only once; a positive id reloads
        // from the provider, otherwise the item set by the value-based changeData is shown.
        if (mFillViewDataOnActivityCreated) {
            mFillViewDataOnActivityCreated = false;
            if (mIdExceptionChange > 0) {
                changeData(mActivity, mIdExceptionChange);
            } else {
                setContentEmpty(false);
                fillViewData();
            }
        }

        // Lets a caller ask, through setUp, for the action bar to be cleared once the activity
        // exists.
        if (mUpdHeadActBarOnActivityCreated)
            updateHeadActionBar();

        getArguments();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnExpEditFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnExpEditFragmentListener");
        }
        // Cached for the action bar, the spinner adapter and the toasts; the cast assumes an
        // AppCompatActivity host.
        mActivity = (AppCompatActivity) getActivity();
        if (getArguments() != null) {
            mLockEdit = getArguments().getBoolean(ARG_LOCK_EXCEPTION);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.exception_edit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // OK saves, while Cancel refills the views from mExcItem, dropping unsaved edits, before
        // telling the host.
        if (id == R.id.eemOk) {
            saveData();
            return true;
        } else if (id == R.id.eemCancel) {
            fillViewData();
            mListener.onCancel(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mLockEdit)
            mExcItem.getId();
    }

    @Override
    public void onStop() {
        if (mLockEdit) {
            mExcItem.getId();
        }
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Takes effect only if called before onActivityCreated runs.
     */
    public void setUp(boolean updHeadActBarOnActivityCreated) {
        mUpdHeadActBarOnActivityCreated = updHeadActBarOnActivityCreated;
    }

    /**
     * Loads the item by id; an id of zero or less, or no matching row, yields a new blank item,
     * and the cursor is closed in finally even if reading it throws.
     */
    public void changeData(AppCompatActivity activity, int idExceptionChange) {
        Cursor cursor = null;
        try {
            mExcItem.getId();

            boolean notFound = true;
            // Если открываем на редактирование существующие включение, то
            // сначала пытаемся получить данные по ID.
            if (idExceptionChange > 0) {
                cursor = DBContentProviderManager.Exceptions.getOfId(activity, idExceptionChange);
                if (cursor.moveToFirst()) {
                    mExcItem = new ExceptionItem(cursor);
                    notFound = false;
                }
            }
            // Если не удалось получить данность по ID, то создаем новую.
            if (notFound) {
                mExcItem = new ExceptionItem();
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Without an attached fragment and a view, the fill is deferred and the id kept so
        // onActivityCreated can repeat the load.
        if (!isAdded() || getView() == null) {
            mFillViewDataOnActivityCreated = true;
            mIdExceptionChange = idExceptionChange;
        } else {
            setContentEmpty(false);
            fillViewData();
        }
    }

    /**
     * Builds a fresh item from the given values; a type or action of zero or less leaves whatever
     * a new ExceptionItem holds.
     */
    public void changeData(String title, String phoneNumber, int type, int action) {
        mExcItem.getId();

        mExcItem = new ExceptionItem();
        mExcItem.setTitle(title);
        mExcItem.setPhoneNumber(phoneNumber);

        if (type > 0) {
            mExcItem.setType(type);
        }

        if (action > 0) {
            mExcItem.setAction(action);
        }

        if (!isAdded() || getView() == null) {
            mFillViewDataOnActivityCreated = true;
            // Zero makes onActivityCreated fill from this in-memory item instead of querying the
            // provider.
            mIdExceptionChange = 0;
        } else {
            setContentEmpty(false);
            fillViewData();
        }
    }

    private void fillViewData() {
        // The phone number field is shown for type 1 and hidden for type 2
        switch (mExcItem.getType()) {
            case 1:
                etPhoneNumber.setVisibility(View.VISIBLE);
                break;
            case 2:
                etPhoneNumber.setVisibility(View.GONE);
                break;
        }

        // Each fill installs a new adapter, so the spinner starts at position 0 and changes only
        // for a stored action of 1 or 2.
        if (etTitle != null) {
            etTitle.setText(mExcItem.getTitle());
        }
        if (etPhoneNumber != null) {
            etPhoneNumber.setText(mExcItem.getPhoneNumber());
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(mActivity,
                android.R.layout.simple_spinner_item, new CharSequence[]{
                getString(R.string.msg_ActionRecord),
                getString(R.string.msg_ActionNoRecord)});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spActions.setAdapter(adapter);
        spActions.setPrompt(getString(R.string.title_info_Action));
        // Stored action 1 maps to spinner position 1, action 2 to position 0
        switch (mExcItem.getAction()) {
            case 1:
                spActions.setSelection(ACTION_POS_NO_RECORD);
                break;
            case 2:
                spActions.setSelection(ACTION_POS_RECORD);
                break;
        }
    }

    /**
     * Narrows the stored long id to int for callers.
     */
    public int getIdException() {
        return (int) mExcItem.getId();
    }

    /**
     * Reports a change when the item has no positive id, when the raw title or phone text differs
     * from the item, or when the spinner disagrees with the stored action; for example, stored
     * action 1 with the spinner at 0 counts as changed. Action values other than 1 or 2 never
     * count.
     */
    public boolean isChange() {
        String title = etTitle.getText().toString();
        String phoneNumber = etPhoneNumber.getText().toString();

        boolean isAction = false;
        switch (mExcItem.getAction()) {
            case 1:
                if (spActions.getSelectedItemPosition() != ACTION_POS_NO_RECORD)
                    isAction = true;
                break;
            case 2:
                if (spActions.getSelectedItemPosition() != ACTION_POS_RECORD)
                    isAction = true;
                break;
        }

        boolean dataChange = false;
        if (mExcItem.getId() <= 0) {
            dataChange = true;
        }
        dataChange |= !title.equals(mExcItem.getTitle());
        dataChange |= !phoneNumber.equals(mExcItem.getPhoneNumber());
        dataChange |= isAction;

        return dataChange;
    }

    public boolean saveData() {
        // With no change, nothing is written and the host still receives onSaveData(false).
        boolean result = isChange();

        if (result) {
            String title = etTitle.getText().toString().trim();
            String phoneNumber = etPhoneNumber.getText().toString().trim();
            // A phone number that is empty after trimming blocks the save with a toast; an empty
            // title is accepted.
            if (!TextUtils.isEmpty(phoneNumber)) {
                mExcItem.setTitle(title);
                mExcItem.setPhoneNumber(phoneNumber);
                // Inverse of the mapping in fillViewData: position 0 stores action 2, position 1
                // stores action 1.
                switch (spActions.getSelectedItemPosition()) {
                    case ACTION_POS_RECORD:
                        mExcItem.setAction(2);
                        break;
                    case ACTION_POS_NO_RECORD:
                        mExcItem.setAction(1);
                        break;
                }

                // Сохранить
                ContentValues cv = CREHelper.createContentValues(mExcItem.getTitle(),
                        mExcItem.getPhoneNumber(), mExcItem.getType(), mExcItem.getAction());
                // A positive id means the row already exists and is updated; the toast appears
                // only if at least one row changed.
                if (mExcItem.getId() > 0) {
                    if (DBContentProviderManager.Exceptions.updateException(mActivity, cv, (int) mExcItem.getId()) > 0) {
                        Toast.makeText(mActivity, getString(R.string.msg_ChangeSave), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Uri uri = DBContentProviderManager.Exceptions.insertException(mActivity, cv);
                    if (uri != null) {
                        // A later save of this form updates the new row instead of inserting another.
                        mExcItem.setId(ContentUris.parseId(uri));
                        Toast.makeText(mActivity, getString(R.string.msg_ChangeSave), Toast.LENGTH_SHORT).show();
                    }
                }
                // Set to true even when the update affects no rows or the insert returns null.
                result = true;
            } else {
                Toast.makeText(getActivity(), R.string.msg_ExceptionPhoneNumberEmpty, Toast.LENGTH_SHORT).show();
                result = false;
            }
        }
        // Called on every path, so the host learns the outcome of each save attempt.
        mListener.onSaveData(result);
        return result;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated to
     * the activity and potentially other fragments contained in that activity.
     */
    public interface OnExpEditFragmentListener {
        void onCancel(MenuItem item);
        void onSaveData(boolean saved);
    }

}
