package com.PelvoVia.ads;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

/**
 * The settings screen's entry that shows the native settings ad.
 */
public class AdPreference extends Preference {

    public AdPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        IAds ad = ManagerAds2.INSTANCE.registerAdsAndShow(AdsFactory.INSTANCE.createNativeAdsSettings(getContext()));
        return ad.getView();
    }
}
