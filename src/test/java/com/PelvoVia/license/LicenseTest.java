package com.PelvoVia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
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
import com.anjlab.android.iab.v3.Constants;
import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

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

    private void installedHoursAgo(long hours) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = System.currentTimeMillis() - hours * HOUR;
    }

    @Test
    public void unpaidByDefault_freeLimitsHoldAndAdsShow() {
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
    public void buyEndsInBillingError_freeButtonVideoGivesThreeHours_thenTheyEnd() {
        OfferActivity offer = openOffer();
        // Play refuses each buy; the billing library reports that as a failed purchase to onBillingError.
        for (View buy : new View[]{offer.purchase2, offer.purchase3}) {
            ShadowLog.clear();
            buy.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("errorCode: " + Constants.BILLING_ERROR_FAILED_TO_INITIALIZE_PURCHASE,
                    ShadowLog.getLogsForTag("Crashlytics").get(0).msg);
        }
        assertNull(ShadowToast.getLatestToast());
        assertFalse(CVRApplication.licensePurchase);

        // The free button plays the rewarded video; the ad service plays it through to its end.
        offer.purchase1.performClick();
        MobileAds.getRewardedVideoAdInstance(offer).completeVideo();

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
        OfferActivity offer = openOffer();

        assertEquals(View.VISIBLE, offer.textDiscount.getVisibility());
        assertEquals(app.getString(R.string.text_discount, "25%"), offer.textDiscount.getText().toString());
        assertEquals("discount_three", offer.purchase3.getTag());
    }
}
