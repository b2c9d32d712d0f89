package app.layout.ports;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeList;
import app.core.GraphException;
import app.core.Node;
import app.core.Segment;
import app.dominators.GraphUtils;
import app.labellayout.EdgePath;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import app.layout.ports.AbstractOrthogonalLayouter.Direction;
import app.layout.ports.AbstractOrthogonalLayouter.OrientationMatrix;
import app.util.Accessors;
import geom.Point;
import geom.Segment2;

/**
 * The generic tree layouter. Every node's subtree is placed by the node's own Placer (from
 * PLACER_KEY, else the router's placer), children before their parents: the placer gets the
 * node's own shape and the shapes of its children's subtrees and returns the shape of the
 * node's subtree. Shapes move the nodes and edge bends they hold, so the last placement leaves
 * the drawing. Out-edges are first sorted by the node's comparator (COMPARATOR_KEY); afterwards
 * each node's callback (LABEL_PLACER_KEY) and the router's callback are applied.
 */
public class EdgeRouter
{
  /** Key of the Placer of each node. */
  public static final Object PLACER_KEY = "app.layout.ports.EdgeRouter.PLACER";

  /** Key of the Comparator that orders the out-edges of each node. */
  public static final Object COMPARATOR_KEY = "app.layout.ports.EdgeRouter.COMPARATOR";

  /** Key of the LayoutCallback that places the ports of each node's edges afterwards. */
  public static final Object LABEL_PLACER_KEY = "app.layout.ports.EdgeRouter.LABEL_PLACER";

  protected LayoutGraph layoutGraph;

  private Placer placer;
  private LayoutCallback callback;
  private boolean edgeLabelPlacement;
  private boolean nodeLabelPlacement;
  private boolean labelAwareRouting = true;

  private AttributeAccessor placers;
  private AttributeAccessor directions;
  private AttributeAccessor nodeShapes;
  private AttributeAccessor subtreeShapes;

  public EdgeRouter()
  {
  }

  /** The placer of nodes that have none of their own. */
  public void setPlacer( Placer placer )
  {
    this.placer = placer;
  }

  /** Applied to every node after the layout. */
  public void setCallback( LayoutCallback callback )
  {
    this.callback = callback;
  }

  public void setEdgeLabelPlacement( boolean edgeLabelPlacement )
  {
    this.edgeLabelPlacement = edgeLabelPlacement;
  }

  public void setNodeLabelPlacement( boolean nodeLabelPlacement )
  {
    this.nodeLabelPlacement = nodeLabelPlacement;
  }

  /** Whether the labels of a node and of its in-edge take space in the node's shape. */
  public void setLabelAwareRouting( boolean labelAwareRouting )
  {
    this.labelAwareRouting = labelAwareRouting;
  }

  /** Forgets the state of an earlier run. */
  public void prepare()
  {
    layoutGraph = null;
    placers = null;
    directions = null;
    nodeShapes = null;
    subtreeShapes = null;
  }

  public void layout( LayoutGraph graph )
  {
    route( graph );
  }

