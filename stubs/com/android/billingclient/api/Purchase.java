// Stand-in for Play Billing (com.android.billingclient.api): see BillingClient.
package com.android.billingclient.api;

/**
 * Play Billing's Purchase also exposes the token and products parsed from its JSON; here only the
 * JSON is public.
 */
public class Purchase {
    final String productType;
    final String purchaseToken;
    private final String originalJson;

    Purchase(String productType, String purchaseToken, String originalJson) {
        this.productType = productType;
        this.purchaseToken = purchaseToken;
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
