package com.PelvoVia.CallRecorder.DataModel;

import android.content.ContentValues;

import com.PelvoVia.General.DataModel.ContentValuesHelper;

/**
 * Columns of a CRSpRecordCloud row: the call record and its SpRecord id ('' until uploaded).
 */
public class CRSpRecordCHelper {

    /** -1 or null leaves a column unset. */
    public static ContentValues createContentValues(int idRecord, String idCloudFile) {
        ContentValues cv = new ContentValues();
        ContentValuesHelper.setInt(cv, "Fk_id_record", idRecord);
        ContentValuesHelper.setString(cv, "IdCloudFile", idCloudFile);
        return cv;
    }
}
