/*
 * Drives the license screen: it shows license status text, logs analytics events and starts a
 * purchase through BillingManager. One billing helper is created lazily by setupBilling, called
 * from onActivityCreated. That helper is reused by the status check, the purchase and
 * activity-result handling, and is disposed when the view is destroyed. The purchased flag, set
 * from outside through setPurchased, selects what the button does: while it is false a click only
 * retries helper setup, and once it is true the click launches the purchase.
 */
package com.PelvoVia.license;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.CallRecordFull.R;
import com.PelvoVia.General.util.MessageDisplay;
import com.billing.inapp.util.iab.BillingHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

public class LicenseActivityFragment extends Fragment implements View.OnClickListener {

    /**
     * Stays null until onActivityCreated runs setupBilling, and is created at most once after
     * that.
     */
    BillingHelper iabHelper;
    /**
     * Only ever set to true in this class; it picks the click path in onClick and is passed to the
     * license check.
     */
    boolean purchased = false;
    TextView descriptionView;
    private Button activateButton;
    private FirebaseAnalytics analytics;

    // Called by the billing listener once the billing helper is ready
    void setPurchased() {
        purchased = true;
    }

    // Shows the license status text depending on the current license state
    void updateDescription() {
        // BillingManager decides from the helper and the flag; an inactive result shows the
        // full-access text, otherwise the active-license text, both rendered as HTML.
        String text = !BillingManager.INSTANCE.isLicenseActive(getContext(), iabHelper, purchased)
                ? getString(R.string.dialog_msg_FullAccessToFunctionality)
                : getString(R.string.dialog_msg_LicenseIsActive);
        descriptionView.setText(Html.fromHtml(text));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_license, container, false);

        activateButton = ((Button) view.findViewById(R.id.activateSubscription));
        activateButton.setOnClickListener(this);

        descriptionView = (TextView) view.findViewById(R.id.tv_subscriptionDescr);

        // The starting text treats the license as inactive until updateDescription runs.
        descriptionView.setText(Html.fromHtml(getString(R.string.dialog_msg_FullAccessToFunctionality)));
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Analytics is obtained here, after the view exists, and the purchase logging in onClick
        // uses this instance.
        analytics = FirebaseAnalytics.getInstance(getContext());
        // Logging failures are sent to crash reporting, so billing setup below still runs.
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "license_activity_fragment");
            analytics.logEvent("license_activity_fragment", bundle);

        } catch (Exception e) {
            FirebaseCrash.report(e);
        }

        setupBilling();
    }

    @Override
    public void onDestroyView() {
        // The helper is released together with the view.
        BillingManager.dispose(iabHelper);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper consumes results of the purchase flow it started; any other result goes to
        // the default handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // The message is shown, but the click is still processed below.
        if (!BillingManager.isBillingAvailable(getContext()))
            MessageDisplay.showMessage(getActivity(), getString(R.string.msg_iab_service_unavailable));
        if (!purchased) {

            // setupBilling does nothing once the helper exists, so repeated clicks while purchased
            // is false have no further effect.
            setupBilling();
        } else {
            BillingManager.purchase(getActivity(), iabHelper);

            try {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button_purchase_product");
                analytics.logEvent("button_purchase_product", bundle);
            } catch (Exception e) {
                FirebaseCrash.report(e);
            }
        }
    }

    private void setupBilling() {
        // Подключиться к сервису покупок
        if (iabHelper == null)
            iabHelper = BillingManager.createHelper(getActivity(), new PurchaseListener(this));
    }
}
