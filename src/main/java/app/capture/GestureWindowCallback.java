package app.capture;

import android.app.Activity;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

/**
 * Wraps a window's original callback: every call is passed on to it, and the touches going
 * through dispatchTouchEvent are gathered into one TouchPath per pointer (screen pixels,
 * elapsed-realtime ticks). When a pointer lifts, its gesture is classified and recorded while
 * touch tracking is on; a cancel drops the open paths.
 */
public class GestureWindowCallback implements Window.Callback {
    /** Whether a finger was down after the last touch event of any wrapped window. */
    private static volatile boolean gestureActive = false;

    private final Activity activity;
    private final Window.Callback original;
    private final SparseArray<TouchPath> paths = new SparseArray<>();

    public GestureWindowCallback(Activity activity, Window.Callback original) {
        this.activity = activity;
        this.original = original;
    }

    public static boolean hasActiveGesture() {
        return gestureActive;
    }

    /**
     * Puts the original callback back on the activity's window, if this wrapper is still there.
     */
    public void resetCallback() {
        Window window = activity.getWindow();
        if (window != null && window.getCallback() == this) {
            window.setCallback(original);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            trackTouch(event);
        } catch (Exception e) {
            Logger.logException("GestureWindowCallback", e);
        }
        return original.dispatchTouchEvent(event);
    }

    private void trackTouch(MotionEvent event) throws InterruptedException {
        int action = event.getActionMasked();
        // A first finger down starts a new gesture; a cancel ends the gesture unrecorded.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_CANCEL) {
            paths.clear();
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            gestureActive = false;
            return;
        }
        long tick = TimeUtils.getElapsedRealtime();
        // Window coordinates plus this offset are screen coordinates, for every pointer.
        float offsetX = event.getRawX() - event.getX();
        float offsetY = event.getRawY() - event.getY();
        for (int i = 0; i < event.getPointerCount(); i++) {
            int id = event.getPointerId(i);
            TouchPath path = paths.get(id);
            if (path == null) {
                path = new TouchPath(id);
                paths.put(id, path);
            }
            path.addPoint((int) (event.getX(i) + offsetX), (int) (event.getY(i) + offsetY), tick);
        }
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP) {
            gestureActive = true;
            return;
        }
        int id = event.getPointerId(event.getActionIndex());
        TouchPath path = paths.get(id);
        paths.remove(id);
        gestureActive = paths.size() > 0;
        path.setClosed(true);
        if (RecordingSdk.isTouchTrackingEnabled()) {
            TouchPoint start = path.firstPoint();
            NativeViewInfo element = ViewUtils.getElementAt(null, start.getX(), start.getY(), false);
            RecordingSdk.getInstance().recordTouch(path, element, classify(path));
        }
    }

    /**
     * SWIPE once any point left the touch slop around the first one, else LONG_TAP when held past
     * the long-press timeout, else TAP.
     */
    private GestureType classify(TouchPath path) {
        List<TouchPoint> points = path.getPoints();
        TouchPoint start = points.get(0);
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        for (TouchPoint point : points) {
            if (DistanceCalculator.distance(start, point) > slop) {
                return GestureType.SWIPE;
            }
        }
        long held = points.get(points.size() - 1).getTick() - start.getTick();
        return held > ViewConfiguration.getLongPressTimeout() ? GestureType.LONG_TAP : GestureType.TAP;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return original.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return original.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return original.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return original.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return original.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return original.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return original.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return original.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return original.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return original.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        original.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        original.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        original.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        original.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        original.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        original.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return original.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return original.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return original.onWindowStartingActionMode(callback);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return original.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        original.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        original.onActionModeFinished(mode);
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        original.onProvideKeyboardShortcuts(data, menu, deviceId);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        original.onPointerCaptureChanged(hasCapture);
    }
}
