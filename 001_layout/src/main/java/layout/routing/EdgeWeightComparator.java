/*
 * Orders edges or nodes like EdgeComparator, but reads node ranks as doubles from an
 * AttributeAccessor and uses fractional port keys. Each edge mode reads port keys through the
 * LayoutGraph of the first edge and moves to the next key only on a tie. Every branch reduces the
 * double difference to -1, 0 or 1, so fractional gaps keep their order. Only five modes exist,
 * none of them coordinate based.
 */
package layout.routing;

import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.Node;
import geom.Point;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import java.util.Comparator;

/**
 * EdgeWeightComparator compares edges by target/source node values,
 * target/source side, and target/source offset.
 */
class EdgeWeightComparator implements Comparator {
  // edges entering the same node
  public static final byte SOURCE_MODE = 0;
  // edges leaving the same node
  public static final byte TARGET_MODE = 1;
  // compare node weight
  public static final byte NODE_MODE = 2;
  // compare incoming edge port offset
  public static final byte SOURCE_PORT_MODE = 3;
  // compare outgoing edge port offset
  public static final byte TARGET_PORT_MODE = 4;

  /**
   * Supplies each node's sort value through getDouble; NODE_MODE passes the compared objects to it
   * uncast.
   */
  protected AttributeAccessor valueProvider;
  protected byte mode;

  public EdgeWeightComparator(AttributeAccessor valueProvider, byte mode) {
    this.valueProvider = valueProvider;
    this.mode = mode;
  }

  public int compare(Object o1, Object o2) {
    switch (mode) {
      case SOURCE_MODE: {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        LayoutGraph graph = (LayoutGraph) e1.getGraph();
        Node t1 = e1.getTarget();
        Node t2 = e2.getTarget();
        // Same key sequence as EdgeComparator's SOURCE_MODE: target value, source port high key,
        // source value, then target port low key.
        double diff = valueProvider.getDouble(t1) - valueProvider.getDouble(t2);
        if (diff == 0) {
          double sourceOffset1 = getPortOffsetHigh(LayerPosition.sourcePositionOf(graph, e1), graph.getSourcePoint(e1));
          double sourceOffset2 = getPortOffsetHigh(LayerPosition.sourcePositionOf(graph, e2), graph.getSourcePoint(e2));
          diff = sourceOffset1 - sourceOffset2;
          if (diff == 0) {
            Node s1 = e1.getSource();
            Node s2 = e2.getSource();
            diff = valueProvider.getDouble(s1) - valueProvider.getDouble(s2);
            if (diff == 0) {
              double targetOffset1 = getPortOffsetLow(LayerPosition.targetPositionOf(graph, e1), graph.getTargetPoint(e1));
              double targetOffset2 = getPortOffsetLow(LayerPosition.targetPositionOf(graph, e2), graph.getTargetPoint(e2));
              diff = targetOffset1 - targetOffset2;
            }
          }
        }
        // Returns only the sign of the difference, so a value gap of 0.05 returns 1 rather than
        // being truncated to 0.
        return diff > 0 ? 1 : diff < 0 ? -1 : 0;
      }
      case TARGET_MODE: {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        LayoutGraph graph = (LayoutGraph) e1.getGraph();
        Node s1 = e1.getSource();
        Node s2 = e2.getSource();
        // Source value first, then target port low key, target value, and finally source port high
        // key.
        double diff = valueProvider.getDouble(s1) - valueProvider.getDouble(s2);
        if (diff == 0) {
          double targetOffset1 = getPortOffsetLow(LayerPosition.targetPositionOf(graph, e1), graph.getTargetPoint(e1));
          double targetOffset2 = getPortOffsetLow(LayerPosition.targetPositionOf(graph, e2), graph.getTargetPoint(e2));
          diff = targetOffset1 - targetOffset2;
          if (diff == 0) {
            Node t1 = e1.getTarget();
            Node t2 = e2.getTarget();
            diff = valueProvider.getDouble(t1) - valueProvider.getDouble(t2);
            if (diff == 0) {
              double sourceOffset1 = getPortOffsetHigh(LayerPosition.sourcePositionOf(graph, e1), graph.getSourcePoint(e1));
              double sourceOffset2 = getPortOffsetHigh(LayerPosition.sourcePositionOf(graph, e2), graph.getSourcePoint(e2));
              diff = sourceOffset1 - sourceOffset2;
            }
          }
        }
        return diff > 0 ? 1 : diff < 0 ? -1 : 0;
      }
      case NODE_MODE: {
        double diff = valueProvider.getDouble(o1) - valueProvider.getDouble(o2);
        return diff > 0 ? 1 : diff < 0 ? -1 : 0;
      }
      case SOURCE_PORT_MODE: {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        LayoutGraph graph = (LayoutGraph) e1.getGraph();
        // Compares only the target ports, without node values.
        double targetOffset1 = getPortOffsetLow(LayerPosition.targetPositionOf(graph, e1), graph.getTargetPoint(e1));
        double targetOffset2 = getPortOffsetLow(LayerPosition.targetPositionOf(graph, e2), graph.getTargetPoint(e2));
        double dif = targetOffset1 - targetOffset2;
        return dif > 0 ? 1 : dif < 0 ? -1 : 0;
      }

      case TARGET_PORT_MODE: {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        LayoutGraph graph = (LayoutGraph) e1.getGraph();
        // Compares only the source ports, without node values.
        double sourceOffset1 = getPortOffsetHigh(LayerPosition.sourcePositionOf(graph, e1), graph.getSourcePoint(e1));
        double sourceOffset2 = getPortOffsetHigh(LayerPosition.sourcePositionOf(graph, e2), graph.getSourcePoint(e2));
        double dif = sourceOffset1 - sourceOffset2;
        return dif > 0 ? 1 : dif < 0 ? -1 : 0;
      }

    }

    // Thrown for any mode outside 0 to 4.
    throw new IllegalStateException("Unknown mode "+mode);
  }

  // maps the port side and offset to a sort key
  public static double getPortOffsetLow(LayerPosition pos, Point p) {
    if (pos == null)
      return 0;
    double x = p.x;
    double y = p.y;
    return pos.isNorth() ? 0.1 - y / 10000 : pos.isSouth() ? -0.1 + y / 10000 : pos.isWest() ? -0.3 - x / 10000 : x / 10000;
  }

  // maps the port side and offset to a sort key
  public static double getPortOffsetHigh(LayerPosition pos, Point p) {
    if (pos == null)
      return 0;
    double x = p.x;
    double y = p.y;
    return pos.isNorth() ? 0.1 + y / 10000 : pos.isSouth() ? -0.1 - y / 10000 : pos.isEast() ? -0.3 - x / 10000 : x / 10000;
  }

  /**
   * Equal only when both share the same accessor object and the same mode.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof EdgeWeightComparator)) {
      return false;
    }
    return (this == obj || (valueProvider == ((EdgeWeightComparator) obj).valueProvider && mode == ((EdgeWeightComparator) obj).mode));
  }

  /**
   * Combines the accessor's hash with the mode; objects equal under the reference check in equals
   * always share a hash.
   */
  public int hashCode() {
    return 31 * (valueProvider != null ? valueProvider.hashCode() : 0) + mode;
  }
}
