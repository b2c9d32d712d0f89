/*
 * Measures, for each pair of neighbouring nodes in a layer, how far apart the far ends of their
 * edges already lie horizontally, and stores that span on the first node of the pair. applyStart
 * allocates the per-node store and fills it, and applyEnd drops it, so measureSpan can be called
 * only between the two. Runs of mode-1 nodes are followed along first in- and out-edges, so each
 * edge inside a run maps to the edges where the run starts and ends.
 */
package layout.hierarchic.sequencing;

import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.ListCell;
import app.core.Node;
import app.labellayout.LayoutGraph;
import app.util.Accessors;

class EdgeLengthComputer implements LayoutStepper {
	
	double spacing;
	
	private AttributeAccessor lengths;

	public EdgeLengthComputer() {
	}

	public void setSpacing(double spacing) {
		this.spacing = spacing;
	}

	
	public void applyStart(LayoutGraph graph, EntrySet entries,
			LayoutDataProvider edgeInfo) {
		// One slot per node index, rebuilt on each applyStart.
		lengths = Accessors.doubleAccessor(new double[graph.nodeCount()]);
        computeLengths(graph, entries, edgeInfo, lengths);
	}

	public void applyEnd(LayoutGraph graph, EntrySet entries,
			LayoutDataProvider edgeInfo) {
		lengths = null;
	}
	
	private void computeLengths(LayoutGraph graph, EntrySet entries,
                                LayoutDataProvider edgeInfo, AttributeAccessor lengths) {
        // Each edge starts out mapped to itself; edges inside runs of mode-1 nodes are remapped
        // below.
        Edge[] leftmostEdges = new Edge[graph.edgeCount()];
        Edge[] rightmostEdges = new Edge[graph.edgeCount()];

        for (EdgeCursor edges = graph.edgeCursor(); edges.hasNext(); ) {
            leftmostEdges[edges.edge().getIndex()] = edges.edge();
            rightmostEdges[edges.edge().getIndex()] = edges.edge();
            edges.advance();
        }

        // index edges, intitialize
        for (int i = 0; i < entries.getSize(); i++) {
            Group layer = entries.getEntry(i);

            ListCell tgtNode = layer.getNodes().firstNode();

            for (; tgtNode != null; tgtNode = tgtNode.next()) {
                Node target = (Node) tgtNode.getValue();

                // -1 marks a layer node for which no span is found.
                lengths.setDouble(target, -1);

                // From each node of another mode, walks back through mode-1 predecessors and maps
                // every run edge to e, the edge entering this node; the walk forward maps run
                // edges to the edge leaving this node.
                if (edgeInfo.getEdgeStyle(target).getMode() != 1) {
                    for (Edge e = target.firstInEdge(); e != null; e = e
                            .getNextIn()) {
                        Node src = e.getSource();
                        while (edgeInfo.getEdgeStyle(src).getMode() == 1) {
                            Edge in = src.firstInEdge();
                            rightmostEdges[in.getIndex()] = e;
                            src = in.getSource();
                        }
                    }

                    for (Edge e = target.firstOutEdge(); e != null; e = e
                            .getNextOut()) {
                        Node src = e.getTarget();
                        while (edgeInfo.getEdgeStyle(src).getMode() == 1) {
                            Edge in = src.firstOutEdge();
                            leftmostEdges[in.getIndex()] = e;
                            src = in.getTarget();
                        }
                    }
                }
            }
        }

        for (int i = 0; i < entries.getSize(); i++) {
            Group layer = entries.getEntry(i);

            ListCell tgtNode = layer.getNodes().firstNode();
            if (tgtNode == null) continue;

            Node tgt = (Node) tgtNode.getValue();
            LayoutContext tinfo = edgeInfo.getEdgeStyle(tgt);

            tgtNode = tgtNode.next();

            for (; tgtNode != null; tgtNode = tgtNode.next()) {
                Node target = (Node) tgtNode.getValue();

                LayoutContext info = edgeInfo.getEdgeStyle(target);

                // Only neighbours whose modes are both in {1, 2, 3, 8, 9} are measured, and the
                // result is stored on tgt, the earlier node of the pair.
                if (isCompatible(info, tinfo)) {
                    boolean hasLeft = false;

                    if (target.inDegree() == 1 && tgt.inDegree() == 1) {
                        Edge a = tgt.firstInEdge();
                        Edge b = target.firstInEdge();

                        Edge ia = leftmostEdges[a.getIndex()];
                        Edge ib = leftmostEdges[b.getIndex()];

                        // If both runs start at the same source, the span is the x distance
                        // between their source points. Example: source points at x 10 and x 40
                        // give 30.
                        if (ia.getSource() == ib.getSource()) {
                            lengths.setDouble(tgt, Math.abs(graph.getSourcePoint(ia).x
                                    - graph.getSourcePoint(ib).x));
                            hasLeft = true;
                        }
                    }

                    if (target.outDegree() == 1 && tgt.outDegree() == 1) {
                        Edge a = tgt.firstOutEdge();
                        Edge b = target.firstOutEdge();

                        Edge ia = rightmostEdges[a.getIndex()];
                        Edge ib = rightmostEdges[b.getIndex()];

                        if (ia.getTarget() == ib.getTarget()) {
                            double len = Math.abs(graph.getTargetPoint(ia).x
                                    - graph.getTargetPoint(ib).x);
                            // When both spans exist the smaller is kept. Example: 30 at the
                            // sources and 15 at the targets leave 15.
                            if (hasLeft) {
                                double ll = lengths.getDouble(tgt);

                                double rl = Math.min(len, ll);

                                if (rl < ll)
                                    lengths.setDouble(tgt, rl);
                            } else {
                                lengths.setDouble(tgt, len);
                            }
                        }
                    }
                }

                // Moves the pair one place along the layer.
                tgt = target;
                tinfo = info;
            }
        }
    }

    /**
     * The cases fall through, so the result is true only when both modes are in the listed set.
     */
    private boolean isCompatible(LayoutContext info, LayoutContext tinfo) {
        switch (info.getMode()) {
            case 1:
            case 2:
            case 3:
            case 8:
            case 9: {
                switch (tinfo.getMode()) {
                    case 1:
                    case 2:
                    case 3:
                    case 8:
                    case 9:
                        return true;
                }
            }
        }

        return false;
    }

    public double measureSpan(LayoutGraph graph, Group layer, LayoutDataProvider edgeInfo,
                              Node target, Node source) {

        // Returns 0 when either endpoint is missing; otherwise returns the value stored for
        // target, which is -1 when no span was found.
        if (target == null || source == null) return 0;

        return lengths.getDouble(target);

    }

}
