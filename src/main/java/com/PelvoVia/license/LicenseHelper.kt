/*
 * Decides whether the user holds a license, pushes that decision to the rest of the app, and times
 * discount windows measured from the first install time. initializeBilling creates the
 * BillingProcessor and stores a Settings instance in the shared settings field, which the
 * free-trial check and updateFree later read, so it must run before checkLicense. checkLicense ORs
 * three sources (an active subscription to any known subscription SKU, ownership of any known
 * one-time product, and an unexpired free-trial timestamp), then publishLicense copies the result
 * into the application, settings, ads and analytics. The purchase and update methods hand SKUs to
 * the BillingProcessor, while the sale-period methods compare milliseconds elapsed since install
 * against fixed offsets.
 */
package com.PelvoVia.license

import android.app.Activity
import android.content.Context
import com.PelvoVia.General.Core.CVRApplication
import com.PelvoVia.General.Settings
import com.PelvoVia.ads.ManagerAds2
import com.PelvoVia.analitics.amplitude.AmplitudeHelper
import com.PelvoVia.analitics.facebook.FacebookHelper
import com.PelvoVia.utils.Utils
import com.anjlab.android.iab.v3.BillingProcessor
import com.facebook.appevents.AppEventsLogger
import java.util.ArrayList
import java.util.Calendar

/**
 * All state lives in singleton fields, so every caller shares the same settings reference and SKU
 * names.
 */
object LicenseHelper {
    /**
     * Assigned by initializeBilling and read by productPurchasedFree and updateFree; stays null
     * until initializeBilling has run.
     */
    var settings : Settings? = null
    /**
     * Length in milliseconds of sale period one, which opens waitingPeriodDiscount after install;
     * together they close period one at 43200000 + 86400000 = 129600000 ms after install.
     */
    var discountPeriod = 86400000
        private set
    /**
     * This offset exceeds the Int range, so it is a Long while the other offsets are Int; sums
     * that mix them come out as Long.
     */
    var startDiscountPeriodFive = 5184000000
        private set
    /**
     * Offsets from install, in milliseconds, at which sale periods two to five open; each period
     * runs until the next one opens, so the values must stay increasing: 388800000, 604800000,
     * 2505600000, 5184000000.
     */
    var startDiscountPeriodFour = 2505600000
        private set
    var startDiscountPeriodThree = 604800000
        private set
    var startDiscountPeriodTwo = 388800000
        private set
    /**
     * Delay after install before sale period one opens; calcStartPeriodOneActive also uses it as
     * that period's start.
     */
    var waitingPeriodDiscount = 43200000
        private set


    /**
     * One-time SKUs that productPurchased treats as a lifelong license; a new SKU counts only if
     * it is also added to that check.
     */
    var PRODUCT_ID_LIFELONG_ONE : String = "purchase_lifelong_one" ; private set
    var PRODUCT_ID_LIFELONG_TWO : String = "purchase_lifelong_two" ; private set
    var PRODUCT_ID_LIFELONG_THREE : String = "purchase_lifelong_three" ; private set
    var PRODUCT_ID_LIFELONG_FOUR : String = "purchase_lifelong_four" ; private set
    var PRODUCT_ID_LIFELONG_FIVE : String = "purchase_lifelong_five" ; private set
    var PRODUCT_ID_FREE : String = "purchase_free" ; private set
    /**
     * Subscription SKUs; isSubscribed and getSubscriptionsList each list them separately, so a new
     * SKU must be added to both.
     */
    var SUBSCRIPTION_ID_YEAR_ONE : String = "subscription_year_one" ; private set
    var SUBSCRIPTION_ID_YEAR_TWO : String = "subscription_year_two" ; private set
    var SUBSCRIPTION_ID_YEAR_THREE : String = "subscription_year_three" ; private set
    var SUBSCRIPTION_ID_YEAR_FOUR : String = "subscription_year_four" ; private set
    var SUBSCRIPTION_ID_YEAR_FIVE : String = "subscription_year_five" ; private set
    var SUBSCRIPTION_ID_3_MONTH_ONE : String = "subscription_3_month_one" ; private set
    var SUBSCRIPTION_ID_3_MONTH_TWO : String = "subscription_3_month_two" ; private set
    var SUBSCRIPTION_ID_3_MONTH_THREE : String = "subscription_3_month_three" ; private set
    var SUBSCRIPTION_ID_3_MONTH_FOUR : String = "subscription_3_month_four" ; private set
    var SUBSCRIPTION_ID_3_MONTH_FIVE : String = "subscription_3_month_five" ; private set




