// Test hook for the Play Billing stand-in: the only way a test gives the store product details, owned
// purchases or a paid purchase. Empty unless a test fills it, so a normal run sees no prices and buys nothing.
package com.android.billingclient.api;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class BillingStandInStore {

    // Keyed by productType + ":" + productId.
    private static final Map<String, ProductDetails> details = new LinkedHashMap<>();
    // Keyed by productType.
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    // Keyed by productId; each billing flow for that id takes the first.
    private static final Map<String, Deque<Purchase>> queued = new HashMap<>();
    // Every purchase made here, by token, so it can be acknowledged.
    private static final Map<String, Purchase> byToken = new HashMap<>();

    private BillingStandInStore() {
    }

    public static synchronized ProductDetails giveInAppDetails(String productId, long priceAmountMicros,
                                                               String currencyCode) {
        ProductDetails.OneTimePurchaseOfferDetails offer = new ProductDetails.OneTimePurchaseOfferDetails(
                formatPrice(priceAmountMicros, currencyCode), currencyCode, priceAmountMicros);
        ProductDetails productDetails = new ProductDetails(productId, BillingClient.ProductType.INAPP, offer, null);
        details.put(key(BillingClient.ProductType.INAPP, productId), productDetails);
        return productDetails;
    }

    public static synchronized ProductDetails giveSubscriptionDetails(String productId, long priceAmountMicros,
                                                                      String currencyCode) {
        ProductDetails.PricingPhase phase = new ProductDetails.PricingPhase(
                formatPrice(priceAmountMicros, currencyCode), currencyCode, priceAmountMicros);
        ProductDetails.SubscriptionOfferDetails offer = new ProductDetails.SubscriptionOfferDetails(
                "offer-" + UUID.randomUUID(),
                new ProductDetails.PricingPhases(Collections.singletonList(phase)));
        ProductDetails productDetails = new ProductDetails(productId, BillingClient.ProductType.SUBS, null,
                Collections.singletonList(offer));
        details.put(key(BillingClient.ProductType.SUBS, productId), productDetails);
        return productDetails;
    }

    public static synchronized Purchase giveOwnedPurchase(String productType, String productId) {
        Purchase purchase = newPurchase(productId);
        own(productType, purchase);
        return purchase;
    }

    public static synchronized Purchase queuePaidPurchase(String productId) {
        Purchase purchase = newPurchase(productId);
        queued.computeIfAbsent(productId, id -> new ArrayDeque<>()).add(purchase);
        return purchase;
    }

    public static synchronized void reset() {
        details.clear();
        owned.clear();
        queued.clear();
        byToken.clear();
    }

    static synchronized ProductDetails detailsFor(String productType, String productId) {
        return details.get(key(productType, productId));
    }

    static synchronized List<Purchase> ownedOf(String productType) {
        return new ArrayList<>(owned.getOrDefault(productType, Collections.emptyList()));
    }

    static synchronized Purchase takeQueued(String productId) {
        Deque<Purchase> purchases = queued.get(productId);
        return purchases == null ? null : purchases.poll();
    }

    static synchronized void own(String productType, Purchase purchase) {
        owned.computeIfAbsent(productType, type -> new ArrayList<>()).add(purchase);
    }

    static synchronized Purchase purchaseWithToken(String purchaseToken) {
        return byToken.get(purchaseToken);
    }

    private static Purchase newPurchase(String productId) {
        String token = UUID.randomUUID().toString();
        // Purchases from Google Play carry a signature made by the store; this one is plain text
        // built from the token.
        Purchase purchase = new Purchase(productId, token, "stand-in signature for " + token);
        byToken.put(token, purchase);
        return purchase;
    }

    private static String formatPrice(long priceAmountMicros, String currencyCode) {
        // Gives "4.99 EUR" for 4_990_000 micros and EUR; the store's formatted prices follow the
        // user's locale instead.
        return String.format(Locale.ROOT, "%.2f %s", priceAmountMicros / 1_000_000.0, currencyCode);
    }

    private static String key(String productType, String productId) {
        return productType + ":" + productId;
    }
}
