package com.PelvoVia.VoiceRecorder.Adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.PelvoVia.General.Interface.ICVRFragment;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.Fragmens.VoiceRecordsFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The voice-record tabs (Dict, All, Favourite), as CallRecordsPagerAdapter holds the call-record
 * ones; each tab registers itself through setFragment.
 */
public class VoiceRecordsPagerAdapter extends FragmentStatePagerAdapter {

    public static final int TYPE_DICT = 0;
    public static final int TYPE_ALL = 1;
    public static final int TYPE_FAV = 2;
    private static final int SIZE = 3;

    private final ArrayList<ICVRFragment> mFragments = new ArrayList<>();
    private final Context mContext;

    public VoiceRecordsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
        for (int i = 0; i < SIZE; i++)
            mFragments.add(null);
    }

    @Override
    public Fragment getItem(int i) {
        ICVRFragment fragment = mFragments.get(i);
        if (fragment == null) {
            fragment = VoiceRecordsFragment.newInstance(i);
            setFragment(i, fragment, true);
        }
        return (Fragment) fragment;
    }

    public ICVRFragment getVRItem(int position) {
        return mFragments.get(position);
    }

    /** With free, the slot is filled only when empty. */
    public void setFragment(int position, ICVRFragment fragment, boolean free) {
        if (!free || mFragments.get(position) == null)
            mFragments.set(position, fragment);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Locale l = Locale.getDefault();
        switch (position) {
            case TYPE_DICT:
                return mContext.getString(R.string.tab_label_Dict).toUpperCase(l);
            case TYPE_ALL:
                return mContext.getString(R.string.tab_label_All).toUpperCase(l);
            case TYPE_FAV:
                return mContext.getString(R.string.tab_label_Fav).toUpperCase(l);
        }
        return "";
    }

    @Override
    public int getCount() {
        return SIZE;
    }
}
