/*
 * Caches the library's settings in static fields so any class can read them without a Context.
 * init fills every field once from Android resources, and the getters return them as they are.
 * Before init runs, the strings are null, the flags false and the density 0. The storage folder is
 * the app's private files directory plus a configured subfolder name.
 */
package pro.userx;

import android.content.Context;
import android.content.res.Resources;

/**
 * The library's settings, read once by init(context) from the project's resources
 * (res/values/settings.xml): server and console addresses, time server, storage folder and the
 * mode flags.
 */
public class UrlBuilder {
    private static String serverUrl;
    private static String consoleUrl;
    private static String timeServer;
    private static String storageRoot;
    private static float density;
    private static boolean recordingFlagMode;
    private static boolean resetOnUpdate;
    private static boolean defaultConfigs;
    private static boolean defaultAllowSaveVideo;
    private static boolean defaultManualVideoRecord;
    private static boolean manualVideoRecordForced;
    private static boolean manualVideoRecordDefault;
    private static boolean saveVideoDefault;

    /**
     * A null context, or a second call, changes nothing.
     */
    public static void init(Context context) {
        // serverUrl works as the done marker, so a second call returns without rereading any
        // resource.
        if (context == null || serverUrl != null) {
            return;
        }
        Resources res = context.getResources();
        consoleUrl = res.getString(R.string.console_url);
        timeServer = res.getString(R.string.time_server);
        // A files directory "/files" and a folder name "s" give "/files/s"; no trailing slash is
        // added.
        storageRoot = context.getFilesDir().getAbsolutePath() + "/" + res.getString(R.string.storage_dir);
        // Density is read once here, so a later configuration change does not update it.
        density = res.getDisplayMetrics().density;
        recordingFlagMode = res.getBoolean(R.bool.recording_flag_mode);
        resetOnUpdate = res.getBoolean(R.bool.reset_on_update);
        defaultConfigs = res.getBoolean(R.bool.has_default_configs);
        defaultAllowSaveVideo = res.getBoolean(R.bool.default_allow_save_video);
        defaultManualVideoRecord = res.getBoolean(R.bool.default_manual_video_record);
        manualVideoRecordForced = res.getBoolean(R.bool.manual_video_record_forced);
        manualVideoRecordDefault = res.getBoolean(R.bool.manual_video_record_default);
        saveVideoDefault = res.getBoolean(R.bool.save_video_default);
        // Assigned last, so serverUrl is non-null only after every other field is set; a resource
        // lookup that throws earlier leaves it null, and a later init starts over.
        serverUrl = res.getString(R.string.server_url);
    }

    /**
     * The API server's address for the key, ending in '/'. One server serves every key.
     */
    public static String buildBaseUrl(String apiKey) {
        return serverUrl;
    }

    /**
     * The web console's address, ending in '/'.
     */
    public static String getConsoleUrl() {
        return consoleUrl;
    }

    /**
     * The local folder that holds the streams.
     */
    public static String getStorageRoot() {
        return storageRoot;
    }

    public static String getTimeServer() {
        return timeServer;
    }

    public static float getDensity() {
        return density;
    }

    public static boolean isRecordingFlagMode() {
        return recordingFlagMode;
    }

    public static boolean shouldResetOnUpdate() {
        return resetOnUpdate;
    }

    public static boolean hasDefaultConfigs() {
        return defaultConfigs;
    }

    public static boolean defaultAllowSaveVideo() {
        return defaultAllowSaveVideo;
    }

    public static boolean defaultManualVideoRecordEnabled() {
        return defaultManualVideoRecord;
    }

    public static boolean isManualVideoRecordForced() {
        return manualVideoRecordForced;
    }

    public static boolean isManualVideoRecordDefault() {
        return manualVideoRecordDefault;
    }

    public static boolean isSaveVideoDefault() {
        return saveVideoDefault;
    }
}
