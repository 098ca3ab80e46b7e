/*
 * Drives the links of an issue page in the reader by calling the page WebView's client directly,
 * as the WebView does on a tap, and checks what each link leads to: a page jump, an info popup,
 * purchase and download actions, mail, market and PDF intents, and other web pages opened in
 * WebViewActivity. A last test checks the video row's WebViewActivity and how it handles full
 * screen. openPage must run before tap, alerted or next, which use the reader, page and base it
 * sets.
 */
package com.lanrevel.magcast;

import static com.lanrevel.magcast.ReadingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaren.bcdjbfdigbffei.R;
import com.android.billingclient.api.BillingStandInStore;
import com.lanrevel.magcast.activities.*;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.helpers.PlayWebViewVideoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

/** Links in an issue's page, through its WebView's client, and the web view. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest extends AppTestCase {

    FullVersionActivity reader;
    WebView page;
    String base;

    void openPage() throws Exception {
        reader = open(R.string.view);
        page = page(reader, 0);
        // The base URL of the loaded page, used both to build page links and to resolve links that
        // start with '?'.
        base = shadowOf(page).getLastLoadDataWithBaseURL().baseUrl;
    }

    /** As the WebView does: a relative link resolves against the page. */
    boolean tap(String url) {
        // Returns true when the client handled the link itself, and false when it leaves the link
        // to the WebView.
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url.startsWith("?") ? base + url : url);
    }

    void alerted(int message) {
        // Only the most recent dialog is checked.
        assertEquals(reader.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    Intent next() {
        // Each call takes the next recorded intent, so every intent is read at most once.
        return shadowOf(reader).getNextStartedActivity();
    }

    @Test
    public void pageLinksAndTheInfoBox() throws Exception {
        openPage();
        // Linking to page003 moves the pager to item 2, because items count from zero.
        assertTrue(tap(base.replace("page001", "page003")));
        assertEquals(2, pager(reader).getCurrentItem());
        // A page the issue does not have brings up an alert, not a jump.
        assertTrue(tap(base.replace("page001", "page009")));
        alerted(R.string.page_not_available);

        // The content parameter is URL-encoded HTML, and the popup's WebView receives it decoded.
        assertTrue(tap("?mca_display_toolbar=&content=%3Cb%3EInfo%3C%2Fb%3E"));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        WebView box = popup.getContentView().findViewById(R.id.webView);
        assertTrue(shadowOf(box).getLastLoadDataWithBaseURL().data.contains(">Info</b>"));
        popup.getContentView().findViewById(R.id.dismiss).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void actionLinksReachTheirActions() throws Exception {
        // Prices are given in micros, so 990000 is 0.99 EUR.
        BillingStandInStore.giveInAppDetails("issue_2", 990000, "EUR");
        BillingStandInStore.giveSubscriptionDetails("sub_monthly", 990000, "EUR");
        openPage();
        var monthly = MCPublisher.sharedPublisher(reader).subscriptionProductWithMagsubNo(1);
        // Purchase links need the store's product details, so the test waits until both have
        // arrived.
        waitFor(() -> issue("2").getProductDetails() != null && monthly.getProductDetails() != null);
        assertTrue(tap("?mca_issue_purchase=2"));
        assertTrue(tap("?mca_subscription_purchase=1"));
        // Both taps start a purchase flow, one for the issue and one for the monthly subscription.
        assertTrue(issue("2").isPurchasing() && monthly.isPurchasing());
        idle();
        // The same subscription link with a from parameter added gets the cant-find-product alert.
        assertTrue(tap("?mca_subscription_purchase=1&from=cover"));
        alerted(R.string.cant_find_product);
        assertTrue(tap("?mca_all_subscriptions"));
        assertEquals(SubscriptionActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(tap("?mca_issue_download=2"));
        alerted(R.string.issue_is_downloading);
        // The download link fetches the paid issue until it reaches the downloaded status.
        waitFor(() -> issue("2").getStatus() == 2);
        assertTrue(tap("?mca_go_to_home_screen"));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void outsideLinksOpenMailViewersAndTheWebView() throws Exception {
        openPage();
        // A mailto link opens ACTION_SEND with the address in EXTRA_EMAIL.
        assertTrue(tap("mailto:editor@example.com"));
        Intent mail = next();
        assertEquals(Intent.ACTION_SEND + " editor@example.com", mail.getAction() + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(tap("market://details?id=some.app"));
        assertEquals("market://details?id=some.app", next().getDataString());
        // A link ending in .pdf starts a viewer with the PDF type.
        assertTrue(tap("http://127.0.0.1/guide.pdf"));
        assertEquals("application/pdf", next().getType());

        // Any other web link opens in WebViewActivity with the same URL.
        assertTrue(tap("http://127.0.0.1/a.html"));
        WebViewActivity web = started(reader);
        assertEquals("http://127.0.0.1/a.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void urlActionHelperChecksInOrder() throws Exception {
        openPage();
        // Left to the WebView: a local link of no action, inline html.
        assertFalse(tap("?mca_unknown=1"));
        assertFalse(tap("data:text/html;charset=utf-8,<p>x</p>"));
        // mailto before market and pdf, market before pdf.
        assertTrue(tap("mailto:editor@example.com?subject=issue.pdf"));
        assertEquals(Intent.ACTION_SEND, next().getAction());
        // A market link that mentions .pdf opens the store and carries no PDF type.
        assertTrue(tap("market://details?id=guide.pdf"));
        assertNull(next().getType());
        // Only a link that is one is mail; with no mail app the tap does nothing.
        assertTrue(tap("http://127.0.0.1/share?to=mailto:editor@example.com"));
        assertEquals(WebViewActivity.class.getName(), next().getComponent().getClassName());
        // From here, Robolectric resolves intents against installed activities, and there is no
        // mail app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(tap("mailto:editor@example.com"));
        // The tap still returns true, but no activity is started.
        assertNull(next());
    }

    @Test
    public void rowVideoShowsInTheWebViewAndGoesFullscreen() throws Exception {
        WebViewActivity web = open(R.string.video);
        assertEquals(View.VISIBLE, web.findViewById(R.id.topBar).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.bottomBar).getVisibility());
        WebView webView = web.findViewById(R.id.webView);
        // The video row's page is HTML with a video element, loaded as data.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<video"));

        FrameLayout container = web.findViewById(R.id.videoPresentationContainer);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        boolean[] hidden = new boolean[1];
        View video = new View(web);
        // Showing a custom view puts it into the presentation container and makes the container
        // visible.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(video, container.getChildAt(0));
        assertEquals(View.VISIBLE, container.getVisibility());
        // Back while a video is full screen is consumed; it hides the video, runs the callback and
        // brings the WebView back.
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertTrue(hidden[0] && webView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, container.getVisibility());

        chrome.onShowCustomView(new View(web), () -> { });
        // Stopping the activity empties the container even while a video is shown.
        controller.pause().stop();
        idle();
        assertEquals(0, container.getChildCount());
        // The done button finishes the activity.
        web.findViewById(R.id.doneButton).performClick();
        assertTrue(web.isFinishing());
        controller.destroy();
        // Its chrome client no longer listens on the app-wide manager.
        assertFalse(LocalBroadcastManager.getInstance(web).sendBroadcast(new Intent(PlayWebViewVideoHelper.ON_HIDE_CUSTOM_VIEW)));
    }
}
