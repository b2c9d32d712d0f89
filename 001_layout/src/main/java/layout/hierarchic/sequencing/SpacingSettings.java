package layout.hierarchic.sequencing;

/**
 * Edge spacing of the incremental hierarchic layout, as the self-loop router reads it: the least
 * length of an edge's first segment (node spacing) and of its last segment (edge spacing), the
 * least distance between edges (margin) and between the ends of a same-layer edge (port
 * spacing). Reversed swaps the two segment lengths.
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

  public boolean isReversed()
  {
    return reversed;
  }

  public void setReversed( boolean reversed )
  {
    this.reversed = reversed;
  }
}
