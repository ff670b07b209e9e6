// Stand-in for Play's in-app billing service (the Play Store's IInAppBillingService) on a phone where
// nothing was bought: billing is supported, there are no owned purchases and no sku details, and each
// buy request is refused as ITEM_UNAVAILABLE, so no purchase ever succeeds.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.List;

public class UnpaidBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    public int isBillingSupported(int version, String packageName, String type) {
        return OK;
    }

    public int isBillingSupportedExtraParams(int version, String packageName, String type, Bundle extras) {
        return OK;
    }

    /** No product is known here: no DETAILS_LIST. */
    public Bundle getSkuDetails(int version, String packageName, String type, Bundle skus) {
        return answer(OK);
    }

    /** Nothing bought: no INAPP_PURCHASE_DATA_LIST. */
    public Bundle getPurchases(int version, String packageName, String type, String token) {
        return answer(OK);
    }

    public Bundle getPurchaseHistory(int version, String packageName, String type, String token, Bundle extras) {
        return answer(OK);
    }

    public Bundle getBuyIntent(int version, String packageName, String sku, String type, String payload) {
        return answer(ITEM_UNAVAILABLE);
    }

    public Bundle getBuyIntentToReplaceSkus(int version, String packageName, List<String> skus, String sku, String type, String payload) {
        return answer(ITEM_UNAVAILABLE);
    }

    public Bundle getBuyIntentExtraParams(int version, String packageName, String sku, String type, String payload, Bundle extras) {
        return answer(ITEM_UNAVAILABLE);
    }

    public int consumePurchase(int version, String packageName, String token) {
        return ITEM_NOT_OWNED;
    }

    public int stub(int version, String packageName, String type) {
        return OK;
    }
}
