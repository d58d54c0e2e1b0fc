/*
 * Fetches client configs by posting device info to api/getConfigs and stores the returned settings
 * in prefs. requestConfigs then applies the result to an initialised SDK: it starts a session when
 * sessions are allowed, otherwise stops recording and clears local sessions, and prepares the
 * recorder if needed.
 */
package app.capture;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import pro.userx.server.model.response.ClientConfigApiResponse;
import pro.userx.server.model.response.ErrorCode;
import pro.userx.server.model.response.Status;

public class ConfigDownloadTask extends BaseTask {

    public ConfigDownloadTask(Context context) {
        super(context);
    }

    /**
     * Returns true for any HTTP 200 whose body parses, including blocked and error statuses, and
     * false for other codes, exceptions or OutOfMemoryError. The blocked check must come before
     * the plain OK branch, or a blocked account would take that branch and reset its inactive time
     * to 0. ACCOUNT_INACTIVE and blocked responses both store the blocking duration, a wall-clock
     * start time and the app version code.
     */
    private boolean downloadConfigs(String deviceInfo) {
        Logger.logInfoAlways("Download configs");
        try {
            HttpURLConnection urlConnection = postJson("api/getConfigs", deviceInfo);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject jsonObject = ApiJsonMapper.readJson(urlConnection.getInputStream());
                ClientConfigApiResponse response = ApiJsonMapper.parseClientConfigs(jsonObject);
                if (response.getStatus() == Status.OK && response.data.isBlocked()) {
                    Logger.logErrorAlwaysTag("UserX", jsonObject.toString());
                    UserXPrefs.setAccountInactiveTime(response.data.getBlockingDuration());
                    UserXPrefs.setAccountInactiveStartTime(TimeUtils.getWallClockTime());
                    UserXPrefs.setVersionCode(DeviceUtils.getVersionCode(context));
                    Logger.logTaggedInfo("RequestConfigsTask", "Download configs err, code: ACCOUNT_INACTIVE");
                } else if (response.getStatus() == Status.OK) {
                    UserXPrefs.setAllowSaveVideo(response.data.allowSaveVideo);
                    UserXPrefs.setFps(response.data.fps);
                    UserXPrefs.setSendingMethod(response.data.sendingMethod);
                    UserXPrefs.setCrashlyticsEnabled(response.data.crashlyticsEnabled);
                    UserXPrefs.setGaEnabled(response.data.googleAnalyticsEnabled);
                    UserXPrefs.setNeedToUploadAppIcon(response.data.needToUploadAppIcon);
                    UserXPrefs.setAllowRecordSession(response.data.allowRecordSession);
                    UserXPrefs.setManualVideoRecordEnabled(response.data.manualVideoRecordEnabled);
                    UserXPrefs.setDebug(response.data.debug);
                    UserXPrefs.setScreensCompareDisabled(response.data.screensCompareDisabled);
                    // A normal OK response clears any earlier inactive period.
                    UserXPrefs.setAccountInactiveTime(0L);
                    UserXPrefs.setTriggerModeAllowed(response.data.isAllowTriggerMode());
                    Logger.logTaggedInfo("RequestConfigsTask", "Download configs success, status: OK");
                } else if (response.errorCode == ErrorCode.ACCOUNT_INACTIVE) {
                    Logger.logErrorAlwaysTag("UserX", jsonObject.toString());
                    UserXPrefs.setAccountInactiveTime(response.data.getBlockingDuration());
                    UserXPrefs.setAccountInactiveStartTime(TimeUtils.getWallClockTime());
                    UserXPrefs.setVersionCode(DeviceUtils.getVersionCode(context));
                    Logger.logTaggedInfo("RequestConfigsTask", "Download configs err, code: ACCOUNT_INACTIVE");
                } else if (response.errorCode == ErrorCode.OTHER_ERROR) {
                    Logger.logErrorAlwaysTag("UserX", jsonObject.toString());
                    Logger.logTaggedInfo("RequestConfigsTask", "Download configs err, code: OTHER_ERROR");
                }
                Logger.logInfoAlways("Download configs success");
                StreamingService.pushLog("DownloadConfigs: success");
                return true;
            } else {
                Logger.logTaggedInfo("RequestConfigsTask", "Download configs err, code: " + responseCode);
                StreamingService.pushLog("DownloadConfigs: err, code: " + responseCode);
            }
        } catch (Exception e) {
            Logger.logErrorTrace("RequestConfigsTask", "Failed to parse response!", e);
            StreamingService.pushLog("DownloadConfigs: err, Failed to parse response! Msg:" + e.getMessage());
        } catch (OutOfMemoryError e) {
            Logger.logErrorTrace("RequestConfigsTask", "OutOfMemoryError!", e);
            StreamingService.pushLog("DownloadConfigs: err, OutOfMemoryError!");
        }
        return false;
    }

    public void requestConfigs(final String deviceInfo) {
        // Stamped before the download, so a failed request also counts. onActivityResumed will not
        // request again until 20 000 ms have passed since this stamp.
        UserXPrefs.setLastConfigsRequestStamp(TimeUtils.getWallClockTime());
        // The follow-up runs only when the download returned true and the SDK is initialised.
        if (downloadConfigs(deviceInfo) && RecordingSdk.isInitialized()) { // sdk loaded configs, so we can fully initialize it
            RecordingSdk sdk = RecordingSdk.getInstance();
            if (RecordingSdk.isSessionAllowed()) {
                // A session is started only if the current one is not already sampled.
                if (!sdk.getSessionState().isSampled()) {
                    sdk.startTrackingSession();
                    sdk.startVideoRecording();
                }
            } else {
                RecordingSdk.stopRecording(true);
                RecordingSdk.clearLocalSessions();
            }
            // Runs whether or not sessions are allowed, as long as the recorder is not yet
            // prepared.
            if (!sdk.getSessionState().isRecorderPrepared()) {
                sdk.getRecorderDelegate().prepareRecorder();
            }
        }
    }
}
