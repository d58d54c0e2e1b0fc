/*
 * Immutable-style value holding integer coordinates, a scale factor and a size, with equality by
 * content so equal bounds can be compared or used as hash keys.
 */
package app.capture;

import java.util.Arrays;

public class ScaledBounds {
    public int[] coordinates;
    public float scale;
    public int width;
    public int height;

    public ScaledBounds(int[] coordinates, float scale, int width, int height) {
        this.coordinates = coordinates;
        this.scale = scale;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only the exact class matches, so a subclass instance is never equal to this class.
        if (o == null || ScaledBounds.class != o.getClass()) return false;

        ScaledBounds that = (ScaledBounds) o;

        // Float.compare treats 0.0f and -0.0f as different and NaN as equal to itself.
        if (Float.compare(that.scale, scale) != 0) return false;
        if (width != that.width) return false;
        if (height != that.height) return false;
        return Arrays.equals(coordinates, that.coordinates);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(coordinates);
        // -0.0f == +0.0f, so both zeros hash to 0 and stay consistent with equals.
        result = 31 * result + (scale != +0.0f ? Float.floatToIntBits(scale) : 0);
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }
}
