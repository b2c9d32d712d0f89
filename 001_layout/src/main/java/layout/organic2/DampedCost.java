/*
 * Turns how far a node's angle has turned since the previous call into a small cost added to the
 * node's energy. Each call to computeDirectedCost advances that node's AngleHistory with the unit
 * vector of its current angle. The history's cosine is therefore the cosine of the angle turned
 * since the last call. Whether that cosine kept or flipped sign against the previous call's cosine
 * picks one of four gains. computeCost clamps energy plus the result into [0, 1]. Every call
 * advances the history, so calling it twice for one node in a step counts two turns.
 */
package layout.organic2;

import java.util.HashMap;
import java.util.Map;

/**
 * Cost derived from the cosine between a node's successive angle vectors;
 * the gain applied depends on whether the sign of that cosine changed.
 */
class DampedCost implements Cost
{
  /**
   * Default gains make same-sign steps weigh four times as much as cross-sign ones, equally for
   * positive and negative cosines.
   */
  private static final double defaultCrossPositiveGain = 0.01;
  private static final double defaultSamePositiveGain = 0.04;
  private static final double defaultCrossNegativeGain = 0.01;
  private static final double defaultSameNegativeGain = 0.04;
  /**
   * Lower and upper bounds for computeCost's clamp.
   */
  public static final double unitValue = 1.0;
  public static final double zeroValue = 0.0;
  double sameSignPositiveGain;
  double crossSignPositiveGain;
  double sameSignNegativeGain;
  double crossSignNegativeGain;
  /**
   * One AngleHistory per node, keyed by the node itself.
   */
  private Map histories = new HashMap();

  DampedCost()
  {
    this(DampedCost.defaultCrossPositiveGain, DampedCost.defaultSamePositiveGain, DampedCost.defaultCrossNegativeGain, DampedCost.defaultSameNegativeGain);
  }

  /**
   * Parameters come cross-sign before same-sign and positive before negative, which is not the
   * field order; the default constructor passes them in this order.
   */
  DampedCost(double crossSignPositiveGain, double sameSignPositiveGain, double crossSignNegativeGain, double sameSignNegativeGain)
  {
    this.crossSignNegativeGain = crossSignNegativeGain;
    this.sameSignPositiveGain = sameSignPositiveGain;
    this.crossSignPositiveGain = crossSignPositiveGain;
    this.sameSignNegativeGain = sameSignNegativeGain;
  }

  public double computeCost(LayoutNode node, LayoutContext context)
  {
    // Nodes with mass exactly 1.0 cost nothing, and their history is not advanced.
    if (node.getMass() == 1.0)
    {
      return 0;
    }
 
    double cv = computeDirectedCost(node);
    
    // Example: energy 0.99 plus a directed cost of 0.024 gives 1.014, clamped to 1.0; a negative
    // sum clamps to 0.
    return Math.max(zeroValue, Math.min(node.getEnergy() + cv, unitValue));
  }

  double computeDirectedCost(LayoutNode node)
  {
    AngleHistory history = historyFor(node);
    
    history.advance(new Point3F(Math.cos(node.getAngle()), Math.sin(node.getAngle()), 0));
   
    double cv = history.getCosine();
    double ov = history.getLastCosine();
    
    // A zero cosine on either side counts as same sign. With the defaults, last 0.8 and now 0.6
    // give 0.04 * 0.6 = 0.024, while last 0.5 and now -0.5 give 0.01 * -0.5 = -0.005.
    if ((ov * cv) >= 0.0)
    {
      // angle not changing (zag but no zig)
      if (cv > 0)
      {
        return sameSignPositiveGain * cv;
      }
      else
      {
        return sameSignNegativeGain * cv;
      }
    }
    else
    {
      // direction changing (zig + zag)
      if (cv > 0)
      {
        return this.crossSignPositiveGain * cv;
      }
      else
      {
        return this.crossSignNegativeGain * cv;
      }
    }
  }

  /**
   * Creates and stores a history the first time a node is seen, so it persists across calls for
   * the life of this cost.
   */
  AngleHistory historyFor(LayoutNode node)
  {
    AngleHistory history = (AngleHistory) histories.get(node);
    
    if (history == null)
    {
      history = new AngleHistory();
      histories.put(node, history);
    }
    
    return history;
  }
  
  static class AngleHistory
  {
    private MutableVector2 current = new Point3F();
    private MutableVector2 previous = new Point3F();
    private double cosine = 0, previousCosine = 0;
    
    public double getPreviousCosine()
    {
      return previousCosine;
    }
    
    public Vector2 getPrevious()
    {
      return previous;
    }
    
    /**
     * Copies component by component, so previous and current stay separate objects; getPrevious
     * and getCurrent return these live vectors, which change on the next advance.
     */
    public void advance(Vector2 next)
    {
      previous.setX(current.getX());
      previous.setY(current.getY());
      previous.setZ(current.getZ());
      
      current.setX(next.getX());
      current.setY(next.getY());
      current.setZ(next.getZ());
      
      computeCosine();
    }
    
    private void computeCosine()
    {
      // Shifting first keeps getLastCosine one advance behind getCosine.
      previousCosine = cosine;

      double len1 = current.length();
      double len2 = previous.length();
      
      // A zero-length vector gives cosine 0 instead of a division by zero.
      if (len1 == 0.0 || len2 == 0.0)
      {
        cosine = 0;
      }
      else
      {
        cosine = (current.getX() * previous.getX()
                  + current.getY() * previous.getY()
                  + current.getZ() * previous.getZ()
        ) /
             (len1 * len2);
      }
    }
    
    public Vector2 getCurrent()
    {
      return current;
    }
    
    public double getCosine()
    {
      return cosine;
    }
    
    public double getLastCosine()
    {
      return previousCosine;
    }
  }
}
