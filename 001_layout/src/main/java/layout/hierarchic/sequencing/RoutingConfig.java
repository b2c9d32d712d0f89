package layout.hierarchic.sequencing;

import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import app.layout.AbstractLayouter;
import app.util.Accessors;
import geom.Point;
import geom.Segment2;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import layout.routing.DefaultLayerer;

/**
 * The incremental hierarchic layouter: it runs the package's stages on its own layer and layout
 * data. Layering ({@link LayererStage} with a classic layerer), long edges split into chains of
 * bend nodes, ordering within the layers ({@link SubgraphLayerSequencer}, which sweeps the layers
 * to reduce the crossings between neighbouring layers; it starts from the order by the current x,
 * and with nodes marked under {@link LayoutKeys#FIXED_KEY} it only places those, so that the
 * others keep the order of a layout run before; the constraints of a constraint factory are kept
 * by {@link SequenceConstraints}), ports spread over the node sides their constraints ask
 * ({@link EdgeOrderer}), node placement
 * ({@link EdgeRouter5} with the distances of a {@link CostCombiner}), orthogonal routing through
 * the channels between the layers ({@link EdgeRouter3} separates the horizontal segments of a
 * channel) and self-loops ({@link EdgeRouter}). Layers run top to bottom; edges against the
 * layering are routed reversed and turned back at the end.
 */
public class RoutingConfig extends AbstractLayouter
{
  private final SpacingSettings spacingSettings = new SpacingSettings();
  private final PortConstraintSettings portSettings = new PortConstraintSettings();
  private final PathApplier layerer = new LayererStage( new DefaultLayerer() );
  private final Arranger initialOrder = new ComparatorLayerSorter( new CenterXComparator() );
  private final Arranger sequencer = new SubgraphLayerSequencer();
  private final Layouter placer = new EdgeRouter5();
  private final LayoutStepper distances = new CostCombiner();

  private LayoutGraph graph;
  private final Map nodeData = new HashMap();
  private final Map edgeData = new HashMap();

  /**
   * Self-loops and parallel edges get their own ports and routes here, so the parallel-edge stage
   * is off: it would lay shifted copies of one loop over the others.
   */
  public RoutingConfig()
  {
    setBalanced( false );
  }

  /** The edge spacing of the layout: least segment lengths at the ends and between edges. */
  public SpacingSettings getSpacingSettings()
  {
    return spacingSettings;
  }

  /** The node settings of the layout, among them the alignment of nodes within their layer. */
  public PortConstraintSettings getPortSettings()
  {
    return portSettings;
  }

  /**
   * Sequence constraints for the nodes of the graph, registered on it for a sequencing stage that
   * reads them.
   */
  public SequenceConstraintFactory createConstraintFactory( LayoutGraph graph )
  {
    return new SequenceConstraints2( graph );
  }

