/*
 * Stand-in for Play Games services' LeaderboardsClient: it keeps each board's best score for the
 * process, and the leaderboards screen's Intent carries them under "scores". The screen itself is
 * not written.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    private static final HashMap<String, Long> bestScores = new HashMap<String, Long>();

    LeaderboardsClient() {
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        synchronized (bestScores) {
            Long best = bestScores.get(leaderboardId);
            if (best == null || score > best) {
                bestScores.put(leaderboardId, score);
            }
        }
        return Task.forResult(new ScoreSubmissionData());
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        synchronized (bestScores) {
            return Task.forResult(new Intent(ACTION_SHOW_LEADERBOARDS)
                    .putExtra("scores", new HashMap<String, Long>(bestScores)));
        }
    }
}
