package com.PelvoVia.General.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.PelvoVia.CallRecorder.DataModel.CallRecordItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void recordShowsSizeDurationAndFormat() {
        CallRecordItem item = new CallRecordItem();
        item.setFileSize(context, 0, true);
        assertEquals("0 B", item.getFileSizeView());
        item.setFileSize(context, 1536, false);
        assertEquals("1.5 KB", item.getFileSizeView());
        item.setDurationMS(61999);
        assertEquals("01:01", item.getDurationUnix());
        item.setDurationMS(3600000);
        assertEquals("1:00:00", item.getDurationUnix());
        item.setFileName("[Ann]_[123]_[01-02-2020]_[10-20-30].amr");
        assertEquals("amr", item.getFileFormat());
    }

    @Test
    public void yesterdayStartsAtMidnight() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertFalse(Utils.isYesterDay(midnight.getTimeInMillis() + 1000));
        midnight.add(Calendar.DAY_OF_YEAR, -1);
        assertTrue(Utils.isYesterDay(midnight.getTimeInMillis() + 1000));
        assertFalse(Utils.isYesterDay(midnight.getTimeInMillis() - 1000));
    }

    @Test
    public void sectionInIsEmptyForNoIds() {
        assertEquals("_id in ()", Utils.genSectionIn("_id", new ArrayList<Integer>()));
        assertEquals("_id in (3,5)", Utils.genSectionIn("_id", new ArrayList<>(Arrays.asList(3, 5))));
    }
}
