/*
 * Shows the premium purchase screen: a one-time product and two subscription rows, laid out
 * according to license state and the active sale period. onCreateView binds the views,
 * onActivityCreated starts billing through LicenseHelper with a BillingHandler, and each billing
 * callback redraws the screen through updateLicenseView, which reads price listings from the
 * BillingProcessor and sets visibility, text and button tags. Button clicks go to buyLicense,
 * which uses the button id and tag to pick the product and logs an event bundle. During sale
 * period one, a self-reposting Runnable on the handler refreshes the countdown text until
 * onDestroyView removes it and releases billing.
 */
package com.PelvoVia.license;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;

import net.opacapp.multilinecollapsingtoolbar.CollapsingToolbarLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for all four buttons. The view fields below are assigned in buildUI
 * and read by every update method, so those methods need onCreateView to have run first.
 */
public class LicenseActivityFragment2 extends Fragment implements View.OnClickListener {

    /**
     * Created lazily by initializeBilling only while null, handed to LicenseHelper for release in
     * onDestroyView, and read by every price lookup.
     */
    private BillingProcessor billingProcessor;
    /**
     * Stays false until onBillingInitialized. While false, buyLicense only retries initialization.
     * It is also passed to the license checks in both update methods.
     */
    private boolean readyToPurchase = false;

    private Button btnPurchase;
    private Button btnSubscription1;
    private Button btnSubscription2;
    private Button btnSubscription3;

    private TextView titlePurchase;
    private TextView titlePurchaseOld;
    private TextView titleSale;
    private TextView titleSubscription1;
    private TextView titleSubscription1Old;
    private TextView titleSubscription2;
    private TextView titleSubscription3;
    private TextView titleSubscription3Old;
    private TextView infoPremium;

