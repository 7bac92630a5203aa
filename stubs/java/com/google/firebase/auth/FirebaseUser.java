// Stand-in for Firebase Auth (com.google.firebase.auth).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** The ID token of this stand-in is the uid. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // The task is already complete and forceRefresh is ignored, while Firebase can fetch a
        // fresh token.
        return Tasks.forResult(new GetTokenResult(uid));
    }
}
