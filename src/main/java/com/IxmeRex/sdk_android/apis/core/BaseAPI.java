/*
 * A subclass passes a Context to the constructor and exposes a Request method that calls post with
 * its path and key/value pairs. It turns onSuccess and onError into calls on its own listener
 * type. One static cached pool of daemon threads serves every instance, so several requests can be
 * in flight and their answers may come back in any order. The listener is looked up only at
 * delivery, so setting it right after calling Request on the main thread still catches the answer.
 */
package com.IxmeRex.sdk_android.apis.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared request helper of the server API classes. post sends a JSON body to APP_api_url + path
 * off the main thread, with the stored access token as a Bearer header when there is one. The
 * answer {"code":int,"message":String,"data":{...}} comes back on the main thread: code 0 goes to
 * onSuccess, anything else to onError. A network or parse failure is an error with code -1.
 * Nothing is called back while no listener is set.
 */
public abstract class BaseAPI<L> {
    /**
     * The cached pool makes a new thread only when no idle one is free. Daemon threads do not keep
     * the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "sdk-api");
        thread.setDaemon(true);
        return thread;
    });

    protected final Context context;
    /**
     * Read only when an answer is delivered on the main thread, not when post is called.
     */
    protected L listener;

    protected BaseAPI(Context context) {
        this.context = context;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    /** Called on the main thread for an answer with code 0. data is never null. */
    protected abstract void onSuccess(JSONObject data, String message);

    /** Called on the main thread for any other answer or a failure (code -1). */
    protected abstract void onError(String message, int code);

    /**
     * POSTs the body made of alternating keys and values; a null value leaves its key out.
     */
    protected void post(String path, Object... keysAndValues) {
        // The URL and the token are read on the caller's thread at call time. A token stored after
        // this point does not change a request already queued.
        String url = context.getString(R.string.APP_api_url) + path;
        String token = DatabaseHelper.getInstance(context).getAccessToken();
        EXECUTOR.execute(() -> {
            String text;
            try {
                JSONObject body = new JSONObject();
                // The i + 1 bound drops a trailing key that has no value; for example ("a", 1,
                // "b") sends {"a":1}. JSONObject.put with a null value removes the key, which is
                // how null values are left out.
                for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                    body.put((String) keysAndValues[i], keysAndValues[i + 1]);
                }
                text = send(url, token, body.toString());
            } catch (Exception e) {
                // Some exceptions have no message, so the class name is used instead, e.g. "Cannot
                // reach the server: SocketTimeoutException".
                String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                deliver(null, "Cannot reach the server: " + reason, -1);
                return;
            }
            JSONObject answer;
            try {
                answer = new JSONObject(text);
                // getInt only checks that code is present and numeric. Without this check, optInt
                // would turn a missing code into 0 and report the answer as a success.
                answer.getInt("code");
            } catch (JSONException e) {
                deliver(null, "Unreadable answer from the server", -1);
                return;
            }
            JSONObject data = answer.optJSONObject("data");
            // Missing or non-object data becomes an empty JSONObject, which keeps onSuccess from
            // ever getting null.
            deliver(data != null ? data : new JSONObject(), answer.optString("message", ""),
                    answer.optInt("code"));
        });
    }

    private static String send(String url, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Times are in milliseconds: 10 s to connect and 15 s per read. A timeout throws, and
            // post reports it with code -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (token != null && !token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // A status of 400 or higher is read from the error stream, so a server error body with
            // its own code and message still reaches the subclass. The HTTP status is not
            // otherwise checked.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // The error stream is null when there is no body. This becomes a failure that names
            // the status, e.g. "Cannot reach the server: HTTP 502".
            if (in == null) {
                throw new IllegalStateException("HTTP " + status);
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
            }
            return text.toString(StandardCharsets.UTF_8.name());
        } finally {
            // The connection is released in finally, on every return and throw.
            connection.disconnect();
        }
    }

    private void deliver(JSONObject data, String message, int code) {
        // Posting to the main looper runs every callback on the UI thread, in the order the
        // answers arrive.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            // Only code 0 is a success. Any other server code, positive or negative, and the local
            // -1 go to onError.
            if (code == 0) {
                onSuccess(data, message);
            } else {
                onError(message, code);
            }
        });
    }
}
