/*
 * Installs a recording default handler before the SDK starts, then throws on fresh threads. It
 * checks both that each crash still reaches that handler and which events meta.stream holds
 * afterwards.
 */
package app.capture;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** An uncaught exception becomes a crash event, finalizes the stream, reaches the old handler. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    /**
     * The slot the recording handler writes to; a one-element array lets the lambda assign it.
     */
    private final Throwable[] caught = new Throwable[1];

    private void crash(RuntimeException e) throws Exception {
        Thread thread = new Thread(() -> {
            throw e;
        });
        thread.start();
        // Joining waits until the handler has run on the crashing thread before caught is checked.
        thread.join();
        assertSame(e, caught[0]);
    }

    private static String types(File stream) throws Exception {
        StringBuilder s = new StringBuilder();
        for (String line : Files.readAllLines(new File(stream, "meta.stream").toPath())) {
            // Each line of meta.stream is one event's JSON. The types are joined with a trailing
            // space each, e.g. "LOG " for a single log line.
            s.append(new JSONObject(line).getString("type")).append(' ');
        }
        return s.toString();
    }

    @Test
    public void crashIsRecordedAndPassedOn() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> caught[0] = e);
        Harness.start("demo-key", false);
        File stream = new File(StreamingService.getCurrentStreamPath());
        crash(new IllegalStateException("boom"));
        // The crash is followed by TIME_INFO and DEVICE_INFO, which makes the crash event the
        // third line from the end.
        assertTrue(types(stream), types(stream).endsWith(" CRASH TIME_INFO DEVICE_INFO "));
        List<String> lines = Files.readAllLines(new File(stream, "meta.stream").toPath());
        JSONObject event = new JSONObject(lines.get(lines.size() - 3));
        assertEquals("boom", event.getString("exceptionMessage"));
        assertTrue(event.getString("stackTrace").startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(Harness.events(null).isEmpty());

        // Not recorded while touch tracking is off, or while sessions are not allowed.
        StreamingService.pushLog("next");
        RecordingSdk.getApi().setTouchTracking(false);
        crash(new IllegalStateException("off"));
        RecordingSdk.getApi().setTouchTracking(true);
        UserXPrefs.setAllowRecordSession(false);
        crash(new IllegalStateException("not allowed"));
        // The path is read again because the crash replaced the stream; the new one holds only the
        // log pushed before the two ignored crashes.
        assertEquals("LOG ", types(new File(StreamingService.getCurrentStreamPath())));
    }
}
