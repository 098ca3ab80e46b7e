/*
 * Holds one magazine's settings as read from a JSON object and tracks the reader's subscription
 * status. Each field is read once with opt lookups, so a missing key yields an empty string, false
 * or 0 rather than an exception. Only the status can change after construction, and changing it
 * through setSubscriptionStatus sends a local broadcast that screens can listen for.
 */
package com.lanrevel.magcast.models;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class MCMagazine {
    /**
     * Action of the local broadcast sent when the status changes; receivers must register for this
     * exact string.
     */
    private static final String SUBSCRIPTION_STATUS_UPDATED = "subscriptionStatusDidUpdate";

    /**
     * Needed only to reach LocalBroadcastManager when the status changes.
     */
    private Context context;
    private String name;
    private String teaser;
    private boolean bonus;
    private boolean doExternalIntegration;
    private boolean doPrivateSubscription;
    // 1: subscribed
    private int subscriptionStatus;

    public MCMagazine(JSONObject json, Context context) {
        this.context = context;
        this.name = json.optString("name");
        this.teaser = json.optString("teaser");
        this.bonus = json.optBoolean("isBonus");
        this.doExternalIntegration = json.optBoolean("doExternalIntegration");
        this.doPrivateSubscription = json.optBoolean("doPrivateSubscription");
        this.subscriptionStatus = json.optInt("subscriptionStatus");
    }

    public String getName() {
        return name;
    }

    public String getTeaser() {
        return teaser;
    }

    public boolean isBonus() {
        return bonus;
    }

    public boolean isDoExternalIntegration() {
        return doExternalIntegration;
    }

    public boolean isDoPrivateSubscription() {
        return doPrivateSubscription;
    }

    public int getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus(int subscriptionStatus) {
        // An equal value sends nothing, so setting 1 twice broadcasts once; the intent carries no
        // extras, and receivers read the new value through getSubscriptionStatus.
        if (this.subscriptionStatus != subscriptionStatus) {
            this.subscriptionStatus = subscriptionStatus;
            Intent intent = new Intent(SUBSCRIPTION_STATUS_UPDATED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
