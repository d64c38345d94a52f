// Stand-in for the TikTok Business SDK's TTBaseEvent: an event name with JSON properties.
package com.tiktok.appevents.base;

import org.json.JSONException;
import org.json.JSONObject;

public class TTBaseEvent {
    private final String eventName;
    private final JSONObject properties;

    protected TTBaseEvent(String eventName, JSONObject properties) {
        this.eventName = eventName;
        this.properties = properties;
    }

    public String getEventName() {
        return eventName;
    }

    public JSONObject getProperties() {
        return properties;
    }

    /** eventId is not used here: events are only logged. */
    public static Builder newBuilder(String eventName, String eventId) {
        return new Builder(eventName);
    }

    public static class Builder {
        private final String eventName;
        private final JSONObject properties = new JSONObject();

        Builder(String eventName) {
            this.eventName = eventName;
        }

        /** A null key is skipped. */
        public Builder addProperty(String key, Object value) {
            try {
                properties.put(key, value);
            } catch (JSONException e) {
                // only a null key gets here
            }
            return this;
        }

        public TTBaseEvent build() {
            return new TTBaseEvent(eventName, properties);
        }
    }
}
