// Stand-in for Firebase Auth (com.google.firebase.auth): no auth service; the uid is the credential's token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs in as the user whose uid is the credential's token (Google ID token, Facebook access
     * token, or the verification id of a phone credential). An empty token, or a phone credential
     * whose code is not PhoneAuthProvider.TEST_CODE, fails with FirebaseAuthInvalidCredentialsException.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        boolean badCode = credential instanceof PhoneAuthCredential
                && !PhoneAuthProvider.TEST_CODE.equals(((PhoneAuthCredential) credential).smsCode);
        if (credential.token == null || credential.token.isEmpty() || badCode) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The credential is invalid."));
        }
        // The user is held only in this field, so it is gone when the process ends, whereas
        // Firebase keeps the sign-in across restarts.
        currentUser = new FirebaseUser(credential.token);
        return Tasks.forResult(new AuthResult() {});
    }

    public void signOut() {
        currentUser = null;
    }
}
