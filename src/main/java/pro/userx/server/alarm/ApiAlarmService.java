package pro.userx.server.alarm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.capture.ApiTasksExecutor;
import app.capture.RequestKind;

/**
 * Runs the API work an alarm set by ApiService names in its ACTION extra (before API 21).
 */
public class ApiAlarmService extends Service {

    /** A start without ACTION has nothing to do and stops at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Bundle extras = intent.getExtras();
        String action = extras == null ? null : extras.getString("ACTION");
        if (action == null) {
            stopSelf(startId);
        } else {
            ApiTasksExecutor.executeTask(this, RequestKind.valueOf(action), extras,
                    new ApiTasksExecutor.OnTaskFinishedListener() {
                        @Override
                        public void onFinished() {
                            stopSelf(startId);
                        }
                    });
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
