/*
 * Stand-in for Play services' Auth entry point: the sign-in API that reads the sign-in screen's
 * result.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
