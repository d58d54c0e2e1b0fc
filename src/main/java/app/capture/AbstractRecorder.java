/*
 * Captures screenshots of the foreground activity's windows and saves them to the stream folder,
 * leaving state lookup, scheduling and start/release to subclasses. recordScreens is the shared
 * pipeline: it scans the window views and can note whether any of them holds a SurfaceView. It
 * then gives up during certain gestures, when there is no recording state, when the stream folder
 * is over its size limit, when the measured frame interval is too slow, or during a fragment
 * transition. The protected atomics hold timing that the recording thread, the main-thread frame
 * callback and subclasses can all reach. isIntervalElapsed reads lastCaptureTime, which
 * recordScreens sets right before each capture.
 */
package app.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import pro.userx.RecordingState;

public abstract class AbstractRecorder {
    /**
     * Cleared and refilled by the view scan at the start of each recordScreens call, and the same
     * list is handed to the screenshot capturer.
     */
    protected final List<WindowViewInfo> screens = new ArrayList<>();

    /**
     * Frame time in ms of the last main-thread frame callback posted by recordScreens; 0 is
     * treated as no earlier callback.
     */
    protected final AtomicLong previousFrameTime = new AtomicLong(0L);
    /**
     * The now value of the last capture attempt, set before the screenshot is taken even if that
     * yields no bitmap.
     */
    protected final AtomicLong lastCaptureTime = new AtomicLong(0L);
    protected final AtomicLong delayedUntil = new AtomicLong(0L);

    /**
     * The last reported frame duration in ns. -1 means none since the last capture: it is reset
     * to -1 whenever a frame is captured.
     */
    protected final AtomicLong lastFrameDuration = new AtomicLong(-1L);

    /**
     * Hash of the last saved screenshot, passed to the next save and replaced only when that save
     * returns a file.
     */
    private String lastSavedHash = null;

    /**
     * Cached stream folder size and the wall-clock time it was read, private to
     * hasEnoughFreeSpace.
     */
    private long cachedFolderSize = 0;
    private long folderSizeCheckTime = 0;

    private final boolean checkSurfaces;

    /**
     * Rewritten on each scan only when checkSurfaces is true; otherwise it keeps its previous
     * value.
     */
    protected final AtomicBoolean surfaceViewDetected = new AtomicBoolean(false);

    public AbstractRecorder(boolean checkSurfaces) {
        this.checkSurfaces = checkSurfaces;
    }

    public abstract void onFrameRendered();

    /**
     * recordScreens passes the elapsed-realtime now and returns without capturing when this yields
     * null.
     */
    public abstract RecordingState getScreenAt(long now) throws InterruptedException;

    public abstract void start();

    public abstract void release();

    public abstract void requestCapture();

    public void setLastFrameDuration(long value) {
        lastFrameDuration.set(value);
    }

    /**
     * The stream folder size is re-read at most every 10 seconds, or whenever the cached value is
     * 0. The check passes while that size is below RecordingSdk.getMaxSpaceSize().
     */
    private boolean hasEnoughFreeSpace() {
        long curTime = System.currentTimeMillis();
        if (cachedFolderSize == 0 || (curTime - folderSizeCheckTime) > 10000) {
            cachedFolderSize = StreamFileUtils.getStreamFolderSize();
            folderSizeCheckTime = curTime;
        }
        return cachedFolderSize < RecordingSdk.getMaxSpaceSize();
    }

    private boolean isFrameTooSlow(long frameDuration) {
        double frameDurationMax = 1000.0 / getCaptureFps();
        // Example: at 3 fps the limit is 333.3 ms, and times 1.5 gives 500, so a 501 ms interval
        // counts as too slow.
        return frameDuration > (long) (frameDurationMax * 1.5);
    }

