/*
 * Declares how port candidates are found for an edge label: a list of points for a label,
 * parameters for given bounds, a default value, and a single point for a given size and
 * parameters.
 */
package app.labellayout;

import geom.Dimension2D;
import geom.Point;
import geom.Rectangle2;
import app.core.DoublyLinkedList;

public interface PortCandidateFinder {
  public DoublyLinkedList computePortPoints(EdgeLabelLayout label, EdgePath edgePath,
                                            NodeLayout sourceNode, NodeLayout targetNode);

  public Object computePortData(Rectangle2 bounds, EdgePath edgePath,
                                        NodeLayout sourceNodeLayout,
                                        NodeLayout targetNodeLayout);

  public Object getDefaultValue();

  public Point computePortPoint(Dimension2D size, EdgePath edgePath,
                                NodeLayout sourceNode, NodeLayout targetNode, Object data);
}
