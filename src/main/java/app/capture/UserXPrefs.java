/*
 * Wraps one private SharedPreferences file named "userx" behind static getters and setters, each
 * reading or writing a single key. init must run before the other calls: every accessor except
 * isDebug dereferences the instance, and a forced isManualVideoRecordEnabled returns before
 * reaching it; the rest throw NullPointerException until init has run. Every setter saves with
 * commit, which writes synchronously on the calling thread. Getters supply their own defaults for
 * absent keys, some fixed and some taken from UrlBuilder.
 */
package app.capture;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import pro.userx.UrlBuilder;
import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.server.model.response.SendingMethod;

public class UserXPrefs {
    /**
     * Set by the first init that has a non-null context, and never cleared.
     */
    private static UserXPrefs instance;

    private SharedPreferences prefs;

    private UserXPrefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        prefs = context.getSharedPreferences("userx", Context.MODE_PRIVATE);
    }

    public static boolean isTriggerModeAllowed() {
        // An absent key reads as allowed.
        return instance.prefs.getBoolean("TRIGGER_MODE_ALLOWED", true);
    }

    /**
     * An absent key gives an empty string rather than null.
     */
    public static String getApiKey() {
        return instance.prefs
                .getString("API_KEY", "");
    }

    public static void setNeedToUploadAppIcon(boolean needToUploadAppIcon) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putBoolean("NEED_TO_UPLOAD_APP_ICON", needToUploadAppIcon);
        editor.commit();
    }

    public static String getDeviceIdV2() {
        // Null until setDeviceIdV2 stores a value.
        return instance.prefs.getString("DEVICE_ID_V2", null);
    }

    public static void setScreensCompareDisabled(boolean value) {
        SharedPreferences.Editor edit = instance.prefs.edit();
        edit.putBoolean("SCREENS_COMPARE_DISABLED", value);
        edit.commit();
    }

    /**
     * Generates and stores an id the first time it finds none, so later calls return the same
     * value. An empty stored value is replaced the same way.
     */
    public static String getExternalId() {
        String eId = instance.prefs.getString("EXTERNAL_ID", "");
        if (TextUtils.isEmpty(eId)) {
            eId = DeviceUtils.generateExternalId();
            setExternalId(eId);
        }
        return eId;
    }

    public static void setTriggerModeAllowed(boolean isTriggerModeAllowed) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putBoolean("TRIGGER_MODE_ALLOWED", isTriggerModeAllowed);
        editor.commit();
    }

    public static int getFps() {
        // A stored value of zero or less falls back to 3. A stored 0 or -2 gives 3, a stored 5
        // gives 5, and an absent key gives 3.
        int fps = instance.prefs.getInt("FPS", 3);
        return fps > 0 ? fps : 3;
    }

    public static void setLastInitInManualMode(boolean value) {
        SharedPreferences.Editor edit = instance.prefs.edit();
        edit.putBoolean("LAST_INIT_IN_MANUAL_MODE", value);
        edit.commit();
    }

    public static long getLastConfigsRequestStamp() {
        return instance.prefs.getLong("LAST_CONFIGS_REQUEST_STAMP", 0L);
    }

    public static boolean isManualVideoRecordEnabled() {
        // A forced setting from UrlBuilder wins over the stored flag. Otherwise an absent key
        // takes UrlBuilder's default.
        if (UrlBuilder.isManualVideoRecordForced()) return true;
        return instance.prefs.getBoolean("MANUAL_VIDEO_RECORD_ENABLED", UrlBuilder.isManualVideoRecordDefault());
    }

    public static boolean needToUploadAppIcon() {
        return instance.prefs.getBoolean("NEED_TO_UPLOAD_APP_ICON", false);
    }

    public static SendingMethod getSendingMethod() {
        // An absent key gives ANY. Stored text that names no SendingMethod constant makes valueOf
        // throw IllegalArgumentException.
        return SendingMethod.valueOf(instance.prefs
                .getString("SENDING_METHOD", SendingMethod.ANY.name()));
    }

    public static Map<ThirdPartyId, String> getThirdPartyIds() {
        try {
            // Parsing goes through AnalyticsHelper.parseThirdPartyIds, which keeps only the
            // APPSFLYER entry. Absent data and any failure both give an empty map.
            String json = instance.prefs.getString("THIRD_PARTY_IDS", null);
            if (json == null) return new HashMap<>();
            return AnalyticsHelper.parseThirdPartyIds(json);
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    public static String getUserId() {
        return instance.prefs
                .getString("USER_ID", null);
    }

    public static long getVersionCode() {
        return instance.prefs
                .getLong("VERSION_CODE", 0);
    }

    public static boolean isDebug() {
        // Returns false before init instead of throwing.
        if ((instance == null) || (instance.prefs == null)) return false;
        return instance.prefs.getBoolean("DEBUG", false);
    }

    public static boolean isLastInitInManualMode() {
        return instance.prefs.getBoolean("LAST_INIT_IN_MANUAL_MODE", false);
    }

    public static UserXPrefs init(Context context) {
        // Later calls keep the first instance and ignore their context. A null context before any
        // init leaves the result null.
        if (instance == null && context != null)
            instance = new UserXPrefs(context);
        return instance;
    }

    /**
     * Turns on session recording and video saving, each saved with its own commit.
     */
    public static void enableDefaults() {
        setAllowRecordSession(true);
        setAllowSaveVideo(true);
    }

    public static void setFps(int fps) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putInt("FPS", fps);
        editor.commit();
    }

    public static void setAccountInactiveStartTime(long currentTime) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putLong("ACCOUNT_INACTIVE_START_TIME", currentTime);
        editor.commit();
    }

    public static void setApiKey(String api_key) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putString("API_KEY", api_key);
        editor.commit();
    }

    public static void setThirdPartyIds(Map<ThirdPartyId, String> thirdPartyIds) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        // Enum keys become their names because JSONObject takes string keys. These names are what
        // parseThirdPartyIds looks up.
        Map<String, String> tmp = new HashMap<>();
        for (ThirdPartyId partyId : thirdPartyIds.keySet()) {
            tmp.put(partyId.name(), thirdPartyIds.get(partyId));
        }
        JSONObject jsonObject = new JSONObject(tmp);
        editor.putString("THIRD_PARTY_IDS", jsonObject.toString());
        editor.commit();
    }

    public static void addThirdPartyId(ThirdPartyId key, String val) {
        // Read-modify-write of the whole map: the stored ids are loaded, the key is added or
        // replaced, and all of them are written back as one JSON string.
        Map<ThirdPartyId, String> partyIds = getThirdPartyIds();
        partyIds.put(key, val);
        setThirdPartyIds(partyIds);
    }

    public static void setSendingMethod(SendingMethod sendingMethod) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putString("SENDING_METHOD", sendingMethod.name());
        editor.commit();
    }

    public static void setAllowRecordSession(boolean allowRecordSession) {
        SharedPreferences.Editor edit = instance.prefs.edit();
        edit.putBoolean("ALLOW_RECORD_SESSION", allowRecordSession);
        edit.commit();
    }

    /**
     * The start time and the total inactive time both read 0 for an absent key.
     */
    public static long getAccountInactiveStartTime() {
        return instance.prefs.getLong("ACCOUNT_INACTIVE_START_TIME", 0);
    }

    public static void setVideoQuality(int videoQuality) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putInt("VIDEO_QUALITY", videoQuality);
        editor.commit();
    }

    public static void setAccountInactiveTime(long currentTime) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putLong("ACCOUNT_INACTIVE_TIME", currentTime);
        editor.commit();
    }

    public static void setDeviceIdV2(String deviceId) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putString("DEVICE_ID_V2", deviceId);
        editor.commit();
    }

    public static void setAllowSaveVideo(boolean allowSaveVideo) {
        SharedPreferences.Editor edit = instance.prefs.edit();
        edit.putBoolean("ALLOW_SAVE_VIDEO", allowSaveVideo);
        edit.commit();
    }

    public static long getAccountInactiveTime() {
        return instance.prefs.getLong("ACCOUNT_INACTIVE_TIME", 0);
    }

    public static void setLastConfigsRequestStamp(long value) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putLong("LAST_CONFIGS_REQUEST_STAMP", value);
        editor.commit();
    }

    /**
     * Private, so only getExternalId writes this key, after generating an id.
     */
    private static void setExternalId(String externalId) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putString("EXTERNAL_ID", externalId);
        editor.commit();
    }

    public static void setCrashlyticsEnabled(boolean value) {
        SharedPreferences.Editor edit = instance.prefs.edit();
        edit.putBoolean("CRASHLYTICS_ENABLED", value);
        edit.commit();
    }

    public static void setMaxSpaceSize(long value) {
        SharedPreferences.Editor edit = instance.prefs.edit();
        edit.putLong("MAX_SPACE_SIZE", value);
        edit.commit();
    }

    public static void setUserId(String userId) {
        SharedPreferences.Editor edit = instance.prefs.edit();
        edit.putString("USER_ID", userId);
        edit.commit();
    }

    public static void setDebug(boolean debug) {
        SharedPreferences.Editor edit = instance.prefs.edit();
        edit.putBoolean("DEBUG", debug);
        edit.commit();
    }

    public static boolean isAllowRecordSession() {
        // An absent key reads as allowed, matching enableDefaults.
        return instance.prefs.getBoolean("ALLOW_RECORD_SESSION", true);
    }

    public static void setVersionCode(long versionCode) {
        SharedPreferences.Editor edit = instance.prefs.edit();
        edit.putLong("VERSION_CODE", versionCode);
        edit.commit();
    }

    public static void setGaEnabled(boolean value) {
        SharedPreferences.Editor edit = instance.prefs.edit();
        edit.putBoolean("GA_ENABLED", value);
        edit.commit();
    }

    public static boolean isAllowSaveVideo() {
        // An absent key takes its default from UrlBuilder, unlike the record flag, which defaults
        // to true.
        return instance.prefs.getBoolean("ALLOW_SAVE_VIDEO", UrlBuilder.isSaveVideoDefault());
    }

    public static void setManualVideoRecordEnabled(boolean value) {
        SharedPreferences.Editor edit = instance.prefs.edit();
        edit.putBoolean("MANUAL_VIDEO_RECORD_ENABLED", value);
        edit.commit();
    }
}
