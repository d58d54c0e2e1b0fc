/*
 * Watches the shared images collection and, on each change, looks only at the newest image to
 * decide whether a screenshot just appeared. The name and path tests are case-insensitive
 * substring matches on "screenshot", and a match reaches the listener as a TimestampedLabel built
 * from that row's date added, name and path. Any failure in the query or the reads is logged and
 * swallowed, and the cursor is closed in every case.
 */
package app.capture;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;

/**
 * On a change of the images collection, reads the newest image and reports it to the listener
 * when its name or path says it is a screenshot.
 */
public class ScreenshotContentObserver extends ContentObserver {
    private final ContentResolver resolver;
    private final ScreenshotObserver.ScreenshotListener listener;

    public ScreenshotContentObserver(Handler handler, ContentResolver resolver,
                                     ScreenshotObserver.ScreenshotListener listener) {
        super(handler);
        this.resolver = resolver;
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        Cursor cursor = null;
        try {
            // Sorting by DATE_ADDED descending puts the most recent image first, so moveToFirst
            // yields only that image; an empty collection makes moveToFirst false and nothing is
            // reported.
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.DATE_ADDED},
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                String path = cursor.getString(1);
                // String.valueOf turns a null name or path into the text "null", so a missing
                // value never throws here and simply fails to match.
                if (String.valueOf(name).toLowerCase().contains("screenshot")
                        || String.valueOf(path).toLowerCase().contains("screenshot")) {
                    listener.onScreenshot(new TimestampedLabel(cursor.getLong(2), name, path));
                }
            }
        } catch (Exception e) {
            Logger.logException("ScreenshotContentObserver", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