    /**
     * Runs on the calling thread and can wait up to 3 seconds for a main-thread frame callback
     * when saveFrame is true; onMainThread is only forwarded to the screenshot capturer.
     */
    protected void recordScreens(final Activity foregroundActivity,
                                 boolean saveFrame,
                                 boolean onMainThread) throws InterruptedException {
        this.screens.clear();
        try {
            // A failed scan is logged and capture goes on with whatever the list holds.
            DeviceScreenObserver.onViewsScanned(foregroundActivity, this.screens);
        } catch (Exception w) {
            Logger.logErrorTrace("AbstractRecorder", "Unable to observe screens!", w);
        }

        if (checkSurfaces) {
            surfaceViewDetected.set(false);
            for (WindowViewInfo screen : screens) {
                if (ViewUtils.findViewByClass(screen.getView(), SurfaceView.class) != null) {
                    surfaceViewDetected.set(true);
                    break;
                }
            }
        }

        // During an active gesture, capture is skipped unless frame recording is enabled. It is
        // always skipped when WebView masking is off and the activity has a WebView.
        boolean skipCapture = false;
        if (GestureWindowCallback.hasActiveGesture()) {
            skipCapture = !RecordingSdk.isFrameRecordingEnabled();
            if (!WebViewMasker.isMaskEnabled() && WebViewMasker.getWebView(foregroundActivity) != null) {
                skipCapture = true;
            }
        }

        if (skipCapture) return;

        long now = TimeUtils.getElapsedRealtime();
        RecordingState lastScreen = getScreenAt(now);

        if (lastScreen == null) return;

        if (hasEnoughFreeSpace()) {
            // The latch is counted down only by the frame callback, and frameDuration stays at
            // Integer.MAX_VALUE if that callback never runs.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            final AtomicInteger frameDuration = new AtomicInteger(Integer.MAX_VALUE);
            if (saveFrame) {
                // Choreographer.getInstance belongs to the calling thread's looper, so the
                // callback is registered from the main thread to time main-thread frames.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Choreographer.getInstance().postFrameCallback(
                                new Choreographer.FrameCallback() {
                                    @Override
                                    public void doFrame(long frameTimeNanos) {
                                        long frameTimeMs = TimeUnit.MILLISECONDS
                                                .convert(frameTimeNanos, TimeUnit.NANOSECONDS);
                                        long previousFrame = previousFrameTime.get();
                                        // The first callback has no predecessor, so its duration
                                        // is 0. previousFrameTime then holds the previous frame time,
                                        // e.g. frames at 1000 and 1400 ms give 400.
                                        if (previousFrame == 0L) {
                                            previousFrameTime.set(frameTimeMs);
                                            frameDuration.set(0);
                                        } else {
                                            frameDuration.set((int) (frameTimeMs - previousFrameTime.get()));
                                            previousFrameTime.set(frameTimeMs);
                                        }
                                        countDownLatch.countDown();
                                    }
                                });
                    }
                });
            } else {
                // Without saveFrame no callback is posted and the slow-frame check is skipped.
                frameDuration.set(0);
            }

            // The short-circuit matters: awaiting without saveFrame would always wait the full 3
            // s, since nothing counts the latch down. A timeout gives false and skips the capture.
            boolean success = saveFrame
                    && countDownLatch.await(3000L, TimeUnit.MILLISECONDS);
            if (!saveFrame || (success && !isFrameTooSlow(frameDuration.get()))) {
                // Nothing is captured or timestamped while a fragment transition runs, so
                // isIntervalElapsed keeps counting from the previous capture.
                if (!FragmentTransitionTracker.isTransitionRunning(foregroundActivity)) {
                    lastFrameDuration.set(-1L);
                    lastCaptureTime.set(now);
                    Bitmap target = ScreenshotCapturer.captureScreenshot(this.screens,
                            foregroundActivity,
                            RecordingSdk.isKeyboardDetectionEnabled(),
                            RecordingSdk.isWatermarkEnabled(),
                            RecordingSdk.getVideoQuality(),
                            onMainThread,
                            RecordingSdk.isSecureCheckEnabled());
                    if (target != null) {
                        TimedName savedFile = StreamFileUtils.saveScreenshot(target, lastSavedHash);
                        if (savedFile != null) lastSavedHash = savedFile.getHash();
                        // The bitmap's pixels are cleared after saveScreenshot returns.
                        target.eraseColor(Color.TRANSPARENT);
                    }
                }
            } else {
                Logger.logTaggedInfo("AbstractRecorder", "Skip screen capture! Slow rendering, frame dur: " + frameDuration.get());
            }
        } else {
            Logger.logTaggedInfo("AbstractRecorder", "Not enough free space to record session!");
            // Only the space shortage is reported as a skipped capture; the other early exits just
            // return or log.
            SystemEventTracker.onSkipScreenCapture();
        }
    }

    /**
     * A positive fps override replaces the stored fps. Below API 26 the rate is capped at 2.
     */
    protected long getCaptureFps() {
        long fps = RecordingSdk.getFpsOverride();
        if (fps <= 0L) {
            fps = UserXPrefs.getFps();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && fps > 2L) {
            fps = 2L;
        }
        return fps;
    }

    public abstract void delayUntil(long time);

    protected boolean isIntervalElapsed(long now) {
        long captureFps = getCaptureFps();
        // The interval uses integer milliseconds: 2 fps gives 500, so a capture 500 ms after the
        // last one is still too early, while one at 501 ms is due.
        return (now - lastCaptureTime.get()) > (1000 / captureFps);
    }
}
