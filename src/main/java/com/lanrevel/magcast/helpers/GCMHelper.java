package com.lanrevel.magcast.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanrevel.magcast.constants.Constants;

/**
 * 
 * This class will handle push notification management
 * <br><br>
 * It will:
 * <ul>
 * <li>Register device</li>
 * <li>Obtain unique device id</li>
 * <li>Store id locally</li>
 * <li>Send registration to server</li>
 * </ul>
 * 
 */
public class GCMHelper 
{
	/**
	 * If this key is received as null or empty we don't have an id and the device should be registered again
	 */
	public static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Preference key for the app version code the registration was stored with
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	
	/*
	 * Preference key for the time after which the stored registration is treated as expired
	 */
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME =
            "onServerExpirationTimeMs";

	static final String TAG = "GCMDemo";
	Context context;

	public static final String EXTRA_MESSAGE = "message";
	
	
	/**
	 * Registration id (the device's Android id)
	 */
	String regid;
	
	/**
	 * Google Cloud messaging instance (static class of GCM lib)
	 */
	GoogleCloudMessaging gcm;
	
	/**
	 * Time a stored registration stays valid
	 */
    
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
	

	/**
	 * Shared instance of this helper
	 */
	private static GCMHelper gcmHelper;
	
	/**
	 * Initializes new or returns already initialized instance
	 * @return  Initialized instance of GCM helper
	 */
	public static GCMHelper getSharedHelper()
	{
		// Created on first use. Later calls return the same instance.
		if(gcmHelper == null)
		{
			gcmHelper = new GCMHelper();
		}
		
		return gcmHelper;
	}
	
	/**
	 * Registers the device for push notifications.
	 * If there is no valid registration ID, we will call registerBackground() to register Device and save it in preferences
	 */
    public void registerDevice(Context context)
    {
    	// Stored because getRegistrationId and the background task both read this context. It must
    	// be set before either runs.
    	this.context = context;
    	regid = getRegistrationId();
    	
    	// An empty id means it is missing, was stored by another app version, or has expired.
    	// Registration runs asynchronously, so the regid logged below may still be empty.
    	if (regid.length() == 0)
    	{
    		registerBackground();
    	}

        Log.d(TAG, "Registration id "+regid);
        gcm = GoogleCloudMessaging.getInstance(context);
    }
    
	/**
	 * Returns locally stored registration id
	 * If it's not saved, the app version changed or it expired we will return empty string;
	 * @return locally stored registration id
	 */
	public String getRegistrationId()
	{
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.length() == 0)
	    {
	        Log.v(TAG, "Registration not found.");
	        return "";
	    }

	    // Integer.MIN_VALUE as the default makes a missing stored version count as a version
	    // change.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);

	    if (registeredVersion != currentVersion || isRegistrationExpired())
	    {
	        Log.v(TAG, "App version changed or registration expired.");
	        return "";
	    }
	    return registrationId;
	}
    
    private SharedPreferences getGCMPreferences(Context context)
    {
    	// The file name combines a fixed prefix with the magazine id, so each magazine keeps its
    	// own registration.
    	return context.getSharedPreferences("HomeViewActivity" + Constants.MAGAZINE_ID, Context.MODE_PRIVATE);
    }
	
	private static int getAppVersion(Context context)
	{
	    try
	    {
	        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        // The app's own package is expected to be found, so this case surfaces as an unchecked
	        // exception.
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	private boolean isRegistrationExpired()
	{
		final SharedPreferences prefs = getGCMPreferences(context);
 
		// The default of -1 makes a missing expiry count as already expired.
		long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);

		return System.currentTimeMillis() > expirationTime;
	}
	
	/**
	 * Register a device on a separate thread
	 * <br><br>
	 * It will:
	 * <ul>
	 * <li>Obtain unique device id and store it locally</li>
	 * <li>Update registration status on server</li>
	 *</ul>
	 */
	private void registerBackground()
	{
		// doInBackground runs off the main thread, so registerDevice returns before the id is
		// stored.
		new RegisterDeviceOnGCM().execute(null, null, null);
	}

	
	
	/**
	 * A task that will register a user for push notifications
	 * <br><br>
	 * It will:
	 * <ul>
	 * <li> Get the device's Android id as registration id</li>
	 * <li> Store registration id locally</li>
	 * <li>Call server to register it.</li>
	 * </ul>
	 *
	 */
	private class RegisterDeviceOnGCM extends AsyncTask<Void, Integer, String>
	{
		@Override
		protected void onPostExecute(String result) 
		{	
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(Void... voids) 
		{
			// The stored id is the device's ANDROID_ID, not a token from GoogleCloudMessaging.
			regid =	Settings.Secure.getString(context.getContentResolver(), 	Settings.Secure.ANDROID_ID);

			// Device status is updated first and the id is saved next. If the POST below throws,
			// the saved id is already stored.
			PushServiceHelper.updateDeviceStatus(context);
			//Save id to local storage
			setRegistrationId(context,regid);

			HttpRequestHelper.makePostRequest(Constants.SERVER_USERS_URL, null, context);

			return "";
		}
	}
	
	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void setRegistrationId(Context context, String regId)
	{
	  final SharedPreferences prefs = getGCMPreferences(context);
	  int appVersion = getAppVersion(context);
	  SharedPreferences.Editor editor = prefs.edit();
	  editor.putString(PROPERTY_REG_ID, regId);
	  editor.putInt(PROPERTY_APP_VERSION, appVersion);
	  // Expiry is one week ahead: 1000 * 3600 * 24 * 7 = 604,800,000 ms. This fits in int before
	  // it is added to the long time.
	  editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS);
	  // commit writes synchronously. This method is called only from doInBackground, so it runs
	  // off the main thread.
	  editor.commit();
	}


}
