/*
 * Uploads recorded session streams to the server and deletes their local files once the server
 * accepts them. doWork picks the streams to send and retries uploadStreams. uploadStreams groups
 * the streams into one batch, posts its meta files and then each video's files through
 * uploadBatch, and removes the processed stream folders when the server took them. uploadBatch
 * sends one POST whose body is the listed files written back to back, and maps the answer to -1, 0
 * or 2. The shared shouldContinue flag from ApiService is checked before any work and before each
 * attempt.
 */
package app.capture;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import pro.userx.UrlBuilder;
import pro.userx.server.model.response.BaseApiResponse;
import pro.userx.server.model.response.Status;
import pro.userx.server.model.response.UploadMetaApiResponse;

public class UploadSessionTask extends BaseTask {
    private static final String TAG = "UploadSessionTask";

    public UploadSessionTask(Context context) {
        super(context);
    }

    public void doWork(String lastStreamName, boolean videoOnly) {
        // A null flag is treated like false: nothing is uploaded and only a log line is written.
        AtomicBoolean shouldContinue = ApiService.getShouldContinue();
        String message;
        if (shouldContinue != null && shouldContinue.get()) {
            if (videoOnly) Logger.logTaggedInfo(TAG, "upload video only");
            List<StampedValue> streams = StreamFileUtils.listStreamFiles();
            List<StampedValue> validStreams = new ArrayList<>();

            for (StampedValue stream : streams) {
                String folder = stream.getValue();
                // Old stream folders are deleted here rather than uploaded.
                if (StreamFileUtils.isOldStreamFolder(folder)) {
                    StreamFileUtils.deleteRecursively(StreamingService.getSessionDirectory(folder));
                } else {
                    validStreams.add(stream);
                }
            }

            List<StampedValue> streamsToUpload = new ArrayList<>();

            // take streams up to and including the requested one
            for (StampedValue stream : validStreams) {
                // If lastStreamName is null or matches no stream, every remaining valid stream is
                // taken, in listing order.
                streamsToUpload.add(stream);
                if (stream.getValue().equals(lastStreamName)) {
                    break;
                }
            }

            if (!streamsToUpload.isEmpty()) {
                Logger.logTaggedInfo(TAG, "Streams to upload: " + streamsToUpload.size());
                int attempts = 0;

                int uploadResult = 1;
                // Only a -1 result counts as an attempt. The loop exits on 0, after the fifth -1,
                // or when the flag turns false, while a result of 2 runs another attempt without
                // counting it.
                while (uploadResult != 0 && attempts < 5) {
                    if (!shouldContinue.get()) {
                        Logger.logTaggedInfo(TAG, "stop data uploading, reason: shouldContinue = false");
                        break;
                    }
                    try {
                        Logger.logTaggedInfo(TAG, "trying to upload data. attempts: " + attempts);
                        uploadResult = this.uploadStreams(streamsToUpload, videoOnly);
                        if (uploadResult == -1) {
                            ++attempts;
                        }
                    } catch (Exception e) {
                        Logger.logErrorTrace(TAG, "Unable to upload data!", e);
                        // An exception ends doWork at once, with no further attempts.
                        return;
                    }
                }
                return;
            } else {
                message = "No data to upload";
            }
        } else {
            message = "stop data uploading (immediately after doWork), reason: shouldContinue = false";
        }
        Logger.logTaggedInfo(TAG, message);
    }

