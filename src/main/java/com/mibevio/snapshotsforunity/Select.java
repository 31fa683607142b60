/*
 * Shows the Games saved-game picker and reports which snapshot, if any, the player chose. doTask
 * connects, fetches the picker Intent, and then calls showHelper, whose callbacks launch the
 * Intent in helperOnStart and record the outcome in helperOnActivityResult. Those callbacks fill
 * resultCode, isNew and metadata. After showHelper returns, doTask reads metadata and registers it
 * under the task id.
 */
package com.mibevio.snapshotsforunity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.Task;

public class Select extends SnapshotsRunnable {

    private final String title;
    private final boolean showNewGame;
    private final boolean allowDelete;
    private final int maxShown;

    /**
     * Set in doTask before showHelper so that helperOnStart has an Intent to launch.
     */
    private Intent selectIntent;

    private int resultCode = CommonStatusCodes.DEVELOPER_ERROR;
    /**
     * False unless the player picked the new-game entry; it is sent as the third event field.
     */
    private boolean isNew;
    private SnapshotMetadata metadata;

    private static final int REQUEST_CODE = 2001;

    public Select(String parameterId, ClientWrapper client, String title,
                  boolean showNewGame, boolean allowDelete, int maxShown) {
        super(parameterId, client);

        this.title = title;
        this.showNewGame = showNewGame;
        this.allowDelete = allowDelete;
        this.maxShown = maxShown;
    }

    @Override
    public String getTaskName() {
        return "Select";
    }

    @Override
    public String getEventName() {
        return "SnapshotsSelectResult";
    }

    @Override
    public String getEventParameter() {
        // A confirmed pick of an existing save gives "<id>,-1,false", because the activity's
        // RESULT_OK value of -1 is copied into resultCode.
        return id + "," + String.valueOf(resultCode) + "," + String.valueOf(isNew);
    }

    @Override
    protected void doTask() throws RetryException {
        connect();

        if (client.snapshotsClient == null) {
            Log(Log.WARN, "Cannot select a snapshot without being signed-in.");
            resultCode = ConnectionResult.SIGN_IN_REQUIRED;
            isNew = false;
            return;
        }

        Task<Intent> getSelectIntent =
                client.snapshotsClient.getSelectSnapshotIntent(title, showNewGame, allowDelete, maxShown);
        waitForTask(getSelectIntent);

        if (!getSelectIntent.isSuccessful()) {
            resultCode = ((ApiException)getSelectIntent.getException()).getStatusCode();
            Log(Log.ERROR, "Failed to get Intent to select snapshot. Result: " + String.valueOf(resultCode));
            isNew = false;
            return;
        }

        selectIntent = getSelectIntent.getResult();

        showHelper();

        // metadata is set only when the player confirmed an existing snapshot, so a new-game
        // choice or a cancel registers nothing.
        if (metadata != null)
            SnapshotsForUnity.registerReturnObject(id, metadata);
    }

    @Override
    protected void helperOnStart(SnapshotsHelper helper) {
        Log(Log.VERBOSE, "Title: " + title);
        Log(Log.VERBOSE, "ShowNewGame: " + String.valueOf(showNewGame));
        Log(Log.VERBOSE, "AllowDelete: " + String.valueOf(allowDelete));
        Log(Log.VERBOSE, "MaxShown: " + String.valueOf(maxShown));

        helper.startActivityForResult(selectIntent, REQUEST_CODE);
    }

    @Override
    protected void helperOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // EXTRA_SNAPSHOT_NEW defaults to false, so a result without that extra is read as a
            // pick of an existing snapshot.
            isNew = data.getBooleanExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW, false);

            if (!isNew) {
                Log(Log.VERBOSE, "User selected an existing snapshot.");
                metadata = data.getParcelableExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA);
            } else {
                Log(Log.VERBOSE, "User chose to make a new snapshot.");
            }
        } else {
            Log(Log.ERROR, "User canceled selection or selection failed somehow. Result: " + resultCode);
        }

        // The activity's own result code replaces the field here, so a cancel is reported with
        // that code and isNew stays false.
        this.resultCode = resultCode;
    }
}
