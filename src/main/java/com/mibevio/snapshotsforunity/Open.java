/*
 * Opens a snapshot either by name, creating it when asked, or from metadata returned by an earlier
 * load. The constructor used decides which fields are set, and doTask picks the metadata path
 * whenever snapshotData is non-null. After connecting and checking for a snapshots client, it
 * waits on the open task. It then reports "SnapshotsOpenResult" with "id,code" and registers the
 * DataOrConflict, which CommitAndClose, DiscardAndClose and the contents wrapper then work on.
 */
package com.mibevio.snapshotsforunity;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.Task;

/**
 * Opens a snapshot by name or by metadata. The DataOrConflict is registered under the id and the
 * outcome is reported as a "SnapshotsOpenResult" event.
 */
public class Open extends SnapshotsRunnable {

    /**
     * snapshotName and createIfNotFound are only used when snapshotData is null.
     */
    private String snapshotName;
    private boolean createIfNotFound;
    private SnapshotMetadata snapshotData;

    /**
     * Initial value only; each path through doTask that returns normally sets its own code.
     */
    private int resultCode = CommonStatusCodes.DEVELOPER_ERROR;

    public Open(String parameterId, ClientWrapper linkedClient,
                String snapshotName, boolean createIfNotFound) {
        super(parameterId, linkedClient);

        this.snapshotName = snapshotName;
        this.createIfNotFound = createIfNotFound;
    }

    /**
     * This constructor leaves snapshotName null and createIfNotFound false, which is safe only
     * because snapshotData takes priority in doTask.
     */
    public Open(String parameterId, ClientWrapper linkedClient, SnapshotMetadata snapshotData) {
        super(parameterId, linkedClient);

        this.snapshotData = snapshotData;
    }

    @Override
    public String getTaskName() {
        return "Open";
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
        connect();

        if (client.snapshotsClient == null) {
            Log(Log.WARN, "Cannot open a snapshot without being signed-in.");
            resultCode = ConnectionResult.SIGN_IN_REQUIRED;
            return;
        }

        Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask;
        // When the metadata is present, any name is ignored.
        if (snapshotData != null) {
            Log(Log.VERBOSE, "Opening snapshot from metadata.");
            openTask = client.snapshotsClient.open(snapshotData);
        } else {
            Log(Log.VERBOSE, "Opening snapshot: " + snapshotName);
            openTask = client.snapshotsClient.open(snapshotName, createIfNotFound);
        }
        waitForTask(openTask);

        if (!openTask.isSuccessful()) {
            resultCode = ((ApiException)openTask.getException()).getStatusCode();
            Log(Log.ERROR, "Failed to open snapshot. Result: " + resultCode);
        } else {
            // The DataOrConflict may hold a conflict, which the caller must check.
            resultCode = CommonStatusCodes.SUCCESS;
            SnapshotsForUnity.registerReturnObject(id, openTask.getResult());
        }
    }

}
