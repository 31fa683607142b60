/*
 * Loads the metadata of all saved games through the client's load call. On success the
 * AnnotatedData holding the SnapshotMetadataBuffer is registered under the id. The outcome goes to
 * Unity as "SnapshotsLoadResult" with "id,code": SIGN_IN_REQUIRED when there is no snapshots
 * client, the ApiException status on failure, and SUCCESS otherwise.
 */
package com.mibevio.snapshotsforunity;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.tasks.Task;

/**
 * Loads the metadata of every saved game. The AnnotatedData is registered under the id and the
 * outcome is reported as a "SnapshotsLoadResult" event.
 */
public class Load extends SnapshotsRunnable {

    /**
     * Passed straight to SnapshotsClient.load, where true asks for fresh data from the server
     * instead of locally cached data.
     */
    private boolean forceReload;

    /**
     * Initial value only; each path through doTask that returns normally sets its own code.
     */
    private int resultCode = CommonStatusCodes.DEVELOPER_ERROR;

    public Load(String parameterId, ClientWrapper linkedClient, boolean forceReload) {
        super(parameterId, linkedClient);

        this.forceReload = forceReload;
    }

    @Override
    public String getTaskName() {
        return "Load";
    }

    @Override
    public String getEventName() {
        return "SnapshotsLoadResult";
    }

    @Override
    public String getEventParameter() {
        return id + "," + String.valueOf(resultCode);
    }

    @Override
    protected void doTask() throws RetryException {
        connect();

        if (client.snapshotsClient == null) {
            Log(Log.WARN, "Cannot load snapshots without being signed-in.");
            resultCode = ConnectionResult.SIGN_IN_REQUIRED;
            return;
        }

        Task<AnnotatedData<SnapshotMetadataBuffer>> loadTask = client.snapshotsClient.load(forceReload);
        waitForTask(loadTask);

        if (!loadTask.isSuccessful()) {
            resultCode = ((ApiException)loadTask.getException()).getStatusCode();
            Log(Log.ERROR, "Failed to load snapshots. Result: " + resultCode);
        } else {
            Log(Log.VERBOSE, "Snapshots loaded.");
            resultCode = CommonStatusCodes.SUCCESS;
            // The caller gets the AnnotatedData wrapper itself, and must unwrap it to reach the
            // metadata buffer.
            SnapshotsForUnity.registerReturnObject(id, loadTask.getResult());
        }
    }

}
