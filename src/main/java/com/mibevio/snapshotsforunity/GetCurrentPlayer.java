/*
 * Fetches the signed-in Player through a players client built from the current Unity activity and
 * the wrapper's account. The Player is registered under the id, and the outcome goes to Unity as
 * "GamesGetCurrentPlayerResult" with "id,code". Unlike the snapshot tasks, it checks
 * isClientConnected rather than the snapshots client before doing any work.
 */
package com.mibevio.snapshotsforunity;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

/**
 * Gets the signed-in player. The Player is registered under the id and the outcome is reported as
 * a "GamesGetCurrentPlayerResult" event.
 */
public class GetCurrentPlayer extends SnapshotsRunnable {

    /**
     * Initial value only; each path through doTask that returns normally sets its own code.
     */
    private int resultCode = CommonStatusCodes.DEVELOPER_ERROR;

    public GetCurrentPlayer(String parameterId, ClientWrapper linkedClient) {
        super(parameterId, linkedClient);
    }

    @Override
    public String getTaskName() {
        return "Get Current Player";
    }

    @Override
    public String getEventName() {
        return "GamesGetCurrentPlayerResult";
    }

    @Override
    public String getEventParameter() {
        return id + "," + String.valueOf(resultCode);
    }

    @Override
    protected void doTask() throws RetryException {
        connect();

        // The players client is made here from the account, which is usable only while connected.
        if (!isClientConnected(client)) {
            Log(Log.WARN, "Cannot get the current player without being signed-in.");
            resultCode = ConnectionResult.SIGN_IN_REQUIRED;
            return;
        }

        // A new players client is made on each run from UnityPlayer.currentActivity and
        // client.account, so both must be set when the task runs.
        Task<Player> playerTask =
                Games.getPlayersClient(UnityPlayer.currentActivity, client.account).getCurrentPlayer();
        waitForTask(playerTask);

        if (!playerTask.isSuccessful()) {
            resultCode = ((ApiException)playerTask.getException()).getStatusCode();
            Log(Log.ERROR, "Failed to get the current player. Result: " + resultCode);
        } else {
            resultCode = CommonStatusCodes.SUCCESS;
            // The registered Player is what CollectReturnObject hands back; the test reads its
            // display name from there.
            SnapshotsForUnity.registerReturnObject(id, playerTask.getResult());
        }
    }

}
