/*
 * Each instance owns one BillingClient tied to an activity and a listener, and registers itself in
 * a static list until destroy. The constructor connects; when setup succeeds the listener gets
 * onBillingReady and then the owned purchases. Purchases from a query or from a finished flow pass
 * through handlePurchase, which keeps only completed ones and acknowledges those not yet
 * acknowledged, and the listener receives a copy of the kept list. After a new purchase, every
 * other registered manager whose client is ready queries again, so each open screen sees it.
 */
package screen.recorder.common.billing.util;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects to Play Billing, reports the owned purchases (one-time products and subscriptions) to
 * its listener, looks up product prices and runs the purchase flow.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingListener {
        void onBillingReady();

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;
    /**
     * Completed purchases kept for reporting; queryPurchases rebuilds it from scratch, while
     * onPurchasesUpdated appends to it.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    /** The live managers: a purchase made on one screen (BillingActivity) reaches the others (MainActivity). */
    private static final List<BillingManager> managers = new ArrayList<>();

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        managers.add(this);
        // Pending purchases are allowed; handlePurchase drops them until they reach the PURCHASED
        // state.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The listener is told first, so it can start its product queries, and the
                    // owned purchases follow in the same callback.
                    BillingManager.this.listener.onBillingReady();
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Reports everything the account owns, an empty list when it owns nothing.
     */
    public void queryPurchases() {
        // Cleared so a new query replaces earlier results; one owned no-ads product plus one
        // subscription gives a list of two.
        purchases.clear();
        for (String type : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            Purchase.PurchasesResult result = billingClient.queryPurchases(type);
            // A failed or null result for one type is skipped while the other type is still
            // reported, so that type reads as owning nothing.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && result.getPurchasesList() != null) {
                for (Purchase purchase : result.getPurchasesList()) {
                    handlePurchase(purchase);
                }
            }
        }
        // A copy, so the listener can keep or change its list without touching this manager's
        // state.
        listener.onPurchasesUpdated(new ArrayList<>(purchases));
    }

    public void querySkuDetailsAsync(String skuType, List<String> skus, SkuDetailsResponseListener responseListener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build();
        billingClient.querySkuDetailsAsync(params, responseListener);
    }

    /**
     * Returns the billing response code of the launch.
     */
    public int initiatePurchaseFlow(SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // The code only tells whether the store flow launched; the purchase itself arrives later
        // through onPurchasesUpdated.
        return billingClient.launchBillingFlow(activity, params).getResponseCode();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Cancelled or failed flows report nothing, neither to this listener nor to other
        // managers.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
            listener.onPurchasesUpdated(new ArrayList<>(purchases));
            // Iterates a copy so managers added or removed during the calls do not disturb the
            // loop; this manager and ones not yet connected are skipped.
            for (BillingManager other : new ArrayList<>(managers)) {
                if (other != this && other.billingClient.isReady()) {
                    other.queryPurchases();
                }
            }
        }
    }

    /**
     * Keeps a completed purchase and acknowledges it once, as Play requires.
     */
    private void handlePurchase(Purchase purchase) {
        // Pending and unspecified purchases are neither acknowledged nor kept.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build();
            // Acknowledging runs asynchronously and its result goes unused; the purchase is kept
            // either way.
            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                }
            });
        }
        purchases.add(purchase);
    }

    public void destroy() {
        managers.remove(this);
        // Called after unregistering, so no other manager can refresh this one once its client is
        // closed.
        billingClient.endConnection();
    }
}
