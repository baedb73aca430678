// Stand-in for Play Billing's client, which only talks to the Play Store app: a local store that
// connects, answers product queries from a small catalogue, keeps what is owned while the process
// runs, and answers every purchase unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Every listener here is called before the method returns, on the caller's thread, whereas Play
 * Billing answers connection, queries, purchases and consumption asynchronously.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final Object[][] CATALOGUE = {
            {"coins_small", ProductType.INAPP, 990_000L},
            {"remove_ads", ProductType.INAPP, 2_990_000L},
            {"vip_monthly", ProductType.SUBS, 4_990_000L},
    };
    // unpaid while false; only tests set it
    static boolean paid;
    private static Context ownerProcess;
    private static final List<Purchase> owned = new ArrayList<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private BillingClientStateListener connection;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
        if (ownerProcess != context.getApplicationContext()) {
            ownerProcess = context.getApplicationContext();
            owned.clear();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The argument is ignored and build() checks nothing; Play Billing's build() rejects a
         * client that has no purchases listener or has not enabled pending purchases.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        connection = listener;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        if (connection != null) {
            connection.onBillingServiceDisconnected();
            connection = null;
        }
    }

    private BillingResult result(int code) {
        return new BillingResult(connection == null ? BillingResponseCode.SERVICE_DISCONNECTED : code);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : connection == null ? Collections.<QueryProductDetailsParams.Product>emptyList() : params.products) {
            for (Object[] item : CATALOGUE) {
                if (item[0].equals(product.productId) && item[1].equals(product.productType)) {
                    long micros = (Long) item[2];
                    // Subscriptions get no offer at all here, where Play Billing gives them
                    // subscription offer details.
                    found.add(new ProductDetails(product.productId, product.productType, ProductType.SUBS.equals(item[1]) ? null
                            : new ProductDetails.OneTimePurchaseOfferDetails(micros, String.format(Locale.US, "$%.2f", micros / 1e6))));
                }
            }
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), new QueryProductDetailsResult(found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : connection == null ? Collections.<Purchase>emptyList() : owned) {
            if (purchase.productType.equals(params.productType)) {
                purchases.add(purchase);
            }
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (connection == null) {
            return result(BillingResponseCode.OK);
        }
        if (!paid) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            return result(BillingResponseCode.OK);
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        String token = UUID.randomUUID().toString();
        try {
            Purchase purchase = new Purchase(details.productType, token, new JSONObject()
                    .put("orderId", "GPA." + token.substring(0, 18))
                    .put("packageName", context.getPackageName())
                    .put("productId", details.getProductId())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token)
                    .put("quantity", 1)
                    .put("acknowledged", false).toString());
            owned.add(purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean consumed = connection != null && owned.removeIf(purchase -> purchase.purchaseToken.equals(params.purchaseToken));
        listener.onConsumeResponse(result(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }
}
