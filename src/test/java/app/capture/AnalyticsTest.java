/*
 * Checks that the console address from R.string.console_url reaches both integrations. trackCount
 * puts a per-device session link in the tracker hit's &cd4 field, and clear stores a crash-details
 * link with a trailing timestamp among the crash reporter's values.
 */
package app.capture;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pro.userx.R;

import static org.junit.Assert.*;

/** The console address handed to the analytics tracker and the crash reporter. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void consoleAddressGoesToTrackerAndCrashReporter() throws Exception {
        Harness.start("demo-key", false);
        String console = Harness.app().getString(R.string.console_url);
        UserXApi api = RecordingSdk.getApi();
        // An argument that is not a Tracker produces no hit at all.
        api.trackCount("not a tracker", 1);
        assertTrue(Tracker.SENT.isEmpty());
        api.trackCount(new Tracker(), 4);
        Map<String, String> hit = Tracker.SENT.get(0);
        assertEquals(console + "console/videosessions/byDevice?externalId=" + UserXPrefs.getExternalId(), hit.get("&cd4"));

        // The number after &t= must be a millisecond time later than one minute before clear was
        // called.
        long before = System.currentTimeMillis() - 60_000;
        api.clear();
        String url = Crashlytics.VALUES.values().iterator().next();
        assertTrue(url, url.startsWith(console + "console/crash/details?externalId="));
        assertTrue(Long.parseLong(url.substring(url.indexOf("&t=") + 3)) > before);
    }
}
