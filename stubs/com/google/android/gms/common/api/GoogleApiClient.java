/*
 * Stand-in for Play services' retired GoogleApiClient: only the type and the calls that the
 * plug-in names. Nothing here creates one; the plug-in's sign-in goes through GoogleSignIn.
 */
package com.google.android.gms.common.api;

import android.os.Bundle;

public abstract class GoogleApiClient {
    public abstract void connect();

    public abstract void disconnect();

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }
}
