/*
 * Drives screen recording from the activity lifecycle. It counts resumed activities to tell
 * foreground from background, and reports background only if no activity resumes within 2000 ms of
 * the count reaching zero. Each resume may start a tracking session. If it does, the tracker
 * registers a screenshot observer and attaches any frame-metrics listener. It also wraps visible
 * windows in gesture callbacks, 700 ms later and again on every timer tick. Each pause undoes
 * those hooks and stores its elapsed-realtime stamp, and the next resume uses that stamp to decide
 * whether the session timed out and whether configs are refreshed. stop() tears the hooks down and
 * blocks callback installation until resumeCallbacks is called.
 */
package app.capture;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.FrameMetrics;
import android.view.View;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Built lazily by ensureScreenshotWatch, then unregistered and set to null on every pause and
     * on stop, so each resume works with a fresh observer.
     */
    private ScreenshotObserver screenshotWatch;
    /**
     * Elapsed-realtime milliseconds of the last pause. While it is 0 (before any pause or after
     * resetPauseTime), the gap measured on resume equals the time since boot.
     */
    private long pauseTime;

    /**
     * Set true on every resume and false only in stop(); pausing leaves it true.
     */
    private boolean resumed;

    /**
     * Set by stop() and cleared by resumeCallbacks(); while true, installWindowCallbacks returns
     * at once.
     */
    private boolean callbacksStopped = false;
    /**
     * Weak references, so this list does not keep the wrapped callbacks alive;
     * removeWindowCallbacks resets and drains it.
     */
    private final List<WeakReference<GestureWindowCallback>> windowCallbacks = new ArrayList<>();

    /**
     * Counts resumed activities. It goes up in onActivityResumed and down in onActivityPaused,
     * and zero means nothing is in the foreground.
     */
    private int resumedActivityCount = 0;
    /**
     * Consumed by the first resume after start or after a reported background. When it is already
     * false at a 0→1 resume, the pending backgroundTask from the last pause is cancelled instead.
     * onAppBackground sets it back to true.
     */
    private boolean sessionStartPending = true;
    /**
     * Posted 2000 ms after the resumed count drops to zero and cancelled if an activity resumes
     * first with sessionStartPending false.
     */
    private final Runnable backgroundTask = new Runnable() {
        @Override
        public void run() {
            onAppBackground();
        }
    };

    /**
     * Null until enableFrameMetrics builds one. It is added to each resumed activity's window and
     * removed on pause, and the field keeps it so the next resume can re-add it.
     */
    private Window.OnFrameMetricsAvailableListener frameMetricsListener = null;
    /**
     * Bound to the main looper, so the delayed hook and background tasks run on the UI thread.
     */
    private final Handler mainHandler;

    public ActivityLifecycleTracker() {
        this.pauseTime = 0;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the cached observer or builds one on the activity's content resolver. If
     * construction throws, it logs and returns null, so callers must null-check; the next call
     * tries again.
     */
    private ScreenshotObserver ensureScreenshotWatch(Activity activity) {
        if (screenshotWatch != null) {
            return screenshotWatch;
        }
        try {
            ScreenshotObserver.ScreenshotListener listener = new ScreenshotObserver.ScreenshotListener() {
                @Override
                public void onScreenshot(TimestampedLabel timestampedLabel) {
                    // Each screenshot is reported as a system event; the label passed in is not
                    // used.
                    SystemEventTracker.onScreenshotTaken();
                }
            };
            screenshotWatch = new ScreenshotObserver(activity.getContentResolver(), listener);
            return screenshotWatch;
        } catch (Exception e) {
            Logger.logTaggedInfo("UserXActivityLifecycleCallbacks", "Unable to instantiate ScreenshotWatch! Msg: " + e.getMessage());
            return null;
        }
    }

    /**
     * Polls every 700 ms, reposting itself until findCurrentActivity returns an activity, and only
     * then installs the window callbacks.
     */
    private final Runnable installHooksTask = new Runnable() {
        @Override
        public void run() {
            if (ActivityTracker.findCurrentActivity() == null) {
                scheduleHooks();
            } else {
                installWindowCallbacks();
            }
        }
    };

    /**
     * Wraps each visible root window of the current activity. Popups get touch listeners; other
     * roots get a GestureWindowCallback around their current callback. Because this runs from the
     * delayed hook task and from every timer tick, windows that are already wrapped must be
     * skipped. Any Throwable is logged rather than rethrown.
     */
    private void installWindowCallbacks() {
        if (this.callbacksStopped) {
            return;
        }
        try {
            Activity activity = ActivityTracker.findCurrentActivity();
            if (activity == null) {
                return;
            }

            // install callbacks for all activity windows
            List<WindowViewInfo> windows = ViewUtils.getVisibleRootViews(activity);
            for (WindowViewInfo windowViewInfo : windows) {
                String successMSG;

                View view = windowViewInfo.getView();

                // Popup windows are handled through touch listeners placed within their bounds,
                // not through a window callback.
                if (ViewUtils.isPopupWindow(view)) {
                    PopupMenuTouchListener.attachTouchListeners(view, windowViewInfo.getBounds());
                    successMSG = "PopupMenuTouchListener installed";
                } else {
                    // The Window is read reflectively from the root view's mWindow field, then
                    // from the outer-instance field this$0. Roots where neither yields a Window
                    // are skipped.
                    Object windowField = ReflectionCache.getFieldValue("mWindow", view);
                    if (windowField == null) {
                        windowField = ReflectionCache.getFieldValue("this$0", view);
                    }
                    if (!(windowField instanceof Window)) {
                        continue;
                    }
                    // install callback in activity window.
                    Window window = (Window) windowField;

                    // store original callback for all windowCallbacks
                    Window.Callback original = window.getCallback();

                    // A null mAppName lets the window through. A non-null value must end with the
                    // current activity's class name, which excludes windows belonging to another
                    // activity.
                    Object appObject = ReflectionCache.getFieldValue("mAppName", window);

                    // The instanceof check keeps repeated calls from wrapping a window twice, for
                    // example on every timer tick.
                    if (original instanceof GestureWindowCallback ||
                            (appObject != null && !appObject.toString().endsWith(activity.getClass().getName()))) {
                        continue;
                    }

                    // The wrapper receives the original callback, and the weak reference lets
                    // removeWindowCallbacks find it later to call resetCallback.
                    GestureWindowCallback callback = new GestureWindowCallback(activity, original);
                    this.windowCallbacks.add(new WeakReference<GestureWindowCallback>(callback));

                    window.setCallback(callback);
                    successMSG = "WindowCallback installed, originalClassName: " + original.getClass().getName();
                }

                Logger.logTaggedInfo("UserXActivityLifecycleCallbacks", successMSG);
            }

            // Reached whenever a current activity exists and nothing threw, even if no window was
            // wrapped.
            RecordingSdk.getInstance().getRecorderDelegate().onWindowCallbacksInstalled();
        } catch (Throwable e) {
            Logger.logException("UserXActivityLifecycleCallbacks", e);
        }
    }

    /**
     * Does nothing for a null activity, a null listener, or API levels below N. Removal failures
     * are only logged, and the field keeps the listener for the next resume.
     */
    private void removeFrameMetricsListener(Activity activity) {
        if (activity == null) {
            return;
        }
        if (frameMetricsListener != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    activity.getWindow().removeOnFrameMetricsAvailableListener(frameMetricsListener);
                    Logger.logTaggedInfo("UserXActivityLifecycleCallbacks", "onFrameMetricsAvailableListener removed");
                }
            } catch (Exception e) {
                Logger.logErrorDebug("UserXActivityLifecycleCallbacks", "unable to removeOnFrameMetricsAvailableListener! Msg: " + e.getMessage());
            }
        }
    }

    /**
     * Handler.postDelayed queues another run even if installHooksTask is already pending; it does
     * not replace the earlier post.
     */
    private void scheduleHooks() {
        mainHandler.postDelayed(installHooksTask, 700L);
    }

    /**
     * Calls resetCallback on each wrapper that is still alive. Entries whose referent was already
     * collected are removed from the list too.
     */
    private void removeWindowCallbacks() {
        Iterator<WeakReference<GestureWindowCallback>> it = windowCallbacks.iterator();
        while (it.hasNext()) {
            WeakReference<GestureWindowCallback> weakCallback = null;
            try {
                weakCallback = it.next();

                if (weakCallback != null && weakCallback.get() != null) {
                    weakCallback.get().resetCallback();
                    weakCallback.clear();
                }
            } catch (Exception e) {
                Logger.logWarning("UserXActivityLifecycleCallbacks", "removeCallback err! Msg: " + e.getMessage());
            }
            if (weakCallback != null) {
                it.remove();
            }
        }
    }

    /**
     * Has no effect below API N. It detaches the old listener from the current activity's window
     * and builds a new one, which is attached only at the next onActivityResumed. Every frame
     * triggers onFrameRendered; the frame's TOTAL_DURATION (nanoseconds) is reported only when
     * enabled is true.
     */
    public void enableFrameMetrics(final boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        removeFrameMetricsListener(ActivityTracker.findCurrentActivity());
        frameMetricsListener = new Window.OnFrameMetricsAvailableListener() {
            @Override
            public void onFrameMetricsAvailable(Window window, FrameMetrics frameMetrics, int dropCount) {
                try {
                    RecordingSdk.getInstance().getRecorderDelegate().onFrameRendered();
                    if (enabled) {
                        long totalDuration = frameMetrics.getMetric(FrameMetrics.TOTAL_DURATION);
                        RecordingSdk.getInstance().getRecorderDelegate().onFrameDuration(totalDuration);
                    }
                } catch (Exception e) {
                    Logger.logErrorTrace("UserXActivityLifecycleCallbacks", "Err in onFrameMetricsAvailable! Msg: " + e.getMessage(), e);
                }
            }
        };
    }


    public void setSessionStartPending(boolean pending) {
        this.sessionStartPending = pending;
    }

    /**
     * After this, the next resume measures its pause gap from 0. Any elapsed realtime above 3000
     * ms then counts as a timeout and starts a new session.
     */
    public void resetPauseTime() {
        this.pauseTime = 0;
    }

    public boolean isResumed() {
        return this.resumed;
    }

    /**
     * Re-enables installWindowCallbacks after stop(); windows are wrapped again on the next hook
     * task or timer tick.
     */
    public void resumeCallbacks() {
        this.callbacksStopped = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Logger.logErrorDebug("UserXActivityLifecycleCallbacks", "onActivityCreated " + activity.getClass());
        // Only creates the observer; registration happens on resume.
        this.ensureScreenshotWatch(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.logErrorDebug("UserXActivityLifecycleCallbacks", "onActivityStarted " + activity.getClass());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The 0→1 step marks a return to the foreground. In a switch where A pauses at count 1→0
        // and B resumes within 2000 ms, this branch cancels the background report.
        if (++resumedActivityCount == 1) {
            if (this.sessionStartPending) {
                this.sessionStartPending = false;
            } else {
                // cancel the pending background check
                mainHandler.removeCallbacks(backgroundTask);
            }
        }
        ApiService.setShouldContinue(false);
        Logger.logErrorDebug("UserXActivityLifecycleCallbacks", "onActivityResumed " + activity.getClass());
        this.resumed = true;
        ActivityTracker.setPendingActivity(activity);

        RecordingSdk rs = RecordingSdk.getInstance();
        // Everything that records or installs hooks depends on this result. When tracking does not
        // start, timeoutReached is false and configs are not refreshed.
        boolean trackingStarted = rs.startTrackingSession();
        boolean timeoutReached;

        if (trackingStarted) {
            rs.startVideoRecording();

            // Uses pauseTime from the previous pause; see checkSessionTimeout.
            timeoutReached = checkSessionTimeout();

            StreamingService.pushActivityResume(ActivityTracker.getActivityId());

            FragmentTransitionTracker.captureFragmentManager(activity);

            // Window callbacks are installed 700 ms later by installHooksTask and again on each
            // timer tick below.
            scheduleHooks();
            DeviceScreenObserver.onActivityResumed(activity);

            try {
                ScreenshotObserver screenshotWatch = ensureScreenshotWatch(activity);
                if (screenshotWatch != null) {
                    screenshotWatch.register();
                }
            } catch (Throwable e) {
                Logger.logErrorDebug("UserXActivityLifecycleCallbacks", "Unable to register screenshot watcher! " + e.getMessage());
            }

            // Every tick re-runs installWindowCallbacks, so windows that appear later are also
            // wrapped; the timer stops on pause and on stop().
            TimerHelper.getInstance().start(new TimerHelper.TickListener() {
                @Override
                public void onTick() {
                    installWindowCallbacks();
                }
            });


            if (frameMetricsListener != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // new Handler() binds to the calling thread's looper, which is the main
                        // thread for lifecycle callbacks.
                        activity.getWindow().addOnFrameMetricsAvailableListener(frameMetricsListener, new Handler());
                        Logger.logTaggedInfo("UserXActivityLifecycleCallbacks", "onFrameMetricsAvailableListener installed, " + (frameMetricsListener == null ? "null" : "not null"));
                    }

                } catch (Exception e) {
                    Logger.logErrorTrace("UserXActivityLifecycleCallbacks", "unable to addOnFrameMetricsAvailableListener!", e);
                }
            }

            DeviceScreenObserver.flushHeldScreen();
        } else {
            timeoutReached = false;
        }

        // A refresh needs both a timeout (pause over 3000 ms) and a pause over 20 000 ms. A 25 s
        // pause passes both; a 10 s pause starts a new session without fetching configs.
        if (timeoutReached
                && TimeUtils.getElapsedRealtime() - pauseTime > 20_000L) {
            long lastConfigsRequestStamp = UserXPrefs.getLastConfigsRequestStamp();
            // 0 means configs were never requested. Otherwise a request 25 000 ms ago flushes and
            // one 15 000 ms ago does not.
            boolean isSessionPassed = lastConfigsRequestStamp == 0
                    || TimeUtils.getWallClockTime() - lastConfigsRequestStamp > 20_000L;

            if (isSessionPassed) {
                rs.downloadConfigs();
                TimerHelper.syncTime(false);
            }
        }

        // Runs on every resume, whether or not tracking started.
        DeviceScreenObserver.refreshDisplaySize(activity);
    }

    /**
     * A gap over 3000 ms since the last pause force-stops recording, generates a new activity id,
     * resets the event counter and returns true. For example, a pause at 10 000 and a resume at 12
     * 000 give a 2000 ms gap, so the function returns false and the session continues.
     */
    private boolean checkSessionTimeout() {
        if (TimeUtils.getElapsedRealtime() - pauseTime > 3000) {
            // stop session if it was paused more then 3 sec.
            RecordingSdk.getInstance().forceStopRecording();
            ActivityTracker.generateActivityId();
            UserEvents.resetCounter();

            return true;
        }
        return false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the step down to zero schedules the background check.
        if (--resumedActivityCount == 0) {
            // Send onGoToBackground if no activity resumes within 2 secs
            mainHandler.postDelayed(backgroundTask, 2000L);
        }
        Logger.logTaggedInfo("UserXActivityLifecycleCallbacks", "onActivityPaused " + activity.getClass());
        FragmentTransitionTracker.clear();

        ActivityTracker.onActivityPaused(activity);

        StreamingService.pushActivityPause();

        try {
            if (this.screenshotWatch != null) {
                this.screenshotWatch.unregister();
                this.screenshotWatch = null;
            }
        } catch (Throwable e) {
            Logger.logErrorDebug("UserXActivityLifecycleCallbacks", "Unable to unregister screenshot watcher! " + e.getMessage());
        }
        // Stored after the screenshot teardown; the next onActivityResumed compares against it.
        this.pauseTime = TimeUtils.getElapsedRealtime();

        // These steps undo the resume hooks: wrappers are reset, the timer is stopped and the
        // metrics listener is taken off this activity's window.
        removeWindowCallbacks();
        TimerHelper.getInstance().stop();
        removeFrameMetricsListener(activity);
    }

    /**
     * Runs 2000 ms after the count reached zero. It checks the count again because a resume that
     * consumes sessionStartPending does not cancel this task. The sessionStartPending guard
     * reports background once and makes the next resume count as a session start.
     */
    private void onAppBackground() {
        if (resumedActivityCount == 0) {
            Logger.logTaggedInfo("UserXActivityLifecycleCallbacks", "looks like app in background");
            if (!sessionStartPending) {
                sessionStartPending = true;
                RecordingSdk.getInstance().onGoToBackground(20);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.logTaggedInfo("UserXActivityLifecycleCallbacks", "onActivityStopped " + activity.getClass());
        // For activities ActivityTracker marks as ignored, stopping is reported as a home press.
        if (ActivityTracker.isIgnored(activity)) {
            SystemEventTracker.onHomePressed();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.logTaggedInfo("UserXActivityLifecycleCallbacks", "onActivityDestroyed " + activity.getClass());
    }

    /**
     * Tears down the same hooks as a pause, but for the current activity. It clears resumed and
     * blocks callback installation until resumeCallbacks. It does not touch resumedActivityCount
     * or a pending background task.
     */
    public void stop() {
        this.resumed = false;
        this.callbacksStopped = true;
        FragmentTransitionTracker.clear();
        try {
            if (this.screenshotWatch != null) {
                this.screenshotWatch.unregister();
                this.screenshotWatch = null;
            }
        } catch (Throwable e) {
            Logger.logErrorDebug("UserXActivityLifecycleCallbacks", "Unable to unregister screenshot watcher! " + e.getMessage());
        }
        removeWindowCallbacks();
        TimerHelper.getInstance().stop();
        removeFrameMetricsListener(ActivityTracker.findCurrentActivity());
    }
}
