package layout.organic2;

import app.core.Node;
import app.core.Segment;

/**
 * Pushes a node away from every node whose border comes nearer than the node spacing of the
 * context; the magnitude is the missing fraction of the spacing raised to the style. Nodes on
 * the same center are pushed in a random direction.
 */
class BorderWidthForce implements ForceModel
{
  private int style = 1;

  public int getStyle()
  {
    return style;
  }

  public void setStyle( int style )
  {
    this.style = style;
  }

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
      if( d < MIN_DISTANCE )
      {
        double angle = context.getRandom().nextDoubleInRange( 0, 2 * Math.PI );
        dx = Math.cos( angle );
        dy = Math.sin( angle );
        d = 1;
      }
      double gap = d - node.getRadius() - other.getRadius();
      if( gap < spacing && spacing > 0 )
      {
        double magnitude = MathUtil.power( Math.min( 2, ( spacing - gap ) / spacing ), style );
        result.translate( dx / d * magnitude, dy / d * magnitude, 0 );
      }
    }
    return result;
  }
}
