/*
 * Declares operations over Node entries: add, remove, read one, test emptiness, set costs and
 * bounds.
 */
package app.edge.sampling;

import app.core.EdgePath;
import app.core.Node;

interface LabelPlacementSink {
  void setBounds(EdgePath path);
  void removeEdge(Node edge);
  void addEdge(Node edge);

  boolean isEmpty();
  Node getEdge();
  void setEdgeCost(Node currentEdge, double cost);
}
