package com.velberel.mu.bridge;

import android.util.Log;

import com.velberel.mu.bridge.interfaces.BridgeComponent;
import com.velberel.mu.bridge.interfaces.IBridgeCaller;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the request's "url" on a background thread into files/download/ (named after the
 * URL's last path segment, else update.apk). Every reply is a fresh copy of the request, sent on
 * the UI thread: "progress" 0..100 each time the whole percent changes (only when the size is
 * known), then code 0, success true and "path" (absolute); or code 1, success false and
 * "message" for a bad URL, an HTTP error status or an IO error.
 */
public class Caller_DownloadApkProgress extends BridgeComponent implements IBridgeCaller {
    private static final String TAG = "Caller_DownloadApk";

    @Override
    public void execute(JSONObject jsonobject) {
        String url = jsonobject.optString("url", "");
        new Thread(() -> download(jsonobject, url), "DownloadApk").start();
    }

    private void download(JSONObject request, String url) {
        HttpURLConnection connection = null;
        try {
            URL source = new URL(url);
            String path = source.getPath();
            String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
            if (name.isEmpty()) name = "update.apk";
            File file = new File(getActivity().getFilesDir(), "download/" + name);
            file.getParentFile().mkdirs();

            connection = (HttpURLConnection) source.openConnection();
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                replyError(request, "HTTP error " + status);
                return;
            }

            long total = connection.getContentLengthLong();
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                lastPercent = reportProgress(request, done, total, lastPercent);
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    lastPercent = reportProgress(request, done, total, lastPercent);
                }
            }

            JSONObject reply = new JSONObject(request.toString());
            reply.put("code", 0);
            reply.put("success", true);
            reply.put("path", file.getAbsolutePath());
            send(reply);
        } catch (Exception e) {
            Log.e(TAG, "Download failed: " + e);
            replyError(request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Sends "progress" when the whole percent differs from lastPercent; returns the percent now
     * reported. An unknown size (total of 0 or less) sends nothing.
     */
    private int reportProgress(JSONObject request, long done, long total, int lastPercent) throws JSONException {
        if (total <= 0) return lastPercent;
        int percent = (int) Math.min(100, done * 100 / total);
        if (percent == lastPercent) return lastPercent;
        JSONObject reply = new JSONObject(request.toString());
        reply.put("progress", percent);
        send(reply);
        return percent;
    }

    private void replyError(JSONObject request, String message) {
        try {
            JSONObject reply = new JSONObject(request.toString());
            reply.put("code", 1);
            reply.put("success", false);
            reply.put("message", message);
            send(reply);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating error response: " + e.getMessage());
        }
    }

    private void send(JSONObject reply) {
        getActivity().runOnUiThread(() -> notifyUnity(reply));
    }
}