  protected void doLayoutCore( LayoutGraph graph )
  {
    if( graph.nodeCount() == 0 )
    {
      return;
    }
    this.graph = graph;
    Provider provider = new Provider();
    Layers layers = new Layers();
    try
    {
      for( Segment s = graph.nodes(); s.ok(); s.next() )
      {
        nodeData.put( s.getHead(), new NodeData( (byte) 0 ) );
      }
      for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
      {
        edgeData.put( ec.edge(), new EdgeData( ec.edge() ) );
      }

      EdgeRouter selfloops = new EdgeRouter();
      selfloops.processGraph( graph );

      layerer.applyPath( graph, layers, provider );
      for( int i = 0; i < layers.getSize(); i++ )
      {
        for( ListCell c = layers.getEntry( i ).getNodes().firstCell(); c != null; c = c.next() )
        {
          ( (NodeData) nodeData.get( c.getValue() ) ).layer = i;
        }
      }

      EdgeList reversed = new EdgeList();
      EdgeList sameLayer = new EdgeList();
      EdgeList longEdges = new EdgeList();
      for( Edge e : graph.getEdgeArray() )
      {
        int source = layerOf( e.getSource() );
        int target = layerOf( e.getTarget() );
        if( source > target )
        {
          graph.reverseEdge( e );
          reversed.add( e );
          ( (EdgeData) edgeData.get( e ) ).reversed = true;
        }
        if( source == target )
        {
          sameLayer.add( e );
          graph.hideEdge( e );
        }
        else if( Math.abs( source - target ) > 1 )
        {
          longEdges.add( e );
        }
      }
      for( ListCell c = longEdges.firstCell(); c != null; c = c.next() )
      {
        splitEdge( (Edge) c.getValue(), layers );
      }

      // the crossing minimizer asks the group support for the groups; without groups it is idle
      OrthogonalRouter groups = new OrthogonalRouter( graph, provider, null );
      graph.setDataProvider( LayoutKeys.ROUTER_KEY, Accessors.constant( groups ) );
      boolean ownStrategy = graph.getData( LayoutKeys.SEQUENCE_STRATEGY_KEY ) == null;
      if( ownStrategy )
      {
        graph.setDataProvider( LayoutKeys.SEQUENCE_STRATEGY_KEY, Accessors.constant( graph.getData( SequenceConstraintFactory.mementoKey ) == null ? null : new SequenceConstraints( false ) ) );
      }
      try
      {
        initialOrder.arrange( graph, layers, provider, null );
        sequencer.arrange( graph, layers, provider, null );
      }
      finally
      {
        groups.release();
        graph.removeDataProvider( LayoutKeys.ROUTER_KEY );
        if( ownStrategy )
        {
          graph.removeDataProvider( LayoutKeys.SEQUENCE_STRATEGY_KEY );
        }
      }
      numberPositions( layers );
      // the loops are routed relative to their nodes before placement, so that the borders they
      // mark keep the neighbours and the next layer clear of them
      selfloops.assignPorts( graph, provider );
      // the ends the orderer puts on no side (a source asked to the north, a target to the south)
      // stay at the bottom and top centre
      for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
      {
        graph.setSourcePoint( ec.edge(), new Point( 0, 0.5 * graph.getHeight( ec.edge().getSource() ) ) );
        graph.setTargetPoint( ec.edge(), new Point( 0, -0.5 * graph.getHeight( ec.edge().getTarget() ) ) );
      }
      EdgeOrderer ports = new EdgeOrderer();
      ports.setGraph( new SameLayerEdgeSupport( provider, null ) );
      ports.setMapper( selfloops );
      ports.route( graph, layers, provider, null );
      selfloops.layoutEdges( graph, layers, provider );
      placer.layout( graph, provider, layers );
      distances.applyStart( graph, layers, provider );
      placer.layoutWithContext( graph, provider, layers, distances );
      distances.applyEnd( graph, layers, provider );

      routeChannels( layers );
      for( ListCell c = longEdges.firstCell(); c != null; c = c.next() )
      {
        joinEdge( (Edge) c.getValue() );
      }
      for( ListCell c = sameLayer.firstCell(); c != null; c = c.next() )
      {
        graph.reinsertEdge( (Edge) c.getValue() );
        routeSameLayerEdge( (Edge) c.getValue() );
      }
      for( ListCell c = reversed.firstCell(); c != null; c = c.next() )
      {
        reversePath( (Edge) c.getValue() );
      }

      selfloops.ensureAllInGraph( graph );
      selfloops.offsetBends( graph, layers, provider );
    }
    finally
    {
      nodeData.clear();
      edgeData.clear();
      this.graph = null;
    }
  }

  private int layerOf( Node node )
  {
    return ( (NodeData) nodeData.get( node ) ).layer;
  }

  /** Replaces the edge by a chain through one bend node per layer it crosses. */
  private void splitEdge( Edge edge, Layers layers )
  {
    Node source = edge.getSource();
    Node target = edge.getTarget();
    int from = layerOf( source );
    int to = layerOf( target );
    Node last = source;
    for( int layer = from + 1; layer <= to; layer++ )
    {
      Node next = target;
      if( layer < to )
      {
        next = graph.createNode();
        graph.setSize( next, 0, 0 );
        // between the ends, so that an order by x keeps the chain where the edge ran
        double t = ( layer - from ) / (double) ( to - from );
        graph.setCenter( next, graph.getCenterX( source ) + t * ( graph.getCenterX( target ) - graph.getCenterX( source ) ), 0 );
        NodeData data = new NodeData( (byte) 1 );
        data.edge = edge;
        data.layer = layer;
        nodeData.put( next, data );
        layers.getEntry( layer ).addNode( next );
      }
      Edge segment = graph.createEdge( last, next );
      EdgeData data = new EdgeData( edge );
      data.reversed = ( (EdgeData) edgeData.get( edge ) ).reversed;
      edgeData.put( segment, data );
      last = next;
    }
    graph.hideEdge( edge );
  }

