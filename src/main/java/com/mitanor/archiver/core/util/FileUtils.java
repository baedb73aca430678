/*
 * Keeps the folder set by initialize and reads and writes whole UTF-8 text files in it. It also
 * reads text from streams and assets and builds the fixed path the downloaded archive is kept at.
 */
package com.mitanor.archiver.core.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Files of the launcher: the markers and the extracted archive live in the folder set by
 * initialize, the downloaded archive beside the external files dir.
 */
public class FileUtils {
    public static final String ERROR_MESSAGE = "游戏资源缺失，请重新安装游戏！";
    /**
     * The leading slash does no harm: new File(root, child) still places the file under root.
     */
    public static final String DOWNLOAD_MARKER_FILE = "/mitanor_download.t";
    /**
     * Stays null until initialize runs, and getExternalFilesDir itself can return null when shared
     * storage is unavailable.
     */
    private static File root;

    public static void initialize(Context context) {
        root = context.getExternalFilesDir(null);
    }

    /**
     * The folder the archive is extracted into.
     */
    public static File getRoot() {
        return root;
    }

    public static String readFile(Context context, String fileName) throws IOException {
        // Reads the whole file at once, and a missing file throws an IOException.
        return new String(Files.readAllBytes(new File(root, fileName).toPath()), StandardCharsets.UTF_8);
    }

    public static void writeFile(Context context, String fileName, String content) throws IOException {
        // Replaces any earlier content of the file.
        try (FileOutputStream out = new FileOutputStream(new File(root, fileName))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The asset's text, or "" when it can't be read.
     */
    public static String readAssetText(String path, Context context) {
        try (InputStream in = context.getAssets().open(path)) {
            return readText(in);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Leaves the stream open; callers close it.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // Decoding once at the end keeps a multi-byte character that was split across two reads
        // intact.
        return out.toString("UTF-8");
    }

    public static String getArchivePath(Context context) {
        // Uses the folder above the external files dir, so the archive sits beside root in
        // downloader/mitanor.zip, not inside it.
        return context.getExternalFilesDir(null).getParent() + File.separator + "downloader" + File.separator + "mitanor.zip";
    }

    public static boolean deleteFile(File file) {
        // Returns false when the file was already gone.
        return file.delete();
    }
}
