package app.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.FrameMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.FrameMetricsBuilder;
import org.robolectric.util.ReflectionHelpers;

import static app.capture.FramesTest.cleared;
import static app.capture.FramesTest.shot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Frame rules: which views are cleared, secure windows, the keyboard overlay. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FramesTest.Drawn.class)
public class FrameRulesTest {

    @Test
    public void clearsListedViewsAndSecureWindowsAndCoversTheKeyboard() throws Exception {
        RecordingSdk.getApi().setVerbose(true); // frame durations are reported to the recorder
        Harness.start("no-video-key", false);
        ViewGroup content = FramesTest.content();
        View button = content.getChildAt(0);
        View field = content.getChildAt(1);
        View root = content.getRootView();
        UserXApi api = RecordingSdk.getApi();

        // hideViews and unmaskView list a view; maskViews, excludeView and refresh unlist it.
        api.hideViews(button);
        assertTrue(shot().contains(cleared(button)));
        api.maskViews(button);
        assertFalse(shot().contains(" clear;"));
        api.unmaskView(button);
        assertTrue(shot().contains(cleared(button)));
        api.excludeView(button);
        assertFalse(shot().contains(" clear;"));
        api.hideViews(button, field);
        assertTrue(shot().contains(cleared(field)));
        api.refresh();
        assertFalse(shot().contains(" clear;"));
        // A listed view that is not shown leaves its place drawn.
        api.hideViews(field);
        field.setVisibility(View.INVISIBLE);
        assertFalse(shot().contains(" clear;"));
        field.setVisibility(View.VISIBLE);
        api.refresh();

        // With setGestureEnabled's check on, a secure window is cleared whole instead of drawn.
        Activity activity = (Activity) content.getContext();
        api.setGestureEnabled(true);
        assertTrue(shot().contains("SEND;"));
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals("[" + root.getWidth() + "," + root.getHeight() + "][0,0] clear;", shot());
        api.setGestureEnabled(false);
        assertTrue(shot().contains("SEND;"));

        // A visible frame 200 px shorter than the window is a keyboard: a black band over its
        // height, unless setLocationEnabled(false) turns keyboard detection off.
        int h = root.getHeight();
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setHeight(h - 200);
        assertTrue(shot().endsWith("[0," + (h - 200) + "][" + root.getWidth() + "," + h + "];Keyboard;"));
        api.setLocationEnabled(false);
        assertFalse(shot().contains("Keyboard"));

        // A registered surface view's copy is painted over where a view above it lies, in the
        // copy's own pixels: here a 200x100 surface below the action bar, under the whole content.
        SurfaceView surface = new SurfaceView(activity);
        ((ViewGroup) content.getParent()).addView(surface, new FrameLayout.LayoutParams(200, 100));
        Harness.idle(100);
        FramesTest.Drawn.log.setLength(0);
        ScreenshotCapturer.drawViewWithOverlaps(surface, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888),
                new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals("[0,0][200,100];", FramesTest.Drawn.log.toString());

        // A rendered frame hands its whole duration (ns) on to the recorder.
        shadowOf(activity.getWindow()).reportOnFrameMetricsAvailable(new FrameMetricsBuilder()
                .setMetric(FrameMetrics.ANIMATION_DURATION, 1_000L)
                .setMetric(FrameMetrics.DRAW_DURATION, 16_000_000L).build());
        shadowOf(Looper.getMainLooper()).idle();
        AbstractRecorder recorder = ReflectionHelpers.getField(RecordingSdk.getInstance().getRecorderDelegate(), "recorder");
        assertEquals(16_001_000L, recorder.lastFrameDuration.get());
    }
}
