// Stand-in for Google Sign-In's GoogleSignInAccount: the id, email and id token of a signed-in
// Google account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String id, String email, String idToken) {
        this.id = id;
        this.email = email;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    /** Null when the result carried no email. */
    public String getEmail() {
        return email;
    }

    /** Null when the result carried no id token. */
    public String getIdToken() {
        return idToken;
    }
}
