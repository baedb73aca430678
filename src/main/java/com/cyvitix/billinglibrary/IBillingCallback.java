package com.cyvitix.billinglibrary;

/**
 * Implemented by the caller. BillingClientProxy reports every billing result through it.
 */
public interface IBillingCallback {
    void OnPurchaseUpdate(String purchaseJson);
    void OnPurchaseConsume(String purchaseToken);
    void OnClientConnected();
    void OnClientDisconnected(int responseCode);
    void OnSkuDetailsResponse(int responseCode);
}
