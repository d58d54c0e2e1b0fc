package pro.userx.server.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;

import app.capture.ApiTasksExecutor;
import app.capture.RequestKind;

/**
 * Runs the API work a job scheduled by ApiService names in its ACTION extra.
 */
public class ApiJobService extends JobService {

    /** A job without ACTION has nothing to do and is finished at once. */
    @Override
    public boolean onStartJob(final JobParameters params) {
        String action = params.getExtras().getString("ACTION");
        if (action == null) {
            return false;
        }
        ApiTasksExecutor.executeTask(this, RequestKind.valueOf(action), new Bundle(params.getExtras()),
                new ApiTasksExecutor.OnTaskFinishedListener() {
                    @Override
                    public void onFinished() {
                        jobFinished(params, false);
                    }
                });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
