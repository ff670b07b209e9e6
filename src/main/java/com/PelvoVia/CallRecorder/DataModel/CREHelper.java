package com.PelvoVia.CallRecorder.DataModel;

import android.content.ContentValues;
import android.database.Cursor;

import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.DataModel.CursorHelper;

/**
 * Columns of an Exceptions row: Type 1 number, 2 group; Action 1 do not record, 2 record.
 */
public class CREHelper {

    public static int getId(Cursor cursor) {
        return CursorHelper.getInt(cursor, "_id");
    }

    public static int getId(Cursor cursor, boolean moveToFirst, boolean close) {
        return CursorHelper.getInt(cursor, "_id", moveToFirst, close);
    }

    /** -1 or null leaves a column unset. */
    public static ContentValues createContentValues(String title, String phone, int type, int action) {
        ContentValues cv = new ContentValues();
        ContentValuesHelper.setString(cv, "Title", title);
        ContentValuesHelper.setString(cv, "Phone", phone);
        ContentValuesHelper.setInt(cv, "Type", type);
        ContentValuesHelper.setInt(cv, "Action", action);
        return cv;
    }
}
