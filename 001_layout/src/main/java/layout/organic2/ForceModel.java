package layout.organic2;

/**
 * A force model computes the force that acts on a node in the layout graph.
 */
public interface ForceModel {
  /**
   * Lower bound for distances, used to avoid divisions by zero.
   */
  double MIN_DISTANCE = 0.001;

  /**
   * Computes the force felt at the given node's location.
   *
   * @param node  Specifies the node for which the force should be computed.
   *
   * @param context The context in which current layout run takes place.
   *
   * @param buffer A vector buffer that is provided to return the force vector.
   *
   * @return the buffer
   */
  Vector2 computeForce(LayoutNode node, LayoutContext context, MutableVector2 buffer);
}
