package app.labellayout;

import app.core.DoublyLinkedList;
import geom.Point;

/**
 * Picks, among label candidates, the one placed nearest to a given location.
 */
public final class CandidateChooser {
	private CandidateChooser() {
	}

	/**
	 * The candidate (a PlacedLabel) whose upper-left corner is nearest to the location; the
	 * first of equally near ones; null for an empty list.
	 */
	public static PlacedLabel choose( DoublyLinkedList candidates, Point location ) {
		PlacedLabel best = null;
		double bestDistance = Double.MAX_VALUE;
		for( Object o : candidates ) {
			PlacedLabel candidate = (PlacedLabel) o;
			double d = candidate.getLocation().distanceTo( location );
			if( d < bestDistance ) {
				bestDistance = d;
				best = candidate;
			}
		}
		return best;
	}
}
