package com.PelvoVia.VoiceRecorder.DataModel;

import android.content.ContentValues;

import com.PelvoVia.General.DataModel.ContentValuesHelper;

/**
 * Columns of a VoiceRecordsDataCloud row (a voice record's state in a cloud account).
 */
public class VRDCCHelper {

    /** -1 or null leaves a column unset. */
    public static ContentValues createContentValues(int idRecord, String idCloudFile, String fileNameCloud,
            String idCloudFileInfo, String fileNameInfoCloud, String idCloudFolderParentFile, int syncStatus,
            int idCloud, int actionSync, int forcedSync, String dateSync, int fileLocationReal) {
        ContentValues cv = new ContentValues();
        ContentValuesHelper.setInt(cv, "Fk_id_record", idRecord);
        ContentValuesHelper.setString(cv, "IdCloudFile", idCloudFile);
        ContentValuesHelper.setString(cv, "FileNameCloud", fileNameCloud);
        ContentValuesHelper.setString(cv, "IdCloudFileInfo", idCloudFileInfo);
        ContentValuesHelper.setString(cv, "FileNameInfoCloud", fileNameInfoCloud);
        ContentValuesHelper.setString(cv, "IdCloudFolderParentFile", idCloudFolderParentFile);
        ContentValuesHelper.setInt(cv, "SyncStatus", syncStatus);
        ContentValuesHelper.setInt(cv, "Fk_id_cloud", idCloud);
        ContentValuesHelper.setInt(cv, "ActionSync", actionSync);
        ContentValuesHelper.setInt(cv, "ForcedSync", forcedSync);
        ContentValuesHelper.setString(cv, "DateSync", dateSync);
        ContentValuesHelper.setInt(cv, "FileLocationReal", fileLocationReal);
        return cv;
    }
}
