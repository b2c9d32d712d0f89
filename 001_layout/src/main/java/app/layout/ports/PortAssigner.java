/*
 * Builds node and subtree bounds for a tree layout in an identity orientation, then constrains the
 * route around each node. createBounds makes a node's bounds and, for each out edge, merges in the
 * target's bounds and lays a port route to it. assignPorts then sets bounds chosen by the given
 * direction and the node's layer position. createAssistantPlacement returns a step that passes
 * every descendant of a root to a sink in depth-first order.
 */
package app.layout.ports;

import app.core.DirectionSink;
import app.core.Edge;
import app.core.Node;
import app.core.EdgeCursor;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.layout.ports.AbstractOrthogonalLayouter.OrientationMatrix;
import app.layout.ports.RoutePath.ChannelRoute;
import app.layout.ports.RoutePath.PortRoute;

public class PortAssigner extends AbstractOrthogonalLayouter
{

  // Sets up identity OrientationMatrix and nothing else
  public PortAssigner()
  {
    super(OrientationMatrix.IDENTITY);
  }

  // Always returns -2
  protected byte getPortDirection(Node node)
  {
    return (byte)-2;
  }

  /**
   * Out edges are handled in cursor order. For each one, the child bounds are merged before its
   * port route is built, and the child's bounds are normalized before its target points are
   * appended.
   */
  protected ModifiedShape createBounds(Node node, byte direction)
  {
    ModifiedShape bounds = createNodeBounds(node);
    // A node with no edges skips the loop, and a node with only incoming edges runs it zero times;
    // both paths end with assignPorts.
    if (node.getDegree() == 0)
    {
      assignPorts(node, direction, bounds);
    }
    else
    {
      for (EdgeCursor nodeCursor = node.outEdges(); nodeCursor.valid(); nodeCursor.next())
      {
        Edge edge = nodeCursor.currentNode();
        ModifiedShape childNodeBounds = createEdgeBounds(edge.getTarget());
        // Concatenates all bounds together
        bounds.concatenate(childNodeBounds);
        PortRoute portRoute = createPortRoute(edge, childNodeBounds);

        portRoute.applyPoint();

        childNodeBounds.updateBounds();
        portRoute.appendTargetPoints();
      }
      assignPorts(node, direction, bounds);
    }
    return bounds;
  }

  private void assignPorts(Node node, byte direction, ModifiedShape nodeBounds)
  {
    // Nothing to assign for a node without a parent edge
    if (node.getParentEdge() == null)
    {
      return;
    }
    LayerPosition layerPos = resolveDirection(node);

    ChannelRoute bounds = createPathRoute(node, nodeBounds);
    // Directions 0 to 3 each end with one unscaled bound of 1 on a different side. Before that,
    // the layer position picks scaled bounds, and each direction ignores one position code: 1 for
    // direction 0, 4 for 1, 2 for 2 and 8 for 3. Any other direction sets no bound at all.
    switch (direction)
    {
      case 0 :
      {
        switch (layerPos.getPosition())
        {
          case 2 :
          {
            bounds.setBoundMaxYScaled(0, true);
            bounds.setBoundMinXScaled(0, true);
          }
            break;
          case 4 :
          {
            bounds.setBoundMaxXScaled(0, true);
          }
            break;
          case 8 :
          {
            bounds.setBoundMinXScaled(0, true);
          }
            break;
        }
        bounds.setBoundMinY(1);
      }
        break;
      case 1 :
      {
        switch (layerPos.getPosition())
        {
          case 1 :
          {
            bounds.setBoundMinYScaled(1, true);
          }
            break;
          case 2 :
          {
            bounds.setBoundMaxYScaled(0, true);
          }
            break;
          case 8 :
          {
            bounds.setBoundMinXScaled(0, true);
            bounds.setBoundMinYScaled(1, true);
          }
            break;
        }
        bounds.setBoundMaxX(1);
      }
        break;
      case 2 :
      {
        switch (layerPos.getPosition())
        {
          case 1 :
          {
            bounds.setBoundMinYScaled(0, true);
            bounds.setBoundMinXScaled(1, true);
          }
            break;
          case 4 :
          {
            bounds.setBoundMaxXScaled(0, true);
          }
            break;
          case 8 :
          {
            bounds.setBoundMinXScaled(1, true);
          }
            break;
        }
        bounds.setBoundMaxY(1);
      }
        break;
      case 3 :
      {
        switch (layerPos.getPosition())
        {
          case 1 :
          {
            bounds.setBoundMinYScaled(0, true);
          }
            break;
          case 2 :
          {
            bounds.setBoundMaxYScaled(0, true);
          }
            break;
          case 4 :
          {
            bounds.setBoundMaxXScaled(0, true);
            bounds.setBoundMinYScaled(1, true);
          }
            break;
        }
        bounds.setBoundMinX(1);
      }
        break;
    }

    // Normalizes the node bounds after the route constraints, including when no case matched.
    nodeBounds.updateBounds();
  }

  public PlacementStep createAssistantPlacement(
    final EdgeRouter edgeRouter, final LayoutGraph graph, final Node currentRoot)
  {
    // Only the first sink is used, and restoreCopies does nothing, so the step holds no state to
    // undo.
    return new PlacementStep()
    {
      public void placeCopies(
        DirectionSink directionSink, DirectionSink directionSink1, DirectionSink directionSink2)
      {
        visitNode(currentRoot, directionSink);
      }

      public void restoreCopies()
      {
      }
    };
  }

  /**
   * Depth-first: each child is visited before its own subtree, walking from the first out edge
   * through nextOutEdge. Recursion depth equals tree depth.
   */
  private void visitNode(Node node, DirectionSink ds)
  {
    // The start node itself is never passed to the sink, only its descendants.
    for (Edge edge = node.getFirstOutEdge(); edge != null; edge = edge.nextOutEdge())
    {
      ds.visit(edge.getTarget(), PortAssigner.this);
      visitNode(edge.getTarget(), ds);
    }
  }
}