  /**
   * Lays out the directed forest, or a tree whose edges do not all point away from one root: its
   * edges are turned away from the root and back with their paths afterwards. Throws
   * GraphException for any other graph.
   */
  public void route( LayoutGraph graph )
  {
    EdgeList turned = GraphUtils.isRootedForest( graph ) || !GraphUtils.isDirectedTree( graph ) ? new EdgeList() : GraphUtils.collectFromRoot( graph );
    if( !GraphUtils.isRootedForest( graph ) )
    {
      throw new GraphException( "Graph is not a tree" );
    }
    prepare();
    layoutGraph = graph;
    placers = Accessors.newAccessor();
    AttributeAccessor comparators = Accessors.newAccessor();
    AttributeAccessor callbacks = Accessors.newAccessor();
    directions = Accessors.newAccessor();
    nodeShapes = Accessors.newAccessor();
    subtreeShapes = Accessors.newAccessor();

    DataMap2 placerMap = graph.getDataProvider( PLACER_KEY );
    DataMap2 comparatorMap = graph.getDataProvider( COMPARATOR_KEY );
    DataMap2 callbackMap = graph.getDataProvider( LABEL_PLACER_KEY );
    List nodes = new ArrayList();
    for( Segment s = graph.getNodes(); s.valid(); s.advance() )
    {
      Node n = s.getHead();
      nodes.add( n );
      placers.set( n, placerMap != null && placerMap.get( n ) != null ? placerMap.get( n ) : placer );
      comparators.set( n, comparatorMap != null ? comparatorMap.get( n ) : null );
      callbacks.set( n, callbackMap != null ? callbackMap.get( n ) : null );
    }

    // placement steps may add nodes and change the tree; they are undone in reverse order
    List steps = new ArrayList();
    for( int i = 0; i < nodes.size(); i++ )
    {
      Node n = (Node) nodes.get( i );
      Placer p = (Placer) placers.get( n );
      PlacementStep step = p == null ? null : p.createAssistantPlacement( this, graph, n );
      if( step != null )
      {
        step.placeCopies( placers, callbacks, comparators );
        steps.add( step );
      }
    }

    List order = new ArrayList();
    for( Segment s = graph.getNodes(); s.valid(); s.advance() )
    {
      Node n = s.getHead();
      Comparator c = (Comparator) comparators.get( n );
      if( c != null )
      {
        n.sortOutEdges( c );
      }
      if( n.inDegree() == 0 )
      {
        order.add( n );
      }
    }
    for( int i = 0; i < order.size(); i++ )
    {
      Node n = (Node) order.get( i );
      Placer p = placerOf( n );
      p.placeNode( n, directions );
      for( Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge() )
      {
        order.add( e.target() );
      }
    }

    // children before parents
    for( int i = order.size() - 1; i >= 0; i-- )
    {
      Node n = (Node) order.get( i );
      RouteResult shape = routeNode( n );
      subtreeShapes.set( n, shape );
      for( Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge() )
      {
        RouteResult child = (RouteResult) subtreeShapes.get( e.target() );
        child.offsetX = child.getOriginX() - shape.getOriginX();
        child.offsetY = child.getOriginY() - shape.getOriginY();
      }
    }

    for( int i = 0; i < order.size(); i++ )
    {
      Node n = (Node) order.get( i );
      LayoutCallback c = (LayoutCallback) callbacks.get( n );
      if( c != null )
      {
        c.apply( graph, n );
      }
      if( callback != null )
      {
        callback.apply( graph, n );
      }
    }
    for( int i = steps.size() - 1; i >= 0; i-- )
    {
      ((PlacementStep) steps.get( i )).restoreCopies();
    }
    while( !turned.isEmpty() )
    {
      Edge e = turned.pollLast();
      GraphLayoutUtils.reversePath( graph.getEdgePath( e ) );
      graph.reverseEdge( e );
    }
  }

  private Placer placerOf( Node n )
  {
    Placer p = (Placer) placers.get( n );
    if( p == null )
    {
      throw new IllegalStateException( "No placer for " + n );
    }
    return p;
  }

  /**
   * Places the subtree of the node with its placer, from the node's own shape and the shapes of
   * its children's subtrees, and returns the subtree's shape.
   */
  protected RouteResult routeNode( Node node )
  {
    nodeShapes.set( node, routePorts( node ) );
    Object d = directions.get( node );
    byte direction = d instanceof Number ? ((Number) d).byteValue() : Placer.ALIGN_AUTO;
    return placerOf( node ).place( nodeShapes, subtreeShapes, layoutGraph, node, direction );
  }

  /**
   * The node's own shape: its box, with the labels of the node and of its in-edge when they are
   * placed and take space.
   */
  protected RouteResult routePorts( Node node )
  {
    RouteResult shape = new RouteResult( layoutGraph, node );
    if( labelAwareRouting && nodeLabelPlacement )
    {
      new EdgeLabelPlacer( node, layoutGraph ).placeNodeLabels( shape );
    }
    if( labelAwareRouting && edgeLabelPlacement )
    {
      new EdgeLabelPlacer( node, layoutGraph ).placeEdgeLabels( shape, (byte) -1, 0 );
    }
    return shape;
  }

