package layout.organic2;

public class RadialMover implements ForceModel
{
  private double distance = 0.0;
  private double limit = 0.0;
  private double scale = 0.0;
  private Vector2 position = new Point3F();
  
  public RadialMover()
  {}
  
  public RadialMover(Vector2 position, double distance, double limit, double scale)
  {
    this.distance = distance;
    this.limit = limit;
    this.scale = scale;
    this.position = position;
  }
  
  /**
   * @return Returns the distance.
   */
  public double getDistance()
  {
    return distance;
  }

  /**
   * @param distance The distance to set.
   */
  public void setDistance(double distance)
  {
    this.distance = distance;
  }

  /**
   * @return Returns the limit.
   */
  public double getLimit()
  {
    return limit;
  }

  /**
   * @param limit The limit to set.
   */
  public void setLimit(double limit)
  {
    this.limit = limit;
  }
  
  /**
   * @return Returns the scale.
   */
  public double getScale()
  {
    return scale;
  }
  
  /**
   * @param scale The scale to set.
   */
  public void setScale(double scale)
  {
    this.scale = scale;
  }
  
  /**
   * @return Returns the position.
   */
  public Vector2 getPosition()
  {
    return position;
  }
  
  /**
   * @param position The position to set.
   */
  public void setPosition(Vector2 position)
  {
    this.position = position;
  }
  
  public Vector2 computeForce(LayoutNode node, LayoutContext context, MutableVector2 out)
  {
    Vector2 ppos = node.getPosition();
    // The y offset is divided by scale/limit, so an ellipse with half-axes limit and scale is
    // measured as a circle of radius limit.
    double sp = scale / limit;
    double dx = position.getX() - ppos.getX();
    double dy = (position.getY() - ppos.getY()) / sp;
    double clen = Math.sqrt(dx * dx + dy * dy);
    double march = limit - distance;
    
    // There is no force inside radius limit − distance, or when that radius or distance is not
    // positive; out is then returned as passed in.
    if (distance <= 0 || march <= 0 || clen < march)
    {
      // no force:
      return out;
    }

    // For example, with limit 200 and distance 50, a node 180 away to the side gets (180 − 150) /
    // 50 = 0.6 towards position.
    double mult = (clen - march) / distance;
    double fx = (dx / clen) * mult;
    double fy = ((dy / clen) * mult) * sp;
    
    out.setX(fx);
    out.setY(fy);
    out.setZ(0.0);
    
    return out;
  }

}
