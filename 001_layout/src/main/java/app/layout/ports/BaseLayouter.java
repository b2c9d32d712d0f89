package app.layout.ports;

import app.core.DataMap2;
import app.core.DirectionSink;
import app.core.Edge;
import app.core.Node;
import app.labellayout.LayoutGraph;

/**
 * A Placer that builds the subtree's shape in createData from the node's own shape
 * (getSourceData) and its children's subtree shapes (getPortData); each child gets the direction
 * getDirection gives it.
 */
public abstract class BaseLayouter implements Placer
{
  protected LayoutGraph layoutGraph;
  private DataMap2 nodeShapes;
  private DataMap2 subtreeShapes;

  protected abstract byte getDirection( Node node );

  protected abstract EdgeRouter.RouteResult createData( Node node, byte direction );

  public void placeNode( Node node, DirectionSink directions )
  {
    for( Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge() )
    {
      directions.set( e.target(), Byte.valueOf( getDirection( e.target() ) ) );
    }
  }

  public EdgeRouter.RouteResult place( DataMap2 nodeMap, DataMap2 edgeMap, LayoutGraph graph, Node root,
      byte edgeDirection )
  {
    nodeShapes = nodeMap;
    subtreeShapes = edgeMap;
    layoutGraph = graph;
    try
    {
      return createData( root, edgeDirection );
    }
    finally
    {
      nodeShapes = null;
      subtreeShapes = null;
      layoutGraph = null;
    }
  }

  /** The shape of the node itself. */
  protected EdgeRouter.RouteResult getSourceData( Node node )
  {
    return (EdgeRouter.RouteResult) nodeShapes.get( node );
  }

  /** The shape of the subtree of a child. */
  protected EdgeRouter.RouteResult getPortData( Node node )
  {
    return (EdgeRouter.RouteResult) subtreeShapes.get( node );
  }

  protected EdgeRouter.RouteResult getTargetData( Node node ) { return getPortData( node ); }

  public PlacementStep createAssistantPlacement( EdgeRouter router, LayoutGraph graph, Node root )
  {
    return null;
  }
}
