package com.PelvoVia.ads;

import android.content.Context;

/**
 * Base of every ad: keeps the context the ad is shown in.
 */
public abstract class AdsBase implements IAds {

    private final Context context;

    public AdsBase(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
