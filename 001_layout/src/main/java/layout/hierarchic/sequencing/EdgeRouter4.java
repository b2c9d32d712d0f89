/*
 * Splits long edges into chains of dummy nodes, one per intermediate entry of rankedNodes, and
 * later folds such chains back into single edges that carry the collected bends. routeEdges and
 * insertIntermediateNodes build the chains through the SequenceGraphOps helper, using the
 * getEdgeCount values of the end nodes as entry indices. mergeSimpleNodes undoes the chains for
 * nodes whose style mode is 1 and then deletes those nodes. replaceEdgeWithPath merges the two
 * edges around a single node into one path.
 */
package layout.hierarchic.sequencing;

import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Node;
import app.core.Segment;
import geom.Point;
import app.labellayout.EdgePath;
import app.labellayout.LayoutGraph;

final class EdgeRouter4 {
    public void routeEdges(LayoutGraph graph, EntrySet rankedNodes, LayoutDataProvider ldp, SequenceGraphOps ih) {
        Edge[] edges = graph.getEdges();
        for (int i = 0; i < edges.length; i++) {
            Edge edge = edges[i];
            LayoutContext le1 = ldp.getEdgeStyle(edge.getSource());
            // Only edges spanning more than one step get dummies; a difference of exactly 1, zero
            // or a negative difference is left alone.
            if (ldp.getEdgeStyle(edge.getTarget()).getEdgeCount() - le1.getEdgeCount() > 1) {
                insertIntermediateNodes(graph, edge, rankedNodes,
                        ldp, ih, false);
            }
        }
    }

    public void mergeSimpleNodes(LayoutGraph graph, LayoutDataProvider ldp) {
        Segment nc = graph.getNodes();
        while(nc.hasMore()) {
            Node n = nc.getHead();
            LayoutContext le = ldp.getEdgeStyle(n);
            if (le.getMode() == 1) {
                if (le.getFirstEdge().isLoop()) {
                    nc.advance();
                    continue;
                }
                Node base = n; // walk back along incoming edges to the start of the chain
                // Each step follows the single in-edge of base, so every node in the chain needs
                // an incoming edge; the walk stops at the first predecessor that is not in mode 1.
                while (ldp.getEdgeStyle(n = base.getInEdge().getSource()).getMode() == 1) {
                    base = n;
                }
                graph.removeEdge(le.getFirstEdge());
                Edge e = base.getInEdge();
                DoublyLinkedList ll = new DoublyLinkedList();
                Point first;
                Point p;
                // Collects the first bend, the inner bends and, if distinct, the last bend of each
                // chain edge, following out-edges until the target leaves mode 1. The final edge's
                // bends are added after the loop.
                while (ldp.getEdgeStyle(e.getTarget()).getMode() == 1) {
                    first = graph.firstBend(e);
                    ll.add(first);
                    ll.appendList(graph.bendsOf(e));
                    p = graph.lastBend(e);
                    if (!p.equals(first)) {
                        ll.add(p);
                    }
                    e = e.getTarget().getOutEdge();
                }
                first = graph.firstBend(e);
                ll.add(first);
                ll.appendList(graph.bendsOf(e));
                p = graph.lastBend(e);
                if (!p.equals(first)) {
                    ll.add(p);
                }
                graph.setEdgeBends(le.getFirstEdge(), ll);
            }
            nc.advance();
        }
        // Mode-1 nodes are deleted only in this second pass, so their edges stay available while
        // the first pass walks later chains.
        Segment hidden = graph.getNodes();
        while(hidden.hasMore()) {
            if (ldp.getEdgeStyle(hidden.getHead()).getMode() == 1)
            graph.removeNode(hidden.getHead());
            hidden.advance();
        }
    }

    public void replaceEdgeWithPath(LayoutGraph graph, EntrySet rankedNodes, Node n, LayoutDataProvider ldp, SequenceGraphOps ih) {
        Edge in = n.getInEdge();
        Edge out = n.getOutEdge();
        EdgePath ep1 = graph.getPath(in);
        EdgePath ep2 = graph.getPath(out);
        Point p = graph.lastBend(in);
        ep1.addPoint(p.x, p.y);
        Point q = graph.firstBend(out);
        // The out-edge's first bend is added only when it differs from the in-edge's last bend,
        // which avoids a duplicate point.
        if (q.x != p.x
            || q.y != p.y) {
            ep1.addPoint(q.x, q.y);
        }
        for (int i = 0; i < ep2.getPointCount(); i++) {
            p = ep2.getPoint(i);
            ep1.addPoint(p.x, p.y);
        }
        p = ep2.getTargetPoint();
        ep1.insertPoint(p);
        // out.getTarget() is read here, so the reconnect must come before out is disposed. n is
        // removed last, once neither edge of the path still ends at it.
        graph.reconnect(in, in.getSource(), out.getTarget());
        graph.disposeEdge(out);
        graph.removeNode(n);
    }

    public EdgeList insertIntermediateNodes(LayoutGraph graph,
                                            Edge e,
                                            EntrySet rankedNodes,
                                            LayoutDataProvider ldp,
                                            SequenceGraphOps ih,
                                            boolean useEdgeList) {
        LayoutContext le1 = ldp.getEdgeStyle(e.getSource());
        LayoutContext le2 = ldp.getEdgeStyle(e.getTarget());
        // Returns null when the ends are adjacent or reversed, for example with source 2 and
        // target 3.
        if (le1.getEdgeCount() + 1 >= le2.getEdgeCount()) {
            return null;
        }
        // The returned list stays null unless useEdgeList is set.
        EdgeList killList = null;
        if (useEdgeList) {
            killList = new EdgeList();
        }

        // insert dummy nodes and link them up
        int c;
        Node lastNode = e.getSource();
        Node dummy;
        Edge newe;
        // For source 2 and target 5 this loop creates dummies at entries 3 and 4, and the chain
        // has three edges in total. The flag passed for the first edge is true only while lastNode
        // is still the source.
        for (c = le1.getEdgeCount() + 1; c < le2.getEdgeCount(); c++) {
            dummy = ih.createNodeOnEdge(rankedNodes.getEntry(c), e);
            newe = ih.connectNodes(lastNode, dummy, e, lastNode == e.getSource(), false);
            if (killList != null) {
                killList.add(newe);
            }
            lastNode = dummy;
        }
        // The closing link reaches the original target and is created with the flags false, true.
        newe = ih.connectNodes(lastNode, e.getTarget(), e, false, true);
        if (killList != null) {
            killList.add(newe);
        }
        if (e.isLoop()) {
            graph.reverseEdge(e);
        }
        return killList;
    }
}
