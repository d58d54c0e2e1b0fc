/*
 * Converts request objects and a camera object into JSON text, and turns JSON server answers into
 * response models. The build methods catch every exception and return a fallback instead: an empty
 * string for the camera and null for requests. readJson and the parse methods let their exceptions
 * reach the caller. appIconToJson reuses requestToJson by parsing its output back and adding one
 * key, so the icon body holds every base field.
 */
package app.capture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import pro.userx.server.model.request.BaseApiRequest;
import pro.userx.server.model.request.ClientConfigsRequest;
import pro.userx.server.model.request.UploadAppIconRequest;
import pro.userx.server.model.response.BaseApiResponse;
import pro.userx.server.model.response.ClientConfigApiResponse;
import pro.userx.server.model.response.ClientConfigsResponse;
import pro.userx.server.model.response.ErrorCode;
import pro.userx.server.model.response.SendingMethod;
import pro.userx.server.model.response.Status;
import pro.userx.server.model.response.UploadMetaApiResponse;

/**
 * ApiJsonMapper - Handles JSON serialization and deserialization for API communication.
 */
public class ApiJsonMapper {

    /**
     * Fields are read by name through ReflectionCache. Latitude and longitude come from the target
     * object and are written only when target is non-null, and any exception turns the whole
     * result into an empty string.
     */
    public static String cameraToJson(Object camera) {
        try {
            JSONObject json = new JSONObject();
            json.put("zoom", ReflectionCache.getFieldValue("zoom", camera));
            json.put("azimuth", ReflectionCache.getFieldValue("azimuth", camera));
            json.put("tilt", ReflectionCache.getFieldValue("tilt", camera));
            Object target = ReflectionCache.getFieldValue("target", camera);
            if (target != null) {
                json.put("latitude", ReflectionCache.getFieldValue("latitude", target));
                json.put("longitude", ReflectionCache.getFieldValue("longitude", target));
            }
            return json.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Copies the shared request fields, one key each. org.json's put drops a key whose value is
     * null, and any exception gives null instead of partial JSON.
     */
    public static String requestToJson(BaseApiRequest request) {
        try {
            JSONObject json = new JSONObject();
            json.put("apiKey", request.getApiKey());
            json.put("appPackage", request.getAppPackage());
            json.put("apiVersion", request.getApiVersion());
            json.put("root", request.isRoot());
            json.put("deviceId", request.getDeviceId());
            json.put("deviceManufacturer", request.getDeviceManufacturer());
            json.put("deviceModel", request.getDeviceModel());
            json.put("appVersion", request.getAppVersion());
            json.put("androidSecurityPath", request.getAndroidSecurityPath());
            json.put("osVersion", request.getOsVersion());
            json.put("osName", request.getOsName());
            json.put("screenWidth", request.getScreenWidth());
            json.put("screenHeight", request.getScreenHeight());
            json.put("tablet", request.isTablet());
            json.put("screenWidthDp", request.getScreenWidthDp());
            json.put("screenHeightDp", request.getScreenHeightDp());
            json.put("sdkVersionCode", request.getSdkVersionCode());
            json.put("gaid", request.getGaid());
            json.put("userId", request.getUserId());
            json.put("manualMode", request.isManualMode());
            json.put("deviceIdV2", request.getDeviceIdV2());
            return json.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Client-config requests are serialized exactly like the base request, with no extra keys.
     */
    public static String clientConfigsToJson(ClientConfigsRequest request) {
        return requestToJson(request);
    }

    public static String appIconToJson(UploadAppIconRequest request) {
        try {
            // If requestToJson returned null, this constructor throws and the catch returns null,
            // so a failed base serialization never yields an icon-only body.
            JSONObject json = new JSONObject(requestToJson(request));
            json.put("iconBase64", request.getIconBase64());
            return json.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject readJson(InputStream stream) throws IOException, JSONException {
        // InputStreamReader without a charset decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing newline back, so the parsed text matches the stream
                // apart from line-ending style.
                sb.append(line).append("\n");
            }
        } finally {
            // Closing the reader also closes the stream passed in, even when reading fails.
            reader.close();
        }
        // Throws JSONException when the text is not a single JSON object.
        return new JSONObject(sb.toString());
    }

    public static ClientConfigApiResponse parseClientConfigs(JSONObject json) {
        // A missing status counts as ERR. A status not named in Status makes valueOf throw
        // IllegalArgumentException, which is not caught here.
        Status status = Status.valueOf(json.optString("status", Status.ERR.name()));
        String codeStr = json.optString("errorCode", "null");
        // A missing errorCode and the literal text null both give a null code.
        ErrorCode errorCode = "null".equals(codeStr) ? null : ErrorCode.valueOf(codeStr);

        ClientConfigsResponse data = null;
        // Data is read whenever the answer has it, also for ERR answers (an inactive account sends
        // its blockingDuration there). Each missing key falls back to its own default, for
        // example fps 3 and allowTriggerMode true.
        JSONObject d = json.optJSONObject("data");
        if (d != null) {
            data = new ClientConfigsResponse(
                    d.optBoolean("allowSaveVideo", false),
                    SendingMethod.parse(d.optString("sendingMethod", "ANY")),
                    d.optInt("fps", 3),
                    d.optBoolean("crashlyticsEnabled", false),
                    d.optBoolean("googleAnalyticsEnabled", false),
                    d.optBoolean("needToUploadAppIcon", false),
                    d.optBoolean("allowRecordSession", false),
                    d.optBoolean("manualVideoRecordEnabled", false),
                    d.optBoolean("debug", false),
                    d.optBoolean("screensCompareDisabled", false),
                    d.optBoolean("blocked", false),
                    d.optLong("blockingDuration", 0L),
                    d.optBoolean("allowTriggerMode", true)
            );
        }
        return new ClientConfigApiResponse(data, errorCode, status);
    }

    public static BaseApiResponse parseUploadMeta(JSONObject json) {
        Status status = Status.valueOf(json.optString("status", Status.ERR.name()));
        String codeStr = json.optString("errorCode", "null");
        ErrorCode errorCode = "null".equals(codeStr) ? null : ErrorCode.valueOf(codeStr);

        UploadMetaApiResponse data = null;
        // Unlike parseClientConfigs, data is read only for an OK status, and a missing
        // canUploadVideo counts as false.
        if (status == Status.OK) {
            JSONObject d = json.optJSONObject("data");
            if (d != null) {
                data = new UploadMetaApiResponse(d.optBoolean("canUploadVideo", false));
            }
        }
        return new BaseApiResponse(data, errorCode, status);
    }
}
