/*
 * Recorder that keeps a background thread calling recordScreens on the current activity, and
 * answers getScreenAt polls with REDRAW states. A state comes from a queue filled by
 * requestCapture, or is built when the inherited interval check passes. start creates the queue
 * and thread and must run before getScreenAt, which reads the queue. release interrupts the thread
 * and drops the queue. The delay time and frame duration are inherited counters shared between the
 * polling caller and the loop.
 */
package app.capture;

import android.app.Activity;

import java.util.concurrent.ArrayBlockingQueue;

import pro.userx.RecordingMode;
import pro.userx.RecordingState;

public class FrameCaptureWorker extends AbstractRecorder {

    /**
     * Replaced together with captureThread in start and nulled together in release.
     */
    private CaptureRunnable captureTask;
    private Thread captureThread;

    private ArrayBlockingQueue<RecordingState> frameQueue;

    public FrameCaptureWorker() {
        super(false);
    }


    @Override
    public void delayUntil(long time) {
        // Does nothing while no task exists, before start or after release. Otherwise it sets the
        // inherited delayedUntil.
        if (captureTask != null) {
            captureTask.setDelayedUntil(time);
        }
    }

    @Override
    public RecordingState getScreenAt(long timestamp) throws InterruptedException {
        // Returns null whenever RecordingSdk.isSessionPaused is true.
        if (RecordingSdk.isSessionPaused()) return null;

        // A queued state is returned before any timing check. The queue is created by start().
        if (frameQueue.size() > 0) return frameQueue.take();

        // Only the timing path honours the delay; queued states above are returned even during a
        // delay.
        if (timestamp < delayedUntil.get()) {
            return null;
        }

        // Above 100000, delayedUntil is moved to 50 ms from now and lastFrameDuration is set to -1.
        // This call returns null.
        if (lastFrameDuration.get() > 100000) {
            delayUntil(TimeUtils.getElapsedRealtime() + 50);
            lastFrameDuration.set(-1);
            return null;
        } else if (isIntervalElapsed(timestamp)) {
            // The state carries the current elapsed realtime, not the timestamp argument.
            return new RecordingState(RecordingMode.REDRAW, TimeUtils.getElapsedRealtime());
        } else {
            return null;
        }
    }

    @Override
    public void onFrameRendered() {
    }


    @Override
    public void requestCapture() {
        try {
            // Requests are only queued while more than 100 of the 1000 slots are free. At most 900
            // pending requests build up, and later ones are dropped.
            if (frameQueue != null && frameQueue.remainingCapacity() > 100) {
                frameQueue.put(new RecordingState(RecordingMode.REDRAW, TimeUtils.getElapsedRealtime()));
            }
        } catch (Throwable er) {
            er.printStackTrace();
        }
    }

    @Override
    public void start() {
        // The queue is created once with capacity 1000 and kept across start calls.
        if (frameQueue == null)
            frameQueue = new ArrayBlockingQueue<>(1000);

        // A live, uninterrupted thread is kept, so repeated start calls do not add threads.
        if (captureThread == null || captureThread.isInterrupted() || !captureThread.isAlive()) {
            captureTask = new CaptureRunnable();
            captureThread = new Thread(captureTask);
            captureThread.start();
        }
    }


    @Override
    public void release() {
        // Interrupt ends the loop at its next check or sleep. The queue is cleared only when a
        // thread existed, and a later start creates a new one.
        if (captureThread != null) {
            captureThread.interrupt();
            captureTask = null;
            captureThread = null;

            if (frameQueue != null) {
                frameQueue.clear();
                frameQueue = null;
            }

        }
    }

    private class CaptureRunnable implements Runnable {

        public CaptureRunnable() {
            Logger.logTaggedInfo("SaveImageTask", "SaveImageTask initialized");
        }

        public void setDelayedUntil(long time) {
            FrameCaptureWorker.this.delayedUntil.set(time);
        }


        @Override
        public void run() {
            Logger.logTaggedInfo("SaveImageTask", "SaveImageTask started");
            try {
                // Each pass records once and sleeps 40 ms when an activity is found, or sleeps 50
                // ms when none is. If recordScreens throws, the error is logged and the next pass
                // starts without the 40 ms sleep.
                while (!Thread.currentThread().isInterrupted()) {
                    final Activity activity = ActivityTracker.findCurrentActivity();
                    if (activity != null) {
                        try {
                            FrameCaptureWorker.this.recordScreens(activity, true, false);
                            Thread.sleep(40);
                        } catch (InterruptedException e) {
                            Logger.logTaggedInfo("SaveImageTask", "SaveImageTask interrupted");
                            // An interrupt during the 40 ms sleep ends the loop here.
                            break;
                        } catch (final Exception e) {
                            Logger.logException("SaveImageTask", e);
                        } catch (Throwable th) {
                            Logger.logException("SaveImageTask", th);
                        }
                    } else {
                        // An interrupt during this sleep leaves through the outer catch.
                        Thread.sleep(50);
                    }
                }
            } catch (InterruptedException e) {
                Logger.logTaggedInfo("SaveImageTask", "SaveImageTask interrupted");
            } catch (Throwable th) {
                Logger.logException("SaveImageTask", th);
            }
            Logger.logTaggedInfo("SaveImageTask", "SaveImageTask finished");

        }
    }

}
