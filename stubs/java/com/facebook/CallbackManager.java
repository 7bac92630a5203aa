// Stand-in for the Facebook SDK (com.facebook): hands the login screen's result to the registered callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/**
 * A class with a public field here; in the Facebook SDK CallbackManager is an interface and
 * Factory.create returns an internal implementation.
 */
public class CallbackManager {
    /** Set by LoginManager.registerCallback. */
    public FacebookCallback<LoginResult> loginCallback;

    /**
     * For LoginManager.REQUEST_CODE: RESULT_OK with String extra LoginManager.EXTRA_ACCESS_TOKEN is a
     * login with that token, RESULT_CANCELED a cancel, anything else an error.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || loginCallback == null) return false;
        String token = data == null ? null : data.getStringExtra(LoginManager.EXTRA_ACCESS_TOKEN);
        if (resultCode == Activity.RESULT_CANCELED) loginCallback.onCancel();
        else if (resultCode == Activity.RESULT_OK && token != null) loginCallback.onSuccess(new LoginResult(new AccessToken(token)));
        else loginCallback.onError(new FacebookException("Login failed"));
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
