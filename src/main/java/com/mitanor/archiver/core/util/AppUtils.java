/*
 * Static helpers for the launcher's screens: an error dialog that ends the activity, and the app's
 * icon, name and version code. They also compute MD5 hex fingerprints of text and of a package's
 * signing certificate, read values from the bundled mitanor.json, format byte sizes for display
 * and resolve download paths against the archive service.
 */
package com.mitanor.archiver.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AppUtils {
    /**
     * The archive service; a relative download path is resolved against it.
     */
    private static final String SERVICE_URL = "https://app2.archive-service.example/";

    /**
     * Shows message in a dialog whose only button finishes the activity.
     */
    public static void showErrorDialog(Activity activity, String message) {
        // The dialog is not cancelable, so back or a tap outside cannot close it, and the activity
        // only ends through the button.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("确定", (dialog, which) -> activity.finish())
                .show();
    }

    public static Drawable getAppIcon(Context context) {
        return context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * MD5 of the package's signing certificate, in hex; "" when it has none.
     */
    public static String getSignature(Context context, String packageName) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            // Only the first certificate is hashed. A package the manager does not know also gives
            // "".
            return signatures == null || signatures.length == 0 ? "" : md5(signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * MD5 of the text's UTF-8 bytes, in lower-case hex.
     */
    public static String hash(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            // A digest is 16 bytes, so the result is 32 characters long, and %02x prints a
            // negative byte such as -1 as ff.
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The value of key in the launcher's mitanor.json, or "" when it is missing.
     */
    public static String getConfigValue(Context context, String key) {
        try {
            // The asset is read again on each call. An unreadable asset comes back as "", which
            // JSONObject rejects, so that case also ends in "".
            return new JSONObject(FileUtils.readAssetText(ResourceHelper.ASSET_DIR + "mitanor.json", context)).optString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        // Example: 1,572,864 bytes is 1536.0 KB, and one more division gives 1.5, printed as
        // 1.50MB. TB is the last unit however large the value grows.
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal separator a dot whatever the device's language.
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    /**
     * Free space on the storage the archive is extracted to.
     */
    public static String getAvailableSpace() {
        return formatSize(Environment.getExternalStorageDirectory().getUsableSpace());
    }

    public static String resolveUrl(String path) {
        // A relative path such as files/a.zip is placed after the service root. A path starting
        // with / replaces the root's path, and a full URL comes back unchanged.
        return URI.create(SERVICE_URL).resolve(path).toString();
    }
}
