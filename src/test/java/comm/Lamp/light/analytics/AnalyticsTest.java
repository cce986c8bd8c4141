/*
 * Checks the application's trackers. For each TrackerType, getTracker must return the same cached
 * object twice, and a screen view sent through it must log a line that starts with that type's id.
 * The ids are picked by ordinal, so their order must match the enum's.
 */
package comm.Lamp.light.analytics;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.HitBuilders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void getTrackerCachesOneTrackerPerTypeWithItsOwnId() {
        Analytics analytics = (Analytics) RuntimeEnvironment.getApplication();
        String[] ids = {"UA-XXXXXXXX-X", "UA-00000000-1", "UA-00000000-2"};

        for (Analytics.TrackerType type : Analytics.TrackerType.values()) {
            assertSame(analytics.getTracker(type), analytics.getTracker(type));
            // Cleared, so entry 0 is this type's hit.
            ShadowLog.clear();
            analytics.getTracker(type).send(new HitBuilders.ScreenViewBuilder().build());
            assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.startsWith(ids[type.ordinal()] + " "));
        }
        // Different types never share a tracker.
        assertNotSame(analytics.getTracker(Analytics.TrackerType.GLOBAL_TRACKER), analytics.getTracker(Analytics.TrackerType.ECOMMERCE_TRACKER));
    }
}
