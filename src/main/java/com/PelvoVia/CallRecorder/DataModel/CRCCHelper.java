package com.PelvoVia.CallRecorder.DataModel;

import android.content.ContentValues;
import android.database.Cursor;

import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.DataModel.CursorHelper;

/**
 * Columns of a CallRecordsComments row (a mark: its time in ms and its comment).
 */
public class CRCCHelper {

    public static int getId(Cursor cursor) {
        return CursorHelper.getInt(cursor, "_id");
    }

    public static String getTimeMark(Cursor cursor) {
        return CursorHelper.getString(cursor, "TimeMark");
    }

    public static String getComment(Cursor cursor) {
        return CursorHelper.getString(cursor, "Comment");
    }

    /** -1 leaves a column unset. */
    public static ContentValues createContentValues(int idRecord, int timeMark, String comment) {
        return createContentValues(idRecord, timeMark == -1 ? null : String.valueOf(timeMark), comment);
    }

    /** -1 or null leaves a column unset. */
    public static ContentValues createContentValues(int idRecord, String timeMark, String comment) {
        ContentValues cv = new ContentValues();
        ContentValuesHelper.setInt(cv, "Fk_id_record", idRecord);
        ContentValuesHelper.setString(cv, "TimeMark", timeMark);
        ContentValuesHelper.setString(cv, "Comment", comment);
        return cv;
    }
}
