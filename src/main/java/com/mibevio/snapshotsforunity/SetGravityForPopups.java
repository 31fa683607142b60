/*
 * Stores a popup gravity value in the shared SnapshotsForUnity.gravity field, logs it in hex, and
 * then connects. getEventName returns null, and finishTask is overridden only to mark the task
 * completed.
 */
package com.mibevio.snapshotsforunity;

import android.util.Log;

public class SetGravityForPopups extends SnapshotsRunnable {

    private int gravity;

    public SetGravityForPopups(String parameterId, ClientWrapper linkedClient, int gravity) {
        super(parameterId, linkedClient);

        this.gravity = gravity;
    }

    @Override
    public String getTaskName() {
        return "Set gravity for popups";
    }

    @Override
    public String getEventName() {
        return null;
    }

    @Override
    protected void doTask() throws RetryException {
        // The field is static and shared, so the new value affects every later task that reads
        // SnapshotsForUnity.gravity, not just this one.
        SnapshotsForUnity.gravity = gravity;
        Log(Log.INFO, "Gravity changed to: " + Integer.toHexString(SnapshotsForUnity.gravity));
        connect();
    }

    @Override
    protected void finishTask() {
        // Overridden to ensure the completed flag is set.
        if (!completed)
            completed = true;
    }

}
