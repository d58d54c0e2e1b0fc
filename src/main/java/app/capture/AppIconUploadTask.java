package app.capture;

import android.content.Context;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
            String body = ApiJsonMapper.appIconToJson(new UploadAppIconRequest(context));
            URL url = new URL(pro.userx.UrlBuilder.buildBaseUrl(UserXPrefs.getApiKey()) + "api/uploadAppIcon");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            applySsl(urlConnection, consoleSslContext);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Api-Key", UserXPrefs.getApiKey());
            urlConnection.setRequestProperty("Sdk-Version", String.valueOf(223));
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Connection", "Close");
            urlConnection.setDoInput(true);

            urlConnection.connect();

            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.write(body.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject jsonObject = ApiJsonMapper.readJson(urlConnection.getInputStream());
                BaseApiResponse response = ApiJsonMapper.parseUploadMeta(jsonObject);
                if (response.getStatus() == Status.OK) {
                    UserXPrefs.setNeedToUploadAppIcon(false);
                    Logger.logTaggedInfo("AppIconUploadTask", "Upload app icon success, status: OK");
                } else {
                    Logger.logErrorAlwaysTag("UserX", jsonObject.toString());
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
