/*
 * Wraps a banner AdView placed inside the activity's ad container. init creates the view, gives
 * the container a vertical margin, then attaches the view and loads an ad. The other methods pass
 * lifecycle calls to the view or show and hide the container. getView depends on init having run,
 * because the container is only looked up there.
 */
package com.PelvoVia.ads

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.PelvoVia.General.Activity.MainFreeActivity
import com.PelvoVia.General.Utils.Utils
import com.PelvoVia.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class BannerAd(context: Context,
               val activity: MainFreeActivity)
    : AdsBase(context) {

    private var layoutAds: LinearLayout? = null
    private var adView: AdView? = null

    override fun init(adUnitId: String): IAds {
        adView = AdView(getContext())
        adView!!.adUnitId = getContext().getString(R.string.MY_AD_UNIT_ID_BANNER)
        adView!!.adSize = AdSize.BANNER

        layoutAds = activity.findViewById(R.id.sl_llPlaceADView)
        // The margin step can fail on its own: if the container's layout params are not
        // RelativeLayout params, the cast throws, the error is logged, and the banner is still
        // added.
        try {
            val lp = layoutAds!!.layoutParams as RelativeLayout.LayoutParams
            val dp = Utils.convertDpToPixel(4f, getContext())
            lp.setMargins(0, dp, 0, dp)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        layoutAds!!.addView(adView)

        val adRequest = AdRequest.Builder()
                .build()
        adView!!.loadAd(adRequest)
        return this
    }

    override fun pause() {
        adView?.pause()
    }

    override fun resume() {
        adView?.resume()
    }

    override fun destroy() {
        if (adView == null) {
            return
        }
        // Failures while tearing down the view are swallowed, so destroy does not pass them on to
        // its caller.
        try {
            adView!!.removeAllViews()
            adView!!.destroy()
        } catch (e: Exception) {
        }
    }

    override fun show() {
        layoutAds?.visibility = View.VISIBLE
    }
    
    override fun hide() {
        layoutAds?.visibility = View.GONE
    }

    override fun getView(): View {
        return layoutAds!!
    }
}
