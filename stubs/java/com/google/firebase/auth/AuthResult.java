// Stand-in for Firebase Auth (com.google.firebase.auth).
package com.google.firebase.auth;

/**
 * This stub is empty, while Firebase's AuthResult gives the signed-in user through getUser.
 */
public interface AuthResult {
}
