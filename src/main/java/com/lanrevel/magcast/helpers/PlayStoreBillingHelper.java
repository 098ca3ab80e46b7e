/*
 * Connects the app to Google Play Billing and keeps the publisher's product models in step with
 * it: it loads store prices into them, launches purchase flows, records and acknowledges new
 * purchases, posts them to a server and restores owned purchases. setContext must run first,
 * because it ends any old connection, builds the BillingClient and the SubscriptionRepo, and
 * starts a connection. A product query that arrives before then is deferred through
 * delayedLoadFromPlayStore and replayed once setup succeeds. Purchase results flow from
 * purchasesUpdatedListener into the repo, then to parseResponseFromPlayStore, then to
 * savePurchaseOnServer on a background thread. Failures the listener cannot tie to one product
 * mark every issue and subscription product as failed.
 */
package com.lanrevel.magcast.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.altaren.bcdjbfdigbffei.R;
import com.google.common.collect.ImmutableList;
import com.lanrevel.magcast.models.MCBaseProduct;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.models.MCSubscriptionModel;
import com.lanrevel.magcast.models.MCSubscriptionProduct;
import com.lanrevel.magcast.utils.SubscriptionRepo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingHelper {

    /**
     * Created by initializeBillingClient and null until setContext first runs. stopService ends
     * its connection but keeps the reference, so null checks on it only catch the
     * never-initialised case.
     */
    private BillingClient billingClient;
    /**
     * Local store of subscription records keyed by product id and purchase token. The listener
     * uses it to tell new purchases from ones already seen, and restoreProducts uses it to choose
     * between notifying and saving.
     */
    private SubscriptionRepo subscriptionRepo;
    /**
     * Purchase tokens that the listener has recorded as new during the life of this instance.
     */
    private Set<String> processedPurchases = new HashSet<>();

    /**
     * Context for dialogs, resources, the publisher and billing. purchaseProduct and
     * purchaseSubscription cast it to Activity, so it must be one before a purchase. stopService
     * sets it back to null.
     */
    Context context = null;
    /**
     * Set when retrieveProductsFromStore ran before a client and context existed.
     * HandleBillingSetupFinished reads it to rerun the product query once the connection is up.
     */
    boolean delayedLoadFromPlayStore;

    public Context getContext() {
        return context;
    }

    /**
     * Builds the client but does not connect it; startService does that. Attaching the shared
     * purchasesUpdatedListener sends every purchase result from flows on this client to one
     * handler. Pending purchases must be enabled before the Play library lets a client be built.
     */
    public void initializeBillingClient(Context context){
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Compares by reference, so passing the same context again does nothing. The order matters:
     * stopService nulls the context, so the new context is assigned only afterwards. The repo is
     * rebuilt for the new context, and startService connects only after the client exists.
     */
    public void setContext(Context context) {
        if(this.context!=context) {
            Log.d("play store", "Start service with activity");
            stopService();
            this.context = context;
            initializeBillingClient(context);
            subscriptionRepo = new SubscriptionRepo(context);
            startService();
        }
    }

    /**
     * Connecting is asynchronous. Only an OK setup result goes on to HandleBillingSetupFinished;
     * any other code is dropped without a retry.
     */
    public void startService()
    {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    HandleBillingSetupFinished();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection starts a new attempt at once through
                // HandleBillingServiceDisconnected.
                HandleBillingServiceDisconnected();
            }
        });
    }

    /**
     * Receives results for flows launched on billingClient and also on the pricing client in
     * getSubscriptionPrice, since both register this listener. A purchase counts as new only when
     * the repo has no record with its token.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // A non-OK code, such as a cancelled flow, or a null list means the result cannot be
            // tied to a product. In that case every product is marked failed.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases){
                    if (subscriptionRepo.getAllSubscriptionsByPurchaseToken(purchase.getPurchaseToken()).isEmpty()) {
                        // The first product id of the purchase becomes the repo key. Purchases
                        // holding several products keep only that one.
                        String productId = purchase.getSkus().get(0);
                        subscriptionRepo.insert(new MCSubscriptionModel(productId, purchase.getPurchaseToken()));
                        // Hands the whole batch to parseResponseFromPlayStore with the OK code.
                        // That method starts a server save on a new thread for each purchase whose
                        // product the publisher knows.
                        parseResponseFromPlayStore(billingResult.getResponseCode(), purchases);
                        processedPurchases.add(purchase.getPurchaseToken());
                    }
                    // Runs for every purchase in the list, new or already recorded.
                    // acknowledgePurchase skips any purchase that is already acknowledged.
                    acknowledgePurchase(purchase);
                }
            } else {
                // Purchase wasn't successful
                failedToPurchaseWithoutKnowingTheProduct();
            }
        }
    };

    /**
     * Play Billing expects each purchase to be acknowledged, or it refunds the purchase after a
     * while. The request goes only for unacknowledged purchases, and its outcome is just logged: a
     * failure is not retried, and the product state is not changed.
     */
    public void acknowledgePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                Log.d("Billing", "Purchase acknowledged");
                            }
                            else {
                                Log.e("Billing", "Error acknowledging purchase: " + billingResult.getDebugMessage());
                            }
                        }
                    });
        } else {
            Log.d("Billing", "Purchase already acknowledged");
        }
    }

    /**
     * Replays a deferred query using the publisher's current product lists, not the lists passed
     * to the call that was deferred. The flag is cleared inside retrieveProductsFromStore once the
     * query actually runs.
     */
    public void HandleBillingSetupFinished(){
        if(delayedLoadFromPlayStore) {
            MCPublisher publisher = MCPublisher.sharedPublisher(context);
            retrieveProductsFromStore(publisher.getProducts(), publisher.getSubscriptionProducts());
        }
    }

    public void HandleBillingServiceDisconnected()
    {
        // Each disconnect starts a fresh connection on the same client, with no delay between
        // attempts.
        startService();
    }

    /**
     * Ending the connection while keeping billingClient means later calls on the client hit a
     * closed connection. The null context makes retrieveProductsFromStore defer and
     * restoreProducts return early until setContext runs again.
     */
    public void stopService(){
        if(billingClient!=null)
            billingClient.endConnection();
        context = null;
    }

    /**
     * The query lists are built before the readiness check, so the products are read even when the
     * query is deferred. With no client or context, the flag is raised and the method returns.
     * Otherwise it sends two separate async queries, one for one-time products and one for
     * subscriptions. Each OK callback writes prices into the same list objects passed in here.
     */
    public void retrieveProductsFromStore(ArrayList<MCProduct> products, ArrayList<MCSubscriptionProduct> subscriptionProducts) {
        Map<String, ImmutableList<QueryProductDetailsParams.Product>> queryProduct = prepareProductList(products, subscriptionProducts);
        if(billingClient==null || context == null) {
            delayedLoadFromPlayStore = true;
            return;
        }
        delayedLoadFromPlayStore = false;
        // Each query sits in its own try block, so an exception while building or sending one
        // still lets the other run.
        try {
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(queryProduct.get("inapp"))
                            .build();
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            // Non-OK responses leave the existing prices on the products
                            // unchanged.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                parsePlayStoreInAppProductResponse(products, productDetailsList);
                            }
                        }
                    }
            );
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try {
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(queryProduct.get("subs"))
                            .build();
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                parsePlayStoreSubscriptionProductResponse(subscriptionProducts, productDetailsList);
                            }
                        }
                    }
            );
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Restores only subscriptions, and only when the repo already holds at least one subscription
     * record. One-time purchases are not queried here.
     */
    public void restorePurchases()
    {
        MCPublisher.sharedPublisher(context);

        if (subscriptionRepo.getAllSubscriptions().size() > 0) {
            restoreSubscriptions();
        }
    }

    private void restoreSubscriptions() {
        restoreProducts("subs", null);
    }

    /**
     * Queries owned one-time purchases through the same path as subscriptions.
     */
    private void restoreIssues() {
        restoreProducts("inapp", null);
    }

    /**
     * Uses a separate BillingClient built from the current context and independent of the one
     * setContext manages. The price reaches the callback asynchronously, only after this client
     * connects with OK and the query completes.
     */
    public void getSubscriptionPrice(String productExtended, PriceCallback priceCallback) {

        final BillingClient pricingBillingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        pricingBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("GCMDemo", "BillingClient connected successfully.");

                    querySubscriptionPrice(pricingBillingClient, productExtended, priceCallback);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w("GCMDemo", "Billing service disconnected. Trying to reconnect...");
            }
        });
    }



    /**
     * Queries a single product of type SUBS by id. The price comes from the first pricing phase of
     * the first offer of the first returned product that has offers. The callback gets null if the
     * client is not ready, the response is not OK, the list is empty or no product has offers.
     */
    private void querySubscriptionPrice(BillingClient pricingBillingClient, String subscriptionKey, PriceCallback priceCallback) {

        if (pricingBillingClient != null && pricingBillingClient.isReady()) {
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(
                            Collections.singletonList(
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(subscriptionKey)
                                            .setProductType(BillingClient.ProductType.SUBS)
                                            .build()))
                    .build();

            pricingBillingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                    for (ProductDetails productDetails : productDetailsList) {
                        if (productDetails.getSubscriptionOfferDetails() != null) {
                            // Only the first offer and its first phase are read; later offers and
                            // phases are ignored.
                            ProductDetails.SubscriptionOfferDetails offerDetails = productDetails.getSubscriptionOfferDetails().get(0);
                            ProductDetails.PricingPhase pricingPhase = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
                            String price = pricingPhase.getFormattedPrice();
                            priceCallback.onPriceReceived(price);
                            // Returns right after the first price is found, so the null callback
                            // below does not also run.
                            return;
                        }
                    }
                }
                Log.e("GCMDemo", "Subscription price not found");
                priceCallback.onPriceReceived(null);
            });

        } else {
            Log.e("GCMDemo", "BillingClient is not ready. Ensure it's connected before making queries.");
            priceCallback.onPriceReceived(null);
        }
    }



    /**
     * Lists the purchases the user owns of the given type ("subs" or "inapp", the values of
     * BillingClient.ProductType). For subscriptions whose product the publisher knows, it notifies
     * the product if any record exists, or otherwise inserts a record and saves the purchase on
     * the server. For one-time purchases it saves only issues whose status is 0. Server saves run
     * directly in this callback, not on a new thread.
     */
    private void restoreProducts(String type, final String pageToken) {
        if(context==null || billingClient == null) {
            return;
        }

        // A final copy of the type, which the anonymous listener can capture.
        final String productType = type;

        billingClient.queryPurchasesAsync(type, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    MCPublisher publisher = MCPublisher.sharedPublisher(context);
                    Log.d("restore", "Restore products with type "+ productType + " response code " + responseCode + " purchase data list size " + purchases.size());
                    for(int i=0; i<purchases.size(); i++) {
                        Purchase purchase = purchases.get(i);
                        String signature = purchase.getSignature();
                        // Like the listener, only the first product id of each purchase is used.
                        String productId = purchase.getSkus().get(0);
                        Log.d("restore", "Subscription restore " + purchase + " sku "+ productId + " signature "+signature);
                        if (productType.equals(BillingClient.ProductType.SUBS)) {

                            MCSubscriptionProduct product = publisher.subscriptionProductWithProductId(productId);
                            if(product!=null) {

                                    // If subscriptions are already stored, restore it
                                    if (!subscriptionRepo.getAllSubscriptions().isEmpty()){
                                        restoreSubscription(purchase, signature, product);
                                    } else {
                                        // This is a new subscription, let's save it
                                        subscriptionRepo.insert(new MCSubscriptionModel(productId, purchase.getPurchaseToken()));
                                        savePurchaseOnServer(purchase, signature, product);
                                    }
                            }

                        } else {
                            MCProduct product = publisher.issueWithProductId(productId);

                            if(product!=null && product.getStatus() == 0)
                                savePurchaseOnServer(purchase, signature, product);
                        }
                    }

                    // Queries the same type again with the pageToken unchanged. Every call in this
                    // class passes null, so in practice no second query is made.
                    if(pageToken!=null){
                        restoreProducts(productType, pageToken);
                    }
                }
            }
        });
    }

    /**
     * Works on SkuDetails objects. The local price and currency only feed the log;
     * setPriceForProduct does the matching and writing. An empty list does nothing.
     */
    private void parsePlayStoreResponse(ArrayList<MCProduct> products, ArrayList<MCSubscriptionProduct> subscriptionProducts, List<SkuDetails> skuList){
        if (skuList.size() > 0) {
            for (SkuDetails skuDetail : skuList) {
                try {
                    String price = skuDetail.getPrice();
                    String currency = skuDetail.getPriceCurrencyCode();

                    Log.i("GCMDemo", "~~~~~ parsePlayStoreResponse: " + price);
                    setPriceForProduct(products, subscriptionProducts, skuDetail);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the one-time offer of each returned product. Only the JSONException declared by
     * setInAppProductPrice is caught, so other exceptions leave the loop.
     */
    private void parsePlayStoreInAppProductResponse(ArrayList<MCProduct> products, List<ProductDetails> productDetailsList){
        if (productDetailsList.size() > 0) {
            for (ProductDetails skuDetail : productDetailsList) {
                try {
                    String price = skuDetail.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    String currency = skuDetail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();

                    Log.i("GCMDemo", "~~~~~ parsePlayStoreResponse: " + price);
                    setInAppProductPrice(products, skuDetail);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the first phase of the first subscription offer, the same choice as
     * setSubscriptionProductPrice.
     */
    private void parsePlayStoreSubscriptionProductResponse(ArrayList<MCSubscriptionProduct> subscriptionProducts, List<ProductDetails> productDetailsList){
        if (productDetailsList.size() > 0) {
            for (ProductDetails skuDetail : productDetailsList) {
                try {
                    String price = skuDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                    String currency = skuDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();

                    Log.i("GCMDemo", "~~~~~ parsePlayStoreResponse: " + price);
                    setSubscriptionProductPrice(subscriptionProducts, skuDetail);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Converts micros to units as a float, for example 4990000 becomes 4.99. It then builds the
     * display price with width 10, "      4.99 USD", and the raw price "4.99". String.format uses
     * the default locale, so the decimal separator may be a comma. Only the first product with a
     * matching id in each list is updated, and the same id can match in both lists.
     */
    private void setPriceForProduct(ArrayList<MCProduct> products, ArrayList<MCSubscriptionProduct> subscriptionProducts, SkuDetails skuDetail) throws JSONException {
        String productId = skuDetail.getSku();
        float priceRaw = (float) skuDetail.getPriceAmountMicros() / 1000000;
        String currencyCode = skuDetail.getPriceCurrencyCode();
        String price = String.format("%10.2f", priceRaw) + " " + currencyCode;

        for (MCProduct product : products) {
            if(productId.equals(product.getProductId())) {
                product.setPrice(price);
                product.setRawPrice(String.format("%.2f", priceRaw));
                product.setCurrencyCode(currencyCode);
                product.setSkuDetails(skuDetail);
                break;
            }
        }

        for (MCSubscriptionProduct product : subscriptionProducts) {
            if(productId.equals(product.getProductId())) {
                product.setPrice(price);
                product.setRawPrice(String.format("%.2f", priceRaw));
                product.setCurrencyCode(currencyCode);
                product.setSkuDetails(skuDetail);
                break;
            }
        }
    }

    /**
     * Same conversion as setPriceForProduct, taken from the one-time offer. It stores the
     * ProductDetails on the matching product, which purchaseProduct later passes to the billing
     * flow.
     */
    private void setInAppProductPrice(ArrayList<MCProduct> products, ProductDetails productDetail) throws JSONException {
        String productId = productDetail.getProductId();
        float priceRaw = (float) productDetail.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000;
        String currencyCode = productDetail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
        String price = String.format("%10.2f", priceRaw) + " " + currencyCode;

        for (MCProduct product : products) {
            if(productId.equals(product.getProductId())) {
                product.setPrice(price);
                product.setRawPrice(String.format("%.2f", priceRaw));
                product.setCurrencyCode(currencyCode);
                product.setProductDetails(productDetail);
                break;
            }
        }
    }

    /**
     * Takes the price from the first phase of the first offer. For example, 12990000 micros in EUR
     * becomes a display price of "     12.99 EUR" and a raw price of "12.99". The stored
     * ProductDetails later supplies the offer token in purchaseSubscription.
     */
    private void setSubscriptionProductPrice(ArrayList<MCSubscriptionProduct> subscriptionProducts, ProductDetails productDetail) throws JSONException {
        String productId = productDetail.getProductId();
        ProductDetails.SubscriptionOfferDetails offerDetails = productDetail.getSubscriptionOfferDetails().get(0);
        float priceRaw = (float) productDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() / 1000000;
        String currencyCode = productDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
        String price = String.format("%10.2f", priceRaw) + " " + currencyCode;



        for (MCSubscriptionProduct product : subscriptionProducts) {
            if(productId.equals(product.getProductId())) {
                product.setPrice(price);
                product.setRawPrice(String.format("%.2f", priceRaw));
                product.setCurrencyCode(currencyCode);
                product.setProductDetails(productDetail);
                break;
            }
        }
    }

    /**
     * Gathers product ids into one flat list: issue ids first, then subscription ids.
     */
    private ArrayList<String> prepareSkuList(ArrayList<MCProduct> products, ArrayList<MCSubscriptionProduct> subscriptionProducts) {
        ArrayList<String> skuList = new ArrayList<String>();

        for (MCProduct product : products) {
            skuList.add(product.getProductId());
        }

        for(MCSubscriptionProduct product : subscriptionProducts) {
            skuList.add(product.getProductId());
        }

        return skuList;
    }

    /**
     * Returns a map with the keys "inapp" and "subs", each holding query entries typed to match.
     * Both keys are always present, even when their list is empty. retrieveProductsFromStore reads
     * them by these exact strings.
     */
    private Map<String, ImmutableList<QueryProductDetailsParams.Product>> prepareProductList(ArrayList<MCProduct> products, ArrayList<MCSubscriptionProduct> subscriptionProducts) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        List<QueryProductDetailsParams.Product> subscriptionList = new ArrayList<>();

        for (MCProduct product : products) {
            QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
            productList.add(
                    productBuilder
                            .setProductId(product.getProductId())
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }

        for(MCSubscriptionProduct product : subscriptionProducts) {
            QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
            subscriptionList.add(
                    productBuilder
                            .setProductId(product.getProductId())
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
        }
        Map<String, ImmutableList<QueryProductDetailsParams.Product>> queryProduct = new HashMap<>();
        queryProduct.put("inapp", ImmutableList.copyOf(productList));
        queryProduct.put("subs", ImmutableList.copyOf(subscriptionList));

        return queryProduct;
    }

    /**
     * When the publisher is offline, it shows a dialog whose reload button asks the publisher to
     * fetch products again, and it marks every product failed. With no client, it shows a setup
     * error. Otherwise it launches the flow with the product's stored ProductDetails. The result
     * comes back later through purchasesUpdatedListener. Any exception, such as missing details or
     * a context that is not an Activity, fails only this product.
     */
    public void purchaseProduct(final MCBaseProduct product){
        final MCPublisher publisher = MCPublisher.sharedPublisher(context);

        if(!publisher.isOnline()){

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.error));
            builder.setMessage(context.getString(R.string.cant_get_issue_from_server));

            builder.setPositiveButton(context.getString(R.string.reload), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Passes this helper so the publisher can route the reloaded products back to
                    // it.
                    publisher.requestProductsFromServer(PlayStoreBillingHelper.this);
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            failedToPurchaseWithoutKnowingTheProduct();

            return;
        }

        if(this.billingClient == null){

            MCAlertDialog.showErrorWithText(context.getString(R.string.check_play_store_setup), context);

            failedToPurchaseWithoutKnowingTheProduct();

            return;
        }

        try{
            ImmutableList productList = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(product.getProductDetails())
                            .build()
            );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productList)
                    .build();

            billingClient.launchBillingFlow((Activity)context, billingFlowParams);

        }
        catch (Exception ex){
            MCAlertDialog.showErrorWithText(context.getString(R.string.cant_start_purchase_process), context);
            product.failedToPurchase();
        }
    }

    /**
     * Same checks and outcomes as purchaseProduct. For subscriptions, Play needs an offer token,
     * so the one from the first subscription offer is added. A product without subscription offers
     * throws here and takes the catch path.
     */
    public void purchaseSubscription(MCBaseProduct product){
        final MCPublisher publisher = MCPublisher.sharedPublisher(context);

        if(!publisher.isOnline()){

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.error));
            builder.setMessage(context.getString(R.string.cant_get_issue_from_server));

            builder.setPositiveButton(context.getString(R.string.reload), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    publisher.requestProductsFromServer(PlayStoreBillingHelper.this);
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            failedToPurchaseWithoutKnowingTheProduct();

            return;
        }

        if(this.billingClient == null){

            MCAlertDialog.showErrorWithText(context.getString(R.string.check_play_store_setup), context);

            failedToPurchaseWithoutKnowingTheProduct();

            return;
        }

        try{
            ImmutableList productList = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(product.getProductDetails())
                            .setOfferToken(product.getProductDetails().getSubscriptionOfferDetails().get(0).getOfferToken())
                            .build());

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productList)
                    .build();

            this.billingClient.launchBillingFlow((Activity)context, billingFlowParams);
        }
        catch (Exception ex){
            MCAlertDialog.showErrorWithText(context.getString(R.string.cant_start_purchase_process), context);
            product.failedToPurchase();
        }
    }

    /**
     * For each purchase, it looks up the product as an issue first and then as a subscription,
     * logging an analytics event for whichever matches. A purchase with no product ids fails every
     * product and stops the loop. An unknown product also stops the loop, so later purchases in
     * the list are not handled. With code OK or -1, each known purchase is saved on its own new
     * thread; any other code fails that product.
     */
    public void  parseResponseFromPlayStore(int responseCode, List<Purchase> purchases){
        for (final Purchase purchaseData : purchases) {
            final String signature = purchaseData.getSignature();
            if(purchaseData.getSkus().size()==0){
                failedToPurchaseWithoutKnowingTheProduct();
                Log.d("purchase", "Purchase extend data" + purchaseData.getSkus().size());
                return;
            }
            String productId = purchaseData.getSkus().get(0);
            Log.d("purchase token", "purchase token " + purchaseData.getPurchaseToken() + " result code " + responseCode);

            MCPublisher publisher = MCPublisher.sharedPublisher(context);
            MCBaseProduct product = publisher.issueWithProductId(productId);

            if(product!=null) {
                MCAnalyticsHelper.logEvent("Buy " + product.getName(), true, context);
            }

            if(product==null) {
                product = publisher.subscriptionProductWithProductId(productId);
                if(product!=null)
                    MCAnalyticsHelper.logEvent("Subscribe " + product.getName(), true, context);
            }

            if(product==null){
                Log.d("purchase", "product wasn't found");
                return;
            }

            if (responseCode == BillingClient.BillingResponseCode.OK || responseCode == -1 ) {
                final MCBaseProduct currentProduct = product;

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        savePurchaseOnServer(purchaseData, signature, currentProduct);
                    }
                });

                thread.start();

            }
            else{
                product.failedToPurchase();
            }
        }
    }

    /**
     * The analytics event is sent only when the publisher reports a user code, and it is chosen by
     * the product type. The POST sends the signature and the purchase's original JSON to the
     * product's own URL. Any response with a "status" key counts as success, whatever its value. A
     * JSONException marks the product failed, while a NullPointerException is only logged, so the
     * product gets neither callback.
     */
    private void savePurchaseOnServer(Purchase purchaseData,
                                      String signature,
                                      MCBaseProduct currentProduct){
        try {

            Map<String, String> replacements = new HashMap<>();
            // The values come from setRawPrice and setCurrencyCode in the price loaders. They are
            // null if prices were never loaded for this product.
            replacements.put("product cost", currentProduct.getRawPrice());
            replacements.put("currency code", currentProduct.getCurrencyCode());

            try {

                if (MCPublisher.sharedPublisher(context).isHasBranchUserCode(context)) {
                    if (currentProduct.getProductType().equals(BillingClient.ProductType.SUBS)) {
                        HttpRequestHelper.logEventWithEventCodeAndCustomVars("android_purchase_subscription", replacements, context);
                        Log.i("GCMDemo", "savePurchaseOnServer: ANDROID_PURCHASE_SUBSCRIPTION");
                    } else if (currentProduct.getProductType().equals(BillingClient.ProductType.INAPP)) {
                        HttpRequestHelper.logEventWithEventCodeAndCustomVars("android_purchase_issue", replacements, context);
                        Log.i("GCMDemo", "savePurchaseOnServer: ANDROID_PURCHASE_ISSUE");
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String url = currentProduct.savePlayStorePurchaseUrl();

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("signature",signature));
            nameValuePairs.add(new BasicNameValuePair("responseData",purchaseData.getOriginalJson()));

            JSONObject json = HttpRequestHelper.makePostRequest(url, nameValuePairs, context);
            String status = json.getString("status");
            Log.d("Server response", "Server response " + json);
            currentProduct.succesfullPurchase();
        } catch (JSONException e) {
            e.printStackTrace();

            currentProduct.failedToPurchase();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restoring here only tells the product to send its update notification. Any exception from
     * that is logged and swallowed.
     */
    private void restoreSubscription(Purchase purchaseData,
                                     String signature,
                                     MCBaseProduct currentProduct){
        try {
            currentProduct.sendProductDidUpdateNotification();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The billing result does not say which product it belonged to, so every issue and every
     * subscription product the publisher holds is marked failed. This ends any pending purchase
     * state across the whole catalogue.
     */
    private void failedToPurchaseWithoutKnowingTheProduct() {

        Log.d("purchase", "purchase failed without knowing the product");

        MCPublisher publisher = MCPublisher.sharedPublisher(context);

        int numberOfIssues = publisher.numberOfIssues();
        for (int index=0; index<numberOfIssues; index++){
            MCProduct product = publisher.issueAtIndex(index);
            product.failedToPurchase();
        }

        int numberOfSubscriptions = publisher.numberOfSubscriptionProducts();
        for (int index=0; index<numberOfSubscriptions; index++){
            MCSubscriptionProduct subscription = publisher.subscriptionProductAtIndex(index);
            subscription.failedToPurchase();
        }

    }
    /**
     * Gets the formatted subscription price from getSubscriptionPrice, or null when no price could
     * be found.
     */
    public interface PriceCallback {
        void onPriceReceived(String price);
    }
}
