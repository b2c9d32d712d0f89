package app.util;

import app.core.Node;

/**
 * A hash key made of a port value and a node: two keys are equal when their ports are equal and
 * their nodes are the same.
 */
public class PortNodeKey
{
  private final Object port;
  private final Node node;

  public PortNodeKey( Object port, Node node )
  {
    this.port = port;
    this.node = node;
  }

  public boolean equals( Object o )
  {
    if( !( o instanceof PortNodeKey ) ) return false;
    PortNodeKey other = (PortNodeKey) o;
    return node == other.node && ( port == null ? other.port == null : port.equals( other.port ) );
  }

  public int hashCode()
  {
    return 31 * ( port == null ? 0 : port.hashCode() ) + System.identityHashCode( node );
  }
}
