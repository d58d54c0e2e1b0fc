/*
 * Runs two background jobs. syncTime does a one-shot time sync on the AsyncTask pool and then
 * pushes the time info. start runs a java.util.Timer that hashes the current activity's windows
 * and calls the listener when the hash changes. The singleton keeps the last hash and last check
 * time across restarts.
 */
package app.capture;

import android.app.Application;
import android.os.AsyncTask;

import java.util.Timer;
import java.util.TimerTask;

import pro.userx.UrlBuilder;

public class TimerHelper {

    private static TimerHelper instance;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Wall-clock time of the previous run that got past the session check. It moves even when that
     * run skipped the hash.
     */
    private long lastCheckMillis = 0;
    /**
     * Survives stop and start, so after a restart the first check fires only if the windows
     * changed in the meantime.
     */
    private long lastWindowsHash = 0;

    public static TimerHelper getInstance() {
        if (instance == null) {
            synchronized (TimerHelper.class) {
                if (instance == null) {
                    instance = new TimerHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the AsyncTask pool. pushTimeInfo runs on both success and failure, so
     * listeners always see the end.
     */
    public static void syncTime(final boolean disableReset) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.logTaggedInfo("TimerHelper", "syncTime start");
                    long st = System.currentTimeMillis();
                    Application application = RecordingSdk.requireApplication();
                    TimeSyncClient m2 = TimeSyncClient.build()
                            .withHost(UrlBuilder.getTimeServer())
                            .withConnectionTimeout(4000)
                            .withContext(application)
                            .withMaxResponseDelay(3000);
                    if (disableReset) {
                        TimeSyncClient.clearCachedTime();
                    }
                    m2.initialize();
                    long processingTime = System.currentTimeMillis() - st;
                    StreamingService.pushTimeInfo();
                    Logger.logTaggedInfo("TimerHelper", "syncTime finished, processingTime: " + processingTime);
                } catch (Exception e) {
                    StreamingService.pushTimeInfo();
                    Logger.logErrorDebug("TimerHelper", "syncTime error, msg: " + e.getMessage());
                }
            }
        });
    }

    public void start(final TickListener listener) {
        // Cancels any running timer first, so repeated start calls leave one task calling the
        // listener.
        stop();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Everything is caught because an exception escaping a TimerTask ends the Timer's
                // thread, and with it all later checks.
                try {
                    if (!RecordingSdk.isSessionAllowed()) {
                        return;
                    }
                    long millis = System.currentTimeMillis();
                    // The hash is skipped when runs come less than 100 ms apart. With the 300 ms
                    // period this happens only when runs bunch up.
                    if (millis - lastCheckMillis > 100) {
                        long windowsHash = ViewUtils.getWindowsHash(ActivityTracker.findCurrentActivity());
                        // Fires only on a change. The first check compares against the previous
                        // lastWindowsHash, which starts at 0.
                        if (lastWindowsHash != windowsHash) {
                            // onTick runs on the Timer's own background thread, not the main
                            // thread.
                            listener.onTick();
                        }
                        lastWindowsHash = windowsHash;
                    }
                    lastCheckMillis = millis;
                } catch (Throwable ignored) {
                }
            }
        };
        timer = new Timer();
        // The first run comes after 700 ms, then 300 ms after each run, because schedule uses
        // fixed delay.
        timer.schedule(timerTask, 700, 300);
    }


    public void stop() {
        // A cancelled Timer cannot be reused, which is why start builds a new one.
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    public interface TickListener {
        void onTick();
    }
}