    // Returns -1 on failure, 0 on success, 2 when the server does not accept video.
    private int uploadStreams(List<StampedValue> streams, boolean videoOnly) {
        // A null batch counts as a failed attempt in doWork.
        StreamBatch batch = StreamFileUtils.buildStreamGroups(streams);
        if (batch == null) {
            return -1;
        } else {
            String streamNames = DeviceUtils.join(batch.getStreamNames(), ",");
            Logger.logTaggedInfo(TAG, "data to upload: " + batch.getStreamNames() + " streams with images, meta bytes: " + batch.getMetaBytes() + ", images bytes: " + batch.getImageBytes());
            List<String> metaFiles = batch.getMetaFiles();
            int result;
            // With videoOnly or no meta files the meta step counts as done, so the videos still go
            // out.
            if (videoOnly || metaFiles.isEmpty()) {
                result = 0;
            } else {
                result = this.uploadBatch(streamNames, UrlBuilder.buildBaseUrl(UserXPrefs.getApiKey()) + "api/uploadSessionV2", metaFiles, true);
            }

            if (result == 0) {
                List<DurationLog> videoStreams = batch.getVideoStreams();
                if (!videoStreams.isEmpty()) {
                    Iterator<DurationLog> iterator = videoStreams.iterator();

                    while (iterator.hasNext()) {
                        DurationLog video = iterator.next();
                        // Videos go one request each, stopping at the first non-zero result. A 2
                        // can only come from the meta step, since video requests pass
                        // checkVideoAllowed false.
                        result = this.uploadBatch(streamNames, UrlBuilder.buildBaseUrl(UserXPrefs.getApiKey()) + "api/uploadVideo", video.getNames(), false);
                        if (result != 0) {
                            break;
                        }
                    }
                }
            }

            // Example: if the meta upload is accepted but video is not allowed, the result is 2,
            // so the video loop is skipped yet the processed stream folders are still deleted. A
            // -1 anywhere keeps them for the next attempt.
            if (result == 0 || result == 2) {
                for (String processedStream : batch.getProcessedStreams()) {
                    StreamFileUtils.deleteRecursively(StreamingService.getSessionDirectory(processedStream));
                }
            }

            return result;
        }
    }

    private int uploadBatch(String streamName, String url, List<String> files, boolean checkVideoAllowed) {
        // Stays -1 unless the server replies with HTTP 200 and an OK status.
        int result = -1;

        try {
            HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
            applySsl(connection, consoleSslContext);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Api-Key", UserXPrefs.getApiKey());
            connection.setRequestProperty("StreamName", streamName);
            connection.setRequestProperty("AppPackage", this.context.getPackageName());
            connection.setRequestProperty("OSName", "ANDROID");
            connection.setRequestProperty("DeviceId", DeviceUtils.getDeviceId(this.context));
            connection.setRequestProperty("DeviceIdV2", DeviceUtils.getDeviceIdV2());
            connection.setRequestProperty("Sdk-Version", String.valueOf(223));
            connection.setDoOutput(true);
            connection.setRequestProperty("Connection", "Close");
            connection.setDoInput(true);
            connection.connect();
            OutputStream outputStream = connection.getOutputStream();

            // The files are copied raw, one after another, into the single request body, with
            // nothing between them.
            for (String file : files) {
                StreamFileUtils.copyFileToStream(file, outputStream);
            }

            outputStream.flush();
            outputStream.close();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject json = ApiJsonMapper.readJson(connection.getInputStream());
                BaseApiResponse response = ApiJsonMapper.parseUploadMeta(json);
                // A non-OK status keeps the files on disk so a later attempt can send them again.
                if (response.getStatus() != Status.OK) {
                    Logger.logWarning(TAG, "Upload status != OK, response: " + json.toString());
                    return -1;
                }

                int uploadResult = 0;
                // Returns 2 only when the caller asked for the check and the answer carries data
                // with canUploadVideo false; missing data counts as allowed.
                if (checkVideoAllowed && response.getData() != null
                        && !((UploadMetaApiResponse) response.getData()).isCanUploadVideo()) {
                    uploadResult = 2;
                }

                // Sent files are deleted only after an accepted answer.
                for (String file : files) {
                    StreamFileUtils.deleteRecursively(file);
                }

                result = uploadResult;
            } else {
                Logger.logError("Upload error " + responseCode);
            }
        } catch (Exception e) {
            Logger.logErrorTrace(TAG, "Unable to upload data!", e);
        }

        return result;
    }
}
