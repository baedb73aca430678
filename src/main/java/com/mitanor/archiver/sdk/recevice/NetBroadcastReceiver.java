/*
 * Turns each connectivity broadcast into a fresh NetworkUtils.getNetworkType reading for the
 * listener.
 */
package com.mitanor.archiver.sdk.recevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mitanor.archiver.core.listener.DownloadListener;
import com.mitanor.archiver.core.util.NetworkUtils;

/**
 * Registered for connectivity changes; reports the new network type to the listener.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
    private DownloadListener listener;

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before setListener are dropped. The type is read at delivery, not
        // taken from the intent.
        if (listener != null) {
            listener.onNetworkStateChanged(NetworkUtils.getNetworkType(context));
        }
    }
}
