/*
 * Stand-in for Play Games services' ScoreSubmissionData: the result of a submission, which the
 * plug-in does not read.
 */
package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData {
}