    /***************************************** Application into Android Market *******************************************/
    /*********************************************************************************************************************/
    var LICENSE_KEY = "YOUR_LICENSE_KEY"
        private set
    val MERCHANT_ID : String? = null
    /**
     * Bought by the two-argument purchaseProduct; it and the sale variants below are also checked
     * by productPurchased.
     */
    var PRODUCT_ID = "purchase_lifelong"
        private set
    var PRODUCT_ID_SALE_THREE = "purchase_lifelong_sale_three"
        private set
    var PRODUCT_ID_SALE_FOUR = "purchase_lifelong_sale_four"
        private set
    var PRODUCT_ID_SALE_FIVE = "purchase_lifelong_sale_five"
        private set

    /**
     * updateSubscription1, updateSubscription1Sale, updateSubscription3 and
     * updateSubscription3Sale target these SKUs directly.
     */
    var SUBSCRIPTION_ID_1 = "subscription_1"
        private set
    var SUBSCRIPTION_ID_1_SALE = "subscription_1_sale"
        private set
    var SUBSCRIPTION_ID_3 = "subscription_2"
        private set
    var SUBSCRIPTION_ID_3_SALE = "subscription_2_sale"
        private set


    /***************************************** BILLING + LICENSE KEY **************************************************/
    /********************************************************************************************************************/
    fun initializeBilling(context: Context, billingHandler: BillingProcessor.IBillingHandler): BillingProcessor{
        // Each call replaces the shared settings before the processor is built, so later trial
        // reads use this context's Settings.
        settings = Settings(context);
        // The caller keeps the returned processor and passes it to releaseBilling when finished.
        return BillingProcessor(context,
                LicenseHelper.LICENSE_KEY, billingHandler);
    }

    /**
     * Accepts null so callers can release unconditionally, even when no processor was created.
     */
    fun releaseBilling(billingProcessor: BillingProcessor?){
        if(billingProcessor != null) {
            billingProcessor.release();
        }
    }



    /***************************************** BILLING UTILS **********************************************************/
    /******************************************************************************************************************/
     fun isIabServiceAvailable(context: Context) : Boolean {
         // Any exception is treated as the service being unavailable, which makes
         // subscriptionIsActive and productPurchased return false.
         try {
             return BillingProcessor.isIabServiceAvailable(context);
         } catch (ex : Exception) {
             return false;
         }
    }

    fun licensePurchased(context: Context, billingProcessor: BillingProcessor, readyToPurchase: Boolean) : Boolean {
        // Short-circuits in this order: subscription, one-time product, free trial. The trial
        // check ignores billing availability and the ready flag, so a trial still grants a license
        // when billing is unavailable.
        return subscriptionIsActive(context, billingProcessor, readyToPurchase) ||
                productPurchased(context, billingProcessor, readyToPurchase) ||
                productPurchasedFree(context, billingProcessor, readyToPurchase);
    }

    /**
     * The licence decision, handed on to its readers each time: the application, the settings,
     * the ads and the analytics plan.
     */
    fun checkLicense(context: Context, billingProcessor: BillingProcessor, readyToPurchase: Boolean): Boolean {
        val license = licensePurchased(context, billingProcessor, readyToPurchase)
        // False is published too, so a lapsed trial or subscription clears flags left by an
        // earlier true.
        publishLicense(context, license)
        return license
    }

    fun publishLicense(context: Context, license: Boolean) {
        CVRApplication.licensePurchase = license
        // Writes through a new Settings instance rather than the shared settings field.
        Settings(context).general.licensePurchased = license
        // hideAds is set before refreshAll so the refresh sees the new value.
        ManagerAds2.hideAds = license
        ManagerAds2.refreshAll()
        // Both analytics services receive the plan on every publish, not only when it changes.
        AmplitudeHelper.setPlan(license)
        FacebookHelper.setPlan(AppEventsLogger.newLogger(context), license)
    }

    private fun productPurchasedFree(context: Context, billingProcessor: BillingProcessor, readyToPurchase: Boolean) : Boolean {
        val calendar = Calendar.getInstance()
        // True while now is before the stored expiry; updateFree sets it 10800000 ms ahead, so a
        // trial started at T ends at T + 10800000. The !! throws if the chain yields null, so
        // initializeBilling must have run first.
        return calendar.timeInMillis < settings?.general?.licenseExpiryDateTime!!
    }

