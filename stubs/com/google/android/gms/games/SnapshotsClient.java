/*
 * Stand-in for Play Games services' SnapshotsClient. Saved games live in a store kept in memory
 * for the process, one entry per unique name holding the committed bytes and metadata. A commit
 * made after another commit landed on the same saved game is held as a conflict, which the next
 * open reports until it is resolved. The picker screen is not written: its Intent carries what it
 * would show.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SnapshotsClient {
    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";
    public static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.SELECT_SNAPSHOT";

    // the stand-in's own status codes
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
    public static final int STATUS_CONFLICT_NOT_FOUND = 4006;

    private static final Map<String, Entry> store = new LinkedHashMap<String, Entry>();
    private static int conflicts = 0;

    private static class Entry {
        byte[] data = new byte[0];
        SnapshotMetadata metadata;
        String conflictId;
        byte[] conflictData;
        SnapshotMetadata conflictMetadata;
    }

    SnapshotsClient() {
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        synchronized (store) {
            Entry entry = store.get(fileName);
            if (entry == null) {
                if (!createIfNotFound) {
                    return failed(STATUS_SNAPSHOT_NOT_FOUND, "No saved game named " + fileName + ".");
                }
                entry = new Entry();
                entry.metadata = new SnapshotMetadata(fileName, "", -1, System.currentTimeMillis(), null);
                store.put(fileName, entry);
            }
            Snapshot stored = new Snapshot(entry.metadata, entry.data);
            if (entry.conflictId != null) {
                return Task.forResult(new DataOrConflict<Snapshot>(null, new SnapshotConflict(entry.conflictId,
                        stored, new Snapshot(entry.conflictMetadata, entry.conflictData))));
            }
            return Task.forResult(new DataOrConflict<Snapshot>(stored, null));
        }
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata) {
        return open(metadata.getUniqueName(), false);
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        SnapshotMetadata opened = snapshot.getMetadata();
        SnapshotMetadata committed = opened.change(change);
        synchronized (store) {
            Entry entry = store.get(opened.getUniqueName());
            byte[] data;
            try {
                data = snapshot.getSnapshotContents().readFully();
            } catch (IOException e) {
                return failed(CommonStatusCodes.INTERNAL_ERROR, e.toString());
            }
            if (entry.metadata != opened) {
                // another commit landed after this snapshot was opened
                entry.conflictId = "conflict-" + (++conflicts);
                entry.conflictData = data;
                entry.conflictMetadata = committed;
            } else {
                entry.data = data;
                entry.metadata = committed;
            }
        }
        return Task.forResult(committed);
    }

    /**
     * Nothing is closed in this stub, so the snapshot's contents stay readable and writable; the
     * library closes them.
     */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Task.forResult(null);
    }

    /**
     * This stub ignores the flag and always lists the in-memory store, where the library may serve
     * cached data when it is false.
     */
    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        List<SnapshotMetadata> all = new ArrayList<SnapshotMetadata>();
        synchronized (store) {
            for (Entry entry : store.values()) {
                all.add(entry.metadata);
            }
        }
        return Task.forResult(new AnnotatedData<SnapshotMetadataBuffer>(new SnapshotMetadataBuffer(all)));
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        return resolve(conflictId, snapshot.getMetadata().getUniqueName(), snapshot.getMetadata(), snapshot.getSnapshotContents());
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, String snapshotId,
                                                          SnapshotMetadataChange change, SnapshotContents contents) {
        synchronized (store) {
            Entry entry = store.get(snapshotId);
            return resolve(conflictId, snapshotId, entry == null ? null : entry.metadata.change(change), contents);
        }
    }

    private Task<DataOrConflict<Snapshot>> resolve(String conflictId, String name, SnapshotMetadata metadata, SnapshotContents contents) {
        synchronized (store) {
            Entry entry = store.get(name);
            if (entry == null || !conflictId.equals(entry.conflictId)) {
                return failed(STATUS_CONFLICT_NOT_FOUND, "No conflict " + conflictId + " on " + name + ".");
            }
            try {
                entry.data = contents.readFully();
            } catch (IOException e) {
                return failed(CommonStatusCodes.INTERNAL_ERROR, e.toString());
            }
            entry.metadata = metadata;
            entry.conflictId = null;
            entry.conflictData = null;
            entry.conflictMetadata = null;
            return open(name, false);
        }
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return Task.forResult(new Intent(ACTION_SELECT_SNAPSHOT)
                .putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots));
    }

    private static <T> Task<T> failed(int statusCode, String message) {
        return Task.forException(new ApiException(new Status(statusCode, message)));
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
