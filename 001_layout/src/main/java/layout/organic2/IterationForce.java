package layout.organic2;

import app.core.Edge;

/**
 * Pulls a node toward the barycenter of its neighbours, in units of the node spacing of the
 * context: one smoothing iteration per step.
 */
class IterationForce implements ForceModel
{
  public Vector2 computeForce( LayoutNode node, LayoutContext context, MutableVector2 result )
  {
    ForceLayoutModel model = context.getGraph();
    double x = 0, y = 0;
    int count = 0;
    for( Edge e = node.getNode().firstOutEdge(); e != null; e = e.nextOutEdge() )
    {
      LayoutNode other = model.getNodeInfo( e.target() );
      x += other.getX();
      y += other.getY();
      count++;
    }
    for( Edge e = node.getNode().firstInEdge(); e != null; e = e.nextInEdge() )
    {
      LayoutNode other = model.getNodeInfo( e.source() );
      x += other.getX();
      y += other.getY();
      count++;
    }
    if( count > 0 && context.getNodeSpacing() > 0 )
    {
      result.translate( ( x / count - node.getX() ) / context.getNodeSpacing(),
          ( y / count - node.getY() ) / context.getNodeSpacing(), 0 );
    }
    return result;
  }
}
