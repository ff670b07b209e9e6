/*
 * Singleton registry. initManager stores the context and initialises the ads SDK, and must run
 * before anything reads context.
 */
package com.PelvoVia.ads

import android.content.Context

import com.PelvoVia.R
import com.google.android.gms.ads.MobileAds

object ManagerAds2 : ManagerAdsBase() {

    fun initManager(context: Context) {
        super.context = context
        initMobileAds()
    }

    private fun initMobileAds() {
        MobileAds.initialize(context, context.getString(R.string.MY_ADMOB_APP_ID))
    }
}
