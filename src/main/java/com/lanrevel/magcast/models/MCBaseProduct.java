/*
 * Base of the products sold through Play billing. It holds the productId from the server JSON and
 * the store data filled in later by setters. purchase marks the product as purchasing and sends
 * the update broadcast before handing it to the billing helper. The helper call depends on the
 * product type, and subclasses supply the name, type, broadcast, purchase callbacks and save URL.
 */
package com.lanrevel.magcast.models;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;
import com.lanrevel.magcast.helpers.PlayStoreBillingHelper;

import org.json.JSONObject;

public abstract class MCBaseProduct {
    protected String productId;
    protected boolean purchasing;
    protected Context context;
    protected LocalBroadcastManager broadCastManager;

    // Store data, set once the store answered
    private String price = "";
    private String rawPrice;
    private String currencyCode;
    private SkuDetails skuDetails;
    private ProductDetails productDetails;

    public MCBaseProduct(JSONObject json, Context context) {
        this.context = context;
        // Taken once from the context given here and kept for the subclasses' broadcasts.
        this.broadCastManager = LocalBroadcastManager.getInstance(context);
        // A JSON object without productId gives "", not null.
        this.productId = json.optString("productId", "");
    }

    public String getProductId() {
        return productId;
    }

    public abstract String getName();

    // The store price, "" until the store gave one
    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getRawPrice() {
        return rawPrice;
    }

    public void setRawPrice(String rawPrice) {
        this.rawPrice = rawPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    public boolean isPurchasing() {
        return purchasing;
    }

    public Context getContext() {
        return context;
    }

    // Purchase
    public void purchase(PlayStoreBillingHelper helper) {
        // Set and broadcast before the helper is called, so the UI can show the purchase as under
        // way right away.
        purchasing = true;
        sendProductDidUpdateNotification();

        // Only INAPP goes to purchaseProduct; any other type goes to purchaseSubscription.
        // getProductType must not return null here.
        if (getProductType().equals(BillingClient.ProductType.INAPP)) {
            helper.purchaseProduct(this);
        }
        else {
            helper.purchaseSubscription(this);
        }
    }

    public abstract void succesfullPurchase();

    public abstract void failedToPurchase();

    public abstract String savePlayStorePurchaseUrl();

    public abstract String getProductType();

    public abstract void sendProductDidUpdateNotification();
}
