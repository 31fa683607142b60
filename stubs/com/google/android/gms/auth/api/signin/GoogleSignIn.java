/*
 * Stand-in for Play services' GoogleSignIn: it keeps the signed-in account for the process. No
 * account exists until the sign-in screen's result names one.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public final class GoogleSignIn {
    static volatile GoogleSignInAccount account;
    /** The scopes of the client whose sign-in screen was asked for last. */
    static volatile Set<Scope> requestedScopes;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }
}
