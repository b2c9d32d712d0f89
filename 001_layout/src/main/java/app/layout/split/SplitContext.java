package app.layout.split;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
import app.labellayout.LayoutListener;
import app.routing2.EdgeRef;
import app.routing2.FaceCursor;

/**
 * The orthogonal representation of a split graph over its planar embedding: every link between
 * two split nodes is held as a pair of reverse edges, and every edge has one of the four
 * directions. The compaction reads the directions and the minimum distances from here.
 */
public class SplitContext
{
  private final EdgeRef embedding;
  private final Graph graph;
  private final DataMap directions;
  private final DoublyLinkedList constraints = new DoublyLinkedList();
  private final DataMap shapes;
  private final DataMap portSides;
  private final DataMap fixedPorts;
  private final AttributeAccessor nodeKinds;
  private DataMap sourceIndices;
  private DataMap targetIndices;
  private DataMap minDistances;
  private static final int CROSSING = 1;
  private static final int BEND = 2;

  public SplitContext( EdgeRef embedding )
  {
    this.embedding = embedding;
    this.graph = embedding.getGraph();
    this.directions = graph.createEdgeMap();
    this.shapes = graph.createEdgeMap();
    this.portSides = graph.createEdgeMap();
    this.fixedPorts = graph.createEdgeMap();
    this.nodeKinds = graph.createNodeMap();
  }

  /**
   * Releases the maps this context keeps on the graph.
   */
  public void dispose()
  {
    graph.disposeEdgeMap( directions );
    graph.disposeEdgeMap( shapes );
    graph.disposeEdgeMap( portSides );
    graph.disposeEdgeMap( fixedPorts );
    graph.disposeNodeMap( nodeKinds );
    if ( sourceIndices != null ) graph.disposeEdgeMap( sourceIndices );
    if ( targetIndices != null ) graph.disposeEdgeMap( targetIndices );
    if ( minDistances != null ) graph.disposeEdgeMap( minDistances );
  }

  public EdgeRef getEdgeRef()
  {
    return embedding;
  }

  public Graph getGraph()
  {
    return graph;
  }

  /** The split graph is the layout graph itself, with the nodes and links the split added. */
  public Graph getLayoutGraph() { return getGraph(); }

  /**
   * The faces of the embedding.
   */
  public FaceCursor nodeRefs()
  {
    return embedding.getFaces();
  }

  public EdgeDirection getEdgeDirection( Edge e )
  {
    return (EdgeDirection) directions.get( e );
  }

  public EdgeDirection getDirection( Edge e ) { return getEdgeDirection( e ); }

  public Edge getReverse( Edge e )
  {
    return embedding.getReverse( e );
  }

  public Edge getPartner( Edge e ) { return getReverse( e ); }

  /**
   * Gives e the direction dir and every edge reached from it the direction that follows from the
   * slots: slots holds for each edge the number of clockwise quarter turns from it to the next
   * out-edge of its source in the cyclic order of the embedding. The reverse of an edge gets
   * the opposite direction.
   */
  public void setEdgeDirection( DataMap2 slots, Edge e, EdgeDirection dir )
  {
    DataMap done = graph.createEdgeMap();
    DoublyLinkedList queue = new DoublyLinkedList();
    directions.set( e, dir );
    done.setBoolean( e, true );
    queue.add( e );
    while ( !queue.isEmpty() )
    {
      Edge current = (Edge) queue.removeFirst();
      EdgeDirection d = getEdgeDirection( current );
      Edge reverse = getReverse( current );
      if ( reverse != null && !done.getBoolean( reverse ) )
      {
        directions.set( reverse, turn( d, endTurns( getShape( current ) ) ).getOpposite() );
        done.setBoolean( reverse, true );
        queue.add( reverse );
      }
      Edge next = nextOutEdge( current );
      if ( !done.getBoolean( next ) )
      {
        EdgeDirection turned = d;
        for ( int i = slots.getInt( current ); i > 0; i-- )
        {
          turned = turned.next();
        }
        directions.set( next, turned );
        done.setBoolean( next, true );
        queue.add( next );
      }
    }
    graph.disposeEdgeMap( done );
  }

