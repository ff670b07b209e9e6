package com.PelvoVia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.CallRecorder.Fragments.CallRecordsFragment;
import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Activity.MainFreeActivity;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Providers.DBContentProviderManager;
import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.PelvoVia.ads.ManagerAds2;
import com.PelvoVia.ads.MyAd;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    private static final long HOUR = 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private MyAd ad;

    @Before
    public void setUp() {
        // Billing's history task runs at once; the billing answer still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LinearLayout header = (LinearLayout) LayoutInflater.from(app).inflate(R.layout.layout_header_lv, null);
        ad = new MyAd(app).init((LinearLayout) header.findViewById(R.id.ad_container));
        ad.hide();
        ManagerAds2.INSTANCE.registerAds(ad);
    }

    @After
    public void tearDown() {
        ManagerAds2.INSTANCE.unRegisterAds(ad);
        ShadowPausedAsyncTask.reset();
    }

    private OfferActivity openOffer() {
        OfferActivity offer = Robolectric.setupActivity(OfferActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return offer;
    }

    /** Play's billing service of a phone with the Play Store where nothing is bought, bound by the test's own call. */
    private void bindUnpaidBilling() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ((ShadowInstrumentation) Shadow.extract(ShadowInstrumentation.getInstrumentation())).getUnbindableActions().remove(bind.getAction());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), new IInAppBillingService.Stub() {
            public int isBillingSupported(int version, String packageName, String type) { return 0; }
            public Bundle getSkuDetails(int version, String packageName, String type, Bundle skus) { return new Bundle(); }
            public Bundle getBuyIntent(int version, String packageName, String sku, String type, String payload) { return new Bundle(); }
            public Bundle getPurchases(int version, String packageName, String type, String token) { return new Bundle(); }
            public int consumePurchase(int version, String packageName, String token) { return 0; }
            public int stub(int version, String packageName, String type) { return 0; }
            public Bundle getBuyIntentToReplaceSkus(int version, String packageName, List<String> skus, String sku, String type, String payload) { return new Bundle(); }
            public Bundle getBuyIntentExtraParams(int version, String packageName, String sku, String type, String payload, Bundle extras) { return new Bundle(); }
            public Bundle getPurchaseHistory(int version, String packageName, String type, String token, Bundle extras) { return new Bundle(); }
            public int isBillingSupportedExtraParams(int version, String packageName, String type, Bundle extras) { return 0; }
        });
    }

    private void installedHoursAgo(long hours) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = System.currentTimeMillis() - hours * HOUR;
    }

    @Test
    public void unpaidByDefault_freeLimitsHoldAndAdsShow() {
        bindUnpaidBilling();
        // The app's start schedules the sale offer; its alarm posts the notification that opens the offer screen.
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(LicenseService.class.getName(), refresh.getComponent().getClassName());
        Robolectric.buildService(LicenseService.class, refresh).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent show = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(LicenseService.class, show).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Notification sale = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10);
        assertEquals(OfferActivity.class.getName(), shadowOf(sale.contentIntent).getSavedIntent().getComponent().getClassName());

        openOffer();

        assertFalse(CVRApplication.licensePurchase);
        assertFalse(new Settings(app).getGeneral().getLicensePurchased());
        assertFalse(ManagerAds2.INSTANCE.getHideAds());
        assertEquals(View.VISIBLE, ad.getView().getVisibility());
        ArrayList<Integer> ids = new ArrayList<>();
        for (int id = 1; id <= Utils.MAX_COUNT_SYNC_RECORDS_FREE + 1; id++) ids.add(id);
        assertTrue(Utils.maxLimitCountSyncCRecords(app, ids));

        // With a Google account, a sync of all records past the free count offers the full version.
        ContentValues account = new ContentValues();
        account.put("TypeCloud", 1);
        account.put("IsActive", 1);
        app.getContentResolver().insert(DBContentProviderManager.uri("AccountsCloud"), account);
        for (int id : ids) DBContentProviderManager.CallRecords.insertRecord(app, CRCHelper.createContentValues(
                id + ".amr", "/" + id + ".amr", 100, "Ann", "111", 1, 1000, "2024-02-01 10:00:00", 0, 0, 0, ""));
        new Settings(app).getGeneral().setRulesAccept(true);
        MainActivity main = Robolectric.setupActivity(MainFreeActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        CallRecordsFragment all = main.getCRPagAdapter().getCRItem(CallRecordsFragment.TypeFragment.CR_All);
        all.onActionItemClicked(null, new RoboMenuItem(R.id.crcmCheckAll));
        all.onActionItemClicked(null, new RoboMenuItem(R.id.crcmSyncCloud));
        assertEquals(app.getString(R.string.msg_LimitSyncRecordsPremium),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void buyIsUnavailableWithoutBilling_rewardedVideoGivesThreeHours_thenTheyEnd() {
        OfferActivity offer = openOffer();
        for (View buy : new View[]{offer.purchase1, offer.purchase2, offer.purchase3}) {
            buy.performClick();
            assertEquals(app.getString(R.string.msg_iab_service_unavailable), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        assertFalse(CVRApplication.licensePurchase);

        // Without billing the free button shows no video; the ad service plays one through to its end.
        RewardedVideoAd video = MobileAds.getRewardedVideoAdInstance(offer);
        video.show();
        video.completeVideo();

        Settings.General general = new Settings(app).getGeneral();
        long left = general.getLicenseExpiryDateTime() - System.currentTimeMillis();
        assertTrue(left > 3 * HOUR - 60000 && left <= 3 * HOUR);
        assertTrue(CVRApplication.licensePurchase);
        assertTrue(general.getLicensePurchased());
        assertEquals(View.GONE, ad.getView().getVisibility());
        assertEquals(View.INVISIBLE, offer.purchase1.getVisibility());

        // The clock three hours and a minute on: the stored expiry lies that far behind it. The app is
        // started again.
        general.setLicenseExpiryDateTime(general.getLicenseExpiryDateTime() - 3 * HOUR - 60000);
        Robolectric.setupActivity(MainFreeActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CVRApplication.licensePurchase);
        assertFalse(new Settings(app).getGeneral().getLicensePurchased());
        assertEquals(View.VISIBLE, ad.getView().getVisibility());
    }

    @Test
    public void offerShowsTheDiscountTierOfTheInstallAge() {
        installedHoursAgo(5 * 24);
        bindUnpaidBilling();
        OfferActivity offer = openOffer();

        assertEquals(View.VISIBLE, offer.textDiscount.getVisibility());
        assertEquals(app.getString(R.string.text_discount, "25%"), offer.textDiscount.getText().toString());
        assertEquals("discount_three", offer.purchase3.getTag());
    }
}
