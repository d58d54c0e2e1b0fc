/*
 * A lazily created, process-wide settings object that other code reads and writes through plain
 * getters and setters. The values live only in memory and start from the field defaults. The one
 * exception is the user id, which is read from and written to a preferences helper each time.
 * getInstance does no locking, and because the constructor is package-private, code in this
 * package can also make separate instances.
 */
package app.capture;

import pro.userx.server.model.response.VideoQuality;

/**
 * Singleton holding runtime configuration for the recording SDK,
 * with per-feature toggle flags for touch tracking, keyboard detection and frame recording.
 */
class SdkConfig {

    private static SdkConfig instance;

    /**
     * Defaults: touch tracking, keyboard detection and frame recording are on, privacy mode is on,
     * compat drawing and the watermark are off, and video quality is LOW.
     */
    private boolean touchTrackingEnabled = true;
    private boolean keyboardDetectionEnabled = true;
    private boolean frameRecordingEnabled = true;
    /**
     * Has no initializer, so it starts false.
     */
    private boolean secureCheckEnabled;
    private VideoQuality videoQuality = VideoQuality.LOW;
    /**
     * Stays -1 until setFpsOverride is called.
     */
    private long fpsOverride = -1;
    private boolean watermarkEnabled = false;
    private boolean privacyMode = true;
    /**
     * 100 * 1024 * 1024 is 104,857,600 bytes; the int product fits without overflow before it is
     * widened to long.
     */
    private long maxSpaceSize = 100 * 1024 * 1024;
    private boolean autoStart = true;
    private boolean compatDrawing = false;
    private boolean verbose = false;
    /**
     * Changes only through setSessionPaused; nothing here clears it.
     */
    private boolean sessionPaused = false;
    private boolean sdkEnabled = true;
    /**
     * Zero until setSessionTimeMs is called.
     */
    private long sessionTimeMs = 0L;

    SdkConfig() {
    }

    /**
     * Created on the first call and reused after that.
     */
    public static SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    boolean isSecureCheckEnabled() {
        return secureCheckEnabled;
    }

    public void setSessionPaused(boolean paused) {
        this.sessionPaused = paused;
    }

    boolean isKeyboardDetectionEnabled() {
        return keyboardDetectionEnabled;
    }

    public boolean isVerbose() {
        return verbose;
    }

    boolean isFrameRecordingEnabled() {
        return frameRecordingEnabled;
    }

    boolean isWatermarkEnabled() {
        return watermarkEnabled;
    }

    public boolean isCompatDrawing() {
        return compatDrawing;
    }

    public boolean isSessionPaused() {
        return sessionPaused;
    }

    public long getSessionTimeMs() {
        return sessionTimeMs;
    }

    public void setSessionTimeMs(long sessionTimeMs) {
        this.sessionTimeMs = sessionTimeMs;

    }

    public void setUserId(String userId) {
        // Not held here: both accessors read and write the user id stored in UserXPrefs.
        UserXPrefs.setUserId(userId);
    }

    void setVideoQuality(VideoQuality videoQuality) {
        // Not checked, so whatever is passed, null included, comes back from getVideoQuality.
        this.videoQuality = videoQuality;
    }

    void setTouchTrackingEnabled(boolean value) {
        this.touchTrackingEnabled = value;
    }

    long getFpsOverride() {
        return fpsOverride;
    }

    void setFpsOverride(long value) {
        this.fpsOverride = value;
    }

    void setPrivacyMode(boolean value) {
        this.privacyMode = value;
    }

    void setMaxSpaceSize(long value) {
        this.maxSpaceSize = value;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    long getMaxSpaceSize() {
        return this.maxSpaceSize;
    }

    public void setSdkEnabled(boolean sdkEnabled) {
        this.sdkEnabled = sdkEnabled;
    }

    public String getUserId() {
        // Read from the preferences helper on every call, so it reflects the last value written
        // there.
        return UserXPrefs.getUserId();
    }


    void setSecureCheckEnabled(boolean secureCheckEnabled) {
        this.secureCheckEnabled = secureCheckEnabled;
    }

    VideoQuality getVideoQuality() {
        return videoQuality;
    }

    void setKeyboardDetectionEnabled(boolean value) {
        this.keyboardDetectionEnabled = value;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    boolean isTouchTrackingEnabled() {
        return touchTrackingEnabled;
    }

    void unusedFlag(boolean value) {
    }

    boolean isPrivacyMode() {
        return privacyMode;
    }

    void setFrameRecordingEnabled(boolean value) {
        this.frameRecordingEnabled = value;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    void setWatermarkEnabled(boolean value) {
        this.watermarkEnabled = value;
    }

    public boolean isSdkEnabled() {
        return sdkEnabled;
    }

    public void setCompatDrawing(boolean compatDrawing) {
        this.compatDrawing = compatDrawing;
    }
}
