package app.capture;

/**
 * Size, density, rotation and status bar height of the display, in pixels.
 */
public class DisplaySize {
    private final int width;
    private final int height;
    private final int densityDpi;
    private final int rotation;
    private final int statusBarHeight;

    public DisplaySize(int width, int height, int densityDpi, int rotation, int statusBarHeight) {
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        this.rotation = rotation;
        this.statusBarHeight = statusBarHeight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    public int getRotation() {
        return rotation;
    }

    public int getStatusBarHeight() {
        return statusBarHeight;
    }
}
