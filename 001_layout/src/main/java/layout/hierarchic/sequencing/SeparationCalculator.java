package layout.hierarchic.sequencing;

import app.core.Node;
import app.labellayout.LayoutGraph;

/**
 * Spacing step by kind of neighbour: two nodes keep the default separation, two edge helper nodes
 * the minimum separation, and a node next to an edge helper node the mixed separation. The
 * border of a layer needs none.
 */
class SeparationCalculator implements LayoutStepper
{
  private double minimumSeparation = 10;
  private double defaultSeparation = 30;
  private double mixedSeparation = 15;

  public void setMinimumSeparation( double separation )
  {
    this.minimumSeparation = separation;
  }

  public void setDefaultSeparation( double separation )
  {
    this.defaultSeparation = separation;
  }

  public void setMixedSeparation( double separation )
  {
    this.mixedSeparation = separation;
  }

  public void applyStart( LayoutGraph graph, EntrySet entries, LayoutDataProvider provider )
  {
  }

  public void applyEnd( LayoutGraph graph, EntrySet entries, LayoutDataProvider provider )
  {
  }

  public double measureSpan( LayoutGraph graph, Group group, LayoutDataProvider provider, Node left, Node right )
  {
    if( left == null || right == null )
    {
      return 0;
    }
    // mode 0 is a node of the graph; the other modes stand for edges or borders
    boolean leftNode = provider.getEdgeStyle( left ).getMode() == 0;
    boolean rightNode = provider.getEdgeStyle( right ).getMode() == 0;
    if( leftNode && rightNode )
    {
      return defaultSeparation;
    }
    return leftNode || rightNode ? mixedSeparation : minimumSeparation;
  }
}
