package app.capture;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pro.userx.UrlBuilder;

import static org.junit.Assert.*;

/** Job 16: SNTP time sync into the time info events, and its cache. */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {

    @Test
    public void serverTimeGoesIntoTimeInfoAndIsCached() throws Exception {
        Harness.start("demo-key", false);
        List<JSONObject> infos = Harness.events("TIME_INFO");
        for (int i = 0; i < 100 && infos.isEmpty(); i++) {
            Harness.idle(100);
            infos = Harness.events("TIME_INFO");
        }
        long serverTime = infos.get(0).getLong("serverTime");
        assertTrue(Math.abs(serverTime - System.currentTimeMillis()) < 60_000);
        assertTrue(Harness.app().getSharedPreferences("userx.timesync", 0).getLong("cached_sntp_time", 0) > 0);
        // Cached: no server is asked again (none answers on port 1).
        TimeSyncClient.build().withHost("127.0.0.1:1").withConnectionTimeout(500).initialize();
        assertTrue(TimeUtils.getServerTime() > 0);

        TimeSyncClient.clearCachedTime();
        assertEquals(0, TimeUtils.getServerTime());
        try {
            TimeSyncClient.build().withHost(UrlBuilder.getTimeServer()).withConnectionTimeout(4000)
                    .withMaxResponseDelay(-1000).initialize();
            fail();
        } catch (CaptureException tooLate) {
        }
        assertFalse(TimeSyncClient.isAvailable());
    }
}
