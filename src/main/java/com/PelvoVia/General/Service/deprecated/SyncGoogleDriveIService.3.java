package com.PelvoVia.General.Service.deprecated;

import android.app.IntentService;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.PelvoVia.CallRecorder.DataModel.CRCCHelper;
import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.CallRecorder.DataModel.CRDCCHelper;
import com.PelvoVia.General.DataModel.ContentValuesHelper;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.VoiceRecorder.DataModel.VRCCHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VRDCCHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.services.drive.model.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An IntentService that reconciles voice and call records and their XML info files between Google
 * Drive and the local content provider. Newer timestamps win.
 */
public class SyncGoogleDriveIService extends IntentService implements GoogleApiClient.ConnectionCallbacks,
                                                          GoogleApiClient.OnConnectionFailedListener,
                                                          MediaHttpUploaderProgressListener
{
    private com.PelvoVia.General.Settings mSettings;

    /**
     * Together with a record id, this is the key for the rows this service writes to the DataCloud
     * tables.
     */
    private int mIdCloud;
    /**
     * Used both to read CaseDateModified and to write the sync time, so stored dates round-trip
     * through the same pattern in the device time zone. SimpleDateFormat is not thread-safe;
     * IntentService runs intents one at a time on its worker thread.
     */
    private SimpleDateFormat mDtfInternet = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Logger log = LoggerFactory.getLogger("SyncGoogleDriveIService");

    /**
     * Cloud titles become local file names, so names that are empty, are "." or "..", or contain a
     * separator or NUL are rejected. Such names could resolve outside dir.
     */
    private static java.io.File fileInDir(String dir, String name) throws IOException
    {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
            throw new IOException("Invalid file name: " + name);
        }
        return new java.io.File(dir, name);
    }

    /**
     * A difference is reported by default, so a null or absent cache file always counts as changed
     * and gets uploaded.
     */
    private boolean filesHaveDifferences(File fileOnDisk, java.io.File fileInCache)
    {
        boolean Result = true;

        if (fileInCache != null && fileInCache.exists()) {
          FileInputStream is = null;
          String localHash = "";

          try {
              is = new FileInputStream(fileInCache);
            // encodeHex gives lowercase hex, 32 characters for the 16-byte MD5, so it can be
            // compared directly with the checksum string Drive reports.
            localHash = new String(Hex.encodeHex(DigestUtils.md5(is)));
          } catch (FileNotFoundException e) {
            e.printStackTrace();
            log.error("", e);
          } catch (IOException e) {
            e.printStackTrace();
            log.error("", e);
          }
         finally {
            if (is != null) {
              try {
                is.close();
              } catch (IOException e) {
                e.printStackTrace();
                log.error("", e);
              }
            }
          }

          // Only an exact match of the two hex digests clears the difference flag.
          if (fileOnDisk.getMd5Checksum().equals(localHash)) {
            Result = false;
          }
        }

        return Result;
      }

      /**
       * Syncs one voice record's info with its Drive XML. A newer cloud copy overwrites favorite,
       * comment and marks locally; a newer local copy is uploaded.
       */
      private  void syncVRAudioFileInfo(Cursor cursor, java.io.File fileInCache, File audioFile, File folder)
      throws IOException
      {

          Date dtLocalModify = null;
          try {
              // A missing or unparsable local date leaves null, which the branch below treats as
              // the cloud copy being newer.
              dtLocalModify = mDtfInternet.parse(CursorHelper.getString(cursor, "CaseDateModified"));
          } catch (ParseException e) {
              e.printStackTrace();
              log.error("", e);
          }
          // The Drive DateTime value is milliseconds since the epoch, so it compares directly with
          // the parsed local date.
          Date cloudModifyDate = new Date(audioFile.getModifiedDate().getValue());

          // Cloud copy is newer or the local date is unknown: take the info from the cloud
          if (dtLocalModify == null || dtLocalModify.before(cloudModifyDate))
          {
            VRecordInfo recordInfo = null;
            if (audioFile != null) {
              recordInfo = new VRecordInfo();
              try {
                recordInfo.parse(downloadFile(audioFile));
              } catch (IOException e) {
                e.printStackTrace();
                log.error("", e);
              } catch (XmlPullParserException e) {
                e.printStackTrace();
                log.error("", e);
              }
            }

            String comment = null;
            // Stays -1 when no info was read; otherwise it carries the flag as 1 or 0.
            int favorite = -1;
            if (recordInfo != null) {
              favorite = (recordInfo.getFavorite().booleanValue() ? 1 : 0);
              comment = recordInfo.getComment();
            }
            int id = VRCCHelper.getId(cursor);
            ContentValues cv = VRCHelper.createContentValues(null, null, -1L, null, -1, null, favorite, comment, -1, -1);
            DBContentProviderManager.VoiceRecords.updateRecord(getApplicationContext(), cv, id);

            // Marks are matched by their time. An existing comment at the same time is updated and
            // a new one is inserted, so repeated syncs do not duplicate marks.
            int i = 0;
            for (int count = recordInfo.getMarks().size(); i < count; i++)
            {
              VRecordInfo.Mark mark = (VRecordInfo.Mark) recordInfo.getMarks().get(i);
              Cursor cMark = null;
              try {
                cMark = DBContentProviderManager.VoiceRecordsComments.getDataTime(
                        getApplicationContext(), id, mark.Time);
                if (cMark != null && cMark.moveToFirst())
                {
                  cv = VRCCHelper.createContentValues(-1, mark.Time, mark.Comment);
                  DBContentProviderManager.VoiceRecordsComments.update(getApplicationContext(), cv, VRCCHelper
                          .getId(cMark));
                }
                else
                {
                  cv = VRCCHelper.createContentValues(id, mark.Time, mark.Comment);
                  DBContentProviderManager.VoiceRecordsComments.insert(getApplicationContext(), cv);
                }
              }
              finally {
                if (cMark != null)
                  cMark.close();
              }

            }

          }
          else if (dtLocalModify != null && dtLocalModify.after(cloudModifyDate))
          {
            // Reached only when the local date is strictly later. Equal timestamps match neither
            // branch and nothing is synced.
            boolean needUpdateInfo = false;
            // The Drive title is brought in line with the local info file name before any update
            // is sent.
            if (!audioFile.getTitle().equals(fileInCache.getName())) {
              audioFile.setTitle(fileInCache.getName());
              needUpdateInfo = true;
            }
            if (filesHaveDifferences(audioFile, fileInCache)) {
              updateFile(audioFile, fileInCache);
            }
            else if (needUpdateInfo) {
              // Content is identical but the title changed, so the update is made without a local
              // file.
              updateFile(audioFile, (java.io.File) null);
            }
          }
    }

    /**
     * Call-record counterpart of syncVRAudioFileInfo, writing through the CR helpers and
     * call-record tables.
     */
    private void syncCRAudioFileInfo(Cursor cursor, java.io.File fileInCache, File audioFile, File folder)
    throws IOException
    {
        Date dtLocalModify = null;
        try {
          // A missing or unparsable local date leaves null, which the branch below treats as the
          // cloud copy being newer.
          dtLocalModify = mDtfInternet.parse(CursorHelper.getString(cursor, "CaseDateModified"));
        } catch (ParseException e) {
          e.printStackTrace();
          log.error("", e);
        }
        // The Drive DateTime value is milliseconds since the epoch, so it compares directly with
        // the parsed local date.
        Date cloudModifyDate = new Date(audioFile.getModifiedDate().getValue());

        // Cloud copy is newer or the local date is unknown: take the info from the cloud
        if (dtLocalModify == null || dtLocalModify.before(cloudModifyDate))
        {
          CRecordInfo recordInfo = null;
          if (audioFile != null) {
            recordInfo = new CRecordInfo();
            try {
              recordInfo.parse(downloadFile(audioFile));
            } catch (IOException e) {
              e.printStackTrace();
              log.error("", e);
            } catch (XmlPullParserException e) {
              e.printStackTrace();
              log.error("", e);
            }
          }

          String comment = null;
          // Stays -1 when no info was read; otherwise it carries the flag as 1 or 0.
          int favorite = -1;
          if (recordInfo != null) {
            favorite = (recordInfo.getFavorite().booleanValue() ? 1 : 0);
            comment = recordInfo.getComment();
          }
          int id = CRCCHelper.getId(cursor);
          ContentValues cv = CRCHelper.createContentValues(null, null, -1L, null, null, -1, -1, null, favorite, -1, -1, comment);

          DBContentProviderManager.CallRecords.updateRecord(getApplicationContext(), cv, id);

          // Marks are matched by their time. An existing comment at the same time is updated and a
          // new one is inserted, so repeated syncs do not duplicate marks.
          int i = 0;
          for (int count = recordInfo.getMarks().size(); i < count; i++)
          {
            CRecordInfo.Mark mark = (CRecordInfo.Mark) recordInfo.getMarks().get(i);
            Cursor cMark = null;
            try {
              cMark = DBContentProviderManager.CallRecordsComments.getDataTime(
                      getApplicationContext(), id, mark.Time);
              if (cMark != null && cMark.moveToFirst())
              {
                cv = CRCCHelper.createContentValues(-1, mark.Time, mark.Comment);
                DBContentProviderManager.CallRecordsComments.update(getApplicationContext(),
                                                                    cv, CRCCHelper.getId(cMark));
              }
              else
              {
                cv = CRCCHelper.createContentValues(id, mark.Time, mark.Comment);
                DBContentProviderManager.CallRecordsComments.insert(getApplicationContext(), cv);
              }
            }
            finally {
              if (cMark != null) {
                cMark.close();
              }
            }
          }
        }
        else if (dtLocalModify != null && dtLocalModify.after(cloudModifyDate))
        {
          // Reached only when the local date is strictly later. Equal timestamps match neither
          // branch and nothing is synced.
          boolean needUpdateInfo = false;
          if (!audioFile.getTitle().equals(fileInCache.getName())) {
            audioFile.setTitle(fileInCache.getName());
            needUpdateInfo = true;
          }
          if (filesHaveDifferences(audioFile, fileInCache)) {
            updateFile(audioFile, fileInCache);
          }
          else if (needUpdateInfo)
            updateFile(audioFile, (java.io.File) null);
        }
    }

    /**
     * Handles one Drive voice audio file. A known file name refreshes its info and cloud row; an
     * unknown one creates a local record, its marks and its cloud row.
     */
    private void syncVRItem(File folder, File audioFile, File infoFile, String dirSyncCache, boolean isDataExists)
    throws FileNotFoundException, IOException, ParseException
    {
        Cursor cVRDC = null;
        try
        {
          cVRDC = DBContentProviderManager.VoiceRecordsDataCloud.getRawData(getApplicationContext(),
                          "NameFile = " + DatabaseUtils.sqlEscapeString(audioFile.getTitle()), null);
          File infoCloudFile = null;
          boolean bExistsFullLocaleFile = false;

          if ((cVRDC != null) && (cVRDC.moveToFirst()))
          {
            int idRecord = VRCHelper.getId(cVRDC);

            cVRDC.moveToFirst();

            java.io.File localFile = new java.io.File(VRCHelper.getPathFile(cVRDC));

            // The info file takes the audio base name without extension, e.g. "rec1.amr" gives
            // "rec1.xml" in the temp dir.
            String pathFileXml = FilenameUtils.getBaseName(localFile.getName());
            java.io.File localInfoFile = null;
            try
            {
              localInfoFile = new java.io.File(this.mSettings.getOutputDirTemp(), pathFileXml + ".xml");
              // A leftover temp file from an earlier run is removed so the XML is written fresh.
              if (localInfoFile.exists())
              {
                localInfoFile.delete();
              }

              writeVRInfoToFile(cVRDC, localInfoFile);
              // Without an info file in Drive a new one is uploaded into folder; otherwise the
              // local and cloud info are reconciled by date.
              if (infoFile == null)
              {
                infoCloudFile = insertFile(localInfoFile, "text/xml", new String[] { folder.getId() });
              }
              else
              {
                syncVRAudioFileInfo(cVRDC, localInfoFile, infoFile, folder);
                infoCloudFile = infoFile;
              }
            }
            finally
            {
              // The temp XML is removed even when the upload or reconcile throws.
              if ((localInfoFile != null) && (localInfoFile.exists()))
                localInfoFile.delete();
            }
            if ((localInfoFile != null) && (localInfoFile.exists()))
            {
              localInfoFile.delete();
            }
            localFile = syncVRAudioFile(cVRDC, localFile, audioFile, folder);
            bExistsFullLocaleFile = localFile.exists();

            // The value is 2 when the full audio file exists locally after syncing, and 1 when
            // only the cloud copy is present.
            int numSynced = bExistsFullLocaleFile ? 2 : 1;

            ContentValues cv = VRDCCHelper.createContentValues(
                                idRecord, audioFile.getId(), audioFile.getTitle(),
                                infoCloudFile.getId(), infoCloudFile.getTitle(),
                                folder.getId(), numSynced, this.mIdCloud, 0,
                                0, this.mDtfInternet.format( Calendar.getInstance().getTime()),
                                0);

            DBContentProviderManager.VoiceRecordsDataCloud.update(getApplicationContext(), cv, idRecord, mIdCloud);
          }
          else
          {
            VRecordInfo recordInfo = null;
            int favorite = -1;
            String comment = null;
            int duration = 0;

            if (infoFile != null) {
              recordInfo = new VRecordInfo();
              try {
                recordInfo.parse(downloadFile(infoFile));
              } catch (IOException e) {
                e.printStackTrace();
                log.error("", e);
              } catch (XmlPullParserException e) {
                e.printStackTrace();
                log.error("", e);
              }
            }

            if (recordInfo != null) {
              favorite = recordInfo.getFavorite().booleanValue() ? 1 : 0;
              comment = recordInfo.getComment();
              duration = recordInfo.getDuration();
            }

            int idRecord = -1;

            // The Drive title becomes the cache file name. fileInDir throws IOException for a name
            // that could leave dirSyncCache.
            java.io.File localFile = fileInDir(dirSyncCache, audioFile.getTitle());

            // When isDataExists is set nothing is downloaded, and the record is built from
            // whatever is already at localFile.
            if (!isDataExists)
            {
                downloadFile(audioFile, localFile);
            }

            try
            {
              ContentValues cv = VRCHelper.parseRecord(getApplicationContext(), localFile.getPath(), true,
                              favorite, comment, 0,
                              0);

              // No local audio: take size and duration from the cloud data
              if (!localFile.exists())
              {
                ContentValuesHelper.setLong(cv, "FileSize", audioFile.getFileSize());
                ContentValuesHelper.setInt(cv, "DurationRec", duration);
              }
              Uri uriNewRecord = DBContentProviderManager.VoiceRecords.insertRecord(getApplicationContext(), cv);
              if (uriNewRecord != null)
              {
                  // The new row id is the last URI segment. It stays -1 when the insert returns
                  // null, and then no marks or cloud row are written.
                  idRecord = Integer.parseInt(uriNewRecord.getLastPathSegment());

              }
            }
            catch (ParseException e) {
              e.printStackTrace();
              log.error("", e);
            }

            if (idRecord > 0)
            {
              int i = 0;
              for (int count = recordInfo.getMarks().size(); i < count; i++) {
                VRecordInfo.Mark mark = (VRecordInfo.Mark) recordInfo.getMarks().get(i);
                ContentValues cv = VRCCHelper.createContentValues(
                                    idRecord, mark.Time, mark.Comment);
                DBContentProviderManager.VoiceRecordsComments.insert(getApplicationContext(), cv);
              }
            }

            if (idRecord > 0) {
              Cursor cVR = null;
              try {
                int idCloud = this.mIdCloud;
                // The cloud row is keyed by record id and mIdCloud; an existing row is updated,
                // otherwise one is inserted.
                cVR = DBContentProviderManager.VoiceRecordsDataCloud.getOfKey(getApplicationContext(), idRecord, idCloud);

                int numSync = localFile.exists() ? 2 : 1;
                Date currentDate = Calendar.getInstance().getTime();
                ContentValues cv;
                if ((cVR != null) && (cVR.moveToFirst())) {
                  cv = VRDCCHelper.createContentValues(-1, audioFile.getId(), audioFile.getTitle(), infoFile.getId(), infoFile.getTitle(), folder.getId(), numSync, -1, 0, 0, this.mDtfInternet.format(currentDate), 0);

                  DBContentProviderManager.VoiceRecordsDataCloud.update(getApplicationContext(), cv, idRecord, idCloud);
                } else {
                  cv = VRDCCHelper.createContentValues(
                                          idRecord, audioFile.getId(), audioFile.getTitle(),
                                          infoFile.getId(), infoFile.getTitle(), folder.getId(),
                                          1, idCloud,
                                          0, 0, this.mDtfInternet.format(currentDate),
                                          0);

                  DBContentProviderManager.VoiceRecordsDataCloud.insert(getApplicationContext(), cv);
                }
              }
              finally
              {
                if (cVR != null)
                  cVR.close();
              }
            }
          }
          // This runs only when the item finished without an exception; a throw skips it but still
          // closes the cursor.
          addSyncItem(audioFile.getTitle());
        } finally {
            if (cVRDC != null) {
                cVRDC.close();
            }
        }

    }

    /**
     * Call-record counterpart of syncVRItem; typeRec is passed through to CRCHelper.parseRecord
     * for new records.
     */
    private void syncCRItem(File folder, File audioFile, File infoFile, int typeRec,
                String dirSyncCache, boolean isDataExists)
    throws FileNotFoundException, IOException, ParseException
    {
        Cursor cCRDC = null;
        try
        {
          cCRDC = DBContentProviderManager.CallRecordsDataCloud.getRawData(getApplicationContext(),
                          "NameFile = " + DatabaseUtils.sqlEscapeString(audioFile.getTitle()), null);
          File infoCloudFile = null;
          boolean bExistsFullLocaleFile = false;

          if ((cCRDC != null) && (cCRDC.moveToFirst()))
          {
            int idRecord = CRCHelper.getId(cCRDC);

            cCRDC.moveToFirst();
            java.io.File localFile = new java.io.File(CRCHelper.getPathFile(cCRDC));

            // The info file takes the audio base name without extension, e.g. "rec1.amr" gives
            // "rec1.xml" in the temp dir.
            String pathFileXml = FilenameUtils.getBaseName(localFile.getName());
            java.io.File localInfoFile = null;
            try
            {
              localInfoFile = new java.io.File(this.mSettings.getOutputDirTemp(), pathFileXml + ".xml");
              // A leftover temp file from an earlier run is removed so the XML is written fresh.
              if (localInfoFile.exists())
              {
                localInfoFile.delete();
              }

              writeCRInfoToFile(cCRDC, localInfoFile);
              // Without an info file in Drive a new one is uploaded into folder; otherwise the
              // local and cloud info are reconciled by date.
              if (infoFile == null)
              {
                infoCloudFile = insertFile(localInfoFile, "text/xml", new String[] { folder.getId() });
              }
              else
              {
                syncCRAudioFileInfo(cCRDC, localInfoFile, infoFile, folder);
                infoCloudFile = infoFile;
              }
            }
            finally
            {
              // The temp XML is removed even when the upload or reconcile throws.
              if ((localInfoFile != null) && (localInfoFile.exists()))
                localInfoFile.delete();
            }
            if ((localInfoFile != null) && (localInfoFile.exists()))
            {
              localInfoFile.delete();
            }
            localFile = syncCRAudioFile(cCRDC, localFile, audioFile, folder);
            bExistsFullLocaleFile = localFile.exists();

            // The value is 2 when the full audio file exists locally after syncing, and 1 when
            // only the cloud copy is present.
            int numSynced = bExistsFullLocaleFile ? 2 : 1;
            ContentValues cv = CRDCCHelper.createContentValues(
                                idRecord, audioFile.getId(), audioFile.getTitle(),
                                infoCloudFile.getId(), infoCloudFile.getTitle(),
                                folder.getId(), numSynced, this.mIdCloud, 0,
                                0, this.mDtfInternet.format(Calendar.getInstance().getTime()),
                                0);

            DBContentProviderManager.CallRecordsDataCloud.update(getApplicationContext(), cv, idRecord, mIdCloud);
          }
          else
          {
            CRecordInfo recordInfo = null;
            int favorite = -1;
            int duration = 0;
            String comment = null;
            int idRecord = -1;
            if (infoFile != null) {
              recordInfo = new CRecordInfo();
              try {
                recordInfo.parse(downloadFile(infoFile));
              } catch (IOException e) {
                e.printStackTrace();
                log.error("", e);
              } catch (XmlPullParserException e) {
                e.printStackTrace();
                log.error("", e);
              }
            }

            if (recordInfo != null) {
              favorite = recordInfo.getFavorite().booleanValue() ? 1 : 0;
              comment = recordInfo.getComment();
              duration = recordInfo.getDuration();
            }

            // The Drive title becomes the cache file name. fileInDir throws IOException for a name
            // that could leave dirSyncCache.
            java.io.File localRecFile = fileInDir(dirSyncCache, audioFile.getTitle());
            // When isDataExists is set nothing is downloaded, and the record is built from
            // whatever is already at localRecFile.
            if (!isDataExists) {
              downloadFile(audioFile, localRecFile);
            }
            try
            {
              ContentValues cv = CRCHelper.parseRecord(
                              getApplicationContext(), localRecFile.getPath(), typeRec, true,
                              favorite, 0, 0,
                              comment);

              // No local audio: take size and duration from the cloud data
              if (!localRecFile.exists()) {
                ContentValuesHelper.setLong(cv, "FileSize", audioFile.getFileSize());
                ContentValuesHelper.setInt(cv, "DurationRec", duration);
              }
              Uri uriNewRecord = DBContentProviderManager.CallRecords.insertRecord(getApplicationContext(), cv);
              if (uriNewRecord != null) {
                // The new row id is the last URI segment. It stays -1 when the insert returns
                // null, and then no marks or cloud row are written.
                idRecord = Integer.parseInt(uriNewRecord.getLastPathSegment());
              }
            } catch (ParseException e) {
              e.printStackTrace();
              log.error("", e);
            }
            if (idRecord > 0)
            {
              int i = 0;
              for (int count = recordInfo.getMarks().size(); i < count; i++) {
                CRecordInfo.Mark mark = (CRecordInfo.Mark) recordInfo.getMarks().get(i);
                ContentValues cv = CRCCHelper.createContentValues(
                                    idRecord, mark.Time, mark.Comment);
                DBContentProviderManager.CallRecordsComments.insert(getApplicationContext(), cv);
              }
            }
            if (idRecord > 0)
            {
              int idCloud = this.mIdCloud;

              ContentValues cv;
              Cursor cCR = null;
              try {
                // The cloud row is keyed by record id and mIdCloud; an existing row is updated,
                // otherwise one is inserted.
                cCR = DBContentProviderManager.CallRecordsDataCloud.getOfKey(getApplicationContext(),
                                idRecord, idCloud);

                int numSync = localRecFile.exists() ? 2 : 1;
                Date currentDate = Calendar.getInstance().getTime();
                if ((cCR != null) && (cCR.moveToFirst())) {
                  cv = CRDCCHelper.createContentValues(-1,
                        audioFile.getId(), audioFile.getTitle(),
                        infoFile.getId(), infoFile.getTitle(),
                        folder.getId(),
                        numSync,
                        -1, 0, 0,
                        this.mDtfInternet.format(currentDate),
                        0);

                  DBContentProviderManager.CallRecordsDataCloud.update(getApplicationContext(), cv, idRecord, idCloud);
                } else {
                  cv = CRDCCHelper.createContentValues(
                                          idRecord, audioFile.getId(), audioFile.getTitle(),
                                          infoFile.getId(), infoFile.getTitle(), folder.getId(),
                                          1, idCloud,
                                          0, 0, this.mDtfInternet.format(currentDate),
                                          0);

                  DBContentProviderManager.CallRecordsDataCloud.insert(getApplicationContext(), cv);
                }
              }
              finally {
                if (cCR != null)
                  cCR.close();
              }
            }
          }
          // This runs only when the item finished without an exception; a throw skips it but still
          // closes the cursor.
          addSyncItem(audioFile.getTitle());
        } finally {
            if (cCRDC != null) {
              cCRDC.close();
            }
        }
    }
}
