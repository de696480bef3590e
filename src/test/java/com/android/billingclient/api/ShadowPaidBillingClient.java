package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test code only: the billing stand-in answering paid. Each purchase succeeds and stays owned
 * until {@link #lapse()}. Declared by the tests that need a purchase (@Config(shadows = ...)).
 */
@Implements(BillingClient.class)
public class ShadowPaidBillingClient {

    private static final List<Purchase> owned = new ArrayList<>();

    @RealObject
    private BillingClient client;

    /** The account's purchases are gone (a subscription that lapsed). */
    public static void lapse() {
        owned.clear();
    }

    @Implementation
    protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase = new Purchase(params.skuDetails.getSku(), params.skuDetails.getType(), "token-" + (owned.size() + 1));
        owned.add(purchase);
        final PurchasesUpdatedListener listener = ReflectionHelpers.getField(client, "listener");
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(new BillingResult(0, ""), List.of(purchase)));
        return new BillingResult(0, "");
    }

    @Implementation
    protected Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : owned) {
            if (skuType.equals(p.skuType)) {
                list.add(p);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(0, ""), list);
    }
}
