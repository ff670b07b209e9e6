package com.PelvoVia.General.DataModel;

import android.database.Cursor;

/**
 * Reads a column of a cursor by name. The forms with two flags first move to the first row and
 * then close the cursor; with no row (or no cursor) they answer 0 or "".
 */
public class CursorHelper {

    public static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    public static int getInt(Cursor cursor, String column, boolean moveToFirst, boolean close) {
        try {
            return cursor != null && (!moveToFirst || cursor.moveToFirst()) ? getInt(cursor, column) : 0;
        } finally {
            if (close && cursor != null) cursor.close();
        }
    }

    public static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    public static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public static String getString(Cursor cursor, String column, boolean moveToFirst, boolean close) {
        try {
            return cursor != null && (!moveToFirst || cursor.moveToFirst()) ? getString(cursor, column) : "";
        } finally {
            if (close && cursor != null) cursor.close();
        }
    }
}
