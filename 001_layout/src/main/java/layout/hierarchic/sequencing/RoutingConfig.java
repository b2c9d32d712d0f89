package layout.hierarchic.sequencing;

import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import app.labellayout.Bend;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import app.labellayout.PortCandidateSet;
import app.layout.AbstractLayouter;
import app.util.Accessors;
import geom.Point;
import geom.Segment2;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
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
 * by {@link SequenceConstraints}; edges that share a group id at an end are bundled by the
 * {@link OrthogonalEdgeRouter} through nodes on layers of their own), ports spread over the node
 * sides their constraints or the port candidates of their node ({@link PortAssigner}) ask
 * ({@link EdgeOrderer}), node placement
 * ({@link EdgeRouter5} with the distances of a {@link CostCombiner}), orthogonal routing through
 * the channels between the layers ({@link EdgeRouter3} separates the horizontal segments of a
 * channel) and self-loops ({@link EdgeRouter}). Nested groups are kept together in each layer and
 * laid out around their members by the group support ({@link OrthogonalRouter}). Layers run top
 * to bottom; edges against the layering are routed reversed and turned back at the end.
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
  private final PortStage portStage = new PortAssigner();

  private LayoutGraph graph;
  private final Map nodeData = new HashMap();
  private final Map edgeData = new HashMap();

  /**
   * Self-loops and parallel edges get their own ports and routes here, so the parallel-edge stage
   * is off: it would lay shifted copies of one loop over the others. Root groups are laid out as
   * lanes around their members ({@link TreeLayouter}); the components are laid out together, so
   * that each lane spans all of them.
   */
  public RoutingConfig()
  {
    setBalanced( false );
    addStage( new TreeLayouter() );
    // the group support lays out the nested groups around their members
    setGroupNodeHidingEnabled( false );
    setComponentLayouterEnabled( false );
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
    OrthogonalRouter groups = null;
    boolean hidden = false;
    try
    {
      DataMap2 lanes = graph.getDataProvider( LayoutKeys.LAYER_KEY );
      for( Segment s = graph.nodes(); s.ok(); s.next() )
      {
        NodeData data = new NodeData( (byte) 0 );
        data.sortKey = lanes == null ? null : (SortableKey) lanes.get( s.getHead() );
        nodeData.put( s.getHead(), data );
      }
      for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
      {
        edgeData.put( ec.edge(), new EdgeData( ec.edge() ) );
      }
      // the group support reads the nested groups (the root groups are lanes, see TreeLayouter)
      // and hides the group nodes with their edges; the sequencer asks it for the groups, without
      // groups it is idle
      groups = new OrthogonalRouter( graph, provider, null );
      graph.setDataProvider( LayoutKeys.ROUTER_KEY, Accessors.constant( groups ) );
      groups.start();
      hidden = true;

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
      // an edge at a nested group node ends, while the layout runs, at a node of no size in the
      // group, in the layer of the group nearest to the other end
      LayeredGraphOps ops = new LayeredGraphOps( layers );
      groups.routeEdges( layers );
      groups.layoutGroupsTo( layers, ops );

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
      }

      // edges that share a group id at an end are bundled through group nodes on layers of their
      // own
      OrthogonalEdgeRouter edgeGroups = new OrthogonalEdgeRouter();
      EdgeList grouped = new EdgeList();
      for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
      {
        SequenceItem data = (SequenceItem) edgeData.get( ec.edge() );
        if( data.getSourceKey() != null || data.getTargetKey() != null )
        {
          grouped.add( ec.edge() );
        }
      }
      edgeGroups.routeEdges( graph, layers, provider, ops );
      // the bundled edges now run through their parts; the router puts them back with their routes
      for( ListCell c = grouped.firstCell(); c != null; c = c.next() )
      {
        if( graph.contains( (Edge) c.getValue() ) )
        {
          graph.hideEdge( (Edge) c.getValue() );
        }
      }
      for( Edge e : graph.getEdgeArray() )
      {
        if( layerOf( e.getTarget() ) - layerOf( e.getSource() ) > 1 )
        {
          longEdges.add( e );
        }
      }
      for( ListCell c = longEdges.firstCell(); c != null; c = c.next() )
      {
        splitEdge( (Edge) c.getValue(), layers );
      }
      // the layers each group spans, the bend nodes that run inside a group, the group's nodes
      // in each of its layers; the nodes the bundles run through belong to no group
      GroupNode top = groups.getNodeData( null );
      for( Segment s = graph.nodes(); s.ok() && top != null; s.next() )
      {
        NodeData data = (NodeData) nodeData.get( s.getHead() );
        if( data.mode == 0 && data.owner == null )
        {
          top.addChild( s.getHead() );
        }
      }
      groups.routeEdges( layers );
      groups.refreshNodeData( layers );
      groups.assignTracks( layers );
      for( Segment s = graph.nodes(); s.ok(); s.next() )
      {
        // a bend node inside a group runs in the group's lane
        NodeData data = (NodeData) nodeData.get( s.getHead() );
        if( data.mode == 1 && data.owner != null )
        {
          data.sortKey = ( (NodeData) nodeData.get( data.owner ) ).sortKey;
        }
      }

      boolean ownStrategy = graph.getData( LayoutKeys.SEQUENCE_STRATEGY_KEY ) == null;
      if( ownStrategy )
      {
        graph.setDataProvider( LayoutKeys.SEQUENCE_STRATEGY_KEY, Accessors.constant( graph.getData( SequenceConstraintFactory.mementoKey ) == null ? null : new SequenceConstraints( false ) ) );
      }
      // the lanes of the root groups (TreeLayouter) get their ranks, which the sequencer keeps in
      // order and the node placer places side by side
      PortSequencer ranks = new PortSequencer();
      ranks.computeRanks( graph, layers, provider );
      try
      {
        initialOrder.arrange( graph, layers, provider, ops );
        sequencer.arrange( graph, layers, provider, ops );
      }
      finally
      {
        if( ownStrategy )
        {
          graph.removeDataProvider( LayoutKeys.SEQUENCE_STRATEGY_KEY );
        }
      }
      // each group, now side by side in its layers, gets a border node at its left (BEGIN) and
      // right (END) in each of them, as tall as its nodes there; the placer keeps a group's
      // borders on one line, and the edges between the border nodes of neighbouring layers
      // show it the edges that cross them
      groups.splitEdges( layers, ops );
      // a group sorted among nodes of another lane (where it has no nodes of its own) goes back
      // into its lane
      ranks.reorderEdges( graph, layers, provider );
      groups.dumpNodes( layers );
      groups.splitTracks( layers, ops );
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
      portStage.applyFinal( graph, layers, provider, ops );
      EdgeOrderer ports = new EdgeOrderer();
      ports.setGraph( new SameLayerEdgeSupport( provider, ops ) );
      ports.setMapper( selfloops );
      ports.route( graph, layers, provider, ops );
      selfloops.layoutEdges( graph, layers, provider );
      placer.layout( graph, provider, layers );
      distances.applyStart( graph, layers, provider );
      placer.layoutWithContext( graph, provider, layers, distances );
      distances.applyEnd( graph, layers, provider );
      groups.flushEdgeStack();

      routeChannels( layers );
      for( ListCell c = longEdges.firstCell(); c != null; c = c.next() )
      {
        joinEdge( (Edge) c.getValue() );
      }
      edgeGroups.applyRoutes( graph, layers, provider );
      edgeGroups.reset( graph );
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
      // the group nodes come back around their border nodes
      hidden = false;
      groups.stop();
      groups.placeSegments( layers );
      for( ListCell c = ops.groupEnds.firstCell(); c != null; c = c.next() )
      {
        joinGroupEnd( groups, (Node) c.getValue() );
      }
      groups.cleanUpEdges( layers );
    }
    finally
    {
      if( hidden )
      {
        groups.stop();
      }
      if( groups != null )
      {
        groups.release();
        graph.removeDataProvider( LayoutKeys.ROUTER_KEY );
      }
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

  /**
   * Gives the edges at the node that stood for the end of edges at a group node back to the group
   * node, their routes cut at the group's border, and removes the node.
   */
  private void joinGroupEnd( OrthogonalRouter groups, Node end )
  {
    Node group = ( (NodeData) nodeData.get( end ) ).owner;
    geom.Rectangle2 box = new geom.Rectangle2( graph.getX( group ), graph.getY( group ), graph.getWidth( group ), graph.getHeight( group ) );
    for( Edge e : new EdgeList( end.edges() ).toEdgeArray() )
    {
      DoublyLinkedList points = graph.getPathPoints( e );
      groups.clipPath( points, e.getSource() == end, e.getTarget() == end, box );
      graph.reconnectEdge( e, e.getSource() == end ? group : e.getSource(), e.getTarget() == end ? group : e.getTarget() );
      graph.setPathPoints( e, points );
    }
    graph.removeNode( end );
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
    Point sourcePort = sameLayerPort( e, source, LayerPosition.getSourcePosition( graph, e ) );
    Point targetPort = sameLayerPort( e, target, LayerPosition.getTargetPosition( graph, e ) );
    graph.setSourcePoint( e, sourcePort );
    graph.setTargetPoint( e, targetPort );
    path.addPoint( graph.getCenterX( source ) + sourcePort.x, y );
    path.addPoint( graph.getCenterX( target ) + targetPort.x, y );
  }

  /**
   * The end of the same-layer edge at the node: the centre of the right or left side where the end
   * asks for it; where the end has no side of its own, the first port candidate of the node
   * (PortCandidateSet.DP_KEY) with a point at the bottom or a side and room left (as many ends as
   * its connections), or the first such candidate when none has room; else the bottom centre.
   */
  private Point sameLayerPort( Edge e, Node node, LayerPosition given )
  {
    if( given != null && ( given.getSide() == LayerPosition.EAST || given.getSide() == LayerPosition.WEST ) )
    {
      return new Point( ( given.getSide() == LayerPosition.EAST ? 0.5 : -0.5 ) * graph.getWidth( node ), 0 );
    }
    DataMap2 sets = graph.getDataProvider( PortCandidateSet.DP_KEY );
    PortCandidateSet set = sets == null || given != null && !given.isAtAnySide() ? null : (PortCandidateSet) sets.get( node );
    Point first = null;
    for( Iterator it = set == null ? Collections.emptyIterator() : set.iterator(); it.hasNext(); )
    {
      PortCandidateSet.Candidate c = (PortCandidateSet.Candidate) it.next();
      Bend b = c.getCandidate();
      if( b.isFixed() && ( b.getSides() & ( LayerPosition.SOUTH | LayerPosition.EAST | LayerPosition.WEST ) ) != 0 )
      {
        Point p = new Point( b.getX(), b.getY() );
        int taken = 0;
        for( EdgeCursor ec = node.edges(); ec.ok(); ec.next() )
        {
          Edge o = ec.edge();
          taken += o != e && p.equals( o.getSource() == node ? graph.getSourcePoint( o ) : graph.getTargetPoint( o ) ) ? 1 : 0;
        }
        if( taken < c.getConnections() )
        {
          return p;
        }
        first = first == null ? p : first;
      }
    }
    return first != null ? first : new Point( 0, 0.5 * graph.getHeight( node ) );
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
   * Layout data of a node: mode 0 for a node of the graph, mode 1 for a bend node of a long edge,
   * modes 12 and 13 for the left and right border nodes of a group in a layer. This layouter makes
   * no label or port nodes, so the members about those answer none; the side borders of a node
   * hold the room its self-loops take.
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
    /** The group whose border a border node is. */
    public Node getSourceGraph() { return mode == 12 || mode == 13 ? owner : null; }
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
    /** The source and target ports a stage set in place of the given ones, or null. */
    private LayerPosition[] setPorts;
    /** The port candidates of the source and target end, made on first use. */
    private final Collection[] candidates = new Collection[2];

    EdgeData( Edge edge )
    {
      this.edge = edge;
    }

    public byte getKind() { return NONE; }
    public Node getNode() { return null; }
    public Edge getEdge() { return edge; }
    public LayerPosition getSourcePort() { return setPorts != null ? setPorts[0] : port( reversed ? LayerPosition.getTargetPosition( graph, edge ) : LayerPosition.getSourcePosition( graph, edge ), LayerPosition.SOUTH ); }
    public Collection getEdgesIn() { return candidates( 0, reversed ? LayerPosition.getTargetPosition( graph, edge ) : LayerPosition.getSourcePosition( graph, edge ) ); }
    public LayerPosition getTargetPort() { return setPorts != null ? setPorts[1] : port( reversed ? LayerPosition.getSourcePosition( graph, edge ) : LayerPosition.getTargetPosition( graph, edge ), LayerPosition.NORTH ); }
    public Collection getEdgesOut() { return candidates( 1, reversed ? LayerPosition.getSourcePosition( graph, edge ) : LayerPosition.getTargetPosition( graph, edge ) ); }
    /** The group id of the edge at its source (for a turned edge, the one given at its target). */
    public Object getSourceKey() { return groupId( reversed ? app.layout.LayoutKeys.PEER_GROUP_ID_KEY : app.layout.LayoutKeys.GROUP_ID_KEY ); }
    public Object getTargetKey() { return groupId( reversed ? app.layout.LayoutKeys.GROUP_ID_KEY : app.layout.LayoutKeys.PEER_GROUP_ID_KEY ); }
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

    /**
     * A side given at an end is that end's one port candidate, made once, as the port stage finds
     * candidates by identity; an end with no side given has none and takes one of its node's
     * candidates (PortCandidateSet.DP_KEY) or the layouter's side.
     */
    private Collection candidates( int end, LayerPosition given )
    {
      if( candidates[end] == null )
      {
        candidates[end] = given == null || given.isAtAnySide() ? Collections.EMPTY_LIST : Collections.singletonList( Bend.create( given ) );
      }
      return candidates[end];
    }

    private Object groupId( Object key )
    {
      DataMap2 ids = graph.getDataProvider( key );
      return ids == null ? null : ids.get( edge );
    }
  }

  /**
   * The edits the stages make on the layered graph: nodes they add get this layouter's node data
   * (mode 1, as bend nodes, in the layer given; a bundle's node mode 0), edges they add stand for
   * the edge of the graph they are made for and take its data; an edge replaced by a chain leaves
   * the graph once the chain reaches its target, and is put back by the stage that joins its route.
   */
  private final class LayeredGraphOps implements SequenceGraphOps
  {
    private final Layers layers;
    /** The nodes that stand for the ends of edges at group nodes (splitNode). */
    private final EdgePath groupEnds = new EdgePath();

    LayeredGraphOps( Layers layers )
    {
      this.layers = layers;
    }

    public Group createLayer( boolean layered, int index ) { return layers.findEntry( (byte) 0, index ); }

    public Group getLayer( boolean layered, int i ) { return layers.getEntry( i ); }

    /** The layers of this layouter carry no flag. */
    public void setLayerFlag( Group layer, boolean b ) { }

    /** The edges that stand for the edge, from its source on, or null if none does. */
    public EdgeList getEdgeChain( Edge e )
    {
      EdgeList chain = new EdgeList();
      for( Edge part = findPart( e.getSource(), e ); part != null; part = findPart( part.getTarget(), e ) )
      {
        chain.add( part );
        if( part.getTarget() == e.getTarget() )
        {
          break;
        }
      }
      return chain.isEmpty() ? null : chain;
    }

    private Edge findPart( Node from, Edge e )
    {
      for( Edge part = from.firstOutEdge(); part != null; part = part.getNextOut() )
      {
        if( part != e && ( (EdgeData) edgeData.get( part ) ).edge == e )
        {
          return part;
        }
      }
      return null;
    }

    public EdgeList insertEdge( Edge edge )
    {
      if( edgeData.get( edge ) == null )
      {
        edgeData.put( edge, new EdgeData( edge ) );
      }
      int from = layerOf( edge.getSource() );
      int to = layerOf( edge.getTarget() );
      if( to - from <= 1 )
      {
        return null;
      }
      EdgeList chain = new EdgeList();
      Node last = edge.getSource();
      for( int layer = from + 1; layer < to; layer++ )
      {
        Node next = createNodeOnEdge( layers.getEntry( layer ), edge );
        chain.add( connectNodes( last, next, edge, last == edge.getSource(), false ) );
        last = next;
      }
      chain.add( connectNodes( last, edge.getTarget(), edge, false, true ) );
      return chain;
    }

    public void markEdge( Edge position ) { getSequenceItem( position ).setFlagged( true ); }

    public void markNode( Node n ) { graph.hideNode( n ); }

    public void resetNode( Node n ) { graph.reinsertNode( n ); }

    /** The node of the edge's chain next to its target (onRight) or to its source. */
    public Node findNodeOnEdge( Edge edge, boolean onRight )
    {
      EdgeList chain = getEdgeChain( edge );
      if( chain == null || chain.size() < 2 )
      {
        return null;
      }
      return onRight ? ( (Edge) chain.lastCell().getValue() ).getSource() : ( (Edge) chain.firstCell().getValue() ).getTarget();
    }

    public Edge getFirstEdgeOf( Node node ) { return getEdgeOfNode( node ); }

    /** Adds the node to the layer: as a node of the graph (mode 0), or as a bend node of the edge. */
    public Node insertNode( Group newLayer, Node node, Edge edge )
    {
      return addNode( newLayer, node, (byte) ( edge == null ? 0 : 1 ), edge );
    }

    private Node addNode( Group newLayer, Node node, byte mode, Edge edge )
    {
      NodeData data = new NodeData( mode );
      data.edge = edge;
      data.layer = newLayer.getIndex();
      nodeData.put( node, data );
      newLayer.addNode( node );
      return node;
    }

    public void removeNode( Node node )
    {
      layers.getEntry( layerOf( node ) ).removeNode( node );
      graph.removeNode( node );
    }

    /**
     * A node of no size for the edges bundled under the key: a node of the graph (mode 0), as the
     * placer chains a bend node to each bend node below it and a bundle fans out.
     */
    public Node createNodeFor( Group newLayer, Object node )
    {
      return addNode( newLayer, createDummyNode(), (byte) 0, null );
    }

    public Node createNodeOnEdge( Group newLayer, Edge ownerEdge )
    {
      Node node = createDummyNode();
      // between the ends, so that an order by x keeps the node where the edge ran
      graph.setCenter( node, 0.5 * ( graph.getCenterX( ownerEdge.getSource() ) + graph.getCenterX( ownerEdge.getTarget() ) ), 0 );
      return insertNode( newLayer, node, ownerEdge );
    }

    public Node createNodeInBounds( Group newLayer, Rectangle2D.Double box, Edge[] edge )
    {
      Node node = graph.createNode();
      graph.setSize( node, box.width, box.height );
      graph.setLocation( node, box.x, box.y );
      return insertNode( newLayer, node, edge.length > 0 ? edge[0] : null );
    }

    /** Removes the edges at the node. */
    public void clearNode( Node node )
    {
      while( node.firstOutEdge() != null )
      {
        graph.removeEdge( node.firstOutEdge() );
      }
      while( node.firstInEdge() != null )
      {
        graph.removeEdge( node.firstInEdge() );
      }
    }

    /** An edge from dummy to node for a part of the edge; the edge leaves the graph once a part reaches its target. */
    public Edge connectNodes( Node dummy, Node node, Edge edge, boolean edgeIsReversed, boolean onRight )
    {
      Edge part = createEdgeBetween( dummy, node, edge, edgeIsReversed, onRight );
      if( onRight && graph.contains( edge ) )
      {
        graph.hideEdge( edge );
      }
      return part;
    }

    public Edge createEdgeBetween( Node dummy, Node end, Edge edge, boolean edgeIsReversed, boolean onRight )
    {
      Edge part = graph.createEdge( dummy, end );
      EdgeData data = new EdgeData( edge );
      EdgeData given = (EdgeData) edgeData.get( edge );
      data.reversed = given.reversed;
      edgeData.put( part, data );
      return part;
    }

    public Edge reroute( Node n, Node dummy, Edge edge ) { return createEdgeBetween( n, dummy, edge, false, false ); }

    /** The part of the edge between the other node and a node of the layer. */
    public Edge findEdgeInLayer( Group currentPoll, Edge edge, Node otherNode )
    {
      for( Edge part = otherNode.firstOutEdge(); part != null; part = part.getNextOut() )
      {
        if( getSequenceItem( part ).getEdge() == edge && layerOf( part.getTarget() ) == currentPoll.getIndex() )
        {
          return part;
        }
      }
      for( Edge part = otherNode.firstInEdge(); part != null; part = part.getNextIn() )
      {
        if( getSequenceItem( part ).getEdge() == edge && layerOf( part.getSource() ) == currentPoll.getIndex() )
        {
          return part;
        }
      }
      return null;
    }

    public Edge getOppositeEdge( Edge edge ) { return edge.getTarget().getEdgeTo( edge.getSource() ); }

    /** The node of the edge's chain in the layer. */
    public Node getNodeAt( Group layer, Edge edge )
    {
      EdgeList chain = getEdgeChain( edge );
      for( ListCell c = chain == null ? null : chain.firstCell(); c != null; c = c.next() )
      {
        Node node = ( (Edge) c.getValue() ).getTarget();
        if( layerOf( node ) == layer.getIndex() )
        {
          return node;
        }
      }
      return null;
    }

    public Edge getEdgeOfNode( Node node ) { return getNodeInfo( node ).getFirstEdge(); }

    public LayoutContext getNodeInfo( Node node ) { return (LayoutContext) nodeData.get( node ); }

    public LayoutContext getEdgeInfo( Node source, Node target, Edge edge ) { return getNodeInfo( source ); }

    public LayoutContext getPortInfo( Node node, Edge edge ) { return getNodeInfo( node ); }

    public LayoutContext getInfoFor( Node node, Object edgeOrInfoObject, boolean edgeIsReversed ) { return getNodeInfo( node ); }

    /**
     * A new border node of the group node for the layer: its BEGIN node (side 12) or END node
     * (side 13); the caller puts it into the layer's list.
     */
    public Node getNeighbor( Node node, Group layer, byte side )
    {
      Node border = createDummyNode();
      NodeData data = new NodeData( side );
      data.layer = layer.getIndex();
      data.owner = node;
      // in the lane of its group
      data.sortKey = ( (NodeData) nodeData.get( node ) ).sortKey;
      nodeData.put( border, data );
      return border;
    }

    public Node createDummyNode()
    {
      Node node = graph.createNode();
      graph.setSize( node, 0, 0 );
      return node;
    }

    public SequenceItem getSequenceItem( Edge edge ) { return (SequenceItem) edgeData.get( edge ); }

    public SequenceItem getSequenceItemOf( Edge edge ) { return getSequenceItem( edge ); }

    public SequenceItem getSourceItem( Edge edge ) { return getSequenceItem( edge ); }

    /** The edge's ports are again the given ones. */
    public void resetEdge( Edge sd ) { ( (EdgeData) edgeData.get( sd ) ).setPorts = null; }

    /** Sets the port at the source (isVirtual) or target end of the edge's data, which it returns. */
    public SequenceItem createItem( Edge e, boolean isVirtual, LayerPosition anchor )
    {
      EdgeData data = (EdgeData) edgeData.get( e );
      if( data.setPorts == null )
      {
        data.setPorts = new LayerPosition[]{ data.getSourcePort(), data.getTargetPort() };
      }
      data.setPorts[isVirtual ? 0 : 1] = anchor;
      return data;
    }

    public Edge findEdge( Node source, Node target ) { return source.getEdgeTo( target ); }

    public Edge connect( Node source, Node target )
    {
      Edge edge = graph.createEdge( source, target );
      edgeData.put( edge, new EdgeData( edge ) );
      return edge;
    }

    /**
     * A node of no size in the layer, a member of the group node (in its lane), for the end of
     * the edge at the group node.
     */
    public Node splitNode( Node node, Object keyMap, Group layer, Edge edge )
    {
      Node end = addNode( layer, createDummyNode(), (byte) 0, null );
      NodeData data = (NodeData) nodeData.get( end );
      data.owner = node;
      data.sortKey = ( (NodeData) nodeData.get( node ) ).sortKey;
      groupEnds.add( end );
      return end;
    }
  }

  /** The layers, top to bottom. */
  private final class Layers implements EntrySet
  {
    private final List layers = new ArrayList();

    public int getSize() { return layers.size(); }

    public Group getEntry( int index ) { return (Group) layers.get( index ); }

    /** A new layer of the given type, inserted at the index. */
    public Group findEntry( byte type, int index )
    {
      Layer layer = new Layer( this, type );
      layers.add( index, layer );
      numberLayers( index + 1 );
      return layer;
    }

    /** Removes the layer at the index. */
    public void setState( int index )
    {
      layers.remove( index );
      numberLayers( index );
    }

    /** Gives the nodes of the layers from the index on the layer they are in now. */
    private void numberLayers( int from )
    {
      for( int i = from; i < layers.size(); i++ )
      {
        for( ListCell c = getEntry( i ).getNodes().firstCell(); c != null; c = c.next() )
        {
          ( (NodeData) nodeData.get( c.getValue() ) ).layer = i;
        }
      }
    }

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
