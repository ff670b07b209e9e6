/*
 * Wraps a supplied NativeExpressAdView with an enable and disable switch that sets its visibility,
 * and sends a new ad request on each show. The nested Factory builds 290 by 80 views whose unit
 * ids come from string resources and starts loading them at once. It can also append an
 * AdPreference item to a preference screen.
 */
package com.PelvoVia.ads

import android.content.Context
import android.preference.PreferenceScreen
import android.view.View

import com.PelvoVia.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.NativeExpressAdView

class NativeAds(val nativeAdView: NativeExpressAdView) {
    /**
     * Records the last enable or disable call alongside the visibility change.
     */
    private var disableAds = false

    fun enableAds() {
        disableAds = false
        nativeAdView.visibility = View.VISIBLE
    }

    fun disableAds() {
        disableAds = true
        nativeAdView.visibility = View.GONE
    }

    /**
     * Every call sends a new request, with no check for one already in progress.
     */
    fun show() {
        loadNativeAd()
    }

    private fun loadNativeAd() {
        val builder = AdRequest.Builder()
        nativeAdView.loadAd(builder.build())
    }

    object Factory {
        fun buildNativeAdsNavPanel(context: Context): NativeExpressAdView {
            val adsItemID = context.getString(R.string.MY_AD_UNIT_ID_NATIVE_NAV_PANEL)
            return buildNativeAds(context, adsItemID)
        }

        fun buildNativeAdsSettings(context: Context): NativeExpressAdView {
            val adsItemID = context.getString(R.string.MY_AD_UNIT_ID_NATIVE_SETTINGS)
            return buildNativeAds(context, adsItemID)
        }

        /**
         * Appends one AdPreference to the given screen on each call, so two calls add two items.
         */
        fun buildNativeAdsSettingsItem(context: Context, rootPref: PreferenceScreen) {
            rootPref.addPreference(AdPreference(context))
        }

        /**
         * The returned view has already begun loading, so it can be placed in a layout without a
         * separate load call.
         */
        private fun buildNativeAds(context: Context, adUnitId: String): NativeExpressAdView {
            val view = NativeExpressAdView(context)
            view.adSize = AdSize(290, 80)
            view.adUnitId = adUnitId
            val adRequest = AdRequest.Builder()
            view.loadAd(adRequest.build())
            return view
        }
    }
}
