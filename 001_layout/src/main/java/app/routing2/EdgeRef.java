package app.routing2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import app.core.ArrayCursor;
import app.core.DataMap;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;

/**
 * The planar embedding of a graph. Every edge has a reverse edge in the same graph (see
 * {@link #linkEdges} and {@link #registerEdge}); the order of the outgoing edges of a node is its
 * cyclic order in the embedding. A face is walked by going from an edge to the edge that follows
 * its reverse in the outgoing order of its target. One face may be marked as the outer face.
 */
public class EdgeRef
{
  private Graph graph;

  /**
   * edge to its reverse edge.
   */
  private DataMap reverse;

  /**
   * edge to the face ({@link NodeRef}) it bounds.
   */
  private DataMap faceOf;

  private ArrayList faces = new ArrayList();

  private int faceIndex = 0;

  private NodeRef outerFace;

  /**
   * An edge of the outer face; the outer face is found again through it when faces are rebuilt.
   */
  private Edge outerEdge;

  private ArrayList listeners = new ArrayList();

  /**
   * Gives the edge that follows an edge on its face, in place of the cyclic order of the edges.
   */
  private EdgeMapper mapper;

  /**
   * The edges made as the reverse of another edge (by {@link #registerEdge}, or second in
   * {@link #linkEdges}).
   */
  private HashSet reversed = new HashSet();

  /**
   * The edges and nodes a split step marked (see {@link #setFixed} and {@link #setSplitNode}).
   */
  private HashSet fixed = new HashSet();
  private HashSet splitNodes = new HashSet();

  /**
   * The edges marked pending (see {@link #setPending}), and the number each marked edge got.
   */
  private HashSet pending = new HashSet();

  private HashMap orders = new HashMap();

  /**
   * original edge to the list of edges that stand for it after splits (see {@link #edgesOf}).
   */
  HashMap pieces = new HashMap();

  /**
   * piece to the original edge it stands for.
   */
  HashMap originals = new HashMap();

  public EdgeRef( Graph graph )
  {
    this.graph = graph;
    reverse = graph.createEdgeMap();
    faceOf = graph.createEdgeMap();
  }

  public Graph getGraph()
  {
    return graph;
  }

  // ---- reverse edges

  /**
   * Makes the two edges each other's reverse.
   */
  public void linkEdges( Edge e1, Edge e2 )
  {
    reverse.set( e1, e2 );
    reverse.set( e2, e1 );
    reversed.add( e2 );
  }

  /**
   * True if the edge was made as the reverse of another edge.
   */
  public boolean isReversed( Edge e )
  {
    return reversed.contains( e );
  }

  public boolean isLeft( Edge e ) { return isReversed( e ); }

  public Edge getReverse( Edge e )
  {
    return (Edge) reverse.get( e );
  }

  public Edge reverseOf( Edge e ) { return getReverse( e ); }
  public Edge getReverseEdge( Edge e ) { return getReverse( e ); }
  public Edge mirrorEdge( Edge e ) { return getReverse( e ); }
  public Edge getOpposite( Edge e ) { return getReverse( e ); }
  public Edge mapEdge( Edge e ) { return getReverse( e ); }
  public Edge getCopy( Edge e ) { return getReverse( e ); }
  public Edge getReplacement( Edge e ) { return getReverse( e ); }
  public void setReplacement( Edge e, Edge r ) { linkEdges( e, r ); }
  public boolean isReplaced( Edge e ) { return isReversed( e ); }

  /**
   * Marks the edge as made for another edge (see {@link #isReversed}), or clears the mark.
   */
  public void setReplaced( Edge e, boolean b )
  {
    if( b )
    {
      reversed.add( e );
    }
    else
    {
      reversed.remove( e );
    }
  }

  /**
   * Marks an edge as pending, that is made by a planarization and not yet taken over by its
   * caller, or clears the mark. An edge marked the first time gets the next number of
   * {@link #order}.
   */
  public void setPending( Edge e, boolean b )
  {
    if( b )
    {
      pending.add( e );
      if( !orders.containsKey( e ) )
      {
        orders.put( e, Integer.valueOf( orders.size() ) );
      }
    }
    else
    {
      pending.remove( e );
    }
  }

