/*
 * Unlocks one achievement by id and keeps a status code for reporting. doTask calls connect, sets
 * SIGN_IN_REQUIRED when no achievements client exists, and otherwise runs unlockImmediate and
 * calls waitForTask before storing SUCCESS or the failure's status code.
 */
package com.mibevio.snapshotsforunity;

import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

//Unlocks an achievement
public class UnlockAchievement extends SnapshotsRunnable
{
    private String achId;

    private int resultCode;

    public UnlockAchievement(String id, ClientWrapper client, String achId)
    {
        super(id, client);

        this.achId = achId;

        // This default is what getEventParameter reports if doTask has not yet assigned a result.
        resultCode = CommonStatusCodes.DEVELOPER_ERROR;
    }

    @Override
    public String getTaskName()
    {
        return "Unlock Achievement";
    }

    @Override
    public String getEventName()
    {
        return "GamesUnlockResult";
    }

    @Override
    public String getEventParameter()
    {
        // For example, id "3" with no achievements client gives "3,4", since SIGN_IN_REQUIRED is
        // 4.
        return id + "," + String.valueOf(resultCode);
    }

    @Override
    protected void doTask() throws RetryException
    {
        connect();

        if (client.achievementsClient == null)
        {
            Log(Log.WARN, "Cannot unlock achievement without being signed-in.");

            resultCode = CommonStatusCodes.SIGN_IN_REQUIRED;
        }
        else
        {
            Log(Log.VERBOSE, "Unlocking achievement " + achId + "...");

            Task<Void> unlockAchievementTask = client.achievementsClient.unlockImmediate(achId);

            waitForTask(unlockAchievementTask);

            if (unlockAchievementTask.isSuccessful())
            {
                resultCode = CommonStatusCodes.SUCCESS;

                Log(Log.INFO, "Successfully unlocked achievement.");
            }
            else
            {
                // On failure, the exception is cast to ApiException and its status code replaces
                // the default as the reported result.
                resultCode = ((ApiException) unlockAchievementTask.getException()).getStatusCode();

                Log(Log.ERROR, "Failed to unlock achievement. Result: " + resultCode);
            }
        }
    }
}
