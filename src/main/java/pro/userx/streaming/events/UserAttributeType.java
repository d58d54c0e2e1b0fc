package pro.userx.streaming.events;

/** The kind of a user attribute's value. */
public enum UserAttributeType {
    STRING,
    NUMBER,
    BOOLEAN,
    DATE;

    /** The constant with this name, ignoring case, or null for a name it does not know. */
    public static UserAttributeType convert(String name) {
        for (UserAttributeType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