  public boolean isPending( Edge e )
  {
    return pending.contains( e );
  }

  /**
   * The number of the edge among the edges ever marked pending, counted from 0 in the order they
   * were marked (it stays when the mark is cleared); -1 for an edge never marked.
   */
  public int order( Edge e )
  {
    Integer i = (Integer) orders.get( e );
    return i != null ? i.intValue() : -1;
  }

  /**
   * The edges registered as reverse edges (true) or as edges of the graph (false), see
   * {@link #addSourceEdge} and {@link #addTargetEdge}.
   */
  private HashMap registered = new HashMap();

  /**
   * Registers the edge as the reverse edge of its pair (see {@link #isReversed}); {@link #prepare}
   * sets the mark again, over the marks {@link #linkEdges} made since.
   */
  public void addSourceEdge( Edge e )
  {
    registered.put( e, Boolean.TRUE );
    setReplaced( e, true );
  }

  /**
   * Registers the edge as the edge of its pair that is not the reverse one.
   */
  public void addTargetEdge( Edge e )
  {
    registered.put( e, Boolean.FALSE );
    setReplaced( e, false );
  }

  /**
   * Creates the reverse edge of the given edge, unless it has one, and returns the reverse. A
   * new reverse stands last among the outgoing edges of its source.
   */
  public Edge registerEdge( Edge e )
  {
    Edge r = getReverse( e );
    if( r == null )
    {
      r = graph.createEdge( e.getTarget(), e.getSource() );
      linkEdges( e, r );
    }
    return r;
  }

  // ---- faces

  /**
   * The edge that follows the given one on its face, or null if the edge has no reverse.
   */
  Edge nextInFace( Edge e )
  {
    if( mapper != null )
    {
      return mapper.mapEdge( e );
    }
    Edge r = getReverse( e );
    if( r == null )
    {
      return null;
    }
    Edge next = r.getNextOut();
    return next != null ? next : r.getSource().firstOutEdge();
  }

