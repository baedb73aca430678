package com.mitanor.archiver.core.listener;

/**
 * Receives ArchiveExtractor's progress, on the thread that runs the extraction.
 */
public interface ExtractListener {
    void onExtractStarted();

    /**
     * fileName is the zip entry being written; progress is the percent of the total size.
     */
    void onExtractProgress(String fileName, int progress);

    void onExtractFailed(Exception e);

    void onExtractComplete();
}
