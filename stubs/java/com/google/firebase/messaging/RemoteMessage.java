// Stand-in for Firebase Cloud Messaging's RemoteMessage: sender, data and an optional
// notification part with title and body.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /** A message; with both title and body null it has no notification part. */
    public RemoteMessage(String from, Map<String, String> data, String title, String body) {
        this.from = from;
        this.data = (data == null) ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = (title == null && body == null) ? null : new Notification(title, body);
    }

    public String getFrom() {
        return from;
    }

    /** Never null; empty for a message without data. */
    public Map<String, String> getData() {
        return data;
    }

    /** Null when the message has no notification part. */
    public Notification getNotification() {
        return notification;
    }

    /** The notification part of a message. */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