  /** Gives the edge back the route of its chain and removes the chain's bend nodes. */
  private void joinEdge( Edge edge )
  {
    graph.reinsertEdge( edge );
    app.labellayout.EdgePath path = graph.getEdgePath( edge );
    path.clearPoints();
    Node node = edge.getSource();
    Edge segment = null;
    for( Edge e = node.firstOutEdge(); e != null; e = e.getNextOut() )
    {
      if( e != edge && ( (EdgeData) edgeData.get( e ) ).edge == edge )
      {
        segment = e;
      }
    }
    graph.setSourcePoint( edge, graph.getSourcePoint( segment ) );
    while( true )
    {
      app.labellayout.EdgePath part = graph.getEdgePath( segment );
      for( int i = 0; i < part.getPointCount(); i++ )
      {
        Point p = part.getPoint( i );
        path.addPoint( p.x, p.y );
      }
      Node next = segment.getTarget();
      if( next == edge.getTarget() )
      {
        graph.setTargetPoint( edge, graph.getTargetPoint( segment ) );
        break;
      }
      segment = next.firstOutEdge();
      graph.removeNode( next );
    }
  }

  /** Turns a reversed edge back, its route with it. */
  private void reversePath( Edge edge )
  {
    graph.reverseEdge( edge );
    app.labellayout.EdgePath path = graph.getEdgePath( edge );
    Point source = path.getSourcePoint();
    Point target = path.getTargetPoint();
    List points = new ArrayList();
    for( int i = path.getPointCount() - 1; i >= 0; i-- )
    {
      points.add( path.getPoint( i ) );
    }
    path.clearPoints();
    for( int i = 0; i < points.size(); i++ )
    {
      path.addPoint( ( (Point) points.get( i ) ).x, ( (Point) points.get( i ) ).y );
    }
    path.setSourcePoint( target );
    path.setTargetPoint( source );
  }

  private void numberPositions( Layers layers )
  {
    for( int i = 0; i < layers.getSize(); i++ )
    {
      int position = 0;
      for( ListCell c = layers.getEntry( i ).getNodes().firstCell(); c != null; c = c.next() )
      {
        ( (NodeData) nodeData.get( c.getValue() ) ).position = position++;
      }
    }
  }

  /** The least length of the segment at the source of an edge, and at its target. */
  private double firstSegmentLength()
  {
    return spacingSettings.isReversed() ? spacingSettings.getEdgeSpacing() : spacingSettings.getNodeSpacing();
  }

  private double lastSegmentLength()
  {
    return spacingSettings.isReversed() ? spacingSettings.getNodeSpacing() : spacingSettings.getEdgeSpacing();
  }

  /**
   * Routes the edges between each pair of neighbouring layers: from the source port (set by
   * {@link EdgeOrderer}) down to a horizontal segment in the channel, then down into the target
   * port. The lower layers move down to make room for the channel.
   */
  private void routeChannels( Layers layers )
  {
    for( int i = 0; i + 1 < layers.getSize(); i++ )
    {
      double bottom = -Double.MAX_VALUE;
      for( ListCell c = layers.getEntry( i ).getNodes().firstCell(); c != null; c = c.next() )
      {
        Node n = (Node) c.getValue();
        Segment2 border = ( (NodeData) nodeData.get( n ) ).getLabelBox( 2 );
        bottom = Math.max( bottom, graph.getY( n ) + ( border == null ? graph.getHeight( n ) : border.getMax() ) );
      }
      double top = Double.MAX_VALUE;
      for( ListCell c = layers.getEntry( i + 1 ).getNodes().firstCell(); c != null; c = c.next() )
      {
        Segment2 border = ( (NodeData) nodeData.get( c.getValue() ) ).getLabelBox( 0 );
        top = Math.min( top, graph.getY( (Node) c.getValue() ) + ( border == null ? 0 : border.getTop() ) );
      }

      EdgeRouter3 channel = new EdgeRouter3();
      channel.setMinLimit( 0 );
      List segments = new ArrayList();
      for( ListCell c = layers.getEntry( i ).getNodes().firstCell(); c != null; c = c.next() )
      {
        for( Edge e = ( (Node) c.getValue() ).firstOutEdge(); e != null; e = e.getNextOut() )
        {
          double xs = graph.getSourcePointAbs( e ).x;
          double xt = graph.getTargetPointAbs( e ).x;
          if( Math.abs( xs - xt ) > 1e-9 )
          {
            // the end at the source connects to the side where the channel starts
            channel.addSegmentAt( e, 0, spacingSettings.getMargin(), xs, true, xt, false );
            segments.add( e );
          }
        }
      }
      double extent = 0;
      if( !segments.isEmpty() )
      {
        channel.compact();
        for( int k = 0; k < segments.size(); k++ )
        {
          extent = Math.max( extent, channel.getPosition( segments.get( k ) ) );
        }
      }
      double start = bottom + firstSegmentLength();
      double shift = start + extent + lastSegmentLength() - top;
      for( int l = i + 1; l < layers.getSize(); l++ )
      {
        for( ListCell c = layers.getEntry( l ).getNodes().firstCell(); c != null; c = c.next() )
        {
          Node n = (Node) c.getValue();
          graph.setLocation( n, graph.getX( n ), graph.getY( n ) + shift );
        }
      }
      for( ListCell c = layers.getEntry( i ).getNodes().firstCell(); c != null; c = c.next() )
      {
        for( Edge e = ( (Node) c.getValue() ).firstOutEdge(); e != null; e = e.getNextOut() )
        {
          app.labellayout.EdgePath path = graph.getEdgePath( e );
          path.clearPoints();
          if( segments.contains( e ) )
          {
            double y = start + channel.getPosition( e );
            path.addPoint( graph.getSourcePointAbs( e ).x, y );
            path.addPoint( graph.getTargetPointAbs( e ).x, y );
          }
        }
      }
    }
  }

