package geom;

import java.util.Comparator;

import app.core.Cursor;
import app.core.ListCell;
import app.core.DoublyLinkedList;

class ConvexHull
{
    /** Computes the convex hull of the given list of points. */
    public static DoublyLinkedList convexHull(DoublyLinkedList points)
    {
        // Sorting happens on a new list built from the cursor, so the caller's list keeps its
        // order.
        DoublyLinkedList pointsCopy = new DoublyLinkedList(points.cursor());
        DoublyLinkedList convex = new DoublyLinkedList();
        
        // The duplicate checks below only compare neighbours, so they rely on this sort putting
        // equal points next to each other.
        pointsCopy.sortNatural();
        if (pointsCopy.isEmpty())
            return convex;
        
        // Add the first point and get rid of any duplicates
        Point leftMost = (Point) pointsCopy.removeFirst();
        convex.addLast(leftMost);
        while (!pointsCopy.isEmpty() && leftMost.equals(pointsCopy.getFirst()))
            pointsCopy.removeFirst();
        
        // Every input point equalled the first one, so the hull is that single point.
        if (pointsCopy.isEmpty())
            return convex;
        
        Point lastPoint = (Point) pointsCopy.removeFirst();
        
        ListCell last = convex.addLast(lastPoint);
        
        // Now add the rest of the points
        for (Cursor cp = pointsCopy.cursor(); cp.valid(); cp.advance())
        {
            Point curPoint = (Point) cp.current();
            
            // Get rid of any duplicates
            if (curPoint.equals(lastPoint))
                continue;
            lastPoint = curPoint;
            
            // Special case for the first few points
            if (convex.size() == 2 && Geometry.isCollinear((Point) convex.getFirst(), (Point) convex.getLast(), curPoint))
                last.setValue(curPoint);
            else
            {
                // Closest point on the upper hull
                ListCell upper = last;
                // Walks backwards from the newest hull point, wrapping round the cyclic list,
                // until the turn prev, upper, curPoint is a right turn; upper is then one tangent
                // point seen from curPoint.
                while (!Geometry.isRightTurn((Point) convex.prevWrap(upper).getValue(), (Point) upper.getValue(), curPoint))
                    upper = convex.prevWrap(upper);
                
                // Closest point on the lower hull
                ListCell lower = last;
                // Same walk forwards, stopping at the first left turn, which gives the other
                // tangent point.
                while (!Geometry.isLeftTurn((Point) convex.nextWrap(lower).getValue(), (Point) lower.getValue(), curPoint))
                    lower = convex.nextWrap(lower);
                // Delete the points between the recently found fence posts
                while (lower != convex.nextWrap(upper))
                    convex.unlink(convex.nextWrap(upper));
                // Inserting after upper closes the gap left by the removed cells, and last moves
                // to the new point so the next walks start from it.
                last = convex.insertAfter(curPoint, upper);
            }
        }
        
        return convex;
    }
    
    /**
     * Orders by x, then by y; returns 0 only when both coordinates compare equal.
     */
    static class PointOrderComparator implements Comparator
    {
        /** Compare two Points, first by X, then Y. */
        public int compare(Object object1, Object object2)
        {
            Point p1 = (Point) object1, p2 = (Point) object2;
            
            if (p1.getX() < p2.getX())
                return -1;
            else if (p1.getX() > p2.getX())
                return 1;
            else if (p1.getY() < p2.getY())
                return -1;
            else if (p1.getY() > p2.getY())
                return 1;
            // A tie
            else
                return 0;
        }
    }
}
