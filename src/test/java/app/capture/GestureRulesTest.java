/*
 * Checks how touches are sorted into gesture types. Each pair of down and up is held one step on
 * either side of the touch slop or the long-press timeout. A cancelled touch is also sent, and so
 * is a long drag whose recorded positions must still end where the finger lifted.
 */
package app.capture;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Gesture rules: TAP within touch slop and long-press timeout, else SWIPE/LONG_TAP; long swipes keep their end. */
@RunWith(RobolectricTestRunner.class)
public class GestureRulesTest {

    @Test
    public void classifiesBySlopAndTimeoutAndKeepsTheSwipesEnd() throws Exception {
        Activity activity = TouchTest.start();
        Predicate<MotionEvent> window = activity.getWindow().getCallback()::dispatchTouchEvent;
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        long timeout = ViewConfiguration.getLongPressTimeout();
        int x = 50, y = 200;
        // Each pair is {x offset of the up, ms held}: exactly slop, then slop + 1 pixel, then
        // exactly the timeout, then the timeout + 1 ms. This gives one TAP and one SWIPE or
        // LONG_TAP for each limit.
        int[][] gestures = {{slop, 0}, {slop + 1, 0}, {0, (int) timeout}, {0, (int) timeout + 1}};
        for (int[] g : gestures) {
            TouchTest.touch(window, MotionEvent.ACTION_DOWN, x, y);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(g[1]));
            TouchTest.touch(window, MotionEvent.ACTION_UP, x + g[0], y);
        }
        // A down followed by a cancel must leave no gesture: the expected list below has five
        // entries for six downs.
        TouchTest.touch(window, MotionEvent.ACTION_DOWN, x, y);
        TouchTest.touch(window, MotionEvent.ACTION_CANCEL, x, y);
        TouchTest.touch(window, MotionEvent.ACTION_DOWN, x, y);
        // A drag of 100 steps of 1 px each, ending 100 px below where it started.
        for (int i = 1; i <= 100; i++) {
            TouchTest.touch(window, MotionEvent.ACTION_MOVE, x, y + i);
        }
        TouchTest.touch(window, MotionEvent.ACTION_UP, x, y + 100);
        TouchTest.touches(5);
        assertEquals("[TAP, SWIPE, TAP, LONG_TAP, SWIPE]", ScreenTrackingTest.fields("TOUCH", "gestureType"));

        JSONArray swipe = Harness.events("TOUCH").get(4).getJSONArray("positions");
        // The 101 points of the drag come out as 41 positions, and the last of them, at index 40,
        // still holds the up's y.
        assertEquals(41, swipe.length());
        assertEquals(y + 100, swipe.getJSONObject(40).getInt("y"));
    }
}
