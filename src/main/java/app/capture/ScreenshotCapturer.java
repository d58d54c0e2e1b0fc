/*
 * Renders the current activity's windows into one shared, downscaled ARGB bitmap for screen
 * recording. captureScreenshot calls captureBitmap, which runs captureRoots either on the calling
 * thread or posted to the main looper while the caller blocks. captureRoots sizes and reuses the
 * cached bitmap and tries a PixelCopy of a Flutter surface; otherwise drawRoots renders each root
 * window by PixelCopy or View.draw, then clears tracked views, adds masks, overlays and registered
 * surface views, and finally the keyboard overlay and optional watermark. The cached bitmaps, the
 * keyboard flags and the surface view list are static state shared by every capture, and
 * clearCaches drops them.
 */
package app.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import pro.userx.server.model.response.VideoQuality;

public class ScreenshotCapturer {

    /**
     * Keyboard height threshold in pixels, worked out once from 100dp on first use; 0 means it has
     * not been computed yet.
     */
    private static final AtomicInteger cachedKeyboardThreshold = new AtomicInteger(0);
    /**
     * Reused across captures and returned to the caller, so a bitmap from one capture is the same
     * object the next capture redraws.
     */
    private static Bitmap cachedMainBitmap = null;
    /**
     * Scratch target for window PixelCopy, erased after each use and resized on demand.
     */
    private static Bitmap cachedCopyBitmap = null;
    private static final KeyboardTextWatcher keyboardTextWatcher = new KeyboardTextWatcher();
    /**
     * True while the watcher is attached for the current keyboard showing; cleared on hide so the
     * next showing attaches it again.
     */
    private static final AtomicBoolean textWatcherAttached = new AtomicBoolean(false);
    /**
     * Last keyboard state seen by updateKeyboardInfo, read by isKeyboardShown.
     */
    private static final AtomicBoolean keyboardShown = new AtomicBoolean(false);
    /**
     * Surface views registered through addUserSurfaceView; entries are dropped once they are no
     * longer visible in the capturing activity, or by clearCaches.
     */
    private static List<SurfaceView> userSurfaceViews = Collections.synchronizedList(new ArrayList<SurfaceView>());

