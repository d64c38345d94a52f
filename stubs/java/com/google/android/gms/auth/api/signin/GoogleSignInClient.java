// Stand-in for Google Sign-In's GoogleSignInClient: there is no Google server here. The sign-in
// Intent is started by the host for result, and whoever answers it hands the account back in the
// result Intent (see GoogleSignIn.getSignedInAccountFromIntent).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** Action of the Intent getSignInIntent gives. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * An Intent for this app's package with ACTION_SIGN_IN, to start for result; its extras
     * "serverClientId" and "requestEmail" say what the sign-in asked for.
     */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .setPackage(context.getPackageName())
                .putExtra("serverClientId", options.getServerClientId())
                .putExtra("requestEmail", options.isEmailRequested());
    }

    /** Completes successfully; nothing is kept to sign out of. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    /** Completes successfully; there is no server to revoke at. */
    public Task<Void> revokeAccess() {
        return Tasks.forResult(null);
    }
}
