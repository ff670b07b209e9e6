package com.PelvoVia.General.Providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.CallRecorder.DataModel.CREHelper;
import com.PelvoVia.CallRecorder.Loaders.CallRecordsLoader;
import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.DBUtils;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.PelvoVia.VoiceRecorder.Loaders.VoiceRecordsLoader;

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
    public void recordQueuedForSpRecordIsPendingUntilItsCloudIdIsStored() {
        int id = recordCall("Ann", "+100", 1, new Date());
        DBUtils.INSTANCE.addIdsForSpRecordSync(context, new int[]{id}, false);

        // as SyncSpRecordWorker selects and then marks the uploaded ones
        assertEquals(Collections.singletonList(id), ids(
                DBContentProviderManager.CRSpRecordCloud.getRawData(context, "IdCloudFile = ''", null)));
        ContentValues cv = new ContentValues();
        ContentValuesHelper.setString(cv, "IdCloudFile", "77");
        DBContentProviderManager.CRSpRecordCloud.updateByIdRecord(context, cv, id);
        assertEquals(Collections.emptyList(), ids(
                DBContentProviderManager.CRSpRecordCloud.getRawData(context, "IdCloudFile = ''", null)));
    }

    @Test
    public void voiceRecordsAreGroupedByDayWithGroupIdsBelowOne() throws Exception {
        new Settings(context).getVoiceRecord().setGroupCol("DateTimeRec");
        for (String day : new String[]{"01-02-2024", "01-02-2024", "03-02-2024"}) {
            String name = "[memo]_[" + day + "]_[10-00-00].wav";
            DBContentProviderManager.VoiceRecords.insertRecord(context,
                    VRCHelper.parseRecord(context, "/" + name, false, 0, "", 0, 0));
        }

        Cursor groups = new VoiceRecordsLoader(context, false, "", "DateTimeRec desc").loadInBackground();
        assertEquals(2, groups.getCount());
        groups.moveToFirst();
        assertTrue(CursorHelper.getInt(groups, "_id") < 1);
        assertEquals("2024-02-03", CursorHelper.getString(groups, "value_1"));
        groups.close();
        // the children of a group, as the voice list adapter asks for them
        assertEquals(2, new VoiceRecordsLoader(context, true, "value_1 = \"2024-02-01\"", "DateTimeRec desc")
                .loadInBackground().getCount());
    }

    @Test
    public void exceptionsDecideWhetherANumberIsRecorded() {
        // as ExceptionEditFragment saves them: action 2 records, action 1 does not
        DBContentProviderManager.Exceptions.insertException(context, CREHelper.createContentValues("Ann", "+100", 1, 2));
        DBContentProviderManager.Exceptions.insertException(context, CREHelper.createContentValues("Bob", "+200", 1, 1));

        assertEquals(1, Utils.checkStateInExceptions(context, "+100"));
        assertEquals(0, Utils.checkStateInExceptions(context, "+200"));
        assertEquals(-1, Utils.checkStateInExceptions(context, "+300"));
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
