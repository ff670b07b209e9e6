package com.PelvoVia.General.Providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * The records database. The last path segment of a uri is the table (or view, with its alias) to
 * read or write; the optional query parameter "groupBy" groups a query.
 */
public class DBContentProvider extends ContentProvider {

    private static final String[] SCHEMA = {
            "create table CALL_RECORDS (_id integer primary key autoincrement, NameFile text default '',"
                    + " PathFile text default '', FileSize integer default 0, NameSubscr text, NameSubscr_SRC text,"
                    + " PhoneSubscr text, CallType integer default 0, DurationRec integer default 0, DateTimeRec text,"
                    + " Favorite integer default 0, Hide integer default 0, IsEdited integer default 0,"
                    + " Comment text default '', Comment_SRC text default '', ModifiedDate text)",
            "create table VOICE_RECORDS (_id integer primary key autoincrement, NameFile text default '',"
                    + " PathFile text default '', FileSize integer default 0, Label text default '', Label_SRC text default '',"
                    + " DurationRec integer default 0, DateTimeRec text, Favorite integer default 0,"
                    + " Comment text default '', Comment_SRC text default '', Hide integer default 0,"
                    + " IsEdited integer default 0, ModifiedDate text)",
            dataCloud("CallRecordsDataCloud"),
            dataCloud("VoiceRecordsDataCloud"),
            "create table CallRecordsComments (_id integer primary key autoincrement, Fk_id_record integer,"
                    + " TimeMark text, Comment text default '')",
            "create table VoiceRecordsComments (_id integer primary key autoincrement, Fk_id_record integer,"
                    + " TimeMark text, Comment text default '')",
            "create table AccountsCloud (_id integer primary key autoincrement, TypeCloud integer, EMail text,"
                    + " Token text, IsActive integer default 0)",
            "create table Exceptions (_id integer primary key autoincrement, Title text default '', Phone text,"
                    + " Type integer default 1, Action integer default 1)",
            "create table CRSpRecordCloud (_id integer primary key autoincrement, Fk_id_record integer,"
                    + " IdCloudFile text default '')",
            // A new record gets a cloud row for every account; a deleted one takes its rows along.
            "create trigger CR_Insert after insert on CALL_RECORDS begin insert into CallRecordsDataCloud"
                    + " (Fk_id_record, Fk_id_cloud) select new._id, _id from AccountsCloud; end",
            "create trigger VR_Insert after insert on VOICE_RECORDS begin insert into VoiceRecordsDataCloud"
                    + " (Fk_id_record, Fk_id_cloud) select new._id, _id from AccountsCloud; end",
            "create trigger CR_Delete after delete on CALL_RECORDS begin"
                    + " delete from CallRecordsDataCloud where Fk_id_record = old._id;"
                    + " delete from CallRecordsComments where Fk_id_record = old._id;"
                    + " delete from CRSpRecordCloud where Fk_id_record = old._id; end",
            "create trigger VR_Delete after delete on VOICE_RECORDS begin"
                    + " delete from VoiceRecordsDataCloud where Fk_id_record = old._id;"
                    + " delete from VoiceRecordsComments where Fk_id_record = old._id; end",
            // ModifiedDate is what the sync compares with DateSync.
            "create trigger CR_Update after update of NameSubscr, PhoneSubscr, Favorite, Comment on CALL_RECORDS"
                    + " begin update CALL_RECORDS set ModifiedDate = datetime('now', 'localtime') where _id = new._id; end",
            "create trigger VR_Update after update of Label, Favorite, Comment on VOICE_RECORDS"
                    + " begin update VOICE_RECORDS set ModifiedDate = datetime('now', 'localtime') where _id = new._id; end",
            "create view CallRecordsList as select CALL_RECORDS.*, " + listCloudColumns("CallRecordsComments", "CALL_RECORDS")
                    + ", (select max(IdCloudFile) from CRSpRecordCloud s where s.Fk_id_record = CALL_RECORDS._id) as IdCloudFile"
                    + " from CALL_RECORDS " + activeCloud("CallRecordsDataCloud", "CALL_RECORDS"),
            "create view VoiceRecordsList as select VOICE_RECORDS.*, " + listCloudColumns("VoiceRecordsComments", "VOICE_RECORDS")
                    + ", strftime('%Y-%m-%d', DateTimeRec) as value_1"
                    + " from VOICE_RECORDS " + activeCloud("VoiceRecordsDataCloud", "VOICE_RECORDS"),
            rawDataCloud("CallRecordsDataCloudRaw", "CallRecordsDataCloud", "CALL_RECORDS"),
            rawDataCloud("VoiceRecordsDataCloudRaw", "VoiceRecordsDataCloud", "VOICE_RECORDS"),
            "create view CRSpRecordCloudRaw as select CALL_RECORDS.*, s.IdCloudFile from CRSpRecordCloud s"
                    + " join CALL_RECORDS on CALL_RECORDS._id = s.Fk_id_record"
    };

    private static String dataCloud(String table) {
        return "create table " + table + " (_id integer primary key autoincrement, Fk_id_record integer,"
                + " IdCloudFile text, FileNameCloud text, IdCloudFileInfo text, FileNameInfoCloud text,"
                + " IdCloudFolderParentFile text, SyncStatus integer default 0, Fk_id_cloud integer,"
                + " ActionSync integer default 0, ForcedSync integer default 0, DateSync text default '',"
                + " FileLocationReal integer default 0)";
    }

    private static String listCloudColumns(String comments, String records) {
        return "ifnull(d.FileLocationReal, 0) as FileLocationReal, d.ForcedSync, d.ActionSync, d.SyncStatus,"
                + " (ModifiedDate > d.DateSync and d.DateSync != '') as IsChange,"
                + " (select count(*) from " + comments + " m where m.Fk_id_record = " + records + "._id) as CountMarks";
    }

    private static String activeCloud(String dataCloud, String records) {
        return "left join " + dataCloud + " d on d.Fk_id_record = " + records + "._id"
                + " and d.Fk_id_cloud in (select _id from AccountsCloud where IsActive = 1)";
    }

    private static String rawDataCloud(String view, String dataCloud, String records) {
        return "create view " + view + " as select " + records + ".*, d.Fk_id_record, d.IdCloudFile, d.FileNameCloud,"
                + " d.IdCloudFileInfo, d.FileNameInfoCloud, d.IdCloudFolderParentFile, d.SyncStatus, d.Fk_id_cloud,"
                + " d.ActionSync, d.ForcedSync, d.DateSync, d.FileLocationReal,"
                + " ifnull(ModifiedDate, DateTimeRec) as CaseDateModified"
                + " from " + dataCloud + " d join " + records + " on " + records + "._id = d.Fk_id_record";
    }

    static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, "CVRecorder.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : SCHEMA) db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DBHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(uri.getLastPathSegment());
        return builder.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs,
                uri.getQueryParameter("groupBy"), null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(uri.getLastPathSegment(), "_id", values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                if (db.insert(uri.getLastPathSegment(), "_id", cv) >= 0) count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }
}
