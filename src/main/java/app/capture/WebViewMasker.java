/*
 * Clears the areas of one WebView's page elements out of captured frames. refreshMasks posts work
 * to the main thread, which injects JavaScript that finds matching elements and reports their
 * bounding rects through the bridge named UserX. hideViews turns those rects into rectCache
 * entries and releases the latch that refreshMasks waits on. drawMasks then clears each rect,
 * padded by 15 px, on the canvas. It also copies drawn rects into viewCache with a timestamp, so
 * they keep being drawn for timeoutMillis, or while the page loads. All state is static, so only
 * one WebView is tracked at a time.
 */
package app.capture;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import pro.userx.UrlBuilder;

public class WebViewMasker {
    private static final String TAG = "t0";

    /**
     * Serves both as the grace period for a hidden or foreign WebView in getWebView and as the age
     * limit for viewCache entries.
     */
    public static long timeoutMillis = 110;
    /**
     * A weak reference, so holding it does not keep the WebView alive.
     */
    private static WeakReference<WebView> webViewRef;
    private static String[] includeIds;
    private static String[] excludeIds;
    /**
     * Replaced on every refreshMasks; hideViews counts down whichever latch is current.
     */
    private static CountDownLatch drawLatch;
    public static final AtomicBoolean maskEnabled = new AtomicBoolean(true);
    /**
     * Zero means the WebView is not in a hidden grace period.
     */
    private static AtomicLong lastSeenTime = new AtomicLong(0);

    private static float scale = 1f;
    private static float scaleFactor = 0f;
    /**
     * Last content height seen by injectScript; a change resets scale and scaleFactor before they
     * are recomputed.
     */
    private static int contentHeight = 0;
    private static float baseScale = 0f;
    /**
     * Rects from the latest script run, keyed by ScaledBounds hash code; cleared before each
     * injection.
     */
    private static Map<Integer, ScaledBounds> rectCache = new ConcurrentHashMap<>();
    /**
     * Timestamped snapshots of drawn rects with the view's window position at that time; pruned by
     * collectVisibleMasks.
     */
    private static Map<Integer, MetricSnapshot> viewCache = new ConcurrentHashMap<>();
    /**
     * Previous URL seen by refreshMasks, used to detect a page change.
     */
    private static String lastUrl = null;


    /**
     * Resets the WebViewMasker state.
     * This clears the stored WebView reference and any previously masked rectangles.
     */
    public static void reset() {
        webViewRef = null;
        clearRects();
        clearViewCache();
    }

    /**
     * A null activity drops the reference. A WebView on another context or not visible is still
     * returned until timeoutMillis after the first such check since it was last shown, then
     * dropped.
     */
    public static WebView getWebView(Activity activity) {
        if (webViewRef != null && webViewRef.get() != null) {
            WebView webView = webViewRef.get();
            if (activity == null) {
                webViewRef = null;
                return null;
            }

            // The context is compared by identity. A WebView with a wrapped context therefore
            // counts as belonging to another context. Hidden at t, the first check records t;
            // checks before t+110 ms return the view, and a later one drops it.
            if (webView.getContext() != activity || webView.getVisibility() != View.VISIBLE) {
                if (lastSeenTime.get() == 0) {
                    lastSeenTime.set(System.currentTimeMillis());
                    return webView;
                } else if ((System.currentTimeMillis() - lastSeenTime.get()) < timeoutMillis) {
                    return webView;
                } else {
                    lastSeenTime.set(0);
                    webViewRef = null;
                    return null;
                }
            }

            // Shown again: the next time it is hidden gets the full grace period.
            lastSeenTime.set(0);
            return webView;
        }

        return null;
    }

