package layout.routing;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.ListCell;
import app.core.Node;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;
import app.layout.AbstractLayouter;
import app.util.Accessors;
import app.util.GraphPruner;
import geom.Point;
import layout.hierarchic.sequencing.OrthogonalRouter;

/**
 * The classic hierarchic layouter: it chains the package's stages. The layerer assigns the layers
 * and reverses the edges against them, every edge that spans more than one layer becomes a chain
 * through one dummy node per layer, the {@link LayerSequencer} orders the layers, the drawer places
 * the nodes and the {@link OrthogonalEdgeRouter} routes the edges in its compact mode, which puts
 * the horizontal runs on tracks between the layers. Then each chain is joined back
 * into its edge as bends, and the reversed edges are turned back with their routes. Layers run top
 * to bottom.
 */
public class HierarchicLayouter extends AbstractLayouter
{
  private PathSelector layerer = new DefaultLayerer();
  private Drawer drawer = new CoordinateAssigner();

  /** The router gives parallel edges ports and tracks of their own, so the parallel-edge stage is off. */
  public HierarchicLayouter()
  {
    setBalanced( false );
  }

  public PathSelector getLayerer()
  {
    return layerer;
  }

  public void setLayerer( PathSelector layerer )
  {
    this.layerer = layerer;
  }

  public Drawer getDrawer()
  {
    return drawer;
  }

  public void setDrawer( Drawer drawer )
  {
    this.drawer = drawer;
  }

  protected void doLayoutCore( LayoutGraph graph )
  {
    AttributeAccessor layer = graph.createNodeMap();
    AttributeAccessor dummies = graph.createNodeMap();
    DataMap reversedFlags = graph.createEdgeMap();
    EdgeList reversed = new EdgeList();
    // LayerAssigner asks the group support which nodes to leave out
    OrthogonalRouter groups = new OrthogonalRouter( graph, null, null );
    graph.addDataProvider( "groupingSupport", Accessors.constant( groups ) );
    // self-loops stay out of the layering: LayerAssigner counts them as in-edges
    GraphPruner loops = new GraphPruner( graph );
    loops.removeMarkedEdges();
    int count = layerer.selectPaths( graph, layer, reversed );
    loops.unhideAll();
    graph.removeDataProvider( "groupingSupport" );
    groups.release();
    for( ListCell c = reversed.firstNode(); c != null; c = c.getNext() )
    {
      reversedFlags.setBoolean( c.getValue(), true );
    }
    EdgeList longEdges = new EdgeList();
    for( Edge e : graph.getEdgeArray() )
    {
      if( layer.getInt( e.getTarget() ) - layer.getInt( e.getSource() ) > 1 )
      {
        splitEdge( graph, e, layer, dummies );
        longEdges.add( e );
      }
    }

    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter( graph, layer, dummies, reversedFlags, new DoublyLinkedList() );
    router.setCompactMode( true );
    router.finishPorts();
    count = router.computeLength( router.finishLayering( router.expandLayerCount( router.applyEdgeOrder( count, reversed ) ) ) );
    EdgePath[] layers = router.routeEdges( router.routeGroups( new LayerSequencer().sequence( graph, layer, count ) ) );
    drawer.setLayerIndex( dummies );
    drawer.drawNodes( graph, layers, layer );
    router.setupRouting( layers );
    router.cleanupGroups();
    router.dispose();

    for( ListCell c = longEdges.firstNode(); c != null; c = c.getNext() )
    {
      joinEdge( graph, ( Edge )c.getValue(), dummies );
    }
    new EdgeReversal().restoreEdges( graph, reversed );
    for( ListCell c = reversed.firstNode(); c != null; c = c.getNext() )
    {
      GraphLayoutUtils.reversePath( graph.getEdgeLayout( ( Edge )c.getValue() ) );
    }
    graph.disposeMap( reversedFlags );
    graph.disposeMap( dummies );
    graph.disposeMap( layer );
  }

  /** Hides the edge and puts in its place a chain through one dummy node in each layer it crosses. */
  private static void splitEdge( LayoutGraph graph, Edge edge, AttributeAccessor layer, AttributeAccessor dummies )
  {
    Node last = edge.getSource();
    for( int i = layer.getInt( last ) + 1; i < layer.getInt( edge.getTarget() ); i++ )
    {
      Node dummy = graph.createNode();
      graph.setSize( dummy, 0, 0 );
      layer.setInt( dummy, i );
      dummies.set( dummy, edge );
      graph.createEdge( last, dummy );
      last = dummy;
    }
    graph.createEdge( last, edge.getTarget() );
    graph.hideEdge( edge );
  }

  /** Gives the edge back the route of its chain, through the dummy nodes, and removes the chain. */
  private static void joinEdge( LayoutGraph graph, Edge edge, AttributeAccessor dummies )
  {
    Edge segment = edge.getSource().firstOutEdge();
    while( dummies.get( segment.getTarget() ) != edge )
    {
      segment = segment.getNextOut();
    }
    graph.reinsertEdge( edge );
    app.labellayout.EdgePath path = graph.getEdgeLayout( edge );
    path.clearPoints();
    graph.setSourceCoord( edge, graph.getSourceCoord( segment ) );
    Point last = graph.getSourceCoord( segment );
    while( true )
    {
      app.labellayout.EdgePath part = graph.getEdgeLayout( segment );
      Node next = segment.getTarget();
      for( int i = 0; i <= part.getPointCount(); i++ )
      {
        Point p = i < part.getPointCount() ? part.getPoint( i ) : graph.getTargetCoord( segment );
        if( next == edge.getTarget() && i == part.getPointCount() )
        {
          graph.setTargetCoord( edge, p );
        }
        else if( p.x != last.x || p.y != last.y )
        {
          path.addPoint( p.x, p.y );
          last = p;
        }
      }
      if( next == edge.getTarget() )
      {
        break;
      }
      segment = next.firstOutEdge();
      graph.removeNode( next );
    }
  }
}
