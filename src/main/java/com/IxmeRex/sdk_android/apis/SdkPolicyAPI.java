/*
 * Posts to the policy path. A success is split into four listener calls: policy, pay config,
 * verify policy and bubble policy. Any error becomes a bare onPolicyError.
 */
package com.IxmeRex.sdk_android.apis;

import android.content.Context;

import com.IxmeRex.sdk_android.apis.core.BaseAPI;

import org.json.JSONObject;

/**
 * Fetches the SDK policy. A success calls onPolicy, onPayConfig, onVerifyPolicy and
 * onBubblePolicy in that order; a missing field takes the SDK's default.
 */
public class SdkPolicyAPI extends BaseAPI<SdkPolicyAPI.PolicyListener> {

    public interface PolicyListener {
        void onPolicy(boolean allowGuest, boolean registerViaWebview, String urlWebview, String urlAgreement);

        void onPayConfig(boolean webpay, boolean googleWallet, float km, float googleWalletKm);

        void onVerifyPolicy(boolean phoneNumberVerify);

        void onBubblePolicy(boolean displayBubbleAvatar);

        void onPolicyError();
    }

    public SdkPolicyAPI(Context context) {
        super(context);
    }

    public void Request() {
        post("policy");
    }

    @Override
    protected void onSuccess(JSONObject data, String message) {
        // Defaults when a field is absent: guests allowed, no web view registration and empty
        // URLs. For example, an answer with empty data gives onPolicy(true, false, "", "").
        listener.onPolicy(data.optBoolean("allowGuest", true), data.optBoolean("registerViaWebview", false),
                data.optString("urlWebview", ""), data.optString("urlAgreement", ""));
        // The server's payWebpay and payGooglepay fields become webpay and googleWallet. Both km
        // values are read as double and narrowed to float, and each is 1.0 when absent.
        listener.onPayConfig(data.optBoolean("payWebpay", false), data.optBoolean("payGooglepay", true),
                (float) data.optDouble("km", 1.0), (float) data.optDouble("googleWalletKm", 1.0));
        listener.onVerifyPolicy(data.optBoolean("phoneNumberVerify", false));
        listener.onBubblePolicy(data.optBoolean("displayBubbleAvatar", true));
    }

    @Override
    protected void onError(String message, int code) {
        // Server errors and network failures look the same here. The listener gets no message or
        // code and chooses its own fallback.
        listener.onPolicyError();
    }
}
