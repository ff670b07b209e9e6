package com.PelvoVia.VoiceRecorder.DataModel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.PelvoVia.General.Const;
import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Columns of a VOICE_RECORDS row.
 */
public class VRCHelper {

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

    public static String getLabel(Cursor cursor) {
        return CursorHelper.getString(cursor, "Label");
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

    public static String getComment(Cursor cursor) {
        return CursorHelper.getString(cursor, "Comment");
    }

    /**
     * -1 or null leaves a column unset. The search copies Label_SRC and Comment_SRC follow their
     * columns in lower case.
     */
    public static ContentValues createContentValues(String nameFile, String pathFile, long fileSize, String label,
            int durationRec, String dateTimeRec, int favorite, String comment, int hide, int isEdited) {
        ContentValues cv = new ContentValues();
        ContentValuesHelper.setString(cv, "NameFile", nameFile);
        ContentValuesHelper.setString(cv, "PathFile", pathFile);
        ContentValuesHelper.setLong(cv, "FileSize", fileSize);
        ContentValuesHelper.setString(cv, "Label", label);
        ContentValuesHelper.setString(cv, "Label_SRC", label == null ? null : label.toLowerCase());
        ContentValuesHelper.setInt(cv, "DurationRec", durationRec);
        ContentValuesHelper.setString(cv, "DateTimeRec", dateTimeRec);
        ContentValuesHelper.setInt(cv, "Favorite", favorite);
        ContentValuesHelper.setString(cv, "Comment", comment);
        ContentValuesHelper.setString(cv, "Comment_SRC", comment == null ? null : comment.toLowerCase());
        ContentValuesHelper.setInt(cv, "Hide", hide);
        ContentValuesHelper.setInt(cv, "IsEdited", isEdited);
        return cv;
    }

    /**
     * A row for the record file at path, named "[label]_[dd-MM-yyyy]_[HH-mm-ss].ext";
     * calcDuration measures the file.
     */
    public static ContentValues parseRecord(Context context, String path, boolean calcDuration, int favorite,
            String comment, int hide, int isEdited) throws ParseException {
        File file = new File(path);
        String name = file.getName();
        int labelEnd = name.indexOf("]_[");
        if (labelEnd < 1) throw new ParseException(name, 0);
        return createContentValues(name, path, file.length(), name.substring(1, labelEnd),
                calcDuration && file.exists() ? Utils.calculateDuration(path) : -1,
                new SimpleDateFormat(Const.DateTimeFormatDB).format(
                        new SimpleDateFormat("[dd-MM-yyyy]_[HH-mm-ss]").parse(name.substring(labelEnd + 2))),
                favorite, comment, hide, isEdited);
    }
}
