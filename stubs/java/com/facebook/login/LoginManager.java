// Stand-in for the Facebook SDK's LoginManager: there is no Facebook server here. Login starts an
// Intent for result (request code 64206); whoever answers it hands the login back in the result,
// which the CallbackManager passes to the registered callback: RESULT_OK with extras "token" and
// "userId" is a success, RESULT_CANCELED a cancel, anything else an error.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    /** Request code of the login Intent. */
    public static final int LOGIN_REQUEST_CODE = 64206;
    /** Action of the login Intent. */
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Starts ACTION_LOGIN for this app's package, with extra "permissions", for result. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Permissions are not checked; the SDK throws FacebookException when a publish or manage
        // permission is passed here.
        Intent intent = new Intent(ACTION_LOGIN)
                .setPackage(activity.getPackageName())
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /**
     * Login results reaching callbackManager go to callback. A success also makes the token the
     * current access token.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
                return true;
            }
            String token = (data != null) ? data.getStringExtra("token") : null;
            String userId = (data != null) ? data.getStringExtra("userId") : null;
            if (resultCode != Activity.RESULT_OK || token == null || token.isEmpty()) {
                callback.onError(new FacebookException("Login failed, result code " + resultCode));
                return true;
            }
            AccessToken accessToken = new AccessToken(token, userId);
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
            return true;
        });
    }

    /** Clears the current access token. */
    public void logOut() {
        // The SDK's logOut also clears the current Profile and authentication token; only the
        // access token exists here.
        AccessToken.setCurrentAccessToken(null);
    }
}
