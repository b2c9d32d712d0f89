/*
 * Puts the graph's nodes and edges into the order given by comparable values from two data
 * providers, then runs the core layout on the reordered graph. storeComparableIndices fills such
 * providers with the current indices, so running this stage later restores the order the graph had
 * at that time. doLayout throws IllegalStateException before touching the graph if either provider
 * is missing.
 */
package app.labellayout;

import java.util.Arrays;

import app.core.DataMap2;
import app.core.DirectionSink;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.util.Comparators;

public class NormalizingOrderStage extends AbstractLayoutStage {
  public static final Object COMPARABLE_NODE_KEY = "y.layout.NormalizingGraphElementOrderStage.COMPARABLE_NODE_DPKEY";
  public static final Object COMPARABLE_EDGE_KEY = "y.layout.NormalizingGraphElementOrderStage.COMPARABLE_EDGE_DPKEY";

  public NormalizingOrderStage() {
  }

  public NormalizingOrderStage(LayoutListener listener) {
    super(listener);
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    // The arrays are snapshots, so sorting them changes nothing in the graph until the removal and
    // reinsertion steps below.
    Node[] nodes = graph.getNodeArray();
    Edge[] edges = graph.getEdgeArray();

    DataMap2 providerNodes =
        graph.getDataProvider(COMPARABLE_NODE_KEY);
    DataMap2 providerEdges =
        graph.getDataProvider(COMPARABLE_EDGE_KEY);

    if (providerNodes == null) {
      throw new IllegalStateException("Required DataProvider not registered with graph using key COMPARABLE_NODE_DPKEY.");
    }
    if (providerEdges == null) {
      throw new IllegalStateException("Required DataProvider not registered with graph using key COMPARABLE_EDGE_DPKEY.");
    }


    Arrays.sort(nodes, Comparators.comparableComparator(providerNodes));
    Arrays.sort(edges, Comparators.comparableComparator(providerEdges));

    // Edges are removed before nodes are reordered and reinserted in sorted order afterwards, so
    // the edge order follows the sorted array.
    for (int i = 0; i < edges.length; i++) {
      graph.removeEdge(edges[i]);
    }
    for (int i = 0; i < nodes.length; i++) {
      graph.hideNode(nodes[i]);
    }
    for (int i = 0; i < nodes.length; i++) {
      graph.reinsertNode(nodes[i]);
    }
    for (int i = 0; i < edges.length; i++) {
      graph.reinsertEdge(edges[i]);
    }
    // applyRouting runs only after reinsertion, so the core layout sees the elements in sorted
    // order.
    applyRouting(graph);
  }
  public static void storeComparableIndices(Graph graph,
                                            DirectionSink providerNodes, DirectionSink providerEdges) {
    Segment nodeSegment = graph.nodeSegment();
    while (nodeSegment.valid()) {
      Node n = nodeSegment.getHead();
      // The index is stored as an Integer, so a node with index 3 gets 3, and sorting by these
      // values reproduces the order at the time of the call.
      providerNodes.set(n, new Integer(n.getIndex()));
      nodeSegment.next();
    }
    EdgeCursor nc = graph.edgeCursor();
    while (nc.valid()) {
      Edge e = nc.currentNode();
      providerEdges.set(e, new Integer(e.getIndex()));
      nc.next();
    }
  }
}
