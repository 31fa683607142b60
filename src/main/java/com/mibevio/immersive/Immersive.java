package com.mibevio.immersive;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.unity3d.player.UnityPlayer;

// this class owns the actual handler and logic. its static entry points are called from Unity.
// it chains itself into the window callbacks and forwards every callback to the previous one.
public class Immersive implements Window.Callback, View.OnSystemUiVisibilityChangeListener {
    
    private boolean immersed = false; // true if we should currently be immersed.
    private boolean immersionApplied = false; // true if we have currently applied our flags and we aren't regaining focus or anything.
    private View subscribedView = null; // the view we have subscribed to based on our current activity.
    private Activity subscribedActivity = null; // the activity we are currently subscribed to.
    private Handler handler = null;
    private Window.Callback previousCallback = null;

    /**
     * Delay before immersion is re-applied after a breakout or after focus returns.
     */
    public static long delayMillis = 0;
    public static boolean loggingEnabled = false;

    @SuppressWarnings("all")
    private static Immersive instance = new Immersive();

    // called by Unity to begin immersive mode
    public static void BeginImmersiveMode() {
        
        if (!instance.immersed) {
            Immersive.Log("Begin immersive mode.");

            // create the handler on the UI thread
            instance.subscribedActivity = UnityPlayer.currentActivity;
            instance.subscribedActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A Handler binds to the looper of the thread that creates it. Creating it
                    // inside this runnable makes its delayed posts run on the UI thread.
                    instance.handler = new Handler();
                    
                    // chain into the main window's callback
                    final Window window = instance.subscribedActivity.getWindow();

                    // Captured only once, so chaining again while already chained never stores
                    // this instance as its own previous callback, which would make every forward
                    // recurse into itself.
                    if (instance.previousCallback == null) {
                        instance.previousCallback = window.getCallback();
                        window.setCallback(instance);
                    }

                    final View decorView = window.getDecorView();
                    instance.subscribedView = decorView;
                    decorView.setOnSystemUiVisibilityChangeListener(instance);

                    // enable immersion
                    enterImmersive(decorView);
                    instance.immersionApplied = true;
                }
            });          
            
            // Set on the calling thread right away, before the UI runnable runs, so a second call
            // made before that runnable runs does not post a second setup.
            instance.immersed = true;
        }
    }

    // called by Unity to end immersive mode.
    public static void EndImmersiveMode() {
        
        if (instance.immersed) {
            Immersive.Log("End immersive mode.");
           
            // drop any pending operations. The handler is still null when begin's UI runnable
            // has not run yet, and then nothing is pending.
            if (instance.handler != null) {
                instance.handler.removeCallbacksAndMessages(null);
            }

            instance.immersed = false;
            
            if (instance.subscribedActivity != null) {
                // unsubscribe by setting the callback back to our previous one.
                instance.subscribedActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (instance.subscribedView != null) {
                            // turn off our immersion flags
                            instance.subscribedView.setOnSystemUiVisibilityChangeListener(null);
                            // The listener is removed and the flag cleared before the flags
                            // change, so the visibility change caused by leaveImmersive is not
                            // taken as a breakout and re-applied.
                            instance.immersionApplied = false;
                            Immersive.leaveImmersive(instance.subscribedView);
                            instance.subscribedView = null;
                        }

                        Window window = instance.subscribedActivity.getWindow();
                        
                        // if we were the last callback in the chain, unsubscribe properly
                        if (window.getCallback() == instance) {
                            Immersive.Log("Disconnecting from window.");
                            // unsubscribe
                            window.setCallback(instance.previousCallback);
                            instance.previousCallback = null;
                        }
                        else {
                            Immersive.Log("We are no longer the window's callback. Creating a new instance in case the old one is now a link in a callback chain.");
                            // The old object may still sit in another callback's chain and keep
                            // forwarding to its previousCallback. With immersed false it does
                            // nothing else. The fresh instance has no chain state, so the next
                            // begin captures the window's current callback.
                            instance = new Immersive(); // just clear our data
                        }

                        instance.subscribedActivity = null;
                    }
                });
            }
            else {
                // With no activity there is no UI work to post, so the references are cleared here
                // directly.
                instance.subscribedActivity = null;
                instance.subscribedView = null;
                instance.previousCallback = null;
            }
            
            // Cleared on the calling thread while the UI runnable may still be pending.
            instance.handler = null;
        }
    }
    
    // prevents other programs from instantiating an Immersive Object.
    private Immersive() {
    }

    // enables immersive mode
    @SuppressWarnings("deprecation")
    private static void enterImmersive(View decorView) {
        // if we are less than Kitkat then immersive is not possible.
        if (Build.VERSION.SDK_INT >= 19) {
            // Below API 19 no flags are set. Breakouts are also ignored there, because
            // onSystemUiVisibilityChange checks the same level.
            Log("Setting immersive flags.");
            decorView.setSystemUiVisibility(
                // immersive flags:
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                // Hide navigation bars - remove these if you are doing things like onscreen buttons.
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
    }

    // called when we are leaving immersive mode; restores the low profile flag.
    @SuppressWarnings("deprecation")
    private static void leaveImmersive(View decorView) {
        if (Build.VERSION.SDK_INT >= 16) {
            Log("Setting low profile flag.");
            // This replaces the whole flag set, so every immersive flag is cleared and only low
            // profile stays.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    private static void Log(String message) {
        Log(Log.VERBOSE, message);
    }

    private static void Log(int priority, String message) {
        if (loggingEnabled) {
            Log.println(priority, "DWImmersive", message);
        }
    }

    // attempts to set the UI visibility if possible based on the current settings.
    private void setUIVisibility() {        
        // A zero or negative delay re-applies immediately on the current thread.
        if (delayMillis > 0) {
            Log("Reentering immersive in " + delayMillis + " milliseconds...");
            // attempt to reset the UI visibility after the delay time.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Re-checked when the post runs, because immersion may have ended during the
                    // delay.
                    if (immersed) {
                        enterImmersive(subscribedView);
                        immersionApplied = true;
                    }
                }
            }, delayMillis);
        }
        else {
            // set the visibility immediately.
            enterImmersive(this.subscribedView);
            immersionApplied = true;
        }
    }

    /* UI Callback for SystemUI Visibility Overrides */
    @Override 
    public void onSystemUiVisibilityChange(int visibility) {
        // For example, visibility 6 is logged as "110b (0x6)".
        Log("System UI visibility changed to : " + Integer.toBinaryString(visibility) + "b (0x" + Integer.toHexString(visibility) + ")");

        // re-apply the immersive flags if we broke out of immersion
        if (immersed && immersionApplied && Build.VERSION.SDK_INT >= 19) {

            // we count it as a breakout if either the hide navigation or the fullscreen flag was cleared.
            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                Log("Immersive mode breakout, re-applying...");

                // since this is a forced change which may not be immediate; we attempt to set the UI visibility
                setUIVisibility();
            }
        }
    }

	/**
	 * Every forward reads previousCallback. That field is set before this instance becomes the
	 * window callback.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return previousCallback.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return previousCallback.dispatchKeyShortcutEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return previousCallback.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		return previousCallback.dispatchTrackballEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return previousCallback.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return previousCallback.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public View onCreatePanelView(int featureId) {
		return previousCallback.onCreatePanelView(featureId);
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return previousCallback.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return previousCallback.onPreparePanel(featureId, view, menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return previousCallback.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return previousCallback.onMenuItemSelected(featureId, item);
	}

    
	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        // forward to the previous callback in the chain.
		previousCallback.onWindowAttributesChanged(attrs);
	}

	@Override
	public void onContentChanged() {
		previousCallback.onContentChanged();
	}

   
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        // send the message to our last in chain and then handle our stuff.
        previousCallback.onWindowFocusChanged(hasFocus);


        if (immersed) {
            Log(hasFocus ? "Regaining focus..." : "Losing focus...");

            // Drops any pending delayed re-apply, so repeated focus changes never stack posts.
            // Losing focus also cancels a re-apply that has not run yet.
            handler.removeCallbacksAndMessages(null);
            
            // reapply immersion once we have focus again.
            if (hasFocus) {
                setUIVisibility();
            }
            else {
                // assume every other case means we have broken out of immersion.
                immersionApplied = false;
            }  
        }
	}
    
	@Override
	public void onAttachedToWindow() {
		previousCallback.onAttachedToWindow();
	}
    
	@Override
	public void onDetachedFromWindow() {
		previousCallback.onDetachedFromWindow();
	}

   
	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		previousCallback.onPanelClosed(featureId, menu);
	}

	@Override
	public boolean onSearchRequested() {
		return previousCallback.onSearchRequested();
	}

	@Override
	public boolean onSearchRequested(SearchEvent searchEvent) {
		return previousCallback.onSearchRequested(searchEvent);
	}

	
	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		return previousCallback.onWindowStartingActionMode(callback);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		return previousCallback.onWindowStartingActionMode(callback, type);
	}
	
	@Override
	public void onActionModeStarted(ActionMode mode) {
		previousCallback.onActionModeStarted(mode);
	}

	
	@Override
	public void onActionModeFinished(ActionMode mode) {
		previousCallback.onActionModeFinished(mode);
	}

}
