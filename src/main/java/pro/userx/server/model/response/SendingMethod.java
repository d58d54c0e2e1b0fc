package pro.userx.server.model.response;

/** Which network sessions may be uploaded on: any, or only a Wi-Fi one. */
public enum SendingMethod {
    ANY,
    WIFI;

    /** The constant of that name; an unknown or missing name is ANY. */
    public static SendingMethod parse(String name) {
        for (SendingMethod method : values()) {
            if (method.name().equals(name)) {
                return method;
            }
        }
        return ANY;
    }
}
