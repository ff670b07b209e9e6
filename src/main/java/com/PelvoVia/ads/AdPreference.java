package com.PelvoVia.ads;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

import com.PelvoVia.R;

/**
 * The settings screen's entry that shows the native settings ad.
 */
public class AdPreference extends Preference {

    public AdPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        IAds ad = new NativeAdPreferences(getContext()).init(getContext().getString(R.string.MY_AD_UNIT_ID_NATIVE_SETTINGS));
        return ManagerAds2.INSTANCE.registerAdsAndShow(ad).getView();
    }
}
