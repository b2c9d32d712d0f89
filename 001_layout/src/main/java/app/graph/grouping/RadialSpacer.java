package app.graph.grouping;

import java.util.Comparator;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import app.layout.ports.RadialTreeLayouter;

/**
 * Radial tree layouter that orders and spreads the children
 * of a node by given edge angles.
 */
class RadialSpacer
    extends RadialTreeLayouter {

  AttributeAccessor nodeInfo;
  DataMap edgeAngles, keys;

  /**
   * Stays false until initialize runs, which keeps hasEdgeAngle false.
   */
  boolean initialized = false;
  /**
   * The maximal accepted deviation in degrees, which spreadChildren widens only locally per call.
   */
  double spacerAngle = 90;

  private boolean fixedPositions = false;

  public DataMap getSortKeys() {
    return keys;
  }

  public void setSortKeys(DataMap keys) {
    this.keys = keys;
  }

  public boolean isFixedPositions() {
    return fixedPositions;
  }

  protected void orderChildren(Node node) {
    // Keeps the existing out-edge order unchanged.
    if (fixedPositions) {
      return;
    }
    if (isSortByAngle()) {
      // Sorts ascending by the sort keys, so setSortKeys must have been called.
      node.sortOutEdges(new Comparator() {
        public int compare(Object e1, Object e2) {
          double a1 = keys.getDouble(e1);
          double a2 = keys.getDouble(e2);
          return (a1 > a2) ? 1 : (a1 < a2) ? -1 : 0;
        }
      });
    }
    else {
      super.orderChildren(node);
    }
  }

  /**
   * if set, the children are not reordered.
   * @param fixedPositions boolean
   */
  public void setFixedPositions(boolean fixedPositions) {
    this.fixedPositions = fixedPositions;
  }

  void setSpacerAngle(double a) {
    spacerAngle = a;
  }

  double getSpacerAngle() {
    return spacerAngle;
  }

  void initialize(DataMap angles, AttributeAccessor nodeInfo) {
    this.nodeInfo = nodeInfo;
    edgeAngles = angles;
    initialized = true;
  }

  /**
   * Arranges the children around the node near their edge angles.
   * If the children do not fit or deviate more than the spacer angle,
   * their radii are enlarged and the placement is repeated.
   *
   * @param node Node
   */
  protected void spreadChildren(Node node) {
    if (!hasEdgeAngle(node)) {
      super.spreadChildren(node);
      return;
    }
    double slope = getCompactness();
    double availAngle = getAvailableAngle(node);
    double spacerAngle = this.spacerAngle;

    EdgeList edges = new EdgeList(node.getOutEdges());
    // until all could be assigned
    do {
      // The window is centered on 180. For example, availAngle 270 gives borderAngle 315,
      // rightAngle 45, and a starting spanSum of 45.
      double borderAngle = (360 - availAngle) / 2 + availAngle;
      double rightAngle = borderAngle - availAngle;

      computeBranchOffset(node);

      double spanSum = (360 - availAngle) / 2;
      ListCell last = null;
      NodeInfo lastInfo = null;
      for (ListCell index = edges.firstCell(); index != null; index = index.getNext()) {
        Edge edge = (Edge) index.getValue();
        NodeInfo info = getNodeData(edge.getTarget());
        double angle = edgeAngles.getDouble(edge);
        // A negative slack means this child's wanted angle overlaps the span already used by
        // earlier children.
        double slack = angle - (spanSum + info.rightSlope);
        // A child that would cross borderAngle has its slack cut so it ends at the border.
        if (slack >= 0 && angle + info.leftSlope >= borderAngle) {
          if (spanSum + info.getSpread() <= borderAngle) {
            slack = borderAngle - spanSum - info.getSpread();
          }
          else {
            slack = 2 * (borderAngle - (angle + info.leftSlope));
          }
        }

        info.modifier = 0;

        if (! (slack >= 0)) {
          double shift;
          // The shift is capped at half of the child's slopes.
          if ( -slack > (info.leftSlope + info.rightSlope)) {
            shift = (info.leftSlope + info.rightSlope) / 2;
          }
          else {
            shift = slack / -2;
          }
          spanSum -= shift;
          // A child straddling the border is shifted back so that it ends exactly at borderAngle.
          if (spanSum <= borderAngle && spanSum + info.getSpread() > borderAngle) {
            double start = spanSum + shift;
            shift = start + info.getSpread() - borderAngle;
            spanSum = start - shift;
          }

          // take the shift back from the preceding children
          while (last != null && shift > lastInfo.modifier) {
            shift -= lastInfo.modifier;
            lastInfo.modifier = 0;
            last = last.getPrevious();
            if (last == null) {
              lastInfo = null;
              break;
            }
            lastInfo = getNodeData(((Edge) last.getValue()).getTarget());
          }
          if (last != null) {
            lastInfo.modifier -= shift;
          }
          else {
            spanSum += shift;
          }
        }
        else {
          info.modifier = slack;
          last = index;
          lastInfo = info;
        }

        spanSum += info.getSpread();
      }
      // The placement is accepted only if all children fit before borderAngle and no placed angle
      // deviates from its wanted angle by more than the local spacerAngle.
      if (spanSum <= borderAngle) {
        double maxDiff = 0;
        double nodex = (360 - availAngle) / 2;
        EdgeCursor atts = node.getOutEdges();
        while (atts.ok()) {
          Edge a = atts.edge();
          Node child = a.getTarget();
          double ang = edgeAngles.getDouble(a);
          NodeInfo nf = getNodeData(child);
          double ang2 = nodex + nf.modifier + nf.rightSlope;
          if (maxDiff < Math.abs(ang2 - ang)) {
            maxDiff = Math.abs(ang2 - ang);
          }
          nodex += nf.getSpread();
          atts.next();
        }
        if (maxDiff <= spacerAngle) {
          return;
        }
      }

      // enlarge the radii of the children and try again
      boolean resize = false;
      Segment segment = node.getSuccessors();
      while (segment.ok()) {
        Node workNode = segment.node();
        // Radii grow by the factor 1 + compactness on each pass. The loop ends only through the
        // return above.
        double radius = getNodeData(workNode).radius * (1 + slope);
        if (Double.isInfinite(radius)) {
          radius = getNodeDistance();
          resize = true;
        }
        getNodeData(workNode).radius = radius;
        segment.next();
      }

      if (resize) {
        // This changes only the local copy, so the widened tolerance ends with this call.
        spacerAngle += 10;
      }
    }
    while (true);
  }

  /**
   * change the span calculation behavior from the given tree layouter
   *
   * @param node Node
   * @return double
   */
  protected double getAvailableAngle(Node node) {
    if (!hasEdgeAngle(node)) {
      return super.getAvailableAngle(node);
    }
    double spread;
    // A node without in edges uses the leaf span, and all others use the child span.
    if (node.getInDegree() == 0) {
      spread = getLeafSpan();
    }
    else {
      spread = getChildSpan();
    }
    return spread;
  }

  /**
   * has the first out edge of this node an angle?
   *
   * @param node Node
   * @return boolean
   */
  boolean hasEdgeAngle(Node node) {
    if (initialized && node.getOutDegree() != 0) {
      // Only the first out edge is checked, so the node's other out edges are assumed to have
      // angles as well.
      return edgeAngles.get(node.getFirstOutEdge()) != null;
    }
    return false;
  }
}
