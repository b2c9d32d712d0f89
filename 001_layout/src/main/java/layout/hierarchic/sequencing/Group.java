/*
 * Declares a group of nodes that can be added one at a time, put first, removed, cleared or
 * replaced whole, along with a bounds list, a mode byte, a count and an index; copy returns
 * another Group.
 */
package layout.hierarchic.sequencing;

import app.core.Edge;
import app.core.DoublyLinkedList;
import app.core.EdgePath;
import app.core.Node;

public interface Group {
  byte MODE_FIRST = (byte) 0;
  byte MODE_SECOND = (byte) 1;
  byte MODE_THIRD = (byte) 2;
  byte MODE_FOURTH = (byte) 3;

  public void addNode(Node node);

  public void addEdge(Edge e);

  public DoublyLinkedList getBounds();

  public void removeNode(Node node);

  public void clear();

  public EdgePath getNodes();

  public void setBounds(DoublyLinkedList bounds);

  public byte getMode();

  public int getCount();
  public int getIndex();
  public void setNodes(DoublyLinkedList nodes);
  public void addFirst(Node node);
  public Group copy();
  /**
   * Each default below only forwards to one abstract method, so implementations get every alias by
   * supplying getIndex, getNodes, setNodes, getMode, getCount and addNode.
   */
  default int getLayerIndex() { return getIndex(); }
  default EdgePath getChildren() { return getNodes(); }
  default EdgePath getPath() { return getNodes(); }
  default EdgePath getNodeList() { return getNodes(); }
  default EdgePath nodes() { return getNodes(); }
  default EdgePath getSequence() { return getNodes(); }
  /**
   * Returns the node sequence, the same as getNodes, not a separate edge list.
   */
  default EdgePath getEdges() { return getNodes(); }
  default void setPath(DoublyLinkedList nodes) { setNodes(nodes); }
  default void setSequence(DoublyLinkedList nodes) { setNodes(nodes); }
  default void setState(DoublyLinkedList nodes) { setNodes(nodes); }
  default byte getType() { return getMode(); }
  default byte getKind() { return getMode(); }
  default byte getStart() { return getMode(); }
  default byte fixedState() { return getMode(); }
  default int size() { return getCount(); }
  default void add(Node node) { addNode(node); }
}
