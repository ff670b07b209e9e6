package com.PelvoVia.General.Providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Access to the records database through DBContentProvider, one nested class per table.
 */
public class DBContentProviderManager {

    public static final String AUTHORITY = "com.PelvoVia.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final String ID = "_id = ?";
    private static final String RECORD_CLOUD = "Fk_id_record = ? and Fk_id_cloud = ?";
    private static final String ORDER_MARKS = "cast(TimeMark as integer)";

    public static Uri uri(String table) {
        return Uri.withAppendedPath(CONTENT_URI, table);
    }

    /** The uri of a query grouped by the column groupBy (none when null). */
    public static Uri uri(String table, String groupBy) {
        return groupBy == null ? uri(table) : uri(table).buildUpon().appendQueryParameter("groupBy", groupBy).build();
    }

    static Cursor doQuery(Context context, Uri uri, String[] projection, String where, String[] args, String order) {
        return context.getContentResolver().query(uri, projection, where, args, order);
    }

    static Cursor doQuery(Context context, String table, String[] projection, String where, String[] args, String order) {
        return doQuery(context, uri(table), projection, where, args, order);
    }

    static Uri doInsert(Context context, String table, ContentValues values) {
        return context.getContentResolver().insert(uri(table), values);
    }

    static int doBulkInsert(Context context, String table, ContentValues[] values) {
        return context.getContentResolver().bulkInsert(uri(table), values);
    }

    static int doUpdate(Context context, String table, ContentValues values, String where, String[] args) {
        return context.getContentResolver().update(uri(table), values, where, args);
    }

    static int doDelete(Context context, String table, String where, String[] args) {
        return context.getContentResolver().delete(uri(table), where, args);
    }

