package layout.organic2;

import app.core.Edge;
import app.core.Node;
import app.core.Segment;
import java.awt.geom.Rectangle2D;

/**
 * Applies a kind of repelling force each node has against edges.
 * The strength of this force is governed by the <code>spacing</code> factor that can be configured.
 * The default is 50.0.
 */
public class EdgeDistanceForce implements ForceModel {

  private double spacing = 50;
  private boolean limitToRect = false;

  /**
   * Returns whether only edges crossing a square around the node
   * are considered. Default is <code>false</code>.
   */
  public boolean isLimitToRect() {
    return limitToRect;
  }

  /**
   * Sets whether only edges crossing a square around the node
   * are considered. Default is <code>false</code>.
   */
  public void setLimitToRect(boolean limitToRect) {
    this.limitToRect = limitToRect;
  }

  public double getSpacing() {
    return spacing;
  }

  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }


  public Vector2 computeForce(LayoutNode current, LayoutContext context, MutableVector2 buffer) {
    Node node = current.getNode();
    LayoutGraph g = context.getLayoutData();
    Vector2 p = current.getPosition();
    double px = p.getX();
    double py = p.getY();
    double pz = p.getZ();

    // With limitToRect, only edges intersecting this square
    // around the node are considered.
    double d = spacing*5;
    // The square has side 10*spacing and is centered on the node, e.g. 500 by 500 for the default
    // spacing of 50. It is tested in x and y only, so z is ignored.
    Rectangle2D.Double r = new Rectangle2D.Double(px-d, py-d, 2*d, 2*d);

    // Accumulators for the force vector. The result is written with set, so the buffer's previous
    // content is discarded.
    double vix = 0, viy = 0, viz = 0;
    // Apply a repelling force coming from the edges
    for (Segment nc = g.getGraph().nodes(); nc.ok(); nc.next()) {
      Node origin = nc.node();
      // Skip the active node itself and nodes with no outgoing edges
      if (origin == node || origin.firstOutEdge()==null) continue;
      LayoutNode oinfo = g.getNodeInfo(origin);
      Vector2 pb = oinfo.getPosition();
      // pb is the position of the edge source
      double pbx = pb.getX();
      double pby = pb.getY();
      double pbz = pb.getZ();
      // vector from the edge source to the current node
      double v1x = px-pbx;
      double v1y = py-pby;
      double v1z = pz-pbz;
      // Inverse distance from the node to the edge source, with the distance floored at
      // MIN_DISTANCE.
      double d1inv = 1 / Math.max(Math.sqrt(v1x*v1x+v1y*v1y+v1z*v1z), MIN_DISTANCE);
      // Edges are walked from their source nodes only, so each edge is visited once.
      for (Edge e = origin.firstOutEdge(); e!=null; e = e.getNextOut()) {
        // Never consider edges ending at the active node
        if (node == e.getTarget()) continue;
        double k = g.getEdgeInfo(e).getWeight();
        // Hypotenuse of spacing plus node radius and the edge weight
        double d2 = spacing + current.getRadius();
        // Example: spacing 50, radius 10 and weight 80 give sqrt(60*60 + 80*80) = 100.
        d2 = Math.sqrt(d2*d2+k*k);
        Vector2 pc = g.getNodeInfo(e.getTarget()).getPosition();
        double pcx = pc.getX();
        double pcy = pc.getY();
        if (limitToRect && !r.intersectsLine(pbx, pby, pcx, pcy)) continue;
        // edge vector from source to target
        double w2x = pc.getX()-pbx;
        double w2y = pc.getY()-pby;
        double w2z = pc.getZ()-pbz;
        double w2Length = Math.sqrt(w2x*w2x + w2y*w2y + w2z*w2z);
        if (w2Length<MIN_DISTANCE) { // trivial edge
          continue;
        }
        double d2inv = 1 / w2Length;
        // length of the projection of v1 onto the edge direction
        double w1w2 = (v1x*w2x + v1y*w2y+v1z*w2z)*d2inv;
        // Subtracting this multiple of the edge vector removes v1's component along the edge.
        double fa = -w1w2 * d2inv;
        // part of v1 perpendicular to the edge
        double v3x = v1x+fa*w2x;
        double v3y = v1y+fa*w2y;
        double v3z = v1z+fa*w2z;
        double d1_orth_square = v3x*v3x+v3y*v3y+v3z*v3z;
        // The floor applies to the squared distance, so the perpendicular distance is at least
        // about 0.0316.
        if (d1_orth_square<MIN_DISTANCE) {
          // node lies on the line through the edge
          d1_orth_square = MIN_DISTANCE;
        }
        // remaining length along the edge up to its target
        double rest = w2Length - w1w2;
        // Inverse distance from the node to the edge target.
        double d3inv = 1 / Math.sqrt(rest * rest + d1_orth_square);
        // fa is reused here as the coefficient along the edge direction; fb is the coefficient
        // along the perpendicular v3.
        fa = (d3inv-d1inv)*d2inv*d2;
        double fb = (rest*d3inv + w1w2*d1inv)*d2/d1_orth_square;
        vix += fa*w2x+fb*v3x;
        viy += fa*w2y+fb*v3y;
        viz += fa*w2z+fb*v3z;
      }
    }
    buffer.set(vix, viy, viz);
    return buffer;
  }
}
