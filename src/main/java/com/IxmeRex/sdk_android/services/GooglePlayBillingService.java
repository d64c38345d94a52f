/*
 * Runs one-time in-app purchases through the Play Billing client, and opens a web payment page
 * instead when the app was not installed by the Play Store or billing reports most kinds of
 * failure. A payment call stores the product, server, role and username in fields, then connects,
 * looks up the product, asks the backend to create an order, keeps the returned verifyOrderId and
 * launches the Play purchase dialog. Results arrive in the PurchasesUpdatedListener given to the
 * client; a purchased, unacknowledged item is consumed and then reported to the backend using the
 * same stored fields. processingTokens stops one purchase token from being handled twice at once.
 * The price lookups share the same client, and onResume re-checks owned purchases.
 */
package com.IxmeRex.sdk_android.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.IxmeRex.sdk_android.AuthCallback;
import com.IxmeRex.sdk_android.apis.InAppPayCreateAPI;
import com.IxmeRex.sdk_android.apis.InAppPaySuccessAPI;
import com.IxmeRex.sdk_android.apis.QuickLoginAPI;
import com.IxmeRex.sdk_android.apis.listener.PaymentInitResponseListener;
import com.IxmeRex.sdk_android.apis.listener.PaymentResponseListener;
import com.IxmeRex.sdk_android.apis.listener.PaymentSuccessResponseListener;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.helpers.Utilities;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GooglePlayBillingService {
    private final String TAG;
    private final Context _context;
    private final AuthCallback authCallback;
    private BillingClient playStoreBillingClient;
    /**
     * Purchase tokens currently between verifyPurchase and releaseToken. Access is synchronized on
     * the set itself because the same purchase can arrive from both the purchase listener and the
     * onResume query.
     */
    private final Set<String> processingTokens = new HashSet<>();

    public interface AllPricesListener {
        void onPricesReceived(Map<String, String> prices);
        void onError(String error);
    }

    /**
     * priceAmountMicros is the price in millionths of the currency unit, so 1990000 means 1.99.
     */
    public interface ProductPriceListener {
        void onPriceReceived(String formattedPrice, String currencyCode, long priceAmountMicros);
        void onError(String error);
    }
    /**
     * Written by the order-creation callback in onStartPurchased and read in
     * disburseConsumableEntitlements. Like productId, serverId, roleId and username, it holds one
     * payment at a time, so a new payment call overwrites the values for an earlier one that has
     * not yet been reported.
     */
    private int verifyOrderId;
    /**
     * Listener for the current payment only. It is null after the four-argument payment overload,
     * and then only authCallback receives results.
     */
    private PaymentResponseListener paymentResponseListener;
    private String serverId;
    private String productId;
    private String roleId;
    private String username;

    /**
     * Fetches the shared auth callback once and builds the billing client. The client is not
     * connected here; each operation calls startConnection itself.
     */
    public GooglePlayBillingService(Context context) {
        this.TAG = this.getClass().getSimpleName();
        _context = context;
        authCallback = AccountListenerService.getInstance().getAuthListener();
        startDataSourceConnections();
    }

    /**
     * Resets all per-payment fields, including clearing a listener left from an earlier call,
     * before choosing between web payment and Play billing.
     */
    public void payment(@NonNull String productId, @NonNull String server, @NonNull String role, @NonNull String username) {
        this.productId = productId;
        this.serverId = server;
        this.roleId = role;
        this.username = username;
        this.paymentResponseListener = null;
        if (!isInstalledFromPlayStore()) {
            fallbackToWebPayment();
            return;
        }
        connectToPlayBillingService();
    }

    /**
     * Same flow as the overload above, except that results also reach the given listener.
     */
    public void payment(@NonNull String productId, @NonNull String server, @NonNull String role,
                        @NonNull String username, @NonNull PaymentResponseListener listener) {
        this.productId = productId;
        this.serverId = server;
        this.roleId = role;
        this.username = username;
        this.paymentResponseListener = listener;

        if (!isInstalledFromPlayStore()) {
            fallbackToWebPayment();
            return;
        }
        connectToPlayBillingService();
    }

    /**
     * A sideloaded build or one from another store reports a different installer name or null, so
     * it gets false. Any exception from the package manager is treated the same way and leads to
     * web payment.
     */
    private boolean isInstalledFromPlayStore() {
        try {
            PackageManager pm = _context.getPackageManager();
            String installerPackage = pm.getInstallerPackageName(_context.getPackageName());
            return "com.android.vending".equals(installerPackage);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Makes sure a client exists, then connects and queries the single product once setup
     * succeeds. A setup failure or a disconnect goes to listener.onError and not to the web
     * fallback.
     */
    public void getProductPrice(@NonNull String productId, @NonNull ProductPriceListener listener) {
        if (playStoreBillingClient == null) {
            startDataSourceConnections();
        }

        playStoreBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    queryProductPrice(productId, listener);
                } else {
                    if (listener != null) {
                        listener.onError("Billing setup failed: " + billingResult.getDebugMessage());
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (listener != null) {
                    listener.onError("Billing service disconnected");
                }
            }
        });
    }

    /**
     * Same connect-then-query pattern as getProductPrice, but for several ids, returning a map of
     * formatted prices.
     */
    public void getAllProductPrices(@NonNull String[] productIds, @NonNull AllPricesListener listener) {
        if (playStoreBillingClient == null) {
            startDataSourceConnections();
        }

        playStoreBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    queryAllProductPrices(productIds, listener);
                } else {
                    if (listener != null) {
                        listener.onError("Billing setup failed: " + billingResult.getDebugMessage());
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (listener != null) {
                    listener.onError("Billing service disconnected");
                }
            }
        });
    }

    /**
     * Builds one INAPP entry per id. On success, ids that Play did not return and products without
     * one-time offer details are just left out of the map. For example, asking for ids a and b
     * when only a is known gives a map holding only a, and not an error.
     */
    private void queryAllProductPrices(String[] productIds, @NonNull AllPricesListener listener) {
        ImmutableList.Builder<QueryProductDetailsParams.Product> productsBuilder = ImmutableList.builder();

        for (String productId : productIds) {
            productsBuilder.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productsBuilder.build())
                .build();

        playStoreBillingClient.queryProductDetailsAsync(queryParams,
                (billingResult, queryProductDetailsResult) -> {
                    if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                        if (listener != null) {
                            listener.onError("Failed to query products: " + billingResult.getDebugMessage());
                        }
                        return;
                    }

                    Map<String, String> prices = new HashMap<>();

                    // A duplicate id in the input maps to the same key, so it appears once in the
                    // result.
                    for (ProductDetails productDetails : queryProductDetailsResult.getProductDetailsList()) {
                        if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                            String productId = productDetails.getProductId();
                            String formattedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                            prices.put(productId, formattedPrice);
                        }
                    }

                    if (listener != null) {
                        listener.onPricesReceived(prices);
                    }
                }
        );
    }

    /**
     * Uses only the first product details returned and reads its one-time offer for the formatted
     * price, the currency code and the micros amount.
     */
    private void queryProductPrice(String productId, @NonNull ProductPriceListener listener) {
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        );

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        playStoreBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, queryProductDetailsResult) -> {
                    // An OK response with an empty list also takes the failure branch. In that
                    // case the debug message can carry no useful text.
                    if (billingResult.getResponseCode() == BillingResponseCode.OK
                            && !queryProductDetailsResult.getProductDetailsList().isEmpty()) {

                        ProductDetails productDetails = queryProductDetailsResult.getProductDetailsList().get(0);

                        if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                            String price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                            String currencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                            long priceAmountMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();

                            Log.d(TAG, "Product price: " + price + " (" + currencyCode + ")");

                            if (listener != null) {
                                listener.onPriceReceived(price, currencyCode, priceAmountMicros);
                            }
                        } else {
                            if (listener != null) {
                                listener.onError("Product has no price details");
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onError("Failed to query product: " + billingResult.getDebugMessage());
                        }
                    }
                }
        );
    }

    /**
     * Replaces playStoreBillingClient with a fresh client that is not yet connected. Turning on
     * pending one-time purchases lets the listener receive PENDING purchases. Auto service
     * reconnection asks the library to restore a dropped connection by itself.
     */
    public void startDataSourceConnections() {
        Log.d(TAG, "startDataSourceConnections");
        PurchasesUpdatedListener purchasesUpdatedListener = initPurchasesUpdatedListener();
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
        playStoreBillingClient = BillingClient.newBuilder(_context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(pendingPurchasesParams)
                .enableAutoServiceReconnection().build();
    }

    /**
     * Only purchases that are PURCHASED and not yet acknowledged are verified here; PENDING ones
     * are skipped and get picked up by onResume once they complete. USER_CANCELED and
     * ITEM_ALREADY_OWNED are reported as failures, while codes without their own case open the web
     * payment page.
     */
    private PurchasesUpdatedListener initPurchasesUpdatedListener() {
        return (billingResult, purchases) -> {
            final int responseCode = billingResult.getResponseCode();
            final String debugMessage = billingResult.getDebugMessage();
            Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
            switch (responseCode) {
                case BillingResponseCode.OK:
                    if (purchases == null) {
                        Log.d(TAG, "onPurchasesUpdated: null purchase list");
                        handleOnPaymentFail("Purchase list is mull");
                    } else {
                        // Iterating over a set copy means equal Purchase entries in the list are
                        // processed only once.
                        for (Purchase purchase : new HashSet<>(purchases)) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                                verifyPurchase(purchase);
                            }
                        }
                    }
                    break;

                case BillingResponseCode.USER_CANCELED:
                    Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                    handleOnPaymentFail("User canceled the purchase");
                    break;

                case BillingResponseCode.ITEM_ALREADY_OWNED:
                    Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                    handleOnPaymentFail("The user already owns this item");
                    break;

                case BillingResponseCode.SERVICE_DISCONNECTED:
                    // Reconnecting runs the whole purchase setup again for the stored productId,
                    // including a new backend order.
                    connectToPlayBillingService();
                    break;
                default:
                    Log.w(TAG, "onPurchasesUpdated fallback to web, code=" + responseCode);
                    fallbackToWebPayment();
                    break;
            }
        };
    }

    /**
     * Starts with the connection and ends in getProductDetails for the stored productId; a failed
     * setup opens the web payment page. A disconnect is only logged because the client reconnects
     * on its own.
     */
    private void connectToPlayBillingService() {
        Log.d(TAG, "connectToPlayBillingService");
        playStoreBillingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                              Log.d(TAG, "onBillingSetupFinished: " + billingResult.getDebugMessage());
                            fallbackToWebPayment();
                            return;
                        }
                        Log.d(TAG, "onBillingSetupFinished successfully");
                        getProductDetails(productId);
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        Log.d(TAG, "onBillingServiceDisconnected");
                    }
                });
    }

    /**
     * Maps the query result to the next step. A found product goes on to order creation. An empty
     * list is reported as a failure, without the web fallback. Network, billing, availability and
     * configuration errors open the web payment page.
     */
    private void getProductDetails(String productSku) {
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder().setProductId(productSku)
                        .setProductType(BillingClient.ProductType.INAPP).build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        playStoreBillingClient.queryProductDetailsAsync(
                params,
                (billingResult, productDetailsResult) -> {
                    Log.d(TAG, "querySkuDetailsAsync ResponseCode " + billingResult.getResponseCode());
                    final int responseCode = billingResult.getResponseCode();
                    final String debugMessage = billingResult.getDebugMessage();
                    switch (responseCode) {
                        case BillingResponseCode.OK:
                            // An OK result can still return nothing for an id unknown to Play; the
                            // unfetched list is logged to help tell these cases apart.
                            if (productDetailsResult.getProductDetailsList().isEmpty()) {
                                Log.e(TAG, "Product not found on Play: " + productSku
                                		 + " unfetched=" + productDetailsResult.getUnfetchedProductList());
                                handleOnPaymentFail("Product not found: " + productSku);
                            } else {
                                Log.d(TAG, "Sku" + productDetailsResult.getProductDetailsList().get(0));
                                onStartPurchased(productDetailsResult.getProductDetailsList().get(0));
                            }
                            break;
                        case BillingResponseCode.USER_CANCELED:
                            Log.i(TAG, "onSkuDetailsResponse: user canceled");
                            handleOnPaymentFail("User canceled the purchase");
                            break;
                        case BillingResponseCode.SERVICE_UNAVAILABLE: //Network connection is down
                        case BillingResponseCode.SERVICE_DISCONNECTED:
                        case BillingResponseCode.BILLING_UNAVAILABLE: //Billing API version is not supported for the type requested
                        case BillingResponseCode.ITEM_UNAVAILABLE: //Requested product is not available for purchase
                        case BillingResponseCode.DEVELOPER_ERROR:
                        case BillingResponseCode.ERROR:
                            Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                            fallbackToWebPayment();
                            break;
                        default:
                            Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                            fallbackToWebPayment();
                            break;
                    }
                });
    }

    /**
     * The token is added under the lock, and the add returning false means another path is already
     * handling this purchase, so the second call stops. The token stays in the set until
     * releaseToken runs after a consume failure or the backend's answer.
     */
    private void verifyPurchase(Purchase purchase) {
        Log.d(TAG + "Purchase", purchase.toString());
        synchronized (processingTokens) {
            if (!processingTokens.add(purchase.getPurchaseToken())) {
                Log.d(TAG, "verifyPurchase: purchase dang xu ly, bo qua lan goi trung");
                return;
            }
        }
        handleConsumablePurchasesAsync(purchase);
    }

    /**
     * Consuming lets the same product be bought again, and the backend report happens only after
     * consumption succeeds. If consuming fails, the token is released so that a later onResume
     * query can retry the purchase.
     */
    private void handleConsumablePurchasesAsync(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        playStoreBillingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
            if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                Log.w(TAG, "Payment Fail: " + billingResult.getDebugMessage());
                releaseToken(purchase);
            } else {
                disburseConsumableEntitlements(purchase);
            }
        });
    }

    /**
     * Reports the consumed purchase with the verifyOrderId from order creation and the stored
     * payment fields. Both outcomes release the token. Success reaches authCallback and the
     * optional listener; an error goes through handleOnPaymentFail.
     */
    private void disburseConsumableEntitlements(Purchase purchase) {
        InAppPaySuccessAPI paySuccessAPI = new InAppPaySuccessAPI(
            _context,
            verifyOrderId,
            productId,
            purchase,
            username,
            roleId,
            serverId);
        paySuccessAPI.setListener(new PaymentSuccessResponseListener() {
            @Override
            public void onSuccess(String message) {
                if (null != authCallback) authCallback.onPaymentCompleted(message);
                if (paymentResponseListener != null)paymentResponseListener.onSuccess(message);
                releaseToken(purchase);
            }

            @Override
            public void onError(String error) {
                handleOnPaymentFail(error);
                releaseToken(purchase);
            }
        });
        paySuccessAPI.Request();
    }

    private void releaseToken(Purchase purchase) {
        synchronized (processingTokens) {
            processingTokens.remove(purchase.getPurchaseToken());
        }
    }

    /**
     * The backend order is created before any Play UI appears. If it fails, the failure is
     * reported and no purchase dialog opens. If it succeeds, verifyOrderId is stored for the later
     * success report, the order id goes to authCallback.onPaymentInit, and the dialog is launched.
     */
    private void onStartPurchased(ProductDetails productDetail) {
        InAppPayCreateAPI inAppPayCreateAPI = new InAppPayCreateAPI(_context, productId, roleId, serverId, username);
        inAppPayCreateAPI.setListener(new PaymentInitResponseListener() {
            @Override
            public void onSuccess(int verifyOrderId, String orderId) {
                GooglePlayBillingService.this.verifyOrderId = verifyOrderId;
                if (null != authCallback) authCallback.onPaymentInit(orderId);
                launchBillingFlow(productDetail);
            }

            @Override
            public void onError(String error) {
                handleOnPaymentFail(error);
            }
        });
        inAppPayCreateAPI.Request();
    }

    /**
     * Every failure sent through here reaches the optional listener with error code 1.
     */
    private void handleOnPaymentFail(String error) {
        if (authCallback != null)
            authCallback.onPaymentFail(error);
        if (paymentResponseListener != null)
            paymentResponseListener.onError(error, 1);
    }

    /**
     * Opens the URL built by QuickLoginAPI in a viewing activity. No success callback is sent
     * here; only a failure to build or start the intent reaches the payment-failure callbacks.
     */
    private void fallbackToWebPayment() {
        Log.d(TAG, "Google billing unavailable, falling back to web payment");
        try {
            String webPaymentUrl = new QuickLoginAPI(this._context).getFullUrl();
            
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webPaymentUrl));
            // Needed because _context may be a non-Activity context, and starting an activity from
            // one requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "fallbackToWebPayment error: " + e.getMessage());
            handleOnPaymentFail("Cannot open web payment");
        }
    }

    private void launchBillingFlow(ProductDetails productDetails) {
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );
        var userId = DatabaseHelper.getInstance().getUserId();
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(String.valueOf(userId))
                .build();
        var activity = Utilities.getActivity(_context);
        playStoreBillingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * Ends the connection and drops the client. After this, onResume returns early, and the price
     * methods build a new client before connecting.
     */
    void endDataSourceConnections() {
        if (playStoreBillingClient == null) return;
        playStoreBillingClient.endConnection();
        playStoreBillingClient = null;
        Log.d(TAG, "startDataSourceConnections");
    }

    public void onDestroy() {
        endDataSourceConnections();
    }

    /**
     * Recovers purchases that finished while the app was away or that were pending earlier: every
     * owned INAPP purchase that is PURCHASED and not acknowledged is sent to verifyPurchase.
     * Consumed purchases are no longer returned as owned, so purchases already completed here are
     * not processed again.
     */
    public void onResume() {
        if (playStoreBillingClient == null) return;
        playStoreBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> {
                    Log.d(TAG, "queryPurchasesAsync InAPP results: " + purchases.size());
                    for (Purchase purchase : new HashSet<>(purchases)) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            if (!purchase.isAcknowledged()){
                                verifyPurchase(purchase);
                            }
                        }
                    }
                });
    }

}
