/*
 * Handles a charge request from Unity. It checks that the role, server and product ids and a
 * stored access token are present, sets the SDK role info, then shows a purchase confirmation
 * dialog on the UI thread. Confirming starts a PayGameAPI request whose listener reports the
 * result, and cancelling reports code -1. Each outcome is written into the JSONObject that Unity
 * sent and returned with notifyUnity, so the reply echoes the request fields plus the result.
 * Payment success and failure also show an alert, and error code 201 offers a top-up flow instead.
 */
package com.velberel.mu.bridge;

import android.util.Log;

import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.R;
import com.IxmeRex.sdk_android.apis.PayGameAPI;
import com.IxmeRex.sdk_android.apis.listener.PaymentResponseListener;
import com.IxmeRex.sdk_android.dialogs.OkamiAlertDialog;
import com.IxmeRex.sdk_android.dialogs.PurchaseConfirmDialog;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.velberel.mu.bridge.interfaces.BridgeComponent;
import com.velberel.mu.bridge.interfaces.IBridgeCaller;

import org.json.JSONException;
import org.json.JSONObject;

public class Caller_RequestCharge extends BridgeComponent implements IBridgeCaller {
    private static final String TAG = "Caller_RequestCharge";
    
    @Override
    public void execute(JSONObject jsonobject) {
        Log.d(TAG, "Received JSON from Unity: " + jsonobject.toString());
        
        try {
            // Extract required fields at the top
            String roleID = jsonobject.optString("roleId", "");
            String serverId = jsonobject.optString("serverId", "");
            String productID = jsonobject.optString("productId", "");
            
            // Validate required fields early
            if (roleID.isEmpty() || serverId.isEmpty() || productID.isEmpty()) {
                String errorMsg = "Missing required fields: roleId=" + roleID + 
                                ", serverId=" + serverId + ", productId=" + productID;
                Log.e(TAG, errorMsg);
                // Early failures reply with code 1 and put the reason under "error" rather than
                // "message", with no "success" field.
                jsonobject.put("code", 1);
                jsonobject.put("error", errorMsg);
                notifyUnity(jsonobject);
                return;
            }
            
            // Check for access token
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            String accessToken = databaseHelper.getAccessToken();
            // An empty token stops the request before the SDK role info is set or any dialog is
            // shown.
            if (accessToken.isEmpty()) {
                Log.e(TAG, "Access token is empty, cannot process payment");
                jsonobject.put("code", 1);
                jsonobject.put("error", "Access token is empty, cannot process payment");
                notifyUnity(jsonobject);
                return;
            }
            
            // Set role info for SDK
            GameSDK.getInstance().setRoleInfo(serverId, roleID);
            
            // Show purchase confirmation dialog before payment
            showPurchaseConfirmDialog(roleID, serverId, productID, jsonobject);
            
        } catch (Exception e) {
            Log.e(TAG, "Error in execute(): " + e.getMessage());
            e.printStackTrace();
            // Any exception during the checks, including a failed JSON write, is reported with
            // code 1 and "Error: " followed by the exception message.
            notifyError(jsonobject, 1, "Error: " + e.getMessage());
        }
    }
    
    /**
     * Show purchase confirmation dialog before processing payment
     */
    private void showPurchaseConfirmDialog(String roleID, String serverId, String productID, JSONObject jsonobject) {
        // The lambda captures the ids and the request object, so the eventual reply still goes
        // into the object that Unity sent.
        getActivity().runOnUiThread(() -> {
            new PurchaseConfirmDialog(
                getActivity(),
                serverId,
                roleID,
                new PurchaseConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Log.d(TAG, "User confirmed purchase");
                        processPayGamePurchase(roleID, serverId, productID, jsonobject);
                    }
                    
                    @Override
                    public void onCancel() {
                        Log.d(TAG, "User cancelled purchase");
                        // Cancel replies with code -1, which differs from code 1 for validation
                        // failures and code 0 for success.
                        notifyError(jsonobject, -1, "User cancelled");
                    }
                }
            ).show();
        });
    }
    
    /**
     * Process payment through PayGameAPI
     */
    private void processPayGamePurchase(String roleID, String serverId, String productID, JSONObject jsonobject) {
        Log.d(TAG, ">>> PayGameAPI payment: " + productID);
        
        PayGameAPI api = new PayGameAPI(getActivity(), roleID, serverId, productID);
        api.setListener(new PaymentResponseListener() {
            @Override
            public void onSuccess(String message) {
                Log.d(TAG, "Payment successful: " + message);
                try {
                    // A success reply carries code 0, the SDK message and success true. The
                    // success alert is shown even if writing the reply fails.
                    jsonobject.put("code", 0);
                    jsonobject.put("message", message);
                    jsonobject.put("success", true);
                    notifyUnity(jsonobject);
                } catch (JSONException e) {
                    Log.e(TAG, "Error creating success response: " + e.getMessage());
                }
                
                // Show success dialog
                getActivity().runOnUiThread(() -> 
                    new OkamiAlertDialog(getActivity())
                        .title(R.string.PAYMENT_SUCCESS_TITLE)
                        .message(R.string.PAYMENT_SUCCESS_MESSAGE)
                        .cancellable(false)
                        .positive(android.R.string.ok, null)
                        .show()
                );
            }
            
            @Override
            public void onError(String message, int code) {
                Log.e(TAG, "Payment failed - Code: " + code + ", Message: " + message);
                // Unity gets the SDK's failure code before any dialog is shown, whatever the code
                // is.
                notifyError(jsonobject, code, message);
                
                // Show out of balance dialog with top-up option
                if (code == 201) {
                    getActivity().runOnUiThread(() -> 
                        new OkamiAlertDialog(getActivity())
                            .title(R.string.PAYMENT_OUT_OF_BALANCE_TITLE)
                            .message(R.string.PAYMENT_OUT_OF_BALANCE_MESSAGE)
                            .positive(R.string.PAYMENT_TOPUP_NOW, () -> {
                                GameSDK.getInstance().startTopUpFlow(getActivity(), serverId, roleID);
                            })
                            .negative(R.string.CANCEL, null)
                            .show()
                    );
                } else {
                    // Show failure dialog for other errors
                    String displayMessage = (message != null && !message.isEmpty()) 
                        ? message 
                        : getActivity().getString(R.string.PAYMENT_FAIL_MESSAGE);
                    getActivity().runOnUiThread(() -> 
                        new OkamiAlertDialog(getActivity())
                            .title(R.string.PAYMENT_FAIL_TITLE)
                            .message(displayMessage)
                            .cancellable(false)
                            .positive(android.R.string.ok, null)
                            .show()
                    );
                }
            }
        });
        api.Request();
    }
    
    
    /**
     * Helper method to create and notify error response
     */
    private void notifyError(JSONObject jsonobject, int code, String message) {
        try {
            // Overwrites any existing code, message and success fields on the request object. If a
            // JSON write fails here, the error is only logged and Unity gets no reply.
            jsonobject.put("code", code);
            jsonobject.put("message", message);
            jsonobject.put("success", false);
            Log.d(TAG, "Notifying Unity: " + jsonobject.toString());
            notifyUnity(jsonobject);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating error response: " + e.getMessage());
        }
    }
}
