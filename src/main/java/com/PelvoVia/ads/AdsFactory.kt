/*
 * Builds the ad objects for the free main activity, each returned after its init call. The
 * settings ad item is added only while the shared ManagerAds2 flag allows ads.
 */
package com.PelvoVia.ads

import android.content.Context
import android.preference.PreferenceScreen

import com.PelvoVia.General.Activity.MainFreeActivity
import com.PelvoVia.R

object AdsFactory {

    fun createInterstitialAd(activity: MainFreeActivity): IAds {
        return InterstitialAd(activity, activity)
                .init("")
    }

    fun createRewardedAd(activity: MainFreeActivity): IAds {
        return RewardedAd(activity, activity)
                .init("")
    }

    fun createDialogAd(activity: MainFreeActivity, licenseRequestCode: Int): IAds {
        return DialogAd(activity, licenseRequestCode)
                .init("")
    }

    fun createNativeAdsSettings(context: Context): IAds {
        val nativeAdPreferences = NativeAdPreferences(context)
        val adUnitId = context.getString(R.string.MY_AD_UNIT_ID_NATIVE_SETTINGS)
        return nativeAdPreferences.init(adUnitId)
    }

    fun createNativeAdsSettingsItem(context: Context, rootPref: PreferenceScreen) {
        // The flag is read once, when this is called, so changing hideAds later does not remove an
        // item that was already added.
        if (!ManagerAds2.hideAds) {
            rootPref.addPreference(AdPreference(context))
        }
    }
}
