/*
 * Pulls a node's z coordinate toward 0 with a strength set by the context temperature, writing
 * only the z component of out. create returns either this form or the subclass that also scales
 * the result for movable nodes.
 */
package layout.organic2;

class GravityForce implements ForceModel
{
  private int exponent = 1;
  
  public static GravityForce create(boolean enableSelfScaling)
  {
    return enableSelfScaling ? 
      new ScaledGravityForce() :
      new GravityForce();
  }
  
  public Vector2 computeForce(LayoutNode node,
                                LayoutContext context,
                                MutableVector2 out)
  {
    // Example: z 10 and temperature 0.5 give -5 for exponent 1 and -2.5 for exponent 2; the x and
    // y of out are left as passed.
    out.setZ(-node.getPosition().getZ() *
      MathUtil.power(context.getTemperature(), exponent));
    
    return out;
  }

  public void setExponent(int spatialExponent)
  {
    this.exponent = spatialExponent;
  }

  /**
   * The exponent applied to the temperature.
   */
  public int getExponent()
  {
    return exponent;
  }
  
  public static class ScaledGravityForce extends GravityForce
  {
    private double scale = 1.0;
    
    public double getScale()
    {
      return scale;
    }
    
    public void setScale(double scale)
    {
      this.scale = scale;
    }
    
    public Vector2 computeForce(LayoutNode node,
                                LayoutContext context,
                                MutableVector2 out)
    {
      super.computeForce(node, context, out);
      
      // Nodes that are not movable keep the unscaled result; the whole out vector is scaled, not
      // only z.
      if (node.isMovable())
      {
        out.scaleBy(scale);
      }
      
      return out;
    }
  }
}
