/*
 * Stand-in for Play services' GoogleSignInResult: the status of one sign-in.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    private final Status status;

    GoogleSignInResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Only SUCCESS passes in this stub; the library also accepts SUCCESS_CACHE.
     */
    public boolean isSuccess() {
        return status.getStatusCode() == CommonStatusCodes.SUCCESS;
    }
}
