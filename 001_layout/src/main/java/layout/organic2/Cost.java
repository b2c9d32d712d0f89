package layout.organic2;

/**
 * Rates a node's state in the given context with a value between 0 and 1.
 */
interface Cost
{
  double computeCost( LayoutNode node, LayoutContext context );
}
