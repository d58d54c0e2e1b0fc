/*
 * Records an activity lifecycle change as an ACTIVITY stream event whose JSON adds the activity
 * name and the lifecycle state's constant name.
 */
package pro.userx.streaming.events;

import org.json.JSONException;
import org.json.JSONObject;

import app.capture.LifecycleState;

/** An activity resume (with the activity's name) or pause (without one). */
public class ActivityStreamEvent extends BaseStreamEvent {
    private final String activityName;
    private final LifecycleState lifecycleState;

    public ActivityStreamEvent(long tick, String activityName, LifecycleState lifecycleState) {
        super("ACTIVITY", tick);
        this.activityName = activityName;
        this.lifecycleState = lifecycleState;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        // org.json's put with a null value removes the key, so a pause without a name, or a null
        // state, leaves that field out of the line.
        json.put("activityName", activityName);
        json.put("lifecycleState", nameOf(lifecycleState));
    }
}
