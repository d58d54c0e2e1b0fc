/*
 * Records one attribute change as a USER_ATTRIBUTE stream event at a caller-supplied tick.
 * putFields writes the type and the action by constant name, and the name and value as strings.
 */
package pro.userx.streaming.events;

import org.json.JSONException;
import org.json.JSONObject;

/** One user attribute set or unset by the app. */
public class UserAttributeStreamEvent extends BaseStreamEvent {
    private final UserAttributeType attributeType;
    private final String name;
    private final String value;
    private final UserAttributeAction action;

    public UserAttributeStreamEvent(long tick, UserAttributeType attributeType, String name, String value,
                                    UserAttributeAction action) {
        super("USER_ATTRIBUTE", tick);
        this.attributeType = attributeType;
        this.name = name;
        this.value = value;
        this.action = action;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("attributeType", nameOf(attributeType));
        json.put("name", name);
        // The value is already a String here, so a numeric attribute such as 42 is written as
        // "42", as AttributesTest expects.
        json.put("value", value);
        json.put("action", nameOf(action));
    }
}
