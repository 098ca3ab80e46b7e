/*
 * Reports an event to Google Analytics as a screen view whose screen name is the event
 * description. Each call builds a new tracker from the tracking-id resource and sends one hit.
 */
package com.lanrevel.magcast.helpers;

import android.content.Context;

import com.altaren.bcdjbfdigbffei.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MCAnalyticsHelper {

	public static void logEvent(String eventDescription, boolean logToFlurry, Context context)
	{
                //Google Analytics
		Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(R.string.ga_trackingId);
		if (tracker != null)
		{
			tracker.setScreenName(eventDescription);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
}
