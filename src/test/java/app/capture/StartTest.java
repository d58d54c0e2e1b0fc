/*
 * Checks start's refusals, in order. A malformed key, an empty key and an account still inside its
 * inactive window are each turned away with a logged line. A valid start initializes the library,
 * and a second start is refused.
 */
package app.capture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Start, and the keys and accounts that are refused. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void refusesBadKeysAnInactiveAccountAndASecondStart() throws Exception {
        Harness.startServer();
        UserXApi api = RecordingSdk.getApi();
        api.start(Harness.app(), "not a key!", false);
        assertTrue(Harness.logged("ApiKey is not valid"));
        api.start(Harness.app(), "", false);
        assertTrue(Harness.logged("ApiKey is empty"));

        // The version code is set to the app's own, and the inactive window starts now and lasts
        // 60 s, so the next start falls inside it and is turned away.
        UserXPrefs.setVersionCode(DeviceUtils.getVersionCode(Harness.app()));
        UserXPrefs.setAccountInactiveTime(60_000L);
        UserXPrefs.setAccountInactiveStartTime(TimeUtils.getWallClockTime());
        api.start(Harness.app(), "demo-key", false);
        assertTrue(Harness.logged("The account is not active"));
        // A refusal for an inactive account leaves the library uninitialized.
        assertFalse(RecordingSdk.isInitialized());

        // A zero-length window lets the same key start.
        UserXPrefs.setAccountInactiveTime(0L);
        Harness.start("demo-key", false);
        assertTrue(RecordingSdk.isInitialized());
        assertEquals("demo-key", UserXPrefs.getApiKey());
        // The library writes its own log lines into the stream, and initialization ends with one
        // of them.
        assertTrue(Harness.events("LOG").toString().contains(".init end"));

        api.start(Harness.app(), "demo-key", false);
        // A second start with the key is refused.
        assertTrue(Harness.logged(" already initialized"));
    }
}
