/*
 * Carries one decoded set of server settings as immutable values assigned once in the constructor.
 * Most are public final fields read directly, while the blocking state, its duration and the
 * trigger-mode permission are private and read through getters. The constructor takes all thirteen
 * values by position, many of them adjacent booleans, so a caller must keep the argument order
 * exactly as the parameter list gives it.
 */
package pro.userx.server.model.response;

/**
 * The settings the server sends for this app and device.
 */
public class ClientConfigsResponse {
    public final boolean allowSaveVideo;
    public final SendingMethod sendingMethod;
    /**
     * Stored as given, with no range check in this class.
     */
    public final int fps;
    public final boolean crashlyticsEnabled;
    public final boolean googleAnalyticsEnabled;
    public final boolean needToUploadAppIcon;
    public final boolean allowRecordSession;
    public final boolean manualVideoRecordEnabled;
    public final boolean debug;
    public final boolean screensCompareDisabled;
    private final boolean blocked;
    private final long blockingDuration;
    private final boolean allowTriggerMode;

    public ClientConfigsResponse(boolean allowSaveVideo, SendingMethod sendingMethod, int fps,
                                 boolean crashlyticsEnabled, boolean googleAnalyticsEnabled,
                                 boolean needToUploadAppIcon, boolean allowRecordSession,
                                 boolean manualVideoRecordEnabled, boolean debug,
                                 boolean screensCompareDisabled, boolean blocked,
                                 long blockingDuration, boolean allowTriggerMode) {
        this.allowSaveVideo = allowSaveVideo;
        this.sendingMethod = sendingMethod;
        this.fps = fps;
        this.crashlyticsEnabled = crashlyticsEnabled;
        this.googleAnalyticsEnabled = googleAnalyticsEnabled;
        this.needToUploadAppIcon = needToUploadAppIcon;
        this.allowRecordSession = allowRecordSession;
        this.manualVideoRecordEnabled = manualVideoRecordEnabled;
        this.debug = debug;
        this.screensCompareDisabled = screensCompareDisabled;
        this.blocked = blocked;
        this.blockingDuration = blockingDuration;
        this.allowTriggerMode = allowTriggerMode;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Returned unchanged; this class gives the value no meaning of its own when blocked is false.
     */
    public long getBlockingDuration() {
        return blockingDuration;
    }

    public boolean isAllowTriggerMode() {
        return allowTriggerMode;
    }
}
