// Stand-in for Play Games v2, which no registry here serves: plain sign-in (signed out until
// signIn, then one local player) and snapshots kept by name while the process runs.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class PlayGames {
    private static Context process;
    static boolean signedIn;
    static final Map<String, byte[]> snapshots = new HashMap<>();

    private PlayGames() {
    }

    // a new application is a new process: signed out, no snapshots
    private static void join(Activity activity) {
        if (process != activity.getApplicationContext()) {
            process = activity.getApplicationContext();
            signedIn = false;
            snapshots.clear();
        }
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        join(activity);
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        join(activity);
        return new PlayersClient();
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        join(activity);
        return new SnapshotsClient();
    }
}
