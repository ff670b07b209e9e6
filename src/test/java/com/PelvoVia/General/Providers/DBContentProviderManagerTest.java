package com.PelvoVia.General.Providers;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.CallRecorder.Loaders.CallRecordsLoader;
import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.Utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBContentProviderManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The row CallRecorderProcessing writes before and at the start of a recording. */
    private int recordCall(String name, String phone, int callType, Date date) {
        ContentValues cv = CRCHelper.createContentValues(null, null, 0L, name, phone, callType, -1,
                Utils.convertDateToDateDB(date), -1, 1, -1, null);
        int id = (int) ContentUris.parseId(DBContentProviderManager.CallRecords.insertRecord(context, cv));
        cv = CRCHelper.createContentValues("rec" + id + ".amr", "/rec" + id + ".amr", 0L,
                null, null, -1, -1, null, -1, 0, -1, null);
        DBContentProviderManager.CallRecords.updateRecord(context, cv, id);
        return id;
    }

    /** The ids of a list tab, as CallRecordsFragment's loader reads them. */
    private List<Integer> tab(String where) {
        return ids(new CallRecordsLoader(context, where, "DateTimeRec desc").loadInBackground());
    }

    private static List<Integer> ids(Cursor cursor) {
        List<Integer> ids = new ArrayList<>();
        while (cursor.moveToNext()) ids.add(CRCHelper.getId(cursor));
        cursor.close();
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void recordedCallIsListedInAllAndIncomingTabsAndFoundBySearch() {
        int incoming = recordCall("Ann", "+100", 1, new Date());
        int outgoing = recordCall("Bob", "+200", 2, new Date());

        assertEquals(Arrays.asList(incoming, outgoing), tab(""));
        assertEquals(Collections.singletonList(incoming), tab("CallType = 1"));
        assertEquals(Collections.singletonList(outgoing), tab("CallType = 2"));
        assertEquals(Collections.singletonList(incoming), tab("(PhoneSubscr like '%ann%' or "
                + "NameSubscr_SRC like '%ann%' or CALL_RECORDS.Comment_SRC like '%ann%')"));
    }

    @Test
    public void recordThatNeverStartedIsDeletedByTheRecorderSql() {
        int id = recordCall("Ann", "+100", 1, new Date());

        assertEquals(1, DBContentProviderManager.CallRecords.deleteRecord(context, String.format(
                "%s=? and %s=0 and %s=0 and trim(%s)=''", "_id", "Favorite", "IsEdited", "Comment"),
                new String[]{String.valueOf(id)}));
    }

    @Test
    public void favouriteMovesRecordIntoFavouriteTab() {
        int id = recordCall("Ann", "+100", 1, new Date());
        recordCall("Bob", "+200", 1, new Date());

        // as CallRecordsFragment marks the selected records
        ContentValues values = new ContentValues();
        ContentValuesHelper.setInt(values, "Favorite", 1);
        DBContentProviderManager.CallRecords.updateRecord(context, values,
                Utils.genSectionIn("_id", new ArrayList<>(Collections.singletonList(id))), null);

        assertEquals(Collections.singletonList(id), tab("Favorite = 1"));
    }

    @Test
    public void cleanupSelectsOnlyOldRecordsThatAreNotFavourite() {
        Calendar old = Calendar.getInstance();
        old.add(Calendar.DAY_OF_MONTH, -40);
        int oldRecord = recordCall("Ann", "+100", 1, old.getTime());
        int oldFavourite = recordCall("Bob", "+200", 1, old.getTime());
        recordCall("Cid", "+300", 2, new Date());
        ContentValues values = new ContentValues();
        values.put("Favorite", 1);
        DBContentProviderManager.CallRecords.updateRecord(context, values, oldFavourite);

        // CleanupWorker's selection for 30 days of storage, "only device" mode
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.DAY_OF_MONTH, -30);
        String where = String.format("strftime('%s-%s-%s', %s) < \"%s\" and %s = 0", "%Y", "%m", "%d",
                "DateTimeRec", new SimpleDateFormat("yyyy-MM-dd").format(cutoff.getTime()), "Favorite")
                + " and FileLocationReal != 1";

        assertEquals(Collections.singletonList(oldRecord),
                ids(DBContentProviderManager.CallRecords.getRawData(context, where, null)));
    }
}
