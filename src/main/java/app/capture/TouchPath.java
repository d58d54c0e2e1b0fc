/*
 * An ordered list of touch points for one pointer, plus a closed flag the caller sets. Equality
 * and hash use only the pointer id, so two paths for the same pointer are equal whatever their
 * points, and a hash set holds one path per pointer.
 */
package app.capture;

import java.util.ArrayList;
import java.util.List;

public class TouchPath
{
    private List<TouchPoint> points;
    private int pointerId;
    private boolean closed = false;

    /**
     * Leaves points null: hasPoints is false and isSinglePoint is true, and setPoints must be
     * called before addPoint or firstPoint.
     */
    public TouchPath()
    {
    }

    public TouchPath(int pointerId)
    {
        this.pointerId = pointerId;
        this.points = new ArrayList<TouchPoint>();
    }

    public TouchPath(int pointerId, TouchPoint startPoint)
    {
        this.pointerId = pointerId;
        this.points = new ArrayList<TouchPoint>();
        this.points.add(startPoint);
    }
    public TouchPoint firstPoint()
    {
        // Needs at least one point.
        return this.points.get(0);
    }
    public void addPoint(int x, int y, long tick)
    {
        this.points.add(new TouchPoint(x, y, tick));
    }


    public void setPoints(List<TouchPoint> points)
    {
        // Keeps the caller's list itself, so later changes through addPoint show up in that list
        // too.
        this.points = points;
    }

    public void setSkipped(boolean skipped)
    {
    }

    public List<TouchPoint> getPoints()
    {
        return points;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || TouchPath.class != o.getClass())
        {
            return false;
        }
        TouchPath that = (TouchPath) o;
        return pointerId == that.pointerId;
    }

    @Override
    public int hashCode()
    {
        return pointerId;
    }

    public void setClosed(boolean closed)
    {
        this.closed = closed;
    }

    public boolean hasPoints()
    {
        return this.points != null && !points.isEmpty();
    }

    public boolean isClosed()
    {
        return this.closed;
    }

    public boolean isSinglePoint()
    {
        // True both for a null list and for exactly one point; an empty list gives false.
        return this.points == null || this.points.size() == 1;
    }
}
