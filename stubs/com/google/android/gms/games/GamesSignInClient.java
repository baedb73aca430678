// Stand-in for Play Games (com.google.android.gms.games): see PlayGames.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.signedIn));
    }

    /**
     * Always succeeds with no prompt; in Play Games sign-in can fail.
     */
    public Task<AuthenticationResult> signIn() {
        PlayGames.signedIn = true;
        return isAuthenticated();
    }
}
