/*
 * Checks the SNTP time path: waits for a TIME_INFO event and compares its serverTime with the
 * local clock, then checks that the time is cached in shared preferences and reused without a
 * network query. Clearing the cache drops the server time to 0, and a sync with an impossible
 * response delay fails and leaves sync unavailable. Finally it pauses and resumes an activity
 * twice to show that config requests depend on how long the app stayed paused.
 */
package app.capture;

import android.app.job.JobScheduler;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import app.capture.example.ExampleActivity;

import pro.userx.UrlBuilder;

import static org.junit.Assert.*;

/** SNTP time sync into the time info events, its cache, and the re-sync on a resume. */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {

    @Test
    public void serverTimeGoesIntoTimeInfoAndIsCached() throws Exception {
        Harness.start("demo-key", false);
        List<JSONObject> infos = Harness.events("TIME_INFO");
        // Polls up to 100 times with 100 ms of idling, about 10 s, until the first TIME_INFO event
        // exists.
        for (int i = 0; i < 100 && infos.isEmpty(); i++) {
            Harness.idle(100);
            infos = Harness.events("TIME_INFO");
        }
        long serverTime = infos.get(0).getLong("serverTime");
        // Allows 60 000 ms of drift between the server time and this machine's clock.
        assertTrue(Math.abs(serverTime - System.currentTimeMillis()) < 60_000);
        // A missing key reads as 0 here, so the test fails if the sync never wrote its cache.
        assertTrue(Harness.app().getSharedPreferences("userx.timesync", 0).getLong("cached_sntp_time", 0) > 0);
        // Cached: no server is asked again (none answers on port 1).
        TimeSyncClient.build().withHost("127.0.0.1:1").withConnectionTimeout(500).initialize();
        assertTrue(TimeUtils.getServerTime() > 0);

        TimeSyncClient.clearCachedTime();
        // A cleared cache reads as 0, the value the later availability check relies on.
        assertEquals(0, TimeUtils.getServerTime());
        try {
            // The max response delay is negative, so no answer's delay can fit; initialize must
            // throw CaptureException, and fail() catches the case where it returns.
            TimeSyncClient.build().withHost(UrlBuilder.getTimeServer()).withConnectionTimeout(4000)
                    .withMaxResponseDelay(-1000).initialize();
            fail();
        } catch (CaptureException tooLate) {
        }
        assertFalse(TimeSyncClient.isAvailable());

        // A resume asks for configs and the time again only when the app was away over 20 s.
        UserXPrefs.setLastConfigsRequestStamp(0L);
        // The last request stamp was zeroed just before, so only the time spent paused decides
        // whether configs are requested.
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup().pause();
        // The Robolectric clock moves 5 s, too short a gap to trigger a config request.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        screen.resume();
        assertFalse(configsAsked());
        screen.pause();
        // The 25 s gap is long enough, so the resume that follows must queue the request job.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
        screen.resume();
        assertTrue(configsAsked());
    }

    /**
     * Looks only at jobs still pending in JobScheduler whose extras carry ACTION REQUEST_CONFIGS;
     * a job that has already run would not be seen.
     */
    private static boolean configsAsked() {
        return Harness.app().getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .anyMatch(job -> "REQUEST_CONFIGS".equals(job.getExtras().getString("ACTION")));
    }
}
