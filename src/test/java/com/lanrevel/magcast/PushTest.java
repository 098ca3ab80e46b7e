/*
 * Robolectric tests cover push messages and push registration. Pushes are sent as system
 * broadcasts to the app's own package, and each test checks the notification posted with id 1, the
 * downloads and registrations the test server recorded, and the values saved in the
 * "HomeViewActivity1" preferences. One test holds the issue zip back on the server so a screen
 * rotation and a publisher refresh happen during the download, then checks that only one download
 * ran. The registration tests show that each registration adds two server records, and that a
 * stored app version that differs or an expiry in the past makes the stored id read as empty until
 * the device registers again.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.helpers.GCMHelper;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.utils.DownloadedIssueRepo;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestCase {

    private static final String DEVICE = "3f2a9c41d07e5b18"; // the device's own id (ANDROID_ID)
    /**
     * Application context used to send pushes, read notifications and preferences, and change
     * secure settings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a push as the system does. */
    private void push(String... extras) {
        // The package is set so only this app's receiver gets the broadcast.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // Extras come in key, value pairs: push("productId", "issue_1") puts productId=issue_1, so
        // an odd count would run past the array.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        // Runs the receiver and whatever it posted to the main looper before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Map<String, String>> registrations() {
        return server.recorded("registrations");
    }

    private Notification shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private String shownText() {
        // Null when no notification with id 1 has been posted yet.
        return shown() == null ? null : shown().extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void contentAvailablePushDownloadsTheIssueOnceNotifiesAndRefreshes() throws Exception {
        ActivityController<HomeViewActivity> home = Robolectric.buildActivity(HomeViewActivity.class).setup();
        HomeViewActivity activity = home.get();
        MCPublisher publisher = MCPublisher.sharedPublisher(activity);
        waitForUpdate(activity); // the start's own update is not counted below
        AtomicInteger updates = new AtomicInteger();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.incrementAndGet();
            }
        }, new IntentFilter(MCPublisher.PUBLISHER_DID_UPDATE));

        server.holdZips(true); // a long transfer: the refreshes below come while it runs

        push("productId", "issue_1", "message", "Issue 1 is here");
        // The push has started the download and caused exactly one publisher update.
        waitFor(() -> !server.recorded("downloads").isEmpty() && updates.get() == 1);
        home.recreate(); // the phone turned
        waitFor(() -> updates.get() == 2);
        Thread.sleep(500); // a second fetch, had one started, would reach the server meanwhile
        server.holdZips(false);

        MCProduct issue = publisher.issueWithProductId("issue_1");
        waitFor(() -> shown() != null && issue.getStatus() == 2);
        // Still one download after the recreate and the wait, so the refresh did not start a
        // second download of the same issue.
        assertEquals(1, server.recorded("downloads").size());
        assertEquals(List.of("page001.html", "page002.html", "page003.html", "textVersion"),
                Arrays.stream(new File(issue.getDestinationPath(), "issue-1").list()).sorted().toList());
        assertEquals("Issue 1 is here", shownText());
        // The notification's tap intent must be immutable and must open the home screen.
        assertTrue(shadowOf(shown().contentIntent).isImmutable());
        assertEquals(HomeViewActivity.class.getName(), shadowOf(shown().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void contentAvailableBranch() throws Exception {
        // The app is not running: the pushed issue is fetched from the server, then downloaded.
        push("content-available", "1", "productId", "issue_1", "message", "New issue");
        // The broadcast stays pending, which keeps the process, until the task has notified.
        ShadowBroadcastReceiver receiver = shadowOf(shadowOf(app).getReceiversForIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")).get(0));
        // wentAsync shows the receiver called goAsync, so its pending result is finished later by
        // the task.
        assertTrue(receiver.wentAsync());
        Future<?> done = ((ShadowBroadcastPendingResult) Shadow.extract(receiver.getOriginalPendingResult())).getFuture();
        waitFor(() -> "New issue".equals(shownText()) && new DownloadedIssueRepo(app).getDownloadedIssue("1") != null);
        waitFor(done::isDone);
        push("message", "No issue named");
        // A push without a productId posts no new notification under id 1, so the old text stays.
        assertEquals("New issue", shownText());

        push("content-available", "0", "message", "Hello readers");
        assertEquals("Hello readers", shownText());

        push("message_type", "send_error", "message", "x");
        // Error and deleted-messages pushes get fixed prefixes in their notification text.
        assertTrue(shownText().startsWith("Send error: "));
        push("message_type", "deleted_messages");
        assertTrue(shownText().startsWith("Deleted messages on server: "));
    }

    @Test
    public void startRegistersTheDeviceOnce() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        HomeViewActivity activity = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        // Registration writes two server records: the first carries push_enabled and the second
        // the device token.
        waitFor(() -> registrations().size() == 2 && MCPublisher.sharedPublisher(activity).isReady());
        // push_enabled is "1" in the first record.
        assertEquals("1", registrations().get(0).get("push_enabled"));
        assertEquals(DEVICE, registrations().get(1).get("device_token"));
        var prefs = app.getSharedPreferences("HomeViewActivity1", 0);
        assertEquals(DEVICE, prefs.getString(GCMHelper.PROPERTY_REG_ID, null));
        assertEquals(1743811276, prefs.getInt("appVersion", 0)); // the manifest's versionCode
        // Expiry is about one week ahead: 7 × 24 × 3,600,000 = 604,800,000 ms, allowing 60,000 ms
        // for the test's own time.
        assertEquals(7 * 24 * 3600_000L, prefs.getLong("onServerExpirationTimeMs", 0) - System.currentTimeMillis(), 60000);

        // A second home screen finds the stored registration still valid, so the count stays at 2.
        Robolectric.buildActivity(HomeViewActivity.class).setup();
        waitFor(() -> MCPublisher.sharedPublisher(activity).isReady());
        assertEquals(2, registrations().size());
    }

    @Test
    public void registrationHoldsUntilTheVersionChangesOrItExpires() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        GCMHelper helper = GCMHelper.getSharedHelper();
        var prefs = app.getSharedPreferences("HomeViewActivity1", 0);
        // Creating the shared publisher is enough to start registration; no activity is built
        // here.
        MCPublisher.sharedPublisher(app); // registers
        waitFor(() -> registrations().size() == 2 && !helper.getRegistrationId().isEmpty());
        int version = prefs.getInt("appVersion", 0);

        // A stored version one lower than the running app makes the stored id count as empty.
        prefs.edit().putInt("appVersion", version - 1).commit();
        assertEquals("", helper.getRegistrationId());
        helper.registerDevice(app);
        // Registering again adds two more records (2 to 4) and saves the current version back.
        waitFor(() -> registrations().size() == 4 && prefs.getInt("appVersion", 0) == version);

        // An expiry 1 ms in the past also empties the id; registering again brings the count to 6
        // and restores the id.
        prefs.edit().putLong("onServerExpirationTimeMs", System.currentTimeMillis() - 1).commit();
        assertEquals("", helper.getRegistrationId());
        helper.registerDevice(app);
        waitFor(() -> registrations().size() == 6 && DEVICE.equals(helper.getRegistrationId()));
    }
}
