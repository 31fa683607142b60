/*
 * Signs the player out through the sign-in client and reports "id,code". doTask connects, treats a
 * missing account as already signed out and reports SUCCESS, and otherwise waits on the sign-out
 * task before reading its outcome.
 */
package com.mibevio.snapshotsforunity;

import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class SignOut extends SnapshotsRunnable {

    private int resultCode;

    public SignOut(String parameterId, ClientWrapper linkedClient) {
        super(parameterId, linkedClient);

        this.resultCode = CommonStatusCodes.DEVELOPER_ERROR;
    }

    @Override
    public String getTaskName() {
        return "Sign-Out";
    }

    @Override
    public String getEventName() {
        return "SnapshotsSignOutResult";
    }

    @Override
    public String getEventParameter() {
        return id + "," + String.valueOf(resultCode);
    }

    @Override
    protected void doTask() {
        connect();

        if (client.account == null) {
            Log(Log.VERBOSE, "Already signed-out.");
            resultCode = CommonStatusCodes.SUCCESS;
            return;
        }

        Task<Void> signoutTask = client.signInClient.signOut();
        waitForTask(signoutTask);

        if (!signoutTask.isSuccessful()) {
            // The status code comes from the ApiException on the failed task, and client.account
            // is left unchanged.
            resultCode = ((ApiException) signoutTask.getException()).getStatusCode();
            Log(Log.ERROR, "Failed to sign-out. Result: " + resultCode);
        } else {
            Log(Log.INFO, "Successfully signed out.");
            resultCode = CommonStatusCodes.SUCCESS;
            // Clearing the shared account marks the player as signed out for later tasks that use
            // this client.
            client.account = null;
        }
    }

}
