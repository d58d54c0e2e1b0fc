package pro.userx.streaming.events;

/** What an attribute event does to the attribute. */
public enum UserAttributeAction {
    SET,
    UNSET;

    /** The constant with this name, ignoring case, or null for a name it does not know. */
    public static UserAttributeAction convert(String name) {
        for (UserAttributeAction action : values()) {
            if (action.name().equalsIgnoreCase(name)) {
                return action;
            }
        }
        return null;
    }
}
