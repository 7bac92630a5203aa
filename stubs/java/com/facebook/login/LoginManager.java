// Stand-in for the Facebook SDK login (com.facebook.login): no Facebook service; the test answers the login Intent.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    /** The request code of the login screen, as in the real SDK. */
    public static final int REQUEST_CODE = 64206;
    /** String extra of the login result Intent: the access token (Firebase makes it the uid). */
    public static final String EXTRA_ACCESS_TOKEN = "accessToken";
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.loginCallback = callback;
    }

    /**
     * The permissions are ignored, and nothing on a device answers this Intent action; the SDK
     * opens its own login screen.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN"), REQUEST_CODE);
    }
}