    private fun subscriptionIsActive(context: Context, billingProcessor: BillingProcessor, readyToPurchase: Boolean): Boolean {
        // Requires both an available billing service and the caller's ready flag; otherwise
        // returns false without querying the processor.
        if (!isIabServiceAvailable(context) || !readyToPurchase)
            return false

        return isSubscribed(billingProcessor);
    }


    /**
     * Stops at the first SKU reported as subscribed.
     */
    private fun isSubscribed(billingProcessor: BillingProcessor): Boolean {
        // check against every known subscription SKU
        return billingProcessor.isSubscribed(SUBSCRIPTION_ID_1) ||
                billingProcessor.isSubscribed(SUBSCRIPTION_ID_1_SALE) ||
                billingProcessor.isSubscribed(SUBSCRIPTION_ID_3) ||
                billingProcessor.isSubscribed(SUBSCRIPTION_ID_3_SALE) ||
                billingProcessor.isSubscribed(SUBSCRIPTION_ID_YEAR_ONE) ||
                billingProcessor.isSubscribed(SUBSCRIPTION_ID_YEAR_TWO) ||
                billingProcessor.isSubscribed(SUBSCRIPTION_ID_YEAR_THREE) ||
                billingProcessor.isSubscribed(SUBSCRIPTION_ID_YEAR_FOUR) ||
                billingProcessor.isSubscribed(SUBSCRIPTION_ID_YEAR_FIVE) ||
                billingProcessor.isSubscribed(SUBSCRIPTION_ID_3_MONTH_ONE) ||
                billingProcessor.isSubscribed(SUBSCRIPTION_ID_3_MONTH_TWO) ||
                billingProcessor.isSubscribed(SUBSCRIPTION_ID_3_MONTH_THREE) ||
                billingProcessor.isSubscribed(SUBSCRIPTION_ID_3_MONTH_FOUR) ||
                billingProcessor.isSubscribed(SUBSCRIPTION_ID_3_MONTH_FIVE)
    }

    private fun productPurchased(context: Context, billingProcessor: BillingProcessor, readyToPurchase: Boolean) : Boolean {
        // Same gate as subscriptionIsActive: without billing or readiness, nothing is queried.
        if(!isIabServiceAvailable(context) || !readyToPurchase)
            return false;
        return billingProcessor.isPurchased(PRODUCT_ID) ||
                billingProcessor.isPurchased(PRODUCT_ID_SALE_THREE) ||
                billingProcessor.isPurchased(PRODUCT_ID_SALE_FOUR) ||
                billingProcessor.isPurchased(PRODUCT_ID_SALE_FIVE) ||
                billingProcessor.isPurchased(PRODUCT_ID_LIFELONG_ONE) ||
                billingProcessor.isPurchased(PRODUCT_ID_LIFELONG_TWO) ||
                billingProcessor.isPurchased(PRODUCT_ID_LIFELONG_THREE) ||
                billingProcessor.isPurchased(PRODUCT_ID_LIFELONG_FOUR) ||
                billingProcessor.isPurchased(PRODUCT_ID_LIFELONG_FIVE)

    }

    /**
     * Applies the same gate as the other overload but checks only the given SKU.
     */
    private fun productPurchased(context: Context, billingProcessor: BillingProcessor, readyToPurchase: Boolean, productId : String) : Boolean {
        if(!isIabServiceAvailable(context) || !readyToPurchase)
            return false;

        return billingProcessor.isPurchased(productId);
    }


    /**
     * Only starts the purchase flow; the outcome arrives through the IBillingHandler given to
     * initializeBilling, not as a return value.
     */
    fun purchaseProduct(activity: Activity, billingProcessor: BillingProcessor) {
        billingProcessor.purchase(activity, PRODUCT_ID);
    }

    fun purchaseProduct(activity: Activity, billingProcessor: BillingProcessor, productId: String) {
        billingProcessor.purchase(activity, productId);
    }

    /**
     * Does nothing when updates are unsupported; otherwise passes every currently active SKU as
     * the ones being replaced. The four named variants differ only in the target SKU.
     */
    fun updateSubscription1(activity: Activity, billingProcessor: BillingProcessor){
        if(billingProcessor.isSubscriptionUpdateSupported)
            billingProcessor.updateSubscription(activity, getSubscriptionsList(billingProcessor), SUBSCRIPTION_ID_1);
    }

