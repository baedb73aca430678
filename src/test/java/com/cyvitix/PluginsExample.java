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
        return (T) Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[] {callback}, (proxy, method, args) -> {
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
        step("B1 connect");
        billing.StartClientConnection();
        step("B2 product details");
        PurchaseData[] products = new PurchaseData[3];
        String[] ids = {"coins_small", "remove_ads", "vip_monthly"};
        for (int i = 0; i < ids.length; i++) {
            products[i] = new PurchaseData();
            products[i].ProductName = ids[i];
        }
        billing.GetAvailableProducts(products);
        for (String id : ids) {
            System.out.println("  " + id + ": " + billing.GetProductPrice(id) + ", " + billing.GetGetProductPriceAmountMicros(id) + " micros");
        }
        step("B3 purchase (the stand-in store answers unpaid)");
        billing.PurchaseProduct("coins_small");
        step("B4 owned purchases");
        billing.QueryPurchases();
        step("B5 consume a token that is not owned");
        billing.ConsumePurchase("not-owned");
        step("B1 disconnect");
        billing.EndClientConnection();

        CloudSaveProxy cloud = new CloudSaveProxy();
        step("C1 availability, signed out");
        cloud.Initialize(activity, printing(ICloudSaveCallback.class));
        step("C1 availability, with sign-in");
        cloud.RefreshAvailability(true);
        step("C3 download before any upload");
        cloud.DownloadSave(1);
        step("C2 upload");
        cloud.UploadSave("{\"day\":12,\"money\":25480}");
        step("C3 download");
        cloud.DownloadSave(2);
        step("done");
    }
}