  /**
   * The shape of a subtree: four border lines (north, east, south and west; north and west keep
   * the smallest coordinate, east and south the largest), the box of its root node, the point
   * where the edge from the parent attaches, and the nodes and edge paths that move with it.
   * A shape made by transform sees the same nodes through a matrix: its moves move them in the
   * drawing, and setFrom writes its outline back into another shape.
   */
  public static class RouteResult
  {
    private final Node node;
    private final Segment2[] sides = new Segment2[4];
    private double minX, minY, maxX, maxY;
    private double originX, originY;
    private double boxWidth, boxHeight;
    private double anchorX, anchorY;
    /** Where the subtree's root lies relative to its parent's, once the parent is placed. */
    public double offsetX, offsetY;
    private Set nodes;
    private Set paths;
    private List points;
    private LayoutGraph graph;
    /** Maps this shape's coordinates to the drawing's; null for the drawing's own. */
    private OrientationMatrix toReal;

    /** The box of the node, in the drawing's coordinates. */
    public RouteResult( LayoutGraph graph, Node node )
    {
      this.graph = graph;
      this.node = node;
      NodeLayout nl = graph.getNodeLayout( node );
      nodes = new LinkedHashSet();
      nodes.add( node );
      paths = new LinkedHashSet();
      points = new ArrayList();
      originX = nl.getX();
      originY = nl.getY();
      boxWidth = nl.getWidth();
      boxHeight = nl.getHeight();
      anchorX = nl.getX() + nl.getWidth() / 2;
      anchorY = nl.getY() + nl.getHeight() / 2;
      setBounds( nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight() );
    }

    private RouteResult( RouteResult other )
    {
      node = other.node;
      graph = other.graph;
      nodes = other.nodes;
      paths = other.paths;
      points = other.points;
    }

    public Node getNode()
    {
      return node;
    }

    // ---- outline

    /** The border line of a side: 0 north, 1 east, 2 south, 3 west. */
    public Segment2 getSegment( int side )
    {
      return sides[side];
    }

    public Segment2 getPoint( int side ) { return getSegment( side ); }
    public Segment2 getSide( int side ) { return getSegment( side ); }
    public Segment2 getBound( int side ) { return getSegment( side ); }

    public double getMinX()
    {
      return minX;
    }

    public double getMinY()
    {
      return minY;
    }

    public double getMaxX()
    {
      return maxX;
    }

    public double getMaxY()
    {
      return maxY;
    }

    public double getLeft() { return getMinX(); }
    public double getTop() { return getMaxY(); }
    public double getRight() { return getMaxX(); }
    public double getBottom() { return getMinY(); }
    public double getCornerX() { return getMinX(); }
    public double getCornerY() { return getMinY(); }

    public double getCenterX() { return (minX + maxX) / 2; }
    public double getCenterY() { return (minY + maxY) / 2; }

    public Rectangle2D getBounds()
    {
      return new Rectangle2D.Double( minX, minY, maxX - minX, maxY - minY );
    }

    /** The bounds in the drawing's coordinates. */
    public Rectangle2D getTransformedBounds()
    {
      if( toReal == null )
      {
        return getBounds();
      }
      Direction a = Direction.of( minX, minY ).transform( toReal );
      Direction b = Direction.of( maxX, maxY ).transform( toReal );
      double x = Math.min( a.get( 0 ), b.get( 0 ) ), y = Math.min( a.get( 1 ), b.get( 1 ) );
      return new Rectangle2D.Double( x, y, Math.abs( a.get( 0 ) - b.get( 0 ) ), Math.abs( a.get( 1 ) - b.get( 1 ) ) );
    }

    /** The upper-left corner of the root node's box. */
    public double getOriginX()
    {
      return originX;
    }

    public double getOriginY()
    {
      return originY;
    }

    public double getX() { return getOriginX(); }

    /** The x of the point where the edge from the parent attaches. */
    public double getPosition()
    {
      return anchorX;
    }
    public double getY() { return getOriginY(); }

    /** Sets the point where the edge from the parent attaches; first the center of the root node. */
    public void setAnchor( double x, double y )
    {
      anchorX = x;
      anchorY = y;
    }

    /** The anchor becomes part of the shape. */
    public void applyAnchor()
    {
      advanceTo( anchorX, anchorY );
    }

