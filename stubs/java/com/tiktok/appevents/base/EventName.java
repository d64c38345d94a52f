// Stand-in for the TikTok Business SDK's EventName: standard event names.
package com.tiktok.appevents.base;

public enum EventName {
    LOGIN("Login"),
    ACHIEVE_LEVEL("AchieveLevel"),
    CREATE_ROLE("CreateRole");

    private final String eventName;

    EventName(String eventName) {
        this.eventName = eventName;
    }

    /** The name TikTok knows the event by, e.g. "AchieveLevel". */
    @Override
    public String toString() {
        return eventName;
    }
}
