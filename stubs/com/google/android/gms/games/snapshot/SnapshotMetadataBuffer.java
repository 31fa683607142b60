/*
 * Stand-in for Play Games services' SnapshotMetadataBuffer: the listed saved games' metadata.
 */
package com.google.android.gms.games.snapshot;

import java.util.List;

public class SnapshotMetadataBuffer {
    private final List<SnapshotMetadata> metadata;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> metadata) {
        this.metadata = metadata;
    }

    public int getCount() {
        return metadata.size();
    }

    public SnapshotMetadata get(int position) {
        return metadata.get(position);
    }
}
