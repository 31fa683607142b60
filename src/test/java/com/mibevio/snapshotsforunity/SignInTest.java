/*
 * Checks SnapshotsForUnity's sign-in and sign-out under Robolectric, each call answered by a Unity
 * message holding the id and a status, where 0 is success. Before each test the game starts and
 * any player left by an earlier test is signed out. UnityHost answers the sign-in screen the
 * helper activity shows, naming the player in its result. A last test starts the game from a saved
 * game's metadata and expects that metadata to reach Unity once a player connects.
 */
package com.mibevio.snapshotsforunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Activity game;

    @Before
    public void signedOut() throws InterruptedException {
        game = UnityHost.startGame(null);
        // The account is kept for the whole process, so without this a player signed in by another
        // test would still be connected.
        UnityHost.signOut("setup");
    }

    @Test
    public void silentSignInWithNobodySignedInIsRefused() throws InterruptedException {
        // A silent sign-in shows no screen, so with no account it fails straight away with status
        // 4.
        SnapshotsForUnity.SignIn("silent", true);

        assertEquals("silent,4", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsSignInResult", "silent"));
        assertFalse(SnapshotsForUnity.IsConnected());
    }

    @Test
    public void interactiveSignInShowsTheSignInScreenAndConnects() throws InterruptedException {
        SnapshotsForUnity.SignIn("in", false);
        Intent screen = UnityHost.answer(UnityHost.awaitHelper(game), Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, "Ada"));

        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, screen.getAction());
        assertEquals("in,0", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsSignInResult", "in"));
        assertTrue(SnapshotsForUnity.IsConnected());

        // once signed in, a silent sign-in needs no screen
        SnapshotsForUnity.SignIn("again", true);
        assertEquals("again,0", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsSignInResult", "again"));
    }

    @Test
    public void aCancelledSignInScreenLeavesThePlayerSignedOut() throws InterruptedException {
        SnapshotsForUnity.SignIn("cancel", false);
        // A cancelled screen carries no player, so the sign-in fails with status 16 and no account
        // is kept.
        UnityHost.answer(UnityHost.awaitHelper(game), Activity.RESULT_CANCELED, null);

        assertEquals("cancel,16", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsSignInResult", "cancel"));
        assertFalse(SnapshotsForUnity.IsConnected());
    }

    @Test
    public void signOutDisconnectsAndCanBeRepeated() throws InterruptedException {
        UnityHost.signIn(game, "Ada");
        assertTrue(SnapshotsForUnity.IsConnected());

        SnapshotsForUnity.SignOut("out");
        assertEquals("out,0", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsSignOutResult", "out"));
        assertFalse(SnapshotsForUnity.IsConnected());

        // Signing out with nobody signed in still succeeds.
        SnapshotsForUnity.SignOut("again");
        assertEquals("again,0", UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsSignOutResult", "again"));
        assertFalse(SnapshotsForUnity.IsConnected());
    }

    @Test
    public void aGameStartedFromASavedGameHandsItsMetadataToUnityOnConnect() throws InterruptedException {
        // Built straight through the metadata's five-argument constructor, standing for a save the
        // game was launched from.
        SnapshotMetadata save = new SnapshotMetadata("from-play-games", "Level 9", 1000, 2000, null);
        game = UnityHost.startGame(new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, save));

        UnityHost.signIn(game, "Ada");
        // The key is made on the Java side, so any "java" followed by digits is matched and the
        // returned text is used as the key.
        String key = UnityHost.awaitMessage("SnapshotsWrapper.ConnectedEventSnapshot", "java\\d+");

        assertTrue(SnapshotsForUnity.HasReturnObject(key));
        // The metadata collected equals the one carried in the starting Intent.
        assertEquals(save, SnapshotsForUnity.CollectReturnObject(key));
    }
}
