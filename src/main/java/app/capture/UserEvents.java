/*
 * Keeps process-wide static state: an event counter and a flag for whether time info has gone out
 * since the last reset. writeBackgroundEvent pushes a custom event on every call, but pushes time
 * info only on the first call after resetBackgroundFlag or class load.
 */
package app.capture;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import pro.userx.server.model.request.ClientParamsRequest;

/**
 * UserEvents - Tracks background events and an event counter.
 */
public class UserEvents {
    private static final AtomicInteger eventCounter = new AtomicInteger(0);
    private static final AtomicBoolean backgroundWritten = new AtomicBoolean(false);

    public static void resetBackgroundFlag() {
        backgroundWritten.set(false);
    }

    public static void writeBackgroundEvent(ClientParamsRequest params) {
        Logger.logTaggedInfo("UserEventsService", "write background event (firstArg: " + params.getName() + ")");
        StreamingService.pushCustomEvent(params.getName(), params.getParams());
        if (!backgroundWritten.get()) {
            backgroundWritten.set(true);
            StreamingService.pushTimeInfo();
        }
    }

    public static void resetCounter() {
        eventCounter.set(0);
    }

    public static int getCounter() {
        return eventCounter.get();
    }

    public static void incrementCounter() {
        eventCounter.incrementAndGet();
    }
}
