/*
 * Pairs a string value with the tick given at construction, read back as its stamp; both are
 * immutable.
 */
package app.capture;

public class StampedValue {
    private final String value;
    private final long stamp;

    public StampedValue(String value, boolean large, long tick) {
        this.value = value;
        this.stamp = tick;
    }

    public String getValue() {
        return value;
    }

    public long getStamp() {
        return stamp;
    }
}
