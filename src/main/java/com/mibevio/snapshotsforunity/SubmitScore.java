/*
 * Submits a long score to one leaderboard through the shared client wrapper and keeps the outcome
 * as a status code. doTask calls connect, sets SIGN_IN_REQUIRED when the wrapper has no
 * leaderboards client, and otherwise starts an immediate submission and calls waitForTask before
 * checking whether the task succeeded. getEventParameter later reports the task id together with
 * that code.
 */
package com.mibevio.snapshotsforunity;

import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;

public class SubmitScore extends SnapshotsRunnable
{
    private String leaderboardsId;
    private long score;

    private int resultCode;

    public SubmitScore(String id, ClientWrapper client, String leaderboardsId, long score)
    {
        super(id, client);

        this.leaderboardsId = leaderboardsId;
        this.score = score;

        // Stays DEVELOPER_ERROR only if doTask never reaches a branch that sets a code.
        this.resultCode = CommonStatusCodes.DEVELOPER_ERROR;
    }

    @Override
    public String getTaskName()
    {
        return "Submit Score";
    }

    @Override
    public String getEventName()
    {
        return "GamesSubmitScoreResult";
    }

    @Override
    public String getEventParameter()
    {
        // Joins the id and the code with a comma, for example id "7" after a successful submit
        // gives "7,0", since SUCCESS is 0.
        return id + "," + String.valueOf(resultCode);
    }

    @Override
    protected void doTask() throws RetryException
    {
        connect();

        if (client.leaderboardsClient == null)
        {
            Log(Log.WARN, "Cannot submit score without being signed-in.");

            resultCode = CommonStatusCodes.SIGN_IN_REQUIRED;
        }
        else
        {
            Log(Log.VERBOSE, "Submitting score " + score + " to board " + leaderboardsId + "...");

            Task<ScoreSubmissionData> submitScoreTask = client.leaderboardsClient.submitScoreImmediate(leaderboardsId, score);

            // The task's success flag and exception are read only after this call returns.
            waitForTask(submitScoreTask);

            if (submitScoreTask.isSuccessful())
            {
                Log(Log.INFO, "Successfully submitted score.");

                resultCode = CommonStatusCodes.SUCCESS;
            }
            else
            {
                // The failed task's exception is cast to ApiException, and its status code becomes
                // the reported result.
                resultCode = ((ApiException) submitScoreTask.getException()).getStatusCode();

                Log(Log.ERROR, "Failed to submit score. Result: " + resultCode);
            }
        }
    }
}
