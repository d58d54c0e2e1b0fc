/*
 * Checks what reaches the stream and the API getters. The value set with setAppVersion is returned
 * by getSessionId and written as a USER_ID event. The two console links depend on the activity id
 * and the external id. The last DEVICE_INFO record carries the session id, third-party ids and
 * external id.
 */
package app.capture;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import app.capture.example.ExampleActivity;
import pro.userx.R;
import pro.userx.server.model.request.ThirdPartyId;

import static org.junit.Assert.*;

/** The user id, the console links and the third-party ids. */
@RunWith(RobolectricTestRunner.class)
public class SessionInfoTest {

    @Test
    public void userIdLinksAndThirdPartyIdsReachTheStream() throws Exception {
        UserXApi api = RecordingSdk.getApi();
        api.setAppVersion("early");
        // The value is kept and returned even before start.
        assertEquals("early", api.getSessionId());
        Harness.start("demo-key", false);
        api.setAppVersion("user-42");
        assertEquals("user-42", api.getSessionId());
        List<JSONObject> ids = Harness.events("USER_ID");
        // The last USER_ID event holds the newest value.
        assertEquals("user-42", ids.get(ids.size() - 1).getString("userId"));
        List<JobInfo> jobs = Harness.app().getSystemService(JobScheduler.class).getAllPendingJobs();
        // Start leaves the config job pending, and its extras name the action.
        assertEquals("REQUEST_CONFIGS", jobs.get(0).getExtras().getString("ACTION"));

        assertNull(api.getUserId()); // no activity id yet
        api.setThirdPartyId(ThirdPartyId.APPSFLYER, "af-1");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5)); // a device up for a while
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Both links share this base: the console address from resources plus a fixed path.
        String console = Harness.app().getString(R.string.console_url) + "console/videosessions/";
        assertNotNull(ActivityTracker.getActivityId());
        // Once an activity exists, getUserId returns the single-session link for that activity id,
        // and getProjectKey returns the by-device link for the external id.
        assertEquals(console + "singleSession?activityId=" + ActivityTracker.getActivityId(), api.getUserId());
        assertEquals(console + "byDevice?externalId=" + UserXPrefs.getExternalId(), api.getProjectKey());

        // The stream path is taken before the activity is paused and stopped.
        File meta = new File(StreamingService.getCurrentStreamPath(), "meta.stream");
        activity.pause().stop();
        Harness.idle(2500);
        // After 2.5 s in the background the link still names the same activity id.
        assertEquals(console + "singleSession?activityId=" + ActivityTracker.getActivityId(), api.getUserId());
        JSONObject info = null;
        for (String line : Files.readAllLines(meta.toPath())) {
            // Each DEVICE_INFO line replaces the one before it, so the newest one is checked.
            info = line.contains("\"DEVICE_INFO\"") ? new JSONObject(line) : info;
        }
        assertEquals("user-42", info.getString("sessionId"));
        assertEquals("af-1", info.getJSONObject("thirdPartyIds").getString("APPSFLYER"));
        assertEquals(UserXPrefs.getExternalId(), info.getString("externalId"));
    }
}
