/*
 * Stand-in for Play services' GoogleSignInClient: silent sign-in answers with the signed-in
 * account, or fails with SIGN_IN_REQUIRED; the sign-in Intent names the sign-in screen, which is
 * not written (see GoogleSignInApi).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.account;
        if (account == null) {
            return Task.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Nobody is signed in.")));
        }
        return Task.forResult(account);
    }

    public Task<Void> signOut() {
        GoogleSignIn.account = null;
        return Task.forResult(null);
    }

    public Intent getSignInIntent() {
        GoogleSignIn.requestedScopes = options.scopes;
        return new Intent(ACTION_SIGN_IN);
    }
}
