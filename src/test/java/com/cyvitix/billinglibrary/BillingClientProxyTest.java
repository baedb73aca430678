/*
 * Checks BillingClientProxy's calls by the exact order of the callbacks they produce, which the
 * callback set up before each test records as strings in calls. No looper is drained, so every
 * expected callback must have arrived by the time its call returns.
 */
package com.cyvitix.billinglibrary;

import static org.junit.Assert.*;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingClientProxyTest {
    /**
     * Purchase updates are stored as raw JSON. Other callbacks are stored as a word followed by
     * the token or code.
     */
    private final List<String> calls = new ArrayList<>();
    private final BillingClientProxy proxy = new BillingClientProxy();

    @Before
    public void initialize() {
        proxy.Initialize(Robolectric.buildActivity(Activity.class).setup().get(), new IBillingCallback() {
            public void OnPurchaseUpdate(String json) { calls.add(json); }
            public void OnPurchaseConsume(String token) { calls.add("consumed " + token); }
            public void OnClientConnected() { calls.add("connected"); }
            public void OnClientDisconnected(int code) { calls.add("disconnected " + code); }
            public void OnSkuDetailsResponse(int code) { calls.add("details " + code); }
        });
    }

    private void getProducts(String... ids) {
        PurchaseData[] products = new PurchaseData[ids.length];
        for (int i = 0; i < ids.length; i++) {
            products[i] = new PurchaseData();
            products[i].ProductName = ids[i];
        }
        proxy.GetAvailableProducts(products);
    }

    @Test
    public void productCallsWaitForTheConnection() {
        getProducts("coins_small");
        proxy.StartClientConnection();
        getProducts("coins_small");
        proxy.EndClientConnection();
        assertNull(proxy.GetProductPrice("coins_small"));
        // The product request made before StartClientConnection is answered with code 3 and the
        // one after it with 0. Ending the connection reports -1, and prices are null once
        // disconnected.
        assertEquals(Arrays.asList("details 3", "connected", "details 0", "disconnected -1"), calls);
    }

    @Test
    public void pricesComeFromOneTimeOffersOnly() {
        proxy.StartClientConnection();
        getProducts("coins_small", "vip_monthly", "unknown");
        assertEquals(Arrays.asList("connected", "details 0"), calls);
        assertEquals("$0.99", proxy.GetProductPrice("coins_small"));
        // 0.99 in micros is 0.99 × 1,000,000 = 990,000.
        assertEquals(990_000, proxy.GetGetProductPriceAmountMicros("coins_small"));
        // vip_monthly and an unknown id both give null and 0, so only coins_small has a price.
        assertNull(proxy.GetProductPrice("vip_monthly"));
        assertEquals(0, proxy.GetGetProductPriceAmountMicros("vip_monthly"));
        assertNull(proxy.GetProductPrice("unknown"));
        assertEquals(0, proxy.GetGetProductPriceAmountMicros("unknown"));
    }

    @Test
    public void paidPurchaseIsReportedOwnedAndConsumed() throws Exception {
        proxy.StartClientConnection();
        getProducts("coins_small");
        // Drops the connect and details entries so the purchase flow starts from an empty list.
        calls.clear();
        proxy.PurchaseProduct("coins_small");
        proxy.QueryPurchases();
        // An unpaid purchase reports nothing and leaves nothing owned.
        assertEquals(Arrays.asList(), calls);

        // BillingClient's static paid flag makes the next purchase come back paid. The finally
        // block clears it even if PurchaseProduct throws.
        ReflectionHelpers.setStaticField(BillingClient.class, "paid", true);
        try {
            proxy.PurchaseProduct("coins_small");
        } finally {
            ReflectionHelpers.setStaticField(BillingClient.class, "paid", false);
        }
        JSONObject purchase = new JSONObject(calls.get(0));
        assertEquals("coins_small", purchase.getString("productId"));
        String token = purchase.getString("purchaseToken");
        proxy.QueryPurchases();
        proxy.ConsumePurchase(token);
        proxy.ConsumePurchase(token);
        proxy.QueryPurchases();
        // Expected order: the purchase, the same JSON again from QueryPurchases, then one consumed
        // entry. The second ConsumePurchase and the last query add nothing.
        assertEquals(Arrays.asList(calls.get(0), calls.get(0), "consumed " + token), calls);
    }
}
