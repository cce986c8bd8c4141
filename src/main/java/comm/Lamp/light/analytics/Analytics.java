/*
 * Hands out Google Analytics trackers from the application object. Each tracker is built on its
 * first request and then reused from a map keyed by tracker type. getTracker is synchronized, so
 * concurrent first calls for one type build only one tracker.
 */
package comm.Lamp.light.analytics;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import comm.Lamp.light.R;

import java.util.HashMap;

public class Analytics extends Application {
    public static int counter = 0;

    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    /**
     * Only touched inside the synchronized getTracker, and holds at most one tracker per key.
     */
    HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

    // Lazily creates and caches one tracker per type.
    synchronized public Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            Tracker tracker = null;
            if (trackerId == TrackerType.APP_TRACKER) {
                tracker = analytics.newTracker("UA-XXXXXXXX-X");
            } else if (trackerId == TrackerType.GLOBAL_TRACKER) {
                tracker = analytics.newTracker(R.xml.global_tracker);
            } else {
                // Any other id, including null, gets the ecommerce configuration and is cached
                // under that same key.
                tracker = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            trackers.put(trackerId, tracker);

        }
        return trackers.get(trackerId);
    }
}
