package app.core;

/**
 * A cursor over a snapshot of elements, taken when the cursor is made. Nodes that are removed
 * from the graph while the cursor walks are still visited, edges are not (see EdgeArrayCursor);
 * elements added are not.
 */
public abstract class ArrayCursor implements Cursor
{
  final Object[] items;
  int pos;

  protected ArrayCursor( Object[] items )
  {
    this.items = items;
  }

  public boolean ok()
  {
    return pos >= 0 && pos < items.length;
  }

  public void next()
  {
    pos++;
  }

  public void prev()
  {
    pos--;
  }

  public void toFirst()
  {
    pos = 0;
  }

  public void toLast()
  {
    pos = items.length - 1;
  }

  public int size()
  {
    return items.length;
  }

  protected Object item()
  {
    return ok() ? items[pos] : null;
  }

  /** Steps by one in either direction, wrapping from one end to the other. */
  void wrap( int step )
  {
    pos = items.length == 0 ? 0 : ( ( pos + step ) % items.length + items.length ) % items.length;
  }
}

/** A node cursor over a snapshot of nodes. */
class NodeArrayCursor extends ArrayCursor implements Segment
{
  NodeArrayCursor( Object[] nodes )
  {
    super( nodes );
  }

  public Node getHead()
  {
    return (Node) item();
  }

  public void reset()
  {
    toFirst();
  }

  /** Moves to the last node. */
  public void getTail()
  {
    toLast();
  }
}

/** An edge cursor over a snapshot of edges; the wrapping steps treat the edges as a ring. */
class EdgeArrayCursor extends ArrayCursor implements EdgeCursor
{
  EdgeArrayCursor( Object[] edges )
  {
    super( edges );
  }

  public Edge asEdge()
  {
    return (Edge) item();
  }

  /** Steps past edges taken out of the graph since the snapshot, as a walk along the live lists does. */
  public void next()
  {
    do pos++; while( ok() && !asEdge().getGraph().contains( asEdge() ) );
  }

  public void advanceWrap()
  {
    wrap( 1 );
  }

  public void retreatWrap()
  {
    wrap( -1 );
  }
}