    /**
     * Records the click event from buyLicense and the purchase event from onProductPurchased.
     */
    private AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
    /**
     * Drives the sale countdown Runnable. It is created in onCreate, so it exists before
     * updateLicenseView posts to it and before onDestroyView removes callbacks from it.
     */
    private Handler handler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A no-argument Handler binds to the Looper of the thread running onCreate, which is the
        // main thread, so the countdown Runnable can touch views directly.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.content_license, container, false);
        buildUI(rootView);
        return rootView;
    }


    /*    ------- UI section ------    */
    private void buildUI(View rootView) {
        // build view
        btnPurchase = (Button) rootView.findViewById(R.id.purchase);
        btnPurchase.setOnClickListener(this);

        btnSubscription1 = (Button) rootView.findViewById(R.id.subscription1);
        btnSubscription1.setOnClickListener(this);

        btnSubscription2 = (Button) rootView.findViewById(R.id.subscription2);
        btnSubscription2.setOnClickListener(this);

        btnSubscription3 = (Button) rootView.findViewById(R.id.subscription3);
        btnSubscription3.setOnClickListener(this);

        titlePurchase = (TextView) rootView.findViewById(R.id.title_purchase);
        titlePurchaseOld = (TextView) rootView.findViewById(R.id.title_purchase_old);
        // OR-ing keeps the view's existing paint flags and adds strike-through to mark a
        // struck-out reference price. The same step is repeated for the two other "Old" titles
        // below.
        titlePurchaseOld.setPaintFlags(titlePurchaseOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        titleSale = (TextView) rootView.findViewById(R.id.title_sale);

        titleSubscription1 = (TextView) rootView.findViewById(R.id.titleSubscription1);
        titleSubscription1Old = (TextView) rootView.findViewById(R.id.titleSubscription1Old);
        titleSubscription1Old.setPaintFlags(titleSubscription1Old.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        titleSubscription2 = (TextView) rootView.findViewById(R.id.titleSubscription2);

        titleSubscription3 = (TextView) rootView.findViewById(R.id.titleSubscription3);
        titleSubscription3Old = (TextView) rootView.findViewById(R.id.titleSubscription3Old);
        titleSubscription3Old.setPaintFlags(titleSubscription3Old.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        infoPremium = (TextView) rootView.findViewById(R.id.infoPremium);

        // The two-argument Html.fromHtml exists only from API 24. Older devices fall back to the
        // single-argument form, which parses in legacy mode as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            infoPremium.setText(Html.fromHtml(getString(R.string.info_premium), Html.FROM_HTML_MODE_LEGACY));
        } else infoPremium.setText(Html.fromHtml(getString(R.string.info_premium)));

    }






    /*    ------- Fragment section ------    */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Billing starts here, not in onCreateView, because initializeBilling passes getActivity()
        // to LicenseHelper and updateToolbar casts the host activity to LicenseActivity2.
        super.onActivityCreated(savedInstanceState);

        // init billing
        initializeBilling();
        // updating user interface
        updateToolbar(getString(R.string.activate_premium_account));
    }




    @Override
    public void onDestroyView() {
        // Removing the Runnable matters because it reposts itself every second. Left in place, it
        // would keep writing to titleSale after the view is gone.
        LicenseHelper.INSTANCE.releaseBilling(billingProcessor);

        handler.removeCallbacks(rnCalcEndTimeOfDiscount);
        super.onDestroyView();
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Before onActivityCreated the processor is still null. Otherwise the result goes to the
        // processor first, and only results it does not handle fall through to the default
        // Fragment handling.
        if (!(billingProcessor == null)) {
            if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        buyLicense(v);
    }


    /*    ------- Method section ------    */
    private void initializeBilling() {
        // Repeated calls, such as retries from buyLicense, do nothing once a processor exists, so
        // no second processor or handler is created.
        if (billingProcessor == null) {
            billingProcessor = LicenseHelper.INSTANCE.initializeBilling(getActivity(),
                    new BillingHandler());
        }
    }




    /**
     * Picks the product from the button id and the tag set by updateLicenseView, then starts the
     * purchase through LicenseHelper. For example, a purchase button tagged "sale_four" buys
     * PRODUCT_ID_SALE_FOUR and logs that id as "Product Name". The purchase result arrives later
     * through BillingHandler.onProductPurchased.
     */
    private void buyLicense(View v) {
        // An unavailable billing service only shows a toast and logs to Crashlytics. Execution
        // continues to the readiness check below.
        if (!LicenseHelper.INSTANCE.isIabServiceAvailable(getContext())) {
            Toast.makeText(getContext(), R.string.msg_iab_service_unavailable, Toast.LENGTH_SHORT).show();
            Crashlytics.logException(new Exception("In-app billing service is unavailable"));
        }

        // Before billing is initialized, a click only retries initialization and returns, so
        // nothing is purchased or logged for that click.
        if (!readyToPurchase) {
            initializeBilling();
            return;
        }

        Bundle bundle = new Bundle();

        if (v.getId() == R.id.purchase) {
            // The null check is needed because the purchase button has no tag until a sale period
            // with a loaded listing sets one. An untagged button takes the final branch, which
            // calls the purchaseProduct overload without a product id.
            if (v.getTag() != null && v.getTag().equals("sale_three")) {
                setProductName(bundle, LicenseHelper.INSTANCE.getPRODUCT_ID_SALE_THREE());
                LicenseHelper.INSTANCE.purchaseProduct(getActivity(), billingProcessor,
                        LicenseHelper.INSTANCE.getPRODUCT_ID_SALE_THREE());
            } else if (v.getTag() != null && v.getTag().equals("sale_four")) {
                setProductName(bundle, LicenseHelper.INSTANCE.getPRODUCT_ID_SALE_FOUR());
                LicenseHelper.INSTANCE.purchaseProduct(getActivity(), billingProcessor,
                        LicenseHelper.INSTANCE.getPRODUCT_ID_SALE_FOUR());
            } else if (v.getTag() != null && v.getTag().equals("sale_five")) {
                setProductName(bundle, LicenseHelper.INSTANCE.getPRODUCT_ID_SALE_FIVE());
                LicenseHelper.INSTANCE.purchaseProduct(getActivity(), billingProcessor,
                        LicenseHelper.INSTANCE.getPRODUCT_ID_SALE_FIVE());
            } else {
                setProductName(bundle, LicenseHelper.INSTANCE.getPRODUCT_ID());
                LicenseHelper.INSTANCE.purchaseProduct(getActivity(), billingProcessor);
            }
        } else if (v.getId() == R.id.subscription1) {
            // The "sale" tag is set only in the sale period one branch of updateLicenseView.
            // Without it, the regular subscription is updated.
            if (v.getTag() != null && v.getTag().equals("sale")) {
                setProductName(bundle, LicenseHelper.INSTANCE.getSUBSCRIPTION_ID_1_SALE());
                LicenseHelper.INSTANCE.updateSubscription1Sale(getActivity(), billingProcessor);
            } else {
                setProductName(bundle, LicenseHelper.INSTANCE.getSUBSCRIPTION_ID_1());
                LicenseHelper.INSTANCE.updateSubscription1(getActivity(), billingProcessor);
            }
        } else if (v.getId() == R.id.subscription3) {
            if (v.getTag() != null && v.getTag().equals("sale")) {
                setProductName(bundle, LicenseHelper.INSTANCE.getSUBSCRIPTION_ID_3_SALE());
                LicenseHelper.INSTANCE.updateSubscription3Sale(getActivity(), billingProcessor);
            } else {
                setProductName(bundle, LicenseHelper.INSTANCE.getSUBSCRIPTION_ID_3());
                LicenseHelper.INSTANCE.updateSubscription3(getActivity(), billingProcessor);
            }
        }

        // Logged for every click that passes the readiness check, whether or not the purchase flow
        // later completes.
        logger.logEvent("Product - Purchase Button Click", bundle);
    }





    /**
     * JSONObject.put declares JSONException. It is reported to Crashlytics instead of being
     * thrown, and the object is then left without the key.
     */
    private void setProductName(JSONObject j, String name) {
        try {
            j.put("Product Name", name);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Copies the "source" extra from the host activity's intent under the key "Source" when
     * present, so click and purchase events both carry it. Requires the fragment to be attached,
     * since getActivity() is dereferenced.
     */
    private void setProductName(Bundle b, String name) {
        if (getActivity().getIntent() != null) {
            if (getActivity().getIntent().getStringExtra("source") != null) {
                b.putString("Source", getActivity().getIntent().getStringExtra("source"));
            }
        }
        b.putString("Product Name", name);
    }






    /**
     * Uses licensePurchased instead of checkLicense and fills only the regular subscription rows,
     * without changing any visibility apart from infoPremium.
     */
    private void updateLicenseViewOld() {
        String title;
        if (!LicenseHelper.INSTANCE.licensePurchased(getContext(), billingProcessor, readyToPurchase)) {
            title = getString(R.string.activate_premium_account);
            infoPremium.setVisibility(View.VISIBLE);
        } else {
            title = getString(R.string.premium_account_activated);
            infoPremium.setVisibility(View.GONE);
        }

        updateToolbar(title);

        SkuDetails subscription1Old = billingProcessor.getSubscriptionListingDetails(LicenseHelper.INSTANCE.getSUBSCRIPTION_ID_1());
        // Reads the SUBSCRIPTION_ID_3 listing, which is shown in the subscription3 row.
        SkuDetails subscription2Old = billingProcessor.getSubscriptionListingDetails(LicenseHelper.INSTANCE.getSUBSCRIPTION_ID_3());

        if (subscription1Old != null) {
            titleSubscription1.setText(getString(R.string.title_subscription1, subscription1Old.priceValue,
                    subscription1Old.currency));
            btnSubscription1.setText(getString(R.string.button_subscription_1));
        }

        if (subscription2Old != null) {
            // The listed price is divided by 12.0 before display. For example, a priceValue of
            // 24.0 shows as 2.0.
            titleSubscription3.setText(getString(R.string.title_subscription2,
                    subscription2Old.priceValue / 12.0,
                    subscription2Old.currency));
            btnSubscription3.setText(getString(R.string.button_subscription_3));
        }
    }



    /**
     * Hides every offer, price and the info text, so only the error title in the toolbar remains.
     */
    private void updateLicenseViewError() {
        btnPurchase.setVisibility(View.GONE);
        btnSubscription1.setVisibility(View.GONE);
        btnSubscription2.setVisibility(View.GONE);
        btnSubscription3.setVisibility(View.GONE);
        titlePurchaseOld.setVisibility(View.GONE);
        titlePurchase.setVisibility(View.GONE);
        titleSubscription1Old.setVisibility(View.GONE);
        titleSale.setVisibility(View.GONE);
        titleSubscription1.setVisibility(View.GONE);
        titleSubscription2.setVisibility(View.GONE);
        titleSubscription3Old.setVisibility(View.GONE);
        titleSubscription3.setVisibility(View.GONE);
        infoPremium.setVisibility(View.GONE);
        String title = getString(R.string.activate_premium_error);
        updateToolbar(title);
    }



    /**
     * Chooses one of four exclusive layouts: premium active hides every offer; sale period one
     * shows discounted subscriptions with struck-out regular prices and a countdown; sale periods
     * two to five show only the one-time purchase; otherwise the regular subscriptions are shown.
     * Each listing may be null when it is not loaded, and then the matching text keeps its
     * previous value.
     */
    private void updateLicenseView() {
        String title;
        // This single result drives both the toolbar title and which of the branches below runs.
        boolean activatedPremiumAccount = LicenseHelper.INSTANCE.checkLicense(getContext(), billingProcessor, readyToPurchase);

        if (activatedPremiumAccount) {
            title = getString(R.string.premium_account_activated);
            infoPremium.setVisibility(View.GONE);
        } else {
            title = getString(R.string.activate_premium_account);
            infoPremium.setVisibility(View.VISIBLE);
        }

        updateToolbar(title);

        SkuDetails purchase3Months = billingProcessor.getPurchaseListingDetails(LicenseHelper.INSTANCE.getPRODUCT_ID());
        SkuDetails purchaseSale3 = billingProcessor.getPurchaseListingDetails(LicenseHelper.INSTANCE.getPRODUCT_ID_SALE_THREE());
        SkuDetails purchaseSale4 = billingProcessor.getPurchaseListingDetails(LicenseHelper.INSTANCE.getPRODUCT_ID_SALE_FOUR());
        SkuDetails purchaseSale5 = billingProcessor.getPurchaseListingDetails(LicenseHelper.INSTANCE.getPRODUCT_ID_SALE_FIVE());
        SkuDetails subscription1 = billingProcessor.getSubscriptionListingDetails(LicenseHelper.INSTANCE.getSUBSCRIPTION_ID_1());
        SkuDetails subscription3 = billingProcessor.getSubscriptionListingDetails(LicenseHelper.INSTANCE.getSUBSCRIPTION_ID_3());
        SkuDetails subscription1Sale = billingProcessor.getSubscriptionListingDetails(LicenseHelper.INSTANCE.getSUBSCRIPTION_ID_1_SALE());
        SkuDetails subscription3Sale = billingProcessor.getSubscriptionListingDetails(LicenseHelper.INSTANCE.getSUBSCRIPTION_ID_3_SALE());

        // Period one is tested first, so it wins over any other sale period that is active at the
        // same time.
        if (!activatedPremiumAccount && LicenseHelper.INSTANCE.salePeriodOneActive(getContext())) {
            titleSale.setVisibility(View.VISIBLE);
            titlePurchaseOld.setVisibility(View.GONE);
            titlePurchase.setVisibility(View.GONE);
            btnPurchase.setVisibility(View.GONE);

            titleSubscription1.setVisibility(View.VISIBLE);
            btnSubscription1.setVisibility(View.VISIBLE);
            // buyLicense reads these tags to choose the sale subscription instead of the regular
            // one.
            btnSubscription1.setTag("sale");
            if (subscription1Sale != null) {
                // The sale price is divided by 3.0, while the regular subscription1 price below is
                // shown undivided. For example, a sale priceValue of 9.0 shows as 3.0.
                titleSubscription1.setText(getString(R.string.title_subscription1,
                        subscription1Sale.priceValue / 3.0,
                        subscription1Sale.currency));
            }
            btnSubscription1.setText(getString(R.string.button_subscription_1_sale));

            titleSubscription3.setVisibility(View.VISIBLE);
            btnSubscription3.setVisibility(View.VISIBLE);
            btnSubscription3.setTag("sale");
            if (subscription3Sale != null) {
                titleSubscription3.setText(getString(R.string.title_subscription2,
                        subscription3Sale.priceValue / 12.0,
                        subscription3Sale.currency));
            }
            btnSubscription3.setText(getString(R.string.button_subscription_3));

            titleSubscription1Old.setVisibility(View.VISIBLE);
            titleSubscription3Old.setVisibility(View.VISIBLE);
            if (subscription1 != null) {
                titleSubscription1Old.setText(getString(R.string.title_subscription1, subscription1.priceValue,
                        subscription1.currency));
            }
            if (subscription3 != null) {
                titleSubscription3Old.setText(getString(R.string.title_subscription2,
                        subscription3.priceValue / 12.0,
                        subscription3.currency));
            }

            // The first countdown update runs after 100 ms. The Runnable then reposts itself every
            // 1000 ms until onDestroyView removes it.
            handler.postDelayed(rnCalcEndTimeOfDiscount, 100);
        } else if (!activatedPremiumAccount && (LicenseHelper.INSTANCE.salePeriodTwoActive(getContext())
                || LicenseHelper.INSTANCE.salePeriodThreeActive(getContext())
                || LicenseHelper.INSTANCE.salePeriodFourActive(getContext())
                || LicenseHelper.INSTANCE.salePeriodFiveActive(getContext()))) {
            // This branch sets the plain sale title text. Only the period one countdown writes the
            // timed text.
            titleSale.setVisibility(View.VISIBLE);
            titleSale.setText(getString(R.string.title_sale));

            titlePurchaseOld.setVisibility(View.VISIBLE);
            titlePurchase.setVisibility(View.VISIBLE);
            btnPurchase.setVisibility(View.VISIBLE);

            // Checked in the same order as the condition above, so the lowest active period
            // decides the price. Period two shows the base product price and sets no tag.
            if (LicenseHelper.INSTANCE.salePeriodTwoActive(getContext())) {
                if (purchase3Months != null) {
                    titlePurchase.setText(getString(R.string.title_purchase,
                            purchase3Months.priceValue,
                            purchase3Months.currency));
                }
            } else if (LicenseHelper.INSTANCE.salePeriodThreeActive(getContext())) {
                if (purchaseSale3 != null) {
                    titlePurchase.setText(getString(R.string.title_purchase,
                            purchaseSale3.priceValue,
                            purchaseSale3.currency));
                    // The tag is set only when the listing is loaded. Without it, a click falls
                    // through to the base product in buyLicense.
                    btnPurchase.setTag("sale_three");
                }
            } else if (LicenseHelper.INSTANCE.salePeriodFourActive(getContext())) {
                if (purchaseSale4 != null) {
                    titlePurchase.setText(getString(R.string.title_purchase,
                            purchaseSale4.priceValue,
                            purchaseSale4.currency));
                    btnPurchase.setTag("sale_four");
                }
            } else if (LicenseHelper.INSTANCE.salePeriodFiveActive(getContext())) {
                if (purchaseSale5 != null) {
                    titlePurchase.setText(getString(R.string.title_purchase,
                            purchaseSale5.priceValue,
                            purchaseSale5.currency));
                    btnPurchase.setTag("sale_five");
                }
            }
            btnPurchase.setText(getString(R.string.button_purchase));

            if (subscription3 != null) {
                // The struck-out reference price here is the SUBSCRIPTION_ID_3 listing, shown
                // undivided.
                titlePurchaseOld.setText(getString(R.string.title_subscription2_old,
                        subscription3.priceValue,
                        subscription3.currency));
            }

            // The subscription rows are hidden so that only the one-time purchase offer is visible
            // during these periods.
            btnSubscription1.setVisibility(View.GONE);
            btnSubscription3.setVisibility(View.GONE);
            titleSubscription1.setVisibility(View.GONE);
            titleSubscription1Old.setVisibility(View.GONE);
            titleSubscription3.setVisibility(View.GONE);
            titleSubscription3Old.setVisibility(View.GONE);
        } else if (!activatedPremiumAccount) {
            // No sale is active here, so the sale title and the purchase offer are hidden and only
            // regular subscription prices are shown.
            titleSale.setVisibility(View.GONE);
            titlePurchase.setVisibility(View.GONE);
            btnPurchase.setVisibility(View.GONE);
            titlePurchaseOld.setVisibility(View.GONE);
            titleSubscription1Old.setVisibility(View.GONE);
            titleSubscription3Old.setVisibility(View.GONE);

            titleSubscription1.setVisibility(View.VISIBLE);
            btnSubscription1.setVisibility(View.VISIBLE);
            if (subscription1 != null) {
                titleSubscription1.setText(getString(R.string.title_subscription1, subscription1.priceValue,
                        subscription1.currency));
            }
            btnSubscription1.setText(getString(R.string.button_subscription_1));

            titleSubscription3.setVisibility(View.VISIBLE);
            btnSubscription3.setVisibility(View.VISIBLE);
            if (subscription3 != null) {
                titleSubscription3.setText(getString(R.string.title_subscription2,
                        subscription3.priceValue / 12.0,
                        subscription3.currency));
            }
            btnSubscription3.setText(getString(R.string.button_subscription_3));
        } else {
            // Premium is active, so every offer is hidden. infoPremium was already hidden above.
            titleSale.setVisibility(View.GONE);
            titlePurchase.setVisibility(View.GONE);
            btnPurchase.setVisibility(View.GONE);
            titlePurchaseOld.setVisibility(View.GONE);
            titleSubscription1Old.setVisibility(View.GONE);
            titleSubscription3Old.setVisibility(View.GONE);
            titleSubscription1.setVisibility(View.GONE);
            btnSubscription1.setVisibility(View.GONE);
            titleSubscription3.setVisibility(View.GONE);
            btnSubscription3.setVisibility(View.GONE);
        }
    }


    /**
     * The cast requires the host to be LicenseActivity2. When its toolbar layout is null, the
     * title is skipped.
     */
    private void updateToolbar(String title) {
        CollapsingToolbarLayout layout = ((LicenseActivity2)getActivity()).getToolbarLayout();
        if (layout != null)
            layout.setTitle(title);
    }


    /**
     * Every callback ends with updateLicenseView, so the screen is redrawn after initialization,
     * restore, error and purchase alike.
     */
    private class BillingHandler implements BillingProcessor.IBillingHandler {
        @Override
        public void onBillingInitialized() {
            // The flag is set before the redraw so that checkLicense receives true, and owned
            // purchases are loaded first so the license check can see them.
            readyToPurchase = true;
            billingProcessor.loadOwnedPurchasesFromGoogle();
            updateLicenseView();
        }

        @Override
        public void onPurchaseHistoryRestored() {
            updateLicenseView();
        }

        @Override
        public void onBillingError(int errorCode, Throwable error) {
            // Only the error code goes to the Crashlytics log. The Throwable is not recorded.
            Crashlytics.log("errorCode: " + errorCode);
            updateLicenseView();
        }

        @Override
        public void onProductPurchased(String productId, TransactionDetails details) {
            Bundle bundle = new Bundle();
            // Logs the id reported by the billing callback, so the event names the product
            // actually bought, along with the source extra.
            setProductName(bundle, productId);
            logger.logEvent("Product - Purchased", bundle);
            updateLicenseView();
        }
    }

    /**
     * Returns the monthly saving against repeated three-month purchases. For example,
     * price3Monthes 5.0 and price 24.0 give (30.0 - 24.0) / 6.0 = 1.0. Both Double arguments are
     * unboxed.
     */
    private double calculateProfitable6Months(Double price3Monthes, Double price) {
        double priceFor6Month = price3Monthes * 6.0;
        return (priceFor6Month - price) / 6.0;
    }

    /**
     * Same calculation over twelve months. For example, price3Monthes 5.0 and price 48.0 give
     * (60.0 - 48.0) / 12.0 = 1.0.
     */
    private double calculateProfitableYears(Double price3Monthes, Double price) {
        double priceFor12Month = price3Monthes * 12.0;
        return (priceFor12Month - price) / 12.0;
    }





    /**
     * Formats the discount end time from LicenseHelper through Utils and writes it into the sale
     * title. The Long is narrowed with intValue before formatting.
     */
    private void calcEndTimeOfDiscount() {
        Long d = LicenseHelper.INSTANCE.calcEndTimeOfDiscount(getContext());
        String end = Utils.convertTimeUnixToNormal2(d.intValue(), getContext());
        titleSale.setText(getString(R.string.title_sale_for_timer, end));
    }

    /**
     * Each run reposts the same Runnable one second later, so the text keeps ticking. Only
     * removeCallbacks in onDestroyView ends the chain.
     */
    private Runnable rnCalcEndTimeOfDiscount = new Runnable() {
        @Override
        public void run() {
            calcEndTimeOfDiscount();
            handler.postDelayed(this, 1000L);
        }
    };

}
