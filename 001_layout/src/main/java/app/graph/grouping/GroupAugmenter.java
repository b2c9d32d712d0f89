package app.graph.grouping;

import java.util.Hashtable;

import app.labellayout.AbstractLayoutStage;
import app.labellayout.LayoutListener;
import app.labellayout.LayoutStage;
import app.labellayout.LayoutGraph;
import app.core.DataMap2;
import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Node;
import app.core.Segment;

/** A decorator for {@link LayoutStage}. Before
 *  piping the graph to the decorated layout stage, edges
 *  connecting nodes of the same group are introduced. 
 */
class GroupAugmenter extends AbstractLayoutStage {
    
    /** The decorated layout stage. */
    LayoutStage delegate;
    
    /** Indicates whether the augmenting edges are hidden while the core layouter runs. */
    private boolean keepAugmentation = false;

    /** Returns <code>true</code> if the augmenting edges are hidden while the core layouter runs. */
    boolean isKeepAugmentation() {
        return keepAugmentation;
    }

    /** <code>true</code> hides the augmenting edges while the core layouter runs. */
    void setKeepAugmentation(boolean keepAugmentation) {
        this.keepAugmentation = keepAugmentation;
    }

    public GroupAugmenter(LayoutStage delegate) {
        this.delegate = delegate;
    }

    /** Always returns <code>true</code>. */
    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {

        // Marks the edges added here, so the wrapped core can recognise them. The map is disposed
        // at the end.
        DataMap groupAugmentationEdges = graph.createEdgeMap();
        EdgeList intersected = new EdgeList();

        // connect each node of a group to the first node found in that group
        DataMap2 nodeMap = graph.getDataProvider(RadialLayouter.CONTEXT_KEY);

        // Without group data no edges are added, but the delegate still runs with the wrapped
        // core.
        if (null!=nodeMap) {

            // Maps each group to its first member in node order. Every later member is linked to
            // that node, which gives a star: members a, b and c yield edges b→a and c→a.
            Hashtable table = new Hashtable();
            Segment it = graph.nodes();
            while (it.ok()) {
                Node n = it.node();
                Object group = nodeMap.get(n);

                if (null!=group) {
                    if (table.containsKey(group)) {
                        Node m = (Node)table.get(group);

                        // Skipped when n already has an edge to m, so an existing connection is
                        // not doubled.
                        if (null==n.getEdgeTo(m)) {
                            Edge augment = graph.createEdge(n, m);
                            groupAugmentationEdges.setBool(augment, true);
                            intersected.add(augment);
                        }
                    } else table.put(group, n);
                }

                it.next();
            }
        }

        // The wrapper calls this stage's core; the delegate's own core is put back afterwards.
        LayoutListener previousCore = getCoreLayouter();
        LayoutListener delegateCore = delegate.getCoreLayouter();

        // Wraps the previous core layouter.
        AbstractLayoutStage core = new AbstractLayoutStage() {

                public boolean canLayout(LayoutGraph graph) {
                    return true;
                }

                public void doLayout(LayoutGraph graph) {

                    // Hide the augmenting edges
                    EdgeList augmentations = new EdgeList();

                    // Only with keepAugmentation are the added edges hidden; otherwise the core
                    // layouter sees them as normal edges.
                    if (keepAugmentation) {
                        EdgeCursor edges = graph.edges();
                        while (edges.ok()) {
                            Edge e = edges.edge();
                            if (groupAugmentationEdges.getBool(e)) {
                                augmentations.add(e);
                                graph.hideEdge(e);
                            }
                            edges.next();
                        }
                    }

                    // now, run the real layouter
                    previousCore.doLayout(graph);

                    // Only the edges hidden above are reinserted, so the graph the delegate sees
                    // again holds the added edges.
                    if (keepAugmentation) {
                        // Return the edges to the graph
                        EdgeCursor edges = augmentations.edges();
                        while (edges.ok()) {
                            graph.reinsertEdge(edges.edge());
                            edges.next();
                        }
                    }
                }
        };

        // If delegate.doLayout throws, the previous core is not restored and the added edges stay
        // in the graph.
        delegate.setCoreLayouter(core);

        // Run the decorated stage.
        delegate.doLayout(graph);

        // Remove the augmenting edges from the graph.
        EdgeCursor edges = intersected.edges();
        // Uses the list rather than the map, because the map is disposed below.
        while (edges.ok()) {
            graph.removeEdge(edges.edge());
            edges.next();
        }

        graph.disposeEdgeMap(groupAugmentationEdges);
        delegate.setCoreLayouter(delegateCore);
    }
}
