// Stand-in for Firebase Auth's FirebaseUser: a signed-in user known by uid only.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** Null: no provider profile is available here. */
    public String getEmail() {
        return null;
    }

    /** Null: no provider profile is available here. */
    public String getDisplayName() {
        return null;
    }
}
