/*
 * Drives the billing and cloud-save proxies the way game scripts would, printing a heading for
 * each step. Dynamic proxies print every callback the proxies fire, so the output shows which
 * callbacks each call produces. Each step drains the main looper before printing its heading, so
 * callbacks queued by a call appear under that call's heading.
 */
package com.cyvitix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cyvitix.billinglibrary.BillingClientProxy;
import com.cyvitix.billinglibrary.IBillingCallback;
import com.cyvitix.billinglibrary.PurchaseData;
import com.cyvitix.cloudsave.CloudSaveProxy;
import com.cyvitix.cloudsave.ICloudSaveCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * The plug-ins' example (mvn -q test -Dtest=PluginsExample): the game scripts' part, with callbacks
 * that print each call they get.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsExample {
    @SuppressWarnings("unchecked")
    private static <T> T printing(Class<T> callback) {
        // Every interface method prints its name and arguments and returns null, which fits
        // callback interfaces whose methods all return void.
        return (T) Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[] {callback}, (proxy, method, args) -> {
            // args is null for a method with no parameters, and that case is printed as ().
            System.out.println("  " + callback.getSimpleName() + "." + method.getName() + (args == null ? "()" : Arrays.toString(args)));
            return null;
        });
    }

    private static void step(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(name);
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingClientProxy billing = new BillingClientProxy();
        billing.Initialize(activity, printing(IBillingCallback.class));
        step("billing: connect");
        billing.StartClientConnection();
        step("billing: product details");
        PurchaseData[] products = new PurchaseData[3];
        String[] ids = {"coins_small", "remove_ads", "vip_monthly"};
        // One PurchaseData is filled for each of the three ids.
        for (int i = 0; i < ids.length; i++) {
            products[i] = new PurchaseData();
            products[i].ProductName = ids[i];
        }
        billing.GetAvailableProducts(products);
        for (String id : ids) {
            // Prices are only read after GetAvailableProducts has answered.
            System.out.println("  " + id + ": " + billing.GetProductPrice(id) + ", " + billing.GetGetProductPriceAmountMicros(id) + " micros");
        }
        step("billing: purchase (the stand-in store answers unpaid)");
        billing.PurchaseProduct("coins_small");
        step("billing: owned purchases");
        billing.QueryPurchases();
        step("billing: consume a token that is not owned");
        billing.ConsumePurchase("not-owned");
        step("billing: disconnect");
        billing.EndClientConnection();

        CloudSaveProxy cloud = new CloudSaveProxy();
        step("cloud save: availability, signed out");
        // Initialize itself reports availability, so its callback prints under this heading.
        cloud.Initialize(activity, printing(ICloudSaveCallback.class));
        step("cloud save: availability, with sign-in");
        cloud.RefreshAvailability(true);
        step("cloud save: download before any upload");
        // The argument is a request id that comes back in OnLoadComplete, so the two downloads can
        // be told apart.
        cloud.DownloadSave(1);
        step("cloud save: upload");
        cloud.UploadSave("{\"day\":12,\"money\":25480}");
        step("cloud save: download");
        cloud.DownloadSave(2);
        // This last step drains the looper so the final download's callback still prints.
        step("done");
    }
}