    /** Makes the shape the given rectangle. */
    public void setBounds( double x, double y, double width, double height )
    {
      sides[0] = new Segment2( x, x + width, y );
      sides[1] = new Segment2( y, y + height, x + width );
      sides[2] = new Segment2( x, x + width, y + height );
      sides[3] = new Segment2( y, y + height, x );
      normalize();
    }

    /** Adds a rectangle, a label for instance, to the shape. */
    public void addLabel( double x, double y, double width, double height )
    {
      sides[0].subtract( new Segment2( x, x + width, y ) );
      sides[1].add( new Segment2( y, y + height, x + width ) );
      sides[2].add( new Segment2( x, x + width, y + height ) );
      sides[3].subtract( new Segment2( y, y + height, x ) );
      normalize();
    }

    /** Widens the bounds to the point. */
    public void advanceTo( double x, double y )
    {
      minX = Math.min( minX, x );
      maxX = Math.max( maxX, x );
      minY = Math.min( minY, y );
      maxY = Math.max( maxY, y );
    }

    /** Takes the bounds from the border lines again, after the lines were changed. */
    public void normalize()
    {
      minY = sides[0].getTop();
      maxX = sides[1].getMax();
      maxY = sides[2].getMax();
      minX = sides[3].getTop();
    }

    public void updateBounds() { normalize(); }

    /**
     * Adds a line at y that runs from the span from..to out to x: the north line takes y there
     * where it lies lower, and the bounds widen to the point.
     */
    public void extend( double from, double to, double x, double y )
    {
      sides[0].subtract( new Segment2( Math.min( from, x ), Math.max( to, x ), y ) );
      advanceTo( x, y );
    }

    public void extendBottom( double x, double y ) { advanceTo( x, y ); }

    /** The border lines take in the bounds the shape was widened to: the outline becomes its box. */
    public void finish()
    {
      sides[0].subtract( new Segment2( minX, maxX, minY ) );
      sides[1].add( new Segment2( minY, maxY, maxX ) );
      sides[2].add( new Segment2( minX, maxX, maxY ) );
      sides[3].subtract( new Segment2( minY, maxY, minX ) );
    }

    /** Adds the other shape: its outline, its nodes and its edge paths. */
    public void append( RouteResult other )
    {
      sides[0].subtract( other.sides[0] );
      sides[1].add( other.sides[1] );
      sides[2].add( other.sides[2] );
      sides[3].subtract( other.sides[3] );
      minX = Math.min( minX, other.minX );
      minY = Math.min( minY, other.minY );
      maxX = Math.max( maxX, other.maxX );
      maxY = Math.max( maxY, other.maxY );
      if( other.nodes != nodes )
      {
        nodes.addAll( other.nodes );
        paths.addAll( other.paths );
      }
    }

    public void add( RouteResult other ) { append( other ); }
    public void addChild( RouteResult other ) { append( other ); }
    public void addBox( RouteResult other ) { append( other ); }

    // ---- moves

    /** Moves the shape with its nodes and edge paths. */
    public void moveBy( double dx, double dy )
    {
      for( int i = 0; i < 4; i++ )
      {
        boolean horizontal = i % 2 == 0;
        sides[i].shift( horizontal ? dy : dx );
        sides[i].setOffsetY( horizontal ? dx : dy );
      }
      minX += dx;
      maxX += dx;
      minY += dy;
      maxY += dy;
      originX += dx;
      originY += dy;
      anchorX += dx;
      anchorY += dy;
      if( toReal != null )
      {
        Direction d = Direction.of( dx, dy ).transform( toReal );
        dx = d.get( 0 );
        dy = d.get( 1 );
      }
      for( Iterator it = nodes.iterator(); it.hasNext(); )
      {
        NodeLayout nl = graph.getNodeLayout( it.next() );
        nl.setLocation( nl.getX() + dx, nl.getY() + dy );
      }
      for( Iterator it = paths.iterator(); it.hasNext(); )
      {
        EdgePath path = (EdgePath) it.next();
        for( int j = 0; j < path.getPointCount(); j++ )
        {
          Point p = path.getPoint( j );
          path.setPoint( j, p.x + dx, p.y + dy );
        }
      }
    }

    public void translate( double dx, double dy ) { moveBy( dx, dy ); }
    public void shift( double dx, double dy ) { moveBy( dx, dy ); }

