/*
 * Keeps nodes inside a rectangle by returning a push back once a node passes the inner rectangle,
 * which is the bounds shrunk by margin on every side. Past one side the push grows by 1 for each
 * margin of overshoot. Past a corner, computePushVector works in a mirrored frame where the
 * outside is positive on both axes, and the caller flips the result back. Each setter that moves
 * x, y, width or height recomputes the cached centre, which computeForce and alignToCenter both
 * read.
 */
package layout.organic2;

import app.core.Segment;

public class RectangleForce implements ForceModel, GroupingStepHandler
{
  private double ratio = 0.5;
  private double margin = 50;
  private double width, height;
  private double x, y;
  /**
   * These initialisers see zero fields, so the centre starts at (0, 0) until a bounds setter runs.
   */
  private double centerX = x + (width / 2.0);
  private double centerY = y + (height / 2.0);
  
  public void setBounds(double x, double y, double width, double height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    
    this.centerX = this.x + (this.width / 2.0);
    this.centerY = this.y + (this.height / 2.0);
  }
  
  /**
   * @return Returns the margin.
   */
  public double getMargin()
  {
    return margin;
  }
  
  /**
   * @param margin The margin to set.
   */
  public void setMargin(double margin)
  {
    this.margin = margin;
  }
  
  public double getRatio()
  {
    return ratio;
  }
  
  /**
   * ratio times margin is the corner radius rk in computePushVector; the default 0.5 gives 25 with
   * margin 50.
   */
  public void setRatio(double kick)
  {
    this.ratio = kick;
  }
  
  public double getHeight()
  {
    return height;
  }

  public void setHeight(double height)
  {
    this.height = height;
    this.centerY = y + height / 2.0;
  }

  public double getWidth()
  {
    return width;
  }

  public void setWidth(double width)
  {
    this.width = width;
    this.centerX = x + width / 2.0;
  }

  public double getX()
  {
    return x;
  }

  public void setX(double x)
  {
    this.x = x;
    this.centerX = x + width / 2.0;
  }

  public double getY()
  {
    return y;
  }

  public void setY(double y)
  {
    this.y = y;
    this.centerY = y + height / 2.0;
  }

  public RectangleForce()
  {}
  
  public RectangleForce(double x, double y, double width, double height, double margin)
  {
    setBounds(x, y, width, height);
    this.margin = margin;
  }
  
  public Vector2 computeForce(LayoutNode node, LayoutContext context, MutableVector2 out)
  {
    // Empty or unset bounds, as after the no-argument constructor, give no force and leave out
    // unchanged.
    if (width <= 0 || height <= 0)
    {
      // no force:
      return out;
    }

    Vector2 npost = node.getPosition();
    // These half-extents equal the requested half-sizes when ForceController passes bounds widened
    // by the margin. tdx and tdy are positive when the node's coordinate is less than the
    // centre's.
    double limitLeftX = (width - 2.0 * margin) / 2.0;
    double limitRightY = (height - 2.0 * margin) / 2.0;
    double tdx = centerX - npost.getX();
    double tdy = centerY - npost.getY();
    
    // Corners are checked first: each case passes the overshoot past the corner, made positive,
    // and then flips signs back for its quadrant.
    if (-tdx > limitLeftX && -tdy > limitRightY)
    {
      // node is above-right:
      computePushVector(
        npost.getX() - (centerX + limitLeftX),
        npost.getY() - (centerY + limitRightY),
        out);
      
      return out;
    }
    else if (tdx > limitLeftX && -tdy > limitRightY)
    {
      // node is above-left:
      computePushVector(
        -npost.getX() + (centerX - limitLeftX),
        npost.getY() - (centerY + limitRightY),
        out);
      
      out.setX(-out.getX());
      
      return out;
    }
    else if (tdx > limitLeftX && tdy > limitRightY)
    {
      // node is below-left:
      computePushVector(
        -npost.getX() + (centerX - limitLeftX),
        -npost.getY() + (centerY - limitRightY),
        out);

      out.setX(-out.getX());
      out.setY(-out.getY());
      
      return out;
    }
    else if (-tdx > limitLeftX && tdy > limitRightY)
    {
      // node is below-right:
      computePushVector(
        npost.getX() - (centerX + limitLeftX),
        -npost.getY() + (centerY - limitRightY),
        out);

      out.setY(-out.getY());
      
      return out;
    }
    
    // From here only one axis can overshoot. An x overshoot returns before y is written, so out's
    // y is left as passed. Example: half-extent 200 and margin 50 with a node 260 right of centre
    // give (-260 + 200) / 50 = -1.2.
    if (tdx > 0
    &&  tdx > limitLeftX)
    {
      out.setX((tdx - limitLeftX) / margin);
      return out;
    }
    else if (tdx <= 0
    &&       -tdx > limitLeftX)
    {
      out.setX((tdx + limitLeftX) / margin);
      return out;
    }
    else
    {
      out.setX(0.0);
    }
    
    if (tdy > 0
    &&  tdy > limitRightY)
    {
      out.setY((tdy - limitRightY) / margin);
    }
    else if (tdy <= 0
    &&       -tdy > limitRightY)
    {
      out.setY((tdy + limitRightY) / margin);
    }
    else
    {
      out.setY(0.0);
    }
    
    return out;
  }


  /**
   * Compute the correction for a point (x, y) given relative to a corner
   * of the inner rectangle and write it into out.
   */
  private void computePushVector(double x, double y, MutableVector2 out)
  {
    double dx = 0;
    double dy = 0;
    // rk sets the width of the band around the diagonal that is treated as a true corner.
    double rk = margin * ratio;
    
    // Example with margin 50 and ratio 0.5 (rk 25): x 40 and y 10 satisfy 40 - 25 >= 10, so only x
    // is pulled, giving dx -0.8.
    if (x - rk >= y)
    {
      // pull x back towards 0:
      dx = -x / margin;
    }
    else if (y - rk >= x)
    {
      // pull y back towards 0:
      dy = -y / margin;
    }
    else if (x < rk && y < rk
    && Math.sqrt(x * x + y * y) <= rk)
    {
      // Within rk of the corner, both axes are pulled linearly.
      dx = -x / margin;
      dy = -y / margin;
    }
    else
    {
      // point on the diagonal x = y used for the corner correction:
      double r0 = margin;
      double c = (x + y) / 2.0 -
        Math.sqrt(rk * rk - (x - y) * (x - y) / 2.0) *
        0.7071067811865476;
      double a = (c + rk) / (r0 * rk);
      
      // The pull runs from (x, y) toward (c, c) with strength (c + rk) / (margin * rk).
      dx = a * (c - x);
      dy = a * (c - y);
    }
    
    out.setX(dx);
    out.setY(dy);
  }

  public void handleStep(LayoutContext context, ForceLayoutModel fl) { alignToCenter(context, fl); }

  // chain:
  public void alignToCenter(LayoutContext context, ForceLayoutModel fl)
  {
    // The min values are read once before any record moves, and every record shifts by the same
    // offset, so the point at the model's (minX, minY) lands on the centre.
    double dx = centerX - fl.getMinX();
    double dy = centerY - fl.getMinY();

    Segment s = fl.getGraph().nodes();
    while (s.valid())
    {
      ForceLayoutModel.NodeRecord record = fl.getNodeInfo2(s.getHead());

      record.setX(record.getX() + dx);
      record.setY(record.getY() + dy);
      s.next();
    }
  }
}
