package app.layout.orthogonal.split;

import java.util.Arrays;
import java.util.HashSet;

import app.core.AttributeAccessor;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Node;
import app.geometry.NodeGraph;
import app.labellayout.LayoutGraph;
import app.layout.orthogonal.geometry.RouteFinisher;
import app.layout.orthogonal.geometry.RouteSettings;
import app.layout.routing2.Chain;
import app.layout.split.SplitStep;
import app.routing2.EdgeRef;
import app.routing2.RoutingStage;
import app.labellayout.LabelLayoutKeys;
import y.c.b.f.EdgeLabelSplitter;
import flow.mincost.RingNodeSplitter;

/**
 * The orthogonal layout as a run of stages on the split graph: the graph itself with a reverse
 * edge for each of its edges, the out-edges of every node in the clockwise order of the drawing.
 * The placement stage gives the split graph its shape, the drawing stage its grid positions and
 * the finishing stage writes the coordinates back and takes the split graph's additions away.
 */
public class SplitLayouter
{
  private int gridSpacing = 25;
  private Chain embeddingStage;
  private RoutingStage routingStage;
  private SplitStep splitStep;
  private SplitStage placementStage;
  private RouteSettings drawingStage;
  private RouteFinisher finishingStage = new RouteFinisher();
  private boolean labelingEnabled;
  private NodeGraph context;

  public void setGridSpacing( int spacing )
  {
    gridSpacing = spacing;
  }

  public void setEmbeddingStage( Chain stage )
  {
    embeddingStage = stage;
  }

  /**
   * A stage that routes the edges into the embedding in place of the embedding stage.
   */
  public void setRoutingStage( RoutingStage stage )
  {
    routingStage = stage;
  }

  /**
   * A step that replaces the embedding before the placement stage and carries the drawing back
   * afterwards.
   */
  public void setSplitStep( SplitStep step )
  {
    splitStep = step;
  }

  public void setPlacementStage( SplitStage stage )
  {
    placementStage = stage;
  }

  public void setDrawingStage( RouteSettings stage )
  {
    drawingStage = stage;
  }

  public void setFinishingStage( RouteFinisher stage )
  {
    finishingStage = stage;
  }

  public void setLabelingEnabled( boolean enabled )
  {
    labelingEnabled = enabled;
  }

  /**
   * Forgets the split graph of the last run.
   */
  public void reset()
  {
    context = null;
  }

  public void doLayout( LayoutGraph graph )
  {
    Node[] nodes = graph.getNodeArray();
    Edge[] edges = graph.getEdgeArray();
    Node[] ends = new Node[2 * edges.length];
    for ( int i = 0; i < edges.length; i++ )
    {
      ends[2 * i] = edges[i].getSource();
      ends[2 * i + 1] = edges[i].getTarget();
    }
    try
    {
      layoutSplit( graph );
    }
    catch ( RuntimeException ex )
    {
      // a failed run takes out what it added to the graph (reverse edges, crossings, pieces of
      // split edges) and brings back the nodes and edges it took out, at the ends they had (the
      // split step moves edges to nodes of its own, which go with the rest)
      removeAdded( graph, graph.getNodeArray(), graph.getEdgeArray(), nodes, edges );
      for ( int i = 0; i < nodes.length; i++ ) if ( !graph.contains( nodes[i] ) ) graph.reinsertNode( nodes[i] );
      for ( int i = 0; i < edges.length; i++ )
      {
        if ( !graph.contains( edges[i] ) )
        {
          graph.changeEdge( edges[i], ends[2 * i], ends[2 * i + 1] );
          graph.reinsertEdge( edges[i] );
        }
      }
      throw ex;
    }
  }

