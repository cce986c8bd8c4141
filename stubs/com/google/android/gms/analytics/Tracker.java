/*
 * Stand-in for the analytics service's Tracker: each hit is written to the log, tagged
 * "Analytics", with its tracking id, the screen name and the hit's fields. No network.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Unlike the real Tracker, enabling advertising-id collection here only sets a flag printed in
 * each log line.
 */
public class Tracker {
    private final String trackingId;
    private boolean advertisingIdCollection;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", trackingId + " screen=" + screenName + " adid=" + advertisingIdCollection + " " + new TreeMap<String, String>(hit));
    }
}
