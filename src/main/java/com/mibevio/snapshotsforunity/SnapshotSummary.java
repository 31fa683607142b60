package com.mibevio.SnapshotsForUnity;

import com.google.android.gms.games.snapshot.Snapshot;

/**
 * A small class to hold metadata of {@link Snapshot}s.
 * This can be used to transfer the data to Unity as a single comma-separated {@code String}.
 */
public class SnapshotSummary {
    private String description;
    private long timeSpentPlayed;
    private long timestamp;

    /**
     * Get the info from a snapshot and stores it locally.
     *
     * @param snapshot The Snapshot to get the info from.
     */
    public SnapshotSummary( Snapshot snapshot) {
        this.description = snapshot.getMetadata().getDescription();
        this.timeSpentPlayed = snapshot.getMetadata().getPlayedTime();
        this.timestamp = snapshot.getMetadata().getLastModifiedTimestamp();
    }

    @Override
    public String toString() {

        // Gives "description,playedTime,timestamp". For example, "Level 3", 125000 and 1000 give
        // "Level 3,125000,1000". A comma inside the description adds a field, and a null
        // description prints as "null".
        String summary = "";
        // Set the description of the Snapshot.
        summary += description + ",";
        // Set the time spent playing the Snapshot.
        summary += timeSpentPlayed + ",";
        // Set the last modified timestamp of the Snapshot
        summary += timestamp;

        return summary;
    }
}
