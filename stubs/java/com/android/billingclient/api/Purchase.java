// Stand-in for Google Play Billing's Purchase: reads purchaseToken, productId (or productIds),
// orderId, purchaseState (0 purchased, 2 pending) and acknowledged from the purchase JSON.
// Tests make them and hand them to BillingClient.setTestPurchase.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    /** Empty when the JSON has no purchaseToken. */
    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    /** Null when the JSON has no orderId. */
    public String getOrderId() {
        return json.has("orderId") ? json.optString("orderId") : null;
    }

    /** The ids in "productIds", or else the single "productId". */
    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    /** JSON purchaseState 0 gives PURCHASED, 2 gives PENDING, anything else UNSPECIFIED_STATE. */
    public int getPurchaseState() {
        // Play Billing reads JSON purchaseState 4 as PENDING and any other value as PURCHASED;
        // here only 0 and 2 are mapped and every other value gives UNSPECIFIED_STATE.
        switch (json.optInt("purchaseState", -1)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 2:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", false);
    }

    /** Two purchases are equal when their JSON and signature are. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Purchase)) return false;
        Purchase other = (Purchase) o;
        return originalJson.equals(other.originalJson)
                && (signature == null ? other.signature == null : signature.equals(other.signature));
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode();
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    /** Values of getPurchaseState. */
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
