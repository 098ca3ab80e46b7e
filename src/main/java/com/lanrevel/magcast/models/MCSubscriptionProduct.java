/*
 * Adds to MCBaseProduct what a store subscription needs: the JSON name, number and free flag, the
 * store product type, the server url for recording a purchase, and the handling of a purchase's
 * outcome. A completed purchase marks the shared magazine as subscribed and then announces the
 * product's change, keyed by product id. A failed purchase only clears the purchasing flag and
 * announces the change.
 */
package com.lanrevel.magcast.models;

import android.content.Context;
import android.content.Intent;

import com.lanrevel.magcast.constants.Constants;
import com.lanrevel.magcast.helpers.MCPublisher;

import org.json.JSONObject;

public class MCSubscriptionProduct extends MCBaseProduct {
    private String name;
    private int magsubNo;
    private boolean free;
    /**
     * Set only through setPrice: true once a non-empty price arrives, false until then.
     */
    private boolean hasPrice;

    public MCSubscriptionProduct(JSONObject json, Context context) {
        super(json, context);
        this.name = json.optString("name");
        this.magsubNo = json.optInt("magsubNo");
        this.free = json.optBoolean("isFree");
    }

    @Override
    public String getName() {
        return name;
    }

    public int getMagsubNo() {
        return magsubNo;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isHasPrice() {
        return hasPrice;
    }

    @Override
    public void setPrice(String price) {
        super.setPrice(price);
        // Example: null or "" leaves false, "1,99" sets true; the base setter runs first in every
        // case.
        this.hasPrice = price != null && price.length() > 0;
    }

    @Override
    public String getProductType() {
        return "subs";
    }

    @Override
    public String savePlayStorePurchaseUrl() {
        return Constants.SERVER_SUBSCRIPTION_URL + "/android_purchase";
    }

    @Override
    public void succesfullPurchase() {
        purchasing = false;
        // The magazine is marked subscribed before the product broadcast, so a receiver of either
        // notice already reads status 1.
        MCPublisher.sharedPublisher(context).getMagazine().setSubscriptionStatus(1);
        sendProductDidUpdateNotification();
    }

    @Override
    public void failedToPurchase() {
        purchasing = false;
        sendProductDidUpdateNotification();
    }

    @Override
    public void sendProductDidUpdateNotification() {
        Intent intent = new Intent(MCProduct.PRODUCT_STATUS_UPDATED);
        // Receivers tell which product changed from this extra.
        intent.putExtra("productId", getProductId());
        broadCastManager.sendBroadcast(intent);
    }
}
