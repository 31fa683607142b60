/*
 * Opens the Games screen that lists every leaderboard and reports the code that screen returns.
 * doTask connects, requests the all-leaderboards Intent, and calls showHelper. helperOnStart
 * launches the Intent, and helperOnActivityResult records the returned code for the "id,code"
 * event. Once showHelper returns, doTask looks at that recorded code and may connect a second
 * time.
 */
package com.mibevio.snapshotsforunity;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class ShowLeaderboards extends SnapshotsRunnable {

    private Intent leaderboardsIntent;

    private int resultCode = CommonStatusCodes.DEVELOPER_ERROR;

    private static final int REQUEST_CODE = 4001;

    public ShowLeaderboards(String parameterId, ClientWrapper client) {
        super(parameterId, client);
    }

    @Override
    public String getTaskName() {
        return "Show Leaderboards";
    }

    @Override
    public String getEventName() {
        return "GamesShowLeaderboardsResult";
    }

    @Override
    public String getEventParameter() {
        return id + "," + String.valueOf(resultCode);
    }

    @Override
    protected void doTask() throws RetryException {
        connect();

        // A null leaderboards client after connect is reported as SIGN_IN_REQUIRED, and no screen
        // is opened.
        if (client.leaderboardsClient == null) {
            Log(Log.WARN, "Cannot show leaderboards without being signed-in.");
            resultCode = ConnectionResult.SIGN_IN_REQUIRED;
            return;
        }

        Task<Intent> getLeaderboardsIntent =
                client.leaderboardsClient.getAllLeaderboardsIntent();
        waitForTask(getLeaderboardsIntent);

        if (!getLeaderboardsIntent.isSuccessful()) {
            // The error status is read from the ApiException attached to the failed task.
            resultCode = ((ApiException)getLeaderboardsIntent.getException()).getStatusCode();
            Log(Log.ERROR, "Failed to get leaderboards intent. Result: " + resultCode);
            return;
        }

        leaderboardsIntent = getLeaderboardsIntent.getResult();

        showHelper();

        // Reconnect once if the activity reported that a reconnect is required.
        if (resultCode == 10001)
            connect();
    }

    @Override
    protected void helperOnStart(SnapshotsHelper helper) {
        helper.startActivityForResult(leaderboardsIntent, REQUEST_CODE);
    }

    @Override
    protected void helperOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Replaces the DEVELOPER_ERROR default with the activity's code, which doTask then checks
        // after showHelper.
        this.resultCode = resultCode;
        Log(Log.INFO, "Returned from leaderboards activity. Result: " + resultCode);
    }

}
