/*
 * Signs users in, up and out, and requests password resets against Constants.SERVER_USERS_URL.
 * Results are kept in the private MyPreferences SharedPreferences file. The network methods post
 * form parameters through HttpRequestHelper on a new thread and parse the JSON reply there.
 * Outcomes are announced only as local broadcasts, so screens register for SIGNED_IN,
 * FAILED_TO_SIGN_IN and the other actions instead of getting a return value. isAuthenticated,
 * getUserId and getPassword read back what a successful sign-in stored.
 */
package com.lanrevel.magcast.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanrevel.magcast.constants.Constants;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserHelper {
    /**
     * These are preference keys; every method opens the same MyPreferences file, so reads see what
     * parseSignInResponse and signOut write.
     */
    private static String AUTHENTICATED_USER_ID_KEY = "UserAuthenticatedUserIdKey";
    private static String AUTHENTICATED_PASSWORD_KEY = "UserAuthenticatedPasswordKey";
    private static String AUTHENTICATED_KEY = "UserIsAuthenticatedKey";

    public static String SIGNED_IN = "UserIsSignedInNotification";
    public static String SIGNED_OUT = "UserIsSignedOutNotification";

    public static String FAILED_TO_SIGN_IN = "UserFailedToSignInNotification";
    public static String RESETED_PASSWORD = "UserResetedPasswordNotification";
    public static String FAILED_TO_RESET_PASSWORD = "UserFailedToResetPasswordNotification";


    /**
     * Extra key that carries the error text on the two failure broadcasts.
     */
    public static String NOTIFICATION_MESSAGE = "message";


    protected LocalBroadcastManager broadCastManager;

    public UserHelper(Context context) {
        super();
        // getInstance returns the app-wide manager, so broadcasts reach receivers registered from
        // any screen.
        broadCastManager = LocalBroadcastManager.getInstance(context);
    }

    public boolean isAuthenticated(Context cxt) {
        SharedPreferences settings = cxt.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return settings.getBoolean(AUTHENTICATED_KEY, false);
    }

    /**
     * 0 means no user is stored, either because no one has signed in or because the user signed
     * out.
     */
    public Integer getUserId(Context cxt) {
        SharedPreferences settings = cxt.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return settings.getInt(AUTHENTICATED_USER_ID_KEY, 0);
    }

    public String getPassword(Context cxt) {
        SharedPreferences settings = cxt.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Holds the password returned by the server at sign-in, which is not necessarily what the
        // user typed; it is empty when signed out.
        return settings.getString(AUTHENTICATED_PASSWORD_KEY, "");
    }

    /**
     * Returns at once. The result arrives later as SIGNED_IN plus magazineStatusChanged, or as
     * FAILED_TO_SIGN_IN with a message.
     */
    public void signIn(String email, String password, final Context context) {
        final String url = Constants.SERVER_USERS_URL + "/signIn";
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result = HttpRequestHelper.makePostRequest(url, params, context);
                parseSignInResponse(result, context);
            }
        }).start();
    }

    /**
     * Uses the sign-in parser, so a successful sign-up stores the credentials and broadcasts
     * SIGNED_IN just as signIn does.
     */
    public void signUp(String name, String email, String password, final Context context) {
        final String url = Constants.SERVER_USERS_URL + "/signUp";
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("password", password));
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result = HttpRequestHelper.makePostRequest(url, params, context);
                parseSignInResponse(result, context);
            }
        }).start();

    }

    /**
     * Runs on the request thread. Expected replies: status success with result.userId and
     * result.password, or status error with result as the message. A null reply, any other status
     * or a missing key becomes a failure broadcast.
     */
    private void parseSignInResponse(JSONObject jsonObject, Context context) {
        if(jsonObject == null) {
            sendUserFailedToSignInNotification("Server error");
            return;
        }
        try {
            String status = jsonObject.getString("status");
            if (status.equals("success")) {
                JSONObject result = jsonObject.getJSONObject("result");
                Integer userId = result.getInt("userId");
                String password = result.getString("password");
                SharedPreferences settings = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(AUTHENTICATED_USER_ID_KEY, userId);
                editor.putString(AUTHENTICATED_PASSWORD_KEY, password);
                editor.putBoolean(AUTHENTICATED_KEY, true);
                // apply writes to disk in the background but updates the in-memory values at once,
                // so isAuthenticated is already true when receivers of SIGNED_IN read it.
                editor.apply();
                sendUserSignedInNotification();
            }
            else if(status.equals("error")) {
                // A missing result key throws, and the catch reports it with the JSON error text.
                sendUserFailedToSignInNotification(jsonObject.getString("result"));
            }
            else {
                sendUserFailedToSignInNotification("Server error");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendUserFailedToSignInNotification(e.getLocalizedMessage());
        }
    }

    public void signOut(Context context) {
        SharedPreferences settings = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(AUTHENTICATED_USER_ID_KEY);
        editor.remove(AUTHENTICATED_PASSWORD_KEY);
        // The flag is set to false rather than removed; isAuthenticated reads false either way.
        editor.putBoolean(AUTHENTICATED_KEY, false);
        editor.apply();
        // Unlike the network methods, this runs synchronously on the caller's thread.
        sendUserSignedOutNotification();

    }

    /**
     * Only broadcasts RESETED_PASSWORD or FAILED_TO_RESET_PASSWORD; stored preferences do not
     * change.
     */
    public void resetPassword(String email, final Context context) {
        final String url = Constants.SERVER_USERS_URL + "/resetPassword";
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result = HttpRequestHelper.makePostRequest(url, params, context);
                parseResetPasswordResponse(result);
            }
        }).start();
    }

    /**
     * Uses the same status handling as sign-in, but success stores nothing.
     */
    private void parseResetPasswordResponse(JSONObject jsonObject) {
        if(jsonObject == null) {
            sendUserFailedToResetPasswordNotification("Server error");
            return;
        }
        try {
            String status = jsonObject.getString("status");
            if (status.equals("success")) {
                sendUserResetedPassword();
            }
            else if(status.equals("error")) {
                sendUserFailedToResetPasswordNotification(jsonObject.getString("result"));
            }
            else {
                sendUserFailedToResetPasswordNotification("Server error");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendUserFailedToResetPasswordNotification(e.getLocalizedMessage());
        }
    }


    /**
     * Sent from the request thread; LocalBroadcastManager delivers it to receivers on the main
     * thread. The extra magazineStatusChanged broadcast is sent only on sign-in, not on sign-out.
     */
    private void sendUserSignedInNotification() {
        Intent intent = new Intent(SIGNED_IN);
        broadCastManager.sendBroadcast(intent);
        Intent magazineStatusIntent = new Intent("magazineStatusChanged");
        broadCastManager.sendBroadcast(magazineStatusIntent);

    }

    private void sendUserSignedOutNotification() {
        Intent intent = new Intent(SIGNED_OUT);
        broadCastManager.sendBroadcast(intent);
    }

    private void sendUserFailedToSignInNotification(String message) {
        Intent intent = new Intent(FAILED_TO_SIGN_IN);
        intent.putExtra(NOTIFICATION_MESSAGE, message);
        broadCastManager.sendBroadcast(intent);
    }

    private void sendUserResetedPassword() {
        Intent intent = new Intent(RESETED_PASSWORD);
        broadCastManager.sendBroadcast(intent);
    }

    private void sendUserFailedToResetPasswordNotification(String message) {
        Intent intent = new Intent(FAILED_TO_RESET_PASSWORD);
        intent.putExtra(NOTIFICATION_MESSAGE, message);
        broadCastManager.sendBroadcast(intent);
    }


}
