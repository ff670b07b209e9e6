/*
 * Copies record ids that a provider query returns into the cloud data table, with one method for
 * call records and one for voice records. Each method builds one ContentValues entry per cursor
 * row. An entry holds the row id and the target account id, with null or zero in every other
 * field. All entries are then written with a single bulk insert.
 */
package com.PelvoVia.General.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.CallRecorder.DataModel.CRDCCHelper;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.VoiceRecorder.DataModel.VRDCCHelper;

public class DBUtilsTemp {

    /***
     * Переносит записи разговоров, которых ещё нет в таблице TableDataCloud, в эту таблицу
     * @param accountId ID аккаунта в который вставлять данные
     */
    public static void insertCRecordsToTableDataCloud(Context context, int accountId) {
        Cursor cursor=null;
        try {
            cursor = DBContentProviderManager.CallRecordsDataCloud.getDataRecordsNotDataCloud(context);
            if (cursor !=null) {

                // The array is sized from the row count so that each row fills exactly one slot.
                // For example, 3 rows use indexes 0 to 2 and lead to one bulkInsert of 3 values.
                ContentValues[] contentValues = new ContentValues[cursor.getCount()];
                int index=0;
                while(cursor.moveToNext()) {
                    contentValues[index++] = CRDCCHelper.createContentValues(
                            CRCHelper.getId(cursor), null, null,null, null,
                            null,0, accountId, 0, 0, null,0);
                }
                // With an empty cursor the array has length 0 and no insert is issued.
                if (contentValues.length>0)
                    DBContentProviderManager.CallRecordsDataCloud.bulkInsert(context, contentValues);
            }
        } finally {
            // Closing in finally releases the cursor even when the bulk insert throws.
            if (cursor !=null) cursor.close();
        }
    }

    /***
     * Переносит записи диктофона, которых ещё нет в таблице TableDataCloud, в эту таблицу
     * @param accountId ID аккаунта в который вставлять данные
     */
    public static void insertVRecordsToTableDataCloud(Context context, int accountId) {
        Cursor cursor=null;
        try {
            cursor = DBContentProviderManager.VoiceRecordsDataCloud.getDataRecordsNotDataCloud(context);
            if (cursor !=null) {

                ContentValues[] contentValues = new ContentValues[cursor.getCount()];
                int index=0;
                while(cursor.moveToNext()) {
                    contentValues[index++] = VRDCCHelper.createContentValues(
                            CRCHelper.getId(cursor), null, null,null, null,
                            null,0, accountId, 0, 0,null,0);
                }
                // The same empty-cursor rule applies here as for call records.
                if (contentValues.length>0)
                    DBContentProviderManager.VoiceRecordsDataCloud.bulkInsert(context, contentValues);
            }
        } finally {
            if (cursor !=null) cursor.close();
        }
    }

}
