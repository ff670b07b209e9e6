/*
 * Wraps a NativeExpressAdView that is either built from a unit id or supplied by the caller. A
 * fresh request is sent each time it is shown, and pause, resume and destroy go straight to the
 * view.
 */
package com.PelvoVia.ads

import android.content.Context
import android.view.View

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.NativeExpressAdView

open class NativeAd constructor(context: Context) : AdsBase(context) {

    lateinit var nativeAdView: NativeExpressAdView

    override fun init(adUnitId: String): IAds {
        nativeAdView = NativeExpressAdView(context).apply {
            // Fixed 290 by 80 size, matching the views built by NativeAds.Factory.
            adSize = AdSize(290, 80)
            this.adUnitId = adUnitId
        }

        return this
    }

    /**
     * One of the two init overloads must run first, because nativeAdView is lateinit.
     */
    fun init(nativeAdView: NativeExpressAdView): NativeAd {
        this.nativeAdView = nativeAdView;
        return this
    }

    override fun show() {
        // Skips a new request while one is still loading, so repeated show calls do not stack
        // loads; the view becomes visible either way.
        if (!nativeAdView.isLoading) nativeAdView.loadAd(requestBuilder().build())

        nativeAdView.visibility = View.VISIBLE
    }

    override fun hide() {
        nativeAdView.visibility = View.GONE
    }

    override fun getView(): View = nativeAdView

    private fun requestBuilder() = AdRequest.Builder();

    override fun pause() = nativeAdView.pause()

    override fun resume() = nativeAdView.resume()

    override fun destroy() = nativeAdView.destroy()
}
