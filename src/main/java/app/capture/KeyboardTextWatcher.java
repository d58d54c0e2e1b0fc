/*
 * Records a tap on a synthetic "Keyboard" element after each text change that happens while the
 * screenshot capturer reports the keyboard as shown, so typing shows up as key presses.
 */
package app.capture;

import android.text.Editable;
import android.text.TextWatcher;

import pro.userx.Bounds;

public class KeyboardTextWatcher implements TextWatcher {
  /**
   * One static touch path with a single point is reused for every keyboard tap, and only that
   * point's tick is rewritten before each send, so all calls share the same object.
   */
  private static final TouchPath KEYBOARD_EVENT = new TouchPath(0, new TouchPoint(0, 0, 0L));
  private static final NativeViewInfo KEYBOARD_ELEMENT = new NativeViewInfo("", "Keyboard", "", false, false, new Bounds(0, 0, 0, 0), 0);

  public static void sendKeyboardClick() {

    try {
      TouchPath path = KEYBOARD_EVENT;
      path.getPoints().get(0).setTick(TimeUtils.getElapsedRealtime());

      RecordingSdk sdk = (RecordingSdk)RecordingSdk.getApi();
      sdk.recordTouch(path, KEYBOARD_ELEMENT, GestureType.TAP);
    } catch (Exception e) {
      // Any failure, including the cast of the API object to RecordingSdk, is logged and swallowed
      // so a text edit never throws.
      Logger.logErrorTrace("UserXTextWatcher", "Error in sendInputKeyEvent!", e);
    }
  }

  @Override
  public void afterTextChanged(Editable editable) {

    try {
      if (ScreenshotCapturer.isKeyboardShown()) {
        Logger.logTaggedInfo("UserXTextWatcher", "looks like keyboard clicked, send CLICK event");
        sendKeyboardClick();
      }
    } catch (Exception e) {
      Logger.logErrorTrace("UserXTextWatcher", "Error in UserXTextWatcher!", e);
    }
  }

  @Override
  public void beforeTextChanged(CharSequence text, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence text, int start, int before, int count) {
  }
}
