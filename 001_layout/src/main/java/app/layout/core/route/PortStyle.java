package app.layout.core.route;

/**
 * How an edge end is attached to its node in the directed orthogonal layout: whether the end
 * takes part (active), the side, the port side (2 for a directed end). The flag (the end is the
 * target end of a port group) and the last value are given by the callers but read by none.
 */
public class PortStyle
{
  public static final Object SOURCE_STYLE_KEY = "#SOURCE_PORT_STYLE_DPKEY";
  public static final Object TARGET_STYLE_KEY = "#TARGET_PORT_STYLE_DPKEY";

  private final short edge;
  private final short side;
  private final short portSide;

  public PortStyle( short edge, short side, short portSide, boolean atTarget, short weight )
  {
    this.edge = edge;
    this.side = side;
    this.portSide = portSide;
  }

  public short getEdge()
  {
    return edge;
  }

  public short getSide()
  {
    return side;
  }

  public short getPortSide()
  {
    return portSide;
  }

  public boolean isActive()
  {
    return edge != 0;
  }

  public boolean isDirected()
  {
    return portSide == 2;
  }
}
