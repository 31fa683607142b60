package com.mibevio.snapshotsforunity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays Unity's part in the tests: a game activity, the messages it receives, and the answers to
 * the screens that the helper activity shows.
 */
public final class UnityHost {
    static final long TIMEOUT_MILLIS = 10000;

    public static Activity startGame(Intent intent) {
        Activity game = Robolectric.buildActivity(Activity.class, intent).setup().get();
        UnityPlayer.currentActivity = game;
        return game;
    }

    /** Waits for the message "receiver.method(text)" whose text is the id (a pattern) or starts with it and a separator. */
    public static String awaitMessage(String receiverMethod, String id) throws InterruptedException {
        Pattern message = Pattern.compile(Pattern.quote(receiverMethod) + "\\((" + id + "([,;].*)?)\\)");
        for (long end = System.currentTimeMillis() + TIMEOUT_MILLIS; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                Matcher matcher = message.matcher(item.msg);
                if (matcher.matches()) {
                    return matcher.group(1);
                }
            }
        }
        fail("Unity received no " + receiverMethod + " for " + id);
        return null;
    }

    /** Waits until the task asks the game for the helper, starts the helper and returns it. */
    public static Activity awaitHelper(Activity game) throws InterruptedException {
        ShadowActivity shadow = shadowOf(game);
        for (long end = System.currentTimeMillis() + TIMEOUT_MILLIS; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
            // other activities that the game started are passed over
            if (request != null && request.intent.getComponent().getClassName().equals(SnapshotsHelper.class.getName())) {
                return Robolectric.buildActivity(SnapshotsHelper.class, request.intent).setup().get();
            }
        }
        fail("The helper was not asked for");
        return null;
    }

    /** Answers the screen that the helper started, and returns the Intent that asked for it. */
    public static Intent answer(Activity helper, int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(helper).getNextStartedActivityForResult();
        assertNotNull("the helper started no screen", request);
        shadowOf(helper).receiveResult(request.intent, resultCode, data);
        return request.intent;
    }

    /** Signs whoever is signed in out, then the player in through the sign-in screen. */
    public static void signIn(Activity game, String player) throws InterruptedException {
        signOut("signOut-" + player);
        SnapshotsForUnity.SignIn("signIn-" + player, false);
        answer(awaitHelper(game), Activity.RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, player));
        awaitMessage("SnapshotsWrapper.SnapshotsSignInResult", "signIn-" + player);
    }

    public static void signOut(String id) throws InterruptedException {
        SnapshotsForUnity.SignOut(id);
        awaitMessage("SnapshotsWrapper.SnapshotsSignOutResult", id);
    }
}
