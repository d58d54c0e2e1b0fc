/*
 * Sends custom events before and after the SDK starts and reads them back as USER_EVENT entries.
 * It checks their names and parameters, that either blocking pref drops them, and that the count
 * stops at 500 with one USER_EVENTS_LIMIT system event.
 */
package app.capture;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.capture.example.ExampleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Custom events, background events before start, the 500 cap, dropped when not allowed. */
@RunWith(RobolectricTestRunner.class)
public class CustomEventsTest {

    private static String names() throws Exception {
        StringBuilder s = new StringBuilder();
        // Each entry is rendered as name, params JSON and a semicolon, so a log with no params
        // shows as name{}.
        for (JSONObject e : Harness.events("USER_EVENT")) {
            s.append(e.getString("eventName")).append(e.getJSONObject("params")).append(';');
        }
        return s.toString();
    }

    @Test
    public void customEventsBecomeUserEventsUpToTheLimit() throws Exception {
        Harness.startServer();
        UserXApi api = RecordingSdk.getApi();
        // Before start, trackEvent's second and third arguments become a single params entry,
        // action=label.
        api.trackEvent("early", "action", "label");
        api.log("early log");
        assertEquals("early{\"action\":\"label\"};early log{};", names());
        // Exactly one TIME_INFO accompanies the events recorded before start.
        assertEquals(1, Harness.events("TIME_INFO").size());

        Harness.start("demo-key", false);
        Robolectric.buildActivity(ExampleActivity.class).setup();
        HashMap<String, String> props = new HashMap<>();
        props.put("price", "9");
        api.sendCustomEvent("buy", props);
        // setServer and setUserProperty also come out as USER_EVENTs: srv with no params, and plan
        // with tier=gold.
        api.setServer("srv");
        api.setUserProperty("plan", "tier", "gold");
        assertTrue(names(), names().endsWith(";buy{\"price\":\"9\"};srv{};plan{\"tier\":\"gold\"};"));
        List<JSONObject> events = Harness.events("USER_EVENT");
        assertTrue(events.get(events.size() - 1).getLong("tick") > 0);

        // the two prefs the config answer writes: either one drops custom events
        UserXPrefs.setAllowRecordSession(false);
        api.log("dropped");
        UserXPrefs.setAllowRecordSession(true);
        UserXPrefs.setAccountInactiveTime(1000L);
        api.log("dropped");
        UserXPrefs.setAccountInactiveTime(0L);
        assertFalse(names().contains("dropped"));

        for (int i = 0; i < 600; i++) {
            api.log("e" + i);
        }
        // the count runs on from the early events (the resume came less than 3 s after boot)
        List<JSONObject> all = Harness.events(null);
        all.removeIf(e -> "IMAGE".equals(e.optString("type"))); // frames of the screen go on
        JSONObject limit = all.get(all.size() - 1);
        assertEquals("USER_EVENTS_LIMIT", limit.getString("eventType"));
        // Two events before start plus buy, srv and plan make 5. Then e0 to e494 fill the
        // remaining 495 of the 500 slots, so e494 is the last custom event before the limit event.
        assertEquals("e494", all.get(all.size() - 2).getString("eventName"));
        assertEquals(500, Harness.events("USER_EVENT").size());
        // The limit event is written once, even though the 105 logs after it are all refused.
        assertEquals(1, Harness.events("SYSTEM_EVENT").size());
    }
}
