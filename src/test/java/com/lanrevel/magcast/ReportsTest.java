/*
 * Drives the app under Robolectric from HomeViewActivity and checks what it reports. It looks at
 * the error and event records on the test server from AppTestCase, and at the screen names from
 * GoogleAnalytics.sentHits(). downloadBuyAndRead is the shared scenario: it prices issue_2, opens
 * the home screen from a link, downloads issue 1, buys issue 2 and opens issue 1's viewer at page
 * 15, waiting after each step. Two tests run it, one without a link and one with a user_code link.
 * The last test checks HttpRequestHelper.formatCustomVars on its own.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.altaren.bcdjbfdigbffei.R;
import com.android.billingclient.api.BillingStandInStore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.lanrevel.magcast.activities.FullVersionActivity;
import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.helpers.HttpRequestHelper;
import com.lanrevel.magcast.helpers.MCPublisher;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends AppTestCase {

    private static HomeViewActivity open(String link) throws Exception {
        // A null link gives a VIEW intent with no data URI, so no query parameter such as
        // user_code reaches the activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        HomeViewActivity activity = Robolectric.buildActivity(HomeViewActivity.class, intent).setup().get();
        waitForUpdate(activity);
        return activity;
    }

    /** Taps the button of an issue's row as the user would. */
    private static void tap(HomeViewActivity activity, String issue, String button) {
        // Each row is built fresh from the adapter and searched by text, which is a
        // case-insensitive substring match; the first row that contains the issue name wins.
        ListView list = activity.findViewById(R.id.issuesListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ArrayList<View> name = new ArrayList<>(), buttons = new ArrayList<>();
            row.findViewsWithText(name, issue, View.FIND_VIEWS_WITH_TEXT);
            row.findViewsWithText(buttons, button, View.FIND_VIEWS_WITH_TEXT);
            if (!name.isEmpty()) {
                // The row's first view with the button text is clicked; a matching row with no
                // such view throws IndexOutOfBoundsException here.
                buttons.get(0).performClick();
                return;
            }
        }
        // Reached only when no row shows the issue name, which becomes the failure message.
        fail(issue);
    }

    /** Downloads the free issue, buys issue 2 and reads page 15 of issue 1. */
    private static void downloadBuyAndRead(String link) throws Exception {
        // 4_990_000 micros is 4.99 EUR, which gives the product_cost__4.99 and currency_code__eur
        // that the events test expects.
        BillingStandInStore.giveInAppDetails("issue_2", 4_990_000, "EUR");
        HomeViewActivity activity = open(link);
        MCPublisher publisher = MCPublisher.sharedPublisher(activity);
        tap(activity, "Mag Issue 1", "Download");
        // The next step starts only once issue_1 reports status 2.
        waitFor(() -> publisher.issueWithProductId("issue_1").getStatus() == 2);
        // Queued after the download and before the Buy tap, so the billing flow that tap starts
        // takes this paid purchase instead of ending cancelled.
        BillingStandInStore.queuePaidPurchase("issue_2");
        tap(activity, "Mag Issue 2", "Buy");
        // One purchase recorded on the server marks the buy as finished before the viewer opens.
        waitFor(() -> server.recorded("purchases").size() == 1);
        tap(activity, "Mag Issue 1", "View");
        // Robolectric only records the activity the View tap asked for, so it is built from that
        // intent here and moved to page 15.
        Robolectric.buildActivity(FullVersionActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().setCurrentPageIndex(15);
    }

    @Test
    public void uncaughtExceptionReachesTheErrorLog() throws Exception {
        var before = Thread.getDefaultUncaughtExceptionHandler();
        // Cleared before the app starts and restored in finally, so any handler installed during
        // open is the one the crash meets, and later tests get the old handler back.
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            open(null);
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("page could not be drawn");
            });
            crash.start();
            // join returns only after the thread's uncaught-exception handling has run, so the
            // crash has been handled before the records are read.
            crash.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Only this crash: a cover thread's may come too.
        var error = server.recorded("errors").stream().filter(e -> "page could not be drawn".equals(e.get("error_name"))).findFirst().get();
        assertEquals("Exception", error.get("error_code"));
        assertTrue(error.get("error_description").contains("IllegalStateException"));
        assertEquals("Harbour Light Monthly", error.get("error_app_name"));
        // The device field must end with a space followed by the Android release that Robolectric
        // reports.
        assertTrue(error.get("error_device").endsWith(" " + Build.VERSION.RELEASE));
        assertTrue(error.get("device_id").startsWith("android_"));
    }

    @Test
    public void screensGoToAnalyticsAndNoEventsWithoutUserCode() throws Exception {
        // Hits sent before this test are counted here and skipped below, so only this scenario's
        // screens are checked.
        int earlier = GoogleAnalytics.sentHits().size();
        downloadBuyAndRead(null);
        List<String> screens = GoogleAnalytics.sentHits().stream().skip(earlier).map(hit -> hit.get("screenName")).toList();
        assertTrue(screens.containsAll(List.of("Download Mag Issue 1", "Buy Mag Issue 2", "View Mag Issue 1", "Issue 1 - Page 15")));
        // Without user_code, nothing at all is recorded as an event.
        assertEquals(List.of(), server.recorded("events"));
    }

    @Test
    public void userCodeFromTheOpeningLinkSendsEvents() throws Exception {
        downloadBuyAndRead("magcast://open?user_code=U7");
        // Three events, one each for the download, the purchase and the page read.
        waitFor(() -> server.recorded("events").size() == 3);
        Map<String, String> byCode = new LinkedHashMap<>();
        for (Map<String, String> event : server.recorded("events")) {
            assertEquals("1", event.get("publication_id"));
            assertEquals("U7", event.get("user_code"));
            // Keyed by event code, so the Set check below proves that exactly these three codes
            // came.
            byCode.put(event.get("event_code"), event.get("custom_vars"));
        }
        assertEquals(Set.of("android_free_issue_download", "android_purchase_issue", "android_app_page_15_read"), byCode.keySet());
        String vars = byCode.get("android_purchase_issue");
        assertTrue(vars, vars.contains("product_cost__4.99") && vars.contains("currency_code__eur"));
    }

    @Test
    public void validationCodeFromTheOpeningLinkUnlocksTheNewProductsUrl() throws Exception {
        // The link alone, with no tap, must unlock.
        HomeViewActivity activity = open("magcast://open?validation_code=UNLOCK-1234");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Purchase Successfully Unlocked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isUsingNewURL", false));
        // Issue 2 now has a Download view; without one, tap throws.
        tap(activity, "Mag Issue 2", "Download");
        waitFor(() -> MCPublisher.sharedPublisher(activity).issueWithProductId("issue_2").getStatus() == 2);
    }

    @Test
    public void customVarsAreJoinedLowerCasedAndEncoded() throws Exception {
        Map<String, String> vars = new LinkedHashMap<>();
        assertEquals("", HttpRequestHelper.formatCustomVars(vars));
        vars.put("product cost", "4.99");
        vars.put("Currency Code", "EUR");
        vars.put("note", "It's <b>&");
        String formatted = HttpRequestHelper.formatCustomVars(vars);
        // Nothing in the query cuts or splits it: the events server reads the vars back whole.
        assertFalse(formatted, formatted.matches(".*[&#' ].*"));
        // Decoded, keys are lower-cased with spaces turned to underscores and values are
        // lower-cased. Each key and value is joined by __ and the pairs by ||, in insertion order.
        assertEquals("product_cost__4.99||currency_code__eur||note__it's <b>&", URLDecoder.decode(formatted, "UTF-8"));
    }
}
