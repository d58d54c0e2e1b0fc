package app.capture;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import app.capture.example.ExampleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Frames into screens.bin with image events, hidden views cleared, a full budget skips. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FramesTest.Drawn.class)
public class FramesTest {
    /**
     * Legacy graphics barely paint pixels: this also logs the rects and text drawn (text in opaque
     * black marked so), on the test thread (takeScreenshot) or by the recorder.
     */
    @Implements(Canvas.class)
    public static class Drawn extends ShadowLegacyCanvas {
        static final StringBuffer log = new StringBuffer();
        static final StringBuffer recorded = new StringBuffer();

        static void add(Object what, Paint p) {
            (Looper.getMainLooper().isCurrentThread() ? log : recorded).append(what)
                    .append(p.getXfermode() != null ? " clear;" : ";");
        }

        @Implementation
        protected void drawRect(Rect r, Paint p) {
            super.drawRect(r, p);
            add(r.toShortString(), p);
        }

        @Implementation
        protected void drawRect(float l, float t, float r, float b, Paint p) {
            super.drawRect(l, t, r, b, p);
            add(new Rect((int) l, (int) t, (int) r, (int) b).toShortString(), p);
        }

        @Implementation
        protected void drawText(CharSequence s, int start, int end, float x, float y, Paint p) {
            add(s.subSequence(start, end), p);
        }

        @Implementation
        protected void drawText(String s, float x, float y, Paint p) {
            add(p.getColor() == Color.BLACK ? "black " + s : s, p);
        }
    }

    /**
     * The example activity, resumed, once the frame taken after its window hooks are installed is
     * done; its content's children are the button, field and list.
     */
    static ViewGroup content() throws Exception {
        Activity a = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Harness.idle(1500);
        return (ViewGroup) ActivityTracker.getContentView(a);
    }

    /** What takeScreenshot draws. */
    static String shot() {
        Drawn.log.setLength(0);
        RecordingSdk.getApi().takeScreenshot();
        return Drawn.log.toString();
    }

    /** The cleared rect of the view, in window pixels. */
    static String cleared(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight()).toShortString() + " clear;";
    }

    /** The ticks of screens.bin's records (8-byte tick, 4-byte length, WEBP bytes). */
    static List<Long> ticks() throws Exception {
        List<Long> ticks = new ArrayList<>();
        File file = new File(StreamingService.getCurrentStreamPath(), "screens.bin");
        ByteBuffer in = ByteBuffer.wrap(file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0]);
        while (in.remaining() >= 12) {
            long tick = in.getLong();
            int length = in.getInt();
            if (in.remaining() < length) break;
            ticks.add(tick);
            in.position(in.position() + length);
        }
        return ticks;
    }

    /** Lets the recorder run until it is done or 4 s have passed. */
    private static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 40 && !done.call(); i++) {
            Harness.idle(100);
        }
        Harness.idle(300);
    }

    /** How many frames screens.bin holds once it has at least the given count, or after 4 s. */
    static int frames(int atLeast) throws Exception {
        until(() -> ticks().size() >= atLeast);
        return ticks().size();
    }

    @Test
    public void recordsFramesWithHiddenViewsClearedUntilTheBudgetIsFull() throws Exception {
        Harness.start("demo-key", true);
        View button = content().getChildAt(0);
        UserXApi api = RecordingSdk.getApi();
        int count = frames(1);

        // A changed screen is recorded as a new frame, drawn with the hidden view cleared.
        api.hideViews(button);
        int hidden = frames(count + 1);
        assertTrue(hidden > count);
        assertTrue(Drawn.recorded.toString().contains(cleared(button)));
        api.refresh();
        count = frames(hidden + 1);
        assertTrue(count > hidden);
        Drawn.recorded.setLength(0);
        until(() -> Drawn.recorded.toString().contains("SEND;"));
        assertFalse(Drawn.recorded.toString().contains(" clear;"));

        // A budget (in bytes) below what the stream holds: a changed screen is not recorded.
        api.setFps(1);
        Harness.idle(500);
        api.hideViews(button);
        assertEquals(count, frames(count + 1));
        assertTrue(Harness.events("SYSTEM_EVENT").stream().anyMatch(
                e -> "NOT_ENOUGH_SPACE".equals(e.optString("eventType"))));
        List<Long> imageTicks = new ArrayList<>();
        for (JSONObject image : Harness.events("IMAGE")) {
            imageTicks.add(image.getLong("tick"));
        }
        assertEquals(ticks(), imageTicks);
    }
}
