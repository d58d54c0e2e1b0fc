/*
 * Records a system event as a SYSTEM_EVENT stream event at a caller-supplied tick, with its type
 * and optional string parameters.
 */
package pro.userx.streaming.events;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A system event (network, battery, memory...), with its parameters when it has any. */
public class SystemEventStreamEvent extends BaseStreamEvent {
    private final String eventType;
    private final Map<String, String> params;

    public SystemEventStreamEvent(long tick, String eventType, Map<String, String> params) {
        super("SYSTEM_EVENT", tick);
        this.eventType = eventType;
        this.params = params;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("eventType", eventType);
        // A null map makes org.json's put drop the params key altogether; otherwise the map
        // becomes a nested object.
        json.put("params", params == null ? null : new JSONObject(params));
    }
}
