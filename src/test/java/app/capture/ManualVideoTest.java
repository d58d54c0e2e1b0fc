/*
 * Checks manual video. With manual video off, start, resume and stop write no VIDEO_ or SESSION_
 * system events. With it on, start() records only after the set timeout. Frames are added from
 * start() until resume().
 */
package app.capture;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Manual video recording (and the manual session's stop() refused outside manual mode). */
@RunWith(RobolectricTestRunner.class)
public class ManualVideoTest {

    @Test
    public void startAfterTheDelayAndResumeRecordVideoOnlyWhenEnabled() throws Exception {
        Harness.start("demo-key", false);
        UserXPrefs.setAllowSaveVideo(false);
        View button = FramesTest.content().getChildAt(0);
        Harness.idle(500);
        UserXApi api = RecordingSdk.getApi();
        api.start();
        api.resume();
        api.stop();
        Harness.idle(0);
        // The events themselves are the failure message, so a stray event shows in the report.
        assertFalse(systemEvents(), systemEvents().matches(".*(VIDEO|SESSION)_.*"));

        UserXPrefs.setManualVideoRecordEnabled(true);
        // A 1000 ms delay: at 500 ms there is no VIDEO_START, and at 1100 ms it is the newest
        // system event.
        api.setTimeout(1000);
        api.start();
        Harness.idle(500);
        assertFalse(systemEvents().contains("VIDEO_START"));
        Harness.idle(600);
        assertTrue(systemEvents().endsWith("VIDEO_START\"}]"));
        // Frames of a changed screen are recorded from start() to resume() only.
        int count = FramesTest.frames(1);
        api.hideViews(button);
        int recorded = FramesTest.frames(count + 1);
        assertTrue(recorded > count);
        api.resume();
        assertTrue(systemEvents().endsWith("VIDEO_STOP\"}]"));
        api.refresh();
        // After resume() the refreshed screen with the changed view must not add a frame, so the
        // count stays where it was.
        assertEquals(recorded, FramesTest.frames(recorded + 1));
    }

    /**
     * The system events as one JSON list string, so endsWith tests the newest one.
     */
    private static String systemEvents() throws Exception {
        return Harness.events("SYSTEM_EVENT").toString();
    }
}
