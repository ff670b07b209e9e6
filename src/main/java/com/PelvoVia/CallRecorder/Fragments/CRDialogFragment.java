/*
 * Shows the call-record dialogs of the main activity: delete records, dial a subscriber, choose
 * sort or grouping, switch the recorder off, and add or edit a time mark. Static show methods pack
 * the dialog type and the record, mark and time values into the fragment's argument bundle.
 * onCreateDialog reads them back and hands an AlertDialog.Builder to the matching build method.
 * Each build method reads settings and records through the activity and the content provider
 * manager, and its button listeners write changes back and ask the activity to refresh its
 * call-record views. The mIndxSort and mIndxDel fields carry the row picked in a list over to the
 * button listener of the same dialog.
 */
package com.PelvoVia.CallRecorder.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.PelvoVia.CallRecorder.DataModel.CRCCHelper;
import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.General.Utils.WorkerUtils;
import com.PelvoVia.R;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CRDialogFragment extends DialogFragment {

    private Logger log = LoggerFactory.getLogger("CRDialogFragment");

    /**
     * Codes stored under ARG_DIALOG_TYPE. onCreateDialog switches on them, and a code with no case
     * there yields a dialog with no title, message or buttons.
     */
    public class DialogType {
        public final static int DELETE = 1;
        public final static int CALL_SUBSC = 2;
        public final static int SORT = 3;
        public final static int GROUP = 4;
        public final static int DISABLED_CALL_RECORDER = 5;
        public final static int EDIT_MARK = 6;
    }

    /**
     * Bundle keys that showDialog writes and onCreateDialog reads back, so every value a dialog
     * needs travels in the fragment arguments.
     */
    public final static String ARG_DIALOG_TYPE = "ARG_DIALOG_TYPE";
    public final static String ARG_IDS = "ARG_IDS";
    public final static String ARG_ID = "ARG_ID";
    public final static String ARG_ID_MARK = "ARG_ID_MARK";
    public final static String ARG_TIME_MARK = "ARG_TIME_MARK";

    /**
     * Set from getActivity() in onCreateDialog, and used by every build method and listener for
     * settings, queries and refresh calls.
     */
    MainActivity mActivity;

    /**
     * Selected row of the sort dialog. It is preset from the saved sort column, changed on each
     * item click, and read by both sort buttons; an unknown saved column leaves it at its current
     * value.
     */
    int mIndxSort = 0;
    /**
     * Holds the type read from the arguments, and stays -1 until onCreateDialog runs.
     */
    int mDialogType = -1;

    /**
     * Creates a new fragment, stores all five values in its arguments and shows it under the tag
     * "dialog". Callers pass null or -1 for the values their dialog type does not read.
     */
    private static void showDialog(MainActivity activity, int dialogType, ArrayList<Integer> listIds, int id, int idMark, int timeMark){
        CRDialogFragment dlg = new CRDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DIALOG_TYPE, dialogType);
        args.putIntegerArrayList (ARG_IDS, listIds);
        args.putInt(ARG_ID, id);
        args.putInt(ARG_ID_MARK, idMark);
        args.putInt(ARG_TIME_MARK, timeMark);
        dlg.setArguments(args);
        dlg.show(activity.getSupportFragmentManager(), "dialog");

    }

    public static void showDialogSort(MainActivity activity){
        CRDialogFragment.showDialog(activity, DialogType.SORT, null, -1, -1, -1);
    }

    public static void showDialogGroup(MainActivity activity){
        CRDialogFragment.showDialog(activity, DialogType.GROUP, null, -1, -1, -1);
    }

    /**
     * idRecord travels as ARG_ID. An idMark of 0 or less makes buildDialogEditMark insert a new
     * mark instead of updating an existing one.
     */
    public static void showDialogEditMark(MainActivity activity, int idRecord, int idMark, int timeMark){
        CRDialogFragment.showDialog(activity, DialogType.EDIT_MARK, null, idRecord, idMark, timeMark);
    }

    /**
     * The id must be above 0 for the dialog to show a name and for its Yes button to dial.
     */
    public static void showDialogCallSubscriber(MainActivity activity, int id){
        CRDialogFragment.showDialog(activity, DialogType.CALL_SUBSC, null, id, -1, -1);
    }


    /**
     * buildDialogDelete calls size() on this list, so the delete dialog needs a non-null list.
     */
    public static void showDialogDelete(MainActivity activity, ArrayList<Integer> listIds){
        CRDialogFragment.showDialog(activity, DialogType.DELETE, listIds, -1, -1, -1);
    }

    public static void showDialogDisabledCallRecorder(MainActivity activity){
        CRDialogFragment.showDialog(activity, DialogType.DISABLED_CALL_RECORDER, null, -1, -1, -1);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * индекс выбраной строки в диалоговом окне удаления записей
     */
    int mIndxDel = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() returns null for a fragment that was created without setArguments, so
        // this fragment must be opened through showDialog.
        mDialogType = getArguments().getInt(ARG_DIALOG_TYPE);
        final ArrayList<Integer> listIds = getArguments().getIntegerArrayList(ARG_IDS);
        final int id = getArguments().getInt(ARG_ID);
        final int idMark = getArguments().getInt(ARG_ID_MARK);
        final int timeMark = getArguments().getInt(ARG_TIME_MARK);
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mActivity = (MainActivity) getActivity();

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

        switch (mDialogType) {
            case DialogType.DELETE:
                buildDialogDelete(adb, listIds);
                break;

            case DialogType.CALL_SUBSC:
                buildDialogCall(adb, id);
                break;

            case DialogType.SORT:
                buildDialogSort(adb);
                break;

            case DialogType.GROUP:
                buildDialogGroup(adb);
                break;
            case DialogType.DISABLED_CALL_RECORDER:
                buildDialogDisableCallRecorder(adb);
                break;
            case DialogType.EDIT_MARK:
                buildDialogEditMark(adb, id, idMark, timeMark);
                break;
        }

        // create() runs only after the chosen build method has filled the builder.
        return adb.create();
    }

    /**
     * Диалоговое окно группировки записей телефонных звонков
     */
    private void buildDialogGroup(AlertDialog.Builder adb) {
        // The icon is set only below Lollipop; on newer versions the dialog shows the title alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            adb.setIcon(R.drawable.ic_group_light_blue_24dp);
        }
        adb.setTitle(getString(R.string.dialog_title_Group));

            // Item order must match groupAr in the click listener: 0 date, 1 name, 2 phone.
            CharSequence[] items = {getString(R.string.pref_GroupDate),
                    getString(R.string.pref_GroupName),
                    getString(R.string.pref_GroupPhone)};

            // Maps the saved group column to a row. "NameSubscr" gives 1, "PhoneSubscr" gives 2,
            // and "DateTimeRec" or any other value keeps 0; trim() tolerates surrounding spaces.
            String group = mActivity.getSettings().getCallRecord().getGroupCol();
            int checkedItem = 0;
            if (!group.trim().equals("DateTimeRec")){
                if (group.trim().equals("NameSubscr")){
                    checkedItem = 1;
                }else if (group.trim().equals("PhoneSubscr")){
                    checkedItem = 2;
                }
            }

            // Picking a row saves it at once and closes the dialog, with no confirm button. For
            // example, tapping row 2 stores "PhoneSubscr".
            adb.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    String[] groupAr = {"DateTimeRec", "NameSubscr", "PhoneSubscr"};
                    mActivity.getSettings().getCallRecord().setGroupCol(groupAr[item]);
                    dialog.cancel();
                    // The refresh is skipped while the activity is scanning data, but the new
                    // setting is still saved.
                    if (!mActivity.isDataScanning()) {
                        mActivity.notifyCRFragmentsDataChanged(true);
                    }

                }
            });
    }

    /**
     * Диалоговое окно сортировки записей телефонных звонков
     */
    private void buildDialogSort(AlertDialog.Builder adb) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            adb.setIcon(R.drawable.ic_sorting_light_blue_24px);
        }
        adb.setTitle(getString(R.string.dialog_title_Sort));

        // Rows line up with the sort arrays in both buttons: 0 DateTimeRec, 1 NameSubscr, 2
        // PhoneSubscr, 3 DurationRec, 4 FileSize.
        CharSequence[] items = {getString(R.string.pref_SortDate),
                getString(R.string.pref_SortNameSubscr),
                getString(R.string.pref_SortPhone),
                getString(R.string.pref_SortDuration),
                getString(R.string.pref_SortFileSize)};

        // Preselects the row of the saved sort column; for example "DurationRec" sets mIndxSort to
        // 3.
        String sort = mActivity.getSettings().getCallRecord().getSortCol();
        if (sort.trim().equals("DateTimeRec")){
            mIndxSort = 0;
        }else if (sort.trim().equals("NameSubscr")){
            mIndxSort = 1;
        }else if (sort.trim().equals("PhoneSubscr")){
            mIndxSort = 2;
        }else if (sort.trim().equals("DurationRec")){
            mIndxSort = 3;
        }else if (sort.trim().equals("FileSize")){
            mIndxSort = 4;
        }

        // Item clicks only record the index. The column is saved when one of the direction buttons
        // is pressed.
        adb.setSingleChoiceItems(items, mIndxSort, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                mIndxSort = item;
            }
        });
        // The ascending and descending buttons differ only in the sort-type key they save. Both
        // write the column at mIndxSort, close the dialog, and refresh unless data is scanning.
        adb.setPositiveButton(getString(R.string.pref_SortAsc_t), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String[] sort = {"DateTimeRec",
                        "NameSubscr",
                        "PhoneSubscr",
                        "DurationRec",
                        "FileSize"};
                mActivity.getSettings().getCallRecord().setSortCol(sort[mIndxSort]);
                mActivity.getSettings().getCallRecord().setSortType(getString(R.string.pref_SortAsc_k));
                dialog.cancel();
                if (!mActivity.isDataScanning()) {
                    mActivity.notifyCRFragmentsDataChanged(true);
                }
            }
        });
        // The neutral button is used for descending, so the dialog offers two confirm buttons and
        // no cancel button.
        adb.setNeutralButton(getString(R.string.pref_SortDesc_t), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String[] sort = {"DateTimeRec",
                        "NameSubscr",
                        "PhoneSubscr",
                        "DurationRec",
                        "FileSize"};
                mActivity.getSettings().getCallRecord().setSortCol(sort[mIndxSort]);
                mActivity.getSettings().getCallRecord().setSortType(getString(R.string.pref_SortDesc_k));
                dialog.cancel();
                if (!mActivity.isDataScanning()) {
                    mActivity.notifyCRFragmentsDataChanged(true);
                }
            }
        });
    }

    private void buildDialogCall(AlertDialog.Builder adb, final int id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            adb.setIcon(R.drawable.ic_call_light_blue_24px);
        }
        adb.setTitle(getString(R.string.dialog_title_Call));

        // With an id of 0 or less no record is read, so the dialog shows only its title and Yes
        // does nothing.
        if (id > 0){
            Cursor cursor = null;
            try {
                // Read once to build the message; the Yes listener queries the record again when
                // it is clicked.
                cursor = DBContentProviderManager.CallRecords.getOfId(mActivity, id);

                String saveName = "";
                if (cursor.moveToFirst()) {
                    saveName = CRCHelper.getNameSubscr(cursor);
                    // When the stored name equals the localized Unknown text, ignoring case, the
                    // phone number is shown instead.
                    if (saveName.toUpperCase().equals(getString(R.string.txt_Unknown).toUpperCase())) {
                        saveName = CRCHelper.getPhoneSubscr(cursor);
                    }
                    // If the record is not found, no message is set.
                    adb.setMessage(String.format(getString(R.string.msg_CallSubscriber), saveName));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        adb.setPositiveButton(getString(R.string.btn_label_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (id > 0) {
                    // Passes the freshly queried cursor to the getPhoneSubscr overload with two
                    // extra flags. ACTION_DIAL opens the dialer with the number filled in and does
                    // not place the call.
                    String phone = CRCHelper.getPhoneSubscr(DBContentProviderManager.CallRecords.getOfId(mActivity, id), true, true);
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                    startActivity(intent);
                }
            }
        });
        // The empty listener just lets the button close the dialog.
        adb.setNegativeButton(getString(R.string.btn_label_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    private void buildDialogDelete(AlertDialog.Builder adb, final ArrayList<Integer> listIds) {

        boolean enabledCloud;
        // Cloud handling is on when the query for an active cloud account of type 1 returns an _id
        // above 0.
        enabledCloud = CursorHelper.getInt(DBContentProviderManager.AccountsCloud.getOfTypeCloudIsActive(mActivity, 1), "_id", true, true) > 0;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            adb.setIcon(R.drawable.ic_delete_light_blue_24px);
        }
        adb.setTitle(getString(R.string.dialog_title_Remove));

        Cursor cursor = null;
        String sMsg = "";
        try {
            // This cursor is used only to build the prompt text and is closed before the dialog is
            // shown.
            cursor = DBContentProviderManager.CallRecords.getOfIds(mActivity, listIds);
            // One id gives a message with the subscriber name or phone, and more ids give a count;
            // for example three ids put "3" into msg_DelSelectedRec. An empty list leaves sMsg
            // empty.
            if (listIds.size() == 1) {
                if (cursor.moveToFirst()) {
                    String saveName = CRCHelper.getNameSubscr(cursor);
                    if (saveName.toUpperCase().equals(getString(R.string.txt_Unknown).toUpperCase())) {
                        saveName = CRCHelper.getPhoneSubscr(cursor);
                    }
                    sMsg = String.format(getString(R.string.msg_RecOneDelete), saveName);
                }
            }

        if (listIds.size() > 1) {
            sMsg = String.format(getString(R.string.msg_DelSelectedRec), String.valueOf(listIds.size()));
        }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        boolean existCloudAndLocal = false;
        boolean existLocal = false;
        boolean existCloud = false;

        if (enabledCloud) {
            cursor = null;
            try {
                // Queries the cloud data of the selected records grouped by FileLocationReal. Each
                // location value found turns on one flag.
                cursor = DBContentProviderManager.CallRecordsDataCloud.getDataCountGrFileLocation(mActivity, Utils.genSectionIn("Fk_id_record", listIds));
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int fileLocation = CursorHelper.getInt(cursor, "FileLocationReal");
                        switch (fileLocation) {
                            //Файл существует на облаке и локально
                            case 2:
                                existCloudAndLocal = true;
                                break;
                            //Файл существует локально
                            case 0:
                                existLocal = true;
                                break;
                            //Файл существует на облаке
                            case 1:
                                existCloud = true;
                                break;
                        }
                    }
                }
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }

        log.trace(String.format("Значение existCloudAndLocal: %s", existCloudAndLocal));
        log.trace(String.format("Значение existLocal: %s", existLocal));
        log.trace(String.format("Значение existCloud: %s", existCloud));

        // The delete-mode list appears only when the selection has files both on the device and in
        // the cloud, either within one record or spread over several. Otherwise only the message
        // is shown, and mIndxDel keeps its starting value of 0.
        if (existCloudAndLocal || (existLocal && existCloud)){
            // The prompt moves into the title because an AlertDialog shows a list in place of the
            // message.
            adb.setTitle(sMsg);
            CharSequence[] items = new CharSequence[] {
                    getString(R.string.dialog_msg_DelRecFromDeviceAndCloud),
                    getString(R.string.dialog_msg_DelRecFromDevice),
                    getString(R.string.dialog_msg_DelRecFromCloud)
            };
            // Row 0 is preselected to match the starting mIndxDel of 0. The rows are: device and
            // cloud, device only, cloud only.
            adb.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    mIndxDel = item;
                    log.trace(String.format("Выбрали тип удаления: %s", mIndxDel));
                }
            });
        }else{
            adb.setMessage(sMsg);
        }

        adb.setPositiveButton(getString(R.string.btn_label_Delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Playback is stopped before any file is removed.
                mActivity.stopPlay();

                Cursor cursor = null;
                try {
                    // Queries the selected records again. The deletion loop walks this cursor, and
                    // the one-record toast text reuses it later.
                    cursor = DBContentProviderManager.CallRecords.getOfIds(mActivity, listIds);

                    boolean isErrorDelFavorite = false;
                    int result = 0;
                    ArrayList<Integer> idsDelSuccess = new ArrayList<>();
                    ArrayList<Integer> idsUpdSuccess = new ArrayList<>();
                    String where;
                    int toastTime = Toast.LENGTH_SHORT;

                    // Modes 0 and 1 delete local files. Favorite records are skipped and only set
                    // isErrorDelFavorite. Every other record has its file deleted and its id
                    // collected, whatever File.delete returns.
                    if (mIndxDel == 0 || mIndxDel == 1) {
                        while (cursor.moveToNext()) {
                            if (CRCHelper.getFavorite(cursor) == 0) {
                                File file = new File(CRCHelper.getPathFile(cursor));
                                file.delete();
                                idsDelSuccess.add(CRCHelper.getId(cursor));
                                log.trace(String.format("Удалили файл: %s", CRCHelper.getId(cursor)));
                            } else {
                                isErrorDelFavorite = true;
                            }
                        }
                        // With cloud on, only records whose cloud data still says local only
                        // (FileLocationReal 0) lose their database row. Records with a cloud copy
                        // keep the row, and their cloud data is updated below. Without cloud,
                        // every record whose file was deleted is removed.
                        if (enabledCloud){
                            where = String.format("%s and %s = %s", Utils.genSectionIn("Fk_id_record", idsDelSuccess),
                                    "FileLocationReal",
                                    0);
                            log.trace(String.format("Сформировали запрос: %s", where));
                            Cursor cursorCloud = null;
                            try {
                                cursorCloud = DBContentProviderManager.CallRecordsDataCloud.getData(mActivity, new String[] {"Fk_id_record"}, where, null, null);
                                if (cursorCloud != null) {
                                    while (cursorCloud.moveToNext()) {
                                        idsUpdSuccess.add(CursorHelper.getInt(cursorCloud, "Fk_id_record"));
                                    }
                                }
                            } finally {
                                if (cursorCloud != null) {
                                    cursorCloud.close();
                                }
                            }
                        } else {
                            // Both names now refer to the same list; it is not copied.
                            idsUpdSuccess = idsDelSuccess;
                        }
                        where = Utils.genSectionIn("_id", idsUpdSuccess);
                        // result starts as the number of deleted record rows.
                        result = DBContentProviderManager.CallRecords.deleteRecord(mActivity, where, null);
                        log.trace(String.format("Удалили записей локальных: %s", result));
                        if (enabledCloud){
                            ContentValues cv = new ContentValues();
                            // The cloud data of every record whose file was deleted gets
                            // FileLocationReal 1. In mode 0 it also gets ActionSync 2 and
                            // ForcedSync 1, which the trace log names NEED_DELETE_FILE_CLOUD.
                            // result becomes the deleted rows plus the updated rows.
                            ContentValuesHelper.setInt(cv, "FileLocationReal", 1);
                            if (mIndxDel == 0) {
                                ContentValuesHelper.setInt(cv, "ActionSync", 2);
                                ContentValuesHelper.setInt(cv, "ForcedSync", 1);
                                log.trace(String.format("Добавили действие NEED_DELETE_FILE_CLOUD"));
                            }
                            result += DBContentProviderManager.CallRecordsDataCloud.update(mActivity, cv, Utils.genSectionIn("Fk_id_record", idsDelSuccess), null);
                            log.trace(String.format("Обновили записей (количество удаленных + количество обновленных): %s, с идентификаторами: %s", result, idsDelSuccess));
                        }
                    } else if (enabledCloud && mIndxDel == 2) {
                        log.trace(String.format("Выбрали удалить только с облака"));
                        // избранные записи исключаются из запроса
                        where = String.format("%s and %s != %s", Utils.genSectionIn("_id", listIds), "Favorite", "1");
                        Cursor cursorIds = null;
                        try {
                            cursorIds = DBContentProviderManager.CallRecords.getData(mActivity, new String[]{"_id"}, where, null, null);
                            if (cursorIds != null) {
                                isErrorDelFavorite = listIds.size() != cursorIds.getCount();
                                while (cursorIds.moveToNext()) {
                                    idsDelSuccess.add(CRCHelper.getId(cursorIds));
                                }
                            }else{
                                isErrorDelFavorite = true;
                            }
                        } finally {
                            if (cursorIds != null) {
                                cursorIds.close();
                            }
                        }
                        // Flags the cloud data of the remaining records for cloud deletion, but
                        // only rows that are not local only (FileLocationReal != 0). result is the
                        // number of rows updated.
                        ContentValues cv = new ContentValues();
                        ContentValuesHelper.setInt(cv, "ActionSync", 2);
                        ContentValuesHelper.setInt(cv, "ForcedSync", 1);
                        where = String.format("%s and %s != %s", Utils.genSectionIn("Fk_id_record", idsDelSuccess),
                                        "FileLocationReal",
                                        0);
                        result = DBContentProviderManager.CallRecordsDataCloud.update(mActivity, cv, where, null);
                    }

                    // Refreshes the call-record lists after the database change; unlike the sort
                    // and group dialogs, it does not check isDataScanning first.
                    mActivity.notifyCRFragmentsDataChanged(false);

                    String messageSyncPlanned = "";

                    // A note that sync will run later is added only when cloud is on, the mode is
                    // not device only, and the device is offline. In every other case the manual
                    // sync work is started at once.
                    if (enabledCloud && mIndxDel != 1 && !Utils.isDeviceOnline(mActivity)) {
                        messageSyncPlanned = getString(R.string.msg_StartSyncAfterConnectInternet);
                    }else{
                        WorkerUtils.INSTANCE.checkAndRunActionManualAllSyncGoogleDriveWork(mActivity, true);
                    }

                    String msgDelete = "";
                    // Picks the toast text from result. A value of 1 names the record from the
                    // cursor's first row, a larger value shows the count followed by any sync
                    // note, and the favorite cases use a long toast.
                    if (result == 1) {
                        // The deletion loop in modes 0 and 1 leaves the cursor past its end, so it
                        // must be moved back to the first row before its values are read.
                        cursor.moveToFirst();
                        String saveName = CRCHelper.getNameSubscr(cursor);
                        if (saveName.toUpperCase().equals(getString(R.string.txt_Unknown).toUpperCase())) {
                            saveName = CRCHelper.getPhoneSubscr(cursor);
                        }

                        msgDelete = getString(R.string.msg_RecOneDeleted, saveName) + " " + messageSyncPlanned;
                    } else if (result > 1) {
                        msgDelete = getString(R.string.msg_RecDeleted, result) + " " + messageSyncPlanned;
                    } else if (result == 0 & isErrorDelFavorite) {
                        msgDelete = getString(R.string.msg_ErrDeleteOneRecFavorite);
                        toastTime = Toast.LENGTH_LONG;
                    } else if (cursor.getCount() > 1 & isErrorDelFavorite) {
                        msgDelete = getString(R.string.msg_ErrDeleteRecordsFavorite);
                        toastTime = Toast.LENGTH_LONG;
                    }
                    Toast.makeText(mActivity, msgDelete, toastTime).show();
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Runs after the finally block has closed the cursor, whatever the delete outcome.
                mActivity.showInterstitialAd();
            }
        });
        adb.setNegativeButton(getString(R.string.btn_label_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    private void buildDialogDisableCallRecorder(AlertDialog.Builder adb) {
        // Unlike the other dialogs, this one sets its icon on every Android version.
        adb.setIcon(R.drawable.ic_app)
                .setTitle(R.string.dialog_title_DisableCallRecorder)
                .setMessage(R.string.dialog_msg_InfoDisableCallRecorder)
                .setPositiveButton(R.string.btn_label_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes turns the recorder power setting off and refreshes the navigation
                        // panel.
                        mActivity.getSettings().getCallRecord().setPower(false);
                        mActivity.updateNavPanelData();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.btn_label_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel writes true back, so both buttons store a power value before
                        // refreshing the panel.
                        mActivity.getSettings().getCallRecord().setPower(true);
                        mActivity.updateNavPanelData();
                        dialog.cancel();
                    }
                })
        ;
    }

    //edit_Mark
    private void buildDialogEditMark(AlertDialog.Builder adb, final int idRecord, final int idMark, final int timeMark) {
        //Будет использоваться в качетсве флага, о том какие дальнейшие действия будут выполняться:
        //если true, - добавление комментария
        //если false, - обновление комментария
        final boolean newMark = idMark <= 0 ? true : false;
        // Final so that the Yes listener can read the typed text after the dialog has been built.
        final EditText commentMark;
        // Holds the time shown after the title: the caller's time for a new mark or the stored
        // time for an existing one. It falls back to msg_timeDefForView when empty.
        String timeMarkStr = "";

        // Inflated with a null parent because the dialog supplies its own container through
        // setView.
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layoutEditMark = inflater.inflate(R.layout.layout_edit_mark, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and above the content gets a minimum width of 300 dp, converted to
            // pixels for this device.
            layoutEditMark.setMinimumWidth(Utils.convertDpToPixel(300, mActivity));
        }
        commentMark = (EditText) layoutEditMark.findViewById(R.id.em_etCommentMark);

        // A new mark takes its title time from timeMark, and only when that value is above 0. An
        // existing mark loads its comment text and stored time from the database.
        if (newMark) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                adb.setIcon(R.drawable.ic_new_mark_light_blue_24dp);
            }

            if (timeMark > 0){
                timeMarkStr = Utils.convertTimeUnixToNormal(timeMark);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                adb.setIcon(R.drawable.ic_marks_light_blue_24dp);
            }

            Cursor cursor = null;
            try {
                // If the mark row is missing, the text field stays blank and the title uses the
                // default time text.
                cursor = DBContentProviderManager.CallRecordsComments.getOfId(mActivity, idMark);
                if (cursor.moveToFirst()){
                    commentMark.setText(CRCCHelper.getComment(cursor));
                    String timeMarkStrTemp = CRCCHelper.getTimeMark(cursor);
                    if (!TextUtils.isEmpty(timeMarkStrTemp)){
                        timeMarkStr = Utils.convertTimeDbMsToNormal(timeMarkStrTemp);
                    }

                }
            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }

        if (TextUtils.isEmpty(timeMarkStr)){
            timeMarkStr = getString(R.string.msg_timeDefForView);
        }


        adb.setTitle(String.format("%s %s", getString(R.string.dialog_title_Mark), timeMarkStr))
                .setView(layoutEditMark)
                .setPositiveButton(R.string.btn_label_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (newMark) {
                            // An insert passes the record id, the time and the text. An update
                            // passes -1 for both numbers and targets the row by idMark.
                            ContentValues cv = CRCCHelper.createContentValues(idRecord, timeMark, commentMark.getText().toString());
                            DBContentProviderManager.CallRecordsComments.insert(mActivity, cv);
                        } else {
                            ContentValues cv = CRCCHelper
                                    .createContentValues(-1, -1, commentMark.getText().toString());
                            DBContentProviderManager.CallRecordsComments.update(mActivity, cv, idMark);
                        }
                        // The mark lists and the marks view are refreshed before the keyboard is
                        // hidden.
                        mActivity.notifyCRFragmentsDataChildSetChanged(true, false);
                        mActivity.updateCRMarks();

                        // Hiding the keyboard is best effort. A null focus or any other exception
                        // is only printed, so the sync check and the close still run.
                        try {
                            AlertDialog alertDialog = (AlertDialog) dialog;
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(alertDialog.getCurrentFocus().getWindowToken(), 0);
                            mActivity.getCurrentFocus().clearFocus();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Если есть облачные записи, то можно их синхронизировать
                        boolean existCloudAndLocal = false;
                        // Looks for cloud data of this record that is not local only. If a row
                        // with an _id above 0 exists, the automatic cloud sync work is queued.
                        Cursor cursor = DBContentProviderManager.CallRecordsDataCloud.getData(mActivity, new String[] {"_id"},
                                String.format("%s = %s and %s != %s",
                                        "Fk_id_record", idRecord,
                                        "FileLocationReal",
                                        0),
                                null, null);
                        if (CursorHelper.getInt(cursor, "_id", true, true) > 0) {
                            existCloudAndLocal = true;
                        }
                        if (existCloudAndLocal) {
                            WorkerUtils.INSTANCE.checkAndRunActionAllAutoSyncGoogleDriveWork(mActivity, true);
                        }

                        // Closes the dialog explicitly once the save and sync steps are done.
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.btn_label_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Cancel only hides the keyboard and closes the dialog; nothing is
                        // written.
                        try {
                            AlertDialog alertDialog = (AlertDialog) dialog;
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(alertDialog.getCurrentFocus().getWindowToken(), 0);
                            mActivity.getCurrentFocus().clearFocus();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        dialog.cancel();
                    }
                });
    }

}