    /**
     * Keeps entries younger than timeoutMillis, or all entries while isPageLoading reports true and
     * maskEnabled is set. All other entries are removed from viewCache.
     */
    private static List<MetricSnapshot> collectVisibleMasks(WebView webView, long now) {
        List<Integer> expiredKeys = new ArrayList<>();
        List<MetricSnapshot> maskedViews = new ArrayList<>();
        // Evaluated once per call and can block for up to 50 ms. For example, an entry 80 ms old
        // is kept, while one 120 ms old is removed unless the page is loading and maskEnabled is
        // set.
        final boolean pageLoading = isPageLoading(webView);

        for (Integer key : viewCache.keySet()) {
            MetricSnapshot maskData = viewCache.get(key);
            if (maskData == null) {
                continue;
            }

            if (now - maskData.getTimestamp() < timeoutMillis || (pageLoading && maskEnabled.get())) {
                maskedViews.add(maskData);
            } else {
                expiredKeys.add(key);
            }
        }

        // Keys are removed after the scan, not inside the keySet loop.
        for (Integer key : expiredKeys) {
            viewCache.remove(key);
        }

        return maskedViews;
    }

    public static void drawMasks(Activity activity, boolean lowestWindow, int[] scrollOffset, Canvas canvas) {
        WebView webView = getWebView(activity);
        if (webView == null) {
            return;
        }

        Rect webViewRect = new Rect();
        webView.getGlobalVisibleRect(webViewRect);
        long now = System.currentTimeMillis();

        // With fresh rects on the lowest window, each rect is stored as a snapshot and drawn at
        // the current view position. Otherwise only cached snapshots are drawn, each at the
        // position stored with it.
        if (lowestWindow && !rectCache.isEmpty()) {
            // Collected before the puts below, so the list holds only snapshots from earlier
            // calls.
            final List<MetricSnapshot> maskedViews = collectVisibleMasks(webView, now);
            final int[] viewPos = new int[2];
            webView.getLocationInWindow(viewPos);
            for (Integer key : rectCache.keySet()) {
                ScaledBounds maskData = rectCache.get(key);
                if (maskData != null) {
                    viewCache.put(maskData.hashCode(), new MetricSnapshot(viewPos, now, maskData));
                    drawHighlight(webViewRect, maskData, scrollOffset, viewPos, canvas);
                }
            }

            // Earlier snapshots whose hash code is not a key in rectCache are drawn as well, but
            // at the current view position.
            for (MetricSnapshot metric : maskedViews) {
                if (!rectCache.containsKey(metric.hashCode())) {
                    drawHighlight(webViewRect, metric.getData(), scrollOffset, viewPos, canvas);
                }
            }
        } else {
            for (MetricSnapshot metric : collectVisibleMasks(webView, now)) {
                drawHighlight(webViewRect, metric.getData(), scrollOffset, metric.getViewPosition(), canvas);
            }
        }
    }

    /**
     * Pads the rect by 15 px on each side and shifts it by the WebView's window position, less the
     * scroll offset in y. Example: coordinates (100,200), size 50x20, scrollY 30, view at (0,80)
     * gives (85,235)-(165,285).
     */
    private static void drawHighlight(Rect webViewRect, ScaledBounds data, int[] scrollOffset, int[] viewPos, Canvas canvas) {
        int[] coordinates = data.coordinates;
        final int width = data.width;
        final int height = data.height;
        float scrollY = -scrollOffset[1];
        float offset = 15;

        float left = coordinates[0] + viewPos[0] - offset;
        float top = coordinates[1] + scrollY + viewPos[1] - offset;
        float right = coordinates[0] + width + viewPos[0] + offset;
        float bottom = coordinates[1] + height + scrollY + viewPos[1] + offset;

        Rect r = new Rect((int) left, (int) top, (int) right, (int) bottom);

        // setIntersect cuts the rect down to the WebView's global visible rect; a rect that lies
        // fully outside draws nothing.
        if (r.setIntersect(webViewRect, r)) {
            canvas.drawRect(r, PaintCache.getClearXfermodePaint());
        }
    }

    public static void setup(WebView webView, String... includeIds) {
        if (webView != null) {
            // The name matches the UserX object the injected script calls.
            webView.addJavascriptInterface(new JsBridge(), "UserX");
        }
        // Replaces any earlier WebView and selectors. A null view is still stored, so getWebView
        // then returns null.
        webViewRef = new WeakReference<>(webView);
        WebViewMasker.includeIds = includeIds;
    }

    public static void setExcludeIds(String[] excludeIds) {
        // These selectors are joined to the include selectors by buildSelector, so the script
        // masks their elements too.
        WebViewMasker.excludeIds = excludeIds;
    }