  /** An edge between two nodes of one layer runs below the layer, leaving and entering at the bottom. */
  private void routeSameLayerEdge( Edge e )
  {
    Node source = e.getSource();
    Node target = e.getTarget();
    double y = Math.max( graph.getY( source ) + graph.getHeight( source ), graph.getY( target ) + graph.getHeight( target ) )
      + 0.5 * firstSegmentLength();
    app.labellayout.EdgePath path = graph.getEdgePath( e );
    path.clearPoints();
    graph.setSourcePoint( e, new Point( 0, 0.5 * graph.getHeight( source ) ) );
    graph.setTargetPoint( e, new Point( 0, 0.5 * graph.getHeight( target ) ) );
    path.addPoint( graph.getCenterX( source ), y );
    path.addPoint( graph.getCenterX( target ), y );
  }

  /** Orders the nodes of a layer by their current x, so a layout run before keeps its order. */
  private final class CenterXComparator implements Comparator
  {
    public int compare( Object o1, Object o2 )
    {
      return Double.compare( graph.getCenterX( (Node) o1 ), graph.getCenterX( (Node) o2 ) );
    }
  }

  /** The layer and edge data of the graph being laid out. */
  private final class Provider implements LayoutDataProvider
  {
    public SequenceItem getNodeData( Edge e )
    {
      return (SequenceItem) edgeData.get( e );
    }

    public LayoutContext getEdgeStyle( Node n )
    {
      return (LayoutContext) nodeData.get( n );
    }
  }

  /**
   * Layout data of a node: mode 0 for a node of the graph, mode 1 for a bend node of a long edge.
   * This layouter makes no group border, label or port nodes, so the members about those answer
   * none; the side borders of a node hold the room its self-loops take.
   */
  private final class NodeData implements LayoutKeys.Info, LayoutKeys.EdgeMode
  {
    private final byte mode;
    private int layer;
    private int position;
    private Edge edge;
    private Node owner;
    private SortableKey sortKey;
    private final Segment2[] borders = new Segment2[4];

    NodeData( byte mode )
    {
      this.mode = mode;
    }

    public Node getGraph() { return owner; }
    public Segment2 getLabelBox( int dataIndex ) { return borders[dataIndex]; }
    /** The border of a side (top, right, bottom, left) with the node at the origin, made on first use. */
    public Segment2 getLabelBoxInLayout( int labelIdentifier, NodeLayout nodeLayout )
    {
      if( borders[labelIdentifier] == null )
      {
        double side = labelIdentifier == 1 ? nodeLayout.getWidth() : labelIdentifier == 2 ? nodeLayout.getHeight() : 0;
        borders[labelIdentifier] = new Segment2( side );
      }
      return borders[labelIdentifier];
    }
    public ListCell getNodeLocations() { return null; }
    public int getNodeCount() { return 0; }
    public byte getMode() { return mode; }
    public Object getDataKey() { return null; }
    public Node getSourceGraph() { return null; }
    public Edge getFirstEdge() { return edge; }
    public int getEdgeCount() { return layer; }
    public int getNodeTotal() { return position; }
    public Node getTargetGraph() { return null; }
    public EntrySet getRouter() { return null; }
    public LayoutKeys.EdgeMode getEdgeMode() { return this; }
    public PortConstraintSettings getPortAssigner() { return portSettings; }
    public SortableKey getPathContext() { return sortKey; }
    public int getPosition() { return position; }
    public int getLayer() { return layer; }
    public ListCell firstEdgeCell() { return null; }
    public Edge getEdge() { return edge; }
    public void setNode( Node node ) { this.owner = node; }
    public void setSortKey( SortableKey key ) { this.sortKey = key; }
    /** No node of this layouter is bound to a side of its layer. */
    public int getSide() { return 0; }
  }

