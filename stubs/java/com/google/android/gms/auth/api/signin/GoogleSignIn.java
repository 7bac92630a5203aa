// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): no Google account service.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    /** String extra of the sign-in result Intent: the account's ID token (Firebase makes it the uid). */
    public static final String EXTRA_ID_TOKEN = "idToken";

    /**
     * The activity and options are ignored: every client is the same and requests nothing.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** Without an ID token in the result the sign-in was cancelled (status 12501). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) return Tasks.forException(new ApiException(new Status(12501, "Sign in cancelled")));
        return Tasks.forResult(new GoogleSignInAccount(idToken));
    }
}
