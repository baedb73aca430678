package com.mitanor.archiver;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mitanor.archiver.core.util.FileUtils;
import com.mitanor.archiver.core.util.ResourceHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        JSONObject config = new JSONObject(FileUtils.readText(assets.open(ResourceHelper.ASSET_DIR + "mitanor.json")));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        File overlay = File.createTempFile("config", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(overlay))) {
            zip.putNextEntry(new ZipEntry("assets/" + ResourceHelper.ASSET_DIR + "mitanor.json"));
            zip.write(config.toString().getBytes(StandardCharsets.UTF_8));
        }
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ReflectionHelpers.ClassParameter.from(String.class, overlay.getPath()));
    }

    /**
     * Switches to -1 none, 0 mobile data, 1 wifi, and hands the change to the registered receivers
     * at once, ahead of what waits on the main looper.
     */
    public static void network(int type) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        announce();
    }

    private static void announce() {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change)) {
            receiver.onReceive(RuntimeEnvironment.getApplication(), change);
        }
    }

    /**
     * Starts the launcher as setup() does. Android hands a receiver that registers for connectivity
     * the sticky broadcast; Robolectric keeps none, so it is handed on right after onCreate.
     */
    public static MainActivity1 start() {
        ActivityController<MainActivity1> controller = Robolectric.buildActivity(MainActivity1.class).create();
        announce();
        return controller.start().postCreate(null).resume().visible().get();
    }

    public static View view(MainActivity1 activity, String id) {
        return ResourceHelper.getInstance(activity).findView(activity.getWindow().getDecorView(), id);
    }

    /**
     * A file of the folder the archive is extracted into, which holds the markers too.
     */
    public static File dataFile(String name) {
        FileUtils.initialize(RuntimeEnvironment.getApplication());
        return new File(FileUtils.getRoot(), name);
    }

    public static String read(String name) throws Exception {
        return new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
    }

    public static void write(String name, String text) throws Exception {
        dataFile(name).getParentFile().mkdirs();
        Files.write(dataFile(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String text(MainActivity1 activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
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
