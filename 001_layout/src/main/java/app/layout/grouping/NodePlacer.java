package app.layout.grouping;

import java.awt.geom.Rectangle2D;

import app.core.Node;
import app.core.EdgePath;
import app.labellayout.LayoutGraph;

/**
 * Computes the bounds of a group node
 * considering its children.  
 */
public interface NodePlacer {
  /**
   * @return the new bounds of the group
   */
  public Rectangle2D nodeBounds(LayoutGraph graph, Node group, EdgePath children);
}
