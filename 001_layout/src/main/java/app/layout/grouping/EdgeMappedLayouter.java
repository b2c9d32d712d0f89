/*
 * Runs an inner layouter on a graph that has extra edges for the duration of the call. For each
 * node whose LABEL_KEY value equals some node's EDGE_KEY value, an edge from the first node to the
 * second is created. The inner layouter is then checked or run, and every created edge is deleted
 * afterwards. canLayout and doLayout build these edges in the same way, so the check sees the same
 * graph the layout will. Without grouping keys, both methods just forward to the inner layouter.
 */
package app.layout.grouping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.core.DataMap2;
import app.core.Edge;
import app.core.Node;
import app.core.Segment;
import app.labellayout.AbstractLayoutStage;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;

/**
 * Layout stage for graphs with grouping data. Before the inner layouter runs,
 * an edge is temporarily created from each node to the node whose
 * {@link LayoutKeys#EDGE_KEY} value equals the node's
 * {@link LayoutKeys#LABEL_KEY} value. These edges are deleted again
 * afterwards. For graphs without grouping data the inner layouter is
 * simply called.
 */
public class EdgeMappedLayouter extends AbstractLayoutStage {

  /**
   * Returns true when no inner layouter is set; otherwise returns the inner layouter's answer,
   * computed while the temporary edges exist.
   */
  public boolean canLayout(LayoutGraph graph) {
    boolean mustLayout = true;
    if (GroupHierarchy.hasGroupKeys(graph)) {
      LayoutListener layouter = getLayouter();
      if (layouter != null) {
        DataMap2 edgeToChild = graph.getDataMap(LayoutKeys.EDGE_KEY);
        DataMap2 groupToLabel = graph.getDataMap(LayoutKeys.LABEL_KEY);
        Map labelToChild = new HashMap();
        for (Segment ns = graph.getNodeCursor(); ns.hasNext(); ns.next()) {
          // Indexes nodes by their EDGE_KEY value. If two nodes share a value, the later one in
          // cursor order overwrites the earlier, so a label reaches at most one node.
          labelToChild.put(edgeToChild.get((ns.node())), ns.node());
        }
        // Collects the edges created below so that exactly those are deleted afterwards; at most
        // one edge is added per node.
        ArrayList selfLoops = new ArrayList(graph.nodeCount());
        for (Segment ns = graph.getNodeCursor(); ns.hasNext(); ns.next()) {
          Node group = ns.node();
          Object label = groupToLabel.get(group);
          // A node with no LABEL_KEY value, or whose value no node carries under EDGE_KEY, gets no
          // edge. A node whose own two values are equal gets an edge to itself.
          if (label != null) {
            Node child = (Node) labelToChild.get(label);
            if (child != null) {
              selfLoops.add(graph.createEdge(group, child));
            }
          }
        }
        mustLayout &= layouter.canLayout(graph);
        // Removing the added edges after the inner call gives the graph back the same edge set it
        // had before.
        for (int i = 0; i < selfLoops.size(); i++) {
          graph.deleteEdge((Edge) selfLoops.get(i));
        }
      }
    } else {
      LayoutListener layouter = getLayouter();
      if (layouter != null) {
        mustLayout &= layouter.canLayout(graph);
      }
    }
    return mustLayout;
  }

  public void doLayout(LayoutGraph graph) {
    if (GroupHierarchy.hasGroupKeys(graph)) {
      LayoutListener layouter = getLayouter();
      if (layouter != null) {
        DataMap2 edgeToChild = graph.getDataMap(LayoutKeys.EDGE_KEY);
        DataMap2 groupToLabel = graph.getDataMap(LayoutKeys.LABEL_KEY);
        Map labelToChild = new HashMap();
        for (Segment ns = graph.getNodeCursor(); ns.hasNext(); ns.next()) {
          labelToChild.put(edgeToChild.get((ns.node())), ns.node());
        }
        ArrayList selfLoops = new ArrayList(graph.nodeCount());
        for (Segment ns = graph.getNodeCursor(); ns.hasNext(); ns.next()) {
          Node group = ns.node();
          Object label = groupToLabel.get(group);
          if (label != null) {
            Node child = (Node) labelToChild.get(label);
            if (child != null) {
              selfLoops.add(graph.createEdge(group, child));
            }
          }
        }
        layouter.layout(graph);
        for (int i = 0; i < selfLoops.size(); i++) {
          graph.deleteEdge((Edge) selfLoops.get(i));
        }
      }
    } else {
      LayoutListener layouter = getLayouter();
      if (layouter != null) {
        layouter.layout(graph);
      }
    }
  }
}
