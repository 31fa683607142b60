/*
 * Signs the player in and reports a status code as "id,code". doTask connects first and stops with
 * SUCCESS if an account is already present. Otherwise a silent request ends with SIGN_IN_REQUIRED,
 * and an interactive one goes through showHelper: helperOnStart launches the sign-in client's
 * Intent, and helperOnActivityResult records the status taken from the returned data.
 */
package com.mibevio.snapshotsforunity;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * Signs the player in to Google Play Games Services, either silently or
 * through the interactive sign-in activity.
 */
public class SignIn extends SnapshotsRunnable {

    private final boolean silent;

    private int resultCode;

    private static final int REQUEST_CODE = 1001;

    public SignIn(String parameterId, ClientWrapper linkedClient, boolean silentAuth) {
        super(parameterId, linkedClient);

        this.silent = silentAuth;
        this.resultCode = CommonStatusCodes.DEVELOPER_ERROR;
    }

    @Override
    public String getTaskName() {
        return "Sign-In";
    }

    @Override
    public String getEventName() {
        return "SnapshotsSignInResult";
    }

    @Override
    public String getEventParameter() {
        return id + "," + String.valueOf(resultCode);
    }

    @Override
    protected void doTask() throws RetryException {
        connect();

        // An account present after connect means the player is already signed in, so no sign-in
        // screen is shown.
        if (client.account != null) {
            resultCode = CommonStatusCodes.SUCCESS;
            return;
        }

        if (silent) {
            Log(Log.INFO, "Sign-in failed, but silent auth was requested.");
            resultCode = ConnectionResult.SIGN_IN_REQUIRED;
            return;
        }

        Log(Log.VERBOSE, "Beginning interactive sign-in...");
        // Reset before showing the activity, so a run that never reaches helperOnActivityResult
        // reports DEVELOPER_ERROR.
        resultCode = CommonStatusCodes.DEVELOPER_ERROR;
        showHelper();

        // Reconnect to pick up the account after the sign-in activity returns.
        connect();
    }

    @Override
    protected void helperOnStart(SnapshotsHelper helper) {
        Intent intent = client.signInClient.getSignInIntent();
        helper.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void helperOnActivityResult(int requestCode, int resultCode, Intent data) {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        // The code comes from the GoogleSignInResult status, not from the activity's resultCode
        // argument, which is ignored.
        this.resultCode = result.getStatus().getStatusCode();

        if (result.isSuccess())
            Log(Log.VERBOSE, "Interactive sign-in succeeded.");
        else
            Log(Log.ERROR, "Failed to sign in. Reason: " + result.getStatus().getStatusMessage());
    }

}
