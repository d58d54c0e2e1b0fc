/*
 * Records one gesture as a TOUCH stream event at a caller-supplied tick. The event holds the
 * gesture type, the points the gesture passed through and what it landed on: element id, view
 * title, button and native flags, and activity name. putFields writes the points as an array, in
 * list order.
 */
package pro.userx.streaming.events;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.capture.GestureType;
import app.capture.TouchPoint;

/** A tap, long tap or swipe: its points, the element touched and the top activity. */
public class TouchStreamEvent extends BaseStreamEvent {
    private final GestureType gestureType;
    private final List<TouchPoint> positions;
    private final String elementId;
    private final String viewTitle;
    private final boolean isButton;
    private final boolean isNative;
    private final String activityName;

    public TouchStreamEvent(long tick, GestureType gestureType, List<TouchPoint> positions, String elementId,
                            String viewTitle, boolean isButton, boolean isNative, String activityName) {
        super("TOUCH", tick);
        this.gestureType = gestureType;
        this.positions = positions;
        this.elementId = elementId;
        this.viewTitle = viewTitle;
        this.isButton = isButton;
        this.isNative = isNative;
        this.activityName = activityName;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("gestureType", nameOf(gestureType));
        // Outside trigger mode the points are dropped before the push, so none are written.
        if (positions != null) {
            JSONArray points = new JSONArray();
            for (TouchPoint point : positions) {
                // Each point serializes itself, so an array element's layout is whatever
                // TouchPoint.toJson produces.
                points.put(point.toJson());
            }
            json.put("positions", points);
        }
        // A null elementId, viewTitle or activityName is dropped by org.json's put rather than
        // written as null, so readers must treat a missing key as absent.
        json.put("elementId", elementId);
        json.put("viewTitle", viewTitle);
        json.put("isButton", isButton);
        json.put("isNative", isNative);
        json.put("activityName", activityName);
    }
}
