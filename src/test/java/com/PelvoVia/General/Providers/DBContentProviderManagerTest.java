package com.PelvoVia.General.Providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.PelvoVia.CallRecorder.DataModel.CREHelper;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.PelvoVia.VoiceRecorder.Loaders.VoiceRecordsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBContentProviderManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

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
        assertEquals(2, new VoiceRecordsLoader(context, true, "value_1 = ?", new String[]{"2024-02-01"},
                "DateTimeRec desc").loadInBackground().getCount());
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
}
