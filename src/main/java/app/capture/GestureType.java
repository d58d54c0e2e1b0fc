package app.capture;

/** Discrete touch gesture classification. */
public enum GestureType
{
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal-based values.
     */
    TAP,
    LONG_TAP,
    SWIPE
}
