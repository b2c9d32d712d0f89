/*
 * Builds a node's force from the other nodes within maxDepth hops of it. It walks outward by
 * pushing newly found neighbours onto an EdgePath and popping them until it is empty. Each reached
 * node contributes along the line between the two positions. That contribution grows as the gap
 * between their rims shrinks relative to the context's node spacing, and it is cut by the decay
 * factor for each hop beyond the first.
 */
package layout.organic2;

import app.core.EdgePath;
import app.core.Segment;

/**
 * Propagate force across tree that decays exponentially with each level.
 */
class DecayPropagation implements ForceModel
{
  private double decay = 0.5;
  private int exponent = 2;
  /**
   * The default of 1 reaches only direct neighbours.
   */
  private int maxDepth = 1;
  
  public int getMaxDepth()
  {
    return maxDepth;
  }
  
  public void setMaxDepth(int maxDepth)
  {
    this.maxDepth = maxDepth;
  }
  
  public int getExponent()
  {
    return exponent;
  }
  
  public void setExponent(int exponent)
  {
    this.exponent = exponent;
  }
  
  public double getDecay()
  {
    return decay;
  }
  
  public void setDecay(double decay)
  {
    this.decay = decay;
  }
  
  public DecayPropagation()
  {}

  public Vector2 computeForce(LayoutNode node, LayoutContext context, MutableVector2 out)
  {
    LayoutGraph graph = context.getLayoutData();
    // Both arrays are indexed by each node's getIndex, so every index must be below getNodeCount.
    boolean[] seen =  new boolean[graph.getNodeCount()];
    int[] depths =  new int[graph.getNodeCount()];
    Vector2 npos =  node.getPosition();
    app.core.Node seed =  node.getNode();
    app.core.Node next = seed;
    double dist;
    double temp;
    EdgePath path = new EdgePath();
    int ndex, pdex;
    MutableVector2 dvect = new Point3F();
    Vector2 tpos;
    Segment s;
    int level;
    
    // Discards what the caller left in out; the result replaces it rather than adding to it.
    out.reset();
    seen[seed.getIndex()] = true;
    depths[seed.getIndex()] = 0;
    
    while (next != null)
    {
      ndex = next.getIndex();
      level = depths[ndex];
      
      if (level != 0) // skip seed
      {
        tpos = graph.getNodeInfo(next).getPosition();
        
        npos.subtractInto(tpos, dvect);
        
        // The gap between the two rims, floored at 0.001 so overlapping nodes neither go negative
        // nor divide by zero.
        dist = Math.max(
          npos.distance(tpos) -
          (node.getRadius() +
            graph.getNodeInfo(next).getRadius()),
            0.001);
        temp = context.getNodeSpacing();
        dvect.scaleBy(1.0 / dist);
        
        // force modulates with distance:
        // scale relative to spacing:
        
        switch (exponent)
        {
          // Magnitude is (spacing / gap)^exponent: spacing 40 and gap 20 give 2 for exponent 1 and
          // 4 for exponent 2.
          case 1:
            dist = temp / dist;
            break;
            
          case 2:
            dist = (temp * temp) / (dist * dist);
            break;
            
          default:
            dist = MathUtil.power(temp / dist, exponent);
        }
        
        // factor decays with level:
        dist *= MathUtil.power(decay, level - 1);
        
        // After the decay^(level-1) factor: with decay 0.5, the value 4 stays 4 at level 1 and
        // becomes 2 at level 2.
        dvect.scaleBy(dist);
        out.add(dvect);
      }
      
      if (level < maxDepth)
      {
        for (s = next.neighbors(); s.valid(); s.next())
        {
          next = s.getHead();
          pdex = next.getIndex();

          if (!seen[pdex])
          {
            // Marking at discovery queues each node once and fixes the first depth given to it.
            seen[pdex] = true;
            depths[pdex] = level + 1;
            path.push(next);
          }
        }
      }
      
      if (path.isEmpty())
      {
        break;
      }
      
      // The neighbour loop overwrote next; popping sets it to the next pending node.
      next = path.pop();
    }
    
    return out;
  }

  
}