  private Edge nextOutEdge( Edge e )
  {
    Edge next = e.getNextOut();
    return next != null ? next : e.getSource().firstOutEdge();
  }

  /**
   * Edges take part in the compaction when they have a direction.
   */
  public boolean isActive( Edge e )
  {
    return getEdgeDirection( e ) != null;
  }

  /**
   * Every link is at least one grid unit long, or as long as setMinDistance asks.
   */
  public int getMinDistance( Edge e )
  {
    return minDistances == null ? 1 : Math.max( 1, minDistances.getInt( e ) );
  }

  public void setMinDistance( Edge e, int distance )
  {
    if ( minDistances == null ) minDistances = graph.createEdgeMap();
    minDistances.setInt( e, distance );
  }

  /**
   * The cost of stretching an edge by one unit.
   */
  public int getSeparation( Edge e )
  {
    return 1;
  }

  /**
   * Extra distance needed on the source side of a segment running along e.
   */
  public int getSourceIndex( Edge e )
  {
    return sourceIndices == null ? 0 : sourceIndices.getInt( e );
  }

  public void setSourceIndex( Edge e, int index )
  {
    if ( sourceIndices == null ) sourceIndices = graph.createEdgeMap();
    sourceIndices.setInt( e, index );
  }

  /**
   * Extra distance needed on the target side of a segment running along e.
   */
  public int getTargetIndex( Edge e )
  {
    return targetIndices == null ? 0 : targetIndices.getInt( e );
  }

  public void setTargetIndex( Edge e, int index )
  {
    if ( targetIndices == null ) targetIndices = graph.createEdgeMap();
    targetIndices.setInt( e, index );
  }

  /**
   * The distance constraints between split nodes, as EdgeConstraint.
   */
  public Cursor constraints()
  {
    return constraints.cursor();
  }

  /**
   * The shape of e: the directions of its pieces as walked from its source, '^' north, '>' east,
   * '_' south and '<' west, a bend between each two; '+' stands for the part the other end decides.
   */
  public String getShape( Edge e )
  {
    return (String) shapes.get( e );
  }

  public void setShape( Edge e, String shape )
  {
    shapes.set( e, shape );
  }

  /**
   * The shape of the reverse of an edge of the given shape: the pieces in the other order, each
   * running the other way.
   */
  public static String reverseShape( String shape )
  {
    if ( shape == null )
    {
      return null;
    }
    StringBuilder reverse = new StringBuilder( shape.length() );
    for ( int i = shape.length() - 1; i >= 0; i-- )
    {
      int side = "^>_<".indexOf( shape.charAt( i ) );
      reverse.append( side < 0 ? shape.charAt( i ) : "^>_<".charAt( ( side + 2 ) % 4 ) );
    }
    return reverse.toString();
  }

  /**
   * The side of its source node where e is to end, in the characters of the shapes, or null.
   */
  public String getPortSide( Edge e )
  {
    return (String) portSides.get( e );
  }

  /**
   * Records the side of its source node where e is to end; a fixed port keeps it.
   */
  public void setPortSide( Edge e, String side, boolean fixed )
  {
    portSides.set( e, side );
    fixedPorts.setBool( e, fixed );
  }

  public void removePortSide( Edge e )
  {
    portSides.set( e, null );
  }

  public boolean isFixedPort( Edge e )
  {
    return fixedPorts.getBool( e );
  }

