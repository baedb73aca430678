/*
 * Fetches the archive over HTTP into one file, on a new thread for each start, and resumes with a
 * Range request when allowed. When the transfer ends, it adds up the archive's uncompressed size
 * and hands it to ArchiveExtractor with the same listener. Every start and pause bumps a shared
 * generation counter. A transfer keeps the value it began with and quits at its next chunk once
 * the counter has moved on, and because transfer is synchronized a newer run waits for the older
 * one to leave.
 */
package com.mitanor.archiver.core.util;

import android.content.Context;

import com.mitanor.archiver.core.ArchiveExtractor;
import com.mitanor.archiver.core.listener.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads the archive to directory/fileName on a worker thread, then extracts it to the same
 * listener. Built paused; start and pause switch it.
 */
public class Downloader {
    private final Context context;
    private final File file;
    private final String url;
    private final long totalSize;
    private final boolean resumable;
    private final DownloadListener listener;
    /**
     * Read only by isPaused. The transfers themselves go by generation.
     */
    private volatile boolean paused = true;
    /**
     * Changed by every start and pause, so that a transfer stops once it is no longer the newest.
     */
    private volatile int generation;

    private Downloader(DownloaderBuilder builder) {
        context = builder.context;
        file = new File(builder.directory, builder.fileName);
        url = builder.url;
        totalSize = builder.totalSize;
        resumable = builder.resumable;
        listener = builder.listener;
    }

    public boolean isPaused() {
        return paused;
    }

    public void start() {
        paused = false;
        // The new thread keeps this value, and any later start or pause makes it stale.
        int run = ++generation;
        new Thread(() -> transfer(run)).start();
    }

    public void pause() {
        paused = true;
        generation++;
    }

    /**
     * Stops the transfer and drops the file.
     */
    public void release() {
        pause();
        FileUtils.deleteFile(file);
    }

    /**
     * Synchronized, so that a transfer started again waits for the one it replaces to stop.
     */
    private synchronized void transfer(int run) {
        // If a start or pause came while this thread waited for the lock, it does nothing, not
        // even onDownloadConnecting.
        if (run != generation) {
            return;
        }
        listener.onDownloadConnecting(totalSize);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Resume offset: with 4,000,000 bytes already on disk, the request asks for
            // bytes=4000000- .
            long done = resumable && file.exists() ? file.length() : 0;
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            // Only 206 means the server honoured the range. Any other answer restarts the count at
            // 0, and append false truncates the old file.
            boolean append = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            done = append ? done : 0;
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                // Starting at -1 makes the first chunk always report.
                int percent = -1;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before writing, so a run that has been paused or replaced adds no
                    // more bytes to the file.
                    if (run != generation) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // done includes the resumed part, so 4,500,000 of 9,000,000 reports 50. A
                    // percent is only sent when it changes.
                    int now = (int) (done * 100 / totalSize);
                    if (now != percent) {
                        listener.onDownloadProgress(percent = now);
                    }
                }
            }
        } catch (IOException e) {
            // A stale run's error is dropped, so a pause or a restart is not reported as a
            // failure.
            if (run == generation) {
                listener.onDownloadFailed("下载失败: " + e.getMessage());
            }
            return;
        }
        listener.onDownloadComplete();
        long unzippedSize = 0;
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                // ZipFile reads the sizes from the archive's central directory. An unreadable
                // archive leaves 0, which the extractor reports as 0 percent.
                unzippedSize += entries.nextElement().getSize();
            }
        } catch (IOException e) {
            // The extractor reports the broken archive.
        }
        // Extraction runs on this thread while the lock is still held, so a later start waits for
        // it. ArchiveExtractor opens FileUtils.getArchivePath, so this download is what gets
        // extracted only when directory/fileName is that path.
        ArchiveExtractor.extract(context, unzippedSize, listener);
    }

    /**
     * Every setter is optional. Unset fields stay null, 0 or false, and build does not check them.
     */
    public static class DownloaderBuilder {
        private Context context;
        private String directory;
        private String fileName;
        private String url;
        private long totalSize;
        private boolean resumable;
        private DownloadListener listener;

        public DownloaderBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public DownloaderBuilder setDirectory(String directory) {
            this.directory = directory;
            return this;
        }

        public DownloaderBuilder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public DownloaderBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public DownloaderBuilder setTotalSize(long totalSize) {
            this.totalSize = totalSize;
            return this;
        }

        public DownloaderBuilder setResumable(boolean resumable) {
            this.resumable = resumable;
            return this;
        }

        public DownloaderBuilder setListener(DownloadListener listener) {
            this.listener = listener;
            return this;
        }

        public Downloader build() {
            return new Downloader(this);
        }
    }
}
