// Stand-in for Play Games (com.google.android.gms.games): see PlayGames.
package com.google.android.gms.games.snapshot;

/**
 * A class here, while in Play Games Snapshot is an interface without getName.
 */
public class Snapshot {
    private final String name;
    private final SnapshotContents contents;

    public Snapshot(String name, byte[] stored) {
        this.name = name;
        contents = new SnapshotContents(stored.clone());
    }

    public String getName() {
        return name;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
