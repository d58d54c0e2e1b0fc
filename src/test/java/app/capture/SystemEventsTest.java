/*
 * Checks that device changes become system events. Battery level, network type, a new screenshot
 * in the media store and memory trimming are each sent through the test environment. The resulting
 * events are compared with their params in the order they were sent.
 */
package app.capture;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import app.capture.example.ExampleActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** System events for battery level, network change, a screenshot taken and memory trimmed. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    /**
     * The name the fake media store returns as its newest image; it is set before each change
     * notice.
     */
    static String newestImage;

    /** The media store's images: one row, the newest image. */
    public static class Images extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row in the asked-for projection: name, path and 1L, in that order.
         * MatrixCursor.addRow throws if the projection does not have exactly three columns.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor rows = new MatrixCursor(p);
            rows.addRow(new Object[]{newestImage, "/sdcard/Pictures/" + newestImage, 1L});
            return rows;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static String systemEvents() throws Exception {
        StringBuilder s = new StringBuilder();
        for (JSONObject e : Harness.events("SYSTEM_EVENT")) {
            // Each event as its type, then its params object when there is one, then ';'.
            s.append(e.getString("eventType")).append(e.optJSONObject("params") == null ? "" : e.get("params")).append(';');
        }
        return s.toString();
    }

    @Test
    public void deviceChangesBecomeSystemEvents() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50);
        // Level 37 on a scale of 50 is 74 percent, the level expected below. The broadcast is
        // sticky and sent before start, so it is there when the library registers its receiver.
        Harness.app().sendStickyBroadcast(battery);
        Harness.start("demo-key", false);
        // Registered under the media store authority, so the resolver's image queries reach
        // Images.
        Robolectric.buildContentProvider(Images.class).create(MediaStore.AUTHORITY);
        Robolectric.buildActivity(ExampleActivity.class).setup();

        ConnectivityManager cm = Harness.app().getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // the shadow leaves the name unset
        shadowOf(cm).setActiveNetworkInfo(wifi);
        Harness.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Harness.idle(0);
        // Clearing the active network gives a NETWORK_TYPE of NONE.
        shadowOf(cm).setActiveNetworkInfo(null);
        Harness.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        newestImage = "IMG_1.jpg";
        Harness.app().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // A plain photo added to the store gives no event, and waiting 300 ms after each notice
        // lets it be handled before the name changes.
        Harness.idle(300);
        newestImage = "Screenshot_2.png";
        // Only this image, named like a screenshot, adds the single SCREENSHOT event expected
        // below.
        Harness.app().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        Harness.idle(300);

        // The trim level passed in is written as a string in the params.
        Harness.app().onTrimMemory(5);
        assertEquals("BATTERY_LEVEL{\"level\":\"74\"};NETWORK_TYPE{\"type\":\"WIFI\"};"
                + "NETWORK_TYPE{\"type\":\"NONE\"};SCREENSHOT;TRIM_MEMORY{\"level\":\"5\"};", systemEvents());
    }
}
