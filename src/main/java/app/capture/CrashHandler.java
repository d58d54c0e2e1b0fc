/*
 * Installs a process-wide default uncaught-exception handler. On a crash it first resets the
 * lifecycle tracker's pause time. If touch tracking is on and the session is allowed, it then
 * pushes the crash to StreamingService and finalizes the stream. Finally it hands the exception to
 * the default handler that was registered when install ran. install must run before a crash for
 * any of this to happen; the earlier handler is kept in static state from that moment.
 */
package app.capture;

import android.app.Application;
import android.util.Log;

/** Captures uncaught exceptions during an active recording session and delegates
 * to the pre-existing exception handler. */
public class CrashHandler {

    /**
     * Captured by registerHandler and called at the end of handleUncaught, after any reporting.
     */
    private static Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Read once at class initialization, so every crash report in this process carries the same
     * version string.
     */
    private static final String version = DeviceUtils.getAppVersion();

    public static String getVersion() {
        return version;
    }

    /**
     * Replaces the thread default handler; whichever handler is in place at call time becomes the
     * one crashes are forwarded to.
     */
    public static void install() {
        registerHandler();
    }

    /**
     * Each step has its own guard, so a failure in the pause-time reset or in crash reporting
     * still lets the exception reach the previous handler; the outer catch swallows anything else,
     * including a throw from that handler.
     */
    private static void handleUncaught(Thread t, Throwable e)
    {
        try {
            final RecordingSdk applog =  RecordingSdk.getInstance();
            try
            {
                if (applog != null && applog.getLifecycleTracker() != null) {
                    applog.getLifecycleTracker().resetPauseTime();
                }
                else
                {
                    Logger.logErrorDebug("ExceptionHandlerService", "Unable to resetPauseTime: Applog or callback is null!");
                }
            }
            catch (Exception ex)
            {
                Logger.logErrorTrace("ExceptionHandlerService", "Unable to resetPauseTime!", ex);
            }

            // The crash is reported only while touch tracking is on and the session is
            // allowed. Otherwise it goes straight to the previous handler. A failure while
            // reporting still hands it on.
            try
            {
                if (RecordingSdk.isTouchTrackingEnabled() && RecordingSdk.isSessionAllowed())
                {
                    Logger.logErrorTrace("ExceptionHandlerService", "Handled uncaught exception!", e);
                    Logger.logTaggedInfo("ExceptionHandlerService", "has activity request");
                    // The message can be null for exceptions built without one; the full stack
                    // trace string and the version read at class load are sent with it.
                    StreamingService.pushCrash(e.getMessage(), Log.getStackTraceString(e), CrashHandler.version);
                    Application app = RecordingSdk.requireApplication();
                    if (app != null)
                    {
                        // Finalizing needs the Application, so when requireApplication returns
                        // null the crash is still pushed but the stream is left as is.
                        StreamingService.finalizeStream(app, applog.getSessionState().isTriggerMode());

                    }
                }
            }
            catch (Throwable ex)
            {
                Logger.logErrorTrace("ExceptionHandlerService", "Unable to report crash!", ex);
            }

            // Runs after reporting, so whatever the previous handler does (on Android typically
            // ending the process) happens only once the crash has been pushed.
            previousHandler.uncaughtException(t, e);
        }
        catch (Throwable ignored)
        {

        }
    }

    private static void registerHandler() {
        // Captured before the replacement so the new handler has something to delegate to.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                Logger.logTaggedInfo("ExceptionHandlerService", "Detected uncaught exception: " + e.getMessage());
                handleUncaught(t, e);
            }


        });
    }
}
