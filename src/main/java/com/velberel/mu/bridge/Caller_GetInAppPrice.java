package com.velberel.mu.bridge;

import android.util.Log;

import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.services.GooglePlayBillingService;
import com.velberel.mu.bridge.interfaces.BridgeComponent;
import com.velberel.mu.bridge.interfaces.IBridgeCaller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up the Google Play price of the request's "productId". Replies code 0, success true,
 * "price" (formatted), "currency" and "micros", or code 1, success false and the error "message".
 */
public class Caller_GetInAppPrice extends BridgeComponent implements IBridgeCaller {
    private static final String TAG = "Caller_GetInAppPrice";

    @Override
    public void execute(JSONObject jsonobject) {
        String productId = jsonobject.optString("productId", "");
        GameSDK.getInstance().getInAppProductPrice(productId, new GooglePlayBillingService.ProductPriceListener() {
            @Override
            public void onPriceReceived(String formattedPrice, String currencyCode, long priceAmountMicros) {
                try {
                    jsonobject.put("code", 0);
                    jsonobject.put("success", true);
                    jsonobject.put("price", formattedPrice);
                    jsonobject.put("currency", currencyCode);
                    jsonobject.put("micros", priceAmountMicros);
                    notifyUnity(jsonobject);
                } catch (JSONException e) {
                    Log.e(TAG, "Error creating success response: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                try {
                    jsonobject.put("code", 1);
                    jsonobject.put("success", false);
                    jsonobject.put("message", error);
                    notifyUnity(jsonobject);
                } catch (JSONException e) {
                    Log.e(TAG, "Error creating error response: " + e.getMessage());
                }
            }
        });
    }
}
