// Stand-in for Google Play services base (com.google.android.gms.common.api).
package com.google.android.gms.common.api;

/**
 * No getStatusCode or getStatus here; the code is only in the message.
 */
public class ApiException extends Exception {
    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + status.getStatusMessage());
    }
}
