/*
 * Node cursor whose head is also exposed as node, currentNode and current.
 */
package app.core;

public interface Segment
extends Cursor
{

  public Node getHead();

  public void reset();

  public void getTail();

  default Node node() { return getHead(); }
  default Node currentNode() { return getHead(); }
  default Node current() { return getHead(); }

}
