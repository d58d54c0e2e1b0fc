/*
 * Runs one activity through three sessions. The first is never flushed, so its stream is dropped
 * and only the app icon reaches the server. The second is flushed under an unknown key: a memory
 * trim at level 15 schedules no job, while level 20 finalizes the stream and its uploads fail and
 * are retried. The third, under a key whose upload answer refuses video, sends the kept stream
 * together with the new one and then removes both from disk.
 */
package app.capture;

import android.app.job.JobScheduler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.capture.example.ExampleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Trigger mode, memory trims, failed uploads and a key without video. */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {

    @Test
    public void dropsUnmarkedSessionsRetriesFailuresAndSkipsRefusedVideo() throws Exception {
        Harness.start("demo-key", true);
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        Harness.idle(1000);
        activity.pause().stop();
        Harness.idle(2500);
        // Runs the jobs queued by backgrounding, including the upload.
        Harness.runJobs();
        // Not marked by flushEvents: deleted, nothing but the icon sent.
        assertEquals(Collections.singletonList("icon.png"), Harness.stored("demo-key"));

        activity.restart().resume();
        Harness.idle(1000);
        RecordingSdk.getApi().flushEvents();
        UserXPrefs.setApiKey("bad-key");
        // Level 15 is TRIM_MEMORY_RUNNING_CRITICAL; the check below shows it queues no job.
        Harness.app().onTrimMemory(15);
        Harness.idle(0);
        assertTrue(Harness.app().getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        // Level 20 is TRIM_MEMORY_UI_HIDDEN; this level leaves a finalized stream directory, and
        // the code reads it as the only entry.
        Harness.app().onTrimMemory(20);
        Harness.idle(0);
        File root = new File(StreamingService.getStreamsRoot());
        String failed = root.list()[0];
        PrintStream out = System.out;
        // Captures stdout, where StubServer prints one line per request that includes the call
        // name and the key.
        ByteArrayOutputStream server = new ByteArrayOutputStream();
        System.setOut(new PrintStream(server, true));
        try {
            Harness.runJobs();
        } finally {
            System.setOut(out);
        }
        // Splitting on the logged text gives one piece more than the number of matches, so 6 means
        // five uploadSessionV2 attempts with bad-key.
        assertEquals(6, server.toString().split("uploadSessionV2 key=bad-key").length);
        // The failed stream keeps its screens.bin on disk for a later attempt.
        assertTrue(new File(root, failed + "/screens.bin").exists());

        activity.pause().stop();
        activity.restart().resume();
        Harness.idle(1000);
        RecordingSdk.getApi().flushEvents();
        UserXPrefs.setApiKey("no-video-key");
        activity.pause().stop();
        Harness.idle(2500);
        Harness.runJobs();
        // The kept stream goes with the new one; the server refuses video, the streams are removed.
        List<String> sent = Harness.stored("no-video-key");
        assertEquals(1, sent.size());
        // The stream name is the failed stream and a new numeric one joined by a comma; a single
        // meta-1.json and no video file means video was not sent.
        assertTrue(sent.get(0), sent.get(0).matches(failed + ",\\d+/meta-1\\.json"));
        assertEquals(0, root.list().length);
    }
}
