/*
 * Pairs a wall-clock time and a server time with the elapsed-realtime tick at which they were
 * taken, as a TIME_INFO event; putFields writes both times as JSON numbers.
 */
package pro.userx.streaming.events;

import org.json.JSONException;
import org.json.JSONObject;

/** The wall-clock and server time (0 when unknown) at an elapsed-realtime tick. */
public class TimeInfoStreamEvent extends BaseStreamEvent {
    private final long wallClockTime;
    private final long serverTime;

    /**
     * The tick comes last here, unlike in the other events, so callers passing three longs must
     * keep this order.
     */
    public TimeInfoStreamEvent(long wallClockTime, long serverTime, long tick) {
        super("TIME_INFO", tick);
        this.wallClockTime = wallClockTime;
        this.serverTime = serverTime;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("wallClockTime", wallClockTime);
        json.put("serverTime", serverTime);
    }
}
