/*
 * Clones a snapshot by opening, or creating, a snapshot under uniqueName, copying the source
 * snapshot's bytes into it, and committing it with a change built from the source's description
 * and played time. As with the other SnapshotsRunnable tasks, doTask connects first and stops with
 * SIGN_IN_REQUIRED when there is no snapshots client. It then waits on the open task and
 * afterwards on the commit task, so the copy always sits between them. The source snapshot is only
 * read here. getEventParameter joins the id and resultCode, for example "copy,0" on success.
 */
package com.mibevio.snapshotsforunity;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

/**
 * Copies a snapshot's contents, description and played time into a new snapshot under another
 * unique name. The new snapshot's metadata is registered under the id and the outcome is reported
 * as a "SnapshotsCloneResult" event.
 */
public class Clone extends SnapshotsRunnable {

    /**
     * The snapshot whose contents and metadata are copied.
     */
    private Snapshot snapshot;
    private String uniqueName;

    /**
     * Initial value only; every path through doTask that returns normally sets its own code.
     */
    private int resultCode = CommonStatusCodes.DEVELOPER_ERROR;

    public Clone(String parameterId, ClientWrapper linkedClient, Snapshot snapshot, String uniqueName) {
        super(parameterId, linkedClient);

        this.snapshot = snapshot;
        this.uniqueName = uniqueName;
    }

    @Override
    public String getTaskName() {
        return "Clone";
    }

    @Override
    public String getEventName() {
        return "SnapshotsCloneResult";
    }

    @Override
    public String getEventParameter() {
        return id + "," + String.valueOf(resultCode);
    }

    @Override
    protected void doTask() throws RetryException {
        connect();

        if (client.snapshotsClient == null) {
            Log(Log.WARN, "Cannot clone a snapshot without being signed-in.");
            resultCode = ConnectionResult.SIGN_IN_REQUIRED;
            return;
        }

        // Passing true creates the target when uniqueName is new.
        Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask = client.snapshotsClient.open(uniqueName, true);
        waitForTask(openTask);

        if (!openTask.isSuccessful()) {
            // On failure the service's status code from the ApiException is reported unchanged.
            resultCode = ((ApiException)openTask.getException()).getStatusCode();
            Log(Log.ERROR, "Failed to open the clone. Result: " + resultCode);
            return;
        }

        // Only a name that already exists can come back as a conflict.
        Snapshot clone = openTask.getResult().getData();
        if (clone == null) {
            Log(Log.ERROR, "Cannot clone into " + uniqueName + ": it has an unresolved conflict.");
            resultCode = CommonStatusCodes.DEVELOPER_ERROR;
            return;
        }

        try {
            // The whole source is read into memory and written in one call. An IOException from
            // either side ends the task with INTERNAL_ERROR before anything is committed.
            clone.getSnapshotContents().writeBytes(snapshot.getSnapshotContents().readFully());
        } catch (IOException e) {
            LogException("Failed to read the snapshot to clone.", e);
            resultCode = CommonStatusCodes.INTERNAL_ERROR;
            return;
        }

        SnapshotMetadata metadata = snapshot.getMetadata();
        // Only the description and played time are carried over to the clone.
        SnapshotMetadataChange change = new SnapshotMetadataChange.Builder()
                .setDescription(metadata.getDescription())
                .setPlayedTimeMillis(metadata.getPlayedTime())
                .build();
        Task<SnapshotMetadata> commitTask = client.snapshotsClient.commitAndClose(clone, change);
        waitForTask(commitTask);

        if (!commitTask.isSuccessful()) {
            resultCode = ((ApiException)commitTask.getException()).getStatusCode();
            Log(Log.ERROR, "Failed to commit the clone. Result: " + resultCode);
        } else {
            Log(Log.VERBOSE, "Snapshot cloned to " + uniqueName);
            resultCode = CommonStatusCodes.SUCCESS;
            // What is registered is the clone's committed SnapshotMetadata, not a Snapshot.
            SnapshotsForUnity.registerReturnObject(id, commitTask.getResult());
        }
    }

}
