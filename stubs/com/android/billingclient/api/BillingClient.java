// Stand-in for Play Billing (com.android.billingclient:billing 3.x, not served): BillingClient.
// There is no store: the client answers unpaid. Every product has a fixed local price, a purchase
// never succeeds (BILLING_UNAVAILABLE) and the account owns nothing.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Setup always reports OK on the next main-thread turn and onBillingServiceDisconnected is
     * never called, whereas Play Billing first binds to the Play Store service and can fail.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
        listener = null;
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> list = new ArrayList<>();
                for (String sku : params.skus) {
                    list.add(new SkuDetails(sku, params.type, SkuType.SUBS.equals(params.type) ? "US$1.99" : "US$4.99"));
                }
                responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), list);
            }
        });
    }

    /**
     * Unlike Play Billing, which opens the purchase screen and reports the outcome to the
     * PurchasesUpdatedListener, this stub shows nothing and never calls that listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return result(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<Purchase>());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Always answers ITEM_NOT_OWNED, whatever the token, where Play Billing
                // acknowledges a purchase the account owns.
                ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED));
            }
        });
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }
}
