/*
 * Stand-in for Play Games services' GamesClient: the activation hint is the extras of the Intent
 * that started the game's activity; the popups' gravity is shown in the log under "GamesClient".
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class GamesClient {
    private final Activity activity;

    GamesClient(Activity activity) {
        this.activity = activity;
    }

    public Task<Void> setGravityForPopups(int gravity) {
        Log.i("GamesClient", "popups gravity 0x" + Integer.toHexString(gravity));
        return Task.forResult(null);
    }

    public Task<Bundle> getActivationHint() {
        return Task.forResult(activity.getIntent() == null ? null : activity.getIntent().getExtras());
    }
}
