package com.mibevio.snapshotsforunity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

/**
 * Base for queued tasks. run retries doTask up to RETRY_LIMIT times and sends exactly one
 * completion event to Unity whether the task succeeded or ran out of retries.
 */
public abstract class SnapshotsRunnable implements Runnable {
    protected static final String TAG = "SnapshotsLib";
    protected static final int RETRY_LIMIT = 5;
    protected static final String EXTRA_SNAPSHOTS_RUNNABLE = "com.mibevio.SnapshotsForUnity.EXTRA_SNAPSHOTS_RUNNABLE";

// -----------------------------------------------------------------------------------

    protected static final char SEPARATOR = ',';

    public String getId() {
        return id;
    }

    protected String id;
    protected ClientWrapper client;
    protected boolean completed; // set once the completion event has been sent to Unity
    private boolean waiting = false; // for if the task happens in a Helper's instance
    /**
     * Each task owns its own Binder, through which the helper activity reaches this task.
     */
    private Binder binder = new Binder();

    public SnapshotsRunnable(String id, ClientWrapper client) {
        this.id = id;
        this.client = client;

        SnapshotsRunnable.Log(Log.VERBOSE, "Creating " + getTaskName() + " task...");
    }

    public synchronized boolean getWaiting() {
        return waiting;
    }

    public synchronized void setWaiting(boolean value) {
        waiting = value;
    }

    public String getReceiver() {
        return "SnapshotsWrapper";
    }
    public String getEventParameter() {
        return id;
    }

// -----------------------------------------------------------------------------------

    protected abstract void doTask() throws RetryException;
    public abstract String getTaskName();
    public abstract String getEventName();

    @Override
    public void run() {
        // With RETRY_LIMIT 5, five RetryExceptions or SecurityExceptions in a row end in failTask.
        // Any other exception leaves run uncaught, and no event is sent.
        for (int i = 0; i < RETRY_LIMIT; ++i) {
            try {
                SnapshotsRunnable.Log(Log.VERBOSE, "Beginning " + getTaskName() + " task.");
                doTask();
                finishTask();
                SnapshotsRunnable.Log(Log.VERBOSE, "End of " + getTaskName() + " task.");
                return;
            }
            catch(SecurityException e) {
                SnapshotsRunnable.Log(Log.WARN, "Encountered a SecurityException. Attempting to resolve the error by discarding our client.");
                // The next attempt runs with client.value null. The activity start and stop
                // callbacks skip a null value.
                client.value = null;
            }
            catch (RetryException e) {
                // do nothing, just take another spin
                SnapshotsRunnable.Log(Log.VERBOSE, "Retrying task...");
            }
        }

        SnapshotsRunnable.Log(Log.WARN, "Retry limit was reached, not trying again.");
        failTask();
    }

    /**
     * The completed flag makes the event fire once, so a later failTask on a finished task sends
     * nothing.
     */
    protected synchronized void finishTask() {
        if(!completed) {
            UnityPlayer.UnitySendMessage(getReceiver(), getEventName(), getEventParameter());
            completed = true;
        }
    }

    /**
     * Failure sends the same event as success, so Unity cannot tell them apart from the event
     * alone.
     */
    protected void failTask() {
        // for now, just act like we didn't fail
        finishTask();
    }

// -----------------------------------------------------------------------------------

    protected static boolean isClientConnected(ClientWrapper client) {
        // Connected means three things: an account is present, it is not expired, and it has been
        // granted the app-folder scope.
        return client.account != null && !client.account.isExpired() && client.account.getRequestedScopes().contains(Drive.SCOPE_APPFOLDER);
    }

