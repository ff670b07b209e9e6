package com.PelvoVia.General.Activity;

import android.os.Bundle;

import com.PelvoVia.ads.AdsFactory;
import com.PelvoVia.ads.BannerAd;
import com.PelvoVia.ads.IAds;
import com.PelvoVia.ads.ManagerAds2;

/**
 * The main screen of the free versions: the same screen with a banner in its ad container
 * (sl_llPlaceADView), an interstitial now and then, and a rewarded video on request.
 */
public class MainFreeActivity extends MainActivity {

    private IAds mBannerAd, mInterstitialAd, mRewardedAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBannerAd = ManagerAds2.INSTANCE.registerAdsAndShow(new BannerAd(this, this).init(""));
        mInterstitialAd = AdsFactory.INSTANCE.createInterstitialAd(this);
        mRewardedAd = AdsFactory.INSTANCE.createRewardedAd(this);
    }

    @Override
    protected void onDestroy() {
        ManagerAds2.INSTANCE.unRegisterAds(mBannerAd);
        super.onDestroy();
    }

    @Override
    public void showInterstitialAd() {
        if (!licensePurchased()) ManagerAds2.INSTANCE.showAds(mInterstitialAd);
    }

    @Override
    public void showAd() {
        mRewardedAd.show();
    }

    /** Called before an ad covers the screen. */
    public void pausePlay() {
        stopPlay();
    }
}
