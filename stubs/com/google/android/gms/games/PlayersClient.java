// Stand-in for Play Games (com.google.android.gms.games): see PlayGames.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    /**
     * One fixed ID for everyone, unlike Play Games' per-account IDs.
     */
    static final String LOCAL_PLAYER_ID = "local-player";

    public Task<String> getCurrentPlayerId() {
        return PlayGames.signedIn ? Tasks.forResult(LOCAL_PLAYER_ID) : Tasks.forException(new ApiException(new Status(4)));
    }
}