    /**
     * Runs on the calling thread and blocks on each Play Games task. It tries silent sign-in when
     * not yet connected. It then builds all four clients, forwards any snapshot from the
     * activation hint, and applies the popup gravity. Without an account, all four clients are
     * cleared.
     */
    protected void connect() {
        if(client.signInClient == null) {
            SnapshotsRunnable.Log(Log.VERBOSE, "Creating new sign-in client...");
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestScopes(Drive.SCOPE_APPFOLDER)
                    .build();
            client.signInClient = GoogleSignIn.getClient(
                    UnityPlayer.currentActivity,
                    signInOptions);
        }

        // Check to see if the user is still signed in, if so we can get their info,
        // and create clients that use that info for other API calls
        client.account = GoogleSignIn.getLastSignedInAccount(UnityPlayer.currentActivity);
        if(!isClientConnected(client)) {
            SnapshotsRunnable.Log(Log.VERBOSE, "Attempting silent sign-in.");
            Task<GoogleSignInAccount> task = client.signInClient.silentSignIn();
            waitForTask(task);

            if (task.isSuccessful()) {
                // The signed in account is stored in the task's result.
                SnapshotsRunnable.Log(Log.VERBOSE, "Silent sign-in successful.");
                client.account = task.getResult();
            } else {
                // Player will need to sign-in explicitly using the UI.
                int statusCode = ((ApiException) task.getException()).getStatusCode();
                SnapshotsRunnable.Log(Log.INFO, "Silent sign-in failed: " + statusCode);
                client.account = null;
            }
        }
        else {
            SnapshotsRunnable.Log(Log.VERBOSE, "Already signed-in.");
        }

        // if we have an account, we should be connected
        if(isClientConnected(client)) {
            client.snapshotsClient = Games.getSnapshotsClient(
                    UnityPlayer.currentActivity,
                    client.account);
            client.gamesClient = Games.getGamesClient(
                    UnityPlayer.currentActivity,
                    client.account);
            client.achievementsClient = Games.getAchievementsClient(
                    UnityPlayer.currentActivity,
                    client.account);
            client.leaderboardsClient = Games.getLeaderboardsClient(
                    UnityPlayer.currentActivity,
                    client.account);

            // Check the activation hint to see if we were opened via a specific save.
            Task<Bundle> task = client.gamesClient.getActivationHint();
            waitForTask(task);
            if(task.isSuccessful()) {
                Bundle result = task.getResult();
                if(result != null) {
                    // hint contained snapshot metadata, pass it on to Unity
                    SnapshotMetadata snapshotData = result.getParcelable("com.google.android.gms.games.SNAPSHOT_METADATA");
                    if (snapshotData != null) {
                        SnapshotsRunnable.Log(Log.INFO, "Received EXTRA_SNAPSHOT_METADATA in activation hint. This indicates the user selected a save file within the Play Games app.");
                        UnityPlayer.UnitySendMessage("SnapshotsWrapper", "ConnectedEventSnapshot", SnapshotsForUnity.registerEventObject(snapshotData));
                    }
                }
            }

            // configure the popup gravity
            SnapshotsRunnable.Log(Log.VERBOSE, "Set pop-up gravity to: 0x"+Integer.toHexString(SnapshotsForUnity.gravity));
            Task<Void> gravity = client.gamesClient.setGravityForPopups(SnapshotsForUnity.gravity);
            waitForTask(gravity);
        } else {
            // no account, we're not connected...
            client.gamesClient = null;
            client.snapshotsClient = null;
            client.achievementsClient = null;
            client.leaderboardsClient = null;
        }
    }

    /**
     * Polls every 50 ms and returns once the task completes, successfully or not, so callers must
     * check isSuccessful. Interruption does not end the wait; the flag is set again and polling
     * continues.
     */
    protected static void waitForTask(Task task) {
        while (!task.isComplete()) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

// -----------------------------------------------------------------------------------

    protected void showHelper() throws RetryException {
        try {
            // Looper.prepare throws if the thread already has a Looper. The executor reuses one
            // thread, so every task after the first takes the catch.
            Looper.prepare();
        } catch (RuntimeException e) {
            // this thread already has a Looper
        }

        // create communication values
        setWaiting(true);

        // request the helper
        Intent intent = new Intent(UnityPlayer.currentActivity, SnapshotsHelper.class); // needs Manifest entry
        SnapshotsParcel binderHolder = new SnapshotsParcel(binder);
        intent.putExtra(EXTRA_SNAPSHOTS_RUNNABLE, binderHolder);
        // Waiting is already true here, so a helper that releases at once cannot have its false
        // overwritten.
        UnityPlayer.currentActivity.startActivityForResult(intent, 665599);

        // start polling
        while(getWaiting()) {
            // wait for other thread
            try {
                // Blocks this executor thread, checking every 250 ms, until the helper clears
                // waiting. There is no timeout.
                Thread.sleep(250L);
            } catch (InterruptedException e) {
                failTask();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Called from the helper's onStart. Tasks that show UI override this. The default releases at
     * once, which ends the wait in showHelper.
     */
    protected void helperOnStart(SnapshotsHelper helper) {
        // most calls prefer to just GO to the dialog display code once the helper
        // has opened, so by default we just clean ourselves up
        helper.releaseBinderAndFinish();
    }

    protected void helperOnStop() {
        // for now, just act like we didn't fail
        failTask();
    }

    protected void helperOnActivityResult(int requestCode, int resultCode, Intent data) {
        // most calls don't care about receiving some, if any, data at this point
    }

// -----------------------------------------------------------------------------------

    public class Binder extends android.os.Binder {
        /**
         * Gives the helper activity a way back to the task that owns this Binder.
         */
        public SnapshotsRunnable getRunnable() {
            return SnapshotsRunnable.this;
        }
    }

    protected static void Log(int priority, String msg) {
        // A message prints only when its priority is at least logLevel. With the default ERROR,
        // VERBOSE, INFO and WARN messages are dropped, while ERROR and ASSERT print.
        if (SnapshotsForUnity.logLevel <= priority) {
            Log.println(priority, TAG, msg);
        }
    }

    protected static void LogException(String msg, Throwable e) {
        if (SnapshotsForUnity.logLevel <= Log.ERROR) {
            Log.e(TAG, msg, e);
        }
    }
}