    fun updateSubscription1Sale(activity: Activity, billingProcessor: BillingProcessor){
        if(billingProcessor.isSubscriptionUpdateSupported)
            billingProcessor.updateSubscription(activity, getSubscriptionsList(billingProcessor), SUBSCRIPTION_ID_1_SALE);
    }

    fun updateSubscription3(activity: Activity, billingProcessor: BillingProcessor){
        if(billingProcessor.isSubscriptionUpdateSupported)
            billingProcessor.updateSubscription(activity, getSubscriptionsList(billingProcessor), SUBSCRIPTION_ID_3);
    }

    fun updateSubscription3Sale(activity: Activity, billingProcessor: BillingProcessor){
        if(billingProcessor.isSubscriptionUpdateSupported)
            billingProcessor.updateSubscription(activity, getSubscriptionsList(billingProcessor), SUBSCRIPTION_ID_3_SALE);
    }

    /**
     * Generic form of the named update methods, for any target SKU.
     */
    fun updateSubscription(activity: Activity, billingProcessor: BillingProcessor, subscriptionId: String){
        if(billingProcessor.isSubscriptionUpdateSupported)
            billingProcessor.updateSubscription(activity, getSubscriptionsList(billingProcessor), subscriptionId);
    }

    /**
     * Writes only when initializeBilling has already stored settings; otherwise the call has no
     * effect. Each call restarts the window from now instead of extending it.
     */
    fun updateFree(activity: Activity){
        //3 hours free
        val general = settings?.general
        if(general != null) {
            val calendar = Calendar.getInstance()
            // The expiry is epoch milliseconds, matching productPurchasedFree's comparison;
            // nothing is republished here, so checkLicense must run again before the trial takes
            // effect.
            general.licenseExpiryDateTime = calendar.timeInMillis + (3 * 60 * 60 * 1000)
        }
    }

    /**
     * Collects every active subscription SKU, in declaration order, as the old SKUs for
     * updateSubscription.
     */
    private fun getSubscriptionsList(billingProcessor: BillingProcessor): List<String>?{
        val skuList = ArrayList<String>();
        if(billingProcessor.isSubscribed(SUBSCRIPTION_ID_1)) {
            skuList.add(SUBSCRIPTION_ID_1);
        }
        if(billingProcessor.isSubscribed(SUBSCRIPTION_ID_1_SALE)) {
            skuList.add(SUBSCRIPTION_ID_1_SALE);
        }
        if(billingProcessor.isSubscribed(SUBSCRIPTION_ID_3)) {
            skuList.add(SUBSCRIPTION_ID_3);
        }
        if(billingProcessor.isSubscribed(SUBSCRIPTION_ID_3_SALE)) {
            skuList.add(SUBSCRIPTION_ID_3_SALE);
        }
        if(billingProcessor.isSubscribed(SUBSCRIPTION_ID_YEAR_ONE)) {
            skuList.add(SUBSCRIPTION_ID_YEAR_ONE);
        }
        if(billingProcessor.isSubscribed(SUBSCRIPTION_ID_YEAR_TWO)) {
            skuList.add(SUBSCRIPTION_ID_YEAR_TWO);
        }
        if(billingProcessor.isSubscribed(SUBSCRIPTION_ID_YEAR_THREE)) {
            skuList.add(SUBSCRIPTION_ID_YEAR_THREE);
        }
        if(billingProcessor.isSubscribed(SUBSCRIPTION_ID_YEAR_FOUR)) {
            skuList.add(SUBSCRIPTION_ID_YEAR_FOUR);
        }
        if(billingProcessor.isSubscribed(SUBSCRIPTION_ID_YEAR_FIVE)) {
            skuList.add(SUBSCRIPTION_ID_YEAR_FIVE);
        }
        if(billingProcessor.isSubscribed(SUBSCRIPTION_ID_3_MONTH_ONE)) {
            skuList.add(SUBSCRIPTION_ID_3_MONTH_ONE);
        }
        if(billingProcessor.isSubscribed(SUBSCRIPTION_ID_3_MONTH_TWO)) {
            skuList.add(SUBSCRIPTION_ID_3_MONTH_TWO);
        }
        if(billingProcessor.isSubscribed(SUBSCRIPTION_ID_3_MONTH_THREE)) {
            skuList.add(SUBSCRIPTION_ID_3_MONTH_THREE);
        }
        if(billingProcessor.isSubscribed(SUBSCRIPTION_ID_3_MONTH_FOUR)) {
            skuList.add(SUBSCRIPTION_ID_3_MONTH_FOUR);
        }
        if(billingProcessor.isSubscribed(SUBSCRIPTION_ID_3_MONTH_FIVE)) {
            skuList.add(SUBSCRIPTION_ID_3_MONTH_FIVE);
        }
        // Returns null rather than an empty list when nothing is active, and that null is passed
        // straight to updateSubscription.
        return if(skuList.size > 0) skuList else null;
    }

