package pro.userx;

/** What a queued RecordingState asks for: a frame redraw or a touch to save. */
public enum RecordingMode {
    REDRAW,
    TOUCH
}
