// Stand-in for Play Billing (com.android.billingclient.api): see BillingClient.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
