/*
 * Sends the app's HTTP traffic in two styles: form-encoded POSTs that block the calling thread and
 * return the response body parsed as a JSON object, and event-logging GETs that are queued on
 * OkHttp and return at once. makePostRequest first appends the device token and device id from the
 * shared MCPublisher. When UserHelper reports a signed-in user, it also appends the user id and
 * password. makeRegularPostRequest posts the given pairs unchanged. Both POST methods log network
 * and parse failures and return null instead of throwing. formatCustomVars packs a map into the
 * single encoded value sent by logEventWithEventCodeAndCustomVars.
 */
package com.lanrevel.magcast.helpers;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanrevel.magcast.constants.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestHelper {
	
	public static JSONObject makePostRequest (String url, List<NameValuePair> pairs, Context context) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		JSONObject jsonObject = null;
		try {
			// A null list is replaced by a new one, but a non-null list is the caller's own and
			// the extra fields are appended to it in place, so passing the same list again adds
			// them twice.
			if (pairs == null)
			{
				pairs = new ArrayList<NameValuePair>(1);
			}
			MCPublisher publisher = MCPublisher.sharedPublisher(context);
			pairs.add(new BasicNameValuePair("device_token", publisher.getDeviceToken()));
			pairs.add(new BasicNameValuePair("device_id", publisher.getDeviceId()));
			Log.i(MCBroadcastReceiver.TAG, "device_token: " + publisher.getDeviceToken());
			Log.i(MCBroadcastReceiver.TAG, "device_id: " + publisher.getDeviceId());
			
			UserHelper userHelper = new UserHelper(context);
			if (userHelper.isAuthenticated(context)){
				pairs.add(new BasicNameValuePair("user_id", userHelper.getUserId(context).toString()));
				pairs.add(new BasicNameValuePair("password", userHelper.getPassword(context)));
			}
			
			// The UrlEncodedFormEntity constructor can throw UnsupportedEncodingException, a
			// subclass of IOException, which lands in the IO error branch below.
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			//Execute and get the response.
			String results = httpClient.execute(httpPost, new BasicResponseHandler());
			// BasicResponseHandler throws HttpResponseException, an IOException, for status codes
			// of 300 or above, and JSONObject rejects a body that is not a JSON object, so both
			// cases end with a null return.
			jsonObject = new JSONObject(results);
		} catch (MalformedURLException e) {
			Log.d("sender", "Wrong URL error");
			e.printStackTrace();
		} catch (IOException e) {
			Log.d("sender", "IO error");
			e.printStackTrace();
		} catch (JSONException e) {
			Log.d("sender", "JSON parse error");
			e.printStackTrace();
		}
		
		return jsonObject;
	}
	
	public static JSONObject makeRegularPostRequest (String url, List<NameValuePair> pairs, Context context) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		JSONObject jsonObject = null;
		try {
			if (pairs == null)
			{
				pairs = new ArrayList<NameValuePair>(1);
			}
			Log.i(MCBroadcastReceiver.TAG, "params: "+pairs);
			
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			//Execute and get the response.
			String results = httpClient.execute(httpPost, new BasicResponseHandler());
			jsonObject = new JSONObject(results);
		} catch (MalformedURLException e) {
			Log.d("sender", "Wrong URL error");
			e.printStackTrace();
		} catch (IOException e) {
			Log.d("sender", "IO error");
			e.printStackTrace();
		} catch (JSONException e) {
			Log.d("sender", "JSON parse error");
			e.printStackTrace();
		}
		
		return jsonObject;
	}
	
	public static void logEventWithEventCode(final String eventCode, Context context) throws JSONException
	{
		final String userCode = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.EVENT_USER_CODE, null);
		// The parts are joined without encoding, and if no user code is stored, string
		// concatenation puts the text "null" into the query.
		String eventUrl = Constants.MAGSFAST_EVENTS_URL + "publication_id=" + Constants.MAGAZINE_ID + "&user_code=" + userCode + "&event_code=" + eventCode;
		Log.i(MCBroadcastReceiver.TAG, "logEventWithEventCode: eventUrl: " + eventUrl);
		OkHttpClient client = new OkHttpClient();
		 Request request = new Request.Builder()
		      .url(eventUrl)
		      .build();
		 // enqueue runs the call on OkHttp's dispatcher thread and this method returns before any
		 // response arrives; failures are only printed, never reported to the caller.
		 client.newCall(request).enqueue(new Callback() {
		      @Override public void onFailure(Call call, IOException e) {
		        e.printStackTrace();
		      }

		      @Override public void onResponse(Call call, Response response) throws IOException {
		        if (response.isSuccessful()) {
		          Log.i(MCBroadcastReceiver.TAG, "logEventWithEventCode: " + eventCode);
		        }
		        // Closing the response releases its connection, which is needed because the body
		        // is never read.
		        response.close();
		      }
		    });
	}
	
	public static void logEventWithEventCodeAndCustomVars (final String eventCode, Map<String, String> customVars, Context context) throws JSONException, UnsupportedEncodingException
	{

		final String userCode = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.EVENT_USER_CODE, null);
        String customVarsFormatted = HttpRequestHelper.formatCustomVars(customVars);

        String eventUrl = Constants.MAGSFAST_EVENTS_URL + "publication_id=" + Constants.MAGAZINE_ID + "&user_code=" + userCode + "&event_code=" + eventCode + "&custom_vars=" + customVarsFormatted;
        Log.i(MCBroadcastReceiver.TAG, "logEventWithEventCode: eventUrl: " + eventUrl);
		OkHttpClient client = new OkHttpClient();
		 Request request = new Request.Builder()
		      .url(eventUrl)
		      .build();
		 client.newCall(request).enqueue(new Callback() {
		      @Override public void onFailure(Call call, IOException e) {
		        e.printStackTrace();
		      }

		      @Override public void onResponse(Call call, Response response) throws IOException {
		        if (response.isSuccessful()) {
		          Log.i(MCBroadcastReceiver.TAG, "logEventWithEventCode: " + eventCode);
		        }
		        response.close();
		      }
		    });
	}

    /**
     * Joins entries as key__value separated by ||, in the map's iteration order, with spaces in
     * keys turned into underscores, then lowercases and URL-encodes the whole string. For example,
     * "Page Name" to "Cover" becomes page_name__cover, and a following entry "b" to "Y" makes it
     * page_name__cover%7C%7Cb__y. An empty map yields an empty string, and a null value becomes
     * the text null.
     */
    public static String formatCustomVars(Map<String, String> customVars) throws UnsupportedEncodingException {
        String customVarsFormatted = "";
        for (Map.Entry<String, String> customVar : customVars.entrySet()) {
            String paramName = customVar.getKey().replaceAll(" ", "_");
            String paramValue = customVar.getValue();
            if (customVarsFormatted.isEmpty()) {
                customVarsFormatted = paramName + "__" + paramValue;
            } else {
                customVarsFormatted = customVarsFormatted + "||" + paramName + "__" + paramValue;
            }
        }

        // Lowercasing applies to keys and values alike, and URLEncoder turns each | into %7C and
        // any space left in a value into +.
        customVarsFormatted = URLEncoder.encode(customVarsFormatted.toLowerCase(), "UTF-8");
        return customVarsFormatted;
    }

}
