package com.mitanor.archiver.core.listener;

import org.json.JSONObject;

/**
 * Receives the archive service's answer (ApiClient), network changes (NetBroadcastReceiver) and
 * the transfer (Downloader), which then extracts the archive to the same listener.
 */
public interface DownloadListener extends ExtractListener {
    void onResourcesFetching();

    /**
     * The service's download info: path and size of the archive.
     */
    void onDownloadInfo(JSONObject object);

    /**
     * code 0: the request failed; otherwise the code the service refused with.
     */
    void onError(int code, String message);

    /**
     * -1 no network, 0 mobile data, 1 wifi.
     */
    void onNetworkStateChanged(int status);

    void onDownloadConnecting(long size);

    void onDownloadProgress(int percent);

    void onDownloadComplete();

    void onDownloadFailed(String message);
}
