/*
 * Checks the manual session. Before stop() no user events are written. stop() opens a session that
 * records events. release() closes it with stop, time and device records.
 */
package app.capture;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.capture.example.ExampleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Manual session (and the manual video refusal in manual session mode). */
@RunWith(RobolectricTestRunner.class)
public class ManualSessionTest {

    @Test
    public void stopStartsTheSessionAndReleaseEndsAndFinalizesIt() throws Exception {
        Harness.startServer();
        UserXApi api = RecordingSdk.getApi();
        // The key is passed through setSessionName instead of start(context, key, ...); the jobs
        // that follow download its config.
        api.setSessionName("no-video-key");
        Harness.idle(0);
        Harness.runJobs();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        Harness.idle(500);
        api.trackEvent("before", "a", "b");
        // With the library set up this way and an activity open, a tracked event is not yet
        // written.
        assertTrue(Harness.events("USER_EVENT").isEmpty());

        api.stop();
        Harness.idle(0);
        api.trackEvent("during", "a", "b");
        UserXPrefs.setManualVideoRecordEnabled(true);
        api.start();
        // The stream path is read while the session is still open. release() then closes it, and
        // the file is read afterwards.
        File meta = new File(StreamingService.getCurrentStreamPath(), "meta.stream");
        api.release();

        List<String> types = new ArrayList<>();
        for (String line : Files.readAllLines(meta.toPath())) {
            JSONObject event = new JSONObject(line);
            // System records are named by eventType and the rest by type, so both appear in one
            // list.
            types.add(event.optString("eventType", event.getString("type")));
        }
        // Only what follows SESSION_START counts: the event tracked during the session, then the
        // three closing records, in this order.
        assertEquals(Arrays.asList("SESSION_START", "USER_EVENT", "SESSION_STOP", "TIME_INFO", "DEVICE_INFO"),
                types.subList(types.indexOf("SESSION_START"), types.size()));
    }
}
