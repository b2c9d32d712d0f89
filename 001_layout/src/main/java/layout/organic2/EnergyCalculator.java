package layout.organic2;

/**
 * The energy of a node: the longest step its heat allows, that is its heat (the spacing value of
 * its record) times the node spacing of the context, reduced by its mass.
 */
final class EnergyCalculator
{
  private EnergyCalculator()
  {
  }

  static double computeEnergy( ForceLayoutModel.NodeRecord node, LayoutContext context )
  {
    return node.getSpacing() * ( 1 - node.getMass() ) * context.getNodeSpacing();
  }
}
