package com.PelvoVia.CallRecorder.DataModel;

import android.database.Cursor;

import com.PelvoVia.General.DataModel.CursorHelper;

/**
 * An Exceptions row. A new item is a phone number (type 1) that is not recorded (action 1).
 */
public class ExceptionItem {

    private long mId = 0;
    private String mTitle = "";
    private String mPhoneNumber = "";
    private int mType = 1;
    private int mAction = 1;

    public ExceptionItem() {
    }

    public ExceptionItem(Cursor cursor) {
        mId = CREHelper.getId(cursor);
        mTitle = CursorHelper.getString(cursor, "Title");
        mPhoneNumber = CursorHelper.getString(cursor, "Phone");
        mType = CursorHelper.getInt(cursor, "Type");
        mAction = CursorHelper.getInt(cursor, "Action");
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getAction() {
        return mAction;
    }

    public void setAction(int action) {
        mAction = action;
    }
}
