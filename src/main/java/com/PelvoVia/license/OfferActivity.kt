/*
 * Runs the premium offer screen: a swipeable set of feature cards with three purchase buttons
 * whose prices and product ids depend on whether a license is already held and which sale period
 * is active. onCreate builds the cards, starts billing through LicenseHelper and loads a rewarded
 * video ad. Billing callbacks in BillingHandler set readyToPurchase and call updateLicenseView,
 * which shows either the single license-active card or the feature cards with prices, and writes a
 * tier tag onto each button. A click goes through makePurchase, which dispatches on the view id,
 * and each purchase method picks its product id from the button's tag, so updateLicenseView must
 * have set the tags before a click can buy anything. Watching a rewarded video through to the
 * reward calls LicenseHelper.updateFree and redraws, and each purchase method logs an app event
 * with the activity name and the launch source.
 */
package com.PelvoVia.license

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.PelvoVia.General.Utils.Utils
import com.PelvoVia.R
import com.PelvoVia.ads.ManagerAds2
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.Constants
import com.anjlab.android.iab.v3.SkuDetails
import com.anjlab.android.iab.v3.TransactionDetails
import com.crashlytics.android.Crashlytics
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

import org.jetbrains.anko.toast

import net.onboarding.AhoyOnboarderActivity
import net.onboarding.AhoyOnboarderCard

/**
 * Extends the onboarding activity for its card pager and bottom button, and is its own rewarded-ad
 * listener, so the ad callbacks near the end of the class run on this instance.
 */
class OfferActivity : AhoyOnboarderActivity(), RewardedVideoAdListener {

    /**
     * Set to true only by onBillingInitialized; while false, makePurchase starts no purchase, and
     * LicenseHelper receives this flag when deciding whether a license is held.
     */
    private var readyToPurchase: Boolean = false
    /**
     * Assigned at the start of onCreate; loggingEvent and the click handlers use it, so it must
     * exist before them.
     */
    private lateinit var logger: AppEventsLogger

    /**
     * Created at most once by initializeBilling, whose isInitialized check keeps a repeat call
     * from making a second processor.
     */
    internal lateinit var billingProcessor: BillingProcessor

    /**
     * Built together with the activity on the main thread, so anything posted to it, such as
     * rnCalcEndTimeOfDiscount, runs on that thread.
     */
    private var handler = Handler()

    /**
     * Tier tags: tagOne stands for regular prices, tagTwo to tagFive for the sale tiers;
     * updateLicenseView writes them onto the buttons and the purchase methods compare against them
     * with equals.
     */
    private val tagOne = "discount_one"
    private val tagTwo = "discount_two"
    private val tagThree = "discount_three"
    private val tagFour = "discount_four"
    private val tagFive = "discount_five"

    /**
     * Feature cards shown while no license is held, in the order they are added in onCreate.
     */
    val pagesNotLicense = ArrayList<AhoyOnboarderCard>()
    /**
     * Holds only the license-active card.
     */
    val pagesLicense = ArrayList<AhoyOnboarderCard>()
    /**
     * Set in initAds at the end of onCreate; the lifecycle overrides call it, so they rely on
     * onCreate having finished.
     */
    private lateinit var mRewardedVideoAd: RewardedVideoAd

