package com.mitanor.archiver.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Finds the launcher's resources by file name: layouts and XML drawables are compiled resources
 * named by the file name less its extension, the other files lie in ASSET_DIR.
 */
public class ResourceHelper {
    public static final String ASSET_DIR = "mitanor/";
    private static ResourceHelper instance;
    private final Context context;

    private ResourceHelper(Context context) {
        this.context = context;
    }

    public static ResourceHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ResourceHelper(app);
        }
        return instance;
    }

    private int getId(String name, String type) {
        int dot = name.lastIndexOf('.');
        return context.getResources().getIdentifier(dot < 0 ? name : name.substring(0, dot), type, context.getPackageName());
    }

    public View inflateLayout(String name) {
        return LayoutInflater.from(context).inflate(getId(name, "layout"), null);
    }

    public View findView(View root, String name) {
        return root.findViewById(getId(name, "id"));
    }

    public Drawable getDrawable(String name) {
        return context.getResources().getDrawable(getId(name, "drawable"), context.getTheme());
    }

    /**
     * The image in ASSET_DIR, or null when it is missing.
     */
    public Bitmap getBitmap(String name) {
        try (InputStream in = context.getAssets().open(ASSET_DIR + name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Like getBitmap, through the instance that getInstance made last.
     */
    public static Bitmap loadBitmap(String name) {
        return instance.getBitmap(name);
    }
}
