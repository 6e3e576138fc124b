// Stand-in for Play Billing's ProductDetails: the product a product query found, by id and type.
package com.android.billingclient.api;

public final class ProductDetails {

    final String productId;
    final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    @Override
    public String toString() {
        return "ProductDetails(" + productId + ", " + productType + ")";
    }
}
