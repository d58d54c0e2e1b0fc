package app.capture;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static app.capture.FramesTest.shot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The track calls show their object in captured frames for their duration. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FramesTest.Drawn.class)
public class OverlayTest {

    /** The overlay lines drawn: each a black band, then its text. */
    private static String lines() {
        return shot().replaceAll("^.*?(\\[0,0\\]\\[\\d+,75\\];|$)", "$1").replaceAll("\\[[^;]*;", "");
    }

    @Test
    public void showsEachTrackedObjectForItsDuration() throws Exception {
        Harness.start("no-video-key", false);
        View button = FramesTest.content().getChildAt(0);
        UserXApi api = RecordingSdk.getApi();
        assertEquals("", lines());

        // For 1 s: a string resource action comes with its screen; a pair gives two lines.
        api.trackState("state");
        api.trackObject("object");
        api.trackAction(android.R.string.ok, "action");
        api.trackPair("first", "second");
        // For 2 s and 3 s.
        api.trackTime("time", 2000);
        api.trackDuration("duration", 2000);
        api.trackTimedAction(android.R.string.cancel, "timed", 2000);
        api.trackPair("third", "fourth", 2000);
        api.trackScreen("screen", 3000, false);
        String all = "state;object;OK;action;first;second;time;duration;Cancel;timed;third;fourth;screen;";
        assertEquals(all, lines());
        Harness.idle(900);
        assertEquals(all, lines());
        Harness.idle(200);
        assertEquals("time;duration;Cancel;timed;third;fourth;screen;", lines());
        Harness.idle(1000);
        assertEquals("screen;", lines());
        Harness.idle(1000);
        assertEquals("", lines());

        // A View overlay draws the view itself, here over its cleared place, while it lasts; on the
        // View.draw path that setDebugMode(true) selects.
        api.hideViews(button);
        api.setDebugMode(true);
        api.trackObject(button);
        assertTrue(shot().endsWith(FramesTest.cleared(button) + "SEND;"));
        assertEquals("", lines());
        Harness.idle(1100);
        assertTrue(shot().endsWith(FramesTest.cleared(button)));
    }
}