    private static void addRect(int left, int top, int width, int height) {
        // A rect with the same hash code as an existing entry replaces it.
        ScaledBounds maskData = new ScaledBounds(new int[]{left, top}, 0f, width, height);

        rectCache.put(maskData.hashCode(), maskData);
    }


    private static void injectScript(WebView webView) {
        int newContentHeight = webView.getContentHeight();
        if (contentHeight != newContentHeight) {
            contentHeight = newContentHeight;
            scale = 1f;
            scaleFactor = 0f;
        }

        // Float division, so a content height of 0 gives Infinity rather than an exception. For
        // example, height 1000, content 2000 and getScale 2 give a viewScale of 0.5 and a scale of
        // 4.
        final float viewScale = (webView.getHeight() * 1f) / contentHeight;
        float webScale = webView.getScale();
        scale = webScale / viewScale;
        scaleFactor = webScale;

        // Window flags make the key-down and scroll hooks install once per page. Each matched
        // element's rect is sent as a string with single-quoted keys, which org.json parses. On
        // error an empty array is sent, so the latch is still released.
        String script = "(function() { try {" +
                "   if (!window.userxKeyDownListenerInstalled) {" +
                "      var originalCallback = document.activeElement.onkeydown;" +
                "      document.activeElement.onkeydown = function () {UserX.onKeyDown();originalCallback();};" +
                "      window.userxKeyDownListenerInstalled = true;" +
                "   }" +
                "   if (!window.userxScrollCallbackInstalled) {" +
                "      window.onscroll = function(){UserX.onDocumentScroll(window.scrollX, window.scrollY)};" +
                "      window.userxScrollCallbackInstalled = true;" +
                "   }" +
                "   var elements = document.querySelectorAll('" + buildSelector() +
                "');" +
                "   var result = [];" +
                "   for (i = 0; i < elements.length; i++) {" +
                "      var element = elements[i];" +
                "      if (element) {" +
                "         var rect = element.getBoundingClientRect();" +
                "         result.push(\"{'rectLeft':\" + rect.left + \",'rectTop':\" + rect.top + \",'rectWidth':\" + rect.width + \",'rectHeight':\" + rect.height + \"}\");" +
                "      }" +
                "   }" +
                "   UserX.hideViews(result);" +
                "} catch(err){" +
                "   UserX.hideViews([]);" +
                "}})()";

        // evaluateJavascript exists from KitKat; older versions run the script as a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script, null);
        }
    }

    /**
     * Only viewCache is cleared here; rectCache is cleared before every injection anyway.
     */
    static void onPageChanged() {
        clearViewCache();
    }

    /**
     * Blocks the caller until the posted runnable or hideViews counts the latch down, or for at
     * most 1 s when no page answers (JavaScript off, or the page changed). Must not run on the
     * main thread, because the runnable is posted there.
     */
    public static void refreshMasks(final WebView webView) {

        try {
            // A fresh latch per call, released by the runnable or by hideViews.
            drawLatch = new CountDownLatch(1);
            new Handler(RecordingSdk.requireApplication().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (webView != null) {
                            if (!DeviceUtils.areEqual(webView.getUrl(), lastUrl)) {
                                onPageChanged();
                            }

                            lastUrl = webView.getUrl();
                            // While pageLoaded is false, the script runs on every refresh whatever
                            // the load progress is.
                            if (!pageLoaded.get()) {
                                clearRects();
                                injectScript(webView);
                                // the latch is released by the JavaScript callback
                                return;
                            } else if (webView.getProgress() >= 100) {
                                RecordingSdk.getInstance().excludeView(webView);
                                clearRects();
                                injectScript(webView);
                                // the latch is released by the JavaScript callback
                                return;
                            } else {
                                // While the page is still loading, the view is unmasked and the
                                // latch is released with rectCache left as it was.
                                RecordingSdk.getInstance().unmaskView(webView);
                            }
                        }
                        drawLatch.countDown();
                    } catch (Throwable ignored) {
                        drawLatch.countDown();
                    }
                }
            });
            // The await result is ignored, so a timeout returns the same as a release.
            drawLatch.await(1000, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {

            e.printStackTrace();
        }
    }


    public static final AtomicBoolean pageLoaded = new AtomicBoolean(false);
    /**
     * Read through isMaskEnabled; when false, page scrolling delays recording by 350 ms.
     */
    public static final AtomicBoolean selectorEnabled = new AtomicBoolean(true);

    public static boolean isPageLoading(final WebView webView) {
        try {
            final AtomicInteger result = new AtomicInteger(0);
            final CountDownLatch latch = new CountDownLatch(1);

            // The progress is read on the view's thread. If the runnable has not run within 50 ms,
            // result is still 0 and the page counts as loading.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    result.set(webView.getProgress());
                    latch.countDown();
                }
            });

            latch.await(50, TimeUnit.MILLISECONDS);

            return result.get() != 100;
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        // Reached only after an exception, which counts as not loading.
        return false;
    }

    private static void clearViewCache() {
        viewCache.clear();
    }

    public static void clearRects() {
        rectCache.clear();
    }


    /**
     * Include and exclude selectors are joined into one query. For example, {"#a"} and {".b"} give
     * "#a,.b". With neither set, form inputs, buttons and .userx-mask elements are used.
     */
    private static String buildSelector() {
        String result = null;
        if (includeIds != null && includeIds.length != 0) {
            result = TextUtils.join(",", includeIds);
        }
        if (excludeIds != null && excludeIds.length != 0) {
            if (result == null) {
                result = TextUtils.join(",", excludeIds);
            } else {
                result += "," + (TextUtils.join("," , excludeIds));
            }
        }

        return result == null ? "input,textarea,button,.userx-mask" : result;
    }

    public static boolean isMaskEnabled() {
        return selectorEnabled.get();
    }


    public static class JsBridge {
        /**
         * Scales a rect reported by the page and adds it to the masked areas.
         */
        public void addRect(int left, int top, int width, int height) {
            float density = UrlBuilder.getDensity();

            // The page's rects are multiplied by screen density. For example, 10,20,100,40 at
            // density 2 becomes 20,40,200,80.
            int scaledLeft = (int) (left * density);
            int scaledTop = (int) (top * density);
            int scaledWidth = (int) (width * density);
            int scaledHeight = (int) (height * density);

            if (baseScale == 0) baseScale = scale;

            // Because scaleFactor is set to 1 here, the multiplication below leaves the scaled
            // values unchanged.
            scaleFactor = 1f;

            WebViewMasker.addRect((int) (scaledLeft * scaleFactor), (int) (scaledTop * scaleFactor), (int) (scaledWidth * scaleFactor), (int) (scaledHeight * scaleFactor));
        }

        /**
         * Receives the bounding rects of the masked page elements.
         *
         * @param result rects as JSON strings
         */
        @JavascriptInterface
        public void hideViews(String[] result) {
            try {
                // Values are truncated to int, and entries whose width or height is not positive
                // are skipped. A parse error on one entry skips the rest, but the catch still
                // releases the latch.
                if (result != null && result.length != 0) {
                    for (String jsonString : result) {
                        JSONObject json = new JSONObject(jsonString);
                        int rectWidth = (int) json.optDouble("rectWidth", 0);
                        int rectHeight = (int) json.optDouble("rectHeight", 0);

                        if (rectWidth > 0 && rectHeight > 0) {
                            int rectLeft = (int) json.optDouble("rectLeft", 0);
                            int rectTop = (int) json.optDouble("rectTop", 0);
                            addRect(rectLeft, rectTop, rectWidth, rectHeight);
                        }
                    }
                }
                drawLatch.countDown();
            } catch (Throwable th) {
                drawLatch.countDown();
                th.printStackTrace();
            }
        }

        @JavascriptInterface
        public void onDocumentScroll(float offsetX, float offsetY) {
            // The scroll offsets are not used. When isMaskEnabled is false, the recorder is
            // delayed until 350 ms from now.
            if (!isMaskEnabled()) {
                RecordingSdk.getInstance().getRecorderDelegate().delayUntil(TimeUtils.getElapsedRealtime() + 350);
            }
        }

        @JavascriptInterface
        public void onKeyDown() {
            Logger.logTaggedInfo(TAG, "onKeyDown in WebView detected!");
            KeyboardTextWatcher.sendKeyboardClick();
        }
    }
}
