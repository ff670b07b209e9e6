/*
 * Contract for an ad registry that toggles the visibility of registered ads and passes on
 * lifecycle events.
 */
package com.PelvoVia.ads

interface IManagerAds {

    fun registerAds(ads: IAds): IAds

    fun registerAdsAndShow(ads: IAds): IAds
    
    fun unRegisterAds(ads: IAds)

    fun refreshAll()

    fun showAds(ads: IAds)

    fun onPauseAds(ads: IAds)

    fun onResumeAds(ads: IAds)

    fun onDestroyAds(ads: IAds)
}
