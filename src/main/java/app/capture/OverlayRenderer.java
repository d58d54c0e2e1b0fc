package app.capture;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Timed overlays drawn into captured frames. Each tracked object (or string resource id) stays
 * until now + its duration: a View is drawn at its place in its window, anything else as a line of
 * text on a band at the top of the activity's frame.
 */
public class OverlayRenderer {
    /** The third trackScreen argument that trackState and trackTime pass. */
    public static final boolean DEFAULT_FLAG = false;

    private static final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());

    /**
     * The flag does not change how the overlay is drawn.
     */
    public static void trackScreen(Object screen, long duration, boolean flag) {
        add(screen, duration);
    }

    public static void trackDuration(Object object, long duration) {
        add(object, duration);
    }

    /**
     * The action is a string resource id; it and the screen are two overlays.
     */
    public static void trackTimedAction(int action, Object screen, long duration) {
        add(action, duration);
        add(screen, duration);
    }

    public static void trackPair(Object first, Object second, long duration) {
        add(first, duration);
        add(second, duration);
    }

    public static void clearOverlays() {
        overlays.clear();
    }

    /**
     * Draws each live View overlay whose root is the given root, translated to its place relative
     * to that root.
     */
    public static void drawViewOverlays(View root, Canvas canvas) {
        int[] rootAt = new int[2];
        int[] at = new int[2];
        root.getLocationOnScreen(rootAt);
        for (Overlay overlay : liveOverlays()) {
            if (overlay.target instanceof View && ((View) overlay.target).getRootView() == root) {
                View view = (View) overlay.target;
                view.getLocationOnScreen(at);
                int saved = canvas.save();
                canvas.translate(at[0] - rootAt[0], at[1] - rootAt[1]);
                view.draw(canvas);
                canvas.restoreToCount(saved);
            }
        }
    }

    /**
     * Draws every live overlay that is not a View as a line of text on a black band, one below
     * the other from the top of the canvas.
     */
    public static void drawActivityOverlays(Activity activity, Canvas canvas) {
        Paint textPaint = PaintCache.getTextPaint();
        float size = textPaint.getTextSize();
        Rect area = canvas.getClipBounds();
        float top = area.top;
        for (Overlay overlay : liveOverlays()) {
            if (overlay.target instanceof View) {
                continue;
            }
            CharSequence text;
            if (overlay.target instanceof CharSequence) {
                text = (CharSequence) overlay.target;
            } else if (overlay.target instanceof Integer) {
                int id = (Integer) overlay.target;
                text = activity.getResources().getText(id, String.valueOf(id));
            } else {
                text = String.valueOf(overlay.target);
            }
            canvas.drawRect(area.left, top, area.right, top + size * 1.5f, PaintCache.getBlackPaint());
            canvas.drawText(text, 0, text.length(), area.left + size / 2, top + size * 1.2f, textPaint);
            top += size * 1.5f;
        }
    }

    private static void add(Object target, long duration) {
        overlays.add(new Overlay(target, TimeUtils.getElapsedRealtime() + duration));
    }

    /** Drops the expired overlays and returns a copy of the rest. */
    private static List<Overlay> liveOverlays() {
        long now = TimeUtils.getElapsedRealtime();
        synchronized (overlays) {
            Iterator<Overlay> it = overlays.iterator();
            while (it.hasNext()) {
                if (it.next().end < now) {
                    it.remove();
                }
            }
            return new ArrayList<>(overlays);
        }
    }

    private static class Overlay {
        final Object target;
        final long end;

        Overlay(Object target, long end) {
            this.target = target;
            this.end = end;
        }
    }
}
