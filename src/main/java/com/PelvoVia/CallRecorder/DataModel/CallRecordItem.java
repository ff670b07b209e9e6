/*
 * Holds one call-recording row read from a database cursor, together with display strings derived
 * from it. The cursor constructor reads each column through CRCHelper and passes it to the
 * matching setter. With a Context it also builds a readable file size and a formatted date, and
 * marks the date as today or yesterday. Without a Context only raw values are stored. Some setters
 * keep derived fields in step, while the checked and marks-exist flags are set only through their
 * own setters.
 */
package com.PelvoVia.CallRecorder.DataModel;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.PelvoVia.General.Const;
import com.PelvoVia.General.Utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CallRecordItem {

    /**
     * Used when the constructor receives dateFlags of zero or less, for example 0 or -1. It shows
     * time, weekday and date with abbreviated names.
     */
    public static final int DATE_FLAGS_DEFAULT = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
            | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
    /**
     * Values for mDateIs; the initial 0 means the date was neither today nor yesterday, or was
     * never classified.
     */
    public static final int DATE_IS_TODAY = 1;
    public static final int DATE_IS_YESTERDAY = 2;


    private long mId = 0;
    private String mFileName = "";
    private String mPathFile = "";
    private String mFileFormat = "";
    private long mFileSize = 0;
    private String mFileSizeView = "";
    private String mNameSubscr = "";
    private String mPhoneSubscr = "";
    private String mDuration = "";
    private int mDurationMS = 0;
    private Date mDate = new Date();
    private String mDateView = "";
    private int mDateIs = 0;
    private int mTypeCall = -1;
    private String mComment = "";
    private Boolean mFavorite = false;
    private Boolean mHide = false;
    private Boolean mIsEdited = false;
    private Boolean mIsChecked = false;
    private Boolean mMarksExist = false;

    public CallRecordItem(Context context, Cursor cursor, int dateFlags) {
        setId(CRCHelper.getId(cursor));
        setFileName(CRCHelper.getNameFile(cursor));
        setPath(CRCHelper.getPathFile(cursor));
        // Only the Context overload fills mFileSizeView, so with a null Context the view string
        // stays empty.
        if (context != null)
            setFileSize(context, CRCHelper.getFileSize(cursor), true);
        else
            setFileSize(CRCHelper.getFileSize(cursor));
        setNameSubscr(CRCHelper.getNameSubscr(cursor));
        setPhoneSubscr(CRCHelper.getPhoneSubscr(cursor));
        setDurationMS(CRCHelper.getDuration(cursor));
        // If parsing fails, the exception is printed and construction continues, leaving mDate at
        // the time the object was created and mDateView empty.
        try {
            if (context != null)
                setDate(context, new SimpleDateFormat(Const.DateTimeFormatDB)
                        .parse(CRCHelper.getDateTime(cursor)), true, dateFlags <= 0 ? DATE_FLAGS_DEFAULT : dateFlags);
            else
                setDate(new SimpleDateFormat(Const.DateTimeFormatDB)
                        .parse(CRCHelper.getDateTime(cursor)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        setTypeCall(CRCHelper.getCallType(cursor));
        // The cursor stores flags as integers, and only exactly 1 becomes true, so a stored 2 or
        // -1 reads as false.
        setFavorite(CRCHelper.getFavorite(cursor) == 1);
        setHide(CRCHelper.getHide(cursor) == 1);
        setEdited(CRCHelper.getIsEdited(cursor) == 1);
        setComment(CRCHelper.getComment(cursor));
    }

    public CallRecordItem(Cursor cursor) {
        // Passes a null Context, so neither the size nor the date display strings are filled.
        this(null, cursor, DATE_FLAGS_DEFAULT);
    }

    public CallRecordItem() {
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
        // The format is recomputed from the name on every call, and there is no separate setter
        // for it.
        mFileFormat = Utils.getFileFormat(fileName);
    }

    public String getPath() {
        return mPathFile;
    }

    public void setPath(String pathFile) {
        this.mPathFile = pathFile;
    }

    public String getFileFormat() {
        return mFileFormat;
    }

    public String getNameSubscr() {
        return mNameSubscr;
    }

    public void setNameSubscr(String nameSubscr) {
        this.mNameSubscr = nameSubscr;
    }

    public String getPhoneSubscr() {
        return mPhoneSubscr;
    }

    public void setPhoneSubscr(String phoneSubscr) {
        this.mPhoneSubscr = phoneSubscr;
    }

    public String getDurationUnix() {
        return mDuration;
    }

    public int getDurationMS() {
        return mDurationMS;
    }

    public void setDurationMS(int durationMS) {
        this.mDurationMS = durationMS;
        // Keeps the text duration in step with the millisecond value that getDurationUnix returns.
        this.mDuration = Utils.convertTimeUnixToNormal(mDurationMS);
    }

    public Date getDate() {
        return mDate;
    }

    public String getDateView() {
        return mDateView;
    }

    public int getDateIs() {return mDateIs; }

    /**
     * This overload changes only mDate, so mDateView and mDateIs keep their earlier values.
     */
    public void setDate(Date mDate) {
        this.mDate = mDate;
    }

    public void setDate(Context context, Date mDate, boolean isToday, int flags) {
        this.mDate = mDate;
        // mDateIs is assigned only when a case matches, so a date older than yesterday, or a call
        // with isToday false, keeps the previous value.
        if (isToday)
            if (DateUtils.isToday(this.mDate.getTime()))
                mDateIs = DATE_IS_TODAY;
            else if (Utils.isYesterDay(this.mDate.getTime()))
                mDateIs = DATE_IS_YESTERDAY;

        // The date is formatted whether or not classification ran, using the flags exactly as
        // passed.
        mDateView = DateUtils.formatDateTime(context, this.mDate.getTime(), flags);
    }

    public int getTypeCall() {
        return mTypeCall;
    }

    public void setTypeCall(int mTypeCall) {
        this.mTypeCall = mTypeCall;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String mComment) {
        this.mComment = mComment;
    }

    public void setFavorite(Boolean isFavorite) {
        this.mFavorite = isFavorite;
    }

    public Boolean getFavorite() {
        return mFavorite;
    }

    /**
     * This overload leaves mFileSizeView unchanged, so it may no longer match the new size.
     */
    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public void setFileSize(Context context, long fileSize, boolean showBytes) {
        this.mFileSize = fileSize;
        mFileSizeView = Utils.getFileSizeForView(context, mFileSize, showBytes);
    }

    public long getFileSize() {
        return mFileSize;
    }

    public String getFileSizeView() {
        return mFileSizeView;
    }

    public Boolean getHide() {
        return mHide;
    }

    public void setHide(Boolean hide) {
        this.mHide = hide;
    }

    public Boolean isEdited() {
        return mIsEdited;
    }

    public void setEdited(Boolean isEdited) {
        this.mIsEdited = isEdited;
    }

    public Boolean isChecked() { return mIsChecked; }

    /**
     * The constructor never sets this flag, so a new item starts unchecked.
     */
    public void setChecked(Boolean checked) { mIsChecked = checked; }

    public Boolean isMarksExist() {
        return mMarksExist;
    }

    public void setMarksExist(Boolean marksExist) {
        this.mMarksExist = marksExist;
    }
}
