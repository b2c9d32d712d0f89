package layout.organic2;

import app.core.EdgeCursor;

/**
 * Apply a force towards each neighbour, scaled by the distance relative
 * to the offset of the connecting edge.
 */
class InverseDistanceForce implements ForceModel
{
  private int exponent = 1;

  public int getExponent()
  {
    return exponent;
  }

  public void setExponent(int exponent)
  {
    this.exponent = exponent;
  }

  /**
   * One term is summed per incident edge; out is reset first.
   */
  public Vector2 computeForce(LayoutNode node, LayoutContext context, MutableVector2 out)
  {
    app.core.Node seed = node.getNode();
    app.core.Node opp;
    app.core.Edge inc;
    EdgeCursor nodes;
    Vector2 tpos = node.getPosition();
    Vector2 ppos;
    double dx, dy, dz, dist, temp;
    LayoutNode prop;

    out.reset();

    for (nodes = seed.edgeCursor(); nodes.valid(); nodes.next())
    {
      inc = nodes.currentNode();
      opp = inc.getOpposite(seed);

      if (opp == seed)
      { // we ignore self-loops:
        continue;
      }
      
      LayoutGraph lg =  context.getLayoutData();
      prop = lg.getNodeInfo(opp);
      temp = lg.getEdgeInfo(inc).getOffset();

      ppos = prop.getPosition();

      dx = ppos.getX() - tpos.getX();
      dy = ppos.getY() - tpos.getY();
      dz = ppos.getZ() - tpos.getZ();

      dist = Math.sqrt((dx * dx + dy * dy + dz * dz));

      if (dist < 0.001)
      {
        // too close to determine a direction:
        continue;
      }

      if (temp == 0)
      {
        // getting paranoid -- can get nan or infinity without this check:
        temp = 0.001;
      }

      // force modulates with distance from neighbour:
      switch (exponent)
      {
        // Every case gives a term of length (distance / offset)^exponent towards the neighbour;
        // distance 30, offset 10 and exponent 2 give 9.
        case 1:
          dist = 1.0 / temp;
          break;

        case 2:
          dist = dist / (temp * temp);
          break;

        default:
          dist = MathUtil.power(dist / temp, exponent) / dist;
          break;
      }

      out.translate(dist * dx, dist * dy, dist * dz);
    }
    
    return out;
  }
}
