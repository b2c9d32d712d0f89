/*
 * Declares the hooks a sequencing step implements. They are a prepare call over the graph and its
 * layers, two per-edge hooks that receive a layer group, one of its items, the graph operations, a
 * node and an edge, adjust hooks for layers, nodes, edges and ports, and finish and cleanup calls.
 */
package layout.hierarchic.sequencing;

import app.core.Edge;
import app.core.Node;
import app.labellayout.LayoutGraph;

interface SequencingHandler {

	 void prepare(LayoutGraph graph, EntrySet entries,
                        LayoutDataProvider edgeInfo);
	 void processEdge(LayoutGraph graph, Group grp,
                           SequenceItem entry, SequenceGraphOps ops, Node n1, Edge edge);
	 void processEdgeAlt(LayoutGraph graph,
                              Group grp, SequenceItem entry, SequenceGraphOps ops,
                              Node start,
                              Edge edge);

	 void adjustLayers(LayoutGraph graph, EntrySet entries,
                            LayoutDataProvider edgeInfo, SequenceGraphOps ops);

	 void adjustNodes(LayoutGraph graph, EntrySet entries,
                           LayoutDataProvider edgeInfo, SequenceGraphOps ops);

	 void adjustEdges(LayoutGraph graph, EntrySet entries,
                           LayoutDataProvider edgeInfo, SequenceGraphOps ops);

	 void adjustPorts(LayoutGraph graph, EntrySet entries,
                           LayoutDataProvider edgeInfo, SequenceGraphOps ops);

	 void finish(LayoutGraph graph, EntrySet entries,
                     LayoutDataProvider edgeInfo, SequenceGraphOps ops);

	 void cleanup(LayoutGraph graph, EntrySet entries,
                      LayoutDataProvider edgeInfo, SequenceGraphOps ops);
}
