package com.PelvoVia.license;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.billing.inapp.util.iab.BillingHelper;

/**
 * Billing callbacks of LicenseActivityFragment: once the helper is ready the fragment may buy,
 * and every answer redraws its licence text.
 */
public class PurchaseListener implements BillingProcessor.IBillingHandler {

    private final LicenseActivityFragment fragment;
    BillingHelper helper;

    public PurchaseListener(LicenseActivityFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBillingInitialized() {
        helper.getProcessor().loadOwnedPurchasesFromGoogle();
        fragment.setPurchased();
        fragment.updateDescription();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        fragment.updateDescription();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        fragment.updateDescription();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        fragment.updateDescription();
    }
}
