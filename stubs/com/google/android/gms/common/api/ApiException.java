/*
 * Stand-in for Play services' ApiException: a failed Task's exception, carrying its status.
 */
package com.google.android.gms.common.api;

@SuppressWarnings("serial")
public class ApiException extends Exception {
    private final Status status;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + status.getStatusMessage());
        this.status = status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }
}
