/*
 * Declares one void arrange step taking a layout graph, entry set, layout data and sequence-graph
 * operations.
 */
package layout.hierarchic.sequencing;

import app.labellayout.LayoutGraph;

public interface Arranger {
	/**
	 * Returns nothing, so any result must land in the passed objects.
	 */
	void arrange(LayoutGraph layoutGraph, EntrySet usedArea, LayoutDataProvider layoutData, SequenceGraphOps ops);
}
