/*
 * Closes an open snapshot without committing its changes, through the client's discardAndClose.
 * The outcome is reported as "SnapshotsDiscardResult" with "id,code". As in the other tasks, there
 * is a connect step first, SIGN_IN_REQUIRED when there is no snapshots client, and the service's
 * status code on failure.
 */
package com.mibevio.snapshotsforunity;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.Task;

/**
 * Closes a snapshot without committing it and reports the outcome as a "SnapshotsDiscardResult"
 * event.
 */
public class DiscardAndClose extends SnapshotsRunnable {

    private Snapshot snapshot;

    /**
     * Initial value only; each path through doTask that returns normally sets its own code.
     */
    private int resultCode = CommonStatusCodes.DEVELOPER_ERROR;

    public DiscardAndClose(String parameterId, ClientWrapper linkedClient, Snapshot snapshot) {
        super(parameterId, linkedClient);

        this.snapshot = snapshot;
    }

    @Override
    public String getTaskName() {
        return "Discard and Close";
    }

    @Override
    public String getEventName() {
        return "SnapshotsDiscardResult";
    }

    @Override
    public String getEventParameter() {
        return id + "," + String.valueOf(resultCode);
    }

    @Override
    protected void doTask() throws RetryException {
        connect();

        if (client.snapshotsClient == null) {
            Log(Log.WARN, "Cannot discard a snapshot without being signed-in.");
            resultCode = ConnectionResult.SIGN_IN_REQUIRED;
            return;
        }

        // The task's type is Task<Void>.
        Task<Void> discardTask = client.snapshotsClient.discardAndClose(snapshot);
        waitForTask(discardTask);

        if (!discardTask.isSuccessful()) {
            resultCode = ((ApiException)discardTask.getException()).getStatusCode();
            Log(Log.ERROR, "Failed to discard snapshot. Result: " + resultCode);
        } else {
            Log(Log.VERBOSE, "Snapshot discarded.");
            resultCode = CommonStatusCodes.SUCCESS;
            // A Task<Void> result can only be null, so on success the id is registered with null
            // as its return object.
            SnapshotsForUnity.registerReturnObject(id, discardTask.getResult());
        }
    }

}
