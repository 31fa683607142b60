package com.mibevio.immersive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.mibevio.snapshotsforunity.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class ImmersiveTest {
    /**
     * Five immersive flags ORed together; a visibility equal to this value means Begin's flags are
     * in place.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    private Activity game;
    private Window.Callback gameCallback;
    private View decor;

    @Before
    public void startGame() {
        game = UnityHost.startGame(null);
        gameCallback = game.getWindow().getCallback();
        decor = game.getWindow().getDecorView();
        Immersive.delayMillis = 0;
        Immersive.loggingEnabled = true;
    }

    @After
    public void end() {
        Immersive.EndImmersiveMode();
    }

    /**
     * Clears every flag and then dispatches the change; the dispatch is what makes Immersive
     * react, as the reapply assertions show.
     */
    private void breakout() {
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
    }

    @Test
    public void beginChainsIntoTheWindowAndSetsTheImmersiveFlags() {
        Immersive.BeginImmersiveMode();
        Window.Callback chained = game.getWindow().getCallback();
        // A second Begin does not chain again, so the window keeps the same callback object.
        Immersive.BeginImmersiveMode();

        assertNotSame(gameCallback, chained);
        assertSame(chained, game.getWindow().getCallback());
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        // the back key reaches the game's own callback through the chain
        chained.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        chained.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(game.isFinishing());
        assertFalse(ShadowLog.getLogsForTag("DWImmersive").isEmpty());
    }

    @Test
    public void endLeavesOnlyLowProfileAndGivesTheCallbackBack() {
        Immersive.BeginImmersiveMode();
        Immersive.EndImmersiveMode();

        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());
        assertSame(gameCallback, game.getWindow().getCallback());
        breakout();
        // After End the breakout stays at 0, so nothing reapplies the flags any more.
        assertEquals(0, decor.getSystemUiVisibility());
    }

    @Test
    public void endRightAfterBeginOnUnitysThreadLeavesOnlyLowProfile() throws Exception {
        // Begin and End are called from a background thread, as Unity would call them. get waits
        // for both calls to return, and idling the main looper then runs whatever they posted. The
        // end state must still be End's.
        FutureTask<Void> unity = new FutureTask<>(() -> {
            Immersive.BeginImmersiveMode();
            Immersive.EndImmersiveMode();
            return null;
        });
        new Thread(unity).start();
        unity.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());
        assertSame(gameCallback, game.getWindow().getCallback());
    }

    @Test
    public void aBreakoutIsReappliedAtOnceOrAfterTheDelay() {
        Immersive.BeginImmersiveMode();
        breakout();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        // With a 500 ms delay, 499 ms of idling leaves the breakout in place and the 500th
        // millisecond reapplies the flags.
        Immersive.delayMillis = 500;
        breakout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, decor.getSystemUiVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }

    @Test
    public void endDropsAPendingReapply() {
        Immersive.delayMillis = 500;
        Immersive.BeginImmersiveMode();
        breakout();
        // End, called before the 500 ms run out, drops the pending reapply, so a full second of
        // idling still leaves only LOW_PROFILE.
        Immersive.EndImmersiveMode();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());
    }

    @Test
    public void focusRegainedReappliesWhileFocusLostLeavesTheBreakout() {
        Immersive.BeginImmersiveMode();
        Window.Callback chained = game.getWindow().getCallback();

        // While the window lacks focus a breakout is left alone. Regaining focus reapplies the
        // flags at once, since the delay is 0.
        chained.onWindowFocusChanged(false);
        breakout();
        assertEquals(0, decor.getSystemUiVisibility());

        chained.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }
}
