package y.c.a.organic.grid;

import app.core.Node;
import java.util.ArrayList;
import java.util.List;

/**
 * The nodes filed under one grid cell.
 */
public class CellItem
{
  private final List nodes = new ArrayList();

  /** The nodes of the cell in the order they were filed, as a new list. */
  public List nodeList()
  {
    return new ArrayList( nodes );
  }

  void add( Node node )
  {
    nodes.add( node );
  }

  boolean remove( Node node )
  {
    return nodes.remove( node );
  }
}
