/*
 * Wraps the Google Play Billing client for one activity and reports everything through an
 * IBillingCallback. Initialize must run first because it creates the client, and
 * StartClientConnection must succeed before the ready flag lets product, price, purchase and
 * consume calls through. GetAvailableProducts fills a shared product-details cache that the price
 * lookups and PurchaseProduct read afterwards. Purchases from the purchase flow and from
 * QueryPurchases both reach the callback as raw JSON through ValidatePurchase. Consumes report
 * their token back once they succeed.
 */
package com.cyvitix.billinglibrary;

import android.app.Activity;
import android.util.ArrayMap;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BillingClientProxy {

    /**
     * Keyed by product id and written only when both detail queries of one GetAvailableProducts
     * call have answered. Entries are overwritten on a later query but never removed.
     */
    private final Map<String, ProductDetails>productDetailsMap = new ArrayMap<>();
    private IBillingCallback currentBillingCallback;
    private Activity currentActivity;
    private BillingClient billingClient;
    /**
     * Written only by the connection state listener: true after an OK setup, false after a failed
     * setup or a disconnect.
     */
    private boolean billingClientReady = false;
    /**
     * Creates the client but does not connect it, so StartClientConnection must follow. Any other
     * method called before this one would use a null client. Pending purchases are enabled for
     * one-time products only.
     */
    public void Initialize(Activity activity, IBillingCallback callback){

        currentBillingCallback = callback;
        currentActivity = activity;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    /**
     * Forwards the purchase JSON to the callback via
     * {@code OnPurchaseUpdate(String)} (if set).
     * @param purchase Purchase to validate
     */
    private void ValidatePurchase(Purchase purchase){
        if(currentBillingCallback != null)
                currentBillingCallback.OnPurchaseUpdate(purchase.getOriginalJson());
    }
    /**
     * Receives the results of flows started by PurchaseProduct. A null list is ignored, and non-OK
     * codes such as a cancel are dropped without reaching the callback.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {

        if(purchases == null)
            return;

        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            for(Purchase purchase : purchases)
                ValidatePurchase(purchase);
    };
    /**
     * Shared by both QueryPurchases requests, so owned purchases can arrive at the callback in two
     * separate batches, one per product type.
     */
    private final PurchasesResponseListener purchasesResponseListener = (billingResult, purchases) -> {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            for (Purchase purchase : purchases)
                ValidatePurchase(purchase);
    };
    /**
     * purchaseToken is the one given to consumeAsync. Only successful consumes are reported.
     */
    private final ConsumeResponseListener consumeResponseListener = (billingResult, purchaseToken) -> {

        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            if(currentBillingCallback!=null)
                currentBillingCallback.OnPurchaseConsume(purchaseToken);
    };
    /**
     * Keeps the ready flag in step with the connection. A lost service is reported as -1 so the
     * callback can tell it apart from a setup response code.
     */
    private final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {

            int response = billingResult.getResponseCode();
            billingClientReady = response == BillingClient.BillingResponseCode.OK;

            if(currentBillingCallback != null)
                if(billingClientReady)
                    currentBillingCallback.OnClientConnected();
                else currentBillingCallback.OnClientDisconnected(response);
        }
        @Override
        public void onBillingServiceDisconnected() {
            billingClientReady = false;
            if(currentBillingCallback != null)
                currentBillingCallback.OnClientDisconnected(-1);
        }
    };
    /**
     * Issues two independent asynchronous queries, one for in-app products and one for
     * subscriptions, without checking the ready flag.
     */
    public void QueryPurchases(){

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                purchasesResponseListener);

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                purchasesResponseListener);
    }
    /**
     * Each name is looked up both as an in-app product and as a subscription, and one listener
     * gathers both answers before the callback is told once.
     */
    public void GetAvailableProducts(PurchaseData[] purchaseData){

        if(!billingClientReady) {

            if(currentBillingCallback != null)
                currentBillingCallback.OnSkuDetailsResponse(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
            return;
        }

        // Collects the results of both the in-app and the subscription query
        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {

            // State shared by the two responses; the counter of 2 matches the two queries issued
            // at the end of this method.
            private final List<ProductDetails>allProductDetails = new ArrayList<>();
            private int resultResponse = BillingClient.BillingResponseCode.OK;
            private int queries = 2;

            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult)
            {
                List<ProductDetails>productDetailsList = queryProductDetailsResult.getProductDetailsList();
                if(!productDetailsList.isEmpty())
                    allProductDetails.addAll(productDetailsList);
                int response = billingResult.getResponseCode();

                // The last non-OK code wins. For example, if the in-app query returns OK and the
                // subscription query returns an error, the error is reported, yet the in-app
                // details are still cached.
                if(response != BillingClient.BillingResponseCode.OK)
                    resultResponse = response;

                queries--;

                // Only the second response writes the cache and calls back, so the map never holds
                // a half-finished result from this call.
                if(queries == 0) {

                    for(ProductDetails productDetails : allProductDetails)
                        productDetailsMap.put(productDetails.getProductId(), productDetails);
                    if(currentBillingCallback != null)
                        currentBillingCallback.OnSkuDetailsResponse(resultResponse);
                }
            }
        };

        // An empty request reports OK at once without querying, provided a callback is set.
        if(purchaseData.length == 0){
            if(currentBillingCallback!=null) {
                currentBillingCallback.OnSkuDetailsResponse(BillingClient.BillingResponseCode.OK);
                return;
            }
        }

        List<QueryProductDetailsParams.Product>inappProducts =
                new ArrayList<>();
        List<QueryProductDetailsParams.Product>subscriptionProducts =
                new ArrayList<>();

        // For example, the input ["coins"] builds one in-app entry and one subscription entry,
        // both with the id "coins".
        for(int i = 0;i < purchaseData.length;i++){

            PurchaseData data = purchaseData[i];

            QueryProductDetailsParams.Product inappProduct = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(data.ProductName)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            inappProducts.add(inappProduct);

            QueryProductDetailsParams.Product subscriptionProduct = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(data.ProductName)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            subscriptionProducts.add(subscriptionProduct);
        }

        QueryProductDetailsParams inappParams = QueryProductDetailsParams.newBuilder()
                .setProductList(inappProducts)
                .build();

        QueryProductDetailsParams subscriptionParams = QueryProductDetailsParams.newBuilder()
                .setProductList(subscriptionProducts)
                .build();

        billingClient.queryProductDetailsAsync(inappParams,listener);
        billingClient.queryProductDetailsAsync(subscriptionParams,listener);
    }
    /**
     * Returns the one-time price in micros, where 1,000,000 micros equal one currency unit, so
     * 0.99 gives 990000. It returns 0 when the client is not ready, the id is not cached, or the
     * product has no one-time offer, as with a subscription.
     */
    public long GetGetProductPriceAmountMicros(String sku){
        if(!billingClientReady)
            return 0;

        ProductDetails details = productDetailsMap.get(sku);
        if(details == null)
        {
            Log.e("Billing", "Missing product with id " + sku);
            return 0;
        }

        ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
        if(offer == null)
        {
            Log.e("Billing", "One time purchase offer missing for product " + sku);
            return 0;
        }

        return offer.getPriceAmountMicros();
    }
    /**
     * Same lookup as the micros variant, but returns the store's display string, or null in the
     * same three cases.
     */
    public String GetProductPrice(String sku){
        if(!billingClientReady)
            return null;

        ProductDetails details = productDetailsMap.get(sku);
        if(details == null)
        {
            Log.e("Billing", "Missing product with id " + sku);
            return null;
        }

        ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
        if(offer == null)
        {
            Log.e("Billing", "One time purchase offer missing for product " + sku);
            return null;
        }

        return offer.getFormattedPrice();
    }
    /**
     * Does nothing unless the product was cached by GetAvailableProducts. The outcome comes back
     * through the purchase-update listener, not through a return value.
     */
    public void PurchaseProduct(String productId){

        if(!billingClientReady)
            return;

        ProductDetails details = productDetailsMap.get(productId);
        if(details == null)
        {
            Log.e("Billing", "Missing product with id " + productId);
            return;
        }

        List<BillingFlowParams.ProductDetailsParams>productDetailsList = new ArrayList<>();
        productDetailsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .build()
        );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsList)
                .build();
        billingClient.launchBillingFlow(currentActivity, billingFlowParams);
    }
    /**
     * On success the same token is passed to OnPurchaseConsume. Failed consumes produce no
     * callback.
     */
    public void ConsumePurchase(String pToken){

        if(!billingClientReady)
            return;

        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(pToken).build();
        billingClient.consumeAsync(params, consumeResponseListener);
    }
    /**
     * The result arrives asynchronously in the state listener, which sets the ready flag and
     * notifies the callback.
     */
    public void StartClientConnection(){
        billingClient.startConnection(billingClientStateListener);
    }
    public void EndClientConnection(){
        billingClient.endConnection();
    }
}