    /**
     * Falls back to the current activity and returns null if there is none. With onMainThread the
     * drawing is posted to the main looper and this thread waits with no timeout. It must
     * therefore not be called on the main thread with onMainThread true, or the posted task can
     * never run.
     */
    private static Bitmap captureBitmap(final List<WindowViewInfo> rootViews,
                                        Activity activity,
                                        boolean detectKeyboard,
                                        final boolean withWatermark,
                                        VideoQuality videoQuality,
                                        boolean onMainThread,
                                        final boolean checkSecure) throws InterruptedException {
        if (activity == null) {
            activity = ActivityTracker.findCurrentActivity();
            if (activity == null) {
                return null;
            }
        }

        // One-element array so the posted runnable and captureRoots can hand the bitmap back; it
        // stays null if captureRoots returns early.
        final Bitmap[] rootBitmaps = {null};
        final WebView webView = WebViewMasker.getWebView(activity);
        if (webView != null) {
            // Masks are refreshed before any drawing starts, on the calling thread.
            WebViewMasker.refreshMasks(webView);
        }

        // With onMainThread the whole capture, including each wait for PixelCopy, runs on the main
        // thread.
        if (onMainThread) {
            final CountDownLatch cdl = new CountDownLatch(1);
            final Activity runnableActivity = activity;
            Handler uiHandler = new Handler(RecordingSdk.requireApplication().getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        captureRoots(rootViews, runnableActivity, rootBitmaps, videoQuality, detectKeyboard, withWatermark, checkSecure);
                    } catch (Throwable t) {
                        Logger.logException("ScreenshotUtils", t);
                    }
                    // countDown sits outside the try so the waiting thread is released even when
                    // the capture throws.
                    cdl.countDown();
                }
            });

            // Untimed wait: this thread stays blocked until the posted task has run on the main
            // looper.
            cdl.await();
        }else {
            try {
                captureRoots(rootViews, activity, rootBitmaps, videoQuality, detectKeyboard, withWatermark, checkSecure);
            } catch (Throwable t) {
                Logger.logException("ScreenshotUtils", t);
            }
        }

        return rootBitmaps[0];
    }

    /**
     * Detects the keyboard and keeps the text watcher in step with it: attached once per showing
     * to each EditText under the content view, and on hide only the flag is reset. Returns the
     * detected info either way.
     */
    private static KeyboardInfo updateKeyboardInfo(Activity activity, boolean detectKeyboard) {
        KeyboardInfo keyboardInfo = getKeyboardInfo(activity, detectKeyboard);
        try {
            if (keyboardInfo.isShown()) {
                if (!textWatcherAttached.get()) {
                    // The flag is set before attaching, so if attaching throws, no retry happens
                    // until the keyboard hides and shows again.
                    textWatcherAttached.set(true);
                    View contentView = ActivityTracker.getContentView(activity);
                    if (contentView != null) {
                        List<EditText> textViews = new ArrayList<>();
                        ViewUtils.collectViewsByClass(contentView, EditText.class, textViews);
                        for (EditText textView : textViews) {
                            // Remove the watcher first so it is never added twice
                            textView.removeTextChangedListener(keyboardTextWatcher);
                            textView.addTextChangedListener(keyboardTextWatcher);
                        }
                    }
                    Logger.logTaggedInfo("ScreenshotUtils", "Text watcher injected");
                }
            }else if (textWatcherAttached.get()) {
                // Only the flag is cleared here; the watcher is not removed from the fields.
                textWatcherAttached.set(false);
                Logger.logTaggedInfo("ScreenshotUtils", "Release text watcher");
            }
        } catch (Exception e) {
            Logger.logErrorTrace("ScreenshotUtils", "error in getKeyboardInfo!", e);
        }

        // Set outside the try, so the keyboard state updates even when attaching the watcher
        // failed.
        keyboardShown.set(keyboardInfo.isShown());
        return keyboardInfo;
    }

    /**
     * For each registered surface view visible in this activity, copies its pixels with PixelCopy
     * into a new bitmap the view's size and composites it onto the canvas through
     * drawViewWithOverlaps; views that are not visible are unregistered.
     */
    private static void drawUserSurfaceViews(Activity activity, Canvas canvas) {
        final List<SurfaceView> forRemove = new ArrayList<>();
        for (SurfaceView surfaceView : userSurfaceViews) {

            // Checked on every capture, so a view hidden once is dropped for good and must be
            // registered again.
            if (!isSurfaceViewVisible(activity, surfaceView) ) {
                forRemove.add(surfaceView);
                continue;
            }
            try {
                final Bitmap b = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
                final AtomicBoolean bitmapTaken = new AtomicBoolean(false);
                // The generation id changes whenever the bitmap's pixels are modified, so
                // comparing it before and after the request shows whether the copy has landed.
                int generationId = b.getGenerationId();
                final CountDownLatch cdl = new CountDownLatch(1);
                PixelCopy.request(surfaceView, b, new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override
                    public void onPixelCopyFinished(int copyResult) {
                        bitmapTaken.set(true);
                        cdl.countDown();
                    }
                }, new Handler(Looper.getMainLooper()));

                // Already advanced means the copy finished; otherwise wait up to 50 ms. On the
                // main thread the listener posted there cannot run during this wait, so the
                // generation id is what decides.
                if (b.getGenerationId() <= generationId) {
                    cdl.await(50, TimeUnit.MILLISECONDS);
                    if (b.getGenerationId() == generationId) {
                        // Still unchanged after the wait counts as not taken, even if the listener
                        // has since fired.
                        bitmapTaken.set(false);
                    }
                } else {
                    bitmapTaken.set(true);
                }

                if (bitmapTaken.get()) {
                    drawViewWithOverlaps(surfaceView, b, canvas);
                } else {
                    Logger.logTaggedInfo("ScreenshotUtils", "drawUserDefinedSurfaceViews, bitmapTaken is false");
                }
            } catch (Exception e) {
                Logger.logWarning("ScreenshotUtils", "Unable to draw user defined surface view!");
            }
        }
        // Removal happens after the loop so the list is not changed while it is iterated.
        if(userSurfaceViews.removeAll(forRemove)) {
            Logger.logTaggedInfo("ScreenshotUtils", "released " + forRemove.size() + " user defined surface views");
        }
    }

    /**
     * Draws a translucent grey band with the current time across the top of the bitmap.
     */
    private static void drawWatermark(Bitmap bitmap, float scale) {
        Canvas canvas = new Canvas(bitmap);
        // draw timer on bitmap
        canvas.scale(1/scale, 1/scale);
        // After scaling by 1/scale the coordinates below are in screen pixels: with scale 4 the
        // 50-pixel band is 12.5 bitmap pixels tall.
        Paint watermarkPaint = new Paint();
        watermarkPaint.setStyle(Paint.Style.FILL);
        watermarkPaint.setColor(Color.GRAY);
        watermarkPaint.setAlpha(150);
        // Alpha 150 of 255 lets the content beneath show through.
        canvas.drawRect(0, 0, DeviceUtils.getScreenWidth(), 50, watermarkPaint);

        Paint timePaint = new Paint();
        timePaint.setColor(Color.WHITE);
        timePaint.setTextSize(40);
        String timeText = TimeUtils.getFormattedTime();
        canvas.drawText(timeText, DeviceUtils.getScreenWidth()/2-250, 40, timePaint);
    }

    public static void addUserSurfaceView(SurfaceView surfaceView) {
        userSurfaceViews.add(surfaceView);
    }

    /**
     * Paints over each part of the view's bitmap that another child of any ancestor covers, then
     * draws the bitmap onto the canvas at the view's global visible top-left. Every other child at
     * each level counts, whatever its drawing order.
     */
    public static void drawViewWithOverlaps(View surface, Bitmap viewBitmap, Canvas canvas) {
        // Get the current visible portion of our surface view
        Rect surfaceRect = new Rect();
        Point offset = new Point();
        // offset receives the global position of the view's origin, used to move siblings' global
        // rectangles into the view's own coordinates.
        surface.getGlobalVisibleRect(surfaceRect, offset);

        Canvas bitmapCanvas = new Canvas(viewBitmap);

        // Travel up the view hierarchy and clip out any overlapping siblings
        View siblingView = surface;
        // Walks up until the parent is no longer a ViewGroup, checking the siblings at each level.
        while (siblingView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) siblingView.getParent();

            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);

                // The view, or at higher levels the ancestor on the path, is skipped so it never
                // covers itself.
                if (child != siblingView) {
                    Rect bounds = new Rect();
                    child.getGlobalVisibleRect(bounds);

                    // Convert to surface view coordinates
                    bounds.left -= offset.x;
                    bounds.right -= offset.x;
                    bounds.top -= offset.y;
                    bounds.bottom -= offset.y;

                    // Intersect a copy, moved to surface view coordinates too, so surfaceRect stays
                    // intact for the other siblings and for the final draw.
                    Rect intersectRect = new Rect(surfaceRect);
                    intersectRect.offset(-offset.x, -offset.y);
                    if (intersectRect.intersect(bounds)) {
                        // The covered area is filled with the shared text paint, hiding those
                        // pixels of the surface.
                        bitmapCanvas.drawRect(intersectRect, PaintCache.getTextPaint());
                    }
                }
            }

            siblingView = parent;
        }

        // Now, draw the remaining visible bitmap to the canvas
        canvas.drawBitmap(viewBitmap, surfaceRect.left, surfaceRect.top, null);
    }

    /**
     * Covers the bottom keyboardHeight pixels of the display with a black box and a label; nothing
     * is drawn when the keyboard is hidden.
     */
    private static void drawKeyboardOverlay(KeyboardInfo keyboardInfo, Bitmap bitmap, float scale) {
        if (!keyboardInfo.isShown()) {
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1/scale, 1/scale);


        int displayWidth = keyboardInfo.getDisplayWidth();
        int displayHeight = keyboardInfo.getDisplayHeight();
        int keyboardHeight = keyboardInfo.getKeyboardHeight();

        // Draw keyboard overlay
        canvas.drawRect(0, displayHeight - keyboardHeight, displayWidth, displayHeight, PaintCache.getBlackPaint());
        // For displayHeight 2400 and keyboardHeight 900 the box spans y 1500 to 2400 and the label
        // baseline sits at 2400 - 400 = 2000, in display pixels after the 1/scale scaling.
        canvas.drawText("Keyboard", displayWidth / 2 - 100, displayHeight - displayHeight / 6, PaintCache.getTextPaint());
    }

    /**
     * Clears a tracked view's rectangle to transparent on the canvas, in window coordinates
     * shifted by the root's scroll. Views that are not shown, are detached (API 19+), or belong to
     * another window (API 18+) are skipped.
     */
    private static void drawViewRect(WindowViewInfo rootView, View view, Canvas canvas) {
        if (!view.isShown()) {
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= VERSION_CODES.KITKAT && !view.isAttachedToWindow()) {
            return;
        }
        // Don't count 'views' not on same layer
        View windowView = rootView.getView();


        // Window ids are compared only when both are known; if either is null the view is drawn.
        if (android.os.Build.VERSION.SDK_INT > VERSION_CODES.JELLY_BEAN_MR1 &&
                view.getWindowId() != null && windowView.getWindowId() != null &&
                !view.getWindowId().equals(windowView.getWindowId())) {
            // Not the same window, must be an overlay or prompt
            return;
        }

        // getLocationInWindow gives the position inside the view's own window, matching the
        // window-relative translation drawRoot has already applied.
        int[] viewXY = new int[2];
        view.getLocationInWindow(viewXY);
        final Rect targetRect = new Rect(viewXY[0], viewXY[1], viewXY[0] + view.getWidth(), viewXY[1]
                + view.getHeight());

        Rect offsetViewBounds = new Rect();
        windowView.getWindowVisibleDisplayFrame(offsetViewBounds);
        Rect parentBounds = rootView.getBounds();
        int diffTop = Math.max(parentBounds.top - offsetViewBounds.top,
                parentBounds.bottom - offsetViewBounds.bottom);
        if (diffTop > 100) {
            int targetViewHeight = targetRect.bottom - targetRect.top;
            targetRect.top = viewXY[1];
            targetRect.bottom = viewXY[1] + targetViewHeight;
        }

        // Determine current scroll amount (if available)
        int rootScrollY = ReflectionCache.getIntFieldValue(
                "mRootScrollY", rootView.getView());
        // The root's mRootScrollY value, read by reflection, moves the rectangle down by the same
        // amount.
        targetRect.top += rootScrollY;
        targetRect.bottom += rootScrollY;
        // The clear-mode paint removes the pixels so the view's content is not kept in the frame.
        canvas.drawRect(targetRect, PaintCache.getClearXfermodePaint());
    }

    public static boolean isKeyboardShown() {
        return keyboardShown.get();
    }

    /**
     * On API 26+ copies a Flutter surface view, if one is under the content view, straight into
     * cachedMainBitmap with PixelCopy. A true result makes captureRoots skip drawRoots, so that
     * frame gets no keyboard overlay, watermark or view masking. Any exception gives false.
     */
    private static boolean copyFlutterSurface(Activity activity) {
        if (Build.VERSION.SDK_INT < VERSION_CODES.O) {
            return false;
        }
        boolean pixelCopied = false;
        try {
            // Looked up by name, so the Flutter classes are not needed at compile time.
            Class<?> clazz = ReflectionCache.findClass("io.flutter.embedding.android.FlutterSurfaceView");
            if (clazz != null) {
                View contentView = ActivityTracker.getContentView(activity);
                View flutterView = ViewUtils.findViewByClass(contentView, (Class) clazz);
                if (flutterView != null) {
                    // cachedMainBitmap is set by captureRoots before this is called; the same
                    // generation-id wait as for user surface views decides whether the copy
                    // landed.
                    int generationId = cachedMainBitmap.getGenerationId();
                    final CountDownLatch cdl = new CountDownLatch(1);
                    PixelCopy.request((SurfaceView) flutterView, cachedMainBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                        @Override
                        public void onPixelCopyFinished(int copyResult) {
                            cdl.countDown();
                        }
                    }, new Handler(Looper.getMainLooper()));

                    if (cachedMainBitmap.getGenerationId() > generationId) {
                        pixelCopied = true;
                    } else {
                        cdl.await(50, TimeUnit.MILLISECONDS);
                        pixelCopied = cachedMainBitmap.getGenerationId() != generationId;
                    }
                }
            }
        }catch (Exception e) {
        }

        // false also when no Flutter view exists or the API level is below 26.
        return pixelCopied;
    }


    private static boolean isSurfaceViewVisible(Activity activity, SurfaceView surfaceView) {
        boolean isVisible = true;
        // A surface view counts as visible only if attached (API 19+), created with exactly this
        // activity as its context and itself VISIBLE; ancestors' visibility is not checked.
        if (android.os.Build.VERSION.SDK_INT >= VERSION_CODES.KITKAT
                && !surfaceView.isAttachedToWindow()) {
            isVisible = false;
        }else if (surfaceView.getContext() != activity || surfaceView.getVisibility() != View.VISIBLE) {
            isVisible = false;
        }
        return isVisible;
    }

    /**
     * Roots are drawn in list order, so later windows paint over earlier ones; only the first gets
     * lowestWindow. The keyboard overlay and watermark come last so they sit on top. Returns
     * true if any root drew without throwing.
     */
    private static boolean drawRoots(Activity activity, List<WindowViewInfo> views, Bitmap bitmap, KeyboardInfo keyboardInfo,
                                 boolean withWatermark, float scale, boolean checkSecure, Bitmap pixelCopyBitmap) {
        boolean anyDrawn = false;
        for (int i = 0; i < views.size(); i++) {
            WindowViewInfo windowViewInfo = views.get(i);
            boolean secure = false;
            if (checkSecure) {
                // The decor view's owning Window is read by reflection, first through mWindow and
                // then through this$0, the outer-instance field of an inner class.
                Object window = ReflectionCache.getFieldValue(
                        "mWindow", windowViewInfo.getView());
                // If we didn't find the window object, try to navigate that anonymous
                // class
                if (window == null) {
                    window = ReflectionCache.getFieldValue(
                            "this$0", windowViewInfo.getView());
                }
                // Only a found Window with FLAG_SECURE set marks the root as secure; any other
                // outcome draws it normally.
                if (window instanceof Window) {
                    Window w = (Window) window;
                    if ((w.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) == WindowManager.LayoutParams.FLAG_SECURE) {
                        secure = true;
                    }
                }
            }
            // |= does not short-circuit, so every root is drawn even after one has succeeded.
            anyDrawn |= drawRoot(activity, windowViewInfo, bitmap, scale, secure, pixelCopyBitmap, i == 0);
        }

        // Drawn after all roots so the keyboard box sits over every window.
        drawKeyboardOverlay(keyboardInfo, bitmap, scale);

        if (withWatermark) {
            drawWatermark(bitmap, scale);
        }
        return anyDrawn;
    }
    
    /**
     * Draws one root window onto the shared bitmap, scaled by 1/scale. Returns true unless drawing
     * threw; secure windows also count as drawn.
     */
    private static boolean drawRoot(Activity activity, WindowViewInfo windowViewInfo, Bitmap bitmap, float scale, boolean secure, Bitmap pixelCopyBitmap,
                                    boolean lowestWindow) {
        boolean drawn = false;
        try {
            // FLAG_DIM_BEHIND darkens everything drawn so far: dimAmount 0.6 gives a black fill
            // with alpha 153 over the whole bitmap.
            if ((windowViewInfo.getLayoutParams().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
                // Dim the content behind this window
                Canvas tmpCanvas = new Canvas(bitmap);
                tmpCanvas.drawARGB((int) (255 * windowViewInfo.getLayoutParams().dimAmount),
                        0, 0, 0);
            }

            // Only the y of the view's location is used below; x comes from the window bounds
            // alone.
            int[] topLeft = new int[2];
            windowViewInfo.getView().getLocationInWindow(topLeft);
            Canvas canvas = new Canvas(bitmap);

            // The translation is divided by scale because it is applied before canvas.scale:
            // bounds.left 100 at scale 4 moves 25 bitmap pixels.
            float left = windowViewInfo.getBounds().left;
            float top = topLeft[1] + windowViewInfo.getBounds().top;
            canvas.translate(left / scale, top / scale);

            // From here on, drawing uses window pixels and the canvas shrinks them into the
            // bitmap.
            canvas.scale(1/scale, 1/scale);
            // Secure windows are not rendered; their area is cleared with the clear-mode paint
            // instead.
            if (secure) {
                canvas.drawRect(topLeft[0] + windowViewInfo.getView().getWidth(), topLeft[1]
                        + windowViewInfo.getView().getHeight(), topLeft[0], topLeft[1],
                        PaintCache.getClearXfermodePaint());
            } else {
                // defaultCompatLogic means rendering through View.draw. It applies when compat
                // drawing is set or below API 26; otherwise a PixelCopy of the window is tried
                // first.
                boolean defaultCompatLogic = RecordingSdk.isCompatDrawing();
                // PixelCopy of a Window needs API 26, so older devices go straight to View.draw.
                if (!defaultCompatLogic && Build.VERSION.SDK_INT < VERSION_CODES.O) {
                    defaultCompatLogic = true;
                }
                // A supplied pixelCopyBitmap is drawn as is, skipping the background, PixelCopy
                // and View.draw below.
                if (pixelCopyBitmap != null) {
                    canvas.drawBitmap(pixelCopyBitmap, 0,0, null);
                } else {
                    // The window background is drawn first, under whatever content follows.
                    Drawable drawable = windowViewInfo.getView().getBackground();
                    if (drawable != null) {
                        drawable.draw(canvas);
                    }

                    if (!defaultCompatLogic && Build.VERSION.SDK_INT >= VERSION_CODES.O) {
                        // The Window comes from the mWindow field by reflection; if it is missing,
                        // the code falls back to View.draw.
                        Window window = (Window) ReflectionCache.getFieldValue("mWindow", windowViewInfo.getView());
                        if (window != null) {
                            try {
                                // Measured size is used, falling back to the bounds' right and
                                // bottom when either side is 0.
                                int width = windowViewInfo.getView().getMeasuredWidth();
                                int height = windowViewInfo.getView().getMeasuredHeight();
                                if (width == 0 || height == 0) {
                                    width = windowViewInfo.getBounds().right;
                                    height = windowViewInfo.getBounds().bottom;
                                }
                                // reconfigure can fail when the new size needs more memory than
                                // the bitmap first allocated, so a new bitmap replaces it then.
                                if (cachedCopyBitmap == null) {
                                    cachedCopyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888, true);
                                } else if (cachedCopyBitmap.getWidth() != width || cachedCopyBitmap.getHeight() != height) {
                                    try {
                                        cachedCopyBitmap.reconfigure(width, height, cachedMainBitmap.getConfig());
                                    } catch (Exception e) {
                                        cachedCopyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                        Logger.logErrorTrace("ScreenshotUtils", "bitmapCachedPixelCopy.reconfigure error! Create new bitmap.", e);
                                    }
                                }

                                // The same generation-id check as for surface views: a changed id
                                // within 50 ms means the window copy landed.
                                int generationId = cachedCopyBitmap.getGenerationId();
                                final CountDownLatch cdl = new CountDownLatch(1);
                                PixelCopy.request(window, cachedCopyBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                                    @Override
                                    public void onPixelCopyFinished(int copyResult) {
                                        cdl.countDown();
                                    }
                                }, new Handler(Looper.getMainLooper()));

                                boolean pixelCopied;
                                if (cachedCopyBitmap.getGenerationId() > generationId) {
                                    pixelCopied = true;
                                } else {
                                    cdl.await(50, TimeUnit.MILLISECONDS);
                                    pixelCopied = cachedCopyBitmap.getGenerationId() != generationId;
                                }

                                // A successful copy turns off the View.draw fallback and the view
                                // overlays drawn later.
                                defaultCompatLogic = !pixelCopied;
                                if (pixelCopied) {
                                    canvas.drawBitmap(cachedCopyBitmap, 0,0, null);
                                }

                                // Erased after use; the baseline generation id is read anew before
                                // the next request, so this erase is never mistaken for a copy.
                                cachedCopyBitmap.eraseColor(Color.TRANSPARENT);
                            } catch (Exception e){
                                // Any failure during the copy falls back to View.draw.
                                defaultCompatLogic = true;
                            }
                        } else {
                            defaultCompatLogic = true;
                        }
                    }


                    // On API 26+ the View.draw fallback runs only while data capture is on;
                    // otherwise the window keeps just its background.
                    if (defaultCompatLogic && Build.VERSION.SDK_INT >= VERSION_CODES.O) {
                        defaultCompatLogic = RecordingSdk.isDataCaptureOn();
                    }

                    // Exceptions from View.draw are logged and the masks and overlays below are
                    // still drawn.
                    if (defaultCompatLogic) {
                        try {
                            windowViewInfo.getView().draw(canvas);
                        } catch (Exception e) {
                            Logger.logErrorDebug("ScreenshotUtils", "View.draw in compat logic error! Msg: " + e.getMessage());
                        }
                    }
                }

                // Web view masks are drawn over the content, with lowestWindow passed through.
                WebViewMasker.drawMasks(activity, lowestWindow, topLeft, canvas);
                // The tracked views are copied before iterating, and views already
                // garbage-collected are skipped.
                Collection<WeakReference<View>> views = new ArrayList<>(RecordingSdk.getTrackedViews());
                for (WeakReference<View> viewRef : views) {
                    View view = viewRef.get();
                    if (view != null) {
                        drawViewRect(windowViewInfo, view, canvas);
                    }
                }

                // View overlays are added only when the content came from View.draw, not from a
                // PixelCopy.
                if (defaultCompatLogic) {
                    OverlayRenderer.drawViewOverlays(windowViewInfo.getView(), canvas);
                }

                // Activity overlays are drawn for every non-secure window, whichever path rendered
                // it.
                OverlayRenderer.drawActivityOverlays(activity, canvas);

                // PixelCopy from a SurfaceView needs API 26. Surface views lie in the lowest
                // window, so windows above it are drawn over them.
                if (lowestWindow && android.os.Build.VERSION.SDK_INT >= VERSION_CODES.O) {
                    // Surface views are drawn only with the lowest window, so windows drawn later,
                    // such as dialogs, cover them.
                    drawUserSurfaceViews(activity, canvas);
                }
            }
            // Reached for secure windows as well, so they count as drawn.
            drawn = true;
        } catch (Throwable t) {
            Logger.logErrorTrace("ScreenshotUtils", "DrawRootsToBitmapError!", t);
        }

        return drawn;
    }

    /**
     * Public entry point: any Throwable, including an interrupted wait, is logged and gives null.
     * A non-null result is the shared cached bitmap.
     */
    public static Bitmap captureScreenshot(List<WindowViewInfo> rootViews, Activity activity, boolean detectKeyboard, boolean withWatermark, VideoQuality videoQuality, boolean onMainThread, boolean checkSecure) {
        try {
            return captureBitmap(rootViews, activity, detectKeyboard, withWatermark, videoQuality, onMainThread, checkSecure);
        } catch (Throwable tr) {
            Logger.logErrorDebug("ScreenshotUtils", "Unable to take screenshot to bitmap of activity " + tr.getMessage());
            return null;
        }
    }

    /**
     * Treats the keyboard as shown when the root view is taller than the visible frame by more
     * than 100dp.
     */
    private static KeyboardInfo getKeyboardInfo(Activity activity, boolean detectKeyboard) {
        if (!detectKeyboard || activity == null) {
            return KeyboardInfo.hidden();
        }

        // Computed once: at density 2.75 the threshold is round(275.0) = 275 px.
        if (cachedKeyboardThreshold.get() == 0) {
            cachedKeyboardThreshold.set(Math.round(DeviceUtils.dpToPx(activity, 100f))); // 100dp
        }

        View contentView = ActivityTracker.getContentView(activity);
        if (contentView != null) {
            Rect r = new Rect();
            contentView.getWindowVisibleDisplayFrame(r);
            View rootView = contentView.getRootView();
            int displayHeight = rootView.getHeight();
            // Root height 2400 with a visible frame 1500 tall gives heightDiff 900, above 275, so
            // the keyboard is reported with height 900.
            int heightDiff = displayHeight - r.height();
            if (heightDiff > cachedKeyboardThreshold.get()) {
                return KeyboardInfo.shown(heightDiff, displayHeight, rootView.getWidth());
            }
        }

        return KeyboardInfo.hidden();
    }

    /**
     * Dropping the references makes the next capture allocate new bitmaps, so bitmaps already
     * returned are no longer redrawn by later captures.
     */
    public static void clearCaches() {
        cachedMainBitmap = null;
        cachedCopyBitmap = null;
        userSurfaceViews.clear();
    }

    /**
     * Sizes the shared bitmap from all roots, hands it back through dest and draws into it.
     * Returns early with dest still null when there is no activity or the scaled size is zero.
     */
    private static void captureRoots(List<WindowViewInfo> rootViews, Activity activity, Bitmap[] dest, VideoQuality videoQuality,
                                     boolean detectKeyboard, boolean withWatermark, boolean checkSecure) {
        if (activity == null) {
            return;
        }

        List<WindowViewInfo> roots;
        // A non-empty supplied list is used as is; otherwise the visible roots are looked up.
        if (rootViews != null && !rootViews.isEmpty()) {
            roots = rootViews;
        } else {
            roots = ViewUtils.getVisibleRootViews(activity);
        }

        final float maxBitmapSideLength = 250;

        // The largest right and bottom over all roots set the bitmap size, so every window fits.
        int maxRight = Integer.MIN_VALUE;
        int maxBottom = Integer.MIN_VALUE;

        // Set the bitmap bounds with all of them
        for (WindowViewInfo info : roots) {
            if (info.getBounds().right > maxRight) {
                maxRight = info.getBounds().right;
            }
            if (info.getBounds().bottom > maxBottom) {
                maxBottom = info.getBounds().bottom;
            }
        }

        // Reduce the max dimension to a manageable size, limited by the video quality
        float scale = Math.min(maxRight * 1.0F / maxBitmapSideLength, videoQuality.getValue());

        // scale = min(maxRight / 250, quality value): for maxRight 1000 and maxBottom 2400,
        // quality 8 gives scale 4 and a 250x600 bitmap, and quality 2 gives scale 2 and a 500x1200
        // bitmap.
        int bitmapWidth = (int) (maxRight / scale);
        int bitmapHeight = (int) (maxBottom / scale);
        // A zero side leaves dest null, so the caller returns null.
        if (bitmapWidth == 0 || bitmapHeight == 0) {
            return;
        }

        // Bitmap.reconfigure exists only from API 19, so older devices allocate a new bitmap every
        // time.
        if (cachedMainBitmap == null || android.os.Build.VERSION.SDK_INT < VERSION_CODES.KITKAT) {
            cachedMainBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        } else {
            if (cachedMainBitmap.getWidth() != bitmapWidth || cachedMainBitmap.getHeight() != bitmapHeight) {
                try {
                    cachedMainBitmap.reconfigure(bitmapWidth, bitmapHeight, cachedMainBitmap.getConfig());
                } catch (Exception e) {
                    cachedMainBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                    Logger.logErrorTrace("ScreenshotUtils", "bitmapCachedMain.reconfigure error! Create new bitmap.", e);
                }
            }
        }

        // Set the function input parameter
        dest[0] = cachedMainBitmap;

        // Draw each root
        if (!copyFlutterSurface(activity)) {
            // dest already points at the bitmap, so a bitmap comes back even when drawing fails
            // partway. The keyboard is checked and the watcher updated only when no Flutter
            // surface was copied.
            drawRoots(activity, roots, dest[0], updateKeyboardInfo(activity, detectKeyboard), withWatermark, scale, checkSecure, null);
        }
    }
}
