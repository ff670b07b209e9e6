package com.PelvoVia.VoiceRecorder.DataModel;

import android.database.Cursor;

import com.PelvoVia.General.Const;
import com.PelvoVia.General.DataModel.CursorHelper;
import com.PelvoVia.General.Utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A VOICE_RECORDS row. Its file is named "[label]_[dd-MM-yyyy]_[HH-mm-ss].ext".
 */
public class VoiceRecordItem {

    private long mId = 0;
    private String mFileName = "";
    private String mFileFormat = "";
    private String mPath = "";
    private long mFileSize = 0;
    private String mLabel = "";
    private String mDuration = "";
    private Date mDate = new Date();
    private boolean mFavorite = false;
    private String mComment = "";

    public VoiceRecordItem() {
    }

    public VoiceRecordItem(Cursor cursor) {
        mId = VRCHelper.getId(cursor);
        setFileName(VRCHelper.getNameFile(cursor));
        mPath = VRCHelper.getPathFile(cursor);
        mFileSize = CursorHelper.getLong(cursor, "FileSize");
        mLabel = VRCHelper.getLabel(cursor);
        mDuration = Utils.convertTimeUnixToNormal(VRCHelper.getDuration(cursor));
        // An unreadable date leaves the time this item was created.
        try {
            mDate = new SimpleDateFormat(Const.DateTimeFormatDB).parse(VRCHelper.getDateTime(cursor));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mFavorite = VRCHelper.getFavorite(cursor) == 1;
        mComment = VRCHelper.getComment(cursor);
    }

    /** The file name with its label part replaced by newLabel. */
    public static String replaceLabel(String newLabel, String fileName) {
        return String.format("[%s%s", newLabel, fileName.substring(fileName.indexOf("]_[")));
    }

    public long getId() {
        return mId;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
        mFileFormat = Utils.getFileFormat(fileName);
    }

    public String getFileFormat() {
        return mFileFormat;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getDuration() {
        return mDuration;
    }

    public Date getDate() {
        return mDate;
    }

    public boolean getFavorite() {
        return mFavorite;
    }

    public void setFavorite(boolean favorite) {
        mFavorite = favorite;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }
}
