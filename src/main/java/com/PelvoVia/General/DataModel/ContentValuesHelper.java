package com.PelvoVia.General.DataModel;

import android.content.ContentValues;

/**
 * Puts a value into ContentValues; -1 and null mean "leave this column unset".
 */
public class ContentValuesHelper {

    public static void setInt(ContentValues values, String key, int value) {
        if (value != -1) values.put(key, value);
    }

    public static void setLong(ContentValues values, String key, Long value) {
        if (value != null && value != -1) values.put(key, value);
    }

    public static void setString(ContentValues values, String key, String value) {
        if (value != null) values.put(key, value);
    }
}