    /** Moves the shape so that the upper-left corner of its root node lies at (x, y). */
    public void setPosition( double x, double y )
    {
      moveBy( x - originX, y - originY );
    }

    // ---- edges

    /** The bends of the path move with the shape from now on; a path attached twice moves once. */
    public void attachPath( EdgePath path )
    {
      paths.add( path );
    }

    public void setEdgePath( EdgePath path ) { attachPath( path ); }

    public void attachEdge( LayoutGraph graph, Edge edge )
    {
      attachPath( graph.getEdgePath( edge ) );
    }

    public void assignEdge( LayoutGraph graph, Edge edge ) { attachEdge( graph, edge ); }

    /** Adds a bend, in this shape's coordinates, for the edge from the parent. */
    public void addPortOffset( Point p )
    {
      points.add( p );
    }

    /** Appends the bends for the edge from the parent to the path, in the drawing's coordinates. */
    public void appendPoints( EdgePath path )
    {
      for( int i = 0; i < points.size(); i++ )
      {
        Point p = (Point) points.get( i );
        Direction d = toReal == null ? Direction.of( p.x, p.y ) : Direction.of( p.x, p.y ).transform( toReal );
        path.addPoint( d.get( 0 ), d.get( 1 ) );
      }
    }

    // ---- other coordinates

    /** This shape seen through the matrix; it moves the same nodes and edge paths. */
    public RouteResult transform( OrientationMatrix m )
    {
      RouteResult r = new RouteResult( this );
      r.toReal = toReal == null ? m.getInverse() : m.getInverse().multiply( toReal );
      copyInto( r, m );
      return r;
    }

    /** Gives the other shape this shape's outline, seen through the matrix. */
    public void setFrom( RouteResult target, OrientationMatrix m )
    {
      copyInto( target, m );
    }

    private void copyInto( RouteResult r, OrientationMatrix m )
    {
      for( int i = 0; i < 4; i++ )
      {
        r.sides[i] = new Segment2( -Double.MAX_VALUE, Double.MAX_VALUE, i == 0 || i == 3 ? Double.MAX_VALUE : -Double.MAX_VALUE );
      }
      for( int i = 0; i < 4; i++ )
      {
        int to = Direction.fromIndex( i ).transform( m ).getIndex();
        boolean horizontal = i % 2 == 0;
        Segment2 line = sides[i];
        for( Segment2.Entry e = line.firstEntry(); e != null; e = line.nextEntry( e ) )
        {
          double v = line.getValue( e );
          if( v >= Double.MAX_VALUE || v <= -Double.MAX_VALUE )
          {
            continue;
          }
          Direction a = horizontal ? Direction.of( line.getX( e ), v ) : Direction.of( v, line.getX( e ) );
          Direction b = horizontal ? Direction.of( line.getY( e ), v ) : Direction.of( v, line.getY( e ) );
          a = a.transform( m );
          b = b.transform( m );
          int along = to % 2 == 0 ? 0 : 1;
          Segment2 part = new Segment2( Math.min( a.get( along ), b.get( along ) ), Math.max( a.get( along ), b.get( along ) ), a.get( 1 - along ) );
          if( to == 0 || to == 3 )
          {
            r.sides[to].subtract( part );
          }
          else
          {
            r.sides[to].add( part );
          }
        }
      }
      r.normalize();
      Direction o = Direction.of( originX, originY ).transform( m );
      Direction f = Direction.of( originX + boxWidth, originY + boxHeight ).transform( m );
      r.originX = Math.min( o.get( 0 ), f.get( 0 ) );
      r.originY = Math.min( o.get( 1 ), f.get( 1 ) );
      r.boxWidth = Math.abs( o.get( 0 ) - f.get( 0 ) );
      r.boxHeight = Math.abs( o.get( 1 ) - f.get( 1 ) );
      Direction a = Direction.of( anchorX, anchorY ).transform( m );
      r.anchorX = a.get( 0 );
      r.anchorY = a.get( 1 );
      Direction off = Direction.of( offsetX, offsetY ).transform( m );
      r.offsetX = off.get( 0 );
      r.offsetY = off.get( 1 );
    }
  }
}
