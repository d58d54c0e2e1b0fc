package app.capture;

public class TimedName {
    private final long timestamp;
    private final String hash;

    /**
     * Only timestamp and hash are stored. The directory and size arguments are ignored.
     */
    public TimedName(long timestamp, String directory, long size, String hash) {
        this.timestamp = timestamp;
        this.hash = hash;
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
     * Gets the hash.
     *
     * @return Value of hash.
     */
    public String getHash() {
        return hash;
    }
}
