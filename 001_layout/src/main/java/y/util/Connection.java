package y.util;

import app.core.EdgePath;
import app.core.Node;

/**
 * A node together with the node list it was inserted into.
 */
public class Connection
{
  public final Node node;
  public final EdgePath edgePath;

  private Connection( Node node, EdgePath edgePath )
  {
    this.node = node;
    this.edgePath = edgePath;
  }

  public static Connection create( Node node, EdgePath edgePath )
  {
    return new Connection( node, edgePath );
  }
}
