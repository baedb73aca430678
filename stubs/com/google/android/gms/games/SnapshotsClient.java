// Stand-in for Play Games (com.google.android.gms.games): see PlayGames.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;
    static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public boolean isConflict() {
            return false;
        }

        public T getData() {
            return data;
        }
    }

    /**
     * conflictPolicy is ignored and isConflict is always false; Play Games can return a conflict
     * under its manual policy.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        byte[] stored = PlayGames.snapshots.get(name);
        if (stored == null && !createIfNotFound) {
            return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND)));
        }
        if (stored == null) {
            PlayGames.snapshots.put(name, stored = new byte[0]);
        }
        return Tasks.forResult(new DataOrConflict<>(new Snapshot(name, stored)));
    }

    /**
     * The metadata change is ignored.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        PlayGames.snapshots.put(snapshot.getName(), snapshot.getSnapshotContents().getBytes());
        return Tasks.forResult(new SnapshotMetadata());
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }
}
