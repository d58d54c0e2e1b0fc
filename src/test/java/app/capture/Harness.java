package app.capture;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.capture.example.ExampleRun;
import pro.userx.R;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stub server of this test JVM (each test class runs in a JVM of its
 * own, since the library keeps its state in statics), starting the library as an app does, and
 * reading what it wrote.
 */
final class Harness {
    static File serverData;
    private static StubServer server;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void startServer() throws Exception {
        if (server == null) {
            serverData = Files.createTempDirectory("stub-server").toFile();
            // The ports of the library's own settings (res/values/settings.xml).
            int httpPort = Uri.parse(app().getString(R.string.server_url)).getPort();
            String timeServer = app().getString(R.string.time_server);
            int sntpPort = Integer.parseInt(timeServer.substring(timeServer.indexOf(':') + 1));
            server = StubServer.start(httpPort, sntpPort, serverData, new File("stubs/keys.properties"));
        }
    }

    /** Starts the library with the key, then runs its config download job. */
    static void start(String key, boolean triggerMode) throws Exception {
        startServer();
        RecordingSdk.getApi().start(app(), key, triggerMode);
        ExampleRun.idle(0);
        ExampleRun.runPendingJobs(app());
    }

    static void idle(long millis) throws Exception {
        ExampleRun.idle(millis);
    }

    static void runJobs() throws Exception {
        ExampleRun.runPendingJobs(app());
    }

    /** The events of the open stream, in order, of the given type (all when null). */
    static List<JSONObject> events(String type) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> result = new ArrayList<>();
        File meta = new File(StreamingService.getCurrentStreamPath(), "meta.stream");
        if (meta.exists()) {
            for (String line : Files.readAllLines(meta.toPath())) {
                JSONObject event = new JSONObject(line);
                if (type == null || type.equals(event.getString("type"))) {
                    result.add(event);
                }
            }
        }
        return result;
    }

    /** Whether the library logged a line with this text. */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The files the stub server stored for the key, as paths below its folder. */
    static List<String> stored(String key) throws Exception {
        List<String> result = new ArrayList<>();
        File dir = new File(serverData, key);
        if (dir.exists()) {
            Files.walk(dir.toPath()).filter(Files::isRegularFile)
                    .forEach(p -> result.add(dir.toPath().relativize(p).toString()));
        }
        return result;
    }
}
