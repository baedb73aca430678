// Stand-in for Play Billing (com.android.billingclient.api): see BillingClient.
package com.android.billingclient.api;

import java.util.List;

/**
 * Holds only the fetched products; Play Billing's result also lists the products it could not
 * fetch.
 */
public class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}
