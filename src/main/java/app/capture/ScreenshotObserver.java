/*
 * Watches the external MediaStore images collection and its descendant URIs for changes. A
 * ScreenshotContentObserver handles those changes on a dedicated HandlerThread and is given the
 * listener. unregister removes the observer and quits the thread, so watching again needs a new
 * instance.
 */
package app.capture;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

public class ScreenshotObserver {
    private final ContentResolver resolver;
    private final ContentObserver observer;
    private final HandlerThread thread;

    public ScreenshotObserver(ContentResolver resolver, final ScreenshotListener listener) {
        // Each instance starts its own thread, which runs the observer's callbacks until
        // unregister.
        thread = new HandlerThread("ScreenshotWatch");
        thread.start();
        this.resolver = resolver;
        // The observer delivers its callbacks on the watcher thread
        observer = new ScreenshotContentObserver(
                new Handler(thread.getLooper()),
                resolver,
                listener);
    }

    public void register() {
        // Passing true makes changes to descendant URIs of the images collection notify the
        // observer too.
        resolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void unregister() {
        resolver.unregisterContentObserver(observer);
        thread.quit();
    }

    public interface ScreenshotListener {
        void onScreenshot(TimestampedLabel screenshot);
    }
}
