/*
 * On creation the screen shows the premium note when "extra_is_sub" is set, logs the page view and
 * creates a BillingManager. Once billing connects, onBillingReady queries in-app and subscription
 * products separately and each returned product becomes a tappable row. A tap stores the product
 * in pendingSku and launches the purchase; onPurchasesUpdated closes the screen only when a
 * reported purchase matches that product. onDestroy releases the manager.
 */
package screen.recorder.common.billing.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.List;

import screen.recorder.R;
import screen.recorder.prefs.AnalyticsLogger;

/**
 * The subscription screen: lists the one-time "no ads" product and the monthly and yearly
 * subscriptions with their store prices, and buys the one tapped; the screen closes after a
 * purchase (the main screen learns of it through its BillingManager). Extras: "extra_from" (where it was opened),
 * "extra_is_sub" (the user is premium already).
 */
public class BillingActivity extends AppCompatActivity implements BillingManager.BillingListener {

    public static final String SKU_NO_ADS = "sr_pro_no_ads";
    public static final String SKU_MONTH = "sub_month";
    public static final String SKU_YEAR = "sub_year";

    private BillingManager billingManager;
    private ViewGroup productList;
    private TextView statusView;
    /**
     * Product of the purchase flow started here; null when none, so the owned purchases reported
     * right after connecting are ignored.
     */
    private String pendingSku;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        productList = findViewById(R.id.billing_products);
        statusView = findViewById(R.id.billing_status);
        findViewById(R.id.billing_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (getIntent().getBooleanExtra("extra_is_sub", false)) {
            statusView.setText(R.string.billing_already_premium);
        }
        // A missing "extra_from" gives the event name "sub_page_show_null", since getStringExtra
        // returns null and string concatenation prints it.
        AnalyticsLogger.logEvent(getApplicationContext(), "sub_page_show_" + getIntent().getStringExtra("extra_from"));
        billingManager = new BillingManager(this, this);
    }

    @Override
    public void onBillingReady() {
        // One query per product type because each request carries a single type; rows appear in
        // the order the responses arrive.
        querySkus(BillingClient.SkuType.INAPP, Arrays.asList(SKU_NO_ADS));
        querySkus(BillingClient.SkuType.SUBS, Arrays.asList(SKU_MONTH, SKU_YEAR));
    }

    private void querySkus(String type, List<String> skus) {
        billingManager.querySkuDetailsAsync(type, skus, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // A response can arrive after the screen began closing; the isFinishing check
                // keeps rows from being added then.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null
                        || isFinishing()) {
                    return;
                }
                for (SkuDetails details : list) {
                    addProduct(details);
                }
            }
        });
    }

    private void addProduct(final SkuDetails details) {
        // Inflated with productList for its layout params but not attached, since addView below
        // attaches it.
        View row = LayoutInflater.from(this).inflate(R.layout.item_billing_product, productList, false);
        ((TextView) row.findViewById(R.id.product_title)).setText(titleOf(details.getSku()));
        ((TextView) row.findViewById(R.id.product_price)).setText(details.getPrice());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before launching so a purchase reported during the flow can match it; reset
                // to null when the launch does not return OK, so later reports are ignored.
                pendingSku = details.getSku();
                if (billingManager.initiatePurchaseFlow(details) != BillingClient.BillingResponseCode.OK) {
                    pendingSku = null;
                    statusView.setText(R.string.billing_purchase_failed);
                }
            }
        });
        productList.addView(row);
    }

    private int titleOf(String sku) {
        if (SKU_NO_ADS.equals(sku)) {
            return R.string.billing_no_ads;
        }
        // Any product other than the no-ads and monthly ones gets the yearly title, as "sub_year"
        // does.
        return SKU_MONTH.equals(sku) ? R.string.billing_monthly : R.string.billing_yearly;
    }

    /**
     * Only the purchase started here matters.
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        if (pendingSku == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Matched by product: with pendingSku "sub_month" and a report holding "sr_pro_no_ads"
            // and "sub_month", the loop finishes on the second.
            if (pendingSku.equals(purchase.getSku())) {
                pendingSku = null;
                statusView.setText(R.string.billing_thanks);
                finish();
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the billing connection and removes this manager from the shared list, so purchases
        // made on other screens stop refreshing it.
        billingManager.destroy();
        super.onDestroy();
    }
}
