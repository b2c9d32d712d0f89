package layout.hierarchic.sequencing;

import app.labellayout.LayoutGraph;

/**
 * The abstraction of phase who's responsibility is to modify connections and
 * add necessary helper objects.
 *
 */

public interface Stage
{
    /**
     * Changes the connections of layoutGraph, adding helper nodes and port items through ops.
     */
    void route(LayoutGraph layoutGraph, EntrySet entries,
                     LayoutDataProvider dat, SequenceGraphOps ops);
}
