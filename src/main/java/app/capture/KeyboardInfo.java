package app.capture;

/**
 * Whether the soft keyboard shows and, when it does, its height and the display size in pixels.
 */
public class KeyboardInfo {
    private final boolean shown;
    private final int keyboardHeight;
    private final int displayHeight;
    private final int displayWidth;

    private KeyboardInfo(boolean shown, int keyboardHeight, int displayHeight, int displayWidth) {
        this.shown = shown;
        this.keyboardHeight = keyboardHeight;
        this.displayHeight = displayHeight;
        this.displayWidth = displayWidth;
    }

    public static KeyboardInfo hidden() {
        return new KeyboardInfo(false, 0, 0, 0);
    }

    public static KeyboardInfo shown(int keyboardHeight, int displayHeight, int displayWidth) {
        return new KeyboardInfo(true, keyboardHeight, displayHeight, displayWidth);
    }

    public boolean isShown() {
        return shown;
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }
}
