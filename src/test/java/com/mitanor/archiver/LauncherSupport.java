package com.mitanor.archiver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.mitanor.archiver.core.util.FileUtils;
import com.mitanor.archiver.core.util.ResourceHelper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Plays Android's part for the launcher's tests and starts.
 */
public class LauncherSupport {
    public static final String GAME = "com.unity3d.player.UnityPlayerActivity";
    public static final String ASSETS = "src/main/assets/" + ResourceHelper.ASSET_DIR;

    /**
     * Overlays mitanor.json with the given keys and values, as another build of the app would ship it.
     */
    public static void config(Object... keysAndValues) throws Exception {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get(ASSETS, "mitanor.json")), StandardCharsets.UTF_8));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        File overlay = File.createTempFile("config", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(overlay))) {
            zip.putNextEntry(new ZipEntry("assets/" + ResourceHelper.ASSET_DIR + "mitanor.json"));
            zip.write(config.toString().getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ReflectionHelpers.ClassParameter.from(String.class, overlay.getPath()));
    }

    /**
     * -1 none, 0 mobile data, 1 wifi; announced as Android does, with a sticky broadcast.
     */
    public static void network(int type) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * A file of the folder the archive is extracted into, which holds the markers too.
     */
    public static File dataFile(String name) {
        FileUtils.initialize(RuntimeEnvironment.getApplication());
        return new File(FileUtils.getRoot(), name);
    }

    public static String text(MainActivity1 activity, String id) {
        return ((TextView) ResourceHelper.getInstance(activity).findView(activity.getWindow().getDecorView(), id)).getText().toString();
    }

    /**
     * Runs the main looper and lets the worker threads go on until the condition holds (or about
     * 30 s pass).
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
