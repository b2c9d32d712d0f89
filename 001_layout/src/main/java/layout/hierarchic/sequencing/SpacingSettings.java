package layout.hierarchic.sequencing;

/**
 * Spacing settings of the incremental hierarchic layout: distances between nodes, edges and ports,
 * the margin kept from a node's border, and whether layers are placed in reverse order.
 */
public class SpacingSettings
{
  private double nodeSpacing = 30;
  private double edgeSpacing = 10;
  private final double portSpacing = 10;
  private final double margin = 10;
  private boolean reversed;

  public double getNodeSpacing()
  {
    return nodeSpacing;
  }

  public void setNodeSpacing( double spacing )
  {
    this.nodeSpacing = spacing;
  }

  public double getEdgeSpacing()
  {
    return edgeSpacing;
  }

  public void setEdgeSpacing( double spacing )
  {
    this.edgeSpacing = spacing;
  }

  public double getPortSpacing()
  {
    return portSpacing;
  }

  public double getMargin()
  {
    return margin;
  }

  public void setReversed( boolean reversed )
  {
    this.reversed = reversed;
  }
}
