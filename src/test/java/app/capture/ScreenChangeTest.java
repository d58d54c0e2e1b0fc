package app.capture;

import android.app.AlertDialog;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.capture.example.ExampleActivity;

import static org.junit.Assert.assertEquals;

/** Screen-change rules: fragments, dialogs and menus found by the recorder's scans. */
@RunWith(RobolectricTestRunner.class)
public class ScreenChangeTest {
    /** An activity with a support-style fragment manager, which the library finds by reflection. */
    public static class FragmentActivity extends ExampleActivity {
        public final List<Object> fragments = new ArrayList<>();
        public Object getSupportFragmentManager() { return this; }
        public List<Object> getFragments() { return fragments; }
    }
    public static class HomeFragment { }
    public static class AdFragment { }

    /** Robolectric gives each window the whole screen; a window manager would place it like this. */
    static void place(View root) throws Exception {
        Harness.idle(0);
        Object info = ReflectionHelpers.getField(root, "mAttachInfo");
        ReflectionHelpers.setField(info, "mWindowLeft", 20);
        ReflectionHelpers.setField(info, "mWindowTop", 150);
    }

    /** The screen events once there are this many (name title type, the content hash dropped). */
    static String screens(int count) throws Exception {
        for (int i = 0; i < 100 && Harness.events("SCREEN").size() < count; i++) {
            Harness.idle(100);
        }
        return ScreenTrackingTest.fields("SCREEN", "screenName", "title", "screenType")
                .replaceAll("_-?\\d+", "").replace(FragmentActivity.class.getName(), "-");
    }

    @Test
    public void fragmentsDialogsAndMenusBecomeScreensOnce() throws Exception {
        UserXApi api = RecordingSdk.getApi();
        api.ignoreActivities(AdFragment.class);
        Harness.start("demo-key", true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.fragments.add(new HomeFragment());
        String seen = "[FragmentActivity - ACTIVITY, HomeFragment null FRAGMENT";
        assertEquals(seen + "]", screens(2));

        // An ignored fragment on top, and a dialog while modal tracking is off: no change.
        activity.fragments.add(new AdFragment());
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Sure?").show();
        place(dialog.getWindow().getDecorView());
        Harness.idle(1000);
        assertEquals(seen + "]", screens(2));

        api.setVideoEnabled(true);
        seen += ", AlertDialog Sure? MODAL";
        assertEquals(seen + "]", screens(3));

        // Closing it reports the screen under it again; fragment changes are off meanwhile.
        api.setInputRecording(false);
        activity.fragments.add(new HomeFragment());
        dialog.dismiss();
        seen += ", HomeFragment null FRAGMENT";
        assertEquals(seen + "]", screens(4));
        Harness.idle(1000);
        assertEquals(seen + "]", screens(4));
        api.setInputRecording(true);
        seen += ", HomeFragment null FRAGMENT";
        assertEquals(seen + "]", screens(5));

        TextView item = new TextView(activity);
        item.setText("Copy");
        PopupWindow menu = new PopupWindow(item, 100, 100);
        menu.showAsDropDown(activity.findViewById(android.R.id.content));
        place(menu.getContentView().getRootView());
        assertEquals(seen + ", Popup PopupMenu MENU]", screens(6));
    }
}
