/*
 * Stand-in for Play services' GoogleSignInApi. Google's sign-in screen is not written: whoever
 * answers it (the example, a test) names the player in the result's extra "authAccount". Such a
 * result signs that player in with the scopes the client asked for; any other is a failed one.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String EXTRA_ACCOUNT = "authAccount";

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (name == null || GoogleSignIn.requestedScopes == null) {
            return new GoogleSignInResult(new Status(CommonStatusCodes.CANCELED, "Sign-in was cancelled."));
        }
        GoogleSignIn.account = new GoogleSignInAccount(name, GoogleSignIn.requestedScopes);
        return new GoogleSignInResult(new Status(CommonStatusCodes.SUCCESS, "Signed in as " + name + "."));
    }
}
