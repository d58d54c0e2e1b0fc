package app.capture;

import pro.userx.server.model.response.VideoQuality;

/**
 * Singleton holding runtime configuration for the recording SDK,
 * with per-feature toggle flags for recording, screenshots, and touch recording.
 */
class SdkConfig {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static SdkConfig instance;

    /**
     * Defaults: recording, screenshots and touches are on, uploads go only over Wi-Fi with
     * cellular off, and video quality is LOW.
     */
    private boolean recordingEnabled = true;
    private boolean screenshotsEnabled = true;
    private boolean touchesEnabled = true;
    private boolean debugMode;
    private VideoQuality videoQuality = VideoQuality.LOW;
    /**
     * Stays -1 until setLastSyncTime is called.
     */
    private long lastSyncTime = -1;
    private boolean uploading = false;
    private boolean wifiOnly = true;
    /**
     * 100 MiB, which is 104,857,600 bytes.
     */
    private long maxUploadBytes = 100 * 1024 * 1024;
    private boolean autoUploadEnabled = true;
    private boolean cellularAllowed = false;
    private boolean systemScreensIgnored = false;
    private boolean sessionPaused = false;
    private boolean sdkEnabled = true;
    private long sessionTimeMs = 0L;

    SdkConfig() {
        long defaultDuration = FragmentTransitionTracker.defaultDuration;
    }

    public static SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    boolean isDebugMode() {
        return debugMode;
    }

    public void setSessionPaused(boolean paused) {
        this.sessionPaused = paused;
    }

    boolean isScreenshotsEnabled() {
        return screenshotsEnabled;
    }

    public boolean isSystemScreensIgnored() {
        return systemScreensIgnored;
    }

    boolean isTouchesEnabled() {
        return touchesEnabled;
    }

    boolean isUploading() {
        return uploading;
    }

    public boolean isCellularAllowed() {
        return cellularAllowed;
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

    public void setSessionId(String sessionId) {
        // The session id is not held here. Both accessors read and write it through UserXPrefs as
        // the user id, so they share that stored value.
        UserXPrefs.setUserId(sessionId);
    }

    void setVideoQuality(VideoQuality videoQuality) {
        this.videoQuality = videoQuality;
    }

    void setRecordingEnabled(boolean value) {
        this.recordingEnabled = value;
    }

    long getLastSyncTime() {
        return lastSyncTime;
    }

    void setLastSyncTime(long value) {
        this.lastSyncTime = value;
    }

    void setWifiOnly(boolean value) {
        this.wifiOnly = value;
    }

    void setMaxUploadBytes(long value) {
        this.maxUploadBytes = value;
    }

    public void setAutoUploadEnabled(boolean autoUploadEnabled) {
        this.autoUploadEnabled = autoUploadEnabled;
    }

    long getMaxUploadBytes() {
        return this.maxUploadBytes;
    }

    public void setSdkEnabled(boolean sdkEnabled) {
        this.sdkEnabled = sdkEnabled;
    }

    public String getSessionId() {
        return UserXPrefs.getUserId();
    }


    void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    VideoQuality getVideoQuality() {
        return videoQuality;
    }

    void setScreenshotsEnabled(boolean value) {
        this.screenshotsEnabled = value;
    }

    public void setSystemScreensIgnored(boolean systemScreensIgnored) {
        this.systemScreensIgnored = systemScreensIgnored;
    }

    boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    void unusedFlag(boolean value) {
    }

    boolean isWifiOnly() {
        return wifiOnly;
    }

    void setTouchesEnabled(boolean value) {
        this.touchesEnabled = value;
    }

    public boolean isAutoUploadEnabled() {
        return autoUploadEnabled;
    }

    void setUploading(boolean running) {
        this.uploading = running;
    }

    public boolean isSdkEnabled() {
        return sdkEnabled;
    }

    public void setCellularAllowed(boolean allowedNetwork) {
        this.cellularAllowed = allowedNetwork;
    }
}
