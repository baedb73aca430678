/*
 * Checks CloudSaveProxy's availability reports and its save round trip by the callbacks it
 * records, draining the main looper before each comparison.
 */
package com.cyvitix.cloudsave;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudSaveProxyTest {
    private final List<String> calls = new ArrayList<>();
    private final CloudSaveProxy proxy = new CloudSaveProxy();

    /**
     * Runs the task listeners, which Play Games calls on the main thread.
     */
    private List<String> settle() {
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Before
    public void initialize() {
        proxy.Initialize(Robolectric.buildActivity(Activity.class).setup().get(), new ICloudSaveCallback() {
            public void OnServiceAvailable() { calls.add("available"); }
            public void OnServiceUnavailable() { calls.add("unavailable"); }
            public void OnSaveComplete(boolean success) { calls.add("saved " + success); }
            public void OnLoadComplete(int requestId, boolean success, String json) { calls.add(requestId + " " + success + " " + json); }
        });
    }

    @Test
    public void signsInOnRequestAndOnlyTheNewestRefreshReports() {
        // Initialize alone reports unavailable, with no sign-in.
        assertEquals(Arrays.asList("unavailable"), settle());
        proxy.RefreshAvailability(true);
        proxy.RefreshAvailability(false);
        // Two refreshes in a row give a single report, the newest one's: unavailable.
        assertEquals(Arrays.asList("unavailable", "unavailable"), settle());
        proxy.RefreshAvailability(true);
        // Passing true signs in, and the refresh reports available.
        assertEquals(Arrays.asList("unavailable", "unavailable", "available"), settle());
        proxy.RefreshAvailability(false);
        proxy.RefreshAvailability(false);
        // Once signed in, false still reports available, again only once for the two calls.
        assertEquals(Arrays.asList("unavailable", "unavailable", "available", "available"), settle());
    }

    @Test
    public void uploadedSaveLoadsBackAndAMissingSlotLoadsEmpty() {
        proxy.DownloadSave(1);
        settle();
        proxy.UploadSave("{\"day\":12}");
        settle();
        proxy.DownloadSave(2);
        // Before any upload, the download reports success with an empty string. After the upload,
        // the same JSON loads back under request id 2.
        assertEquals(Arrays.asList("unavailable", "1 true ", "saved true", "2 true {\"day\":12}"), settle());
    }
}
