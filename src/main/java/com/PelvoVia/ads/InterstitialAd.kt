/*
 * Wraps a Google Mobile Ads interstitial that is loaded in init and reloaded after every close, so
 * a fresh ad waits for the next turn. show counts the turns. On the qualifying turn it displays
 * the ad and pauses playback in the activity, but only if an ad has finished loading by then.
 */
package com.PelvoVia.ads

import android.content.Context
import android.view.View

import com.PelvoVia.General.Activity.MainFreeActivity
import com.PelvoVia.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest

class InterstitialAd(context: Context,
                     val activity: MainFreeActivity)
    : AdsBase(context) {

    object Const {
        const val CYCLE_SHOW_ADS = 9
    }

    /**
     * This field is lateinit, so calling show before init throws, because the ad object does not
     * exist yet.
     */
    private lateinit var interstitialAd: com.google.android.gms.ads.InterstitialAd
    private var currentAdsCycle = 0

    private fun isShowAds(): Boolean {
        return currentAdsCycle == Const.CYCLE_SHOW_ADS
    }

    override fun init(adUnitId: String): IAds {
        interstitialAd = com.google.android.gms.ads.InterstitialAd(getContext())
        interstitialAd.adUnitId = getContext().getString(R.string.MY_AD_UNIT_ID_INTERSTITIAL)
        loadInterstitialAd()

        interstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                loadInterstitialAd()
            }
        }
        return this
    }

    override fun pause() {
    }

    override fun resume() {
    }

    override fun destroy() {
    }

    override fun show() {
        // A missing ad triggers a new request. The request loads asynchronously, so that ad cannot
        // be shown in the same call.
        if (!interstitialAd.isLoaded) {
            loadInterstitialAd()
        }
        if (isShowAds()) {
            if (interstitialAd.isLoaded) {
                interstitialAd.show()
                activity.pausePlay()
            }
        }
        incInterstitialAdCycle()
    }
    
    override fun hide() {
    }

    override fun getView(): View? {
        return null
    }

    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder()
                .build()
        interstitialAd.loadAd(adRequest)
    }

    /**
     * The counter runs from 0 to 9. Calls one to nine raise it from 0 to 9, the tenth call sees 9,
     * may show the ad and resets it to 0. The ad is therefore shown at most once every ten calls.
     */
    private fun incInterstitialAdCycle() {
        if (currentAdsCycle >= Const.CYCLE_SHOW_ADS) {
            currentAdsCycle = 0
        } else {
            currentAdsCycle++
        }
    }
}
