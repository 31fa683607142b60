/*
 * Runs one scripted game session against an activity that stands in for Unity. It turns immersive
 * mode on and then off, builds and fills the home-screen widget, and signs in. It then saves a
 * slot, reopens it and reads it back, and finally answers a quit alert. Each asynchronous plug-in
 * call is followed by UnityHost.awaitMessage on its event name and id before the next step uses
 * its result. At the end it prints the Unity and HomeManager log lines and the bytes read back
 * from the reopened snapshot.
 */
package com.mibevio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.mibevio.HeroUnityLib.HeroWidgetListActivity;
import com.mibevio.HeroUnityLib.HeroWidgetPopulator;
import com.mibevio.SnapshotsForUnity.DWAlert;
import com.mibevio.immersive.Immersive;
import com.mibevio.snapshotsforunity.SnapshotContentsWrapper;
import com.mibevio.snapshotsforunity.SnapshotsForUnity;
import com.mibevio.snapshotsforunity.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Plays Unity's part, and no more: a game activity calls each plug-in's entry points as a game
 * would, answers the Google screens, and prints what Unity receives and what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Activity game = UnityHost.startGame(null);
        // The decor view's system UI visibility is what immersive mode changes, so it is printed
        // in hex after Begin and again after End.
        View decor = game.getWindow().getDecorView();

        Immersive.BeginImmersiveMode();
        System.out.println("immersive flags: 0x" + Integer.toHexString(decor.getSystemUiVisibility()));
        Immersive.EndImmersiveMode();
        System.out.println("after end:       0x" + Integer.toHexString(decor.getSystemUiVisibility()));

        // initializeHeroWidget only starts an activity from the game; building that started intent
        // into HeroWidgetListActivity and creating it is what sets up the activity the populator
        // calls below work on.
        HeroWidgetListActivity.initializeHeroWidget(game);
        Robolectric.buildActivity(HeroWidgetListActivity.class, shadowOf(game).getNextStartedActivity()).create();
        // Initialise and clear before adding anything, and create each group before its entries,
        // because createNewListEntry returns an error code for a group that does not exist yet.
        HeroWidgetPopulator.initailizePopulator();
        HeroWidgetPopulator.clearWidget();
        HeroWidgetPopulator.createNewGroup("Continue");
        HeroWidgetPopulator.createNewListEntry("Continue", new String[] {"Level 3", "Forest", "2h 05m"},
                new String[] {"file:///sdcard/level3.png"});
        HeroWidgetPopulator.createNewGroup("New");
        HeroWidgetPopulator.createNewListEntry("New", new String[] {"Tutorial"}, null);
        HeroWidgetPopulator.populateWidget();

        SnapshotsForUnity.SignIn("signIn", false);
        // awaitHelper gives the sign-in screen the plug-in launched, and answer finishes it with
        // RESULT_OK and an intent carrying the account name, which completes the sign-in.
        UnityHost.answer(UnityHost.awaitHelper(game), Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, "Player One"));
        UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsSignInResult", "signIn");

        // createIfNotFound is true, so the slot is made if it does not exist yet.
        SnapshotsForUnity.Open("open", "slot-1", true);
        UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsOpenResult", "open");
        // CollectReturnObject returns the DataOrConflict that Open registered under "open"; the
        // unchecked cast is why the method suppresses warnings, and getData is used directly
        // because a fresh slot has no conflict.
        Snapshot snapshot = ((SnapshotsClient.DataOrConflict<Snapshot>) SnapshotsForUnity.CollectReturnObject("open")).getData();
        File save = File.createTempFile("save", ".dat");
        Files.write(save.toPath(), "level=3;gold=120".getBytes(StandardCharsets.UTF_8));
        // StreamIn fills the open snapshot's contents from the file path, and this must happen
        // before the commit so the commit carries the save.
        new SnapshotContentsWrapper(snapshot).StreamIn(save.getPath());
        // 7500000 ms is 125 minutes, which is 2h 05m and matches the time shown in the widget
        // entry.
        SnapshotsForUnity.CommitAndClose("commit", snapshot,
                new SnapshotMetadataChange.Builder().setDescription("Level 3").setPlayedTimeMillis(7500000).build());
        UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsCommitResult", "commit");

        // createIfNotFound is false here, so only the slot committed above is opened.
        SnapshotsForUnity.Open("reopen", "slot-1", false);
        UnityHost.awaitMessage("SnapshotsWrapper.SnapshotsOpenResult", "reopen");
        snapshot = ((SnapshotsClient.DataOrConflict<Snapshot>) SnapshotsForUnity.CollectReturnObject("reopen")).getData();
        File loaded = File.createTempFile("loaded", ".dat");
        // StreamOut writes the reopened snapshot's contents to the file whose text is printed at
        // the end.
        new SnapshotContentsWrapper(snapshot).StreamOut(loaded.getPath());

        DWAlert.ShowAlert("quit", "Quit?", "Your progress is saved.", "Quit", "Stay", 0);
        // Clicking the positive button is what sends the alertButtonClicked message awaited next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UnityHost.awaitMessage("DWAlertWrapper.alertButtonClicked", "quit");

        // Only the Unity and HomeManager tags are printed, padded to 12 characters so the messages
        // line up.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Unity") || item.tag.equals("HomeManager")) {
                System.out.println(String.format("%-12s %s", item.tag, item.msg));
            }
        }
        System.out.println("save read back: " + new String(Files.readAllBytes(loaded.toPath()), StandardCharsets.UTF_8));
    }
}
