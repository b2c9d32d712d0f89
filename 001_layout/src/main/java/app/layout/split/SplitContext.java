package app.layout.split;

import app.core.Cursor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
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

  public SplitContext( EdgeRef embedding )
  {
    this.embedding = embedding;
    this.graph = embedding.getGraph();
    this.directions = graph.createEdgeMap();
    this.shapes = graph.createEdgeMap();
    this.portSides = graph.createEdgeMap();
    this.fixedPorts = graph.createEdgeMap();
  }

  public EdgeRef getEdgeRef()
  {
    return embedding;
  }

  public Graph getGraph()
  {
    return graph;
  }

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
        directions.set( reverse, d.getOpposite() );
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
   * Every link is at least one grid unit long.
   */
  public int getMinDistance( Edge e )
  {
    return 1;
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
    return 0;
  }

  /**
   * Extra distance needed on the target side of a segment running along e.
   */
  public int getTargetIndex( Edge e )
  {
    return 0;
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
}
