package app.capture;

public class MetricSnapshot {

    private int[] viewPosition;
    private long timestamp;
    private ScaledBounds data;

    public MetricSnapshot() {
    }

    public MetricSnapshot(int[] viewPosition, long timestamp, ScaledBounds data) {
        this.viewPosition = viewPosition;
        this.timestamp = timestamp;
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ScaledBounds getData() {
        return data;
    }

    public int[] getViewPosition() {
        return viewPosition;
    }

    /**
     * Equality and hash use only data; viewPosition and timestamp are ignored, so snapshots with
     * equal bounds collapse into one in hash sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || MetricSnapshot.class != o.getClass()) return false;

        MetricSnapshot that = (MetricSnapshot) o;

        return data != null ? data.equals(that.data) : that.data == null;
    }

    @Override
    public int hashCode() {
        return data != null ? data.hashCode() : 0;
    }
}
