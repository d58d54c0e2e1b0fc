package pro.userx.streaming.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event of a session stream, written as a single JSON line with its type, its tick and the
 * fields each subclass adds.
 */
public abstract class BaseStreamEvent {
    private final String type;
    private final long tick;

    protected BaseStreamEvent(String type, long tick) {
        this.type = type;
        this.tick = tick;
    }

    /** Puts the subclass's own fields into the event's JSON object. */
    protected abstract void putFields(JSONObject json) throws JSONException;

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("tick", tick);
        putFields(json);
        return json.toString();
    }

    protected static String nameOf(Enum<?> value) {
        return value == null ? null : value.name();
    }
}
