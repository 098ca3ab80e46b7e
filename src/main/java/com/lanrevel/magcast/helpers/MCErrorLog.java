/*
 * Reports a Throwable to the error-log endpoint. The public sendError turns it into an
 * MCErrorEntity holding the message and the full stack trace. The private overload adds device
 * identity, app name and a device string. It then posts everything as form fields through
 * HttpRequestHelper.makePostRequest on the calling thread and ignores the result.
 */
package com.lanrevel.magcast.helpers;

import android.content.Context;
import android.os.Build;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.constants.Constants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MCErrorLog {
	
	public static void sendError(Throwable exc, Context context)
	{
		StringWriter errors = new StringWriter();
		exc.printStackTrace(new PrintWriter(errors));
		String throwableDescription = errors.toString();
		MCErrorEntity errorEntity = new MCErrorEntity();
		errorEntity.code = "Exception";
		errorEntity.description = exc.getLocalizedMessage() + "\n" + throwableDescription;
		errorEntity.name = exc.getMessage();
		sendError(errorEntity, context);
	}
	
	private static void sendError(MCErrorEntity error, Context context){
		MCPublisher publisher = MCPublisher.sharedPublisher(null);
		error.deviceToken = publisher.getDeviceToken();
		// A missing or empty device token falls back to the device id.
		if (error.deviceToken == null || error.deviceToken.length() == 0)
		{
			error.deviceToken = publisher.getDeviceId();
		}
		String appName = context.getString(R.string.app_name);
		// The magazine name, when known, replaces the app_name resource.
		if (publisher.getMagazine() != null && publisher.getMagazine().getName() != null)
		{
			appName = publisher.getMagazine().getName();
		}
		error.device = getDeviceName() + " " + Build.VERSION.RELEASE;
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("device_token", error.deviceToken));
		data.add(new BasicNameValuePair("error_code", error.code));
		data.add(new BasicNameValuePair("error_description", error.description));
		data.add(new BasicNameValuePair("error_name", error.name));
		data.add(new BasicNameValuePair("error_app_name", appName));
		data.add(new BasicNameValuePair("error_device", error.device));
		// makePostRequest appends its own device_token and device_id, so the posted form carries
		// device_token twice.
		HttpRequestHelper.makePostRequest(Constants.ERROR_LOG_URL, data, context);
	}

    /**
     * Avoids repeating the brand: manufacturer samsung with model SM-G950F gives "Samsung
     * SM-G950F", while motorola with model "motorola one" gives "Motorola one"; the prefix check
     * is case-sensitive.
     */
    private static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}


    /**
     * Only the first character is uppercased, and null or empty input gives an empty string.
     */
    private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	} 
	
	static class MCErrorEntity {
		public String code;
		public String description; 
		public String name;
		public String deviceToken;
		public String device;
	}
}
