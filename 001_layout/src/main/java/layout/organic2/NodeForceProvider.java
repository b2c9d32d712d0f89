package layout.organic2;

import java.util.List;

/**
 * A force made of forces that hold for single nodes: the force on a node is the sum of the forces
 * in the node's own list.
 */
abstract class NodeForceProvider implements ForceModel
{
  private final MutableVector2 buffer = new Point3F();

  /** The forces of the node; the result is only read. */
  protected abstract List getForces( LayoutNode node, LayoutContext context );

  public Vector2 computeForce( LayoutNode node, LayoutContext context, MutableVector2 result )
  {
    List forces = getForces( node, context );
    for( int i = 0; i < forces.size(); i++ )
    {
      buffer.reset();
      result.add( ( (ForceModel) forces.get( i ) ).computeForce( node, context, buffer ) );
    }
    return result;
  }
}
