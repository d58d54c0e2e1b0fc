/*
 * Checks activity and screen events. Lifecycle changes become ACTIVITY events. An opened activity
 * and several API calls become SCREEN events. A name set before start is held back until the first
 * activity is on screen.
 */
package app.capture;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.capture.example.ExampleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Resumes and pauses, activity screens, manual screen names (held before start), ignoreActivities. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTrackingTest {

    /**
     * Turns each event of the type into one line of the named fields, separated by spaces, and
     * returns the lines as a list string such as "[a b, c d]".
     */
    static String fields(String type, String... names) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject e : Harness.events(type)) {
            StringBuilder line = new StringBuilder();
            for (String name : names) {
                // opt returns null for a missing field, and append(Object) writes it as "null";
                // this is how "HomeFragment null FRAGMENT" gets its middle word.
                line.append(line.length() == 0 ? "" : " ").append(e.opt(name));
            }
            out.add(line.toString());
        }
        return out.toString();
    }

    @Test
    public void activitiesAndManualScreenNamesBecomeEvents() throws Exception {
        UserXApi api = RecordingSdk.getApi();
        // Set before start, this name comes out as the second screen, "Splash", right after the
        // first activity's own.
        api.setUserId("Splash");
        Harness.start("demo-key", false);
        // Start alone writes no screen even though a name is waiting.
        assertTrue(Harness.events("SCREEN").isEmpty());

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        api.trackTag(new StringBuilder(), null);
        api.ignoreScreen(ExampleActivity.class, "Cart");
        api.excludeActivity(ScreenTrackingTest.class);
        api.ignoreTransition(ExampleActivity.class, null, null, null);
        api.ignoreActivities(ExampleActivity.class);
        // Pausing and resuming the activity gives a PAUSE and a second RESUME in the activity
        // events.
        controller.pause().resume();

        assertEquals("[RESUME, PAUSE, RESUME]", fields("ACTIVITY", "lifecycleState"));
        // Only the first screen has changedByController false. The calls above add the names
        // StringBuilder, Cart and ScreenTrackingTest, and the two ExampleActivity calls add one
        // ExampleActivity screen between them.
        assertEquals("[ExampleActivity ACTIVITY false, Splash ACTIVITY true, StringBuilder ACTIVITY true,"
                + " Cart ACTIVITY true, ScreenTrackingTest ACTIVITY true, ExampleActivity ACTIVITY true]",
                fields("SCREEN", "screenName", "screenType", "changedByController"));
    }
}
