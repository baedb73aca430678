package com.mitanor.archiver.core.net;

import com.mitanor.archiver.core.listener.DownloadListener;
import com.mitanor.archiver.core.util.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Asks the archive service for the download, off the UI thread.
 */
public class ApiClient {
    /**
     * Sends params as the query of url. An answer with code 200 hands its data (path, size) to
     * onDownloadInfo; another code is a refusal, given to onError with the service's message; a
     * failed request is onError(0, reason).
     */
    public static void request(JSONObject params, String url, DownloadListener listener) {
        new Thread(() -> {
            listener.onResourcesFetching();
            try {
                StringBuilder query = new StringBuilder(url);
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    query.append(key).append('=').append(URLEncoder.encode(params.getString(key), "UTF-8"));
                    query.append(keys.hasNext() ? "&" : "");
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(query.toString()).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                JSONObject answer;
                try (InputStream in = connection.getInputStream()) {
                    answer = new JSONObject(FileUtils.readText(in));
                }
                if (answer.optInt("code") == 200) {
                    listener.onDownloadInfo(answer.getJSONObject("data"));
                } else {
                    listener.onError(answer.optInt("code"), answer.optString("msg"));
                }
            } catch (IOException | JSONException e) {
                listener.onError(0, "获取下载资源失败: " + e.getMessage());
            }
        }).start();
    }
}
