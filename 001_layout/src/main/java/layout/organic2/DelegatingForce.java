package layout.organic2;

/**
 * Force pointing from the node to the position of the layout graph.
 */
public class DelegatingForce implements ForceModel
{
  public Vector2 computeForce(LayoutNode node, LayoutContext context, MutableVector2 out)
  {
    // No scaling is applied, so the force grows with the node's distance.
    context.getLayoutData().getPosition().subtractInto(node.getPosition(), out);  
    
    return out;
  }

}
