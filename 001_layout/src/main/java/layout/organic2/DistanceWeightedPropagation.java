/*
 * Walks outward from a node up to maxDepth hops, like DecayPropagation. Along the way it records
 * for each reached node the sum of edge weights on the path that first found it. Each reached node
 * adds a vector along the line between their centres. Its length is the rim gap divided by that
 * path weight, raised to exponent and cut by decay for each hop beyond the first.
 */
package layout.organic2;

import app.core.EdgePath;
import app.core.Segment;

/**
 * Propagate force across tree that decays exponentially with each level.
 * The edge weights along the path are summed into the distance to each
 * node.
 */
class DistanceWeightedPropagation implements ForceModel
{
  private double decay = 0.5;
  private int exponent = 1;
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
  
  public DistanceWeightedPropagation()
  {}

  public Vector2 computeForce(LayoutNode node, LayoutContext context, MutableVector2 out)
  {
    LayoutGraph graph = context.getLayoutData();
    boolean[] seen =  new boolean[graph.getNodeCount()];
    int[] depths =  new int[graph.getNodeCount()];
    // The seed keeps 0; every other entry is filled when the node is discovered.
    double[] wieghtedDist =  new double[graph.getNodeCount()];
    Vector2 npos =  node.getPosition();
    app.core.Node seed =  node.getNode();
    app.core.Node next = seed;
    app.core.Node adj;
    double dist;
    double temp;
    double wd;
    EdgePath path = new EdgePath();
    int ndex, pdex;
    MutableVector2 dvect = new Point3F();
    Vector2 tpos;
    LayoutNode tpnode;
    Segment s;
    int level;
    
    out.reset();
    seen[seed.getIndex()] = true;
    depths[seed.getIndex()] = 0;
    
    while (next != null)
    {
      ndex = next.getIndex();
      level = depths[ndex];
      
      if (level != 0) // skip seed
      {
        tpnode = graph.getNodeInfo(next);
        tpos = tpnode.getPosition();
        
        tpos.subtractInto(npos, dvect);
        
        dist = npos.distance(tpos);
        
        // distance cut-off:
        wd = Math.max(dist -
          (node.getRadius() +
            graph.getNodeInfo(next).getRadius()),
            0.001);
            
        // distance weighting applied:
        temp = wieghtedDist[next.getIndex()];
        // dvect becomes a unit vector only when the centres are more than 0.001 apart; otherwise
        // the raw difference is kept.
        if (dist > 0.001)
        {
          dvect.scaleBy(1.0 / dist);
        }
        // force modulates with distance:
        
        switch (exponent)
        {
          // Magnitude is (gap / path weight)^exponent, so it grows as the gap widens. Example: gap
          // 30 over path weight 3 gives 10 for exponent 1 and 100 for exponent 2.
          case 1:
            dist = wd / temp;
            break;

          case 2:
            dist = (wd * wd) / (temp * temp);
            break;

          default:
            dist = MathUtil.power(wd / temp, exponent);
        }
        
        // factor decays with level:
        dist *= MathUtil.power(decay, level - 1);
        
        // The decay^(level-1) factor has already been applied: with decay 0.5, the value 10 at
        // level 2 became 5.
        dvect.scaleBy(dist);
        out.add(dvect);
      }
      
      if (level < maxDepth)
      {
        for (s = next.neighbors(); s.valid(); s.next())
        {
          adj = s.getHead();
          pdex = adj.getIndex();

          if (!seen[pdex])
          {
            seen[pdex] = true;
            // Depth and weighted distance are set once, at discovery. The weighted distance is the
            // discoverer's plus the connecting edge weight floored at 0.001, so it is never zero
            // for a reached node. It reflects the first path found, not necessarily the lightest.
            depths[pdex] = level + 1;

            // update distances
            wieghtedDist[pdex] = wieghtedDist[ndex] +
              Math.max(graph.getEdgeInfo(
                next.getEdgeTo(adj))
                .getWeight(), 0.001);
              
            path.push(adj);
          }
        }
      }
      
      if (path.isEmpty())
      {
        break;
      }
      
      // Resets next after the neighbour loop moved it.
      next = path.pop();
    }
    
    return out;
  }

}
