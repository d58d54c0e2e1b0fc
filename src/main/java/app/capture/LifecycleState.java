/*
 * Two lifecycle phases of an activity: resumed and paused.
 */
package app.capture;

public enum LifecycleState {
    RESUME,
    PAUSE
}
