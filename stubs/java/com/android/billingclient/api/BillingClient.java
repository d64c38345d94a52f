// Stand-in for Google Play Billing's BillingClient: there is no Play Store here and nothing is
// paid. Setup always reports OK; Play knows only the products and purchases a test has set
// through the static test hooks (setTestProducts, setTestPurchase, resetTestState), so by
// default no product is found and nothing is bought. Every listener is called on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {
    /** Products a test has set, by id. */
    private static final Map<String, ProductDetails> testProducts = new LinkedHashMap<>();
    /** Purchases a test has set, by each of their product ids. */
    private static final Map<String, Purchase> testPurchases = new LinkedHashMap<>();
    /** Tokens of purchases handed to the app, and of those consumed since. */
    private static final Set<String> deliveredTokens = new HashSet<>();
    private static final Set<String> consumedTokens = new HashSet<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** Test hook: the products Play knows from now on (replaces earlier ones). */
    public static synchronized void setTestProducts(ProductDetails... products) {
        testProducts.clear();
        for (ProductDetails product : products) {
            testProducts.put(product.getProductId(), product);
        }
    }

    /** Test hook: the purchase Play holds for each of its products (replaces earlier ones). */
    public static synchronized void setTestPurchase(Purchase purchase) {
        for (String productId : purchase.getProducts()) {
            testPurchases.put(productId, purchase);
        }
    }

    /** Test hook: forgets all products, purchases, delivered and consumed tokens. */
    public static synchronized void resetTestState() {
        testProducts.clear();
        testPurchases.clear();
        deliveredTokens.clear();
        consumedTokens.clear();
    }

    /**
     * The context is ignored here, while Play Billing binds to the Play Store service through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Reports OK setup to the listener. */
    public void startConnection(BillingClientStateListener listener) {
        BillingResult ok = result(BillingResponseCode.OK, "");
        // onBillingServiceDisconnected is never called here, while Play Billing calls it when its
        // service connection drops.
        post(() -> listener.onBillingSetupFinished(ok));
    }

    /**
     * Does nothing here, while Play Billing closes its service connection and releases its
     * resources.
     */
    public void endConnection() {
    }

    /** Answers OK with the set products among the requested ids; the other ids are unfetched. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                ProductDetails details = testProducts.get(product.getProductId());
                if (details != null && details.getProductType().equals(product.getProductType())) {
                    found.add(details);
                } else {
                    unfetched.add(new UnfetchedProduct(product.getProductId(), product.getProductType()));
                }
            }
        }
        QueryProductDetailsResult queryResult = new QueryProductDetailsResult(found, unfetched);
        BillingResult ok = result(BillingResponseCode.OK, "");
        post(() -> listener.onProductDetailsResponse(ok, queryResult));
    }

    /** Answers OK with the set, not yet consumed purchases of that type (inapp only). */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            // A subs query always gets an empty list here, while Play Billing would list the owned
            // subscriptions.
            if (ProductType.INAPP.equals(params.getProductType())) {
                for (Purchase purchase : new LinkedHashSet<>(testPurchases.values())) {
                    if (!consumedTokens.contains(purchase.getPurchaseToken())) {
                        purchases.add(purchase);
                        deliveredTokens.add(purchase.getPurchaseToken());
                    }
                }
            }
        }
        BillingResult ok = result(BillingResponseCode.OK, "");
        post(() -> listener.onQueryPurchasesResponse(ok, purchases));
    }

    /**
     * Delivers to the PurchasesUpdatedListener OK with the set, not yet consumed purchase for the
     * product, or USER_CANCELED with no purchase. Returns OK: the flow was shown.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = testPurchases.get(productId);
            if (purchase != null && consumedTokens.contains(purchase.getPurchaseToken())) {
                purchase = null;
            }
            if (purchase != null) {
                deliveredTokens.add(purchase.getPurchaseToken());
            }
        }
        BillingResult update = (purchase != null)
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.USER_CANCELED, "User canceled the purchase");
        List<Purchase> purchases = (purchase != null) ? Collections.singletonList(purchase) : null;
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(update, purchases));
        return result(BillingResponseCode.OK, "");
    }

    /** OK for a delivered token not consumed yet (it is then consumed), else ITEM_NOT_OWNED. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        boolean consumed;
        synchronized (BillingClient.class) {
            consumed = deliveredTokens.contains(token) && consumedTokens.add(token);
        }
        BillingResult answer = consumed
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Purchase token not owned or already consumed");
        post(() -> listener.onConsumeResponse(answer, token));
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The params are ignored here, while Play Billing uses them to let purchases be pending.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Does nothing here, while in Play Billing the client reconnects by itself after the
         * service drops.
         */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        /**
         * No listener is required here, while Play Billing's build throws IllegalArgumentException
         * when none was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Product types. */
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    /** Response codes of BillingResult. */
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {
        }
    }
}
