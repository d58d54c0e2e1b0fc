/*
 * Records taps on the children of a popup so they reach the recording pipeline.
 * attachTouchListeners walks the view tree and gives every descendant its own listener that shares
 * one anchor rectangle. On a release the listener turns the view-local touch point into window
 * coordinates, stores it shifted by the anchor's left and top as a one-point path, looks up the
 * element under the unshifted point and reports it as a tap.
 */
package app.capture;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class PopupMenuTouchListener implements View.OnTouchListener {
    private final Rect bounds;


    /**
     * Private: instances are created only through attachTouchListeners.
     */
    private PopupMenuTouchListener(Rect bounds) {
        this.bounds = bounds;
    }

    /**
     * Recursively replaces the touch listener of every descendant. anchorBounds offsets
     * window-relative touch points by the popup's left and top.
     */
    public static void attachTouchListeners(View view, Rect anchorBounds) {
        // The view passed in never gets a listener itself, only its descendants do, and a leaf
        // view passed in gets nothing.
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;

        for (int i = 0, len = group.getChildCount(); i < len; i++) {
            View child = group.getChildAt(i);
            // setOnTouchListener replaces any listener the child already had.
            child.setOnTouchListener(new PopupMenuTouchListener(anchorBounds));
            attachTouchListeners(child, anchorBounds);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The raw action is compared, so only ACTION_UP records anything and down or move events
        // pass straight through.
        if (MotionEvent.ACTION_UP == event.getAction()) {
            try {
                TouchPath touchPath = new TouchPath(0);
                touchPath.setSkipped(true);
                touchPath.setClosed(true);
                int[] inWindow = new int[2];
                v.getLocationInWindow(inWindow);
                // getX and getY are relative to the view, so adding its window location gives
                // window coordinates.
                float x = event.getX(0) + inWindow[0];
                float y = event.getY(0) + inWindow[1];
                touchPath.addPoint(((int) x) + bounds.left, ((int) y) + bounds.top, TimeUtils.getElapsedRealtime());
                // The element lookup uses the window point without the anchor offset, while the
                // recorded path point includes it.
                NativeViewInfo elementInfo = ViewUtils.getElementAt(v, ((int) x), ((int) y), false);
                RecordingSdk.getInstance().recordTouch(touchPath, elementInfo, GestureType.TAP);
            } catch (Exception e) {
                Logger.logException("PopupMenuTouchListener", e);
            }
        }

        // Returning false leaves the event unconsumed, so the view still handles the tap normally.
        return false;
    }
}
