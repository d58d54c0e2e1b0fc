package pro.userx.server.model.request;

/** The kind of the active network. */
public enum NetworkType {
    WIFI,
    MOBILE,
    ETHERNET,
    OTHER,
    NONE;

    /** Maps a network type name of ConnectivityManager; null (no active network) is NONE. */
    public static NetworkType fromValue(String typeName) {
        if (typeName == null) {
            return NONE;
        }
        if (typeName.startsWith("MOBILE")) {
            return MOBILE;
        }
        for (NetworkType type : values()) {
            if (type.name().equals(typeName)) {
                return type;
            }
        }
        return OTHER;
    }
}
