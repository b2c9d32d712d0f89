/*
 * Combines an ordered list of ForceEffect objects into one force and defines the effect types it
 * can hold. computeForce gives each effect a freshly reset scratch vector and adds what it returns
 * onto out. Effects therefore never see each other's results, and out keeps whatever the caller
 * already put in it. Every effect carries a forward flag. In backward mode distances are measured
 * from the node's rim instead of its centre and the output direction is flipped.
 */
package layout.organic2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForceSet implements ForceModel
{
  /**
   * Effects are summed in the order they were added; the same effect may be added more than once.
   */
  private List effects = new ArrayList();
  
  public void addEffect(ForceEffect effect)
  {
    this.effects.add(effect);
  }
  
  public void removeEffect(ForceEffect effect)
  {
    // Only the first matching entry, found by equals, is removed; an absent effect is ignored.
    int index = effects.indexOf(effect);
    
    if (index < 0)
    {
      return;
    }
    
    effects.remove(index);
  }
  
  public void clearEffects()
  {
    effects.clear();
  }
  
  public List getEffects()
  {
    // A read-only view that reflects later changes to the list.
    return Collections.unmodifiableList(effects);
  }
  
  public Vector2 computeForce(LayoutNode node, LayoutContext context, MutableVector2 out)
  {
    MutableVector2 force = new Point3F();
    ForceEffect effect;
    
    for (int i = 0; i < effects.size(); i++)
    {
      effect = (ForceEffect) effects.get(i);
      // Effects return the scratch vector untouched when they exert no force, so without this
      // reset the previous effect's value would be added again.
      force.reset();  
      out.add(effect.computeForce(node, context, force));
    }
    
    return out;
  }

  static public abstract class ForceEffect implements ForceModel
  {
    /**
     * Subclasses read this field directly in computeForce.
     */
    protected boolean forward = true;
    
    protected ForceEffect()
    {}
    
    protected ForceEffect(boolean isForward)
    {
      this.forward = isForward; 
    }

    void makeForward()
    {
      this.forward = true;
    }
    
    void makeBackward()
    {
      this.forward = false;
    }
    
    boolean isForward()
    {
      return forward;
    }
    
    boolean isBackward()
    {
      return !forward;
    }
  }
  
  static public abstract class RangedForce extends ForceEffect
  {
    protected Vector2 center;
    protected double range;
    private static final int defaultRange = 150;
    
    protected RangedForce()
    {
      // Uses a new Point3F as centre and a range of 150.
      this(new Point3F(), defaultRange);
    }
    
    protected RangedForce(Vector2 center, double range)
    {
      this(center, range, true);
    }
  
    protected RangedForce(Vector2 center, double range, boolean isForward)
    {
      super(isForward);
      this.center = center;
      this.range = range;
    }
  
    /**
     * Leaves center null and range 0, so setCenter and setRange must be called before
     * computeForce, which reads center.
     */
    protected RangedForce(boolean isForward)
    {
      super(isForward);
    }
    
    public Vector2 getCenter()
    {
      return center;
    }
  
    public void setCenter(Vector2 center)
    {
      this.center = center;
    }
  
    public double getRange()
    {
      return range;
    }
  
    public void setRange(double range)
    {
      this.range = range;
    }
  }
  
  static public class GaussianAttraction extends RangedForce
  {
    public GaussianAttraction()
    {
      super();
    }
  
    public GaussianAttraction(Vector2 center, double range)
    {
      super(center, range);
    }
  
    public GaussianAttraction(Vector2 center, double range, boolean isForward)
    {
      super(center, range, isForward);
    }
  
    public GaussianAttraction(boolean isForward)
    {
      super(isForward);
    }
  
    public Vector2 computeForce(LayoutNode node, LayoutContext context, MutableVector2 out)
    {
      Vector2 np = node.getPosition();
      double dx = center.getX() - np.getX();
      double dy = center.getY() - np.getY();
      double d2 = dx * dx + dy * dy;
      double d;
      double r;
      double e;
      double x = 0;
      double y = 0;
      
      if (forward)
      {
        d = Math.sqrt(d2);
      }
      else
      {
        d = Math.sqrt(d2) - node.getRadius();
      }
      
      // The floor keeps the division below defined for a node sitting on the centre, or
      // overlapping it in backward mode.
      d = Math.max(d, 0.001);
      
      if (d > range || d < 0.001)
      {
        return out;
      }
      
      // r uses the squared centre distance even in backward mode. In forward mode r stays at most
      // 0.25, where e = r·exp(-r) rises with distance. Example: range 100 at distance 50 gives r
      // 0.0625 and e about 0.059; at distance 100, r is 0.25 and e about 0.195.
      r = d2 / (4.0 * range * range);
      e = Math.exp(-r) * r;
      // dx / d and dy / d point from the node toward center; backward mode negates them below.
      x = dx / d * e;
      y = dy / d * e;
      
      out.setX(forward ? x : -x);
      out.setY(forward ? y : -y);
      out.setZ(0);
      
      return out;
    }
  }
  
  static public class LinearRepulsion extends RangedForce
  {
    public LinearRepulsion()
    {
      super();
    }
    
    public LinearRepulsion(Vector2 center, double range)
    {
      super(center, range);
    }
    
    public LinearRepulsion(boolean isForward)
    {
      super(isForward);
    }
    
    public LinearRepulsion(Vector2 center, double range, boolean isForward)
    {
      super(center, range, isForward);
    }
  
    public Vector2 computeForce(LayoutNode node, LayoutContext context, MutableVector2 out)
    {
      Vector2 np = node.getPosition();
      double dx = center.getX() - np.getX();
      double dy = center.getY() - np.getY();
      double d;
      double r;
      double x = 0;
      double y = 0;
      
      d = forward ?
        Math.sqrt(dx * dx + dy * dy) :
        Math.sqrt(dx * dx + dy * dy) - node.getRadius();
        
      d = Math.max(d, 0.001);
      
      if (d > range || d < 0.001)
      {
        return out;
      }
      
      // Linear falloff from 1 at the centre to 0 at range. Example: range 150 at distance 75 gives
      // half of the unit vector toward center in forward mode.
      r = 1 - (d / range);
      x = dx / d * r;
      y = dy / d * r;
      
      out.setX(forward ? x : -x);
      out.setY(forward ? y : -y);
      out.setZ(0);
      
      return out;
    }
  }
  
  static public class SegmentForce extends ForceEffect
  {
    protected Vector2 start, end;
    protected double length;
    protected double deltaX;
    protected double deltaY;
    protected double unitX;
    protected double unitY;
    protected double maxDistance;
    
    public void setSegment(Vector2 segmentStart, Vector2 segmentEnd)
    {
      // start and end must differ, or length is zero and the normal divides by zero. The deltas
      // are recomputed only here, so later changes to the held vectors are not reflected.
      this.start = segmentStart;
      this.end = segmentEnd;  
      
      deltaX = end.getX() - start.getX();
      deltaY = end.getY() - start.getY();
      length = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
      
      // (unitX, unitY) is the segment direction turned a quarter turn, of unit length.
      unitX = deltaY / length;
      unitY = -deltaX / length;
    }
    
    public double getMaxDistance()
    {
      return maxDistance;
    }
    
    public void setMaxDistance(double maxDistance)
    {
      this.maxDistance = maxDistance;
    }
    
    public SegmentForce(Vector2 start, Vector2 end, double maxDistance)
    {
      this(start, end, maxDistance, true);
    }
  
    protected SegmentForce(Vector2 start, Vector2 end, double maxDistance, boolean isForward)
    {
      super(isForward);
      this.setSegment(start, end);
      this.maxDistance = maxDistance;
    }
  
    public Vector2 computeForce(LayoutNode node, LayoutContext context, MutableVector2 out)
    {
      Vector2 np = node.getPosition();
      double dx = np.getX() - start.getX();
      double dy = np.getY() - start.getY();
      // Signed distance from the segment's line, positive on the side the normal points to; nodes
      // on the other side or on the line get no force.
      double d = (dx * deltaY - dy * deltaX) / length;
      double distanceUnit;
        
      if (!forward)
      {
        d -= node.getRadius();
      }
      
      if (d > maxDistance || d <= 0.001)
      {
        return out;
      }
      
      dx = np.getX() - end.getX();
      dy = np.getY() - end.getY();
      // This is minus the node's projection along the segment measured from end, so a negative
      // value means the node lies beyond end.
      distanceUnit = (dx * unitY - dy * unitX);
      
      if (distanceUnit < 0)
      {
        return out;
      }
      
      dx = np.getX() - start.getX();
      dy = np.getY() - start.getY();
      // The same measure from start, where a positive value means the node lies before start; only
      // nodes alongside the segment pass both checks.
      distanceUnit = (dx * unitY - dy * unitX);
      
      if (distanceUnit > 0)
      {
        return out;
      }
      
      // Magnitude is 1 - d / maxDistance, e.g. 0.75 at d 25 with maxDistance 100. Forward output
      // points against the normal, toward the line; backward output points away from it.
      distanceUnit = 1 - (d / maxDistance);
      dx = unitX * distanceUnit;
      dy = unitY * distanceUnit;
      
      out.setX(forward ? -dx : dx);
      out.setY(forward ? -dy : dy);
      out.setZ(0);
      
      return out;
    }
  }
}
