/*
 * Turns device state changes and recording start and stop into named system events on
 * StreamingService's current stream, each through a static call with no state of its own. Events
 * with a value carry one key with the value as a string, so a null network type is sent as "null";
 * the rest carry only their name.
 */
package app.capture;

import pro.userx.server.model.request.NetworkType;

/**
 * Pushes system events (device state changes and recording start/stop) into the current stream.
 */
public class SystemEventTracker {

    public static void onBatteryLevel(int level) {
        StreamingService.pushSystemEvent("BATTERY_LEVEL", "level", String.valueOf(level));
    }

    public static void onNetworkType(NetworkType type) {
        StreamingService.pushSystemEvent("NETWORK_TYPE", "type", String.valueOf(type));
    }

    public static void onScreenshotTaken() {
        StreamingService.pushSimpleSystemEvent("SCREENSHOT");
    }

    public static void onHomePressed() {
        StreamingService.pushSimpleSystemEvent("HOME_PRESSED");
    }

    public static void onSkipScreenCapture() {
        StreamingService.pushSimpleSystemEvent("NOT_ENOUGH_SPACE");
    }

    public static void startVideoRecording() {
        StreamingService.pushSimpleSystemEvent("VIDEO_START");
    }

    public static void stopVideoRecording() {
        StreamingService.pushSimpleSystemEvent("VIDEO_STOP");
    }

    public static void startSessionRecording() {
        StreamingService.pushSimpleSystemEvent("SESSION_START");
    }

    public static void stopSessionRecording() {
        StreamingService.pushSimpleSystemEvent("SESSION_STOP");
    }

    /**
     * Returns whether the current stream held events before this one was pushed.
     */
    public static boolean onTrimMemory(int level) {
        // The count is taken before pushing, so the trim event itself plays no part in the answer.
        boolean hasEvents = StreamingService.getEventCount() > 0;
        StreamingService.pushSystemEvent("TRIM_MEMORY", "level", String.valueOf(level));
        return hasEvents;
    }
}
