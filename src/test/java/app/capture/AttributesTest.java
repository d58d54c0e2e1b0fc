/*
 * Passes seven attributes, an empty call and a null array to setAttributes. Only two
 * USER_ATTRIBUTE events must result, compared after each tick field is stripped out.
 */
package app.capture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pro.userx.userattributes.Attribute;

import static org.junit.Assert.assertEquals;

/** Attributes, with invalid ones skipped and long ones cut to 100 characters. */
@RunWith(RobolectricTestRunner.class)
public class AttributesTest {

    @Test
    public void validAttributesBecomeEventsCutTo100() throws Exception {
        Harness.start("demo-key", false);
        String longName = "n".repeat(150);
        // Only the first two pass, since type and action match case-insensitively. A blank name, a
        // blank or null value, an unknown type or an unknown action skips that one attribute
        // without failing the rest.
        RecordingSdk.getApi().setAttributes(
                new Attribute("plan", "gold", "STRING", "SET"),
                new Attribute(longName, 42, "number", "unset"),
                new Attribute(" ", "v", "STRING", "SET"),
                new Attribute("a", " ", "STRING", "SET"),
                new Attribute("b", null, "STRING", "SET"),
                new Attribute("c", "v", "COLOR", "SET"),
                new Attribute("d", "v", "STRING", "TOGGLE"));
        // Neither an empty nor a null array throws or adds an event.
        RecordingSdk.getApi().setAttributes();
        RecordingSdk.getApi().setAttributes((Attribute[]) null);
        // The 150-character name comes out 100 characters long, and the integer 42 comes out as
        // the string "42".
        assertEquals("[{\"type\":\"USER_ATTRIBUTE\",\"attributeType\":\"STRING\",\"name\":\"plan\","
                + "\"value\":\"gold\",\"action\":\"SET\"}, {\"type\":\"USER_ATTRIBUTE\",\"attributeType\":"
                + "\"NUMBER\",\"name\":\"" + longName.substring(50) + "\",\"value\":\"42\",\"action\":\"UNSET\"}]",
                Harness.events("USER_ATTRIBUTE").toString().replaceAll(",\"tick\":\\d+", ""));
    }
}
