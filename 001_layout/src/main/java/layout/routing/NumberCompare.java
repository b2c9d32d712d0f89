package layout.routing;

import app.core.AttributeAccessor;
import app.core.Edge;
import app.labellayout.LayoutGraph;
import java.util.Comparator;

/**
 * Orders the edges at a node by the number the order map holds for their other end: mode 0 by
 * the target (out-edges), mode 1 by the source (in-edges). Modes 3 and 4 are for edges whose
 * ports are fixed: they order out-edges by the x of the source port and in-edges by the x of the
 * target port, and fall back to modes 0 and 1 on equal ports.
 */
class NumberCompare implements Comparator
{
  private final AttributeAccessor order;
  private final byte mode;

  NumberCompare( AttributeAccessor order, byte mode )
  {
    this.order = order;
    this.mode = mode;
  }

  public int compare( Object o1, Object o2 )
  {
    Edge e1 = ( Edge )o1;
    Edge e2 = ( Edge )o2;
    if( mode == 3 || mode == 4 )
    {
      LayoutGraph graph = ( LayoutGraph )e1.getGraph();
      double x1 = mode == 3 ? graph.getSourcePoint( e1 ).x : graph.getTargetPoint( e1 ).x;
      double x2 = mode == 3 ? graph.getSourcePoint( e2 ).x : graph.getTargetPoint( e2 ).x;
      if( x1 != x2 )
      {
        return x1 < x2 ? -1 : 1;
      }
    }
    boolean bySource = mode == 1 || mode == 4;
    return Double.compare( order.getDouble( bySource ? e1.getSource() : e1.getTarget() ),
      order.getDouble( bySource ? e2.getSource() : e2.getTarget() ) );
  }
}