    public static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) result[i] = String.valueOf(values[i]);
        return result;
    }

    public static String inIds(String column, ArrayList<Integer> ids) {
        return column + " in (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
    }

    static Cursor getOfIds(Context context, String table, ArrayList<Integer> ids) {
        return doQuery(context, table, null, inIds("_id", ids), args(ids.toArray()), null);
    }

    static Cursor getCountGrFileLocation(Context context, String table, String where) {
        return doQuery(context, uri(table, "FileLocationReal"), new String[]{"FileLocationReal", "count(*) as CountRecords"}, where, null, null);
    }

    public static class CallRecords {
        static final String TABLE = "CALL_RECORDS";
        /** The records with their cloud, mark and SpRecord columns; the alias keeps CALL_RECORDS.x valid. */
        public static final String LIST = "CallRecordsList CALL_RECORDS";

        public static Cursor getOfId(Context context, int id) {
            return getOfId(context, null, id);
        }

        public static Cursor getOfId(Context context, String[] projection, int id) {
            return doQuery(context, TABLE, projection, ID, args(id), null);
        }

        public static Cursor getOfIds(Context context, ArrayList<Integer> ids) {
            return DBContentProviderManager.getOfIds(context, TABLE, ids);
        }

        public static Cursor getData(Context context, String[] projection, String where, String[] args, String order) {
            return doQuery(context, TABLE, projection, where, args, order);
        }

        public static Cursor getRawData(Context context, String where, String order) {
            return doQuery(context, LIST, null, where, null, order);
        }

        public static Uri insertRecord(Context context, ContentValues values) {
            return doInsert(context, TABLE, values);
        }

        public static int updateRecord(Context context, ContentValues values, int id) {
            return doUpdate(context, TABLE, values, ID, args(id));
        }

        public static int updateRecord(Context context, ContentValues values, String where, String[] args) {
            return doUpdate(context, TABLE, values, where, args);
        }

        public static int deleteRecord(Context context, String where, String[] args) {
            return doDelete(context, TABLE, where, args);
        }

        public static int deleteRecord(Context context, int id) {
            return doDelete(context, TABLE, ID, args(id));
        }
    }

    public static class VoiceRecords {
        static final String TABLE = "VOICE_RECORDS";
        /** The records with their cloud and mark columns and the day value_1; VOICE_RECORDS.x stays valid. */
        public static final String LIST = "VoiceRecordsList VOICE_RECORDS";

        public static Cursor getOfId(Context context, int id) {
            return doQuery(context, TABLE, null, ID, args(id), null);
        }

        public static Cursor getOfIds(Context context, ArrayList<Integer> ids) {
            return DBContentProviderManager.getOfIds(context, TABLE, ids);
        }

        public static Cursor getData(Context context, String[] projection, String where, String[] args, String order) {
            return doQuery(context, TABLE, projection, where, args, order);
        }

        public static Cursor getRawData(Context context, String where, String order) {
            return doQuery(context, LIST, null, where, null, order);
        }

        public static Uri insertRecord(Context context, ContentValues values) {
            return doInsert(context, TABLE, values);
        }

        public static int updateRecord(Context context, ContentValues values, int id) {
            return doUpdate(context, TABLE, values, ID, args(id));
        }

        public static int updateRecord(Context context, ContentValues values, String where, String[] args) {
            return doUpdate(context, TABLE, values, where, args);
        }

        public static int deleteRecord(Context context, String where, String[] args) {
            return doDelete(context, TABLE, where, args);
        }

        public static int deleteRecord(Context context, int id) {
            return doDelete(context, TABLE, ID, args(id));
        }
    }

    public static class CallRecordsDataCloud {
        static final String TABLE = "CallRecordsDataCloud";

        public static Cursor getOfCallRecordId(Context context, int idRecord) {
            return doQuery(context, TABLE, null, "Fk_id_record = ?", args(idRecord), null);
        }

        public static Cursor getOfKey(Context context, int idRecord, int idCloud) {
            return doQuery(context, TABLE, null, RECORD_CLOUD, args(idRecord, idCloud), null);
        }

        public static Cursor getData(Context context, String[] projection, String where, String[] args, String order) {
            return doQuery(context, TABLE, projection, where, args, order);
        }

        /** Cloud rows joined with their record: the record's columns, _id included, then the cloud ones. */
        public static Cursor getRawData(Context context, String where, String order) {
            return doQuery(context, "CallRecordsDataCloudRaw", null, where, null, order);
        }

        public static Cursor getDataCountGrFileLocation(Context context, String where) {
            return getCountGrFileLocation(context, TABLE, where);
        }

        public static Cursor getDataRecordsNotDataCloud(Context context) {
            return doQuery(context, CallRecords.TABLE, null, "_id not in (select Fk_id_record from " + TABLE + ")", null, null);
        }

        public static Uri insert(Context context, ContentValues values) {
            return doInsert(context, TABLE, values);
        }

        public static int bulkInsert(Context context, ContentValues[] values) {
            return doBulkInsert(context, TABLE, values);
        }

        public static int update(Context context, ContentValues values, String where, String[] args) {
            return doUpdate(context, TABLE, values, where, args);
        }

        public static int update(Context context, ContentValues values, int idRecord, int idCloud) {
            return doUpdate(context, TABLE, values, RECORD_CLOUD, args(idRecord, idCloud));
        }
    }

    public static class VoiceRecordsDataCloud {
        static final String TABLE = "VoiceRecordsDataCloud";

        public static Cursor getOfVoiceRecordId(Context context, int idRecord) {
            return doQuery(context, TABLE, null, "Fk_id_record = ?", args(idRecord), null);
        }

        public static Cursor getOfKey(Context context, int idRecord, int idCloud) {
            return doQuery(context, TABLE, null, RECORD_CLOUD, args(idRecord, idCloud), null);
        }

        public static Cursor getData(Context context, String[] projection, String where, String[] args, String order) {
            return doQuery(context, TABLE, projection, where, args, order);
        }

        /** Cloud rows joined with their record: the record's columns, _id included, then the cloud ones. */
        public static Cursor getRawData(Context context, String where, String order) {
            return doQuery(context, "VoiceRecordsDataCloudRaw", null, where, null, order);
        }

        public static Cursor getDataCountGrFileLocation(Context context, String where) {
            return getCountGrFileLocation(context, TABLE, where);
        }

        public static Cursor getDataRecordsNotDataCloud(Context context) {
            return doQuery(context, VoiceRecords.TABLE, null, "_id not in (select Fk_id_record from " + TABLE + ")", null, null);
        }

        public static Uri insert(Context context, ContentValues values) {
            return doInsert(context, TABLE, values);
        }

        public static int bulkInsert(Context context, ContentValues[] values) {
            return doBulkInsert(context, TABLE, values);
        }

        public static int update(Context context, ContentValues values, String where, String[] args) {
            return doUpdate(context, TABLE, values, where, args);
        }

        public static int update(Context context, ContentValues values, int idRecord, int idCloud) {
            return doUpdate(context, TABLE, values, RECORD_CLOUD, args(idRecord, idCloud));
        }
    }

    public static class CallRecordsComments {
        static final String TABLE = "CallRecordsComments";

        public static Cursor getOfId(Context context, int id) {
            return doQuery(context, TABLE, null, ID, args(id), null);
        }

        public static Cursor getOfCallRecordId(Context context, int idRecord) {
            return doQuery(context, TABLE, null, "Fk_id_record = ?", args(idRecord), ORDER_MARKS);
        }

        public static Cursor getDataTime(Context context, int idRecord, String timeMark) {
            return doQuery(context, TABLE, null, "Fk_id_record = ? and TimeMark = ?", args(idRecord, timeMark), null);
        }

        public static Uri insert(Context context, ContentValues values) {
            return doInsert(context, TABLE, values);
        }

        public static int update(Context context, ContentValues values, int id) {
            return doUpdate(context, TABLE, values, ID, args(id));
        }
    }

    public static class VoiceRecordsComments {
        static final String TABLE = "VoiceRecordsComments";

        public static Cursor getOfId(Context context, int id) {
            return doQuery(context, TABLE, null, ID, args(id), null);
        }

        public static Cursor getOfVoiceRecordId(Context context, int idRecord) {
            return doQuery(context, TABLE, null, "Fk_id_record = ?", args(idRecord), ORDER_MARKS);
        }

        public static Cursor getDataTime(Context context, int idRecord, String timeMark) {
            return doQuery(context, TABLE, null, "Fk_id_record = ? and TimeMark = ?", args(idRecord, timeMark), null);
        }

        public static Uri insert(Context context, ContentValues values) {
            return doInsert(context, TABLE, values);
        }

        public static int update(Context context, ContentValues values, int id) {
            return doUpdate(context, TABLE, values, ID, args(id));
        }
    }

    public static class AccountsCloud {
        static final String TABLE = "AccountsCloud";

        public static Cursor getOfTypeCloudIsActive(Context context, int typeCloud) {
            return doQuery(context, TABLE, null, "TypeCloud = ? and IsActive = 1", args(typeCloud), null);
        }

        public static Cursor getAllData(Context context) {
            return doQuery(context, TABLE, null, null, null, null);
        }

        public static int update(Context context, ContentValues values, int id) {
            return doUpdate(context, TABLE, values, ID, args(id));
        }
    }

    public static class Exceptions {
        static final String TABLE = "Exceptions";

        public static Cursor getOfId(Context context, int id) {
            return doQuery(context, TABLE, null, ID, args(id), null);
        }

        public static Cursor getOfIds(Context context, ArrayList<Integer> ids) {
            return DBContentProviderManager.getOfIds(context, TABLE, ids);
        }

        public static Cursor getOfPhoneNumber(Context context, String phone) {
            return doQuery(context, TABLE, null, "Phone = ?", args(phone), null);
        }

        public static Cursor getData(Context context, String[] projection, String where, String[] args, String order) {
            return doQuery(context, TABLE, projection, where, args, order);
        }

        public static Uri insertException(Context context, ContentValues values) {
            return doInsert(context, TABLE, values);
        }

        public static int updateException(Context context, ContentValues values, int id) {
            return doUpdate(context, TABLE, values, ID, args(id));
        }

        public static int deleteException(Context context, int id) {
            return doDelete(context, TABLE, ID, args(id));
        }
    }

    /** Used from Kotlin as a value. */
    public static final SpRecordCloud CRSpRecordCloud = new SpRecordCloud();

    public static class SpRecordCloud {
        static final String TABLE = "CRSpRecordCloud";

        /** SpRecord rows joined with their call record: the record's columns, then IdCloudFile. */
        public Cursor getRawData(Context context, String where, String order) {
            return doQuery(context, "CRSpRecordCloudRaw", null, where, null, order);
        }

        public int bulkInsert(Context context, ContentValues[] values) {
            return doBulkInsert(context, TABLE, values);
        }

        public int updateByIdRecord(Context context, ContentValues values, int idRecord) {
            return doUpdate(context, TABLE, values, "Fk_id_record = ?", args(idRecord));
        }
    }
}
