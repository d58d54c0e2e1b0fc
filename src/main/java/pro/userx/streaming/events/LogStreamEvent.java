/*
 * Wraps one library log line as a LOG stream event at a tick the caller supplies; putFields writes
 * the text under message.
 */
package pro.userx.streaming.events;

import org.json.JSONException;
import org.json.JSONObject;

/** A log message of the library itself. */
public class LogStreamEvent extends BaseStreamEvent {
    private final String message;

    public LogStreamEvent(long tick, String message) {
        super("LOG", tick);
        this.message = message;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("message", message);
    }
}
