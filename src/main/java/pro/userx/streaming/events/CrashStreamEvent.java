/*
 * Records an uncaught exception as a CRASH stream event. The constructor takes its tick from
 * TimeUtils.getElapsedRealtime() at that moment and keeps the message, stack trace and app
 * version, which putFields writes as three string fields.
 */
package pro.userx.streaming.events;

import org.json.JSONException;
import org.json.JSONObject;

import app.capture.TimeUtils;

/** An uncaught exception: its message, stack trace and the app version. */
public class CrashStreamEvent extends BaseStreamEvent {
    private final String exceptionMessage;
    private final String stackTrace;
    private final String appVersion;

    public CrashStreamEvent(String exceptionMessage, String stackTrace, String appVersion) {
        // The tick is read here rather than passed in, so it marks when the event object is built.
        super("CRASH", TimeUtils.getElapsedRealtime());
        this.exceptionMessage = exceptionMessage;
        this.stackTrace = stackTrace;
        this.appVersion = appVersion;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("exceptionMessage", exceptionMessage);
        json.put("stackTrace", stackTrace);
        json.put("appVersion", appVersion);
    }
}
