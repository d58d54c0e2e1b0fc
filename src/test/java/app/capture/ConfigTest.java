/*
 * Drives the config download through the harness with different API keys and checks what each
 * answer writes to UserXPrefs. It then checks ApiJsonMapper.parseClientConfigs directly on
 * hand-built JSON.
 */
package app.capture;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.capture.example.ExampleActivity;
import pro.userx.server.model.response.ClientConfigApiResponse;
import pro.userx.server.model.response.ErrorCode;
import pro.userx.server.model.response.SendingMethod;
import pro.userx.server.model.response.Status;

import static org.junit.Assert.*;

/** The config download job and the parse it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /** Asks configs again for the key, as the app's later config requests do. */
    private static void configsFor(String key) throws Exception {
        // Stores the key before requesting, then runs the harness jobs so that the answer has been
        // applied before the caller asserts.
        UserXPrefs.setApiKey(key);
        RecordingSdk.getInstance().downloadConfigs();
        Harness.runJobs();
    }

    @Test
    public void answersLandInPrefs() throws Exception {
        Harness.start("demo-key", false);
        assertTrue(UserXPrefs.isAllowSaveVideo());
        assertTrue(UserXPrefs.needToUploadAppIcon());
        assertEquals(SendingMethod.ANY, UserXPrefs.getSendingMethod());
        assertTrue(RecordingSdk.isSessionAllowed());

        // An unknown key leaves the earlier allowances and a zero inactive time in place.
        configsFor("unknown-key");
        assertTrue(UserXPrefs.isAllowSaveVideo());
        assertTrue(UserXPrefs.isAllowRecordSession());
        assertEquals(0L, UserXPrefs.getAccountInactiveTime());

        File stream = new File(StreamingService.getCurrentStreamPath());
        assertTrue(new File(stream, "meta.stream").exists());
        // Refusing sessions deletes the current stream directory, and a later activity pause
        // records no ACTIVITY event.
        configsFor("no-session-key");
        assertFalse(UserXPrefs.isAllowRecordSession());
        assertFalse(stream.exists());
        Robolectric.buildActivity(ExampleActivity.class).setup().pause();
        assertTrue(Harness.events("ACTIVITY").isEmpty());

        long before = System.currentTimeMillis();
        // A blocked account stores a blocking time of 3600000 ms and a start time no earlier than
        // the request, after which no session is allowed.
        configsFor("blocked-key");
        assertEquals(3600000L, UserXPrefs.getAccountInactiveTime());
        assertTrue(UserXPrefs.getAccountInactiveStartTime() >= before);
        assertFalse(RecordingSdk.isSessionAllowed());
        // An inactive account's ERR answer carries its blocking duration.
        configsFor("inactive-key");
        assertEquals(600000L, UserXPrefs.getAccountInactiveTime());
    }

    @Test
    public void parsesDefaultsAndErrors() throws Exception {
        // org.json accepts the unquoted keys and values here. An OK answer with empty data falls
        // back to defaults: an fps of 3, trigger mode allowed and session recording not allowed.
        ClientConfigApiResponse ok = ApiJsonMapper.parseClientConfigs(new JSONObject("{status:OK,data:{}}"));
        assertEquals(3, ok.data.fps);
        assertTrue(ok.data.isAllowTriggerMode());
        assertFalse(ok.data.allowRecordSession);
        // With no status the answer counts as ERR, with neither data nor an error code.
        ClientConfigApiResponse err = ApiJsonMapper.parseClientConfigs(new JSONObject("{}"));
        assertEquals(Status.ERR, err.getStatus());
        assertNull(err.data);
        assertNull(err.errorCode);
        err = ApiJsonMapper.parseClientConfigs(new JSONObject("{status:ERR,errorCode:ACCOUNT_INACTIVE}"));
        assertEquals(ErrorCode.ACCOUNT_INACTIVE, err.errorCode);
        try {
            // An error code the enum doesn't know is not mapped to null; it throws
            // IllegalArgumentException.
            ApiJsonMapper.parseClientConfigs(new JSONObject("{status:ERR,errorCode:NEW_CODE}"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
