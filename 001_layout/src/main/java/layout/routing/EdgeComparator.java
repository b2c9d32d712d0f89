/*
 * Orders edges or nodes for routing by one of seven fixed modes chosen at construction. Edge modes
 * combine a node rank read from the shared nodeIndex array with either integer port keys from
 * getPortOffsetLow and getPortOffsetHigh or point x coordinates from the LayoutGraph. Each later
 * key is computed only when all earlier keys tie. The static key methods are public, so other code
 * can build the same port ordering without an instance. Equality depends on the array reference
 * and the mode.
 */
package layout.routing;

import app.core.Edge;
import app.core.Node;
import geom.Point;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import java.util.Comparator;

/**
 * EdgeComparator compares edges by target/source node indices,
 * target/source side, and target/source offset.
 */
class EdgeComparator implements Comparator {
  // edges entering the same node
  public static final byte SOURCE_MODE = 0;
  // edges leaving the same node
  public static final byte TARGET_MODE = 1;
  // compare node indices
  public static final byte NODE_MODE = 2;
  public static final byte SOURCE_PORT_MODE = 3;
  public static final byte TARGET_PORT_MODE = 4;

  // compare source point x or target point x
  public static final byte SOURCE_COORD_MODE = 5;
  public static final byte TARGET_COORD_MODE = 6;

  /**
   * Rank per node, looked up by Node.getIndex(). Every node reached by a compared edge needs an
   * entry, or compare throws ArrayIndexOutOfBoundsException.
   */
  protected int[] nodeIndex;
  protected byte mode;

  public EdgeComparator(int[] nodeIndex, byte mode) {
    this.nodeIndex = nodeIndex;
    this.mode = mode;
  }

