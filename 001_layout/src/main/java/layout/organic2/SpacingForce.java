package layout.organic2;

import app.core.Node;
import app.core.Segment;

/**
 * Spreads the whole layout: every other node pushes a node away with the node spacing of the
 * context divided by their center distance.
 */
class SpacingForce implements ForceModel
{
  public Vector2 computeForce( LayoutNode node, LayoutContext context, MutableVector2 result )
  {
    ForceLayoutModel model = context.getGraph();
    double spacing = context.getNodeSpacing();
    for( Segment s = model.getGraph().nodes(); s.ok(); s.next() )
    {
      Node n = s.node();
      if( n == node.getNode() )
      {
        continue;
      }
      LayoutNode other = model.getNodeInfo( n );
      double dx = node.getX() - other.getX();
      double dy = node.getY() - other.getY();
      double d = Math.sqrt( dx * dx + dy * dy );
      if( d >= MIN_DISTANCE )
      {
        result.translate( dx / d * spacing / d, dy / d * spacing / d, 0 );
      }
    }
    return result;
  }
}
