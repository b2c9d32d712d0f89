/*
 * Declares what a sequencing strategy supplies over a source graph: an adjacency test, filled
 * in-edge and out-edge offset arrays, a comparator from edge-sequence lists and layer indices,
 * forward and reverse routing, preparation and dispose.
 */
package layout.hierarchic.sequencing;

import app.core.DoublyLinkedList;
import app.core.Graph;
import app.core.Node;
import java.util.Comparator;

interface SequenceStrategy
{
    boolean areAdjacent(Graph sourceGraph, Node a, Node b);

    void computeOffsets(Graph sourcegraph, int[] inEdgeOffset, int[] outEdgeOffset);

        Comparator createComparator(Graph sourceGraph, final DoublyLinkedList[] edgeSequences, final int[] nodeLayerIndex);

    void applyRouting(Graph sourceGraph, LayoutDataProvider provider, boolean directed);

    void applyRoutingReverse(Graph sourceGraph, LayoutDataProvider provider, boolean directed);

    void prepareLayout(Graph entrySet, EntrySet processor, LayoutDataProvider provider);

    void dispose();
}
