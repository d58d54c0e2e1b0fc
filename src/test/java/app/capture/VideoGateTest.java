package app.capture;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 5's gate: startVideoRecording records frames only in trigger mode. */
@RunWith(RobolectricTestRunner.class)
public class VideoGateTest {

    @Test
    public void recordsNoFramesOutsideTriggerMode() throws Exception {
        Harness.start("demo-key", false);
        FramesTest.content();
        Harness.idle(1500);
        assertFalse(Harness.events("ACTIVITY").isEmpty());
        assertTrue(Harness.events("IMAGE").isEmpty());
        assertFalse(new File(StreamingService.getCurrentStreamPath(), "screens.bin").exists());
    }
}
