/*
 * Robolectric tests drive in-app purchases of issues and subscriptions through the home screen,
 * the subscription screen and links tapped inside reader pages. Store answers are set up
 * beforehand with BillingStandInStore: which products have details and prices, and which purchase
 * comes back paid. Each test then checks issue status values, dialog messages, product-status
 * broadcasts, acknowledgement, the local subscription record and what the test server recorded
 * under "purchases". The private helpers find views by walking the whole view tree and by matching
 * trimmed TextView text exactly, and they build started activities from recorded intents.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaren.bcdjbfdigbffei.R;
import com.android.billingclient.api.BillingStandInStore;
import com.android.billingclient.api.Purchase;
import com.lanrevel.magcast.activities.FullVersionActivity;
import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.activities.SubscriptionActivity;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.models.MCSubscriptionModel;
import com.lanrevel.magcast.models.MCSubscriptionProduct;
import com.lanrevel.magcast.utils.SubscriptionRepo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest extends AppTestCase {

    /**
     * Home screen built by the latest start(); the helpers issue, row, buy, openSubscriptions and
     * listen() all read it, so start() or openReader() must run first.
     */
    private HomeViewActivity home;

    @Test
    public void buyingAnIssueFromItsRowEndsUnpaidAndEveryProductReturnsToPurchasable() throws Exception {
        // Price is given in micros: 2,990,000 / 1,000,000 = 2.99, which the row shows as "2.99
        // EUR".
        BillingStandInStore.giveInAppDetails("issue_2", 2_990_000, "EUR");
        start();
        assertTrue(find(row("2"), "2.99 EUR") != null);
        // Registered after start() so the set collects only broadcasts caused by the purchase
        // below, not those from loading the products.
        Set<String> updated = listen();

        buy("2").performClick();
        // The click moves the issue to status 4 at once; waitFor then lets the store's answer
        // bring it back to 0 with no dialog shown.
        assertEquals(4, issue("2").getStatus());
        waitFor(() -> issue("2").getStatus() == 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The stand-in's unpaid answer names no product, so every product hears it failed.
        assertEquals(Set.of("issue_1", "issue_2", "issue_3", "issue_4", "issue_5", "sub_monthly", "sub_yearly"), updated);
    }

    @Test
    public void anIssueWithoutStoreDetailsSaysThePurchaseCannotStart() throws Exception {
        start();
        buy("2").performClick();
        // Runs the main-looper tasks queued by the click so the dialog exists before its message
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.cant_start_purchase_process), message());
        assertEquals(0, issue("2").getStatus());
    }

    @Test
    public void offlineTheReloadDialogShowsInstead() throws Exception {
        // The first start leaves a cached copy that the offline start below reads.
        start();
        // The server goes down and the app starts again with only its cached copy.
        freshApp();
        server.setOffline(true);
        start();
        assertFalse(MCPublisher.sharedPublisher(home).isOnline());
        buy("2").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.cant_get_issue_from_server), message());
        assertEquals(home.getString(R.string.reload), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(0, issue("2").getStatus());

        // A subscription button also opens a new dialog, as assertNotSame shows, with the same
        // server message as the issue button.
        find(openSubscriptions(), "Monthly subscription").performClick();
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(home.getString(R.string.cant_get_issue_from_server), message());
    }

    @Test
    public void anIssuePurchaseLinkInAPageStartsTheFlowThatEndsUnpaid() throws Exception {
        BillingStandInStore.giveInAppDetails("issue_2", 2_990_000, "EUR");
        WebView page = openReader();
        // Same flow as the row button: status 4 at once, then back to 0.
        tap(page, "?mca_issue_purchase=2");
        assertEquals(4, issue("2").getStatus());
        waitFor(() -> issue("2").getStatus() == 0);
    }

    @Test
    public void aPaidIssueIsRecordedSavedAcknowledgedAndDownloaded() throws Exception {
        BillingStandInStore.giveInAppDetails("issue_2", 2_990_000, "EUR");
        // Queued before start() so the purchase flow started by the click gets this paid purchase
        // back.
        Purchase purchase = BillingStandInStore.queuePaidPurchase("issue_2");
        start();
        buy("2").performClick();
        waitFor(() -> issue("2").getStatus() == 2);

        assertTrue(purchase.isAcknowledged());
        // Exactly one local record holds this purchase token, although the product is an issue.
        assertEquals(1, new SubscriptionRepo(home).getAllSubscriptionsByPurchaseToken(purchase.getPurchaseToken()).size());
        Map<String, String> saved = server.recorded("purchases").get(0);
        assertEquals(purchase.getSignature(), saved.get("signature"));
        assertEquals("issue_2", saved.get("productId"));
        assertTrue(saved.get("responseData").contains(purchase.getPurchaseToken()));
    }

    @Test
    public void subscriptionButtonsShowStorePricesAndAPaidOneSubscribes() throws Exception {
        // 4,990,000 micros becomes "4.99 EUR" in the button text; waitFor is used because the
        // price shows up only after the store details load.
        BillingStandInStore.giveSubscriptionDetails("sub_monthly", 4_990_000, "EUR");
        Purchase purchase = BillingStandInStore.queuePaidPurchase("sub_monthly");
        start();
        Activity subscriptions = openSubscriptions();
        waitFor(() -> find(subscriptions, "Monthly subscription - 4.99 EUR") != null);

        // The yearly one has no store details.
        find(subscriptions, "Yearly subscription").performClick();
        assertEquals(home.getString(R.string.cant_start_purchase_process), message());
        find(subscriptions, "Monthly subscription - 4.99 EUR").performClick();
        waitFor(() -> MCPublisher.sharedPublisher(home).getMagazine().getSubscriptionStatus() == 1);
        assertTrue(purchase.isAcknowledged());
        assertEquals("subscription", server.recorded("purchases").get(0).get("type"));
        assertEquals(home.getString(R.string.subscribed_successfully), message());
    }

    @Test
    public void aSubscriptionLinkBuysOnceAndThenAnswersSubscribed() throws Exception {
        BillingStandInStore.giveSubscriptionDetails("sub_yearly", 19_990_000, "EUR");
        WebView page = openReader();
        // Magsub number 2 is the product the page link below names as "=2"; its purchasing flag is
        // watched directly.
        MCSubscriptionProduct yearly = MCPublisher.sharedPublisher(home).subscriptionProductWithMagsubNo(2);
        tap(page, "?mca_subscription_purchase=2");
        assertTrue(yearly.isPurchasing());
        waitFor(() -> !yearly.isPurchasing());
        // With nothing queued the first attempt ends unpaid, and nothing reaches the server's
        // "purchases" list, since the paid attempt below is record 0.
        assertEquals(0, MCPublisher.sharedPublisher(home).getMagazine().getSubscriptionStatus());

        BillingStandInStore.queuePaidPurchase("sub_yearly");
        tap(page, "?mca_subscription_purchase=2");
        waitFor(() -> MCPublisher.sharedPublisher(home).getMagazine().getSubscriptionStatus() == 1);
        assertEquals("sub_yearly", server.recorded("purchases").get(0).get("productId"));
        // A third tap while subscribed does not buy again and only shows the subscribed message.
        tap(page, "?mca_subscription_purchase=2");
        assertEquals(home.getString(R.string.you_are_subscribed), message());
    }

    @Test
    public void storedSubscriptionsAreRestoredWhenTheProductsLoad() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The store reports this subscription as owned, and the repo already holds its token, so
        // loading the products alone should re-announce it.
        Purchase owned = BillingStandInStore.giveOwnedPurchase("subs", "sub_monthly");
        new SubscriptionRepo(app).insert(new MCSubscriptionModel("sub_monthly", owned.getPurchaseToken()));
        // Listens on the application context because no activity exists yet when it is registered.
        Set<String> updated = listen(app);
        start();
        waitFor(() -> updated.contains("sub_monthly"));
    }

    @Test
    public void disabledSubscriptionsStayOnlyWithAStorePriceAndAreFoundByTheirPlainId() throws Exception {
        start();
        MCPublisher publisher = MCPublisher.sharedPublisher(home);
        // Only the monthly and yearly subscriptions stay; the disabled trial without a store price
        // is dropped.
        assertEquals(2, publisher.numberOfSubscriptionProducts());
        assertNull(publisher.subscriptionProductWithProductId("sub_trial"));
        // A lookup with "ios.issue_2" finds issue number 2, as the assertion shows.
        assertEquals("2", publisher.issueWithProductId("ios.issue_2").getIssueNo());

        freshApp();
        // Once "sub_trial_disabled" has a store price it is kept, making three products, and the
        // plain id "sub_trial" finds it.
        BillingStandInStore.giveSubscriptionDetails("sub_trial_disabled", 990_000, "EUR");
        start();
        publisher = MCPublisher.sharedPublisher(home);
        assertEquals(3, publisher.numberOfSubscriptionProducts());
        assertEquals("sub_trial_disabled", publisher.subscriptionProductWithProductId("sub_trial").getProductId());
        assertEquals("sub_monthly", publisher.subscriptionProductWithProductId("sub_monthly").getProductId());
    }

    private void start() throws Exception {
        // Robolectric setup() runs create, start and resume; waitForUpdate then waits for the
        // publisher's first update.
        home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        waitForUpdate(home);
        // Disabled subscriptions without a store price are dropped 100 ms after the products load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Activity openSubscriptions() {
        home.findViewById(R.id.subscribeButton).performClick();
        // Robolectric only records the started intent, so the subscription screen is built here
        // from it.
        return Robolectric.buildActivity(SubscriptionActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Downloads the free issue and opens its first page in the reader. */
    private WebView openReader() throws Exception {
        start();
        // The first click downloads the free issue and the second, once its status is 2, opens the
        // reader.
        buy("1").performClick();
        waitFor(() -> issue("1").getStatus() == 2);
        buy("1").performClick();
        Activity reader = Robolectric.buildActivity(FullVersionActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The reader's page is the first WebView found in its view tree.
        return (WebView) all(reader.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof WebView).findFirst().get();
    }

    private static void tap(WebView page, String link) {
        // Calls the page's WebViewClient directly with the page's base URL plus the query, as a
        // tapped link would.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl + link);
    }

    private MCProduct issue(String issueNo) {
        return MCPublisher.sharedPublisher(home).issueWithIssueNo(issueNo);
    }

    private Set<String> listen() {
        return listen(home);
    }

    private static Set<String> listen(Context context) {
        // TreeSet drops duplicates and lets the set be compared with Set.of regardless of order.
        Set<String> ids = new TreeSet<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ids.add(intent.getStringExtra("productId"));
            }
        }, new IntentFilter(MCProduct.PRODUCT_STATUS_UPDATED));
        return ids;
    }

    private static String message() {
        // Reads the message of the most recent AlertDialog; tests call it only after a dialog was
        // shown.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The views of the issue's row in the list, as the list's adapter makes it. */
    private List<View> row(String issueNo) {
        ListView list = home.findViewById(R.id.issuesListView);
        // The loop has no other end than finding the row, so the issue must be in the list; each
        // row is made fresh by the adapter with no view to reuse.
        for (int i = 0; ; i++) {
            List<View> row = all(list.getAdapter().getView(i, null, list));
            if (find(row, "Mag Issue " + issueNo) != null) {
                return row;
            }
        }
    }

    /** The row's action button. */
    private Button buy(String issueNo) {
        // The row's first Button in tree order is its action button.
        return (Button) row(issueNo).stream().filter(v -> v instanceof Button).findFirst().get();
    }

    private static TextView find(Activity activity, String text) {
        return find(all(activity.getWindow().getDecorView()), text);
    }

    private static TextView find(List<View> views, String text) {
        // Text is trimmed and must match exactly; a Button is a TextView, so button labels match
        // too, and no match gives null.
        return (TextView) views.stream().filter(v -> v instanceof TextView t && t.getText().toString().trim().equals(text))
                .findFirst().orElse(null);
    }

    private static List<View> all(View view) {
        // The list starts with the given view itself, then each child's subtree in order, depth
        // first.
        List<View> views = new ArrayList<>(List.of(view));
        // For a view that is not a ViewGroup the condition is false at once, so the view alone is
        // returned.
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) {
            views.addAll(all(group.getChildAt(i)));
        }
        return views;
    }
}
