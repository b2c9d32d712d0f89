package layout.hierarchic.sequencing;

import app.core.DataMap2;
import app.core.Node;
import app.labellayout.LayoutGraph;
import app.layout.grouping.LayoutKeys;
import java.awt.Insets;

/**
 * Spacing step at group borders: a node right of a group's left border (a mode 12 node) keeps the
 * group's left inset from it, a node left of a right border (mode 13) the right inset. The
 * insets are read from the graph's insets map, keyed by the group node.
 */
class BorderDistanceProvider implements LayoutStepper
{
  private DataMap2 insets;

  public void applyStart( LayoutGraph graph, EntrySet entries, LayoutDataProvider provider )
  {
    insets = graph.getDataMap( LayoutKeys.INSETS_KEY );
  }

  public void applyEnd( LayoutGraph graph, EntrySet entries, LayoutDataProvider provider )
  {
    insets = null;
  }

  public double measureSpan( LayoutGraph graph, Group group, LayoutDataProvider provider, Node left, Node right )
  {
    double distance = 0;
    if( insets == null )
    {
      return distance;
    }
    if( left != null && provider.getEdgeStyle( left ).getMode() == 12 )
    {
      Insets i = (Insets) insets.get( provider.getEdgeStyle( left ).getSourceGraph() );
      distance = i != null ? i.left : 0;
    }
    if( right != null && provider.getEdgeStyle( right ).getMode() == 13 )
    {
      Insets i = (Insets) insets.get( provider.getEdgeStyle( right ).getSourceGraph() );
      distance = Math.max( distance, i != null ? i.right : 0 );
    }
    return distance;
  }
}
