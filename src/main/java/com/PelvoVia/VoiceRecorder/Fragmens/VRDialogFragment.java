/*
 * Shows one of four confirmation or choice dialogs for voice records and applies the user's
 * answer: sort order, grouping column, deleting records, or adding and editing a time mark. A
 * static show method packs the dialog type and ids into the fragment arguments. onCreateDialog
 * reads them back and passes one AlertDialog.Builder to the matching build method. Each build
 * method attaches button listeners that write to the activity's settings or to
 * DBContentProviderManager, then call back into MainActivity so its record lists refresh. Cloud
 * sync work is started through WorkerUtils when active cloud accounts or cloud copies are
 * involved.
 */
package com.PelvoVia.VoiceRecorder.Fragmens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.General.Utils.WorkerUtils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.DataModel.VRCCHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * Dialog fragment whose whole configuration travels in its arguments bundle, so onCreateDialog can
 * rebuild the same dialog whenever the framework calls it again.
 */
public class VRDialogFragment extends DialogFragment {
    /**
     * Host activity, set in onCreateDialog; every build method and every button listener relies on
     * it being assigned before they run.
     */
    MainActivity mActivity;

    /**
     * Selected row in the sort or group list; both dialogs share this field, and it stays 0 when
     * the stored column matches no known key.
     */
    int mIndxSort = 0;
    /**
     * Type read from the arguments; -1 only until onCreateDialog runs.
     */
    int mDialogType = -1;
    /**
     * Chosen delete option, 0 by default, which selects the device-and-cloud path even when no
     * option list is shown.
     */
    int mIndxDel = 0;

    /**
     * Values accepted in ARG_DIALOG_TYPE; onCreateDialog builds only these four, and any other
     * value gives an empty builder.
     */
    public class DialogType {
        public static final int DELETE = 1;
        public static final int SORT = 3;
        public static final int GROUP = 4;
        public static final int EDIT_MARK = 5;
    }

    /**
     * Bundle keys shared by showDialog, which writes them, and onCreateDialog, which reads them.
     */
    public static final String ARG_ID = "ARG_ID";
    public static final String ARG_IDS = "ARG_IDS";
    public static final String ARG_DIALOG_TYPE = "ARG_DIALOG_TYPE";
    public static final String ARG_ID_MARK = "ARG_ID_MARK";
    public static final String ARG_TIME_MARK = "ARG_TIME_MARK";

    /**
     * Every public entry point funnels here and fills all five keys, passing -1 or null for the
     * ones its dialog type does not use.
     */
    private static void showDialog(MainActivity activity, int typeDialog, ArrayList<Integer> ids, int idVR, int idMark, int timeMark) {
        VRDialogFragment alertDialogFragment = new VRDialogFragment();
        Bundle arg = new Bundle();
        arg.putInt(ARG_DIALOG_TYPE, typeDialog);
        arg.putIntegerArrayList(ARG_IDS, ids);
        arg.putInt(ARG_ID, idVR);
        arg.putInt(ARG_ID_MARK, idMark);
        arg.putInt(ARG_TIME_MARK, timeMark);
        alertDialogFragment.setArguments(arg);
        // The fragment is added under the tag "dialog" with the activity's framework
        // FragmentManager, which matches the android.app.DialogFragment base class.
        alertDialogFragment.show(activity.getFragmentManager(), "dialog");
    }

    /**
     * Sort and group need no ids, since they read and write the activity's voice record settings
     * directly.
     */
    public static void showDialogSort(MainActivity activity) {
        showDialog(activity, DialogType.SORT, null, -1, -1, -1);
    }

    public static void showDialogGroup(MainActivity activity) {
        showDialog(activity, DialogType.GROUP, null, -1, -1, -1);
    }

    /**
     * An idMark of 0 or below makes buildDialogEditMark create a new mark instead of editing an
     * existing one.
     */
    public static void showDialogEditMark(MainActivity activity, int idVR, int idMark, int timeMark) {
        showDialog(activity, DialogType.EDIT_MARK, null, idVR, idMark, timeMark);
    }

