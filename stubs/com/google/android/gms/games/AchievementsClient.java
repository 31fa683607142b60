/*
 * Stand-in for Play Games services' AchievementsClient: it records each unlocked achievement for
 * the process, and the achievements screen's Intent lists them under "unlocked". The screen itself
 * is not written.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private static final Set<String> unlocked = new LinkedHashSet<String>();

    AchievementsClient() {
    }

    public Task<Void> unlockImmediate(String id) {
        synchronized (unlocked) {
            unlocked.add(id);
        }
        return Task.forResult(null);
    }

    public Task<Intent> getAchievementsIntent() {
        synchronized (unlocked) {
            return Task.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS)
                    .putStringArrayListExtra("unlocked", new ArrayList<String>(unlocked)));
        }
    }
}
