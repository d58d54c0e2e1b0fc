package app.capture;

/**
 * Utility for computing Euclidean distances between touch points.
 */
public class DistanceCalculator {
    /** Computes the Euclidean distance between two touch points. */
    public static int distance(TouchPoint p1, TouchPoint p2)
    {
        int x1 = p1.getX(), y1 = p1.getY();
        int x2 = p2.getX(), y2 = p2.getY();

        // The result is truncated: (0,0) to (3,4) gives 5, and (0,0) to (1,1) gives 1.
        return (int) Math.sqrt(((y2 - y1) * (y2 - y1)) + ((x2 - x1) *(x2 - x1)));
    }


}
