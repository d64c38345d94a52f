// Stand-in for the Facebook SDK's AppEventsLogger: each event is logged with Log.i under tag
// "AppEventsLogger" instead of being sent.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeMap;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        // The context is not used; the SDK's logger keeps it to send events.
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    /** Logs "eventName {key=value, ...}" (keys sorted). */
    public void logEvent(String eventName, Bundle parameters) {
        Log.i("AppEventsLogger", eventName + " " + toMap(parameters));
    }

    /** Logs "purchase amount currency {key=value, ...}". */
    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.i("AppEventsLogger", "purchase " + purchaseAmount.toPlainString() + " "
                + currency.getCurrencyCode() + " " + toMap(parameters));
    }

    private static TreeMap<String, Object> toMap(Bundle parameters) {
        TreeMap<String, Object> values = new TreeMap<>();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                values.put(key, parameters.get(key));
            }
        }
        return values;
    }
}
