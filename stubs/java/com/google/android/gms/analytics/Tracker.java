// Stand-in for the analytics library: a tracker that records each hit with its current screen name.
package com.google.android.gms.analytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private volatile String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>(params);
        hit.put("screenName", screenName);
        GoogleAnalytics.record(Collections.unmodifiableMap(hit));
    }
}