    /**
     * ids must not be null, because buildDialogDelete calls ids.size() on it.
     */
    public static void showDialogDelete(MainActivity activity, ArrayList<Integer> ids) {
        showDialog(activity, DialogType.DELETE, ids, -1, -1, -1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The type is kept in a field, while the ids and mark values stay local and reach the
        // build methods only as parameters.
        mDialogType = getArguments().getInt(ARG_DIALOG_TYPE);
        ArrayList<Integer> ids = getArguments().getIntegerArrayList(ARG_IDS);
        int idVR = getArguments().getInt(ARG_ID);
        int idMark = getArguments().getInt(ARG_ID_MARK);
        int timeMark = getArguments().getInt(ARG_TIME_MARK);

        // The cast assumes the host is always MainActivity, as every show method requires.
        mActivity = (MainActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        switch (mDialogType) {
            case DialogType.DELETE:
                buildDialogDelete(builder, ids);
                break;
            case DialogType.SORT:
                buildDialogSort(builder);
                break;
            case DialogType.GROUP:
                buildDialogGroup(builder);
                break;
            case DialogType.EDIT_MARK:
                buildDialogEditMark(builder, idVR, idMark, timeMark);
                break;
        }
        return builder.create();
    }

    /**
     * Builds a single-choice list that applies its pick at once, with no confirm button.
     */
    private void buildDialogGroup(AlertDialog.Builder builder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder.setIcon(R.drawable.ic_group_light_blue_24dp);
        builder.setTitle(getString(R.string.dialog_title_Group));

        // Only one grouping option exists, so the preselected index is always 0 here.
        CharSequence[] items = {getString(R.string.pref_GroupDate),};
        String keyGroupDate = "DateTimeRec";
        String titleGroupCol = mActivity.getSettings().getVoiceRecord().getGroupCol();
        if (titleGroupCol.trim().equals(keyGroupDate))
            mIndxSort = 0;

        // Tapping the row saves the matching key, closes the dialog, and asks the activity to
        // reload its record fragments.
        builder.setSingleChoiceItems(items, mIndxSort, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String[] keys = {
                        keyGroupDate,
                };
                mActivity.getSettings().getVoiceRecord().setGroupCol(keys[item]);
                dialog.cancel();
                mActivity.notifyVRFragmentsDataChanged(true);
            }
        });
    }

