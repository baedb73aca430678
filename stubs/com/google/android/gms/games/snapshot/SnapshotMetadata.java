// Stand-in for Play Games (com.google.android.gms.games): see PlayGames.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
}
