package app.capture;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pro.userx.RecordingMode;
import pro.userx.RecordingState;

/**
 * Captures in response to periodic checks and explicit requests. getScreenAt always reports the
 * REDRAW state.
 */
public class ObserverRecorder extends AbstractRecorder {
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    /**
     * At most one capture at a time. It must be released on every exit: rejected dispatch, no
     * current activity, and the end of recordCurrentActivity.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private final RecordingState redrawState = new RecordingState(RecordingMode.REDRAW, 0L);
    private boolean scheduled = false;
    private final AtomicLong lastFrameRenderedTime = new AtomicLong(0);
    private final Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            tryRecord(false, false);
        }
    };

    private final Runnable recordRunnable = new Runnable() {
        @Override
        public void run() {
            recordCurrentActivity();
        }
    };

    public ObserverRecorder() {
        super(true);
    }

    private void tryRecord(boolean force, boolean background) {
        // Requests that arrive while a capture is running are dropped, not queued.
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        try {
            dispatch(force, background);
        } catch (Exception e) {
            Logger.logException("ObserverRecorder", e);
        }
    }

    private void dispatch(boolean force, boolean background) {
        // force bypasses every canRecord rule.
        if (!force && !canRecord(TimeUtils.getElapsedRealtime())) {
            busy.set(false);
            return;
        }
        // Background requests run on the single executor thread; others run on the caller's
        // thread.
        if (background) executor.execute(recordRunnable);
        else recordCurrentActivity();
    }

    private boolean canRecord(long stamp) {
        if (RecordingSdk.isSessionPaused()) return false;
        // delayedUntil holds an absolute elapsed-realtime value set through delayUntil.
        if (stamp < delayedUntil.get()) return false;
        if (lastFrameDuration.get() > 100_000) {
            // Pushes the earliest next frame 50 ms ahead, resets the marker to -1 and skips this
            // round.
            delayUntil(TimeUtils.getElapsedRealtime() + 50);
            lastFrameDuration.set(-1);
            return false;
        }
        // Skip while a recent capture is far from the last rendered frame
        if (!surfaceViewDetected.get()) {
            long diff = Math.abs(lastCaptureTime.get() - lastFrameRenderedTime.get());
            // Example: last capture at 10 000 ms, frame rendered at 6 000 ms, now 12 000 ms. The
            // capture is 2 000 ms old and 4 000 ms away from that frame, so this round is skipped.
            if (TimeUtils.getElapsedRealtime() - lastCaptureTime.get() < 3_000 && diff > 3_000) return false;
        }
        return isIntervalElapsed(stamp);
    }

    private void recordCurrentActivity() {
        try {
            Activity cur = ActivityTracker.findCurrentActivity();
            if (cur == null) {
                busy.set(false);
                return;
            }
            recordScreens(cur, false, false);
        } catch (Exception e) {
            Logger.logException("ObserverRecorder", e);
        }
        busy.set(false);
    }

    @Override
    public RecordingState getScreenAt(long time) {
        return redrawState;
    }

    @Override
    public void delayUntil(long time) {
        delayedUntil.set(time);
    }

    @Override
    public void start() {
        if (scheduled) return;
        scheduled = true;
        // First check after 50 ms, then every 100 ms. The scheduled flag keeps it to one schedule.
        // This only works before release(), because a shut-down executor rejects new tasks.
        executor.scheduleAtFixedRate(periodicCheck, 50, 100, TimeUnit.MILLISECONDS);
    }

    @Override
    public void requestCapture() {
        // Forces a capture on the executor thread, ignoring the timing rules.
        tryRecord(true, true);
    }

    @Override
    public void onFrameRendered() {
        // Feeds lastFrameRenderedTime, which canRecord compares against the last capture time.
        lastFrameRenderedTime.set(TimeUtils.getElapsedRealtime());
    }

    @Override
    public void release() {
        executor.shutdown();
        scheduled = false;
    }
}
