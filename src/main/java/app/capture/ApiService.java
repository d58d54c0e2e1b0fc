/*
 * Turns three kinds of server work (config download, app-icon upload, session upload) into string
 * parameter maps tagged with an ACTION key, and hands them to the system scheduler instead of
 * running them inline. From API 21 each request becomes a JobScheduler job aimed at ApiJobService,
 * with a fixed id per kind: 1 for configs, 2 for session upload, 3 for the icon. Older devices
 * instead get an exact RTC wakeup alarm aimed at ApiAlarmService. The static shouldContinue flag
 * is shared by every instance and gates only session uploads.
 */
package app.capture;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import pro.userx.server.alarm.ApiAlarmService;
import pro.userx.server.job.ApiJobService;
import pro.userx.server.model.request.ClientConfigsRequest;
import pro.userx.server.model.response.SendingMethod;

public class ApiService {
    private final Context context;
    /**
     * Shared by all instances. When false, only session uploads are skipped; config and app-icon
     * requests still go out.
     */
    private static final AtomicBoolean shouldContinue = new AtomicBoolean(true);

    public ApiService(Context context) {
        this.context = context;
    }

    /**
     * Both transports carry only strings, so onlyVideo is stored as "true" or "false".
     * initiatedFolderName is null when called from uploadSessionNow, which puts a null value under
     * INITIATED_FOLDER_NAME.
     */
    private Map<String, String> buildSessionParams(String initiatedFolderName, boolean onlyVideo) {
        Map<String, String> params = new HashMap<>();
        params.put("ACTION", RequestKind.UPLOAD_SESSION.name());
        params.put("INITIATED_FOLDER_NAME", initiatedFolderName);
        params.put("ONLY_VIDEO", String.valueOf(onlyVideo));
        return params;
    }

    /**
     * Pre-Lollipop path. Every map entry is copied into the intent extras, and a null map sends an
     * intent with no extras.
     */
    private void scheduleAlarm(Map<String, String> params, boolean addDelay) {
        AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(this.context, ApiAlarmService.class);
        if (params != null) {
            Iterator keys = params.keySet().iterator();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                alarmIntent.putExtra(key, params.get(key));
            }
        }

        // The delay matches the job path's minimum latency. For example, a wall clock of 1000000
        // ms with addDelay gives a fire time of 1005000.
        long time = addDelay ? TimeUtils.getWallClockTime() + 5000L : TimeUtils.getWallClockTime();
        // Every request on this path uses the same request code and target service. Extras are not
        // part of PendingIntent identity, so FLAG_CANCEL_CURRENT cancels any still-pending intent
        // from an earlier request along with its extras.
        PendingIntent pendingIntent = PendingIntent.getService(this.context, 100500, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // If the alarm service is unavailable, nothing is scheduled and nothing is logged.
        if (am != null) {
            // From KitKat, plain set may be deferred and batched by the system, so setExact is
            // used to keep the requested time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            }
        }

    }

    /**
     * Picks the transport by API level; jobId is ignored on the alarm path. Any exception from
     * scheduling, such as a null JobScheduler or a rejected job, is logged here and never reaches
     * the caller.
     */
    private void sendRequest(Map<String, String> params, boolean addDelay, int jobId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scheduleJob(params, addDelay, jobId);
            } else {
                scheduleAlarm(params, addDelay);
            }
        } catch (Exception e) {
            Logger.logErrorAlways("Unable to call api!", e.getMessage(), e);
        }

    }

    public static void setShouldContinue(boolean value) {
        shouldContinue.set(value);
        Logger.logTaggedInfo("ApiService", "setShouldContinue: " + value);
    }

    /**
     * The request is serialized to JSON up front and stored under REQUEST, the key
     * ApiTasksExecutor reads back before calling the config download.
     */
    private Map<String, String> buildConfigParams() {
        ClientConfigsRequest requestModel = new ClientConfigsRequest(this.context);
        String request = ApiJsonMapper.clientConfigsToJson(requestModel);
        Map<String, String> params = new HashMap<>();
        params.put("ACTION", RequestKind.REQUEST_CONFIGS.name());
        params.put("REQUEST", request);
        return params;
    }

    private void uploadSession(String initiatedFolderName, boolean onlyVideo) {
        Logger.logTaggedInfo("ApiService", "Initiated session upload");

        // An upload is attempted only if the sending method is ANY or a network is available right
        // now, and the shared flag is true. Otherwise the call is dropped without being scheduled
        // for later.
        if ((UserXPrefs.getSendingMethod() == SendingMethod.ANY || DeviceUtils.isNetworkAvailable(this.context)) && shouldContinue.get()) {
            try {
                // Scheduling replaces a pending upload job, which has the same id.
                this.sendRequest(this.buildSessionParams(initiatedFolderName, onlyVideo), true, 2);
            } catch (Exception e) {
                Logger.logException("ApiService", e);
            }
        }

    }

    /**
     * Using the same jobId replaces a pending job of the same kind. NETWORK_TYPE_ANY makes the job
     * wait for some connection, and the extras must go into a PersistableBundle because jobs can
     * outlive the process.
     */
    private void scheduleJob(Map<String, String> params, boolean addDelay, int jobId) {
        JobScheduler jobScheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        PersistableBundle bundle = new PersistableBundle();
        if (params != null) {
            Iterator keys = params.keySet().iterator();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                bundle.putString(key, params.get(key));
            }
        }

        JobInfo.Builder builder = (new JobInfo.Builder(jobId, new ComponentName(this.context, ApiJobService.class))).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setExtras(bundle);
        // The 5000 ms minimum latency is applied only to delayed requests, which here means
        // session uploads.
        if (addDelay) {
            builder.setMinimumLatency(5000L);
        }

        jobScheduler.schedule(builder.build());
    }

    /**
     * Returns the live shared object, so a caller can change the flag directly, skipping the log
     * line written by setShouldContinue.
     */
    public static AtomicBoolean getShouldContinue() {
        return shouldContinue;
    }

    /**
     * cancelAll removes every job this app has scheduled, including ones not created here. Before
     * Lollipop it does nothing, so alarms set by scheduleAlarm stay in place.
     */
    public void cancelJobs() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancelAll();
        }
    }

    public void uploadSessionFolder(String initiatedFolderName) {
        this.uploadSession(initiatedFolderName, false);
    }

    public void uploadSessionNow(boolean onlyVideo) {
        this.uploadSession(null, onlyVideo);
    }

    public void downloadConfigs() {
        if (this.context == null) {
            StreamingService.pushLog("DownloadConfigs: empty context");
            Logger.logTaggedInfo("ApiService", "requested DownloadConfigs with empty context! Exit.");
            return;
        }

        StreamingService.pushLog("DownloadConfigs: start");
        Logger.logTaggedInfo("ApiService", "Initiated configs download");

        try {
            this.sendRequest(this.buildConfigParams(), false, 1);
        } catch (Exception e) {
            Logger.logException("ApiService", e);
        }

    }

    /**
     * Carries only the ACTION key and is sent without delay under job id 3. Scheduling errors are
     * already caught inside sendRequest.
     */
    public void requestAppIconUpload() {
        Map<String, String> params = new HashMap<>();
        params.put("ACTION", RequestKind.UPLOAD_ICON.name());
        this.sendRequest(params, false, 3);
    }
}
