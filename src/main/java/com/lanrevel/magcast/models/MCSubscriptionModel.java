/*
 * Pairs a store product id with its purchase token; SubscriptionRepo stores and reads these pairs
 * as rows, and a pair never changes after construction.
 */
package com.lanrevel.magcast.models;

public class MCSubscriptionModel {
    private String productId;
    private String purchaseToken;

    public MCSubscriptionModel(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
