package app.capture;

/** Distinguishes the type of API request. */
public enum RequestKind {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal-based values.
     */
    REQUEST_CONFIGS,
    UPLOAD_SESSION,
    UPLOAD_ICON
}
