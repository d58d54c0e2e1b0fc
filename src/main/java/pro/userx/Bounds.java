/*
 * Holds the four edges of a view's rectangle on screen, set once by the constructor and shown only
 * through toString; the no-argument form leaves every edge at 0.
 */
package pro.userx;

/**
 * The screen rectangle of a view found under a touch.
 */
public class Bounds {
    private int left;
    private int top;
    private int right;
    private int bottom;

    public Bounds() {
    }

    public Bounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public String toString() {
        return "Bounds{left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + '}';
    }
}
