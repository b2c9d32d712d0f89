/*
 * Computes the convex hull of a collection of points, using the turn and collinearity tests of the
 * supplied Geometry. convexHull inserts each point into a cyclic hull list and removes the hull
 * cells that the new point hides. isValidHull checks a finished hull against the input points by
 * testing every point against every hull edge.
 */
package geometry.hull;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import app.core.Cursor;
import app.core.DoublyLinkedList;
import app.core.ListCell;
import y.geom.Geometry;

public class ConvexHull
{
	// Builds the hull incrementally from the points sorted in reverse order of the geometry's comparator.
	static DoublyLinkedList convexHull(Geometry geom, Collection c)
	{
		final DoublyLinkedList seq = new DoublyLinkedList(c);
		final DoublyLinkedList hull = new DoublyLinkedList();
		
		seq.sort(new ReversedComparator(geom.getComparator()));
		
		if (seq.isEmpty())
			return hull;
		
		Object last = seq.removeFirst();
		hull.addLast(last);
		
		// Drop copies of the first point so that the second hull point differs from it.
		while (!seq.isEmpty() && last.equals(seq.getFirst()))
			seq.removeFirst();
		
		if (seq.isEmpty())
			return hull;
		
		Object lastFreePoint = seq.removeFirst();
		ListCell prev = hull.addLast(lastFreePoint);
		
		Cursor cursor = seq.cursor();
		while (cursor.isValid())
		{
			Object point = cursor.current();
			
			// Only repeats of the previously accepted point are skipped, so this relies on the
			// sort placing equal points next to each other.
			if (point.equals(lastFreePoint))
			{
				cursor.next();
				continue;
			}
			
			lastFreePoint = point;
			
			// With only two hull points, a collinear point replaces the last one
			if (hull.size() == 2 && geom.isCollinear(hull.getFirst(), hull.getLast(), point))
			{
				// Overwriting the cell keeps the hull at two points until a non-collinear point
				// arrives.
				prev.setValue(point);
				cursor.next();
				continue;
			}
			
			ListCell insertAfter = prev;
			ListCell insertBefore = prev;
			
			// Walk backward from the last inserted cell, wrapping around, until the new point
			// makes a left turn; that cell stays directly before the new point.
			while (!geom.isLeftTurn(hull.prevWrap(insertAfter).getValue(), insertAfter.getValue(), point))
			{
				insertAfter = hull.prevWrap(insertAfter);
			}
			
			// The mirror walk forward finds the cell that will follow the new point.
			while (!geom.isRightTurn(hull.nextWrap(insertBefore).getValue(), insertBefore.getValue(), point))
			{
				insertBefore = hull.nextWrap(insertBefore);
			}

			// Drop the hull points that become hidden by the new point
			while (insertBefore != hull.nextWrap(insertAfter))
			{
				hull.unlink(hull.nextWrap(insertAfter));
			}

			// The next point's search starts from this new cell.
			prev = hull.insertAfter(point, insertAfter);
			
			cursor.next();
		}

		return hull;
	}
	
	static class ReversedComparator implements Comparator
	{
		Comparator c;
		
		public ReversedComparator(Comparator c)
		{
			this.c = c;
		}
		
		public int compare(Object o1, Object o2)
		{
			return c.compare(o2, o1);
		}		
	}

	public static boolean isValidHull(Geometry geom, Collection points, Collection hull)
	{
		// Hulls with fewer than three points pass without any checks.
		if (hull.size() < 3)
			return true;
		
		Object[] hullPoints = hull.toArray();
		
		// Starting P at the last point makes the first edge tested the closing edge from last to
		// first.
		Object P = hullPoints[hullPoints.length - 1];
		
		for (int i = 0; i < hull.size(); ++i)
		{
			Object Q = hullPoints[i];
			
			for (Iterator iter = points.iterator(); iter.hasNext();)
			{
				Object R = iter.next();
				// A point to the right of any edge P to Q makes the hull invalid.
				if (geom.isRightTurn(P, Q, R))
				{
					return false;
				}
			}
			
			P = Q;
		}
		
		return true;
	}
}
