/*
 * Commits an open snapshot together with a metadata change, then closes it. The result is reported
 * as "SnapshotsCommitResult" with "id,code". doTask connects, answers SIGN_IN_REQUIRED (4) when
 * there is no snapshots client, and otherwise waits on the client's commitAndClose task. It takes
 * the task's status code on failure, or SUCCESS (0) with the returned SnapshotMetadata registered
 * under the id. The snapshot is expected to come from an earlier Open, with its contents already
 * written.
 */
package com.mibevio.snapshotsforunity;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

/**
 * Commits a snapshot's contents with a metadata change and closes it. The committed metadata is
 * registered under the id and the outcome is reported as a "SnapshotsCommitResult" event.
 */
public class CommitAndClose extends SnapshotsRunnable {

    private Snapshot snapshot;
    private SnapshotMetadataChange metadataChange;

    /**
     * Initial value only; each path through doTask that returns normally sets its own code.
     */
    private int resultCode = CommonStatusCodes.DEVELOPER_ERROR;

    public CommitAndClose(String parameterId, ClientWrapper linkedClient,
                          Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        super(parameterId, linkedClient);

        this.snapshot = snapshot;
        this.metadataChange = metadataChange;
    }

    @Override
    public String getTaskName() {
        return "Commit and Close";
    }

    @Override
    public String getEventName() {
        return "SnapshotsCommitResult";
    }

    @Override
    public String getEventParameter() {
        return id + "," + String.valueOf(resultCode);
    }

    @Override
    protected void doTask() throws RetryException {
        connect();

        if (client.snapshotsClient == null) {
            Log(Log.WARN, "Cannot commit a snapshot without being signed-in.");
            resultCode = ConnectionResult.SIGN_IN_REQUIRED;
            return;
        }

        Task<SnapshotMetadata> commitTask = client.snapshotsClient.commitAndClose(snapshot, metadataChange);
        // Waiting first means the success check and status code below describe the finished
        // commit.
        waitForTask(commitTask);

        if (!commitTask.isSuccessful()) {
            // The failure's ApiException status code is what Unity receives after the id.
            resultCode = ((ApiException)commitTask.getException()).getStatusCode();
            Log(Log.ERROR, "Failed to commit snapshot. Result: " + resultCode);
        } else {
            Log(Log.VERBOSE, "Snapshot committed.");
            resultCode = CommonStatusCodes.SUCCESS;
            SnapshotsForUnity.registerReturnObject(id, commitTask.getResult());
        }
    }

}
