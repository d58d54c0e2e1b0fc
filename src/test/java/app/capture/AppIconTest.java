/*
 * Checks the icon upload path. The config answer for demo-key asks for the icon, and sending an
 * activity to the background leads to a job. Running that job writes a PNG under the server's
 * demo-key directory and clears the request flag.
 */
package app.capture;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.capture.example.ExampleActivity;

import static org.junit.Assert.*;

/** Going to the background schedules the icon job, which posts the app's icon. */
@RunWith(RobolectricTestRunner.class)
public class AppIconTest {

    @Test
    public void backgroundPostsTheIconWhenTheServerAsks() throws Exception {
        Harness.start("demo-key", false);
        assertTrue(UserXPrefs.needToUploadAppIcon());
        Robolectric.buildActivity(ExampleActivity.class).setup().pause().stop();
        Harness.idle(2500);
        Harness.runJobs();
        byte[] png = Files.readAllBytes(new File(Harness.serverData, "demo-key/icon.png").toPath());
        // Bytes 1 to 3 of every PNG file's signature spell PNG, so this checks the file format,
        // not just that the file exists.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        assertFalse(UserXPrefs.needToUploadAppIcon());
    }
}