  /**
   * Every edge mode reads points and port positions for both edges through o1's graph. NODE_MODE
   * expects Node arguments and every other mode expects Edge arguments; anything else fails the
   * cast with ClassCastException.
   */
  public int compare(Object o1, Object o2) {
    switch (mode) {
      case SOURCE_MODE: {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        LayoutGraph graph = (LayoutGraph) e1.getGraph();
        Node t1 = e1.getTarget();
        Node t2 = e2.getTarget();
        // Keys in order are target rank, source port high key, source rank, then target port low
        // key.
        int res = nodeIndex[t1.getIndex()] - nodeIndex[t2.getIndex()];
        if (res == 0) {
          int sourceOffset1 = getPortOffsetHigh(LayerPosition.sourcePositionOf(graph, e1), graph.getSourcePoint(e1));
          int sourceOffset2 = getPortOffsetHigh(LayerPosition.sourcePositionOf(graph, e2), graph.getSourcePoint(e2));
          res = sourceOffset1 - sourceOffset2;
          if (res == 0) {
            Node s1 = e1.getSource();
            Node s2 = e2.getSource();
            res = nodeIndex[s1.getIndex()] - nodeIndex[s2.getIndex()];
            if (res == 0) {
              int targetOffset1 = getPortOffsetLow(LayerPosition.targetPositionOf(graph, e1), graph.getTargetPoint(e1));
              int targetOffset2 = getPortOffsetLow(LayerPosition.targetPositionOf(graph, e2), graph.getTargetPoint(e2));
              res = targetOffset1 - targetOffset2;
            }
          }
        }
        return res;
      }
      case TARGET_MODE: {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        LayoutGraph graph = (LayoutGraph) e1.getGraph();
        Node s1 = e1.getSource();
        Node s2 = e2.getSource();
        // Mirror of SOURCE_MODE: source rank first, then target port low key, target rank and
        // finally source port high key.
        int res = nodeIndex[s1.getIndex()] - nodeIndex[s2.getIndex()];
        if (res == 0) {
          int targetOffset1 = getPortOffsetLow(LayerPosition.targetPositionOf(graph, e1), graph.getTargetPoint(e1));
          int targetOffset2 = getPortOffsetLow(LayerPosition.targetPositionOf(graph, e2), graph.getTargetPoint(e2));
          res = targetOffset1 - targetOffset2;
          if (res == 0) {
            Node t1 = e1.getTarget();
            Node t2 = e2.getTarget();
            res = nodeIndex[t1.getIndex()] - nodeIndex[t2.getIndex()];
            if (res == 0) {
              int sourceOffset1 = getPortOffsetHigh(LayerPosition.sourcePositionOf(graph, e1), graph.getSourcePoint(e1));
              int sourceOffset2 = getPortOffsetHigh(LayerPosition.sourcePositionOf(graph, e2), graph.getSourcePoint(e2));
              res = sourceOffset1 - sourceOffset2;
            }
          }
        }
        return res;
      }
      case NODE_MODE: {
        // Compares nodes directly, so a smaller nodeIndex value sorts first.
        return nodeIndex[((Node) o1).getIndex()] - nodeIndex[((Node) o2).getIndex()];
      }
      case SOURCE_PORT_MODE: {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        LayoutGraph graph = (LayoutGraph) e1.getGraph();
        // Compares only the target ports' low keys and ignores node ranks entirely.
        int targetOffset1 = getPortOffsetLow(LayerPosition.targetPositionOf(graph, e1), graph.getTargetPoint(e1));
        int targetOffset2 = getPortOffsetLow(LayerPosition.targetPositionOf(graph, e2), graph.getTargetPoint(e2));
        return targetOffset1 - targetOffset2;
      }

      case TARGET_PORT_MODE: {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        LayoutGraph graph = (LayoutGraph) e1.getGraph();
        // Compares only the source ports' high keys.
        int sourceOffset1 = getPortOffsetHigh(LayerPosition.sourcePositionOf(graph, e1), graph.getSourcePoint(e1));
        int sourceOffset2 = getPortOffsetHigh(LayerPosition.sourcePositionOf(graph, e2), graph.getSourcePoint(e2));
        return sourceOffset1 - sourceOffset2;
      }
      case SOURCE_COORD_MODE: {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        LayoutGraph graph = (LayoutGraph) e1.getGraph();
        Node t1 = e1.getTarget();
        Node t2 = e2.getTarget();
        int res = nodeIndex[t1.getIndex()] - nodeIndex[t2.getIndex()];
        if (res == 0) {
          // Within equal target ranks, edges sort by source x, then by target x. For example,
          // source x 3.5 against 3.2 gives dif 0.3 and a result of 1, which an int subtraction of
          // truncated values would lose.
          double coord1 = graph.getSourcePoint(e1).x;
          double coord2 = graph.getSourcePoint(e2).x;
          double dif = coord1 - coord2;
          if (dif == 0)
            dif = graph.getTargetPoint(e1).x - graph.getTargetPoint(e2).x;

          if (dif < 0)
            res = -1;
          else if (dif > 0)
            res = 1;
          else
            res = 0;
        }
        return res;
      }
      case TARGET_COORD_MODE: {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        LayoutGraph graph = (LayoutGraph) e1.getGraph();
        Node s1 = e1.getSource();
        Node s2 = e2.getSource();
        // Same as SOURCE_COORD_MODE with the roles swapped: source rank, then target x, then
        // source x.
        int res = nodeIndex[s1.getIndex()] - nodeIndex[s2.getIndex()];
        if (res == 0) {
          double coord1 = graph.getTargetPoint(e1).x;
          double coord2 = graph.getTargetPoint(e2).x;
          double dif = coord1 - coord2;
          if (dif == 0)
            dif = graph.getSourcePoint(e1).x - graph.getSourcePoint(e2).x;

          if (dif < 0)
            res = -1;
          else if (dif > 0)
            res = 1;
          else
            res = 0;
        }
        return res;
      }
    }

    // Reached only when mode holds a value other than the seven constants.
    throw new IllegalStateException("Unknown mode "+mode);
  }

  // maps the port side and offset to a sort key
  public static final int getPortOffsetLow(LayerPosition pos, Point p) {
    if (pos == null)
      return 0;
    int x = pos.hasOffset() ? ((int) p.x) : 0;
    int y = pos.hasOffset() ? ((int) p.y) : 0;
    return pos.isNorth() ? 10000 - y : pos.isSouth() ? -10000 + y : pos.isWest() ? -20000 - x : x;
  }

  // maps the port side and offset to a sort key
  public static final int getPortOffsetHigh(LayerPosition pos, Point p) {
    if (pos == null)
      return 0;
    int x = pos.hasOffset() ? ((int) p.x) : 0;
    int y = pos.hasOffset() ? ((int) p.y) : 0;
    return pos.isNorth() ? 10000 + y : pos.isSouth() ? -10000 - y : pos.isEast() ? -20000 - x : x;
  }

  /**
   * Two comparators are equal when they share the same nodeIndex array object, not merely equal
   * contents, and the same mode.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof EdgeComparator)) {
      return false;
    }
    return (this == obj || (nodeIndex == ((EdgeComparator) obj).nodeIndex && mode == ((EdgeComparator) obj).mode));
  }

  /**
   * Uses the array's identity hash, which matches the reference comparison in equals.
   */
  public int hashCode() {
    return 31 * (nodeIndex != null ? nodeIndex.hashCode() : 0) + mode;
  }
}
