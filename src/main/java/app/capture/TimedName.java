package app.capture;

public class TimedName {
    private final long timestamp;
    private final String name;

    /**
     * Only timestamp and screenName are stored. The name and elapsed arguments are ignored, and
     * getName returns screenName.
     */
    public TimedName(long timestamp, String name, long elapsed, String screenName) {
        this.timestamp = timestamp;
        this.name = screenName;
    }


    /**
     * Gets the timestamp.
     *
     * @return Value of timestamp.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Gets the name.
     *
     * @return Value of name.
     */
    public String getName() {
        return name;
    }
}
