// Stand-in for Firebase Auth (com.google.firebase.auth): carries the token the sign-in turns into a uid.
package com.google.firebase.auth;

public class AuthCredential {
    final String token;

    AuthCredential(String token) {
        this.token = token;
    }
}
