package layout.hierarchic.sequencing;

/**
 * Per-node settings of the incremental hierarchic layout: the node's port side, the distances
 * kept around its ports and the alignment of the node within its layer (the default weight: 0 top,
 * 0.5 center, 1 bottom).
 */
public class PortConstraintSettings
{
  private double defaultWeight = 0.5;
  private final double inset = 0;
  private final double offset = 0;
  private final double portDistance = 5;
  private final byte side = 0;
  private final double[] weights = { 0.5, 0.5, 0.5, 0.5 };

  /** Alignment of the node within the height of its layer. */
  public double getDefaultWeight()
  {
    return defaultWeight;
  }

  public void setDefaultWeight( double weight )
  {
    this.defaultWeight = weight;
  }

  /** Least distance between the node's border and the first port on a side. */
  public double getInset()
  {
    return inset;
  }

  /** Extra room kept around the node inside its group. */
  public double getOffset()
  {
    return offset;
  }

  /** Least distance between the node and a self-loop or a group border routed around it. */
  public double getPortDistance()
  {
    return portDistance;
  }

  /** The side the node's ports are constrained to. */
  public byte getSide()
  {
    return side;
  }

  /** Where the ports on the given side (0 to 3) are centered, as a fraction of the side. */
  public double getWeight( int side )
  {
    return weights[side & 3];
  }
}
