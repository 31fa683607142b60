/*
 * Stand-in for Play services' ConnectionResult: the one code the plug-in reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;
}
