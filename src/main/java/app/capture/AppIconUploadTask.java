package app.capture;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import pro.userx.server.model.request.UploadAppIconRequest;
import pro.userx.server.model.response.BaseApiResponse;
import pro.userx.server.model.response.Status;

/**
 * Posts the app's launcher icon to the server and clears the prefs' need-to-upload flag once the
 * server accepts it.
 */
public class AppIconUploadTask extends BaseTask {

    public AppIconUploadTask(Context context) {
        super(context);
    }

    public void uploadAppIcon() {
        Logger.logInfoAlways("Upload app icon");
        try {
            HttpURLConnection urlConnection = postJson("api/uploadAppIcon",
                    ApiJsonMapper.appIconToJson(new UploadAppIconRequest(context)));
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject jsonObject = ApiJsonMapper.readJson(urlConnection.getInputStream());
                BaseApiResponse response = ApiJsonMapper.parseUploadMeta(jsonObject);
                if (response.getStatus() == Status.OK) {
                    UserXPrefs.setNeedToUploadAppIcon(false);
                    Logger.logTaggedInfo("AppIconUploadTask", "Upload app icon success, status: OK");
                } else {
                    Logger.logErrorAlwaysTag("AppIconUploadTask", jsonObject.toString());
                }
            } else {
                Logger.logTaggedInfo("AppIconUploadTask", "Upload app icon err, code: " + responseCode);
            }
        } catch (Exception e) {
            Logger.logErrorTrace("AppIconUploadTask", "Failed to upload app icon!", e);
        } catch (OutOfMemoryError e) {
            Logger.logErrorTrace("AppIconUploadTask", "OutOfMemoryError!", e);
        }
    }
}
