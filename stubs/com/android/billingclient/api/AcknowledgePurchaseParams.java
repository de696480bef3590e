// Stand-in for Play Billing (com.android.billingclient:billing 3.x, not served): AcknowledgePurchaseParams.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Unlike Play Billing, build returns the builder's single object, not a new one.
         */
        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
