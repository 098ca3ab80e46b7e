// Stand-in for the Play Billing library: one purchase of one product. Only BillingStandInStore makes them,
// each with a fresh token; the signature is a plain text, not a real signature.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    // The library's value for a purchase that is paid for.
    private static final int PURCHASE_STATE_PURCHASED = 1;

    private final String productId;
    private final String purchaseToken;
    private final String signature;
    private volatile boolean acknowledged;

    Purchase(String productId, String purchaseToken, String signature) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getSkus() {
        return Collections.singletonList(productId);
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", productId);
            json.put("purchaseToken", purchaseToken);
            json.put("purchaseState", PURCHASE_STATE_PURCHASED);
            json.put("acknowledged", acknowledged);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }
}