  /**
   * Builds the faces anew from the cyclic order of the edges. A face bounded by the same edges as
   * before keeps its identity, so maps keyed by it stay valid. The outer face is the face of the
   * last marked outer edge, if that edge is still in the graph, or else of the first edge of the
   * old outer face that is.
   */
  public void computeFaces()
  {
    // an outer edge taken out of the graph hands on to an edge of the old outer face still there
    for( int i = 0; outerFace != null && outerEdge != null && !graph.contains( outerEdge ) && i < outerFace.edges.size(); i++ )
    {
      if( graph.contains( (Edge) outerFace.edges.get( i ) ) )
      {
        outerEdge = (Edge) outerFace.edges.get( i );
      }
    }
    HashMap before = new HashMap();
    faces.clear();
    for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      before.put( ec.edge(), faceOf.get( ec.edge() ) );
      faceOf.set( ec.edge(), null );
    }
    for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      if( faceOf.get( ec.edge() ) == null )
      {
        NodeRef face = walkFace( ec.edge() );
        NodeRef old = (NodeRef) before.get( ec.edge() );
        boolean same = old != null && old.edges.size() == face.edges.size() && !faces.contains( old );
        for( int i = 0; same && i < face.edges.size(); i++ )
        {
          same = before.get( face.edges.get( i ) ) == old;
        }
        if( same )
        {
          old.edges = face.edges;
          for( int i = 0; i < old.edges.size(); i++ )
          {
            faceOf.set( old.edges.get( i ), old );
          }
          faces.set( faces.size() - 1, old );
        }
      }
    }
    outerFace = outerEdge != null && graph.contains( outerEdge ) ? getFace( outerEdge ) : null;
  }

  /**
   * Sets the reverse marks of the registered edges (see {@link #addSourceEdge}) again and builds
   * the faces.
   */
  public void prepare()
  {
    for( Iterator it = registered.entrySet().iterator(); it.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) it.next();
      setReplaced( (Edge) entry.getKey(), ( (Boolean) entry.getValue() ).booleanValue() );
    }
    computeFaces();
  }

  public void rebuildFaces() { computeFaces(); }
  public void updateFaces() { computeFaces(); }
  public void refresh() { computeFaces(); }

  /**
   * Creates the face that starts with the given edge and registers it.
   */
  private NodeRef walkFace( Edge start )
  {
    NodeRef face = new NodeRef( faceIndex++ );
    Edge e = start;
    do
    {
      face.edges.add( e );
      faceOf.set( e, face );
      e = nextInFace( e );
    }
    while( e != null && e != start );
    faces.add( face );
    return face;
  }

  public FaceCursor getFaces()
  {
    return new FaceArrayCursor( faces.toArray() );
  }

  public FaceCursor faces() { return getFaces(); }
  public FaceCursor getNodes() { return getFaces(); }

  public NodeRef getFace( Edge e )
  {
    return (NodeRef) faceOf.get( e );
  }

  public NodeRef nodeOf( Edge e ) { return getFace( e ); }

  /**
   * Returns the face the edge bounds, walking it from the edge if it has none yet.
   */
  public NodeRef createNode( Edge e )
  {
    NodeRef face = getFace( e );
    return face != null ? face : walkFace( e );
  }

  public NodeRef getOuterFace()
  {
    return outerFace;
  }

  public void setOuterFace( NodeRef face )
  {
    outerFace = face;
    outerEdge = face != null && !face.edges.isEmpty() ? (Edge) face.edges.get( 0 ) : null;
  }

  public void setFace( NodeRef face ) { setOuterFace( face ); }
  public void setExternalFace( NodeRef face ) { setOuterFace( face ); }
  public void addNode( NodeRef face ) { setOuterFace( face ); }

  public boolean hasOuterFace()
  {
    return outerFace != null;
  }

  /**
   * Returns the edge that stands for the face on the side of the given edge. Each edge bounds
   * the face on its own side (to its right when the cyclic orders are counter-clockwise), so this
   * is the edge itself.
   */
  public Edge getSideEdge( Edge e )
  {
    return e;
  }

  /**
   * Makes the face of the given edge the outer face.
   */
  public void markOuterEdge( Edge e )
  {
    outerEdge = e;
    outerFace = getFace( e );
  }

  /**
   * From now on the faces are walked with the mapper: it gives the edge that follows an edge on
   * its face.
   */
  public void setEdgeMapper( EdgeMapper mapper )
  {
    this.mapper = mapper;
  }

  /**
   * Creates the face that starts with the given edge, walking it with the mapper until an edge
   * comes again that is marked in visited (indexed by edge index); marks the edges walked.
   */
  public NodeRef createFace( Edge start, EdgeMapper mapper, boolean[] visited )
  {
    NodeRef face = new NodeRef( faceIndex++ );
    Edge e = start;
    while( e != null && !visited[e.getIndex()] )
    {
      visited[e.getIndex()] = true;
      face.edges.add( e );
      faceOf.set( e, face );
      e = mapper.mapEdge( e );
    }
    faces.add( face );
    return face;
  }

  /**
   * Drops the face from the faces of the embedding; its edges keep it until they get another.
   */
  public void removeFace( NodeRef face )
  {
    faces.remove( face );
  }

  /**
   * Lets the edge bound the given face.
   */
  public void setFace( Edge e, NodeRef face )
  {
    faceOf.set( e, face );
  }

  /**
   * True if every edge has a reverse and a face, each face is the closed walk its edges give,
   * and the faces satisfy Euler's formula for each connected part, so the embedding is plane.
   */
  public boolean isPlanar()
  {
    for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      Edge e = ec.edge();
      if( getReverse( e ) == null || getFace( e ) == null || getReverse( getReverse( e ) ) != e )
      {
        return false;
      }
    }
    for( int i = 0; i < faces.size(); i++ )
    {
      ArrayList boundary = ( (NodeRef) faces.get( i ) ).edges;
      for( int j = 0; j < boundary.size(); j++ )
      {
        Edge e = (Edge) boundary.get( j );
        if( !graph.contains( e ) || getFace( e ) != faces.get( i )
            || nextInFace( e ) != boundary.get( ( j + 1 ) % boundary.size() ) )
        {
          return false;
        }
      }
    }
    // V - E + F = 2 for each connected part with edges (E counts each edge and its reverse once).
    HashSet seen = new HashSet();
    int nodes = 0;
    int parts = 0;
    for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      Node start = ec.edge().getSource();
      if( seen.add( start ) )
      {
        parts++;
        ArrayList stack = new ArrayList();
        stack.add( start );
        while( !stack.isEmpty() )
        {
          Node n = (Node) stack.remove( stack.size() - 1 );
          nodes++;
          for( EdgeCursor nc = n.edges(); nc.ok(); nc.next() )
          {
            Node m = nc.edge().getOpposite( n );
            if( seen.add( m ) )
            {
              stack.add( m );
            }
          }
        }
      }
    }
    return nodes - graph.edgeCount() / 2 + faces.size() == 2 * parts;
  }

  // ---- splits

  /**
   * Splits a face by an edge whose reverse exists already (see {@link #registerEdge}). The edge
   * runs between two nodes of the face; for each end, the boundary edge of the face that enters
   * it (inA or inB) tells where the edge is put in the cyclic order. Returns the two new faces,
   * the one of the edge first, then the one of its reverse.
   */
  public NodeRef[] insertEdgeBetween( NodeRef face, Edge e, Edge inA, Edge inB ) { return splitFace( face, e, inA, inB ); }

  public NodeRef[] splitFace( NodeRef face, Edge e, Edge inA, Edge inB )
  {
    Edge r = getReverse( e );
    Edge inSource = inA.getTarget() == e.getSource() ? inA : inB;
    Edge inTarget = inSource == inA ? inB : inA;
    NodeRef[] oldFaces = new NodeRef[] { face };
    NodeRef[] newFaces = new NodeRef[2];
    for( int i = 0; i < listeners.size(); i++ )
    {
      ( (EdgeSplitListener) listeners.get( i ) ).beforeEdgeSplit( e, oldFaces, newFaces );
    }
    graph.moveEdge( e, getReverse( inSource ), inTarget, 0, 0 );
    graph.moveEdge( r, getReverse( inTarget ), inSource, 0, 0 );
    faces.remove( face );
    newFaces[0] = walkFace( e );
    newFaces[1] = walkFace( r );
    if( outerFace == face )
    {
      outerFace = getFace( outerEdge );
    }
    for( int i = 0; i < listeners.size(); i++ )
    {
      ( (EdgeSplitListener) listeners.get( i ) ).afterEdgeSplit( e, oldFaces, newFaces );
    }
    return newFaces;
  }

  /**
   * Gives an edge whose target has no other edge its reverse and puts both on the face of the
   * given edge, right after it: the face runs from that edge along the new edge to its target and
   * back. The caller puts the edge into the cyclic order of its source after the reverse of the
   * given edge.
   */
  public void insertLeafEdge( Edge e, Edge before )
  {
    Edge r = registerEdge( e );
    NodeRef face = getFace( before );
    int at = face.edges.indexOf( before );
    face.edges.add( at + 1, e );
    face.edges.add( at + 2, r );
    faceOf.set( e, face );
    faceOf.set( r, face );
  }

  /**
   * Splits an edge and its reverse by a new node. The two pieces take the places of the edge on
   * its face and in the cyclic orders, and their reverses those of the reverse edge. Returns the
   * pieces from the source of the edge to its target.
   */
  public Edge[] splitEdge( Edge e )
  {
    Edge r = getReverse( e );
    Node mid = graph.createNode();
    Edge e1 = graph.insertEdge( e.getSource(), e, mid, null, 0, 0 );
    Edge e2 = graph.insertEdge( mid, null, e.getTarget(), e, 0, 0 );
    Edge r1 = graph.insertEdge( r.getSource(), r, mid, null, 0, 0 );
    Edge r2 = graph.insertEdge( mid, null, r.getTarget(), r, 0, 0 );
    linkEdges( isReversed( r ) ? e1 : r2, isReversed( r ) ? r2 : e1 );
    linkEdges( isReversed( r ) ? e2 : r1, isReversed( r ) ? r1 : e2 );
    replaceOnFace( e, e1, e2 );
    replaceOnFace( r, r1, r2 );
    replacePiece( e, e1, e2 );
    replacePiece( r, r1, r2 );
    if( outerEdge == e || outerEdge == r )
    {
      outerEdge = outerEdge == e ? e1 : r1;
    }
    Edge[] pieces = new Edge[] { e1, e2 };
    fireSplit( e, pieces );
    reverse.set( e, null );
    reverse.set( r, null );
    graph.removeEdge( e );
    graph.removeEdge( r );
    return pieces;
  }

  /**
   * Splits an edge and its reverse by count new nodes in a row, as count calls of
   * {@link #splitEdge(Edge)} would; the listeners hear once of the edge replaced by all count + 1
   * pieces, from its source to its target.
   */
  public Edge[] splitEdge( Edge e, int count )
  {
    ArrayList held = listeners;
    listeners = new ArrayList();
    Edge[] pieces = new Edge[count + 1];
    pieces[count] = e;
    for( int i = 0; i < count; i++ )
    {
      Edge[] two = splitEdge( pieces[count] );
      pieces[i] = two[0];
      pieces[count] = two[1];
    }
    listeners = held;
    fireSplit( e, pieces );
    return pieces;
  }

  /**
   * The nodes the split added that stay in the graph, with their place, when the layout is written
   * back (see {@link #keepNode}).
   */
  private HashSet keptNodes = new HashSet();

  /**
   * Keeps a node the split added, such as the node of an edge label, in the graph when the layout
   * is written back, so that its place can be read.
   */
  public void keepNode( Node n )
  {
    keptNodes.add( n );
  }

  public boolean isKept( Node n )
  {
    return keptNodes.contains( n );
  }

  /**
   * Tells the listeners that the edge was replaced by the pieces.
   */
  void fireSplit( Edge e, Edge[] pieces )
  {
    for( int i = 0; i < listeners.size(); i++ )
    {
      ( (EdgeSplitListener) listeners.get( i ) ).copyFlagsToEdges( e, pieces );
    }
  }

  /**
   * Tells the listeners that the two edges were merged into one.
   */
  void fireMerge( Edge[] olds, Edge merged )
  {
    for( int i = 0; i < listeners.size(); i++ )
    {
      ( (EdgeSplitListener) listeners.get( i ) ).mergeEdgeFlags( olds, merged );
    }
  }

  private void replaceOnFace( Edge old, Edge first, Edge second )
  {
    NodeRef face = getFace( old );
    if( face != null )
    {
      int at = face.edges.indexOf( old );
      face.edges.set( at, first );
      face.edges.add( at + 1, second );
      faceOf.set( first, face );
      faceOf.set( second, face );
      faceOf.set( old, null );
    }
  }

  /**
   * Puts the two pieces in the place of the given edge among the pieces of its original edge.
   */
  private void replacePiece( Edge old, Edge first, Edge second )
  {
    Edge original = originals.containsKey( old ) ? (Edge) originals.get( old ) : old;
    EdgeList list = (EdgeList) pieces.get( original );
    if( list == null )
    {
      list = new EdgeList( old );
      pieces.put( original, list );
    }
    ListCell cell = list.findCell( old );
    list.insertAfter( second, cell );
    list.insertAfter( first, cell );
    list.unlink( cell );
    originals.remove( old );
    originals.put( first, original );
    originals.put( second, original );
  }

  /**
   * Returns the edges that stand for the given edge, from its source to its target: the pieces
   * it was split or routed into, or the edge itself.
   */
  public EdgeCursor edgesOf( Edge e )
  {
    EdgeList list = (EdgeList) pieces.get( e );
    return list != null ? list.cursor() : new EdgeList( e ).cursor();
  }

  /**
   * Takes the listed edges out of the embedding: the edges that stand for each of them and their
   * reverses leave the graph. The faces are not rebuilt.
   */
  public void restrictTo( EdgeList edges )
  {
    for( EdgeCursor ec = edges.cursor(); ec.ok(); ec.next() )
    {
      for( EdgeCursor pc = edgesOf( ec.edge() ); pc.ok(); pc.next() )
      {
        Edge r = getReverse( pc.edge() );
        if( graph.contains( pc.edge() ) )
        {
          graph.removeEdge( pc.edge() );
        }
        if( r != null && graph.contains( r ) )
        {
          graph.removeEdge( r );
        }
      }
    }
  }

  /**
   * Removes the reverse edges (see {@link #isReversed}) from the graph, so that it holds one edge
   * per pair again.
   */
  public void cleanUp()
  {
    for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      if( isReversed( ec.edge() ) )
      {
        graph.removeEdge( ec.edge() );
      }
    }
  }

  // ---- marks of a split step

  /**
   * Marks an edge of the border a split step drew around the parts of a split node.
   */
  public void setFixed( Edge e )
  {
    fixed.add( e );
  }

  /**
   * Marks a node that the split step keeps: a node of the graph, a crossing or a part of a split
   * node.
   */
  public void setSplitNode( Node n )
  {
    splitNodes.add( n );
  }

  // ---- listeners

  public void addSplitListener( EdgeSplitListener listener )
  {
    listeners.add( listener );
  }

  public void setSplitListener( EdgeSplitListener listener ) { addSplitListener( listener ); }
  public void setListener( EdgeSplitListener listener ) { addSplitListener( listener ); }

  public void removeSplitListener( EdgeSplitListener listener )
  {
    listeners.remove( listener );
  }

  public void removeListener( EdgeSplitListener listener ) { removeSplitListener( listener ); }

  // ---- face maps

  /**
   * Creates a map keyed by the faces of this embedding.
   */
  public NodeValueSetter createFaceMap()
  {
    return new FaceMap();
  }

  public NodeValueSetter getFaceValues() { return createFaceMap(); }

  /**
   * Releases a map made by {@link #createFaceMap}.
   */
  public void disposeFaceMap( NodeValueSetter map )
  {
    ( (FaceMap) map ).clear();
  }

  /**
   * Releases the edge maps this embedding keeps on its graph.
   */
  public void dispose()
  {
    graph.disposeEdgeMap( reverse );
    graph.disposeEdgeMap( faceOf );
    faces.clear();
    listeners.clear();
  }

  public void finish() { dispose(); }

  static class FaceMap extends HashMap implements NodeValueSetter
  {
    public Object get( Object key )
    {
      return super.get( key );
    }

    public int getInt( Object key )
    {
      Object v = get( key );
      return v == null ? 0 : ( (Number) v ).intValue();
    }

    public double getDouble( Object key )
    {
      Object v = get( key );
      return v == null ? 0 : ( (Number) v ).doubleValue();
    }

    public boolean getBoolean( Object key )
    {
      Object v = get( key );
      return v != null && ( (Boolean) v ).booleanValue();
    }

    public void setValue( NodeRef ref, Object object )
    {
      put( ref, object );
    }

    public void setValue( NodeRef ref, boolean b )
    {
      put( ref, Boolean.valueOf( b ) );
    }

    public void setValue( NodeRef ref, double d )
    {
      put( ref, Double.valueOf( d ) );
    }

    public void setValue( NodeRef ref, int i )
    {
      put( ref, Integer.valueOf( i ) );
    }
  }

  static class FaceArrayCursor extends ArrayCursor implements FaceCursor
  {
    FaceArrayCursor( Object[] faces )
    {
      super( faces );
    }

    public NodeRef getFace()
    {
      return (NodeRef) item();
    }
  }
}
