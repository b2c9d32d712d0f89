package layout.hierarchic.sequencing;

import app.core.Edge;
import app.core.EdgeList;
import app.core.Node;
import app.labellayout.LayerPosition;
import java.awt.geom.Rectangle2D;

/**
 * Graph-editing operations for sequencing: creating and finding layers, inserting, splitting and
 * removing nodes, and creating, rerouting and finding edges. Several lookups pair an Edge with a
 * Node or a Group.
 */
public interface SequenceGraphOps {
  Group createLayer(boolean layered, int index);

  Group getLayer(boolean layered, int i);

  void setLayerFlag(Group layer, boolean b);

  EdgeList getEdgeChain(Edge e);

  /**
   * Inserts an edge into the layered graph; an edge spanning several layers becomes a chain of
   * segments through new bend nodes. Returns the segments from source to target, or null.
   */
  EdgeList insertEdge(Edge edge);

  void markEdge(final Edge position);
  
  void markNode(Node n);

  void resetNode(Node n);

  Node findNodeOnEdge(Edge edge, boolean onRight);

  Edge getFirstEdgeOf(Node node);

  Node insertNode(Group newLayer, Node node, Edge edge);

  void removeNode(Node node);

  Node createNodeFor(Group newLayer, Object node);

  Node createNodeOnEdge(Group newLayer, Edge ownerEdge);

  Node createNodeInBounds(Group newLayer, Rectangle2D.Double box, Edge[] edge);

  void clearNode(Node node);

  Edge connectNodes(Node dummy, Node node, Edge edge, boolean edgeIsReversed, boolean onRight);

  Edge createEdgeBetween(Node dummy, Node end, Edge edge, boolean edgeIsReversed, boolean onRight);

  Edge reroute(Node n, Node dummy, Edge edge);

  Edge findEdgeInLayer(Group currentPoll, Edge edge, Node otherNode);

  Edge getOppositeEdge(Edge edge);

  Node getNodeAt(Group layer, Edge edge);
  
  Edge getEdgeOfNode(Node node);

  LayoutContext getNodeInfo(Node node);

  LayoutContext getEdgeInfo(Node source, Node target, Edge edge);

  LayoutContext getPortInfo(Node node, Edge edge);

  LayoutContext getInfoFor(Node node, Object edgeOrInfoObject, boolean edgeIsReversed);

  Node getNeighbor(Node node, Group layer, byte side);

  Node createDummyNode();

  SequenceItem getSequenceItem(Edge edge);

  SequenceItem getSequenceItemOf(Edge edge);

  SequenceItem getSourceItem(Edge edge);

  void resetEdge(Edge sd);

  SequenceItem createItem(Edge e, boolean isVirtual, LayerPosition anchor);

  Edge findEdge(Node source, Node target);

  /** Creates an edge from source to target in the layered graph, e.g. between two BEGIN nodes of a group. */
  Edge connect(Node source, Node target);
  
  Node splitNode(Node node, Object keyMap, Group layer, Edge edge);

}
