// Stand-in for Google Play Billing's UnfetchedProduct: a requested product Play did not return.
package com.android.billingclient.api;

public final class UnfetchedProduct {
    private final String productId;
    private final String productType;

    UnfetchedProduct(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    @Override
    public String toString() {
        return "UnfetchedProduct{productId='" + productId + "', productType='" + productType + "'}";
    }
}