  /**
   * True when one of the links at n ends at a fixed port.
   */
  public boolean hasFixedPorts( Node n )
  {
    for ( EdgeCursor ec = n.outEdges(); ec.ok(); ec.next() )
    {
      if ( isFixedPort( ec.edge() ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * True for a node the planarization put where two edges cross.
   */
  public boolean isCrossing( Node n )
  {
    return nodeKinds.getInt( n ) == CROSSING;
  }

  /**
   * Marks n as a crossing of two edges; the embedding stage does this for its dummy nodes.
   */
  public void markCrossing( Node n )
  {
    nodeKinds.setInt( n, CROSSING );
  }

  /**
   * True for a node the split graph added: a crossing or a bend.
   */
  public boolean isSplitNode( Node n )
  {
    return isCrossing( n ) || isBend( n );
  }

  /**
   * True for a node of the layout graph itself, not a crossing or a bend the split added.
   */
  public boolean isIncluded( Node n )
  {
    return !isSplitNode( n );
  }

  /**
   * True for a node the layout graph lists under LayoutListener.SELECTED_NODES.
   */
  public boolean isSelectable( Node n )
  {
    DataMap2 selected = graph.getDataProvider( LayoutListener.SELECTED_NODES );
    return selected != null && selected.getBool( n );
  }

  /**
   * The links at n for each side, in clockwise quarter turns from north: how many of them turn left
   * at their first bend, how many run straight on and how many turn right.
   */
  public int[][] getSizes( Node n )
  {
    int[][] sizes = new int[4][3];
    for ( EdgeCursor ec = n.outEdges(); ec.ok(); ec.next() )
    {
      Edge e = ec.edge();
      if ( isActive( e ) )
      {
        int turn = firstTurn( e );
        sizes[getQuarterTurns( e )][turn == 3 ? 0 : turn == 1 ? 2 : 1]++;
      }
    }
    return sizes;
  }

  /**
   * The clockwise quarter turns at the first bend of e: from its shape, or else at the bend node
   * it ends at; 0 for none.
   */
  private int firstTurn( Edge e )
  {
    int first = indexOf( getEdgeDirection( e ) );
    int next = -1;
    String shape = getShape( e );
    if ( shape != null && shape.length() > 0 && SIDES.indexOf( shape.charAt( 0 ) ) >= 0 )
    {
      first = SIDES.indexOf( shape.charAt( 0 ) );
      for ( int i = 1; i < shape.length() && next < 0; i++ )
      {
        next = SIDES.indexOf( shape.charAt( i ) );
      }
    }
    if ( next < 0 && isBend( e.getTarget() ) )
    {
      for ( EdgeCursor ec = e.getTarget().outEdges(); ec.ok(); ec.next() )
      {
        if ( ec.edge() != getReverse( e ) && isActive( ec.edge() ) )
        {
          next = indexOf( getEdgeDirection( ec.edge() ) );
        }
      }
    }
    return next < 0 ? 0 : ( next - first + 4 ) % 4;
  }

  /**
   * True for a node whose links end at fixed ports.
   */
  public boolean isPlacedNode( Node n ) { return hasFixedPorts( n ); }

  /**
   * True for a node finish() put at a bend of an edge.
   */
  public boolean isBend( Node n )
  {
    return nodeKinds.getInt( n ) == BEND;
  }

  /**
   * Gives the reverse of e the shape that matches the shape of e.
   */
  public void refresh( Edge e )
  {
    setShape( getReverse( e ), reverseShape( getShape( e ) ) );
  }

  /**
   * Gives e the direction dir and every other edge the direction that follows from the slots
   * and the shapes (see setEdgeDirection); then turns each shape so that its first piece runs in
   * the direction of its edge.
   */
  public void assignEdges( DataMap slots, Edge e, EdgeDirection dir )
  {
    setEdgeDirection( slots, e, dir );
    for ( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      String shape = getShape( ec.edge() );
      if ( shape != null && SIDES.indexOf( shape.charAt( 0 ) ) >= 0 )
      {
        int first = SIDES.indexOf( shape.charAt( 0 ) );
        int wanted = indexOf( getEdgeDirection( ec.edge() ) );
        setShape( ec.edge(), rotate( shape, wanted - first ) );
      }
    }
  }

  /**
   * After the directions were set (see setEdgeDirection): turns each shape so that its first
   * piece runs in the direction of its edge and puts the bend nodes in (see finish).
   */
  public void flush()
  {
    for ( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      String shape = getShape( ec.edge() );
      if ( shape != null && SIDES.indexOf( shape.charAt( 0 ) ) >= 0 )
      {
        setShape( ec.edge(), rotate( shape, indexOf( getEdgeDirection( ec.edge() ) ) - SIDES.indexOf( shape.charAt( 0 ) ) ) );
      }
    }
    finish();
  }

  /**
   * The direction of e in clockwise quarter turns from north.
   */
  public int getQuarterTurns( Edge e )
  {
    return indexOf( getEdgeDirection( e ) );
  }

  /**
   * Puts a bend node at every bend of the shapes: an edge whose shape has several pieces is
   * split into one link per piece, each running in the direction of its piece.
   */
  public void finish()
  {
    Edge[] edges = graph.getEdgeArray();
    for ( int i = 0; i < edges.length; i++ )
    {
      Edge e = edges[i];
      String shape = graph.contains( e ) && !embedding.isReversed( e ) ? getShape( e ) : null;
      while ( shape != null && shape.length() > 1 )
      {
        Edge[] pieces = embedding.splitEdge( e );
        nodeKinds.setInt( pieces[0].getTarget(), BEND );
        setPiece( pieces[0], shape.substring( 0, 1 ) );
        e = pieces[1];
        shape = shape.substring( 1 );
        setPiece( e, shape );
      }
    }
  }

  private void setPiece( Edge e, String shape )
  {
    setShape( e, shape );
    refresh( e );
    EdgeDirection dir = EdgeDirection.fromIndex( SIDES.indexOf( shape.charAt( 0 ) ) );
    directions.set( e, dir );
    directions.set( getReverse( e ), turn( dir, endTurns( shape ) ).getOpposite() );
  }

  /**
   * Splits e and its reverse by count new nodes in a row (see EdgeRef.splitEdge( Edge, int )), for
   * an edge that runs straight: the pieces take the direction and the shape of e, their reverses
   * those of the reverse of e. Returns the pieces from the source of e to its target.
   */
  public Edge[] splitEdge( Edge e, int count )
  {
    EdgeDirection dir = getEdgeDirection( e );
    EdgeDirection back = getEdgeDirection( getReverse( e ) );
    String shape = getShape( e );
    String backShape = getShape( getReverse( e ) );
    Edge[] pieces = embedding.splitEdge( e, count );
    for ( int i = 0; i < pieces.length; i++ )
    {
      directions.set( pieces[i], dir );
      directions.set( getReverse( pieces[i] ), back );
      setShape( pieces[i], shape );
      setShape( getReverse( pieces[i] ), backShape );
    }
    return pieces;
  }

  /**
   * Takes a node the split kept to the end of the run (see EdgeRef.keepNode) out of the graph.
   */
  public void removeNode( Node n )
  {
    graph.removeNode( n );
  }

  /**
   * Hands the finished representation to the compaction: the faces are read anew from the
   * cyclic orders, which now hold the bend nodes.
   */
  public void commit()
  {
    embedding.computeFaces();
  }

  private static final String SIDES = "^>_<";

  /**
   * The clockwise quarter turns from the first to the last piece of a shape, 0 for none.
   */
  private static int endTurns( String shape )
  {
    if ( shape == null || shape.length() == 0 || SIDES.indexOf( shape.charAt( 0 ) ) < 0 )
    {
      return 0;
    }
    int last = shape.length() - 1;
    while ( SIDES.indexOf( shape.charAt( last ) ) < 0 )
    {
      last--;
    }
    return ( SIDES.indexOf( shape.charAt( last ) ) - SIDES.indexOf( shape.charAt( 0 ) ) + 4 ) % 4;
  }

  private static EdgeDirection turn( EdgeDirection d, int turns )
  {
    for ( int i = 0; i < turns; i++ )
    {
      d = d.next();
    }
    return d;
  }

  private static int indexOf( EdgeDirection d )
  {
    for ( int i = 0; i < 4; i++ )
    {
      if ( EdgeDirection.fromIndex( i ).isSameAs( d ) )
      {
        return i;
      }
    }
    return 0;
  }

  private static String rotate( String shape, int turns )
  {
    StringBuilder sb = new StringBuilder( shape.length() );
    for ( int i = 0; i < shape.length(); i++ )
    {
      int side = SIDES.indexOf( shape.charAt( i ) );
      sb.append( side < 0 ? shape.charAt( i ) : SIDES.charAt( ( ( side + turns ) % 4 + 4 ) % 4 ) );
    }
    return sb.toString();
  }
}
