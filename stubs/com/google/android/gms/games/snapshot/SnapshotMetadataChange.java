// Stand-in for Play Games (com.google.android.gms.games): see PlayGames.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    private SnapshotMetadataChange() {
    }

    public static class Builder {
        /**
         * Description is dropped, unlike Play Games.
         */
        public Builder setDescription(String description) {
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
