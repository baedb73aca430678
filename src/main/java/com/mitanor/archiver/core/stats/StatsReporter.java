package com.mitanor.archiver.core.stats;

import android.os.SystemClock;
import android.util.Log;

/**
 * Records the launcher's start events. No stats service is configured, so events go to the log.
 */
public class StatsReporter {
    private static final String TAG = "StatsReporter";
    private static final StatsReporter instance = new StatsReporter();
    private long initializedAt;

    public static StatsReporter getInstance() {
        return instance;
    }

    public void initialize() {
        initializedAt = SystemClock.elapsedRealtime();
    }

    public void reportStart(int gameId) {
        Log.i(TAG, "start game_id=" + gameId + " after " + (SystemClock.elapsedRealtime() - initializedAt) + " ms");
    }
}
