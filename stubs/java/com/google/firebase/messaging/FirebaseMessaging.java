// Stand-in for Firebase Cloud Messaging: there is no messaging server here, so no token.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** Fails: no messaging server gives a token. */
    public Task<String> getToken() {
        return Tasks.forException(new IOException("No Firebase Messaging server is available"));
    }
}
