// Stand-in for Play Billing (com.android.billingclient.api): see BillingClient.
package com.android.billingclient.api;

public class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        /**
         * Play Billing's build() requires enableOneTimeProducts(); this one ignores whether it was
         * called.
         */
        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
