// Stand-in for Firebase Auth (com.google.firebase.auth).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    /**
     * This stub takes only a message, while Firebase's version also takes an error code and
     * returns it from getErrorCode.
     */
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
