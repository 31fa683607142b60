/*
 * Opens the Games achievements screen and reports the code that screen returns. doTask connects,
 * requests the achievements Intent, and calls showHelper. helperOnStart launches that Intent, and
 * helperOnActivityResult stores the activity's result code for the "id,code" event. After
 * showHelper returns, doTask checks that stored code and may connect again.
 */
package com.mibevio.snapshotsforunity;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class ShowAchievements extends SnapshotsRunnable {

    private Intent achievementsIntent;

    private int resultCode = CommonStatusCodes.DEVELOPER_ERROR;

    private static final int REQUEST_CODE = 3001;

    public ShowAchievements(String parameterId, ClientWrapper client) {
        super(parameterId, client);
    }

    @Override
    public String getTaskName() {
        return "Show Achievements";
    }

    @Override
    public String getEventName() {
        return "GamesShowAchievementsResult";
    }

    @Override
    public String getEventParameter() {
        return id + "," + String.valueOf(resultCode);
    }

    @Override
    protected void doTask() throws RetryException {
        connect();

        // A null achievements client after connect means no player is signed in. This is reported
        // as SIGN_IN_REQUIRED, and nothing is shown.
        if (client.achievementsClient == null) {
            Log(Log.WARN, "Cannot show achievements without being signed-in.");
            resultCode = ConnectionResult.SIGN_IN_REQUIRED;
            return;
        }

        Task<Intent> getAchievementsIntent = client.achievementsClient.getAchievementsIntent();
        waitForTask(getAchievementsIntent);

        if (!getAchievementsIntent.isSuccessful()) {
            // The failure code is read from the ApiException on the task.
            resultCode = ((ApiException)getAchievementsIntent.getException()).getStatusCode();
            Log(Log.ERROR, "Failed to get achievements intent. Result: " + resultCode);
            return;
        }

        achievementsIntent = getAchievementsIntent.getResult();

        showHelper();

        // Reconnect once if the activity reported that a reconnect is required.
        if (resultCode == 10001)
            connect();
    }

    @Override
    protected void helperOnStart(SnapshotsHelper helper) {
        helper.startActivityForResult(achievementsIntent, REQUEST_CODE);
    }

    @Override
    protected void helperOnActivityResult(int requestCode, int resultCode, Intent data) {
        // The code the screen returns overwrites the DEVELOPER_ERROR default, and it is the value
        // doTask checks after showHelper.
        this.resultCode = resultCode;
        Log(Log.INFO, "Returned form achievements activity. Result: " + resultCode);
    }

}
