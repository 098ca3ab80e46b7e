package com.lanrevel.magcast.helpers;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.lanrevel.magcast.constants.Constants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PushServiceHelper {

	/**
	 * Reports on the server whether the device shows notifications. Makes a network request, so
	 * it must be called off the main thread.
	 */
	public static void updateDeviceStatus(Context context) {
		boolean pushEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("push_enabled", pushEnabled ? "1" : "0"));
		HttpRequestHelper.makePostRequest(Constants.SERVER_USERS_URL + "/deviceStatus", params, context);
	}
}
