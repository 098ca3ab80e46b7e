/*
 * Checks the account flows end to end under Robolectric: signing in, signing up, wrong
 * credentials, password reset and signing out through the real screens, plus the private sign-in
 * reply parser called through reflection. Screen helpers, the test server and waitFor come from
 * SubscriptionsTest's static members, and UserHelper reads back what each flow stored. Replies
 * arrive asynchronously, so assertions on results wait with waitFor rather than checking right
 * after a click.
 */
package com.lanrevel.magcast;

import static com.lanrevel.magcast.SubscriptionsTest.*;
import static org.junit.Assert.*;

import android.content.*;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.activities.*;
import com.lanrevel.magcast.helpers.UserHelper;

import java.lang.reflect.Method;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends AppTestCase {

    private final Context app = RuntimeEnvironment.getApplication();
    private UserHelper users;

    @Before
    public void userHelper() {
        // A fresh UserHelper for each test, read against the application context.
        users = new UserHelper(app);
    }

    /**
     * Opens the subscriptions screen, taps Sign in, fills both fields and taps the given button,
     * so the same path serves sign-in and password reset.
     */
    private SignInActivity signIn(String email, String password, int button) throws Exception {
        SubscriptionActivity subscriptions = subscriptions();
        SignInActivity activity = tapToOpen(subscriptions, button(subscriptions, "Sign in"), SignInActivity.class);
        type(activity, R.id.emailEditText, email);
        type(activity, R.id.passwordEditText, password);
        activity.findViewById(button).performClick();
        return activity;
    }

    @Test
    public void signInStoresTheUserClosesAndASubscriberIsSubscribed() throws Exception {
        SignInActivity activity = signIn("reader@example.com", "secret", R.id.signInButton);
        // Checked right after the click: the status is still 0, because the sign-in completes
        // asynchronously.
        assertEquals(0, publisher().getMagazine().getSubscriptionStatus());
        waitFor(activity::isFinishing);
        // The account signed in here is expected to have id 1.
        assertEquals(1, (int) users.getUserId(app));
        // after the signed-in refresh that magazineStatusChanged starts
        waitFor(() -> publisher().isReady() && publisher().getMagazine().getSubscriptionStatus() == 1);
    }

    @Test
    public void signUpStoresTheNewUserAndClosesBothScreens() throws Exception {
        SubscriptionActivity subscriptions = subscriptions();
        SignUpActivity activity = tapToOpen(subscriptions, button(subscriptions, "Sign up"), SignUpActivity.class);
        type(activity, R.id.nameEditText, "Ann");
        type(activity, R.id.emailEditText, "ann@example.com");
        type(activity, R.id.passwordEditText, "pw");
        activity.findViewById(R.id.signUpButton).performClick();

        waitFor(activity::isFinishing);
        // Sign-up closes the subscriptions screen too, not only its own.
        assertTrue(subscriptions.isFinishing());
        // The stored id must equal the userId the server recorded for the new account, compared as
        // text.
        assertEquals(server.recorded("users").get(0).get("userId"), users.getUserId(app).toString());
    }

    @Test
    public void aWrongPasswordOrUnknownAddressShowsTheServersMessage() throws Exception {
        SignInActivity activity = signIn("reader@example.com", "wrong", R.id.signInButton);
        waitFor(() -> "The password is not correct.".equals(dialogMessage()));
        type(activity, R.id.emailEditText, "nobody@example.com");
        activity.findViewById(R.id.signInButton).performClick();
        waitFor(() -> "There is no account with this email address.".equals(dialogMessage()));
        // After both failures the screen stays open and no user is stored.
        assertFalse(activity.isFinishing());
        assertFalse(users.isAuthenticated(app));
    }

    @Test
    public void resetPasswordAnswersKnownAndUnknownAddresses() throws Exception {
        // An empty password is enough for a reset request.
        SignInActivity activity = signIn("reader@example.com", "", R.id.resetPasswordButton);
        waitFor(() -> app.getString(R.string.password_reset_sent).equals(dialogMessage()));
        type(activity, R.id.emailEditText, "nobody@example.com");
        activity.findViewById(R.id.resetPasswordButton).performClick();
        waitFor(() -> "There is no account with this email address.".equals(dialogMessage()));
    }

    @Test
    public void signOutForgetsTheUser() throws Exception {
        users.signIn("reader@example.com", "secret", app);
        waitFor(() -> users.isAuthenticated(app));
        button(subscriptions(), "Sign out").performClick();
        assertFalse(users.isAuthenticated(app));
        // The concatenation checks both at once: the id reads back as 0 and no password text
        // remains.
        assertEquals("0", users.getUserId(app) + users.getPassword(app));
    }

    @Test
    public void signInRepliesStoreTheUserOnlyOnSuccess() throws Exception {
        home();
        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getStringExtra(UserHelper.NOTIFICATION_MESSAGE));
            }
        }, new IntentFilter(UserHelper.FAILED_TO_SIGN_IN));
        Method parse = UserHelper.class.getDeclaredMethod("parseSignInResponse", JSONObject.class, Context.class);
        parse.setAccessible(true);
        // Five replies: none, an unknown status, an error with a message, success without a user
        // object, and success with one; only the last should store a user.
        for (String reply : new String[] {null, "{status:'odd'}", "{status:'error',result:'No.'}", "{status:'success',result:'x'}",
                "{status:'success',result:{userId:7,password:'t'}}"}) {
            // Asserted before each call, so a user stored by any of the first four replies fails
            // the next iteration.
            assertFalse(users.isAuthenticated(app));
            parse.invoke(users, reply == null ? null : new JSONObject(reply), app);
        }
        // Four failures are expected; local broadcasts are delivered later on the main looper,
        // hence the wait.
        waitFor(() -> heard.size() == 4);
        // Only the first three messages are pinned: no reply and an unknown status both give
        // Server error, and an error reply passes its result text through.
        assertEquals(List.of("Server error", "Server error", "No."), heard.subList(0, 3));
        // The fifth reply stored id 7 and password t.
        assertEquals("7t", users.getUserId(app) + users.getPassword(app));
    }
}
