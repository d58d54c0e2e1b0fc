/*
 * Named event with a start timestamp and a duration that is set later.
 */
package app.capture;

public class TimedEntry {
    private String name;
    private long timestamp;
    /**
     * -1 means no duration has been set yet.
     */
    private long duration = -1;

    public TimedEntry(String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getDuration() {
        return duration;
    }
}
