package pro.userx.userattributes;

/**
 * A user attribute an app sets: its name, value, type and action (type and action by name).
 */
public class Attribute {
    private final String name;
    private final Object value;
    private final String type;
    private final String action;

    public Attribute(String name, Object value, String type, String action) {
        this.name = name;
        this.value = value;
        this.type = type;
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }
}
