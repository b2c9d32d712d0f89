package layout.organic2;

import app.core.Node;
import app.core.Segment;

/**
 * Computes repelling forces between nodes based on their distance.
 */
class PowerForceModel implements ForceModel {
  private int exponent = 2;

  public int getExponent() {
    return exponent;
  }

  public void setExponent(int exponent) {
    this.exponent = exponent;
  }


  /**
   * Adds to the buffer with translate and never clears it, so the caller's previous content is
   * kept.
   */
  public Vector2 computeForce(LayoutNode info, LayoutContext context, MutableVector2 buffer) {
    Node node = info.getNode();
    Vector2 p = info.getPosition();

    LayoutGraph g = context.getLayoutData();
    double radius = info.getRadius();

    // Each node moves away from all other nodes
    for (Segment nc = g.getGraph().nodes(); nc.ok(); nc.next()) {
      Node s = nc.node();
      // Shouldn't add a force that handles itself
      if (s == node) continue;
      LayoutNode sinfo = g.getNodeInfo(s);
      // Fixed nodes exert no repelling force on this node.
      if (sinfo.isFixed()) continue;

      Vector2 sp = sinfo.getPosition();
      double dx = p.getX() - sp.getX();
      double dy = p.getY() - sp.getY();
      double dz = p.getZ() - sp.getZ();
      double distanceSquared = dx*dx+dy*dy+dz*dz;
      double distance = Math.sqrt(distanceSquared);
      // Ignore nodes at the same position
      if (distance == 0) continue;
      // Sum of both radii.
      double rsecond = radius + sinfo.getRadius();
      // Distance between the node borders, at least MIN_DISTANCE
      double dist = Math.max(distance - rsecond, MIN_DISTANCE);
      double df = context.getNodeSpacing();
      double coeff;

      // Since dx/distance is a unit direction, the force magnitude is (spacing/dist)^exponent.
      // Example: spacing 50, gap 25, exponent 2 gives 4. The cases 1 and 2 avoid the pow call.
      switch (exponent) {
      case 2:
        coeff = df*df/(dist*dist*distance);
        break;
      case 1:
        coeff = (df)/(dist*distance);
        break;
      default:
        coeff = MathUtil.power(df/dist, exponent)/distance;
      }

      double cdx = coeff*dx;
      double cdy = coeff*dy;
      double cdz = coeff*dz;
      buffer.translate(cdx, cdy, cdz);
    }
    return buffer;
  }

}