    /**
     * Builds a column list plus two buttons; picking a row only remembers the index, and the
     * ascending or descending button commits both column and direction.
     */
    private void buildDialogSort(AlertDialog.Builder builder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder.setIcon(R.drawable.ic_sorting_light_blue_24px);
        builder.setTitle(getString(R.string.dialog_title_Sort));

        CharSequence[] items = {
                getString(R.string.pref_SortDate),
                getString(R.string.pref_SortName),
                getString(R.string.pref_SortDuration),
                getString(R.string.pref_SortFileSize)
        };
        // These keys line up by index with the items array and with the keys arrays in both button
        // listeners, so the three must stay in the same order.
        String keyDateSort = "DateTimeRec";
        String keyNameSort = "Label";
        String keyDurationSort = "DurationRec";
        String keyFileSizeSort = "FileSize";

        String titleSortCol = mActivity.getSettings().getVoiceRecord().getSortCol();

        // Preselects the stored column; for example a stored " Label " trims to "Label" and
        // selects index 1, and an unknown value leaves index 0, the date column.
        if (titleSortCol.trim().equals(keyDateSort))
            mIndxSort = 0;
        else if (titleSortCol.trim().equals(keyNameSort))
            mIndxSort = 1;
        else if (titleSortCol.trim().equals(keyDurationSort))
            mIndxSort = 2;
        else if (titleSortCol.trim().equals(keyFileSizeSort))
            mIndxSort = 3;

        // Updates the shared index without closing, so the user can still choose a direction.
        builder.setSingleChoiceItems(items, mIndxSort, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                mIndxSort = item;
            }
        });
        // The ascending button stores the column at mIndxSort together with the ascending
        // sort-type string resource.
        builder.setPositiveButton(getString(R.string.pref_SortAsc_t), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String[] keys = {
                        keyDateSort,
                        keyNameSort,
                        keyDurationSort,
                        keyFileSizeSort
                };

                // If nothing was tapped, mIndxSort still holds the preselected index, so the
                // current column is written again.
                mActivity.getSettings().getVoiceRecord().setSortCol(keys[mIndxSort]);
                mActivity.getSettings().getVoiceRecord().setSortType(getString(R.string.pref_SortAsc_k));

                dialog.cancel();
                mActivity.notifyVRFragmentsDataChanged(true);
            }
        });
        // The neutral button is used as the second commit action and writes the descending
        // sort-type string instead.
        builder.setNeutralButton(getString(R.string.pref_SortDesc_t), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String[] keys = {
                        keyDateSort,
                        keyNameSort,
                        keyDurationSort,
                        keyFileSizeSort
                };

                mActivity.getSettings().getVoiceRecord().setSortCol(keys[mIndxSort]);
                mActivity.getSettings().getVoiceRecord().setSortType(getString(R.string.pref_SortDesc_k));

                dialog.cancel();
                mActivity.notifyVRFragmentsDataChanged(true);
            }
        });
    }

    /**
     * Builds the confirmation text from the selected records, checks where their cloud copies sit
     * to decide whether to offer a choice of delete scope, and on confirm removes files, database
     * rows and cloud sync flags to match the chosen scope.
     */
    private void buildDialogDelete(AlertDialog.Builder builder, final ArrayList<Integer> ids) {
        //region Fill data
        Cursor cursorCloudAccs = DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(mActivity, 1);
        // The value read from the active-cloud-accounts cursor decides whether any cloud handling
        // is done at all.
        int countCloudAccs = CursorHelper.getInt(cursorCloudAccs, "_id", true, true);

        // A positive value counts as active accounts; when false, the location query is skipped,
        // and delete works on the device only.
        boolean isAccsActive = countCloudAccs > 0;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder.setIcon(R.drawable.ic_delete_light_blue_24px);

        builder.setTitle(getString(R.string.dialog_title_Remove));
        // Message stays empty if one id was passed but no row was found for it.
        String msg = "";
        Cursor cursor = null;
        try {
            cursor = DBContentProviderManager.VoiceRecords.getOfIds(mActivity, ids);
            // With one id the record's label is shown; with several, only their count is shown.
            if (ids.size() == 1 && cursor.moveToFirst()) {
                String vrName = VRCHelper.getLabel(cursor);
                msg = String.format(getString(R.string.msg_RecOneDelete), vrName);
            }

            if (ids.size() > 1) {
                msg = String.format(getString(R.string.msg_DelSelectedRec), String.valueOf(ids.size()));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Flags collected from the grouped FileLocationReal values of the selected records; they
        // stay false when no cloud account is active.
        boolean deviceEx = false, deviceExDif = false, onlyCloud = false;
        if (isAccsActive) {
            cursor = null;
            try {
                // Rows are grouped by FileLocationReal for all selected records, so one row per
                // distinct value comes back.
                cursor = DBContentProviderManager.VoiceRecordsDataCloud.getDataCountGrFileLocation(mActivity, Utils.genSectionIn("Fk_id_record", ids));
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Values other than 0, 1 and 2 set no flag.
                        switch (CursorHelper.getInt(cursor, "FileLocationReal")) {
                            case 0:
                                deviceEx = true;
                                break;
                            case 1:
                                deviceExDif = true;
                                break;
                            case 2:
                                onlyCloud = true;
                                break;
                        }
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }


        // The scope choice appears only when some record has FileLocationReal 2, or when values 0
        // and 1 both occur; otherwise a plain message is shown, and mIndxDel stays 0.
        if (!onlyCloud && !(deviceEx && deviceExDif))
            builder.setMessage(msg);
        else {
            //region Init Delete Params
            builder.setTitle(msg);
            // An AlertDialog shows either a message or a list of items, so the message moved to
            // the title above; options 0, 1 and 2 map to mIndxDel.
            builder.setSingleChoiceItems(
                    new CharSequence[]{
                            getString(R.string.dialog_msg_DelRecFromDeviceAndCloud),
                            getString(R.string.dialog_msg_DelRecFromDevice),
                            getString(R.string.dialog_msg_DelRecFromCloud)
                    }, 0, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            mIndxDel = item;
                        }
                    });
            //endregion
        }
        //endregion


        final boolean enabledCloud = isAccsActive;
        // Since the option list only exists when cloud accounts are active, enabledCloud is always
        // true whenever mIndxDel is 1 or 2.
        builder.setPositiveButton(getString(R.string.btn_label_Delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Playback is stopped before the files it may be reading are deleted.
                mActivity.stopPlay();

                Cursor cursor = null, cursorRecordsGDrive = null;
                try {
                    cursor = DBContentProviderManager.VoiceRecords.getOfIds(mActivity, ids);
                    ArrayList<Integer> idList = new ArrayList<>();
                    ArrayList<Integer> deviceOnlyList = new ArrayList<>();
                    String message = "";
                    Boolean favorites = false;
                    int countDeleted = 0;

                    // Options 0 and 1 both delete local files and mark cloud rows; option 0 also
                    // flags the rows for a forced sync action.
                    if (mIndxDel == 0 || mIndxDel == 1) {
                        // Удаляем с устройства (при mIndxDel == 0 и из облака)
                        while (cursor.moveToNext()) {
                            // Favorite records are skipped and only raise the favorites flag, so
                            // idList holds only records whose files were deleted.
                            if (VRCHelper.getFavorite(cursor) == 0) {
                                String fName = VRCHelper.getPathFile(cursor);
                                File file = new File(fName);
                                file.delete();
                                idList.add(VRCHelper.getId(cursor));
                            } else
                                favorites = true;
                        }

                        // With cloud active, only records whose cloud row has FileLocationReal 0
                        // lose their VoiceRecords row; the others keep it so their cloud copy
                        // stays listed.
                        if (enabledCloud) {
                            // For example, idList [4, 7] gives the IN section from
                            // Utils.genSectionIn for Fk_id_record, followed by "and
                            // FileLocationReal = 0".
                            String selectionGDrive = String.format("%s and %s = %s", Utils.genSectionIn("Fk_id_record", idList), "FileLocationReal", 0);
                            try {
                                cursorRecordsGDrive = DBContentProviderManager.VoiceRecordsDataCloud.getData(mActivity, new String[]{"Fk_id_record"}, selectionGDrive, null, null);
                                if (cursorRecordsGDrive != null) {
                                    while (cursorRecordsGDrive.moveToNext()) {
                                        deviceOnlyList.add(CursorHelper.getInt(cursorRecordsGDrive, "Fk_id_record"));
                                    }
                                }
                            } finally {
                                if (cursorRecordsGDrive != null)
                                    cursorRecordsGDrive.close();
                            }
                        } else {
                            // Without cloud accounts every non-favorite record found is removed
                            // from VoiceRecords.
                            deviceOnlyList = idList;
                        }

                        // The returned row count starts the total used for the result toast.
                        String sectionDeleteVR = Utils.genSectionIn("_id", deviceOnlyList);
                        countDeleted = DBContentProviderManager.VoiceRecords.deleteRecord(mActivity, sectionDeleteVR, null);


                        // All non-favorite records get FileLocationReal 1 on their cloud rows, and
                        // the rows updated are added to countDeleted.
                        if (enabledCloud) {
                            ContentValues values = new ContentValues();

                            ContentValuesHelper.setInt(values, "FileLocationReal", 1);
                            // Sync action 2 with forced sync is set only for option 0, so option 1
                            // changes the location without asking the cloud copy to be acted on.
                            if (mIndxDel == 0) {
                                ContentValuesHelper.setInt(values, "ActionSync", 2);
                                ContentValuesHelper.setInt(values, "ForcedSync", 1);
                            }
                            String sectionDeleteVRCloud = Utils.genSectionIn("Fk_id_record", idList);
                            countDeleted += DBContentProviderManager.VoiceRecordsDataCloud.update(mActivity, values, sectionDeleteVRCloud, null);
                        }
                    } else if (enabledCloud && mIndxDel == 2) {
                        // Option 2 deletes no files and no VoiceRecords rows; it only selects the
                        // non-favorite records among ids.
                        String selectionGDrive = String.format("%s and %s != 1", Utils.genSectionIn("_id", ids), "Favorite");
                        try {
                            cursorRecordsGDrive = DBContentProviderManager.VoiceRecords.getData(mActivity, new String[]{"_id"}, selectionGDrive, null, null);
                            if (cursorRecordsGDrive != null) {
                                // If fewer rows than ids come back, some selected records are
                                // favorites; a null cursor is treated the same way.
                                favorites = ids.size() != cursorRecordsGDrive.getCount();
                                while (cursorRecordsGDrive.moveToNext()) {
                                    idList.add(VRCHelper.getId(cursorRecordsGDrive));
                                }
                            } else {
                                favorites = true;
                            }
                        } finally {
                            if (cursorRecordsGDrive != null)
                                cursorRecordsGDrive.close();
                        }

                        ContentValues values = new ContentValues();
                        ContentValuesHelper.setInt(values, "ActionSync", 2);
                        ContentValuesHelper.setInt(values, "ForcedSync", 1);

                        // Only cloud rows whose FileLocationReal is not 0 are flagged for sync
                        // action 2 with forced sync, and countDeleted is the number of rows
                        // updated.
                        String selection = String.format("%s and %s != %s", Utils.genSectionIn("Fk_id_record", idList), "FileLocationReal", 0);
                        countDeleted = DBContentProviderManager.VoiceRecordsDataCloud.update(mActivity, values, selection, null);
                    }


                    // The refresh runs after all database changes, so the lists reload with the
                    // final state.
                    mActivity.notifyVRFragmentsDataChanged(false);

                    int toastDuration = Toast.LENGTH_SHORT;
                    String msgDelayedSync = "";
                    // Sync is deferred with a note when cloud is active, the scope is not
                    // device-only, and the device is offline; in every other case manual sync work
                    // is requested, including when no cloud account is active.
                    if (enabledCloud && mIndxDel != 1 && !Utils.isDeviceOnline(mActivity)) {
                        msgDelayedSync = getString(R.string.msg_StartSyncAfterConnectInternet);
                    } else {
                        WorkerUtils.INSTANCE.checkAndRunActionManualAllSyncGoogleDriveWork(mActivity, true);
                    }


                    // For a single deletion the label comes from the first row of the records
                    // queried for ids.
                    if (countDeleted == 1) {
                        cursor.moveToFirst();
                        message = getString(R.string.msg_RecOneDeleted, VRCHelper.getLabel(cursor));
                        message = message + " " + msgDelayedSync;

                    } else if (countDeleted > 1) {
                        message = getString(R.string.msg_RecDeleted, countDeleted);
                        message = message + " " + msgDelayedSync;
                    } else if (countDeleted == 0 & favorites) {
                        // Favorites are the only cause reported when nothing was deleted, and that
                        // toast is shown longer.
                        message = getString(R.string.msg_ErrDeleteOneRecFavorite);
                        toastDuration = Toast.LENGTH_LONG;
                    } else if (cursor.getCount() > 1 & favorites) {
                        message = getString(R.string.msg_ErrDeleteRecordsFavorite);
                        toastDuration = Toast.LENGTH_LONG;
                    }

                    // A toast is shown after every confirm; its text stays empty when no branch
                    // above matched.
                    Toast.makeText(mActivity, message, toastDuration).show();

                } finally {
                    if (cursor != null)
                        cursor.close();
                }

                // Runs after the cursor is closed, once the delete work is finished.
                mActivity.showInterstitialAd();
            }
        });

        // Cancel does nothing beyond closing the dialog, leaving files, rows and settings
        // unchanged.
        builder.setNegativeButton(getString(R.string.btn_label_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
    }

    /**
     * Builds a comment editor titled with the mark time; confirm inserts or updates the comment,
     * refreshes the marks, and starts cloud sync when the record has cloud copies.
     */
    private void buildDialogEditMark(AlertDialog.Builder builder, final int idVoiceRecord, final int idMark, int timeMark) {
        // Both 0 and -1 count as new, so any non-positive id creates a mark instead of updating
        // one.
        final boolean isNewMark = idMark <= 0;
        String timeStr = "";

        final EditText etCommentMark;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View editMarkView = inflater.inflate(R.layout.layout_edit_mark, null);

        etCommentMark = (EditText) editMarkView.findViewById(R.id.em_etCommentMark);

        // From Lollipop on, a minimum width of 300dp, converted to pixels, is set on the view;
        // older versions show an icon instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            editMarkView.setMinimumWidth(Utils.convertDpToPixel(300.0F, mActivity));

        if (isNewMark) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                builder.setIcon(R.drawable.ic_new_mark_light_blue_24dp);

            // A time of 0 or below leaves the title time empty, so the default string is used
            // below.
            if (timeMark > 0) {
                timeStr = Utils.convertTimeUnixToNormal(timeMark);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                builder.setIcon(R.drawable.ic_marks_light_blue_24dp);

            Cursor cursor = null;
            try {
                // Existing marks preload both the comment text and the stored time from the
                // comments table; a missing row leaves the editor blank.
                cursor = DBContentProviderManager.VoiceRecordsComments.getOfId(mActivity, idMark);
                if (cursor.moveToFirst()) {
                    etCommentMark.setText(VRCCHelper.getComment(cursor));

                    // The stored time goes through convertTimeDbMsToNormal, while a new mark's
                    // time goes through convertTimeUnixToNormal.
                    String timeMarkDB = VRCCHelper.getTimeMark(cursor);
                    if (!TextUtils.isEmpty(timeMarkDB))
                        timeStr = Utils.convertTimeDbMsToNormal(timeMarkDB);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

        }
        // Gives the title a default time whenever neither path produced one.
        if (TextUtils.isEmpty(timeStr))
            timeStr = getString(R.string.msg_timeDefForView);

        // Title is the mark label followed by a space and the time, for example the label then the
        // default time string for a new mark at time 0.
        builder.setTitle(String.format("%s %s", getString(R.string.dialog_title_Mark), timeStr))
                .setView(editMarkView)
                .setPositiveButton(R.string.btn_label_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // New marks store the record id, time and comment, while edits build
                        // values with -1 for record and time and update by idMark.
                        if (isNewMark) {
                            ContentValues cv = VRCCHelper.createContentValues(idVoiceRecord, timeMark, etCommentMark.getText().toString());
                            DBContentProviderManager.VoiceRecordsComments.insert(mActivity, cv);
                        } else {
                            ContentValues cv = VRCCHelper.createContentValues(-1, -1, etCommentMark.getText().toString());
                            DBContentProviderManager.VoiceRecordsComments.update(mActivity, cv, idMark);
                        }

                        // Both the record list children and the activity's mark view are refreshed
                        // after the write.
                        mActivity.notifyVRFragmentsDataChildSetChanged(true, false);
                        mActivity.updateVRMarks();
                        // Hiding the keyboard depends on a focused view existing; any exception
                        // here is only logged, so the save above still stands.
                        try {
                            AlertDialog alertDialog = (AlertDialog) dialog;
                            InputMethodManager keyboard = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            keyboard.hideSoftInputFromWindow(alertDialog.getCurrentFocus().getWindowToken(), 0);
                            mActivity.getCurrentFocus().clearFocus();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Records that are also stored in the cloud need a sync after the mark changes
                        Cursor cursorCloudRecords = DBContentProviderManager.VoiceRecordsDataCloud.getData(mActivity, new String[]{"_id"}, String.format("%s = %s and %s != %s", "Fk_id_record", idVoiceRecord, "FileLocationReal", 0), null, null);
                        // A positive value from the cloud-rows cursor means the record has at
                        // least one cloud row not at FileLocationReal 0.
                        int countCloudRecords = CursorHelper.getInt(cursorCloudRecords, "_id", true, true);

                        // Only then is auto sync requested, so device-only records never start
                        // cloud work.
                        if (countCloudRecords > 0) {
                            WorkerUtils.INSTANCE.checkAndRunActionAllAutoSyncGoogleDriveWork(mActivity, true);
                        }
                        // Closes the dialog only after the save, the refresh and the sync check
                        // have all run.
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.btn_label_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel hides the keyboard the same way, logging any failure, and saves
                        // nothing.
                        try {
                            AlertDialog alertDialog = (AlertDialog) dialog;
                            InputMethodManager keyboard = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            keyboard.hideSoftInputFromWindow(alertDialog.getCurrentFocus().getWindowToken(), 0);
                            mActivity.getCurrentFocus().clearFocus();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        dialog.cancel();
                    }
                });
    }
}
