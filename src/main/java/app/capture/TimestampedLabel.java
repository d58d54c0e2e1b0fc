package app.capture;

public class TimestampedLabel {
    public TimestampedLabel(long key, String value, String type) {
    }
}
