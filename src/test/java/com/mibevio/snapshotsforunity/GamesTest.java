package com.mibevio.snapshotsforunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.mibevio.SnapshotsForUnity.DWAlert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    private Activity game;

    @Before
    public void signedIn() throws InterruptedException {
        game = UnityHost.startGame(null);
        UnityHost.signIn(game, "Ada");
    }

    /**
     * Counts the GamesClient log lines; callers clear the log first so that only the calls under
     * test are counted.
     */
    private static int gravityLogs() {
        return ShadowLog.getLogsForTag("GamesClient").size();
    }

    @Test
    public void anUnlockedAchievementIsOnTheAchievementsScreen() throws InterruptedException {
        SnapshotsForUnity.UnlockAchievement("unlock", "first-win");
        assertEquals("unlock,0", UnityHost.awaitMessage("SnapshotsWrapper.GamesUnlockResult", "unlock"));

        SnapshotsForUnity.ShowAchievements("show");
        Intent screen = UnityHost.answer(UnityHost.awaitHelper(game), Activity.RESULT_OK, null);
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, screen.getAction());
        // The achievements screen intent lists the unlocked ids under the "unlocked" extra.
        assertTrue(screen.getStringArrayListExtra("unlocked").contains("first-win"));
        // RESULT_OK is -1, so the code after the id is the screen's result and not a status code.
        assertEquals("show,-1", UnityHost.awaitMessage("SnapshotsWrapper.GamesShowAchievementsResult", "show"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theBestSubmittedScoreIsOnTheLeaderboardsScreen() throws InterruptedException {
        SnapshotsForUnity.SubmitScore("high", "board-1", 900);
        SnapshotsForUnity.SubmitScore("low", "board-1", 300);
        assertEquals("high,0", UnityHost.awaitMessage("SnapshotsWrapper.GamesSubmitScoreResult", "high"));
        assertEquals("low,0", UnityHost.awaitMessage("SnapshotsWrapper.GamesSubmitScoreResult", "low"));

        SnapshotsForUnity.ShowLeaderboards("show");
        Intent screen = UnityHost.answer(UnityHost.awaitHelper(game), Activity.RESULT_CANCELED, null);
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, screen.getAction());
        // The score of 900 is submitted before 300 on the same board, and the map still holds 900,
        // so the lower score does not replace the higher one.
        assertEquals(900L, (long) ((Map<String, Long>) screen.getSerializableExtra("scores")).get("board-1"));
        assertEquals("show,0", UnityHost.awaitMessage("SnapshotsWrapper.GamesShowLeaderboardsResult", "show"));
    }

    @Test
    public void aScreenThatAsksForAReconnectMakesTheTaskConnectAgain() throws InterruptedException {
        ShadowLog.clear();
        SnapshotsForUnity.ShowLeaderboards("ok");
        UnityHost.answer(UnityHost.awaitHelper(game), Activity.RESULT_OK, null);
        UnityHost.awaitMessage("SnapshotsWrapper.GamesShowLeaderboardsResult", "ok");
        // One GamesClient line comes from a screen answered with RESULT_OK.
        assertEquals(1, gravityLogs());

        ShadowLog.clear();
        SnapshotsForUnity.ShowAchievements("reconnect");
        UnityHost.answer(UnityHost.awaitHelper(game), 10001, null);
        // Answering with 10001 gives a second GamesClient line, and 10001 is reported to Unity as
        // is.
        assertEquals("reconnect,10001", UnityHost.awaitMessage("SnapshotsWrapper.GamesShowAchievementsResult", "reconnect"));
        assertEquals(2, gravityLogs());
    }

    @Test
    public void getCurrentPlayerHandsBackTheSignedInPlayer() throws InterruptedException {
        SnapshotsForUnity.GetCurrentPlayer("player");

        assertEquals("player,0", UnityHost.awaitMessage("SnapshotsWrapper.GamesGetCurrentPlayerResult", "player"));
        assertEquals("Ada", ((Player) SnapshotsForUnity.CollectReturnObject("player")).getDisplayName());
    }

    @Test
    public void setGravityForPopupsReachesTheGamesClientWithoutAnEvent() throws InterruptedException {
        ShadowLog.clear();
        SnapshotsForUnity.SetGravityForPopups("gravity", Gravity.BOTTOM | Gravity.START);
        // Awaiting the GetCurrentPlayer result is what makes sure the earlier gravity task has
        // logged before the log is read.
        SnapshotsForUnity.GetCurrentPlayer("after");
        UnityHost.awaitMessage("SnapshotsWrapper.GamesGetCurrentPlayerResult", "after");
        // a task run on its own applies the gravity that it was given
        new SetGravityForPopups("direct", new ClientWrapper(), Gravity.BOTTOM | Gravity.END).run();
        SnapshotsForUnity.SetGravityForPopups("reset", Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        assertEquals("popups gravity 0x" + Integer.toHexString(Gravity.BOTTOM | Gravity.START),
                ShadowLog.getLogsForTag("GamesClient").get(0).msg);
        assertEquals("popups gravity 0x" + Integer.toHexString(Gravity.BOTTOM | Gravity.END),
                ShadowLog.getLogsForTag("GamesClient").get(2).msg);
        // Only the GetCurrentPlayer result reaches Unity, so setting the gravity sends no event.
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
    }

    @Test
    public void withoutASignedInPlayerEachCallAsksForSignIn() throws InterruptedException {
        // After signing out, every call below reports 4, and GetCurrentPlayer registers no return
        // object.
        UnityHost.signOut("out");

        SnapshotsForUnity.UnlockAchievement("unlock", "first-win");
        SnapshotsForUnity.SubmitScore("submit", "board-1", 10);
        SnapshotsForUnity.ShowAchievements("achievements");
        SnapshotsForUnity.ShowLeaderboards("leaderboards");
        SnapshotsForUnity.GetCurrentPlayer("player");

        assertEquals("unlock,4", UnityHost.awaitMessage("SnapshotsWrapper.GamesUnlockResult", "unlock"));
        assertEquals("submit,4", UnityHost.awaitMessage("SnapshotsWrapper.GamesSubmitScoreResult", "submit"));
        assertEquals("achievements,4", UnityHost.awaitMessage("SnapshotsWrapper.GamesShowAchievementsResult", "achievements"));
        assertEquals("leaderboards,4", UnityHost.awaitMessage("SnapshotsWrapper.GamesShowLeaderboardsResult", "leaderboards"));
        assertEquals("player,4", UnityHost.awaitMessage("SnapshotsWrapper.GamesGetCurrentPlayerResult", "player"));
        assertFalse(SnapshotsForUnity.HasReturnObject("player"));
    }

    private AlertDialog showAlert(String id) {
        // The last argument is 0 in every alert these tests show.
        DWAlert.ShowAlert(id, "Quit?", "Your progress is saved.", "Quit", "Stay", 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void eachAlertButtonAndACancelReachUnity() throws InterruptedException {
        AlertDialog dialog = showAlert("quit");
        assertEquals("Quit?", shadowOf(dialog).getTitle().toString());
        assertEquals("Your progress is saved.", shadowOf(dialog).getMessage().toString());
        assertEquals("Quit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("quit;1", UnityHost.awaitMessage("DWAlertWrapper.alertButtonClicked", "quit"));

        // The negative button reports 2.
        showAlert("stay").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("stay;2", UnityHost.awaitMessage("DWAlertWrapper.alertButtonClicked", "stay"));

        // Cancelling the dialog, as the back key does, reports 3.
        showAlert("back").cancel();
        assertEquals("back;3", UnityHost.awaitMessage("DWAlertWrapper.alertButtonClicked", "back"));
    }
}
