/*
 * Drives the shared rewarded-video instance from MobileAds. init loads a first video and reloads
 * it after each close. show plays a loaded video and pauses playback in the given activity. A
 * counter decides which show calls may play a video, and init must run before show because ad is
 * lateinit.
 */
package com.PelvoVia.ads

import android.content.Context
import android.view.View

import com.PelvoVia.General.Activity.MainFreeActivity
import com.PelvoVia.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

class RewardedAd(context: Context, val activity: MainFreeActivity) : AdsBase(context) {

    object Const {
        /**
         * At 0, currentAdsCycle starts at 0 and incInterstitialAdCycle sets it back to 0 each
         * time, so every show call may play a loaded video.
         */
        const val CYCLE_SHOW_ADS = 0
    }

    private lateinit var ad: RewardedVideoAd
    private var currentAdsCycle = 0

    private fun isShowAds() = currentAdsCycle == Const.CYCLE_SHOW_ADS

    override fun init(adUnitId: String): IAds {
        ad = MobileAds.getRewardedVideoAdInstance(context)

        loadAd()

        ad.rewardedVideoAdListener = object : RewardedVideoAdListener {
            override fun onRewardedVideoAdLoaded() {}
            override fun onRewardedVideoAdOpened() {}
            override fun onRewardedVideoStarted() {}
            // Reloading on close keeps a video ready for the next show call.
            override fun onRewardedVideoAdClosed() {
                loadAd()
            }

            override fun onRewarded(reward: RewardItem?) {}
            override fun onRewardedVideoAdLeftApplication() {}
            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {}
            override fun onRewardedVideoCompleted() {}
        }

        return this
    }

    override fun show() {
        // A load started here finishes asynchronously, so the isLoaded check below can still be
        // false during this same call.
        if (!ad.isLoaded) loadAd()

        if (isShowAds()) {
            if (ad.isLoaded) {
                ad.show()
                // The activity is paused only when a video was actually shown.
                activity.pausePlay()
            }
        }

        // The counter is advanced on every call, whether or not a video played.
        incInterstitialAdCycle()
    }

    private fun loadAd() {
        // The unit id always comes from the MY_AD_UNIT_ID_REWARDED string resource.
        ad.loadAd(context.getString(R.string.MY_AD_UNIT_ID_REWARDED), AdRequest.Builder().build())
    }

    /**
     * Counts up until it reaches CYCLE_SHOW_ADS, then holds at that value.
     */
    private fun incInterstitialAdCycle() {
        if (currentAdsCycle >= Const.CYCLE_SHOW_ADS) currentAdsCycle = Const.CYCLE_SHOW_ADS
        else currentAdsCycle++
    }

    /**
     * A full-screen video has no view to embed, so getView returns null and hide has nothing to
     * change.
     */
    override fun getView(): View? = null
    override fun hide() {}
    override fun pause() {}
    override fun resume() {}
    override fun destroy() {}
}
