// Stand-in for the Play Billing library: a billing client that answers unpaid. It sees only what a test
// gave BillingStandInStore, so a normal run finds no product details, owns nothing, and every billing flow
// ends cancelled. Every callback is posted to the main looper, as the real library's are.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here; the library's client uses it to reach the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; in the library it opts the client in to pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always succeeds, with ready set before the callback runs; the library's connection can fail
     * or later disconnect.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(ok()));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails productDetails = BillingStandInStore.detailsFor(product.productType, product.productId);
            if (productDetails != null) {
                found.add(productDetails);
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(ok(), found));
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        List<Purchase> purchases = BillingStandInStore.ownedOf(productType);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(ok(), purchases));
    }

    // The flow ends without payment unless a test queued a paid purchase for the product; a paid purchase
    // is then owned, like one bought in the store.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only the first product is read and the activity goes unused. OK is returned even when
        // the flow then reports a cancel, whereas the library opens Play's purchase screen.
        ProductDetails productDetails = params.productDetailsParamsList.get(0).productDetails;
        Purchase purchase = BillingStandInStore.takeQueued(productDetails.getProductId());
        if (purchase == null) {
            post(new BillingResult(BillingResponseCode.USER_CANCELED, "Billing flow ended without payment"), null);
        } else {
            BillingStandInStore.own(productDetails.productType, purchase);
            post(ok(), Collections.singletonList(purchase));
        }
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = BillingStandInStore.purchaseWithToken(params.purchaseToken);
        BillingResult result;
        if (purchase == null) {
            result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Unknown purchase token");
        } else {
            purchase.acknowledge();
            result = ok();
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private void post(BillingResult result, List<Purchase> purchases) {
        if (purchasesUpdatedListener != null) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
        }
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }
}
