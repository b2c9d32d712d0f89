package geom;

import app.core.Cursor;

/** A cursor over points. */
public interface PointCursor extends Cursor
{

    /**
     * Returns the current element as a Point.
     */
    public Point currentPoint();

    default Point point() { return currentPoint(); }

}
