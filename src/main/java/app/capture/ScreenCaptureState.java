package app.capture;

import android.app.Activity;

/**
 * Mutable holder for one capture: activity, timestamp, payload, label and enabled flag. The
 * window triple is not a constructor argument and stays null until setTriple is called.
 */
public class ScreenCaptureState {
    private Activity activity;
    private long timestamp;
    private Object data;
    private ObjectTriple triple;

    private String label;

    private boolean enabled;


    public ScreenCaptureState(long timestamp, Object data,
                              Activity activity, String label, boolean enabled) {
        this.timestamp = timestamp;
        this.data = data;
        this.activity = activity;
        this.label = label;
        this.enabled = enabled;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The timestamp can be moved after construction.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTriple(ObjectTriple triple) {
        this.triple = triple;
    }

    public String getLabel() {
        return label;
    }

    public Object getData() {
        return data;
    }

    public ObjectTriple getTriple() {
        return triple;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
