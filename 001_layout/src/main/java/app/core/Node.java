package app.core;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A node of a graph. It keeps its outgoing and incoming edges in two ordered lists; nodes are
 * created only by their graph.
 */
public class Node extends ListNode
{
  Graph graph;

  Edge firstOut;

  Edge lastOut;

  Edge firstIn;

  Edge lastIn;

  int outDegree;

  int inDegree;

  protected Node( Graph graph )
  {
    this.graph = graph;
  }

  public Graph getGraph()
  {
    return graph;
  }

  public Graph graph() { return getGraph(); }
  public Graph getOwner() { return getGraph(); }

  /** The dense index of this node in its graph: 0 to nodeCount() - 1. */
  public int getIndex()
  {
    if( graph != null && graph.indicesDirty )
    {
      graph.updateIndices();
    }
    return listIndex;
  }

  public int index() { return getIndex(); }
  public int id() { return getIndex(); }
  public int rank() { return getIndex(); }

  public int degree()
  {
    return inDegree + outDegree;
  }

  public int getDegree() { return degree(); }
  public int getNodeType() { return degree(); }

  public int inDegree()
  {
    return inDegree;
  }

  public int getInDegree() { return inDegree(); }
  public int leftDegree() { return inDegree(); }

  public int outDegree()
  {
    return outDegree;
  }

  public int getOutDegree() { return outDegree(); }
  public int rightDegree() { return outDegree(); }

  public Edge firstOutEdge()
  {
    return firstOut;
  }

  public Edge getFirstOutEdge() { return firstOutEdge(); }
  public Edge firstOut() { return firstOutEdge(); }
  public Edge getOutEdge() { return firstOutEdge(); }

  public Edge firstInEdge()
  {
    return firstIn;
  }

  public Edge getFirstInEdge() { return firstInEdge(); }
  public Edge firstIn() { return firstInEdge(); }
  public Edge getInEdge() { return firstInEdge(); }
  public Edge parentEdge() { return firstInEdge(); }
  public Edge getParentEdge() { return firstInEdge(); }
  public Edge getAssistantEdge() { return firstInEdge(); }

  public Edge lastOutEdge()
  {
    return lastOut;
  }

  public Edge getLastOutEdge() { return lastOutEdge(); }

  public Edge lastInEdge()
  {
    return lastIn;
  }

  public Edge getLastInEdge() { return lastInEdge(); }

  /** The first edge in the order of edges(): the first outgoing edge, else the first incoming. */
  public Edge firstEdge()
  {
    return firstOut != null ? firstOut : firstIn;
  }

  public Edge getFirstEdge() { return firstEdge(); }

  /** The last edge in the order of edges(): the last incoming edge, else the last outgoing. */
  public Edge getLastEdge()
  {
    return lastIn != null ? lastIn : lastOut;
  }

  /** The outgoing edges in their order, then the incoming edges in theirs. */
  public EdgeCursor edges()
  {
    return new EdgeArrayCursor( edgeArray( true, true ) );
  }

  public EdgeCursor edgeCursor() { return edges(); }
  public EdgeCursor getEdges() { return edges(); }
  public EdgeCursor incidentEdges() { return edges(); }
  public EdgeCursor getIncidentEdges() { return edges(); }
  public EdgeCursor adjacentEdges() { return edges(); }
  public EdgeCursor allEdges() { return edges(); }
  public EdgeCursor allEdgeCursor() { return edges(); }
  public EdgeCursor getEdgeCursor() { return edges(); }

  public EdgeCursor outEdges()
  {
    return new EdgeArrayCursor( edgeArray( true, false ) );
  }

  public EdgeCursor getOutEdges() { return outEdges(); }
  public EdgeCursor rightEdges() { return outEdges(); }

  public EdgeCursor inEdges()
  {
    return new EdgeArrayCursor( edgeArray( false, true ) );
  }

  public EdgeCursor getInEdges() { return inEdges(); }
  public EdgeCursor getIncomingEdges() { return inEdges(); }
  public EdgeCursor leftEdges() { return inEdges(); }

  /** The outgoing edges, starting at the given edge; with advanceWrap they form a ring. */
  public EdgeCursor edgesFrom( Edge start )
  {
    Edge[] all = edgeArray( true, false );
    EdgeArrayCursor cursor = new EdgeArrayCursor( all );
    cursor.pos = Math.max( 0, Arrays.asList( all ).indexOf( start ) );
    return cursor;
  }

  public EdgeCursor edgesAt( Edge start ) { return edgesFrom( start ); }

  /** The opposite ends of all edges, in the order of edges(). */
  public Segment neighbors()
  {
    return new NodeArrayCursor( nodeArray( true, true ) );
  }

  public Segment adjacentNodes() { return neighbors(); }
  public Segment getGroupMembers() { return neighbors(); }

  /** The targets of the outgoing edges. */
  public Segment successors()
  {
    return new NodeArrayCursor( nodeArray( true, false ) );
  }

  public Segment getSuccessors() { return successors(); }
  public Segment children() { return successors(); }
  public Segment getChildEdges() { return successors(); }
  public Segment outSegment() { return predecessors(); }
  public Segment rightNeighbors() { return successors(); }

