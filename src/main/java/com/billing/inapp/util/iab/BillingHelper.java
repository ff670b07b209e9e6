package com.billing.inapp.util.iab;

import android.content.Intent;

import com.anjlab.android.iab.v3.BillingProcessor;

/**
 * The older screens' in-app billing helper, over anjlab's BillingProcessor.
 */
public class BillingHelper {

    private final BillingProcessor processor;

    public BillingHelper(BillingProcessor processor) {
        this.processor = processor;
    }

    public BillingProcessor getProcessor() {
        return processor;
    }

    /** True when the result belonged to a purchase flow of this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return processor.handleActivityResult(requestCode, resultCode, data);
    }
}
