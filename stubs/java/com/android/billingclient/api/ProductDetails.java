// Stand-in for Google Play Billing's ProductDetails: a one-time product with its price. Tests
// make them and hand them to BillingClient.setTestProducts.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails offer;

    /** A one-time (inapp) product; priceAmountMicros is the price in millionths of the unit. */
    public ProductDetails(String productId, String formattedPrice, String currencyCode, long priceAmountMicros) {
        this.productId = productId;
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice, currencyCode, priceAmountMicros);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        // Always inapp here, so getOneTimePurchaseOfferDetails is never null; Play Billing reads
        // the type from the product data and gives null offer details for subscriptions.
        return BillingClient.ProductType.INAPP;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId='" + productId + "', productType='" + getProductType()
                + "', price='" + offer.getFormattedPrice() + "'}";
    }

    /** The price of a one-time product. */
    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final String priceCurrencyCode;
        private final long priceAmountMicros;

        OneTimePurchaseOfferDetails(String formattedPrice, String priceCurrencyCode, long priceAmountMicros) {
            this.formattedPrice = formattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
            this.priceAmountMicros = priceAmountMicros;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }
    }
}
