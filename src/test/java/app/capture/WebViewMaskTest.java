package app.capture;

import android.app.Activity;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

import app.capture.example.ExampleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tracked WebView's selectors, the rects its page reports cleared in frames, key presses in it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class WebViewMaskTest {

    @Test
    public void pageRectsAreClearedInFramesAndKeysCountAsTaps() throws Exception {
        Harness.start("no-video-key", false);
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Harness.idle(1000); // past the frame taken once the window hooks are installed
        View root = activity.getWindow().getDecorView();
        WebView web = new WebView(activity);
        ViewGroup content = (ViewGroup) ActivityTracker.getContentView(activity);
        content.addView(web, 0, new LinearLayout.LayoutParams(-1, 400));
        web.setTranslationX(150);
        Canvas[] frame = new Canvas[1];
        // Keeps the canvas the capture draws on (a legacy canvas records the rects drawn on it).
        content.addView(new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                frame[0] = canvas;
            }
        }, 0, new LinearLayout.LayoutParams(9, 9));
        // Robolectric does not lay out a WebView: give it the place on screen it would have.
        shadowOf(web).setGlobalVisibleRect(new Rect(0, 0, root.getWidth(), root.getHeight()));
        RecordingSdk.getApi().addWebView(web, "#card");
        RecordingSdk.getApi().ignoreViewIds(".pin");
        Harness.idle(100);
        int[] at = new int[2];
        web.getLocationInWindow(at);

        // The capture (off the main thread, as the recorder's) asks the page for its rects.
        Object[] shot = new Object[1];
        Thread capture = new Thread(() -> shot[0] = RecordingSdk.getApi().takeScreenshot());
        capture.start();
        for (int i = 0; i < 1000 && shadowOf(web).getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("querySelectorAll('#card,.pin')"));
        // The page answers in CSS pixels; an empty rect is skipped.
        WebViewMasker.JsBridge page = (WebViewMasker.JsBridge) shadowOf(web).getJavascriptInterface("UserX");
        page.hideViews(new String[]{"{'rectLeft':10,'rectTop':20,'rectWidth':100,'rectHeight':50}",
                "{'rectLeft':150,'rectTop':20,'rectWidth':0,'rectHeight':50}"});
        capture.join(10000);
        assertNotNull(shot[0]);
        // The frame clears the rect at density 2, padded by 15 px, from the WebView's top left.
        ShadowCanvas canvas = shadowOf(frame[0]);
        StringBuilder cleared = new StringBuilder();
        for (int i = 0; i < canvas.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent r = canvas.getDrawnRect(i);
            if (r.paint.getBlendMode() == BlendMode.CLEAR) {
                cleared.append(r.rect.toShortString());
            }
        }
        assertEquals("[" + (at[0] + 5) + ".0," + (at[1] + 25) + ".0][" + (at[0] + 235) + ".0," + (at[1] + 155) + ".0]",
                cleared.toString());

        page.onKeyDown();
        assertEquals("[TAP  true ]", TouchTest.touches(1));

        // JavaScript is off in this WebView: no page answers, and the frame is still taken.
        shot[0] = null;
        Thread unanswered = new Thread(() -> shot[0] = RecordingSdk.getApi().takeScreenshot());
        unanswered.start();
        for (int i = 0; i < 500 && unanswered.isAlive(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(shot[0]);
    }
}
