/*
 * Sends synthetic MotionEvents through the window callback the SDK installs, and through a popup's
 * root view, then reads back the TOUCH events the SDK recorded. One test covers a tap, a long tap
 * and a swipe on the first content view, then taps on two popup items, then typing while a
 * simulated keyboard is shown. After the keyboard is hidden and touch tracking is off, it checks
 * that no further events appear. The touches helper is also used by WebViewMaskTest.
 */
package app.capture;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import app.capture.example.ExampleActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Taps, long taps and swipes, taps in popup menus and typing become touch events. */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {

    /** A finger event at (x, y) to a window (its callback, or a popup's root view). */
    static void touch(Predicate<MotionEvent> window, int action, float x, float y) {
        // Down time and event time are both set to now, with meta state 0, so each event stands
        // alone as far as its timestamps go.
        long now = SystemClock.uptimeMillis();
        window.test(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static String touches(int count) throws Exception {
        // Waits up to about 10 s for count TOUCH events, but returns whatever has arrived, so a
        // shortfall shows up in the assertion message.
        for (int i = 0; i < 100 && Harness.events("TOUCH").size() < count; i++) {
            Harness.idle(100);
        }
        // Gives the format of the expected strings below: a bracketed list with one entry per
        // event, holding gestureType, viewTitle, isButton and elementId separated by spaces.
        return ScreenTrackingTest.fields("TOUCH", "gestureType", "viewTitle", "isButton", "elementId");
    }

    /**
     * Returns the y of the first recorded position of a touch event.
     */
    private static int pointY(JSONObject touch) throws Exception {
        return touch.getJSONArray("positions").getJSONObject(0).getInt("y");
    }

    static Activity start() throws Exception {
        Harness.start("demo-key", true);
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Waits until the window callback has been replaced by GestureWindowCallback; touches sent
        // before that would not be recorded.
        for (int i = 0; i < 100 && !(activity.getWindow().getCallback() instanceof GestureWindowCallback); i++) {
            Harness.idle(100);
        }
        return activity;
    }

    @Test
    public void gesturesPopupTapsAndTypingBecomeTouches() throws Exception {
        Activity activity = start();
        // The callback's dispatchTouchEvent is the installed GestureWindowCallback, so the events
        // pass through the recorder.
        Predicate<MotionEvent> window = activity.getWindow().getCallback()::dispatchTouchEvent;
        ViewGroup content = (ViewGroup) ActivityTracker.getContentView(activity);
        int[] at = new int[2];
        content.getChildAt(0).getLocationInWindow(at);
        // A point 20 px right and 10 px down from the first child's top left, inside that view.
        float x = at[0] + 20, y = at[1] + 10;
        touch(window, MotionEvent.ACTION_DOWN, x, y);
        touch(window, MotionEvent.ACTION_UP, x, y);
        touch(window, MotionEvent.ACTION_DOWN, x, y);
        // Holds the finger past the long-press timeout plus 100 ms, so this gesture becomes
        // LONG_TAP.
        Harness.idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(window, MotionEvent.ACTION_UP, x, y);
        touch(window, MotionEvent.ACTION_DOWN, x, y);
        // A 100 px move in both axes between down and up makes this gesture a SWIPE; all three
        // gestures start on the same view.
        touch(window, MotionEvent.ACTION_MOVE, x + 100, y + 100);
        touch(window, MotionEvent.ACTION_UP, x + 100, y + 100);
        String seen = "[TAP Send true DecorView.ActionBarOverlayLayout.FrameLayout.LinearLayout.Button";
        // Reuses the tap entry for the other two by swapping its prefix, e.g. ", LONG_TAP Send
        // true DecorView...Button".
        seen += seen.replace("[TAP", ", LONG_TAP") + seen.replace("[TAP", ", SWIPE");
        assertEquals(seen + "]", touches(3));

        // Taps on popup items: each item, and points as far apart as the items.
        LinearLayout items = new LinearLayout(activity);
        items.setOrientation(LinearLayout.VERTICAL);
        for (String text : new String[]{"Share", "Remove"}) {
            TextView item = new TextView(activity);
            item.setText(text);
            item.setClickable(true);
            // Each item is 100 by 50 px, so the two taps below land 50 px apart vertically.
            items.addView(item, 100, 50);
            seen += ", TAP " + text + " true PopupDecorView.LinearLayout.TextView";
        }
        PopupWindow menu = new PopupWindow(items, 100, 100);
        menu.showAsDropDown(content.getChildAt(0));
        // Reads the second item's listener info by reflection and waits until a touch listener is
        // attached; taps sent before that would not be recorded.
        Object listeners = ReflectionHelpers.callInstanceMethod(items.getChildAt(1), "getListenerInfo");
        for (int i = 0; i < 100 && ReflectionHelpers.getField(listeners, "mOnTouchListener") == null; i++) {
            Harness.idle(100);
        }
        for (int i = 0; i < 2; i++) {
            items.getChildAt(i).getLocationInWindow(at);
            // Popup touches go to the popup's root view, not to the activity window.
            touch(items.getRootView()::dispatchTouchEvent, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
            touch(items.getRootView()::dispatchTouchEvent, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);
        }
        assertEquals(seen + "]", touches(5));
        List<JSONObject> taps = Harness.events("TOUCH");
        // Indexes 3 and 4 are the two popup taps, after the three gestures at 0 to 2.
        assertEquals(50, pointY(taps.get(4)) - pointY(taps.get(3)));
        menu.dismiss();

        // The keyboard takes the lower part of the screen; typing in any field then counts as
        // keyboard taps.
        LinearLayout fields = new LinearLayout(activity);
        fields.addView(new EditText(activity));
        EditText field = new EditText(activity);
        fields.addView(field);
        content.addView(fields);
        // Shrinks the display to a third of the root view's height; isKnownKeyboardShown is not
        // used here, and the loop below waits until ScreenshotCapturer.isKeyboardShown reports the
        // covered area as a keyboard.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(content.getRootView().getHeight() / 3);
        for (int i = 0; i < 100 && !ScreenshotCapturer.isKeyboardShown(); i++) {
            Harness.idle(100);
        }
        // With the keyboard shown, this edit is recorded as a TAP with an empty title and element
        // id and isButton true.
        field.append("a");
        seen += ", TAP  true ";
        assertEquals(seen + "]", touches(6));

        // Once the keyboard is gone typing is not counted, and with touch tracking off taps are not.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(content.getRootView().getHeight());
        for (int i = 0; i < 100 && ScreenshotCapturer.isKeyboardShown(); i++) {
            Harness.idle(100);
        }
        // Touch tracking is off, and the keyboard is gone after the loop above, so neither the
        // edit nor the tap below should add an event.
        RecordingSdk.getApi().setTouchTracking(false);
        field.append("b");
        touch(window, MotionEvent.ACTION_DOWN, x, y);
        touch(window, MotionEvent.ACTION_UP, x, y);
        // Gives 500 ms for any stray event to arrive before checking that the count is still 6.
        Harness.idle(500);
        assertEquals(seen + "]", touches(6));
    }
}
