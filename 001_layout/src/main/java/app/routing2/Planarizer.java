package app.routing2;

import java.util.Comparator;
import java.util.HashMap;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import bcc.UpwardSorter;

/**
 * Base of an upward planarizer. The nodes are put in an upward order (the path); the edges
 * between consecutive nodes of the path and two sets of edges drawn on either side of it without
 * crossings (found by {@link EdgeRouter}) form a planar part of the graph. The other edges are
 * hidden and handed out by {@link #getEdges}, to be inserted into the embedding later.
 */
public abstract class Planarizer implements EdgeSource
{
  protected EdgeRef inputGraph;

  protected Graph workGraph;

  protected UpwardSorter sorter;

  /**
   * Costs of the edges for {@link EdgeRouter}.
   */
  protected DataMap2 unitCosts;

  /**
   * The edges left out of the planar part.
   */
  protected EdgeList hiddenEdges;

  protected boolean planarized = false;

  /**
   * The first and the last node of the path.
   */
  protected Node firstNode;

  protected Node lastNode;

  /**
   * The node whose first outgoing edge in the rebuilt order (pivotEdge) has the outer face on its
   * side.
   */
  protected Node pivotNode;

  protected Edge pivotEdge;

  /**
   * Order the edges of a node on the one side of the path and on the other side.
   */
  protected SideComparator leftComparator = new SideComparator( true );

  protected SideComparator rightComparator = new SideComparator( false );

  /**
   * Orders the outgoing edges of a node as in the list given to its sort method.
   */
  protected IncidentOrder edgeComparator = new IncidentOrder();

  private boolean randomized = false;

  private int sampleCount;

  /**
   * Planarizes the graph of the embedding and rebuilds its faces.
   */
  public abstract void setGraph( EdgeRef graph );

  public void visit( EdgeRef graph )
  {
    setGraph( graph );
  }

  public EdgeList getEdges()
  {
    return hiddenEdges;
  }

  public boolean isRandomized()
  {
    return randomized;
  }

  public void setRandomize( boolean randomized )
  {
    this.randomized = randomized;
  }

  public void setSampleCount( int sampleCount )
  {
    this.sampleCount = sampleCount;
  }

  /**
   * Puts the nodes of the work graph in the order of the sorter and returns it as a path; is gets
   * the position of each node (by node index), counted from 1. The first node of the path is the
   * pivot node.
   */
  protected EdgePath orderNodes( int[] is, EdgeRouter router )
  {
    EdgePath path = new EdgePath();
    sorter.computeOrderInto( path );
    int position = 1;
    for( Segment s = path.nodes(); s.ok(); s.next() )
    {
      is[s.node().getIndex()] = position++;
    }
    firstNode = path.first();
    lastNode = path.last();
    pivotNode = firstNode;
    pivotEdge = null;
    return path;
  }

  /**
   * Takes from the hidden edges those that join two consecutive nodes of the path, at most one per
   * pair, and brings them back into the graph: the edge is the left edge of the later node and the
   * right edge of the earlier one.
   */
  protected void partitionEdges( AttributeAccessor lefts, AttributeAccessor rights, EdgePath path )
  {
    int[] position = new int[workGraph.nodeCount()];
    int p = 0;
    for( Segment s = path.nodes(); s.ok(); s.next() )
    {
      position[s.node().getIndex()] = p++;
    }
    EdgeList remaining = new EdgeList();
    for( EdgeCursor ec = hiddenEdges.cursor(); ec.ok(); ec.next() )
    {
      Edge e = ec.edge();
      Node lower = e.getSource();
      Node upper = e.getTarget();
      if( position[lower.getIndex()] > position[upper.getIndex()] )
      {
        lower = e.getTarget();
        upper = e.getSource();
      }
      if( position[upper.getIndex()] - position[lower.getIndex()] == 1 && lefts.get( upper ) == null )
      {
        lefts.set( upper, e );
        rights.set( lower, e );
        workGraph.reinsertEdge( e );
      }
      else
      {
        remaining.add( e );
      }
    }
    hiddenEdges = remaining;
  }

  /**
   * Gives each node the list of the edges of the path that touch it.
   */
  protected void indexEdgesByNode( EdgeList path, AttributeAccessor lists )
  {
    for( EdgeCursor ec = path.cursor(); ec.ok(); ec.next() )
    {
      Edge e = ec.edge();
      addTo( lists, e.getSource(), e );
      addTo( lists, e.getTarget(), e );
    }
  }

  private void addTo( AttributeAccessor lists, Node node, Edge e )
  {
    EdgeList list = (EdgeList) lists.get( node );
    if( list == null )
    {
      list = new EdgeList();
      lists.set( node, list );
    }
    list.add( e );
  }

  /**
   * Orders the edges at a node by the position of their other end, as they leave the node counter
   * clockwise on one side of the path, which runs upward through the node. On the left side
   * (starting downward) the edges to earlier nodes come first, nearest first, then those to later
   * nodes, farthest first; on the right side (starting upward) the edges to later nodes, nearest
   * first, then those to earlier nodes, farthest first.
   */
  protected static class SideComparator implements Comparator
  {
    private final boolean left;

    private int[] order;

    private Node node;

    SideComparator( boolean left )
    {
      this.left = left;
    }

    public void initOrder( int[] is )
    {
      order = is;
    }

    /**
     * Sets the node whose edges are compared.
     */
    public void addNode( Node node )
    {
      this.node = node;
    }

    private int key( Edge e )
    {
      int d = order[e.getOpposite( node ).getIndex()] - order[node.getIndex()];
      if( left )
      {
        return d < 0 ? -d : 2 * order.length - d;
      }
      return d > 0 ? d : 2 * order.length + d;
    }

    public int compare( Object o1, Object o2 )
    {
      return key( (Edge) o1 ) - key( (Edge) o2 );
    }
  }

  /**
   * Orders edges by their place in the list last given to {@link #sort}; that list holds the
   * outgoing edges of one node in their new order.
   */
  protected class IncidentOrder implements Comparator
  {
    private HashMap places = new HashMap();

    /**
     * Takes the order of the list; a listed edge that is out of the graph is brought back, so
     * that the node it leaves can be sorted by it.
     */
    public void sort( EdgeList edges )
    {
      places.clear();
      int place = 0;
      for( EdgeCursor ec = edges.cursor(); ec.ok(); ec.next() )
      {
        if( !workGraph.contains( ec.edge() ) )
        {
          workGraph.reinsertEdge( ec.edge() );
        }
        places.put( ec.edge(), Integer.valueOf( place++ ) );
      }
    }

    private int place( Object e )
    {
      Integer place = (Integer) places.get( e );
      return place == null ? Integer.MAX_VALUE : place.intValue();
    }

    public int compare( Object o1, Object o2 )
    {
      return Integer.compare( place( o1 ), place( o2 ) );
    }
  }
}
