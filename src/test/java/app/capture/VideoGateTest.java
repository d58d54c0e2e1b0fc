package app.capture;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The video gate: outside trigger mode, frames are recorded periodically only when the config allows
 * video; a new screen still gets a frame once its window hooks are installed.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoGateTest {

    @Test
    public void recordsPeriodicFramesWhenTheConfigAllowsVideo() throws Exception {
        Harness.start("no-video-key", false);
        View button = FramesTest.content().getChildAt(0);
        int count = FramesTest.frames(Integer.MAX_VALUE); // once the recorder is done with the screen
        assertTrue(count > 0);
        RecordingSdk.getApi().hideViews(button);
        assertEquals(count, FramesTest.frames(count + 1));

        UserXPrefs.setAllowSaveVideo(true);
        button = FramesTest.content().getChildAt(0);
        count = FramesTest.frames(Integer.MAX_VALUE);
        RecordingSdk.getApi().hideViews(button);
        assertTrue(FramesTest.frames(count + 1) > count);
    }
}