  /** The sources of the incoming edges. */
  public Segment predecessors()
  {
    return new NodeArrayCursor( nodeArray( false, true ) );
  }

  public Segment leftNeighbors() { return predecessors(); }

  /** An edge from this node to the given one, or null. */
  public Edge getEdgeTo( Node target )
  {
    for( Edge e = firstOut; e != null; e = e.nextOut )
    {
      if( e.target == target )
      {
        return e;
      }
    }
    return null;
  }

  public Edge edgeTo( Node target ) { return getEdgeTo( target ); }
  public Edge getEdge( Node target ) { return getEdgeTo( target ); }
  public Edge findEdge( Node target ) { return getEdgeTo( target ); }

  /** An edge from the given node to this one, or null. */
  public Edge getEdgeFrom( Node source )
  {
    return source.getEdgeTo( this );
  }

  public Edge createEdgeTo( Node target )
  {
    return graph.createEdge( this, target );
  }

  public void sortOutEdges( Comparator comparator )
  {
    Edge[] out = edgeArray( true, false );
    Arrays.sort( out, comparator );
    firstOut = lastOut = null;
    outDegree = 0;
    for( Edge e : out )
    {
      linkOut( e, null, 0 );
    }
  }

  public void sortChildren( Comparator comparator ) { sortOutEdges( comparator ); }
  public void sort( Comparator comparator ) { sortOutEdges( comparator ); }
  public void setOutEdgeComparator( Comparator comparator ) { sortOutEdges( comparator ); }
  public void setEdges( Comparator comparator ) { sortOutEdges( comparator ); }

  public void sortInEdges( Comparator comparator )
  {
    Edge[] in = edgeArray( false, true );
    Arrays.sort( in, comparator );
    firstIn = lastIn = null;
    inDegree = 0;
    for( Edge e : in )
    {
      linkIn( e, null, 0 );
    }
  }

  public void sortWith( Comparator comparator ) { sortInEdges( comparator ); }
  public void setInEdgeComparator( Comparator comparator ) { sortInEdges( comparator ); }

  public String toString()
  {
    return "Node " + getIndex();
  }

  Edge[] edgeArray( boolean out, boolean in )
  {
    Edge[] result = new Edge[( out ? outDegree : 0 ) + ( in ? inDegree : 0 )];
    int i = 0;
    for( Edge e = out ? firstOut : null; e != null; e = e.nextOut )
    {
      result[i++] = e;
    }
    for( Edge e = in ? firstIn : null; e != null; e = e.nextIn )
    {
      result[i++] = e;
    }
    return result;
  }

  private Node[] nodeArray( boolean out, boolean in )
  {
    Edge[] edges = edgeArray( out, in );
    Node[] nodes = new Node[edges.length];
    for( int i = 0; i < edges.length; i++ )
    {
      nodes[i] = edges[i].getOpposite( this );
    }
    return nodes;
  }

  /**
   * Links e into the outgoing list, after (where != 1) or before (where == 1) the reference edge;
   * a null reference appends at the end.
   */
  void linkOut( Edge e, Edge ref, int where )
  {
    if( ref == null )
    {
      ref = lastOut;
      where = 0;
    }
    if( ref == null )
    {
      e.prevOut = e.nextOut = null;
      firstOut = lastOut = e;
    }
    else if( where == 1 )
    {
      e.nextOut = ref;
      e.prevOut = ref.prevOut;
      if( ref.prevOut != null ) ref.prevOut.nextOut = e; else firstOut = e;
      ref.prevOut = e;
    }
    else
    {
      e.prevOut = ref;
      e.nextOut = ref.nextOut;
      if( ref.nextOut != null ) ref.nextOut.prevOut = e; else lastOut = e;
      ref.nextOut = e;
    }
    outDegree++;
  }

  /** Links e into the incoming list, as linkOut does for the outgoing one. */
  void linkIn( Edge e, Edge ref, int where )
  {
    if( ref == null )
    {
      ref = lastIn;
      where = 0;
    }
    if( ref == null )
    {
      e.prevIn = e.nextIn = null;
      firstIn = lastIn = e;
    }
    else if( where == 1 )
    {
      e.nextIn = ref;
      e.prevIn = ref.prevIn;
      if( ref.prevIn != null ) ref.prevIn.nextIn = e; else firstIn = e;
      ref.prevIn = e;
    }
    else
    {
      e.prevIn = ref;
      e.nextIn = ref.nextIn;
      if( ref.nextIn != null ) ref.nextIn.prevIn = e; else lastIn = e;
      ref.nextIn = e;
    }
    inDegree++;
  }

  void unlinkOut( Edge e )
  {
    if( e.prevOut != null ) e.prevOut.nextOut = e.nextOut; else firstOut = e.nextOut;
    if( e.nextOut != null ) e.nextOut.prevOut = e.prevOut; else lastOut = e.prevOut;
    e.prevOut = e.nextOut = null;
    outDegree--;
  }

  void unlinkIn( Edge e )
  {
    if( e.prevIn != null ) e.prevIn.nextIn = e.nextIn; else firstIn = e.nextIn;
    if( e.nextIn != null ) e.nextIn.prevIn = e.prevIn; else lastIn = e.prevIn;
    e.prevIn = e.nextIn = null;
    inDegree--;
  }
}
