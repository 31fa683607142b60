/*
 * Exposes static entry points that Unity calls for Google Play Games sign-in, saved-game
 * snapshots, achievements and leaderboards. Most calls wrap their arguments in a task object and
 * queue it on a single-thread executor, so tasks run one at a time in submission order and all
 * share the one ClientWrapper held here. Results go back through a synchronized string-keyed
 * cache: tasks store objects under an id, and Unity polls HasReturnObject and then takes the
 * object with CollectReturnObject. A static initializer builds the executor and cache and ties the
 * client's connect and disconnect to the Unity activity's start and stop.
 */
package com.mibevio.snapshotsforunity;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SnapshotsForUnity implements GoogleApiClient.ConnectionCallbacks {

    // modifiable log level
    public static int logLevel = Log.ERROR;

    /**
     * Shared by every queued task; tasks and createSignInClient replace its account and inner
     * clients in place, while this reference itself is assigned only here.
     */
    private static ClientWrapper client = new ClientWrapper();
    /**
     * One worker thread means tasks never overlap, so a task that blocks while polling a Play
     * Games Task or waiting on the helper activity delays every task queued after it.
     */
    private static ExecutorService executor = null;


    private static int counter = 0;
    // cached objects
    private static Map<String, Object> returnObjectCache = null;
    private static SnapshotsForUnity instance = null;

    // -----------------------------------------------------------------------------------
    // Static constructor
    static {
        // Runs once, when the class is first touched; the lifecycle registration below reads
        // UnityPlayer.currentActivity, so the Unity activity must already exist at that point.
        SnapshotsRunnable.Log(Log.VERBOSE, "Creating executor.");
        executor = Executors.newSingleThreadExecutor();

        // Synchronized because the executor thread writes entries that HasReturnObject and
        // CollectReturnObject read and remove from the calling thread.
        if(returnObjectCache == null) {
            SnapshotsRunnable.Log(Log.VERBOSE, "Creating returnObjectCache.");
            returnObjectCache = Collections.synchronizedMap(
                    new HashMap<String, Object>(4, 0.75f) // initial capacity 4, load factor 0.75
            );
        }

        instance = new SnapshotsForUnity();

        // Connect and disconnect the client along with the Unity activity.
        UnityPlayer.currentActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
            @Override
            public void onActivityStarted(Activity activity) {
                // Only the Unity activity counts, so other activities of the app, such as
                // SnapshotsHelper, do not trigger a connect; nothing happens while no client value
                // has been set.
                if(activity == UnityPlayer.currentActivity && client.value != null) {
                    SnapshotsRunnable.Log(Log.VERBOSE, "Calling client.connect due to an activity starting.");
                    client.value.connect();
                }
            }
            @Override
            public void onActivityResumed(Activity activity) {
            }
            @Override
            public void onActivityPaused(Activity activity) {
            }
            @Override
            public void onActivityStopped(Activity activity) {
                if(activity == UnityPlayer.currentActivity && client.value != null) {
                    SnapshotsRunnable.Log(Log.VERBOSE, "Calling client.disconnect due to an activity stopping.");
                    client.value.disconnect();
                }
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    // -----------------------------------------------------------------------------------
    // Public methods for use in Unity

    public static boolean IsConnected() {
        // Checks only the current account state: true when there is an unexpired account that was
        // granted the Drive app-folder scope; no sign-in is attempted.
        return SnapshotsRunnable.isClientConnected(client);
    }

    /**
     * The id travels with the task and is sent back in its completion message, so Unity can match
     * replies and return objects to this request.
     */
    public static void SignIn(String id, boolean silently) {
        executor.execute(new SignIn(id, client, silently));
    }

    public static void SignOut(String id) {
        executor.execute(new SignOut(id, client));
    }

    public static void Load(String id, boolean forceReload) {
        executor.execute(new Load(id, client, forceReload));
    }

    public static void Open(String id, String snapshotName, boolean createIfNotFound) {
        executor.execute(new Open(id, client, snapshotName, createIfNotFound));
    }

    public static void Open(String id, SnapshotMetadata snapshotData) {
        executor.execute(new Open(id, client, snapshotData));
    }

    public static void CommitAndClose(String id, Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        executor.execute(new CommitAndClose(id, client, snapshot, metadataChange));
    }

    public static void DiscardAndClose(String id, Snapshot snapshot) {
        executor.execute(new DiscardAndClose(id, client, snapshot));
    }

    public static void Select(String id, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        executor.execute(new Select(id, client, title, allowAddButton, allowDelete, maxSnapshots));
    }

    public static void ResolveConflict(String id, String conflictId, String snapshotId, SnapshotMetadataChange metadataChange, SnapshotContentsWrapper snapshotContents) {
        // The contents are unwrapped here, so snapshotContents must not be null.
        executor.execute(new ResolveConflict(id, client, conflictId, snapshotId, metadataChange, snapshotContents.contents));
    }

    public static void ResolveConflict(String id, String conflictId, Snapshot snapshot) {
        executor.execute(new ResolveConflict(id, client, conflictId, snapshot));
    }

    public static void Clone(String id, Snapshot snapshot, String uniqueName) {
        executor.execute(new Clone(id, client, snapshot, uniqueName));
    }

    /**
     * Popup gravity shared with connect and createOtherClients, which apply it to each newly built
     * games client; it defaults to top-centre.
     */
    protected static int gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
    public static void SetGravityForPopups(String id, int gravity) {
        // Stored before queuing, so games clients built by later sign-ins also use the new value,
        // not just the client the queued task updates.
        SnapshotsForUnity.gravity = gravity;
        executor.execute(new SetGravityForPopups(id, client, gravity));
    }

    public static void GetCurrentPlayer(String id) {
        executor.execute(new GetCurrentPlayer(id, client));
    }

    public static void UnlockAchievement(String id, String achievement) {
        executor.execute(new UnlockAchievement(id, client, achievement));
    }

    public static void SubmitScore(String id, String ldbID, long score) {
        executor.execute(new SubmitScore(id, client, ldbID, score));
    }

    public static void ShowAchievements(String id) {
        executor.execute(new ShowAchievements(id, client));
    }

    public static void ShowLeaderboards(String id) {
        executor.execute(new ShowLeaderboards(id, client));
    }

    /**
     * Loads an optional cover image and sets it on the builder; ret is returned without a cover if
     * nothing decodes. An absolute path is read from the file system. Any other path is treated as
     * an asset name, tried as given and then with .png appended, so "covers/save" can resolve to
     * assets/covers/save.png. A null path makes new File throw, which is caught and logged.
     */
    public static SnapshotMetadataChange.Builder AddBitmap(String bitmapPath, SnapshotMetadataChange.Builder ret) {
        // parse the bitmap
        Bitmap coverImage = null;
        SnapshotsRunnable.Log(Log.VERBOSE, "Received request to load a Bitmap from: " + bitmapPath);
        try {
            File file = new File(bitmapPath);
            if(file.isAbsolute()) {
                if(!file.exists()) {
                    SnapshotsRunnable.Log(Log.WARN, "CreateMetadataBuilder: coverPath does not point to a file, continuing without cover image.");
                } else {
                    coverImage = BitmapFactory.decodeFile(bitmapPath);
                }
            } else {
                AssetManager mgr = UnityPlayer.currentActivity.getAssets();
                InputStream ims = null;
                try {
                    try {
                        ims = mgr.open(bitmapPath); // try exact name first
                    } catch (IOException e) {
                        // If the .png name also fails, that IOException reaches the catch below
                        // and the builder gets no cover.
                        ims = mgr.open(bitmapPath + ".png"); // try adding .png
                    }
                    coverImage = BitmapFactory.decodeStream(ims);
                } catch (IOException e) {
                    SnapshotsRunnable.Log(Log.WARN, "CreateMetadataBuilder: could not read \"" + bitmapPath + "\" from assets directory, continuing without cover image.");
                } finally {
                    try {
                        // Closed in finally, so the asset stream is released whether or not
                        // decoding succeeded.
                        if (ims != null) ims.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        } catch (NullPointerException e) {
            SnapshotsRunnable.Log(Log.WARN, "CreateMetadataBuilder: no cover image specified, continuing without one.");
        }

        // set the cover image
        if(coverImage != null) {
            int coverImageLength;
            // Bitmap.getByteCount is available from API 12. Older versions compute the size as row
            // bytes times height. For example, a 512 px wide ARGB_8888 bitmap has 2048 bytes per
            // row, so 256 rows give 524288 bytes.
            if (Build.VERSION.SDK_INT >= 12) {
                coverImageLength = coverImage.getByteCount();
            } else {
                coverImageLength = coverImage.getRowBytes() * coverImage.getHeight();
            }

            // check the length
            int maxSnapshotCoverImageSize = -1;
            if (maxSnapshotCoverImageSize != -1 && coverImageLength > maxSnapshotCoverImageSize) {
                SnapshotsRunnable.Log(Log.WARN, "Bitmap is " + coverImageLength + ", which is larger than the max cover image size " + maxSnapshotCoverImageSize + "! This may cause the cover image not to update correctly.");
            } else {
                SnapshotsRunnable.Log(Log.VERBOSE, "Bitmap is " + coverImageLength + " bytes.");
            }

            ret = ret.setCoverImage(coverImage);
        }
        return ret;
    }

    /**
     * A key stored with a null value is removed here and reported as absent, so Unity keeps
     * polling until a real object arrives.
     */
    public static boolean HasReturnObject(String key) {
        if(returnObjectCache.containsKey(key)) {
            if(returnObjectCache.get(key) == null) {
                returnObjectCache.remove(key);
            } else {
                return true;
            }
        }
        return false;
    }

    public static Object CollectReturnObject(String key) {
        // Removes the entry as it returns it, so each stored object can be collected once; a
        // second call with the same key returns null.
        return returnObjectCache.remove(key);
    }

    // -----------------------------------------------------------------------------------
    // Protected methods for use inside this library

    protected static void createSignInClient() {
        // Builds a fresh sign-in client for games sign-in plus the Drive app-folder scope. It
        // keeps the last signed-in account only if that account is unexpired and already holds the
        // scope, and clears the four per-account clients. createOtherClients must then run with a
        // usable account before snapshots, achievements or leaderboards work.
        SnapshotsRunnable.Log(Log.VERBOSE, "Creating new sign-in client...");
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build();
        client.signInClient = GoogleSignIn.getClient(
                UnityPlayer.currentActivity,
                signInOptions);

        // The cached account may be stale; the checks below match isClientConnected, so
        // IsConnected agrees with what is kept here.
        client.account = GoogleSignIn.getLastSignedInAccount(UnityPlayer.currentActivity);
        if(client.account != null) {
            if(client.account.isExpired()) {
                SnapshotsRunnable.Log(Log.VERBOSE, "Account expired. Re-authentication required.");
                client.account = null;
            }
            else if(!client.account.getRequestedScopes().contains(Drive.SCOPE_APPFOLDER)) {
                SnapshotsRunnable.Log(Log.WARN, "Account present, but missing required scope. Re-authentication required.");
                client.account = null;
            } else {
                SnapshotsRunnable.Log(Log.VERBOSE, "Already signed-in.");
            }
        } else {
            SnapshotsRunnable.Log(Log.VERBOSE, "Not signed-in yet.");
        }

        client.gamesClient = null;
        client.snapshotsClient = null;
        client.achievementsClient = null;
        client.leaderboardsClient = null;
    }

    /**
     * Rebuilds the four per-account clients under the same account test as isClientConnected, then
     * blocks until the stored popup gravity is applied, so it belongs on the executor thread
     * rather than the UI thread.
     */
    protected static void createOtherClients() {
        if(client.account != null && !client.account.isExpired() && client.account.getRequestedScopes().contains(Drive.SCOPE_APPFOLDER)) {
            client.snapshotsClient = Games.getSnapshotsClient(
                    UnityPlayer.currentActivity,
                    client.account);
            client.achievementsClient = Games.getAchievementsClient(
                    UnityPlayer.currentActivity,
                    client.account);
            client.leaderboardsClient = Games.getLeaderboardsClient(
                    UnityPlayer.currentActivity,
                    client.account);
            client.gamesClient = Games.getGamesClient(
                    UnityPlayer.currentActivity,
                    client.account);

            // wait until the popup gravity has been applied before continuing
            Task<Void> setGravity = client.gamesClient.setGravityForPopups(gravity);
            SnapshotsRunnable.waitForTask(setGravity);
        } else {
            // ASSERT priority is above the default ERROR log level, so this message is printed
            // unless logLevel is raised past ASSERT; the existing clients are left as they were.
            SnapshotsRunnable.Log(Log.ASSERT, "Can't create other clients without a valid account!");
        }
    }

    protected static void registerReturnObject(String id, Object returnObject) {
        returnObjectCache.put(id, returnObject);
    }

    /**
     * Makes ids java0, java1, and so on for objects that no request id owns, such as snapshot
     * metadata from a connection hint; the id is what Unity receives and later collects with.
     */
    protected static String registerEventObject(Object eventObject) {
        String id = "java"+(counter++);
        returnObjectCache.put(id, eventObject);
        return id;
    }

    // -----------------------------------------------------------------------------------
    // Instance stuff for callbacks

    private SnapshotsForUnity() {}

    /**
     * Only a hint that carries snapshot metadata reaches Unity. A null hint, or one without
     * metadata, is ignored.
     */
    public void onConnected(Bundle connectionHint) {
        if (connectionHint == null) {
            return;
        }
        SnapshotsRunnable.Log(Log.VERBOSE, "Received bundled data from api client.");

        // the connection hint may carry snapshot metadata to pass on to Unity
        SnapshotMetadata snapshot = connectionHint.getParcelable("com.google.android.gms.games.SNAPSHOT_METADATA");
        if(snapshot != null) {
            SnapshotsRunnable.Log(Log.VERBOSE, "Bundle has SnapshotMetadata.");
            UnityPlayer.UnitySendMessage("SnapshotsWrapper", "ConnectedEventSnapshot", registerEventObject(snapshot));
        }
    }

    public void onConnectionSuspended(int cause) {
        SnapshotsRunnable.Log(Log.VERBOSE, "Connection suspended. reason: " + cause);
    }

}
