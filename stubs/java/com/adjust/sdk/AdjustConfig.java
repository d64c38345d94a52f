// Stand-in for the Adjust SDK's AdjustConfig: the app token, environment and Facebook app id.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final String appToken;
    private final String environment;
    private LogLevel logLevel = LogLevel.INFO;
    private String fbAppId;

    /**
     * The context is dropped here, while the Adjust SDK's AdjustConfig keeps the application
     * context.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setFbAppId(String fbAppId) {
        this.fbAppId = fbAppId;
    }

    @Override
    public String toString() {
        return "appToken=" + appToken + " environment=" + environment
                + " logLevel=" + logLevel + " fbAppId=" + fbAppId;
    }
}
