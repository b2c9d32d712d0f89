package layout.organic2;

import app.core.Edge;

/**
 * Pulls the ends of each edge toward the edge's preferred center distance (the offset of its
 * record: both radii plus the edge weight) and pushes them apart below it. The relative error
 * of the length, raised to the style as exponent with its sign kept, gives the magnitude.
 */
class EdgeWidthForce implements ForceModel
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
    for( Edge e = node.getNode().firstOutEdge(); e != null; e = e.nextOutEdge() )
    {
      pull( node, model.getEdgeRecord( e ).getTarget(), model.getEdgeRecord( e ).getOffset(), result );
    }
    for( Edge e = node.getNode().firstInEdge(); e != null; e = e.nextInEdge() )
    {
      pull( node, model.getEdgeRecord( e ).getSource(), model.getEdgeRecord( e ).getOffset(), result );
    }
    return result;
  }

  private void pull( LayoutNode node, LayoutNode other, double preferred, MutableVector2 result )
  {
    double dx = other.getX() - node.getX();
    double dy = other.getY() - node.getY();
    double d = Math.sqrt( dx * dx + dy * dy );
    if( d < MIN_DISTANCE || preferred <= 0 )
    {
      return;
    }
    double error = ( d - preferred ) / preferred;
    double magnitude = Math.signum( error ) * MathUtil.power( Math.abs( error ), style );
    result.translate( dx / d * magnitude, dy / d * magnitude, 0 );
  }
}
