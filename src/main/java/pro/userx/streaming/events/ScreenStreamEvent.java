/*
 * Records a screen change as a SCREEN stream event, stamped with the elapsed-realtime tick read at
 * construction. putFields writes the screen name, its title, its kind and whether the app set the
 * screen by hand.
 */
package pro.userx.streaming.events;

import org.json.JSONException;
import org.json.JSONObject;

import app.capture.TimeUtils;
import pro.userx.server.model.request.DeviceScreenType;

/** A screen change: the screen's class name, title, kind and whether the app set it by hand. */
public class ScreenStreamEvent extends BaseStreamEvent {
    private final String screenName;
    private final String title;
    private final DeviceScreenType screenType;
    private final boolean changedByController;

    public ScreenStreamEvent(String screenName, String title, DeviceScreenType screenType,
                             boolean changedByController) {
        super("SCREEN", TimeUtils.getElapsedRealtime());
        this.screenName = screenName;
        this.title = title;
        this.screenType = screenType;
        this.changedByController = changedByController;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("screenName", screenName);
        json.put("title", title);
        // The enum goes through nameOf, like the other enum-valued fields of these events, rather
        // than straight into the JSON.
        json.put("screenType", nameOf(screenType));
        json.put("changedByController", changedByController);
    }
}
