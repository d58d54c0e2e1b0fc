/*
 * Records a custom app event as a USER_EVENT stream event at a caller-supplied tick, with its name
 * and string parameters.
 */
package pro.userx.streaming.events;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A custom event of the app, with its parameters when it has any. */
public class UserEventStreamEvent extends BaseStreamEvent {
    private final String eventName;
    private final Map<String, String> params;

    public UserEventStreamEvent(long tick, String eventName, Map<String, String> params) {
        super("USER_EVENT", tick);
        this.eventName = eventName;
        this.params = params;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("eventName", eventName);
        // A null map drops the params key through org.json's put; an empty map writes {}.
        json.put("params", params == null ? null : new JSONObject(params));
    }
}
