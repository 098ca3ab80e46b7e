/*
 * Drives the subscription screens under Robolectric. The home screen's subscribe button opens
 * SubscriptionActivity, whose buttons follow store prices and the magazine's settings, and its
 * Current subscribers button opens a bonus-code form. Every test starts with home(), directly or
 * through subscriptions(), which waits for the publisher to register with the test server.
 * tapToOpen turns each tap's recorded intent into a set-up activity. useMagazine replaces the
 * publisher's magazine by reflection, so screens built after it see only the flags given.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.altaren.bcdjbfdigbffei.R;
import com.android.billingclient.api.BillingStandInStore;
import com.lanrevel.magcast.activities.*;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.models.MCMagazine;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest extends AppTestCase {

    static MCPublisher publisher() {
        return MCPublisher.sharedPublisher(RuntimeEnvironment.getApplication());
    }

    static HomeViewActivity home() throws Exception {
        HomeViewActivity home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        // the registration that the publisher starts must end before the next test clears the app
        waitFor(() -> publisher().isReady() && !server.recorded("registrations").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // publisher's delayed clean-up
        return home;
    }

    /** Taps the view and starts the activity it asked for. */
    static <T extends Activity> T tapToOpen(Activity from, View view, Class<T> type) {
        // Robolectric records the started intent rather than opening it; a tap that starts nothing
        // leaves null and fails at getComponent.
        view.performClick();
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The same intent builds the new activity, so whatever it carries reaches that activity as
        // it would on a device.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    static SubscriptionActivity subscriptions() throws Exception {
        HomeViewActivity home = home();
        return tapToOpen(home, home.findViewById(R.id.subscribeButton), SubscriptionActivity.class);
    }

    static List<String> buttons(Activity activity) {
        List<String> texts = new ArrayList<>();
        ViewGroup container = activity.findViewById(R.id.mainContainer);
        // Children 0 and 1 are skipped, and every later child is cast to Button; + "" turns its
        // text into a String.
        for (int i = 2; i < container.getChildCount(); i++) {
            texts.add(((Button) container.getChildAt(i)).getText() + "");
        }
        return texts;
    }

    static View button(Activity activity, String text) {
        // Index 2 plus the text's place in buttons; an unknown text gives indexOf -1 and so
        // returns child 1.
        return ((ViewGroup) activity.findViewById(R.id.mainContainer)).getChildAt(2 + buttons(activity).indexOf(text));
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null until any alert has shown, which lets waitFor poll on it.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The magazine the server would give with these settings true. */
    static void useMagazine(String... settings) throws Exception {
        // Each named setting is put as true; every other key is absent from the JSON.
        JSONObject json = new JSONObject();
        for (String setting : settings) {
            json.put(setting, true);
        }
        // A renamed field makes getDeclaredField throw NoSuchFieldException; setAccessible lets
        // the set reach the field whatever its access.
        Field field = MCPublisher.class.getDeclaredField("magazine");
        field.setAccessible(true);
        field.set(publisher(), new MCMagazine(json, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void listsSubscriptionsWithStorePricesAndATapBuysThenThanks() throws Exception {
        // 4_990_000 micros is the 4.99 EUR that the monthly label ends with once details arrive.
        BillingStandInStore.giveSubscriptionDetails("sub_monthly", 4_990_000, "EUR");
        // Queued before the tap, so the billing flow it starts takes a paid purchase.
        BillingStandInStore.queuePaidPurchase("sub_monthly");
        SubscriptionActivity activity = subscriptions();
        // Details come back through the main looper after setup, so the label is polled rather
        // than read at once.
        waitFor(() -> buttons(activity).get(0).endsWith("4.99 EUR"));
        assertEquals("Stories, maps and recipes from the coast, every month.",
                ((TextView) activity.findViewById(R.id.subscriptionTeaserTextView)).getText() + "");
        // No details were given for the yearly product, so its label has no price.
        assertEquals(List.of("Monthly subscription - 4.99 EUR", "Yearly subscription"), buttons(activity).subList(0, 2));

        button(activity, "Monthly subscription - 4.99 EUR").performClick();
        // The thanks dialog is checked only after the magazine's subscription status turns 1.
        waitFor(() -> publisher().getMagazine().getSubscriptionStatus() == 1);
        assertEquals(activity.getString(R.string.subscribed_successfully), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick(); // ok
        waitFor(activity::isFinishing);
    }

    @Test
    public void theMagazinesSettingsGiveTheButtons() throws Exception {
        assertEquals(List.of("Monthly subscription", "Yearly subscription", "Current subscribers", "Sign up", "Sign in"),
                buttons(subscriptions()));
        // With no flag true, only the two subscription buttons show, so the extras are empty.
        assertEquals("[]", extraButtonsWith());
        assertEquals("[Current subscribers]", extraButtonsWith("isBonus"));
        assertEquals("[Current subscribers]", extraButtonsWith("doExternalIntegration"));
        assertEquals("[Sign up, Sign in]", extraButtonsWith("doPrivateSubscription"));
    }

    /**
     * Each call swaps the magazine, builds a fresh screen and drops its first two buttons; for
     * example, doPrivateSubscription alone leaves [Sign up, Sign in].
     */
    private String extraButtonsWith(String... settings) throws Exception {
        useMagazine(settings);
        List<String> texts = buttons(Robolectric.buildActivity(SubscriptionActivity.class).setup().get());
        return texts.subList(2, texts.size()).toString();
    }

    @Test
    public void aKnownBonusCodeSubscribesDownloadsTheNewestRegularIssueAndThanks() throws Exception {
        SubscriptionActivity subscriptions = subscriptions();
        Activity form = tapToOpen(subscriptions, button(subscriptions, "Current subscribers"), CurrentSubscribersActivity.class);
        type(form, R.id.bonusCodeEditText, "BONUS-2026");
        form.findViewById(R.id.submitButton).performClick();

        // The invisible issue 5 is the newest regular one; the subscriber now has it, so it is listed.
        waitFor(() -> publisher().issueWithIssueNo("5").getStatus() == 2);
        assertEquals(1, publisher().getMagazine().getSubscriptionStatus());
        assertEquals(form.getString(R.string.subscribed_successfully), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick(); // ok
        waitFor(form::isFinishing);
    }

    @Test
    public void theFormAsksToFillItInAndShowsTheServersRefusal() throws Exception {
        home();
        // Opened directly, after home() has the publisher ready and registered.
        Activity form = Robolectric.buildActivity(CurrentSubscribersActivity.class).setup().get();
        // Submitted with the bonus code empty, which brings up the fill-required-fields message.
        form.findViewById(R.id.submitButton).performClick();
        waitFor(() -> form.getString(R.string.current_subscribers_please_fill_required_fields).equals(dialogMessage()));

        type(form, R.id.bonusCodeEditText, "NOT-A-CODE");
        form.findViewById(R.id.submitButton).performClick();
        waitFor(() -> "The bonus code is not valid.".equals(dialogMessage()));
        // A refused code leaves the status at 0 and the form open for another try.
        assertEquals(0, publisher().getMagazine().getSubscriptionStatus());
        assertFalse(form.isFinishing());
    }

    @Test
    public void currentSubscribersLayoutFollowsBonusAndExternalIntegration() throws Exception {
        home();
        // The three letters stand for the bonus block, the external-site block and the "or" text,
        // in that order. V means visible and G means any other visibility, and the description
        // follows; isBonus alone gives VGG.
        assertEquals("VGG Enter your bonus code to get access to all issues.", layoutWith("isBonus"));
        assertEquals("GVG Sign in with your account on our website to get access to all issues.", layoutWith("doExternalIntegration"));
        assertEquals("VVV Enter your bonus code, or sign in with your account on our website.", layoutWith("isBonus", "doExternalIntegration"));
    }

    private String layoutWith(String... settings) throws Exception {
        useMagazine(settings);
        // Built after useMagazine, so the form reads the swapped magazine when it sets up.
        Activity form = Robolectric.buildActivity(CurrentSubscribersActivity.class).setup().get();
        String layout = "";
        for (int id : new int[] {R.id.bonusCodeBlock, R.id.externalSiteBlock, R.id.orTextView}) {
            layout += form.findViewById(id).getVisibility() == View.VISIBLE ? "V" : "G";
        }
        return layout + " " + ((TextView) form.findViewById(R.id.descriptionTextView)).getText();
    }
}
