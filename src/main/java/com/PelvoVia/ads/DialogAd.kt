/*
 * Acts as an ad, but instead of displaying an ad it opens OfferActivity for a result under the
 * given request code and pauses playback in the activity. It has no view, and its lifecycle
 * methods do nothing.
 */
package com.PelvoVia.ads

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.PelvoVia.General.Activity.MainFreeActivity
import com.PelvoVia.General.Fragments.MainDialogFragment
import com.PelvoVia.license.OfferActivity

class DialogAd(val activity: MainFreeActivity,
               val licenseRequestCode: Int)
    : AdsBase(activity) {
    object Const {
        const val CYCLE_SHOW_ADS = 0
    }

    private var currentAdsCycle = 0
    
    private fun isShowAds(): Boolean {
        return currentAdsCycle == Const.CYCLE_SHOW_ADS
    }

    override fun init(adUnitId: String): IAds {
        return this
    }

    override fun destroy() {
    }

    override fun getView(): View? {
        return null
    }

    override fun show() {
        if (isShowAds()) {
            showOffer()
            activity.pausePlay()
        }
        incInterstitialAdCycle()
    }

    override fun hide() {
    }

    override fun pause() {
    }

    override fun resume() {
    }

    private fun showOffer() {
        val intent = Intent(getContext(), OfferActivity::class.java)
        // The result comes back through the activity's onActivityResult, tagged with
        // licenseRequestCode.
        activity.startActivityForResult(intent, licenseRequestCode)
    }

    private fun showDialog() {
        val dialog = MainDialogFragment()
        val bundle = Bundle()
        bundle.putInt(MainDialogFragment.ARG_DIALOG_TYPE, MainDialogFragment.DialogType.PREMIUM_OR_ADS)

        dialog.arguments = bundle
        dialog.show(activity.supportFragmentManager, "dialog")
    }

    /**
     * Because CYCLE_SHOW_ADS is 0, the counter is 0 at every check and is reset to 0 after each
     * call. So isShowAds is true every time, and show opens the offer on every call.
     */
    private fun incInterstitialAdCycle() {
        if (currentAdsCycle >= Const.CYCLE_SHOW_ADS) {
            currentAdsCycle = 0
        } else {
            currentAdsCycle++
        }
    }
    
    private fun loadAd() {
    }
}
