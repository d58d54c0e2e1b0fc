package app.capture.example;

import android.app.Application;

import app.capture.RecordingSdk;

/**
 * The host app: starts the library with a key the stub server knows, whose config allows video,
 * in trigger mode, so that a session is uploaded only once flushEvents marks it.
 */
public class ExampleApp extends Application {
    public static final String KEY = "demo-key";

    @Override
    public void onCreate() {
        super.onCreate();
        RecordingSdk.getApi().start(this, KEY, true);
    }
}
