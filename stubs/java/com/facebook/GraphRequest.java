// Stand-in for the Facebook SDK's GraphRequest: there is no Graph server here, so every request
// answers on the main thread with a GraphResponse whose error says so (and no JSON object).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        // The token and parameters are dropped, since nothing is sent; the SDK's request keeps
        // both.
        this.graphPath = graphPath;
        this.httpMethod = (httpMethod != null) ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    /** A GET of "me"; the callback gets a null object and the failed response. */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
                response -> callback.onCompleted(null, response));
    }

    /** Nothing is sent anywhere, so the parameters are not kept. */
    public void setParameters(Bundle parameters) {
    }

    /** Posts the callback with a response whose error says no Graph server is available. */
    public void executeAsync() {
        GraphResponse response = new GraphResponse(new FacebookRequestError(
                "No Graph server is available for " + httpMethod + " " + graphPath));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
