/*
 * IOException for capture failures; the second constructor formats a label and two float offsets
 * into the message with the default locale.
 */
package app.capture;

import java.io.IOException;
import java.util.Locale;

public class CaptureException extends IOException {
    CaptureException(String detailMessage) {
        super(detailMessage);
    }

    CaptureException(String format, String label, float offsetX, float offsetY) {
        super(String.format(Locale.getDefault(), format, label, offsetX, offsetY));
    }
}
