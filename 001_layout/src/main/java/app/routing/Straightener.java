package app.routing;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Node;
import app.dominators.Acyclic;

/**
 * Puts every segment of a segment map at the smallest position its minimum distances allow, so
 * that segments without constraints between them line up on one coordinate.
 */
public class Straightener
{
  public void straighten( SegmentMap segments )
  {
    for ( app.core.Segment nodes = Acyclic.topologicalSort( segments.getGraph() ).nodes(); nodes.ok(); nodes.next() )
    {
      Node node = nodes.node();
      int position = 0;
      for ( EdgeCursor in = node.inEdges(); in.ok(); in.next() )
      {
        Edge e = in.edge();
        position = Math.max( position, segments.getSegment( e.getSource() ).getWeight() + (int) segments.getDistance( e ) );
      }
      segments.getSegment( node ).setWeight( position );
    }
  }
}
