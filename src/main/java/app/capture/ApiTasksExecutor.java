/*
 * Runs the work for one scheduled request on a new thread, choosing the config, icon or session
 * task by RequestKind. Arguments are read from the bundle under the same keys ApiService writes.
 * The listener is called after the task whether it finished or threw an Exception.
 */
package app.capture;

import android.content.Context;
import android.os.Bundle;

public class ApiTasksExecutor {
    public ApiTasksExecutor() {
    }

    /**
     * ONLY_VIDEO goes through Boolean.parseBoolean, so a missing or null value reads as false. A
     * kind that matches no branch runs nothing, yet the listener is still called.
     */
    public static void executeTask(final Context context, final RequestKind kind, final Bundle bundle, final OnTaskFinishedListener listener) {
        (new Thread(new Runnable() {
            public void run() {
                try {
                    if (RequestKind.REQUEST_CONFIGS == kind) {
                        (new ConfigDownloadTask(context)).requestConfigs(bundle.getString("REQUEST"));
                    } else if (RequestKind.UPLOAD_ICON == kind) {
                        (new AppIconUploadTask(context)).uploadAppIcon();
                    } else if (RequestKind.UPLOAD_SESSION == kind) {
                        (new UploadSessionTask(context)).doWork(bundle.getString("INITIATED_FOLDER_NAME"), Boolean.parseBoolean(bundle.getString("ONLY_VIDEO")));
                    }
                } catch (Exception e) {
                    Logger.logErrorTrace("ApiTasksExecutor", "Unable to execute task!", e);
                }

                Logger.logTaggedInfo("ApiTasksExecutor", "call onFinished");
                listener.onFinished();
            }
        })).start();
    }

    public interface OnTaskFinishedListener {
        void onFinished();
    }
}
