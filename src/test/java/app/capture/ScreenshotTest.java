package app.capture;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** takeScreenshot gives the current screen; with the frame quality set by flush/reset/pause. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-xxhdpi", shadows = FramesTest.Drawn.class)
public class ScreenshotTest {

    @Test
    public void returnsTheScreenSizedFromTheWindowAtTheVideoQuality() throws Exception {
        Harness.start("no-video-key", false);
        View root = FramesTest.content().getRootView();
        UserXApi api = RecordingSdk.getApi();

        // HIGH: the 2400 px wide window is downscaled by 2, the most HIGH allows; the screen's
        // button and list are drawn.
        api.flush();
        FramesTest.Drawn.log.setLength(0);
        Bitmap shot = api.takeScreenshot();
        assertEquals(root.getWidth() / 2, shot.getWidth());
        assertEquals(root.getHeight() / 2, shot.getHeight());
        String drawn = FramesTest.Drawn.log.toString();
        assertTrue(drawn.contains("SEND;") && drawn.contains("one;two;three;"));
        // A copy: the recorder's own bitmap is reused (and erased) by the next capture.
        assertNotSame(shot, api.takeScreenshot());

        // MEDIUM and LOW downscale by 4 and 8.
        api.reset();
        assertEquals(root.getWidth() / 4, api.takeScreenshot().getWidth());
        api.pause();
        assertEquals(root.getHeight() / 8, api.takeScreenshot().getHeight());
    }
}
