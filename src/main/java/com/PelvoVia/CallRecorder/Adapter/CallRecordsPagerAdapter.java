/*
 * Provides a fixed set of call-record tabs to a fragment state pager, with one CallRecordsFragment
 * per fragment type and titles taken from string resources. Fragments are kept in a list with one
 * slot per type, first filled with nulls. getItem reuses a stored fragment or creates one with
 * newInstance and stores it. setFragment puts a fragment into a slot, either overwriting it or
 * only filling an empty one.
 */
package com.PelvoVia.CallRecorder.Adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.PelvoVia.CallRecorder.Fragments.CallRecordsFragment;
import com.PelvoVia.General.Interface.ICVRFragment;
import com.PelvoVia.R;

import java.util.ArrayList;
import java.util.Locale;

public class CallRecordsPagerAdapter extends FragmentStatePagerAdapter
{
    private ArrayList<ICVRFragment> mFragments;
    private Context mContext;

    public CallRecordsPagerAdapter(Context context, FragmentManager fm)
    {
        super(fm);

        mContext = context;
        mFragments = new ArrayList<>();

        int NUMBER_FRAGMENT = CallRecordsFragment.TypeFragment.SIZE;

        //Reserves slots to store Fragments
        for(int i = 0; i < NUMBER_FRAGMENT; i++)
            mFragments.add(null);
    }

    @Override
    public Fragment getItem(int i)
    {

        // A stored fragment is returned as it is; an empty slot gets a new fragment for position
        // i, which is then stored.
        ICVRFragment fragment = (i < mFragments.size()) ? mFragments.get(i) : null;

        if(fragment == null)
        {
            fragment = CallRecordsFragment.newInstance(i);
            setFragment(i, (CallRecordsFragment) fragment, true);
        }

        return (Fragment) fragment;
    }

    public CallRecordsFragment getCRItem(int Position)
    {
        // Returns null for positions past the slots and for slots not yet filled.
        if(Position < mFragments.size())
            return (CallRecordsFragment)mFragments.get(Position);
        else
            return null;
    }

    public void setFragment(int RelativePosition, CallRecordsFragment frg, boolean free)
    {
        // free=false always overwrites the slot, while free=true fills it only when it is empty
        // and keeps any fragment already there.
        if(!free)
        {
            mFragments.set(RelativePosition, frg);
        }
        else
        {
            if((RelativePosition >= mFragments.size()) || (mFragments.get(RelativePosition) == null))
                mFragments.set(RelativePosition, frg);
        }
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        Locale l = Locale.getDefault();
        // Titles are upper-cased with the device's default locale.
        switch (position)
        {
            case CallRecordsFragment.TypeFragment.CR_All:
                return mContext.getString(R.string.tab_label_All).toUpperCase(l);
            case CallRecordsFragment.TypeFragment.CR_Inc:
                return mContext.getString(R.string.tab_label_Inc).toUpperCase(l);
            case CallRecordsFragment.TypeFragment.CR_Out:
                return mContext.getString(R.string.tab_label_Out).toUpperCase(l);
            case CallRecordsFragment.TypeFragment.CR_Fav:
                return mContext.getString(R.string.tab_label_Fav).toUpperCase(l);
        }
        // Positions with no matching type get an empty title.
        return "";
    }

    @Override
    public int getCount()
    {
        return CallRecordsFragment.TypeFragment.SIZE;
    }
}
