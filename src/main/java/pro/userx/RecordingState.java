package pro.userx;

import app.capture.GestureType;
import app.capture.NativeViewInfo;
import app.capture.TimeUtils;
import app.capture.TouchPath;

/**
 * One item of the recorders' and the touch queue: a redraw at a time, or a touch with its
 * gesture, path and the element touched.
 */
public class RecordingState {
    private final RecordingMode mode;
    private final long timestamp;
    private GestureType gestureType;
    private TouchPath touchPath;
    private NativeViewInfo elementInfo;

    public RecordingState(RecordingMode mode, long timestamp) {
        this.mode = mode;
        this.timestamp = timestamp;
    }

    /** Stamped with the elapsed-realtime clock, the clock of the path's ticks. */
    public RecordingState(RecordingMode mode, GestureType gestureType, TouchPath touchPath, NativeViewInfo elementInfo) {
        this(mode, TimeUtils.getElapsedRealtime());
        this.gestureType = gestureType;
        this.touchPath = touchPath;
        this.elementInfo = elementInfo;
    }

    public RecordingMode getMode() {
        return mode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public GestureType getGestureType() {
        return gestureType;
    }

    public TouchPath getTouchPath() {
        return touchPath;
    }

    public NativeViewInfo getElementInfo() {
        return elementInfo;
    }
}
