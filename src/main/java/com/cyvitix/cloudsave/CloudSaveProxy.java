/*
 * Stores one JSON save in a single Play Games snapshot slot and reports results through an
 * ICloudSaveCallback. Availability is checked by confirming authentication, optionally prompting
 * sign-in, then reading the current player id. A counter shared by all availability callbacks
 * makes only the newest refresh able to report. Uploads open the slot, creating it if needed, then
 * write UTF-8 bytes and commit. Downloads open the existing slot, read it, discard the snapshot
 * and return the text together with the caller's request id.
 */
package com.cyvitix.cloudsave;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class CloudSaveProxy {

    private static final String TAG = "KGS_CloudSave";
    /**
     * Fixed slot name, so every upload replaces the same single save.
     */
    private static final String SNAPSHOT_NAME = "mms_game_slot";

    private ICloudSaveCallback _callback;
    private Activity _activity;

    // Incremented on each refresh so that stale responses are ignored
    private int availabilityRequest;
    /**
     * Last player id seen, compared on each check to detect a change of account.
     */
    private String playerId;

    public void Initialize(Activity activity, ICloudSaveCallback callback)
    {
        _activity = activity;
        _callback = callback;
        // The first check never shows the sign-in UI.
        RefreshAvailability(false);
    }

    public void RefreshAvailability(boolean requestSignIn)
    {
        // Each call supersedes earlier ones. For example, call one takes id 1 and call two takes
        // id 2; when call one's answer arrives, the counter is 2 and it is ignored.
        final int requestId = ++availabilityRequest;

        Activity activity = _activity;
        PlayGames.getGamesSignInClient(activity)
                .isAuthenticated()
                .addOnCompleteListener(task -> {
                    if (requestId != availabilityRequest) return;

                    if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                        checkPlayer(requestId);
                    } else if (requestSignIn) {
                        PlayGames.getGamesSignInClient(activity)
                                .signIn()
                                .addOnCompleteListener(signInTask -> {
                                    if (requestId != availabilityRequest) return;

                                    if (signInTask.isSuccessful() && signInTask.getResult().isAuthenticated()) {
                                        checkPlayer(requestId);
                                    } else {
                                        Log.w(TAG, "Sign-in failed", signInTask.getException());
                                        _callback.OnServiceUnavailable();
                                    }
                                });
                    } else {
                        _callback.OnServiceUnavailable();
                    }
                });
    }

    /**
     * Takes the refresh id so that a player lookup finishing after a newer refresh is dropped.
     */
    private void checkPlayer(int requestId)
    {
        PlayGames.getPlayersClient(_activity)
                .getCurrentPlayerId()
                .addOnCompleteListener(task -> {
                    if (requestId != availabilityRequest) return;

                    if (!task.isSuccessful()) {
                        _callback.OnServiceUnavailable();
                        return;
                    }
                    String currentPlayer = task.getResult();
                    // A different player is reported as unavailable and then, after the new id is
                    // stored, as available. On the first check the id is null, so only available
                    // is sent.
                    if (playerId != null && !playerId.equals(currentPlayer)) {
                        _callback.OnServiceUnavailable();
                    }
                    playerId = currentPlayer;
                    _callback.OnServiceAvailable();
                });
    }

    /**
     * Opens with create-if-missing set, and conflicts are resolved by keeping the most recently
     * modified version. The callback reports true only after commitAndClose succeeds.
     */
    public void UploadSave(String json)
    {
        SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(_activity);

        snapshotsClient
                .open(SNAPSHOT_NAME, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .addOnSuccessListener(result -> {
                    if (result.isConflict()) {
                        Log.w(TAG, "Conflict on open for upload, using most recent");
                    }

                    Snapshot snapshot = result.getData();
                    if (snapshot == null) {
                        Log.e(TAG, "Snapshot is null after open");
                        _callback.OnSaveComplete(false);
                        return;
                    }

                    // The whole save is written as the UTF-8 bytes of the JSON string.
                    snapshot.getSnapshotContents().writeBytes(json.getBytes(StandardCharsets.UTF_8));

                    SnapshotMetadataChange change = new SnapshotMetadataChange.Builder()
                            .setDescription("House Designer Save")
                            .build();

                    snapshotsClient.commitAndClose(snapshot, change)
                            .addOnSuccessListener(metadata -> _callback.OnSaveComplete(true))
                            .addOnFailureListener(e -> {
                                Log.e(TAG, "commitAndClose failed", e);
                                _callback.OnSaveComplete(false);
                            });
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "open snapshot for upload failed", e);
                    _callback.OnSaveComplete(false);
                });
    }

    /**
     * Opens without creating, so a missing slot takes the failure path. The request id is passed
     * back unchanged so the caller can match the answer to its request.
     */
    public void DownloadSave(int requestId)
    {
        SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(_activity);

        snapshotsClient
                .open(SNAPSHOT_NAME, false, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .addOnSuccessListener(result -> {
                    if (result.isConflict()) {
                        Log.w(TAG, "Conflict on open for download, using most recent");
                    }

                    Snapshot snapshot = result.getData();
                    if (snapshot == null) {
                        Log.e(TAG, "Snapshot is null after open");
                        _callback.OnLoadComplete(requestId, false, "");
                        return;
                    }

                    try {
                        byte[] bytes = snapshot.getSnapshotContents().readFully();
                        String json = new String(bytes, StandardCharsets.UTF_8);
                        // The snapshot was only read, so it is closed without committing any
                        // change.
                        snapshotsClient.discardAndClose(snapshot);
                        // A readable but empty snapshot is reported as unsuccessful, along with
                        // the empty string.
                        _callback.OnLoadComplete(requestId, !json.isEmpty(), json);
                    } catch (IOException e) {
                        Log.e(TAG, "readFully failed", e);
                        snapshotsClient.discardAndClose(snapshot);
                        _callback.OnLoadComplete(requestId, false, "");
                    }
                })
                .addOnFailureListener(e -> {
                    // Status 26570 is reported as a successful load with empty data
                    boolean isEmpty = (e instanceof ApiException)
                            && ((ApiException) e).getStatusCode() == 26570;
                    if (!isEmpty) Log.w(TAG, "open snapshot for download failed", e);
                    // The success flag is true only for that one status code, and the JSON is
                    // always empty on this path.
                    _callback.OnLoadComplete(requestId, isEmpty, "");
                });
    }
}