    /**
     * The isInitialized check makes this idempotent: makePurchase may call it again while billing
     * is not ready without replacing the processor or its BillingHandler.
     */
    private fun initializeBilling() {
        if (!this::billingProcessor.isInitialized) {
            billingProcessor = LicenseHelper.initializeBilling(this, BillingHandler())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The logger must exist before loggingEvent, which logs the screen view with it.
        logger = AppEventsLogger.newLogger(applicationContext)
        loggingEvent()
        // Billing starts before the pages are chosen because refreshPages below passes
        // billingProcessor to LicenseHelper; readyToPurchase is still false here, and
        // onBillingInitialized redraws the pages later.
        initializeBilling()

        val page1 = AhoyOnboarderCard(getString(R.string.premium_feature_title_9), getString(R.string.premium_feature_description_9), R.drawable.ic_notifications_offer)
        val page1_2 = AhoyOnboarderCard(getString(R.string.premium_feature_title_3), getString(R.string.premium_feature_description_3), R.drawable.ic_delete_offer)
        val page2 = AhoyOnboarderCard(getString(R.string.premium_feature_title_1), getString(R.string.premium_feature_description_1), R.drawable.ic_cloud_done)
        val page3 = AhoyOnboarderCard(getString(R.string.premium_feature_title_2), getString(R.string.premium_feature_description_2), R.drawable.ic_records_rules_offer)
        val page4 = AhoyOnboarderCard(getString(R.string.premium_feature_title_6), getString(R.string.premium_feature_description_6), R.drawable.ic_mark_offer)
        val page5 = AhoyOnboarderCard(getString(R.string.premium_feature_title_5), getString(R.string.premium_feature_description_5), R.drawable.ic_shake_offer)
        val page6 = AhoyOnboarderCard(getString(R.string.premium_feature_title_4), getString(R.string.premium_feature_description_4), R.drawable.ic_dialog_offer)
        val page7 = AhoyOnboarderCard(getString(R.string.premium_feature_title_8), getString(R.string.premium_feature_description_8), R.drawable.ic_system_update_offer)
        val page8 = AhoyOnboarderCard(getString(R.string.premium_feature_title_7), getString(R.string.premium_feature_description_7), R.drawable.ic_mic_offer)
        val page9 = AhoyOnboarderCard(getString(R.string.premium_feature_title_10), getString(R.string.premium_feature_description_10), R.drawable.ic_lock_offer)
        val pageLicenseActive = AhoyOnboarderCard(getString(R.string.premium_account_activated), getString(R.string.dialog_msg_LicenseIsActive), R.drawable.ic_thumb_up_offer)

        val imageResColor = android.R.color.transparent
        page1.setBackgroundColor(imageResColor)
        page1_2.setBackgroundColor(imageResColor)
        page2.setBackgroundColor(imageResColor)
        page3.setBackgroundColor(imageResColor)
        page4.setBackgroundColor(imageResColor)
        page5.setBackgroundColor(imageResColor)
        page6.setBackgroundColor(imageResColor)
        page7.setBackgroundColor(imageResColor)
        page8.setBackgroundColor(imageResColor)
        page9.setBackgroundColor(imageResColor)
        pageLicenseActive.setBackgroundColor(imageResColor)

        // The order here, not the variable names, sets the card order: the cloud card comes first,
        // then the notification, delete and lock cards, then the rest.
        pagesNotLicense.add(page2)
        pagesNotLicense.add(page1)
        pagesNotLicense.add(page1_2)
        pagesNotLicense.add(page9)
        pagesNotLicense.add(page3)
        pagesNotLicense.add(page4)
        pagesNotLicense.add(page5)
        pagesNotLicense.add(page6)
        pagesNotLicense.add(page7)
        pagesNotLicense.add(page8)

        pagesLicense.add(pageLicenseActive)

        // These are colour resource ids, not colour values; only the feature cards get them in
        // this loop, and the license card gets the same pair just after.
        for (card in pagesNotLicense) {
            card.setTitleColor(R.color.black)
            card.setDescriptionColor(R.color.grey_600)
        }

        pageLicenseActive.setTitleColor(R.color.black)
        pageLicenseActive.setDescriptionColor(R.color.grey_600)

        // The pager hides its own navigation controls and slides by itself; disabledFinish is a
        // field of the parent class.
        disabledFinish = true
        setFinishButtonTitle("Finish")
        showNavigationControls(false)
        setAutoSlide(true)

        setActiveIndicatorColor(R.color.material_grey_800)

        // A one-entry colour list, white, used as the pager background.
        val list = ArrayList<Int>()
        list.add(R.color.white)

        setColorBackground(list)
        // All purchase buttons share this listener; makePurchase tells them apart by view id.
        setOnClickListenerForButton(View.OnClickListener { v ->

            makePurchase(v)})

        // First page choice from cached billing state; updateLicenseView replaces the card set
        // again each time it runs.
        refreshPages(LicenseHelper.licensePurchased(applicationContext, billingProcessor, readyToPurchase))

        // Ads are set up last, so mRewardedVideoAd exists before onResume first calls it.
        initAds()
    }

    /**
     * The rewarded ad is paused, resumed and released together with this activity through these
     * three overrides.
     */
    override fun onPause() {
        super.onPause()
        mRewardedVideoAd.pause(this)
    }

    override fun onResume() {
        super.onResume()
        mRewardedVideoAd.resume(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        mRewardedVideoAd.destroy(this)
    }

    /**
     * Starts the app's ad manager, takes the rewarded-video instance, registers this activity as
     * its listener and requests the first ad; the listener is set before loadAd so the load
     * callbacks reach this activity.
     */
    private fun initAds() {
        ManagerAds2.initManager(this)
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        mRewardedVideoAd.rewardedVideoAdListener = this
        loadRewardedVideoAd()
    }

    /**
     * Called once from initAds and again after every closed ad, so a new ad is fetched each time
     * one has been watched.
     */
    private fun loadRewardedVideoAd() {
            mRewardedVideoAd.loadAd(getString(R.string.MY_AD_UNIT_ID_REWARDED),
                    AdRequest.Builder().build())
    }

    /**
     * Swaps the whole card set: the single license card when true, the feature cards when false.
     */
    private fun refreshPages(license: Boolean) {
        setOnboardPages(if (license) pagesLicense else pagesNotLicense)
    }

    override fun onFinishButtonPressed() {
        Toast.makeText(this, "Finish Pressed", Toast.LENGTH_SHORT).show()
    }

    /**
     * Adds the launch source only when the intent carries a non-empty source extra, so events from
     * a launch without one lack the Source key; Product Name is always set.
     */
    private fun setProductName(props: Bundle, product_id: String) {
        if (intent?.getStringExtra("source")?.isNotEmpty() == true) {
            props.putString("Source", intent.getStringExtra("source"))
        }
        props.putString("Product Name", product_id)
    }

    /**
     * Takes the discount end time from LicenseHelper as an Int and formats it through Utils with
     * the app context.
     */
    private fun calcEndTimeOfDiscount() {
        Utils.convertTimeUnixToNormal2(LicenseHelper.calcEndTimeOfDiscount(applicationContext).toInt(), applicationContext)
    }

    /**
     * Central redraw, called after billing init, purchases, restores, several billing errors and
     * rewards. With a license it hides the prices; otherwise it reads the regular listings (year
     * ONE, three-month ONE, lifelong ONE), then checks sale periods one to five in order and uses
     * the first active one. Example: if periods one and two were both active, period one wins, the
     * tags become tagTwo and the banner shows the 15% text.
     */
    private fun updateLicenseView() {
        if (LicenseHelper.checkLicense(applicationContext, billingProcessor, readyToPurchase)) {
            updateViewIsPurchased()
        }
        else {
            refreshPages(false)

            // Listings are nullable; the view methods leave a row unfilled when a listing it needs
            // is null.
            val year1 = billingProcessor.getSubscriptionListingDetails(LicenseHelper.SUBSCRIPTION_ID_YEAR_ONE)
            val month1 = billingProcessor.getSubscriptionListingDetails(LicenseHelper.SUBSCRIPTION_ID_3_MONTH_ONE)
            val life1 = billingProcessor.getPurchaseListingDetails(LicenseHelper.PRODUCT_ID_LIFELONG_ONE)

            if (LicenseHelper.salePeriodOneActive(applicationContext)) {
                val year2 = billingProcessor.getSubscriptionListingDetails(LicenseHelper.SUBSCRIPTION_ID_YEAR_TWO)
                val month2 = billingProcessor.getSubscriptionListingDetails(LicenseHelper.SUBSCRIPTION_ID_3_MONTH_TWO)
                val life2 = billingProcessor.getPurchaseListingDetails(LicenseHelper.PRODUCT_ID_LIFELONG_TWO)

                // All three buttons get the same tag, so the tier a click buys matches the prices
                // drawn in the same pass.
                purchase1.tag = tagTwo
                purchase2.tag = tagTwo
                purchase3.tag = tagTwo

                val discountForView = getString(R.string.text_discount, "15%")
                updateViewSalePeriod(year1, month1, life1, year2, month2, life2, discountForView)
            }
            else if (LicenseHelper.salePeriodTwoActive(applicationContext)) {
                val year2 = billingProcessor.getSubscriptionListingDetails(LicenseHelper.SUBSCRIPTION_ID_YEAR_THREE)
                val month2 = billingProcessor.getSubscriptionListingDetails(LicenseHelper.SUBSCRIPTION_ID_3_MONTH_THREE)
                val life2 = billingProcessor.getPurchaseListingDetails(LicenseHelper.PRODUCT_ID_LIFELONG_THREE)

                purchase1.tag = tagThree
                purchase2.tag = tagThree
                purchase3.tag = tagThree

                val discountForView = getString(R.string.text_discount, "25%")
                updateViewSalePeriod(year1, month1, life1, year2, month2, life2, discountForView)
            }
            else if (LicenseHelper.salePeriodThreeActive(applicationContext)) {
                val year2 = billingProcessor.getSubscriptionListingDetails(LicenseHelper.SUBSCRIPTION_ID_YEAR_FOUR)
                val month2 = billingProcessor.getSubscriptionListingDetails(LicenseHelper.SUBSCRIPTION_ID_3_MONTH_FOUR)
                val life2 = billingProcessor.getPurchaseListingDetails(LicenseHelper.PRODUCT_ID_LIFELONG_FOUR)

                purchase1.tag = tagFour
                purchase2.tag = tagFour
                purchase3.tag = tagFour

                val discountForView = getString(R.string.text_discount, "35%")
                updateViewSalePeriod(year1, month1, life1, year2, month2, life2, discountForView)
            }
            else if (LicenseHelper.salePeriodFourActive(applicationContext)) {
                val year2 = billingProcessor.getSubscriptionListingDetails(LicenseHelper.SUBSCRIPTION_ID_YEAR_FIVE)
                val month2 = billingProcessor.getSubscriptionListingDetails(LicenseHelper.SUBSCRIPTION_ID_3_MONTH_FIVE)
                val life2 = billingProcessor.getPurchaseListingDetails(LicenseHelper.PRODUCT_ID_LIFELONG_FIVE)

                purchase1.tag = tagFive
                purchase2.tag = tagFive
                purchase3.tag = tagFive

                val discountForView = getString(R.string.text_discount, "50%")
                updateViewSalePeriod(year1, month1, life1, year2, month2, life2, discountForView)
            }
            else if (LicenseHelper.salePeriodFiveActive(applicationContext)) {
                val year2 = billingProcessor.getSubscriptionListingDetails(LicenseHelper.SUBSCRIPTION_ID_YEAR_FIVE)
                val month2 = billingProcessor.getSubscriptionListingDetails(LicenseHelper.SUBSCRIPTION_ID_3_MONTH_FIVE)
                val life2 = billingProcessor.getPurchaseListingDetails(LicenseHelper.PRODUCT_ID_LIFELONG_FIVE)

                purchase1.tag = tagFive
                purchase2.tag = tagFive
                purchase3.tag = tagFive

                val discountForView = getString(R.string.text_discount, "50%")
                updateViewSalePeriod(year1, month1, life1, year2, month2, life2, discountForView)
            }
            else {
                // No sale is active: tagOne makes the purchase methods buy the ONE products at
                // regular prices.
                purchase1.tag = tagOne
                purchase2.tag = tagOne
                purchase3.tag = tagOne
                updateViewDefault(year1, month1, life1)
            }
        }
    }

    /**
     * Hides the banner with GONE, which frees its space, and the price texts and buttons with
     * INVISIBLE, which keeps theirs, then shows the license card.
     */
    private fun updateViewIsPurchased() {
        textDiscount.visibility = View.GONE

        text1.visibility = View.INVISIBLE
        text2.visibility = View.INVISIBLE
        text3.visibility = View.INVISIBLE

        purchase1.visibility = View.INVISIBLE
        purchase2.visibility = View.INVISIBLE
        purchase3.visibility = View.INVISIBLE

        refreshPages(true)
    }

    /**
     * Regular-price layout: hides the discount banner, shows all three rows and fills the year and
     * lifelong rows only from listings that are non-null; a null listing leaves that row's earlier
     * text.
     */
    private fun updateViewDefault(offersYear: SkuDetails?, offersMonth: SkuDetails?, offersLife: SkuDetails?) {

        textDiscount.visibility = View.GONE

        text1.visibility = View.VISIBLE
        text2.visibility = View.VISIBLE
        text3.visibility = View.VISIBLE

        purchase1.visibility = View.VISIBLE
        purchase2.visibility = View.VISIBLE
        purchase3.visibility = View.VISIBLE

        purchase1.text = getString(R.string.button_purchase_free)
        text1.text = getString(R.string.text_purchase_free)

        // The button shows a monthly figure, priceValue divided by 12: a yearly listing of 24.0
        // shows 2.0 with its currency code, while the text below shows the full 24.0.
        offersYear?.let {
            purchase2.text = getString(R.string.button_purchase_all, offersYear.priceValue / 12, getCurrency(offersYear))
            text2.text = getString(R.string.text_purchase_1, offersYear.priceValue, offersYear.currency)
        }

        if (offersLife != null && offersMonth != null) {
            purchase3.text = getString(R.string.button_purchase_all, 0.toFloat(), offersMonth.currency)
            text3.text = getString(R.string.text_purchase_3, offersLife.priceValue, offersLife.currency)
        }
    }

    // Shows the regular price struck through next to the sale price
    private fun setText1(defaultOffers: SkuDetails, salePeriodOffers: SkuDetails, textView: TextView, resources: Int) {

        // Reads the unformatted resource to find where %1$s sits; the span start is only right if
        // nothing before that placeholder changes length when formatted, so %1$s must come first.
        // Example: "Was %1$s now %2$s" with regular "$10.00" and sale "$7.50" gives "Was $10.00
        // now $7.50", posPercent 4, strike over 4 to 10. If the resource lacks %1$s, indexOf
        // returns -1 and setSpan throws.
        val text1Part1 = getString(resources)
        val posPercent = text1Part1.indexOf("%1\$s")
        val textForView = getString(resources, defaultOffers.priceText, salePeriodOffers.priceText)
        val discountText1 = SpannableString(textForView)

        discountText1.setSpan(
                StrikethroughSpan(),
                posPercent,
                posPercent + defaultOffers.priceText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The SPANNABLE buffer type keeps the strikethrough span on the TextView.
        textView.setText(discountText1, TextView.BufferType.SPANNABLE)
    }

    /**
     * Sale layout: the textDiscount parameter shadows the view property, hence this.textDiscount
     * below. A row is filled only when both its regular and its sale listing are present; the
     * button shows the sale price and the text shows the regular price struck through beside the
     * sale price.
     */
    private fun updateViewSalePeriod(offersYearDef: SkuDetails?, offersMonthDef: SkuDetails?, offersLifeDef: SkuDetails?,
                                     offersYearSale: SkuDetails?, offersMonthSale: SkuDetails?, offersLifeSale: SkuDetails?,
                                     textDiscount: String) {

        this.textDiscount.visibility = View.VISIBLE

        text1.visibility = View.VISIBLE
        text2.visibility = View.VISIBLE
        text3.visibility = View.VISIBLE

        purchase1.visibility = View.VISIBLE
        purchase2.visibility = View.VISIBLE
        purchase3.visibility = View.VISIBLE

        this.textDiscount.text = textDiscount

        purchase1.text = getString(R.string.button_purchase_free)
        text1.text = getString(R.string.text_purchase_free)

        if (offersYearDef != null && offersYearSale != null) {
            // Monthly figure from the sale listing: a sale year of 12.0 shows 1.0.
            purchase2.text = getString(R.string.button_purchase_all, offersYearSale.priceValue / 12, offersYearSale.currency)
            setText1(offersYearDef, offersYearSale, text2, R.string.text_purchase_1_discount)
        }

        if (offersLifeDef != null && offersLifeSale != null) {
            purchase3.text = getString(R.string.button_purchase_all, 0.toFloat(), offersLifeSale.currency)
            setText1(offersLifeDef, offersLifeSale, text3, R.string.text_purchase_3_discount)
        }
    }

    private fun getCurrency(offersYear: SkuDetails): String {
        return offersYear.currency
    }

    /**
     * The service check only warns: it shows a toast and records a non-fatal exception, then goes
     * on. While readyToPurchase is false the click only calls initializeBilling again and buys
     * nothing. Once ready, purchase_1 plays the rewarded video, purchase_2 goes to purchase1
     * (yearly) and purchase_3 to purchase3 (lifelong); any other id does nothing.
     */
    private fun makePurchase(v: View) {
        if (!LicenseHelper.isIabServiceAvailable(applicationContext)) {
            toast(R.string.msg_iab_service_unavailable)
            Crashlytics.logException(Exception("In-app billing service is unavailable"))
        }

        if (!readyToPurchase) {
            initializeBilling()
        }
        else {
            when(v.id) {
                R.id.purchase_1 -> purchaseFree(v)
                R.id.purchase_2 -> purchase1(v)
                R.id.purchase_3 -> purchase3(v)
            }
        }
    }

    /**
     * Yearly subscription for the tier in the button's tag, started through
     * LicenseHelper.updateSubscription; a tag matching none of the five starts nothing, yet the
     * click is still logged with ActivityName alone.
     */
    private fun purchase1(v: View) {
        val props = Bundle()
        val tag = v.tag
        when {
            tag == tagOne -> {
                setProductName(props, LicenseHelper.SUBSCRIPTION_ID_YEAR_ONE)
                LicenseHelper.updateSubscription(this, billingProcessor, LicenseHelper.SUBSCRIPTION_ID_YEAR_ONE)
            }
            tag == tagTwo -> {
                setProductName(props, LicenseHelper.SUBSCRIPTION_ID_YEAR_TWO)
                LicenseHelper.updateSubscription(this, billingProcessor, LicenseHelper.SUBSCRIPTION_ID_YEAR_TWO)
            }
            tag == tagThree -> {
                setProductName(props, LicenseHelper.SUBSCRIPTION_ID_YEAR_THREE)
                LicenseHelper.updateSubscription(this, billingProcessor, LicenseHelper.SUBSCRIPTION_ID_YEAR_THREE)
            }
            tag == tagFour -> {
                setProductName(props, LicenseHelper.SUBSCRIPTION_ID_YEAR_FOUR)
                LicenseHelper.updateSubscription(this, billingProcessor, LicenseHelper.SUBSCRIPTION_ID_YEAR_FOUR)
            }
            tag == tagFive -> {
                setProductName(props, LicenseHelper.SUBSCRIPTION_ID_YEAR_FIVE)
                LicenseHelper.updateSubscription(this, billingProcessor, LicenseHelper.SUBSCRIPTION_ID_YEAR_FIVE)
            }
        }
        logButtonClick(props)
    }

    /**
     * Shows the rewarded video only if one has loaded; otherwise nothing appears, but the click is
     * still logged under PRODUCT_ID_FREE. The grant itself happens later in onRewarded.
     */
    private fun purchaseFree(v: View) {
        val props = Bundle()
        if (mRewardedVideoAd.isLoaded) {
            mRewardedVideoAd.show()
        }
        setProductName(props, LicenseHelper.PRODUCT_ID_FREE)
        logButtonClick(props)
    }

    /**
     * Adds ActivityName to the bundle the caller filled and sends a single button-click event with
     * it.
     */
    private fun logButtonClick(props: Bundle) {
        setActivityName(props)
        logger.logEvent("Product - Purchase Button Click", props)
    }

    /**
     * Same tag-to-tier dispatch as purchase1, but for the three-month subscription ids.
     */
    private fun purchase2(v: View) {
        val props = Bundle()
        val tag = v.tag
        when {
            tag == tagOne -> {
                setProductName(props, LicenseHelper.SUBSCRIPTION_ID_3_MONTH_ONE)
                LicenseHelper.updateSubscription(this, billingProcessor, LicenseHelper.SUBSCRIPTION_ID_3_MONTH_ONE)
            }
            tag == tagTwo -> {
                setProductName(props, LicenseHelper.SUBSCRIPTION_ID_3_MONTH_TWO)
                LicenseHelper.updateSubscription(this, billingProcessor, LicenseHelper.SUBSCRIPTION_ID_3_MONTH_TWO)
            }
            tag == tagThree -> {
                setProductName(props, LicenseHelper.SUBSCRIPTION_ID_3_MONTH_THREE)
                LicenseHelper.updateSubscription(this, billingProcessor, LicenseHelper.SUBSCRIPTION_ID_3_MONTH_THREE)
            }
            tag == tagFour -> {
                setProductName(props, LicenseHelper.SUBSCRIPTION_ID_3_MONTH_FOUR)
                LicenseHelper.updateSubscription(this, billingProcessor, LicenseHelper.SUBSCRIPTION_ID_3_MONTH_FOUR)
            }
            tag == tagFive -> {
                setProductName(props, LicenseHelper.SUBSCRIPTION_ID_3_MONTH_FIVE)
                LicenseHelper.updateSubscription(this, billingProcessor, LicenseHelper.SUBSCRIPTION_ID_3_MONTH_FIVE)
            }
        }
        logButtonClick(props)
    }

    /**
     * Lifelong tier chosen by tag; these go through LicenseHelper.purchaseProduct rather than
     * updateSubscription.
     */
    private fun purchase3(v: View) {
        val props = Bundle()
        val tag = v.tag
        when {
            tag == tagOne -> {
                setProductName(props, LicenseHelper.PRODUCT_ID_LIFELONG_ONE)
                LicenseHelper.purchaseProduct(this, billingProcessor, LicenseHelper.PRODUCT_ID_LIFELONG_ONE)
            }
            tag == tagTwo -> {
                setProductName(props, LicenseHelper.PRODUCT_ID_LIFELONG_TWO)
                LicenseHelper.purchaseProduct(this, billingProcessor, LicenseHelper.PRODUCT_ID_LIFELONG_TWO)
            }
            tag == tagThree -> {
                setProductName(props, LicenseHelper.PRODUCT_ID_LIFELONG_THREE)
                LicenseHelper.purchaseProduct(this, billingProcessor, LicenseHelper.PRODUCT_ID_LIFELONG_THREE)
            }
            tag == tagFour -> {
                setProductName(props, LicenseHelper.PRODUCT_ID_LIFELONG_FOUR)
                LicenseHelper.purchaseProduct(this, billingProcessor, LicenseHelper.PRODUCT_ID_LIFELONG_FOUR)
            }
            tag == tagFive -> {
                setProductName(props, LicenseHelper.PRODUCT_ID_LIFELONG_FIVE)
                LicenseHelper.purchaseProduct(this, billingProcessor, LicenseHelper.PRODUCT_ID_LIFELONG_FIVE)
            }
        }
        logButtonClick(props)
    }

    /**
     * The billing processor sees each result first; only results it does not handle reach the
     * superclass. billingProcessor is set in onCreate, so it exists by the time a result arrives.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Logs the screen view: with ActivityName and Source in the bundle when a non-empty source
     * extra exists, otherwise as the event name alone.
     */
    private fun loggingEvent() {
        val props = Bundle()
        setActivityName(props)

        if (intent?.getStringExtra("source")?.isNotEmpty() == true) {
            props.putString("Source", intent.getStringExtra("source"))
            logger.logEvent("License Activity - View", props)
        }
        else {
            logger.logEvent("License Activity - View")
        }
    }

    /**
     * Billing callbacks; an inner class, so they update this activity's fields and views directly.
     */
    private inner class BillingHandler : BillingProcessor.IBillingHandler {

        /**
         * Logs the purchase with its product id, redraws from the new license state and sets
         * RESULT_OK for a caller that started this screen for a result.
         */
        override fun onProductPurchased(productId: String, details: TransactionDetails?) {
            val props = Bundle()
            setActivityName(props)
            setProductName(props, productId)
            logger.logEvent("Product - Purchased", props)
            updateLicenseView()
            setResult(Activity.RESULT_OK)
        }

        override fun onPurchaseHistoryRestored() {
            updateLicenseView()
        }

        /**
         * The error code always goes to the crash log. Cancel, item unavailable, developer error,
         * already owned and not owned just redraw the current state; service and billing
         * unavailable show a toast; a general error shows its code. Any other code does nothing
         * more.
         */
        override fun onBillingError(errorCode: Int, error: Throwable?) {
            Crashlytics.log("errorCode: $errorCode")
            when (errorCode) {
                Constants.BILLING_RESPONSE_RESULT_USER_CANCELED -> updateLicenseView()
                Constants.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE -> toast(R.string.msg_NotOnline)
                Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE -> toast(R.string.msg_iab_service_unavailable)
                Constants.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE -> updateLicenseView()
                Constants.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR -> updateLicenseView()
                Constants.BILLING_RESPONSE_RESULT_ERROR -> toast(getString(R.string.msg_error_billing, errorCode))
                Constants.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED -> updateLicenseView()
                Constants.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED -> updateLicenseView()
            }
        }

        /**
         * Order matters: readyToPurchase must be true before updateLicenseView, since
         * LicenseHelper receives it, and owned purchases are loaded from Google first so the
         * license check can see them.
         */
        override fun onBillingInitialized() {
            readyToPurchase = true
            billingProcessor.loadOwnedPurchasesFromGoogle()
            updateLicenseView()
        }
    }

    private fun setActivityName(props: Bundle) {
        props.putString("ActivityName", "OfferActivity")
    }

    companion object {
        /**
         * Launches this screen with the source extra that loggingEvent and setProductName put into
         * the analytics events.
         */
        fun startActivity(context: Context, source: String) {
            val intent = Intent(context, OfferActivity::class.java)
            intent.putExtra("source", source)
            context.startActivity(intent)
        }
    }

    // Recalculates the end time of the discount once a second
    private val rnCalcEndTimeOfDiscount = object : Runnable {
        // Reposts itself on handler 1000 ms after each run, so once posted it repeats until it is
        // removed from handler.
        override fun run() {
            calcEndTimeOfDiscount()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onRewardedVideoAdLoaded() { }

    override fun onRewardedVideoAdOpened() { }

    override fun onRewardedVideoStarted() { }

    /**
     * Loads the next ad as soon as one closes, so a later purchase_1 click can find one loaded.
     */
    override fun onRewardedVideoAdClosed() {
        loadRewardedVideoAd()
    }

    /**
     * Grants the free license through LicenseHelper.updateFree, sets RESULT_OK and redraws, which
     * shows the license card if LicenseHelper now reports a license.
     */
    override fun onRewarded(reward: RewardItem) {
        LicenseHelper.updateFree(this)
        setResult(Activity.RESULT_OK)
        updateLicenseView()
    }

    override fun onRewardedVideoAdLeftApplication() { }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) { }

    override fun onRewardedVideoCompleted() { }

}