    /***************************************** LICENSE UTILS ***************************************************************/
    /***********************************************************************************************************************/
    fun calcEndTimeOfDiscount(context : Context): Long {
        val time = Calendar.getInstance().timeInMillis
        val installTime = Utils.getFirstInstallTime(context)
        // Milliseconds left until sale period one closes, counted from install; negative once it
        // has closed. Example: installed 100000000 ms ago gives 86400000 + 43200000 - 100000000 =
        // 29600000 ms left. Before the period opens, the result exceeds discountPeriod.
        return discountPeriod + waitingPeriodDiscount - (time - installTime);
    }

    /**
     * Returns an absolute epoch-millisecond instant, unlike calcEndTimeOfDiscount, which returns a
     * remaining duration.
     */
    fun calcStartPeriodOneActive(context : Context): Long {
        val installTime = Utils.getFirstInstallTime(context)
        return (waitingPeriodDiscount + installTime)
    }

    /**
     * The instant period two opens, matching the lower bound in salePeriodTwoActive.
     */
    fun calcStartPeriodTwoActive(context : Context): Long {
        val installTime = Utils.getFirstInstallTime(context)
        return (startDiscountPeriodTwo + installTime)
    }

    fun calcStartPeriodThreeActive(context : Context): Long {
        val installTime = Utils.getFirstInstallTime(context)
        return (startDiscountPeriodThree + installTime)
    }

    fun calcStartPeriodFourActive(context : Context): Long {
        val installTime = Utils.getFirstInstallTime(context)
        return (startDiscountPeriodFour + installTime)
    }

    fun calcStartPeriodFiveActive(context : Context): Long {
        val installTime = Utils.getFirstInstallTime(context)
        return (startDiscountPeriodFive + installTime)
    }

    /**
     * Both bounds are exclusive, so at exactly 43200000 or 129600000 ms after install the period
     * is inactive. Between 129600000 and 388800000 ms no sale period is active.
     */
    fun salePeriodOneActive(context : Context): Boolean {
        val time = Calendar.getInstance().timeInMillis
        val installTime = Utils.getFirstInstallTime(context)
        val diffTime = time - installTime
        return diffTime > waitingPeriodDiscount && diffTime < (waitingPeriodDiscount + discountPeriod);
    }

    /**
     * Active only when 388800000 < elapsed < 604800000, where elapsed is now minus install time.
     */
    fun salePeriodTwoActive(context : Context): Boolean {
        val time = Calendar.getInstance().timeInMillis
        val installTime = Utils.getFirstInstallTime(context)
        val diffTime = time - installTime
        return diffTime > startDiscountPeriodTwo && diffTime < startDiscountPeriodThree;
    }

    /**
     * Active only when 604800000 < elapsed < 2505600000.
     */
    fun salePeriodThreeActive(context : Context): Boolean {
        val time = Calendar.getInstance().timeInMillis
        val installTime = Utils.getFirstInstallTime(context)
        val diffTime = time - installTime
        return diffTime > startDiscountPeriodThree && diffTime < startDiscountPeriodFour;
    }

    /**
     * Active only when 2505600000 < elapsed < 5184000000.
     */
    fun salePeriodFourActive(context : Context): Boolean {
        val time = Calendar.getInstance().timeInMillis
        val installTime = Utils.getFirstInstallTime(context)
        val diffTime = time - installTime
        return diffTime > startDiscountPeriodFour && diffTime < startDiscountPeriodFive;
    }

    /**
     * Has no upper bound and stays true for good once more than 5184000000 ms have passed since
     * install.
     */
    fun salePeriodFiveActive(context : Context): Boolean {
        val time = Calendar.getInstance().timeInMillis
        val installTime = Utils.getFirstInstallTime(context)
        val diffTime = time - installTime
        return diffTime > startDiscountPeriodFive;
    }

}
