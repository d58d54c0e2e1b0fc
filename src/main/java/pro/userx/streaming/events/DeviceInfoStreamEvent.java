/*
 * Captures one snapshot of the app, SDK, device, display, network, battery and session identifiers
 * as a DEVICE_INFO stream event; CrashTest finds it as the last line of a finalized meta.stream,
 * right after TIME_INFO. The constructor stores the caller's values unchanged and takes its tick
 * from the elapsed-realtime clock at that moment. putFields writes each value under a key named
 * like its field: strings as strings, screen metrics as JSON numbers, the network type through
 * nameOf and the third-party ids as a nested object.
 */
package pro.userx.streaming.events;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.capture.TimeUtils;
import pro.userx.server.model.request.NetworkType;
import pro.userx.server.model.request.ThirdPartyId;

/** The app, device, display and ids of the session, pushed when the stream is finalized. */
public class DeviceInfoStreamEvent extends BaseStreamEvent {
    private final String apiKey;
    private final String appPackage;
    private final String sdkVersion;
    private final int sdkVersionCode;
    private final String deviceType;
    private final String locale;
    private final String timeZone;
    private final String deviceManufacturer;
    private final String deviceModel;
    private final NetworkType networkType;
    /**
     * Kept and written as text, not as a number like the screen values below.
     */
    private final String batteryLevel;
    private final String osVersion;
    private final int screenWidth;
    private final int screenHeight;
    private final int densityDpi;
    private final int rotation;
    private final int statusBarHeight;
    private final String gaid;
    private final String sessionId;
    private final String externalId;
    /**
     * Must not be null, because putFields iterates it; an empty map still yields an empty
     * thirdPartyIds object.
     */
    private final Map<ThirdPartyId, String> thirdPartyIds;
    private final boolean syncMetaFileEnabled;

    public DeviceInfoStreamEvent(String apiKey, String appPackage, String sdkVersion, int sdkVersionCode,
                                 String deviceType, String locale, String timeZone,
                                 String deviceManufacturer, String deviceModel, NetworkType networkType,
                                 String batteryLevel, String osVersion, int screenWidth, int screenHeight,
                                 int densityDpi, int rotation, int statusBarHeight, String gaid,
                                 String sessionId, String externalId,
                                 Map<ThirdPartyId, String> thirdPartyIds, boolean syncMetaFileEnabled) {
        // The tick marks when this object is built, which can be later than when the caller read
        // the values it passes in.
        super("DEVICE_INFO", TimeUtils.getElapsedRealtime());
        this.apiKey = apiKey;
        this.appPackage = appPackage;
        this.sdkVersion = sdkVersion;
        this.sdkVersionCode = sdkVersionCode;
        this.deviceType = deviceType;
        this.locale = locale;
        this.timeZone = timeZone;
        this.deviceManufacturer = deviceManufacturer;
        this.deviceModel = deviceModel;
        this.networkType = networkType;
        this.batteryLevel = batteryLevel;
        this.osVersion = osVersion;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.densityDpi = densityDpi;
        this.rotation = rotation;
        this.statusBarHeight = statusBarHeight;
        this.gaid = gaid;
        this.sessionId = sessionId;
        this.externalId = externalId;
        this.thirdPartyIds = thirdPartyIds;
        this.syncMetaFileEnabled = syncMetaFileEnabled;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("apiKey", apiKey);
        json.put("appPackage", appPackage);
        json.put("sdkVersion", sdkVersion);
        json.put("sdkVersionCode", sdkVersionCode);
        json.put("deviceType", deviceType);
        json.put("locale", locale);
        json.put("timeZone", timeZone);
        json.put("deviceManufacturer", deviceManufacturer);
        json.put("deviceModel", deviceModel);
        json.put("networkType", nameOf(networkType));
        json.put("batteryLevel", batteryLevel);
        json.put("osVersion", osVersion);
        json.put("screenWidth", screenWidth);
        json.put("screenHeight", screenHeight);
        json.put("densityDpi", densityDpi);
        json.put("rotation", rotation);
        json.put("statusBarHeight", statusBarHeight);
        // org.json's put removes the key when the value is null, so a missing gaid, sessionId or
        // externalId leaves its key out instead of writing null.
        json.put("gaid", gaid);
        json.put("sessionId", sessionId);
        json.put("externalId", externalId);
        JSONObject ids = new JSONObject();
        for (Map.Entry<ThirdPartyId, String> entry : thirdPartyIds.entrySet()) {
            // Each key becomes its enum constant's name, so the nested object holds one string
            // entry per map entry.
            ids.put(entry.getKey().name(), entry.getValue());
        }
        json.put("thirdPartyIds", ids);
        json.put("syncMetaFileEnabled", syncMetaFileEnabled);
    }
}
