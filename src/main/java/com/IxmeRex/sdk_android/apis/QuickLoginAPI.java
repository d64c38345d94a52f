/*
 * Reads the stored access token and appends it, URL-encoded, as the token query parameter of the
 * QuickLogin pay page address. Nothing is sent to the server.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.helpers.DatabaseHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the web pay page address that signs the stored account in; it makes no request.
 */
public class QuickLoginAPI {
    private final Context context;

    public QuickLoginAPI(Context context) {
        this.context = context;
    }

    public String getFullUrl() {
        String token = DatabaseHelper.getInstance(context).getAccessToken();
        try {
            return "https://pay.example/QuickLogin?token=" + URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on the platform, so this branch should not run. It turns
            // the checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
