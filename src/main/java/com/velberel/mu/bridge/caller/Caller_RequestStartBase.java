/*
 * Gives requestStart subclasses one shared helper for copying the incoming request.
 */
package com.velberel.mu.bridge.caller;

import com.velberel.mu.bridge.interfaces.BridgeComponent;
import com.velberel.mu.bridge.interfaces.IBridgeCaller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the requestStart caller: the reply is built on a copy of the request, so it keeps the
 * request's "method" and fields without changing the request itself.
 */
public abstract class Caller_RequestStartBase extends BridgeComponent implements IBridgeCaller {

    /**
     * Returns a copy of the request to build the reply on.
     */
    protected JSONObject getData(JSONObject jsonobject) throws JSONException {
        // Serialising to text and parsing it again makes a deep copy, so nested objects and arrays
        // are new as well. Throws JSONException if the text cannot be parsed.
        return new JSONObject(jsonobject.toString());
    }
}
