/*
 * Unzips the game's archive into FileUtils.getRoot() on the caller's thread and reports each stage
 * to the listener: started, one progress call per written file, then either failed or complete.
 * The source is chosen once. The downloaded file at FileUtils.getArchivePath is used when it
 * exists; otherwise the bundled asset is used.
 */
package com.mitanor.archiver.core;

import android.content.Context;

import com.mitanor.archiver.core.listener.ExtractListener;
import com.mitanor.archiver.core.util.FileUtils;
import com.mitanor.archiver.core.util.ResourceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts the game's archive into FileUtils' folder: the downloaded archive when it is there,
 * else the bundled archive.zip.
 */
public class ArchiveExtractor {
    /**
     * Runs on the calling thread. totalSize is the archive's uncompressed size, for the percent.
     */
    public static void extract(Context context, long totalSize, ExtractListener listener) {
        File downloaded = new File(FileUtils.getArchivePath(context));
        listener.onExtractStarted();
        // An I/O error ends the whole run through onExtractFailed. This covers opening either
        // source, reading an entry or writing a file, and files already written stay on disk.
        try (ZipInputStream zip = new ZipInputStream(downloaded.exists() ? new FileInputStream(downloaded)
                : context.getAssets().open(ResourceHelper.ASSET_DIR + "archive.zip"))) {
            byte[] buffer = new byte[8192];
            long done = 0;
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Entry names resolve under getRoot(), which is only set once FileUtils.initialize
                // has run.
                File target = new File(FileUtils.getRoot(), entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created here as well, because an archive need not list a
                // directory entry before its files.
                target.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(target)) {
                    // read returns -1 at the end of the current entry, so each pass of the outer
                    // loop copies exactly one file.
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                    }
                }
                // done sums the bytes of every file written so far. For example, 3,000,000 of a
                // totalSize of 12,000,000 gives 25, and a totalSize of 0 reports 0 instead of
                // dividing by zero.
                listener.onExtractProgress(entry.getName(), totalSize > 0 ? (int) (done * 100 / totalSize) : 0);
            }
        } catch (IOException e) {
            listener.onExtractFailed(e);
            return;
        }
        listener.onExtractComplete();
    }
}
