// Stand-in for the analytics library: sends nothing anywhere; it records the hits its trackers are sent so
// a test can read them through sentHits().
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();
    private static final List<Map<String, String>> hits = new ArrayList<>();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    // The tracking id resource is not read: nothing is sent.
    public Tracker newTracker(int resourceId) {
        return new Tracker();
    }

    // Every hit sent so far, oldest first, each with its "screenName" entry.
    public static List<Map<String, String>> sentHits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    static void record(Map<String, String> hit) {
        synchronized (hits) {
            hits.add(hit);
        }
    }
}
