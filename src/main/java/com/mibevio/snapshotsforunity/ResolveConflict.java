/*
 * Resolves a saved-game conflict through the Games snapshots client and reports the outcome as a
 * status code. It is built either with a chosen Snapshot or with a snapshot ID, metadata change
 * and contents, and doTask calls the resolveConflict overload that matches whichever set is
 * non-null. On success the resolved DataOrConflict is registered under the task id, and
 * getEventParameter sends "id,code" so the caller can match the result to its request.
 */
package com.mibevio.snapshotsforunity;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

public class ResolveConflict extends SnapshotsRunnable {

    private String conflictId;
    private Snapshot snapshot;
    private String snapshotId;
    private SnapshotMetadataChange metadataChange;
    private SnapshotContents snapshotContents;

    /**
     * Keeps DEVELOPER_ERROR unless doTask reaches a branch that overwrites it, so an early exit
     * still reports a non-success code.
     */
    private int resultCode = CommonStatusCodes.DEVELOPER_ERROR;

    public ResolveConflict(String parameterId, ClientWrapper linkedClient,
                           String conflictId, Snapshot snapshot) {
        super(parameterId, linkedClient);

        this.conflictId = conflictId;
        this.snapshot = snapshot;
    }

    public ResolveConflict(String parameterId, ClientWrapper linkedClient,
                           String conflictId, String snapshotId,
                           SnapshotMetadataChange change, SnapshotContents contents) {

        super(parameterId, linkedClient);

        this.conflictId = conflictId;
        this.snapshotId = snapshotId;
        metadataChange = change;
        snapshotContents = contents;
    }

    @Override
    public String getTaskName() {
        return "Resolve Conflict";
    }

    @Override
    public String getEventName() {
        return "SnapshotsOpenResult";
    }

    @Override
    public String getEventParameter() {
        return id + "," + String.valueOf(resultCode);
    }

    @Override
    protected void doTask() throws RetryException {
        // Neither overload can run without a conflict ID. This path calls failTask instead of
        // setting a code, so resultCode keeps its initial DEVELOPER_ERROR.
        if (conflictId == null) {
            Log(Log.ERROR, "No conflictId provided.");
            failTask();
            return;
        }

        Log(Log.VERBOSE, "Resolving conflict: " + conflictId);

        connect();

        // A null snapshots client after connect is treated as signed out, and the event then
        // carries SIGN_IN_REQUIRED.
        if (client.snapshotsClient == null) {
            Log(Log.WARN, "Cannot resolve conflict without being signed-in.");
            resultCode = ConnectionResult.SIGN_IN_REQUIRED;
            return;
        }

        Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveTask;
        // A supplied Snapshot takes priority. The ID, metadata and contents are used only when no
        // Snapshot was given, and all three must be non-null.
        if (snapshot != null) {
            Log(Log.VERBOSE, "Resolve specifies a snapshot.");
            resolveTask = client.snapshotsClient.resolveConflict(conflictId, snapshot);
        } else if (snapshotId != null && metadataChange != null && snapshotContents != null) {
            Log(Log.VERBOSE, "Resolve specifies an ID, metadata, and contents.");
            resolveTask = client.snapshotsClient.resolveConflict(conflictId, snapshotId,
                                                                 metadataChange, snapshotContents);
        } else {
            Log(Log.ERROR, "Resolve failed: one or more needed params were null.");
            resultCode = CommonStatusCodes.DEVELOPER_ERROR;
            return;
        }

        waitForTask(resolveTask);

        if (!resolveTask.isSuccessful()) {
            // On failure the status code is read from the ApiException carried by the task.
            resultCode = ((ApiException)resolveTask.getException()).getStatusCode();
            Log(Log.ERROR, "Failed to resolve conflict. Result: " + resultCode);
        } else {
            Log(Log.VERBOSE, "Resolve completed successfully. " +
                             "Note that this does not preclude a new conflict of the same Snapshot.");
            resultCode = CommonStatusCodes.SUCCESS;
            // The whole DataOrConflict is handed back, because a successful resolve can itself
            // carry a new conflict for the caller to handle.
            SnapshotsForUnity.registerReturnObject(id, resolveTask.getResult());
        }
    }

}
