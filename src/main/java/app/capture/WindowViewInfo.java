/*
 * Bundles a window's root view, its bounds and its WindowManager layout params. It classifies the
 * window by the layout params type. The getters return the references held, not copies.
 */
package app.capture;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

public class WindowViewInfo {
    private final View view;
    private final Rect bounds;
    private final WindowManager.LayoutParams layoutParams;

    public WindowViewInfo(View view, Rect bounds, WindowManager.LayoutParams layoutParams) {
        this.view = view;
        this.bounds = bounds;
        this.layoutParams = layoutParams;
    }

    /**
     * The view must be non-null, since the context comes from it.
     */
    public Context getContext() {
        return view.getContext();
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public View getView() {
        return view;
    }

    public Rect getBounds() {
        return bounds;
    }

    /**
     * Compares only layoutParams.type, so at most one of these two checks is true for a window.
     */
    public boolean isBaseApplicationWindow() {
        return layoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    public boolean isApplicationWindow() {
        return layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION;
    }
}
