package layout.organic2;

/**
 * A strategy that applies a force to a node.
 */
interface ForceStrength {
  /**
   * Applies a force to <code>node</code>.
   * 
   * @param node
   * @param context
   * @param force
   */
  public void applyForce(ForceLayoutModel.NodeRecord node,
                         LayoutContext context,
			 MutableVector2 force);
  
}
