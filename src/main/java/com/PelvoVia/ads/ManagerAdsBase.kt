/*
 * Keeps a list of registered ads and applies the shared hideAds flag to them. registerAds adds
 * each ad once, refreshAll and showAds call hide or show according to the flag, and resume is
 * suppressed while ads are hidden.
 */
package com.PelvoVia.ads

import android.content.Context

open class ManagerAdsBase : IManagerAds {

    private val list = mutableListOf<IAds>()
    /**
     * This is lateinit, so reading it before it is assigned throws.
     */
    lateinit var context: Context
    var hideAds = false

    override fun registerAds(ads: IAds): IAds {
        if (!list.contains(ads)) {
            list.add(ads)
        }
        return ads
    }

    override fun registerAdsAndShow(ads: IAds): IAds {
        registerAds(ads)
        showAds(ads)
        return ads
    }

    override fun unRegisterAds(ads: IAds) {
        list.remove(ads)
    }

    override fun refreshAll() {
        // A change to hideAds reaches registered ads only when this method or showAds runs.
        if (hideAds) {
            list.forEach { it.hide() }
        } else {
            list.forEach { it.show() }
        }
    }

    override fun showAds(ads: IAds) {
        if (hideAds) {
            ads.hide()
        } else {
            ads.show()
        }
    }

    override fun onPauseAds(ads: IAds) {
        ads.pause()
    }

    override fun onResumeAds(ads: IAds) {
        if (!hideAds) {
            ads.resume()
        }
    }

    override fun onDestroyAds(ads: IAds) {
        ads.destroy()
    }
}
