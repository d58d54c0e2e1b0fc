/*
 * Records the user id the app set as a USER_ID stream event, stamped with the elapsed-realtime
 * tick read at construction.
 */
package pro.userx.streaming.events;

import org.json.JSONException;
import org.json.JSONObject;

import app.capture.TimeUtils;

/** The user id the app set. */
public class UserIdStreamEvent extends BaseStreamEvent {
    private final String userId;

    public UserIdStreamEvent(String userId) {
        super("USER_ID", TimeUtils.getElapsedRealtime());
        this.userId = userId;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("userId", userId);
    }
}
