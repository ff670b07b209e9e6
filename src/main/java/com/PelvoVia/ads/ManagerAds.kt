/*
 * Drives the free main activity's banner and interstitial directly, without the IAds types.
 * initAllAds initialises the SDK with the app id, loads a banner into the ad container, and
 * prepares an interstitial that reloads after each close. showInterstitialAd counts calls and
 * shows the interstitial on every tenth call. enableAds and disableAds switch the banner container
 * and interstitial display together. showInterstitialAd needs initInterstitialAd to have run
 * first.
 */
package com.PelvoVia.ads

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.PelvoVia.General.Activity.MainFreeActivity
import com.PelvoVia.General.Utils.Utils
import com.PelvoVia.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

class ManagerAds(val activity: MainFreeActivity) {
    object Const {
        const val CYCLE_SHOW_ADS = 9
    }

    private var adView: AdView? = null
    private var interstitialAd: com.google.android.gms.ads.InterstitialAd? = null
    private var currentAdsCycle = 0
    private val AD_UNIT_ID: String = activity.getString(R.string.MY_AD_UNIT_ID_BANNER)
    private val MY_ADMOB_APP_ID: String = activity.getString(R.string.MY_ADMOB_APP_ID)
    /**
     * This flag only stops ads from being shown. The banner keeps its loaded ad, and the
     * interstitial keeps being requested while ads are disabled.
     */
    private var disableAds = false
    private var layoutAds: LinearLayout? = null

    private fun isShowAds(): Boolean {
        return currentAdsCycle == Const.CYCLE_SHOW_ADS
    }

    public fun enableAds() {
        disableAds = false
        layoutAds?.visibility = View.VISIBLE
    }

    public fun disableAds() {
        disableAds = true
        layoutAds?.visibility = View.GONE
    }

    fun initAllAds() {
        initMobileAds()
        initAds()
        initInterstitialAd()
    }

    fun initMobileAds() {
        MobileAds.initialize(activity, MY_ADMOB_APP_ID)
    }

    fun initAds() {
        adView = AdView(activity)
        adView!!.adUnitId = AD_UNIT_ID
        adView!!.adSize = AdSize.BANNER

        layoutAds = activity.findViewById(R.id.sl_llPlaceADView)
        // A failed cast only skips the margins; the banner is still attached below.
        try {
            val lp = layoutAds!!.layoutParams as RelativeLayout.LayoutParams
            val dp = Utils.convertDpToPixel(4f, activity)
            lp.setMargins(0, dp, 0, dp)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        layoutAds!!.addView(adView)

        val adRequest = AdRequest.Builder()
                .build()
        adView!!.loadAd(adRequest)
    }
    
    fun initInterstitialAd() {
        interstitialAd = com.google.android.gms.ads.InterstitialAd(activity)
        interstitialAd!!.adUnitId = activity.getString(R.string.MY_AD_UNIT_ID_INTERSTITIAL)
        loadInterstitialAd()

        interstitialAd!!.adListener = object : AdListener() {
            override fun onAdClosed() {
                loadInterstitialAd()
            }
        }
    }

    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder()
                .build()
        interstitialAd!!.loadAd(adRequest)
    }

    fun showInterstitialAd() {
        // A new ad is requested whenever none is ready, even while ads are disabled, so one may be
        // available on a later turn.
        if (!interstitialAd!!.isLoaded) {
            loadInterstitialAd()
        }
        if (!disableAds && isShowAds()) {
            if (interstitialAd!!.isLoaded) {
                interstitialAd!!.show()
                activity.pausePlay()
            }
        }
        incInterstitialAdCycle()
    }

    /**
     * Unlike the other cycle counters, this value runs from 1 to 10. The tenth call sees 9, may
     * show the ad, then becomes 10. The eleventh call sees 10, is reset, and becomes 1, so the
     * next show falls on call twenty: still every tenth call.
     */
    private fun incInterstitialAdCycle() {
        if (currentAdsCycle > Const.CYCLE_SHOW_ADS) {
            currentAdsCycle = 0
        }
        currentAdsCycle++
    }

    fun pauseAds() {
        adView?.pause()
    }

    fun resumeAds() {
        // Resuming is skipped while ads are disabled but pausing is not. A banner paused while
        // disabled stays paused until ads are enabled and resumeAds runs again.
        if (adView != null && !disableAds) {
            adView?.resume()
        }
    }

    fun destroyAds() {
        if (adView == null) {
            return
        }
        try {
            adView!!.removeAllViews()
            adView!!.destroy()
        } catch (e: Exception) {
        }
    }

}
