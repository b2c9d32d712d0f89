package app.geometry;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;

/**
 * A run of edges of a flow network that share one capacity. The first and the last edge are the
 * ends of the chain.
 */
public class Chain
{
  /** the first and the last edge of the chain */
  public Edge[] ends;
  private final EdgeList edges;
  private final int capacity;

  public Chain( EdgeList edges, int capacity )
  {
    this.edges = edges;
    this.capacity = capacity;
    this.ends = new Edge[] { edges.getFirst(), edges.getLast() };
  }

  public EdgeCursor edgeCursor()
  {
    return edges.edges();
  }

  public int getCapacity()
  {
    return capacity;
  }

  /**
   * The edge of this chain that stands for e: e itself when it belongs to the chain, else null.
   */
  public Edge getChainEdge( Edge e )
  {
    return edges.contains( e ) ? e : null;
  }
}
