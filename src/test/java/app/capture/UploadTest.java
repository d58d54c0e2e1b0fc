/*
 * Records a session, flushes it, and plants a stream directory that is eight days old holding an
 * OLD event. It then backgrounds the activity and runs the upload job. It checks that no job is
 * queued 1 s after stopping, that the current stream's meta and video reach the stub server, and
 * that the meta ends with TIME_INFO and then DEVICE_INFO carrying the key. The old event must not
 * be sent, and the streams root must end up empty.
 */
package app.capture;

import android.app.job.JobScheduler;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.capture.example.ExampleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Going to the background finalizes the stream; the upload job sends and deletes it and old streams. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Test
    public void backgroundFinalizesTheStreamAndTheJobUploadsAndDeletesIt() throws Exception {
        Harness.start("demo-key", true);
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        Harness.idle(1500);
        RecordingSdk.getApi().flushEvents();
        File root = new File(StreamingService.getStreamsRoot());
        String stream = root.list()[0];
        File old = new File(root, "1000");
        old.mkdirs();
        Files.write(new File(old, "meta.stream").toPath(), "{\"type\":\"OLD\"}\n".getBytes());
        // Backdates the directory by 8 × 86 400 000 = 691 200 000 ms relative to the SDK's wall
        // clock.
        old.setLastModified(TimeUtils.getWallClockTime() - 8 * 86_400_000L);

        activity.pause().stop();
        Harness.idle(1000);
        // One second after stopping, no job has been queued yet; the further 1.5 s of idling lets
        // it be queued before runJobs.
        assertTrue(Harness.app().getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        Harness.idle(1500);
        Harness.runJobs();

        List<String> sent = Harness.stored("demo-key");
        assertTrue(sent.toString(), sent.contains(stream + "/meta-1.json") && sent.contains(stream + "/video-1.bin"));
        // Reads the meta file as the stub server stored it, one JSON event per line.
        List<String> meta = Files.readAllLines(new File(Harness.serverData, "demo-key/" + stream + "/meta-1.json").toPath());
        assertFalse(meta.contains("{\"type\":\"OLD\"}"));
        assertEquals("TIME_INFO", new JSONObject(meta.get(meta.size() - 2)).getString("type"));
        JSONObject device = new JSONObject(meta.get(meta.size() - 1));
        assertEquals("DEVICE_INFO", device.getString("type"));
        assertEquals("demo-key", device.getString("apiKey"));
        // Both the uploaded stream and the old directory have been deleted.
        assertEquals(0, root.list().length);
    }
}
