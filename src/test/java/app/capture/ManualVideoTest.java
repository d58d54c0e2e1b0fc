package app.capture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.capture.example.ExampleActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 15: manual video recording (and job 14's stop() refused outside manual mode). */
@RunWith(RobolectricTestRunner.class)
public class ManualVideoTest {

    @Test
    public void startAfterTheDelayAndResumeRecordVideoOnlyWhenEnabled() throws Exception {
        Harness.start("demo-key", false);
        Robolectric.buildActivity(ExampleActivity.class).setup();
        Harness.idle(500);
        UserXApi api = RecordingSdk.getApi();
        api.start();
        api.resume();
        api.stop();
        Harness.idle(0);
        assertFalse(systemEvents(), systemEvents().matches(".*(VIDEO|SESSION)_.*"));

        UserXPrefs.setManualVideoRecordEnabled(true);
        api.setTimeout(1000);
        api.start();
        Harness.idle(500);
        assertFalse(systemEvents().contains("VIDEO_START"));
        Harness.idle(600);
        assertTrue(systemEvents().endsWith("VIDEO_START\"}]"));
        api.resume();
        assertTrue(systemEvents().endsWith("VIDEO_STOP\"}]"));
    }

    private static String systemEvents() throws Exception {
        return Harness.events("SYSTEM_EVENT").toString();
    }
}
