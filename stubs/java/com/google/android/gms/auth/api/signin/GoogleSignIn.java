// Stand-in for Google Sign-In's GoogleSignIn: makes the client and reads the account from the
// sign-in result Intent's extras "id", "email" and "idToken".
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** Status code of a sign-in that was cancelled or gave no account. */
    static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /**
     * The account in the result Intent. A null Intent or one without a non-empty "id" gives a
     * failed task with ApiException(12501).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = (data != null) ? data.getStringExtra("id") : null;
        if (id == null || id.isEmpty()) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        return Tasks.forResult(new GoogleSignInAccount(id,
                data.getStringExtra("email"), data.getStringExtra("idToken")));
    }
}
