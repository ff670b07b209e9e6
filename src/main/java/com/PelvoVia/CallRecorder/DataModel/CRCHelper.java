package com.PelvoVia.CallRecorder.DataModel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.PelvoVia.CallRecorder.Utils.CRFileNameUtils;
import com.PelvoVia.General.Const;
import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Columns of a CALL_RECORDS row.
 */
public class CRCHelper {

    public static int getId(Cursor cursor) {
        return CursorHelper.getInt(cursor, "_id");
    }

    public static int getId(Cursor cursor, boolean moveToFirst, boolean close) {
        return CursorHelper.getInt(cursor, "_id", moveToFirst, close);
    }

    public static String getNameFile(Cursor cursor) {
        return CursorHelper.getString(cursor, "NameFile");
    }

    public static String getPathFile(Cursor cursor) {
        return CursorHelper.getString(cursor, "PathFile");
    }

    public static String getPathFile(Cursor cursor, boolean moveToFirst, boolean close) {
        return CursorHelper.getString(cursor, "PathFile", moveToFirst, close);
    }

    public static long getFileSize(Cursor cursor) {
        return CursorHelper.getLong(cursor, "FileSize");
    }

    public static String getNameSubscr(Cursor cursor) {
        return CursorHelper.getString(cursor, "NameSubscr");
    }

    public static String getPhoneSubscr(Cursor cursor) {
        return CursorHelper.getString(cursor, "PhoneSubscr");
    }

    public static String getPhoneSubscr(Cursor cursor, boolean moveToFirst, boolean close) {
        return CursorHelper.getString(cursor, "PhoneSubscr", moveToFirst, close);
    }

    public static int getCallType(Cursor cursor) {
        return CursorHelper.getInt(cursor, "CallType");
    }

    /** Milliseconds. */
    public static int getDuration(Cursor cursor) {
        return CursorHelper.getInt(cursor, "DurationRec");
    }

    public static String getDateTime(Cursor cursor) {
        return CursorHelper.getString(cursor, "DateTimeRec");
    }

    public static int getFavorite(Cursor cursor) {
        return CursorHelper.getInt(cursor, "Favorite");
    }

    public static int getFavorite(Cursor cursor, boolean moveToFirst, boolean close) {
        return CursorHelper.getInt(cursor, "Favorite", moveToFirst, close);
    }

    public static int getHide(Cursor cursor) {
        return CursorHelper.getInt(cursor, "Hide");
    }

    public static int getIsEdited(Cursor cursor) {
        return CursorHelper.getInt(cursor, "IsEdited");
    }

    public static String getComment(Cursor cursor) {
        return CursorHelper.getString(cursor, "Comment");
    }

    /**
     * -1 or null leaves a column unset. The search copies NameSubscr_SRC and Comment_SRC follow
     * their columns in lower case.
     */
    public static ContentValues createContentValues(String nameFile, String pathFile, long fileSize,
            String nameSubscr, String phoneSubscr, int callType, int durationRec, String dateTimeRec,
            int favorite, int hide, int isEdited, String comment) {
        ContentValues cv = new ContentValues();
        ContentValuesHelper.setString(cv, "NameFile", nameFile);
        ContentValuesHelper.setString(cv, "PathFile", pathFile);
        ContentValuesHelper.setLong(cv, "FileSize", fileSize);
        ContentValuesHelper.setString(cv, "NameSubscr", nameSubscr);
        ContentValuesHelper.setString(cv, "NameSubscr_SRC", nameSubscr == null ? null : nameSubscr.toLowerCase());
        ContentValuesHelper.setString(cv, "PhoneSubscr", phoneSubscr);
        ContentValuesHelper.setInt(cv, "CallType", callType);
        ContentValuesHelper.setInt(cv, "DurationRec", durationRec);
        ContentValuesHelper.setString(cv, "DateTimeRec", dateTimeRec);
        ContentValuesHelper.setInt(cv, "Favorite", favorite);
        ContentValuesHelper.setInt(cv, "Hide", hide);
        ContentValuesHelper.setInt(cv, "IsEdited", isEdited);
        ContentValuesHelper.setString(cv, "Comment", comment);
        ContentValuesHelper.setString(cv, "Comment_SRC", comment == null ? null : comment.toLowerCase());
        return cv;
    }

    /**
     * A row for the record file at path, named "[name]_[phone]_[dd-MM-yyyy]_[HH-mm-ss].ext";
     * calcDuration measures the file.
     */
    public static ContentValues parseRecord(Context context, String path, int callType, boolean calcDuration,
            int favorite, int hide, int isEdited, String comment) throws ParseException {
        File file = new File(path);
        String name = file.getName();
        return createContentValues(name, path, file.length(), CRFileNameUtils.getNameSubscr(name),
                CRFileNameUtils.getPhoneSubscr(name), callType,
                calcDuration && file.exists() ? Utils.calculateDuration(path) : -1,
                new SimpleDateFormat(Const.DateTimeFormatDB).format(CRFileNameUtils.getDateTime(name)),
                favorite, hide, isEdited, comment);
    }
}
