// Stand-in for the Adjust SDK's AdjustEvent: an event token with revenue and callback
// parameters.
package com.adjust.sdk;

import java.util.TreeMap;

public class AdjustEvent {
    private final String eventToken;
    private final TreeMap<String, String> callbackParameters = new TreeMap<>();
    private Double revenue;
    private String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        // A null key throws here, as TreeMap does, while the Adjust SDK checks keys and values and
        // logs instead.
        callbackParameters.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    /** "token=... [revenue=... currency=...] params={key=value, ...}" (keys sorted). */
    @Override
    public String toString() {
        return "token=" + eventToken
                + (revenue != null ? " revenue=" + revenue + " currency=" + currency : "")
                + " params=" + callbackParameters;
    }
}
