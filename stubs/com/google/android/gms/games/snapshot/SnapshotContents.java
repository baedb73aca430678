// Stand-in for Play Games (com.google.android.gms.games): see PlayGames.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] bytes;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Always true; Play Games returns false when a write fails.
     */
    public boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }

    public byte[] readFully() throws IOException {
        return bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
