package layout.orthogonal.route;

import app.core.DataMap;
import app.core.Edge;
import app.routing2.EdgeRef;
import app.routing2.NodeRef;
import app.routing2.EdgeSplitListener;

/**
 * A listener which propagates the port side information to new edges.
 */
public class EdgeFlagPropagator implements EdgeSplitListener {

  private DataMap left;
  private DataMap mid;
  private DataMap right;
  private DataMap key;
  private EdgeRef graph;

  /**
   * Argument order is left, right, mid, key, unlike the field order.
   */
  public EdgeFlagPropagator(EdgeRef graph, DataMap left, DataMap right, DataMap mid, DataMap key) {
    this.left = left;
    this.right = right;
    this.mid = mid;
    this.key = key;
    this.graph = graph;
  }

  /**
   * Nothing is copied on creation or removal; only copyFlagsToEdges and mergeEdgeFlags move flags.
   */
  public void beforeEdgeSplit(Edge edge, NodeRef[] head, NodeRef[] tail) {
  }

  public void afterEdgeSplit(Edge edge, NodeRef[] head, NodeRef[] tail) {
  }

  /**
   * Copies the flags of edge to every duplicate and those of its reverse to each duplicate's
   * reverse; key goes to both directions. A missing reverse reads as false. Mid lands on one copy
   * per direction only: dup[0] forward and the reverse of the last duplicate. If mid is set on
   * edge, dup must be non-empty.
   */
  public void copyFlagsToEdges(Edge edge, Edge[] dup) {
    boolean leftside = left.getBool(edge);
    boolean rightside = right.getBool(edge);
    boolean remove = mid.getBool(edge);
    int kind = key.getInt(edge);
    Edge other = graph.getReverseEdge(edge);
    boolean otherLeft = (other != null) && left.getBool(other);
    boolean otherRight = (other != null) && right.getBool(other);
    boolean otherRemove = (other != null) && mid.getBool(graph.getReverseEdge(edge));
    Edge rev = null;
    for (int i = 0; i < dup.length; i++) {
      rev = graph.getReverseEdge(dup[i]);
      left.setBool(dup[i], leftside);
      left.setBool(rev, otherLeft);
      right.setBool(dup[i], rightside);
      right.setBool(rev, otherRight);
      key.setInt(dup[i], kind);
      key.setInt(rev, kind);
    }
    if (otherRemove) {
      mid.setBool(rev, true);
    }
    if (remove) {
      mid.setBool(dup[0], true);
    }
  }

  /**
   * Merges duplicates into rep. Mid is set on rep, or on its reverse, if any duplicate in that
   * direction had it. Left, right and key come from dups[0] and its reverse alone, so dups must be
   * non-empty.
   */
  public void mergeEdgeFlags(Edge[] dups, Edge rep) {
    boolean foundRemove = false;
    boolean otherRemove = false;
    for (int i = 0; i < dups.length; i++) {
      Edge current = dups[i];
      Edge reverse = graph.getReverseEdge(current);
      if (mid.getBool(current)) { foundRemove = true;}
      if (mid.getBool(reverse)) { otherRemove = true;}
    }
    if (foundRemove) {
      mid.setBool(rep, true);
    }
    if (otherRemove) {
      mid.setBool(graph.getReverseEdge(rep), true);
    }
    boolean leftside = left.getBool(dups[0]);
    boolean rightside = right.getBool(dups[0]);
    int kind = key.getInt(dups[0]);
    Edge other = graph.getReverseEdge(dups[0]);
    boolean otherLeft = left.getBool(other);
    boolean otherRight = right.getBool(other);
    other = graph.getReverseEdge(rep);
    left.setBool(rep, leftside);
    left.setBool(other, otherLeft);
    right.setBool(rep, rightside);
    right.setBool(other, otherRight);
    key.setInt(rep, kind);
    key.setInt(other, kind);
  }
}
