/*
 * Stand-in for Play services' GoogleSignInAccount: a player's name and the scopes granted.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public class GoogleSignInAccount {
    private final String displayName;
    private final Set<Scope> requestedScopes;

    GoogleSignInAccount(String displayName, Set<Scope> requestedScopes) {
        this.displayName = displayName;
        this.requestedScopes = requestedScopes;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Set<Scope> getRequestedScopes() {
        return requestedScopes;
    }

    /**
     * Always false here; a real Play services account can report expiry.
     */
    public boolean isExpired() {
        return false;
    }
}
