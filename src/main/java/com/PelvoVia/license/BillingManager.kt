package com.PelvoVia.license

import android.app.Activity
import android.content.Context

import com.billing.inapp.util.iab.BillingHelper

/**
 * Billing for the oldest licence screen (LicenseActivityFragment), through LicenseHelper.
 */
object BillingManager {

    @JvmStatic
    fun isLicenseActive(context: Context, helper: BillingHelper?, ready: Boolean): Boolean {
        if (helper == null) return false
        return LicenseHelper.checkLicense(context, helper.processor, ready)
    }

    @JvmStatic
    fun dispose(helper: BillingHelper?) {
        LicenseHelper.releaseBilling(helper?.processor)
    }

    @JvmStatic
    fun isBillingAvailable(context: Context): Boolean = LicenseHelper.isIabServiceAvailable(context)

    @JvmStatic
    fun purchase(activity: Activity, helper: BillingHelper) {
        LicenseHelper.purchaseProduct(activity, helper.processor)
    }

    @JvmStatic
    fun createHelper(activity: Activity, listener: PurchaseListener): BillingHelper {
        val helper = BillingHelper(LicenseHelper.initializeBilling(activity, listener))
        listener.helper = helper
        return helper
    }
}
