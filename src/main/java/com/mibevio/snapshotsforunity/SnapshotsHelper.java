/*
 * Hosts a transparent, non-modal activity that lets a background task run code needing a
 * foreground activity. On start it recovers the task from the binder passed in the launch intent
 * and hands itself to that task. It forwards any activity result to the task. On finishing it
 * clears the task's waiting flag, which lets the worker thread polling in showHelper move on. If
 * the user leaves while the task is still waiting, stopping the helper fails the task and
 * finishes.
 */
package com.mibevio.snapshotsforunity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class SnapshotsHelper extends FragmentActivity {

    private SnapshotsRunnable.Binder binder;
    private SnapshotsRunnable task;
    /**
     * Ensures the waiting flag is cleared and finish is called at most once, even if both a result
     * and a stop arrive.
     */
    private boolean finished = false;

// -----------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle bundle) {
        SnapshotsRunnable.Log(Log.VERBOSE, "Helper creating");
        RelativeLayout root = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL); // let touches outside the window through
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // don't dim what's behind the helper
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH); // get notified of outside touches

        super.onCreate(bundle);
        setContentView(root, params);
        root.getRootView().setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    @Override
    public void onStart() {
        SnapshotsRunnable.Log(Log.VERBOSE, "Helper " + hashCode() + " starting.");

        super.onStart();

        Intent intent = getIntent();
        // showHelper always puts this parcel in the intent it launches; each null check below
        // finishes the helper rather than leaving it open.
        SnapshotsParcel binderHolder = intent.getExtras().getParcelable(SnapshotsRunnable.EXTRA_SNAPSHOTS_RUNNABLE);
        if(binderHolder == null) {
            SnapshotsRunnable.Log(Log.ERROR, "What gives? There's no parcel here...");
            finish();
        } else {
            binder = binderHolder.getBinder();
            if(binder == null) {
                SnapshotsRunnable.Log(Log.ERROR, "What gives? There's no binder here...");
                finish();
            } else {
                task = binder.getRunnable();
                if(task == null) {
                    SnapshotsRunnable.Log(Log.ERROR, "What gives? There's no task here...");
                    finish();
                } else {
                    task.helperOnStart(this);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SnapshotsRunnable.Log(Log.VERBOSE, "Helper activity result. Request code: " + requestCode + " Result code: " + resultCode);
        // The result is delivered before the release, so the task handles the data while the
        // worker thread is still blocked on the waiting flag.
        task.helperOnActivityResult(requestCode, resultCode, data);
        releaseBinderAndFinish();
    }

    @Override
    public void onPause() {
        SnapshotsRunnable.Log(Log.VERBOSE, "Helper pausing");
        super.onPause();
    }

    @Override
    public void onStop() {
        SnapshotsRunnable.Log(Log.VERBOSE, "Helper stopping");
        super.onStop();
        // Still waiting here means nothing has released the helper yet, for example because the
        // user left the app with the helper on top. The task is failed and released so the worker
        // thread does not wait forever.
        if(binder != null && binder.getRunnable().getWaiting()) {
            SnapshotsRunnable.Log(Log.INFO, "Helper is stopping, but hasn't released binder yet. This likely means the user navigated away from the app while the helper was open.");
            task.helperOnStop();
            releaseBinderAndFinish();
        }
    }

    @Override
    public void onDestroy() {
        SnapshotsRunnable.Log(Log.VERBOSE, "Helper destroying");
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        SnapshotsRunnable.Log(Log.VERBOSE, "Helper restarting");
        super.onRestart();
    }

    /**
     * Clearing the waiting flag is what ends showHelper's polling loop on the worker thread.
     */
    public void releaseBinderAndFinish() {
        if(!finished) {
            finished = true;
            binder.getRunnable().setWaiting(false);
            binder = null;
            task = null;
            finish();
        }
    }

}