  private void layoutSplit( LayoutGraph graph )
  {
    if ( graph.edgeCount() == 0 )
    {
      // no edge to draw: the nodes keep their places (the shape stage has no face to work on)
      return;
    }
    Node[] nodes = graph.getNodeArray();
    Edge[] edges = graph.getEdgeArray();
    EdgeRef embedding = new EdgeRef( graph );
    for ( int i = 0; routingStage == null && i < edges.length; i++ )
    {
      embedding.registerEdge( edges[i] );
    }
    // the edge labels follow the splits of their edges, each becomes a node on its edge (see EdgeLabelSplitter)
    EdgeLabelSplitter labels = labelingEnabled ? new EdgeLabelSplitter() : null;
    if ( labels != null ) labels.initialize( embedding, graph.getDataProvider( LabelLayoutKeys.edgeLabelKey ) );
    if ( routingStage != null )
    {
      // the routing stage makes the reverse edges as it embeds the graph
      routingStage.setMonitor( embedding );
      routingStage.routeEdges();
    }
    else if ( embeddingStage != null )
    {
      // the embedding stage planarizes the graph (crossings become nodes) and embeds it
      embeddingStage.setGraph( embedding );
      embeddingStage.embed();
    }
    else
    {
      embedDrawing( graph, nodes, embedding );
    }

    Node[] kept = nodes;
    Edge[] keptEdges = edges;
    EdgeRef routed = embedding;
    LayoutGraph drawn = graph;
    if ( splitStep != null )
    {
      splitStep.setLayouter( embedding );
      splitStep.execute();
      embedding = splitStep.getLayouter();
      // the split graph is drawn as it stands (the graph itself or a graph of the step's own);
      // the step brings the graph's own nodes and edges back when it is run
      drawn = (LayoutGraph) embedding.getGraph();
      nodes = drawn.getNodeArray();
      edges = drawn.getEdgeArray();
      if ( labels != null && splitStep instanceof RingNodeSplitter )
      {
        // the labels follow their edges into the ring splitter's graph
        labels.followSplit( (RingNodeSplitter) splitStep );
      }
    }

    context = new NodeGraph( embedding, null, null, null );
    AttributeAccessor positions = null;
    try
    {
      placementStage.initialize( context );
      placementStage.applyLayout();
      if ( labels != null )
      {
        labels.setContext( context );
        labels.splitLabeledEdges();
      }

      positions = drawn.createNodeMap();
      drawingStage.setSpacing( gridSpacing );
      drawingStage.draw( context, positions );
      finishingStage.finish( drawn, embedding, nodes, edges, positions, gridSpacing );
      if ( labels != null )
      {
        labels.placeLabels();
        labels.reset();
      }
    }
    finally
    {
      context.dispose();
      if ( positions != null )
      {
        drawn.disposeNodeMap( positions );
      }
    }
    if ( splitStep != null )
    {
      // the step disposes its embedding and brings back the graph's own nodes and edges it took
      // out; what else was drawn was added by the layout
      Node[] drawnNodes = graph.getNodeArray();
      Edge[] drawnEdges = graph.getEdgeArray();
      splitStep.run();
      for ( int i = 0; i < keptEdges.length; i++ ) if ( !graph.contains( keptEdges[i] ) ) joinPieces( graph, routed, keptEdges[i] );
      removeAdded( graph, drawnNodes, drawnEdges, kept, keptEdges );
    }
    else
    {
      embedding.dispose();
    }
    if ( routed != embedding )
    {
      routed.dispose();
    }
  }

  /**
   * Brings back an edge that the embedding took out (a parallel edge, an edge with crossings) with
   * the route of the pieces that stood for it.
   */
  private static void joinPieces( LayoutGraph graph, EdgeRef embedding, Edge edge )
  {
    DoublyLinkedList points = new DoublyLinkedList();
    for ( EdgeCursor ec = embedding.edgesOf( edge ); ec.ok(); ec.next() )
    {
      for ( Object p : graph.getPathPoints( ec.edge() ) ) if ( points.isEmpty() || !p.equals( points.last() ) ) points.add( p );
    }
    graph.reinsertEdge( edge );
    graph.setPathPoints( edge, points );
  }

  /**
   * Removes the drawn nodes and edges that are not among the kept ones.
   */
  private static void removeAdded( LayoutGraph graph, Node[] nodes, Edge[] edges, Node[] keptNodes, Edge[] keptEdges )
  {
    HashSet keep = new HashSet( Arrays.asList( keptNodes ) );
    keep.addAll( Arrays.asList( keptEdges ) );
    for ( int i = 0; i < edges.length; i++ )
    {
      if ( !keep.contains( edges[i] ) && graph.contains( edges[i] ) )
      {
        graph.removeEdge( edges[i] );
      }
    }
    for ( int i = 0; i < nodes.length; i++ )
    {
      if ( !keep.contains( nodes[i] ) && graph.contains( nodes[i] ) )
      {
        graph.removeNode( nodes[i] );
      }
    }
  }


  /**
   * Takes the embedding of the drawing as it stands, which must have no crossing.
   */
  public static void embedDrawing( LayoutGraph graph, Node[] nodes, EdgeRef embedding )
  {
    Node leftmost = null;
    for ( int i = 0; i < nodes.length; i++ )
    {
      final Node n = nodes[i];
      // parallel edges lie on one angle: by their index one way round at one end, the other way at the other
      n.sortOutEdges( ( a, b ) -> angle( graph, (Edge) a ) != angle( graph, (Edge) b ) ? Double.compare( angle( graph, (Edge) a ), angle( graph, (Edge) b ) )
          : Integer.compare( embedding.isReversed( (Edge) a ) ? -1 - embedding.getReverse( (Edge) a ).index() : ( (Edge) a ).index(),
              embedding.isReversed( (Edge) b ) ? -1 - embedding.getReverse( (Edge) b ).index() : ( (Edge) b ).index() ) );
      if ( n.outDegree() > 0 && ( leftmost == null || graph.getCenterX( n ) < graph.getCenterX( leftmost ) ) )
      {
        leftmost = n;
      }
    }
    embedding.computeFaces();
    if ( leftmost != null )
    {
      // nothing lies west of the leftmost node: the outer face holds its corner that faces west
      embedding.markOuterEdge( leftmost.firstOutEdge() );
    }
  }

  /**
   * The clockwise angle from north to the edge in the drawing.
   */
  private static double angle( LayoutGraph graph, Edge e )
  {
    double dx = graph.getCenterX( e.getTarget() ) - graph.getCenterX( e.getSource() );
    double dy = graph.getCenterY( e.getTarget() ) - graph.getCenterY( e.getSource() );
    double a = Math.atan2( dx, -dy );
    return a < 0 ? a + 2 * Math.PI : a;
  }
}
