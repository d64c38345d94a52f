// Stand-in for Firebase Cloud Messaging: there is no messaging server here; the registration
// token is an id made on this device, random and the same for the rest of the process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String TOKEN = UUID.randomUUID().toString();
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** Succeeds with this device's token. */
    public Task<String> getToken() {
        return Tasks.forResult(TOKEN);
    }
}