  /** Layout data of an edge: the edge of the graph it belongs to and that edge's port constraints. */
  private final class EdgeData implements SequenceItem
  {
    private final Edge edge;
    private boolean flagged;
    /** The edge runs against the layering and was turned: its ends' constraints swap. */
    private boolean reversed;

    EdgeData( Edge edge )
    {
      this.edge = edge;
    }

    public byte getKind() { return NONE; }
    public Node getNode() { return null; }
    public Edge getEdge() { return edge; }
    public LayerPosition getSourcePort() { return port( reversed ? LayerPosition.getTargetPosition( graph, edge ) : LayerPosition.getSourcePosition( graph, edge ), LayerPosition.SOUTH ); }
    public Collection getEdgesIn() { return Collections.EMPTY_LIST; }
    public LayerPosition getTargetPort() { return port( reversed ? LayerPosition.getSourcePosition( graph, edge ) : LayerPosition.getTargetPosition( graph, edge ), LayerPosition.NORTH ); }
    public Collection getEdgesOut() { return Collections.EMPTY_LIST; }
    public Object getSourceKey() { return null; }
    public Object getTargetKey() { return null; }
    public Object getKey() { return null; }
    public boolean isFixed() { return false; }
    public boolean isAnchored() { return false; }
    public SpacingSettings getLayoutData() { return spacingSettings; }
    public void setFlagged( boolean flag ) { this.flagged = flag; }
    public boolean isMarked() { return flagged; }

    /**
     * An end with no side asked (no constraint, or any side) gets the layouter's own side, weakly,
     * so that the port orderer has a side for every end; a loop's ends stay as given, as the loop
     * router picks its sides itself.
     */
    private LayerPosition port( LayerPosition given, byte side )
    {
      return given != null && !given.isAtAnySide() || edge.isLoop() ? given : LayerPosition.create( side, false );
    }
  }

  /** The layers, top to bottom. */
  private static final class Layers implements EntrySet
  {
    private final List layers = new ArrayList();

    public int getSize() { return layers.size(); }

    public Group getEntry( int index ) { return (Group) layers.get( index ); }

    /** A new layer of the given type, inserted at the index. */
    public Group findEntry( byte type, int index )
    {
      Layer layer = new Layer( this, type );
      layers.add( index, layer );
      return layer;
    }

    /** Removes the layer at the index. */
    public void setState( int index ) { layers.remove( index ); }

    public EntrySet copy()
    {
      Layers copy = new Layers();
      for( int i = 0; i < layers.size(); i++ )
      {
        Layer layer = (Layer) layers.get( i );
        Layer c = new Layer( copy, layer.type );
        c.setNodes( layer.nodes );
        copy.layers.add( c );
      }
      return copy;
    }
  }

  /** One layer: its nodes in order, its same-layer edges and its bounds. */
  private static final class Layer implements Group
  {
    private final Layers owner;
    private final byte type;
    private EdgePath nodes = new EdgePath();
    private final EdgeList edges = new EdgeList();
    private DoublyLinkedList bounds = new DoublyLinkedList();

    Layer( Layers owner, byte type )
    {
      this.owner = owner;
      this.type = type;
    }

    public void addNode( Node node ) { nodes.add( node ); }
    public void addEdge( Edge e ) { edges.add( e ); }
    public DoublyLinkedList getBounds() { return bounds; }
    public void removeNode( Node node ) { nodes.remove( node ); }
    public void clear() { nodes.clear(); }
    public EdgePath getNodes() { return nodes; }
    public void setBounds( DoublyLinkedList bounds ) { this.bounds = bounds; }
    public byte getMode() { return type; }
    public int getCount() { return nodes.size(); }
    public int getIndex() { return owner.layers.indexOf( this ); }
    public void setNodes( DoublyLinkedList nodes ) { this.nodes = new EdgePath( nodes ); }
    public void addFirst( Node node ) { nodes.addFirst( node ); }

    public Group copy()
    {
      Layer copy = new Layer( owner, type );
      copy.setNodes( nodes );
      return copy;
    }
  }
}
