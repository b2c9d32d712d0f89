package app.graph.routing2;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.core.Cursor;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import app.routing2.EdgeRef;
import app.routing2.NodeRef;
import app.routing2.PathRouter;
import y.c.b.a.tree.TreeBase;
import y.c.b.a.tree.TreeElement;
import y.c.b.a.tree.TreeNode;
import y.c.b.a.tree.TreeUtils;

/**
 * Finds a planar subgraph of a graph together with its embedding. The nodes are taken in the
 * order of the path that {@link #router} lays through the graph, and each edge is put back, with
 * its reverse, once both its ends are reached: always when it joins two parts not joined yet,
 * else only into a face that both its ends bound. The edges that fit nowhere stay out of the
 * graph; {@link #collectResults} hands them out. Given a group tree, each group keeps a region of
 * its own (see {@link #tree}).
 */
public abstract class RoutingBase
{
  protected PathRouter router;

  /**
   * The group tree of the graph, if the embedding must keep each group in a region of its own;
   * null for none.
   */
  protected TreeBase tree;

  private EdgeList results = new EdgeList();

  /**
   * Embeds the graph of the given embedding as far as it stays planar. The reverse edges made here
   * are marked pending in the embedding, in the order they are made.
   */
  protected void prepare( EdgeRef edgeRef )
  {
    Graph graph = edgeRef.getGraph();
    results.clear();
    EdgePath path = new EdgePath();
    router.routePath( path );
    // nodes the path misses come after it
    final HashMap rank = new HashMap();
    for( Segment s = path.cursor(); s.ok(); s.next() )
    {
      if( !rank.containsKey( s.node() ) )
      {
        rank.put( s.node(), Integer.valueOf( rank.size() ) );
      }
    }
    for( Segment s = graph.nodes(); s.ok(); s.next() )
    {
      if( !rank.containsKey( s.node() ) )
      {
        rank.put( s.node(), Integer.valueOf( rank.size() ) );
      }
    }
    // The edges inside a group come before the edges that leave it, deeper groups first, so each
    // group is joined in itself before anything outside is added. Else an edge comes when its later
    // end is reached, and before the longer ones among those.
    Edge[] edges = graph.getEdgeArray();
    Arrays.sort( edges, new Comparator()
    {
      public int compare( Object o1, Object o2 )
      {
        int d1 = depth( (Edge) o1 );
        int d2 = depth( (Edge) o2 );
        int[] r1 = ranks( (Edge) o1 );
        int[] r2 = ranks( (Edge) o2 );
        return d1 != d2 ? d2 - d1 : r1[1] != r2[1] ? r1[1] - r2[1] : r2[0] - r1[0];
      }

      int depth( Edge e )
      {
        if( tree == null || tree.getNode( e.getSource() ) == null || tree.getNode( e.getTarget() ) == null )
        {
          return 0;
        }
        return ( (TreeNode) TreeUtils.lowestCommonAncestor( tree.getNode( e.getSource() ), tree.getNode( e.getTarget() ) ) ).getDepth();
      }

      int[] ranks( Edge e )
      {
        int a = ( (Integer) rank.get( e.getSource() ) ).intValue();
        int b = ( (Integer) rank.get( e.getTarget() ) ).intValue();
        return new int[] { Math.min( a, b ), Math.max( a, b ) };
      }
    } );
    for( int i = 0; i < edges.length; i++ )
    {
      graph.removeEdge( edges[i] );
    }
    // the part of each node, as a union-find forest
    HashMap part = new HashMap();
    sides = new HashMap();
    all = edges;
    for( int i = 0; i < edges.length; i++ )
    {
      Edge e = edges[i];
      Node u = e.getSource();
      Node v = e.getTarget();
      if( u == v )
      {
        results.add( e );
        continue;
      }
      Object uSide = outerSide( edgeRef, u, v, part );
      Object vSide = outerSide( edgeRef, v, u, part );
      if( find( part, u ) != find( part, v ) )
      {
        Edge uNext = corner( edgeRef, u, uSide, v );
        Edge vNext = corner( edgeRef, v, vSide, u );
        if( uNext == null && u.outDegree() > 0 || vNext == null && v.outDegree() > 0 )
        {
          results.add( e );
          continue;
        }
        part.put( find( part, u ), find( part, v ) );
        graph.addEdge( e );
        Edge r = reverse( edgeRef, e );
        if( uNext != null )
        {
          graph.moveEdge( e, u, uNext, 1, v, null, 0 );
        }
        if( vNext != null )
        {
          graph.moveEdge( r, v, vNext, 1, u, null, 0 );
        }
        addToSides( e, uNext );
        addToSides( r, vNext );
        edgeRef.computeFaces();
      }
      else
      {
        Edge[] corners = findCorners( edgeRef, u, v, uSide, vSide );
        if( corners == null )
        {
          results.add( e );
        }
        else
        {
          NodeRef face = edgeRef.getFace( corners[0] );
          graph.addEdge( e );
          Edge r = reverse( edgeRef, e );
          edgeRef.splitFace( face, e, corners[0], corners[1] );
          addToSides( e, corners[2] );
          addToSides( r, corners[3] );
        }
      }
    }
    sides = null;
    all = null;
  }

  /**
   * All edges of the graph, while prepare puts them back.
   */
  private Edge[] all;

  /**
   * For each group whose region is fixed, the edges before which an edge from outside may join a
   * node of the group: those that follow a corner of the face around the group. A group without
   * such a face maps to null.
   */
  private HashMap sides;

  /**
   * The outermost group that holds n but not the other end of its edge, or null if there is none
   * (no tree, or n's own tree node is a child of the common ancestor). Before an edge leaves a group
   * the first time, the face of the group's edges that stays around it is fixed: everything
   * outside goes there, so the group keeps a region of its own.
   */
  private Object outerSide( EdgeRef edgeRef, Node n, Node other, HashMap part )
  {
    if( tree == null || tree.getNode( n ) == null || tree.getNode( other ) == null )
    {
      return null;
    }
    TreeElement ancestor = TreeUtils.lowestCommonAncestor( tree.getNode( n ), tree.getNode( other ) );
    TreeElement side = null;
    for( TreeElement t = tree.getNode( n ).getParent(); t != ancestor && t != null; t = t.getParent() )
    {
      side = t;
      if( !sides.containsKey( t ) )
      {
        sides.put( t, aroundGroup( edgeRef, (TreeNode) t, part ) );
      }
    }
    return side;
  }

  /**
   * The edges of a face around the group that leave its nodes: of the faces of the edges between
   * its children, and in each part without that face of the edges fixed for a child group, the one
   * that the most nodes with edges out of the group bound, and of those the largest. A child group's
   * members are joined to its group node only from outside, so they may lie in a part of their own,
   * whose face around the group must be kept too.
   */
  private HashSet aroundGroup( EdgeRef edgeRef, TreeNode group, HashMap part )
  {
    HashSet leaving = ends( group, true, null );
    HashMap best = new HashMap();
    for( EdgeCursor ec = edgeRef.getGraph().edges(); ec.ok(); ec.next() )
    {
      Edge e = ec.edge();
      if( tree.getNode( e.getSource() ) != null && tree.getNode( e.getTarget() ) != null
          && TreeUtils.lowestCommonAncestor( tree.getNode( e.getSource() ), tree.getNode( e.getTarget() ) ) == group )
      {
        best.put( group, better( (NodeRef) best.get( group ), edgeRef.getFace( e ), leaving ) );
      }
    }
    HashSet own = new HashSet();
    if( best.get( group ) != null )
    {
      own.add( find( part, ( (NodeRef) best.get( group ) ).edges().edge().getSource() ) );
    }
    for( Cursor c = group.nodeCursor(); c.ok(); c.next() )
    {
      // the edges of a child group are all in, so its face can be fixed now
      if( !( (TreeNode) c.current() ).isLeaf() && !sides.containsKey( c.current() ) )
      {
        sides.put( c.current(), aroundGroup( edgeRef, (TreeNode) c.current(), part ) );
      }
      HashSet child = (HashSet) sides.get( c.current() );
      for( Iterator it = child != null ? child.iterator() : new HashSet().iterator(); it.hasNext(); )
      {
        Edge e = (Edge) it.next();
        Object p = find( part, e.getSource() );
        if( !own.contains( p ) )
        {
          best.put( p, better( (NodeRef) best.get( p ), edgeRef.getFace( e ), leaving ) );
        }
      }
    }
    if( best.isEmpty() )
    {
      return null;
    }
    HashSet result = new HashSet();
    for( Iterator it = best.values().iterator(); it.hasNext(); )
    {
      for( EdgeCursor ec = ( (NodeRef) it.next() ).edges(); ec.ok(); ec.next() )
      {
        result.add( ec.edge() );
      }
    }
    return result;
  }

  /**
   * The ends inside the group (or else those outside it) of the edges that leave it, but for those
   * at skip.
   */
  private HashSet ends( TreeNode group, boolean inside, Node skip )
  {
    HashSet result = new HashSet();
    for( int i = 0; i < all.length; i++ )
    {
      boolean in = below( all[i].getSource(), group );
      if( in != below( all[i].getTarget(), group ) && all[i].getSource() != skip && all[i].getTarget() != skip )
      {
        result.add( in == inside ? all[i].getSource() : all[i].getTarget() );
      }
    }
    return result;
  }

  private boolean below( Node n, TreeNode group )
  {
    for( TreeElement t = tree.getNode( n ); t != null; t = t.getParent() )
    {
      if( t == group )
      {
        return true;
      }
    }
    return false;
  }

  private static NodeRef better( NodeRef a, NodeRef b, HashSet leaving )
  {
    if( a == null || b == null )
    {
      return a == null ? b : a;
    }
    int la = reached( a, leaving );
    int lb = reached( b, leaving );
    return lb > la || lb == la && size( b ) > size( a ) ? b : a;
  }

  private static int reached( NodeRef face, HashSet nodes )
  {
    HashSet seen = new HashSet();
    for( EdgeCursor ec = face.edges(); ec.ok(); ec.next() )
    {
      if( nodes.contains( ec.edge().getSource() ) )
      {
        seen.add( ec.edge().getSource() );
      }
    }
    return seen.size();
  }

  private static int size( NodeRef face )
  {
    int n = 0;
    for( EdgeCursor ec = face.edges(); ec.ok(); ec.next() )
    {
      n++;
    }
    return n;
  }

  private boolean allowed( Object side, Edge next )
  {
    return side == null || sides.get( side ) == null || ( (HashSet) sides.get( side ) ).contains( next );
  }

  /**
   * An out edge of n before which an edge from the given side may go, to the other end of the
   * edge: if there is one, where the face holds a node of the group whose group node the other end
   * is (else of the outermost group that holds the other end and not n), so that group's node and
   * members meet; else the first where it holds a node with an edge out of a group whose group node
   * an edge joins to the other end, so that group node meets its members there; else the first
   * where it holds another node that an edge joins to that group, not at the other end, so the
   * group's nodes that come later can meet there; null if n has no out edges or none fits.
   */
  private Edge corner( EdgeRef edgeRef, Node n, Object side, Node other )
  {
    Edge first = null, near = null, mid = null;
    TreeElement group = tree == null || tree.getNode( n ) == null || tree.getNode( other ) == null ? null
        : !tree.getNode( other ).isLeaf() ? tree.getNode( other ) : outermost( tree.getNode( other ), TreeUtils.lowestCommonAncestor( tree.getNode( n ), tree.getNode( other ) ) );
    boolean grouped = group != null && !( (TreeNode) group ).isLeaf();
    HashSet joined = grouped ? ends( (TreeNode) group, false, other ) : null;
    HashSet meet = new HashSet();
    for( int i = 0; grouped && i < all.length; i++ )
    {
      Node far = all[i].getSource() == other ? all[i].getTarget() : all[i].getTarget() == other ? all[i].getSource() : other;
      if( far != other && far != n && tree.getNode( far ) != null && !tree.getNode( far ).isLeaf() )
      {
        meet.addAll( ends( (TreeNode) tree.getNode( far ), true, null ) );
      }
    }
    for( EdgeCursor ec = n.outEdges(); ec.ok(); ec.next() )
    {
      if( allowed( side, ec.edge() ) )
      {
        if( !grouped )
        {
          return ec.edge();
        }
        first = first != null ? first : ec.edge();
        for( EdgeCursor fc = edgeRef.getFace( ec.edge() ).edges(); fc.ok(); fc.next() )
        {
          if( below( fc.edge().getSource(), (TreeNode) group ) )
          {
            return ec.edge();
          }
          mid = mid == null && fc.edge().getSource() != n && meet.contains( fc.edge().getSource() ) ? ec.edge() : mid;
          near = near == null && fc.edge().getSource() != n && joined.contains( fc.edge().getSource() ) ? ec.edge() : near;
        }
      }
    }
    return mid != null ? mid : near != null ? near : first;
  }

  /**
   * The ancestor of t (t itself too) just below the given ancestor.
   */
  private static TreeElement outermost( TreeElement t, TreeElement ancestor )
  {
    while( t.getParent() != ancestor && t.getParent() != null )
    {
      t = t.getParent();
    }
    return t;
  }

  /**
   * An edge put right before next takes a corner of the same face, so it is fixed for the same
   * groups as next.
   */
  private void addToSides( Edge e, Edge next )
  {
    for( Iterator it = sides.values().iterator(); next != null && it.hasNext(); )
    {
      HashSet set = (HashSet) it.next();
      if( set != null && set.contains( next ) )
      {
        set.add( e );
      }
    }
  }

  /**
   * The edges left out of the planar subgraph by the last {@link #prepare}, self-loops included.
   */
  protected EdgeList collectResults()
  {
    return new EdgeList( results.cursor() );
  }

  /**
   * Puts the reverse of an edge in the graph and marks it pending; a reverse the embedding knows
   * from before is put back instead of made anew.
   */
  private static Edge reverse( EdgeRef edgeRef, Edge e )
  {
    Edge r = edgeRef.getReverse( e );
    if( r != null && !edgeRef.getGraph().contains( r ) )
    {
      edgeRef.getGraph().addEdge( r );
    }
    else
    {
      r = edgeRef.registerEdge( e );
    }
    edgeRef.setPending( r, true );
    return r;
  }

  /**
   * Looks for a face that both nodes bound at corners the sides allow, and where the edge splits it
   * so that no group node and a member of its group end up apart (see {@link #keepsGroups}).
   * Returns the edges of it that enter u and v at those corners, then the edges that leave u and v
   * there; null if there is none.
   */
  private Edge[] findCorners( EdgeRef edgeRef, Node u, Node v, Object uSide, Object vSide )
  {
    for( EdgeCursor ec = u.outEdges(); ec.ok(); ec.next() )
    {
      if( !allowed( uSide, ec.edge() ) )
      {
        continue;
      }
      Edge[] walk = (Edge[]) new EdgeList( edgeRef.getFace( ec.edge() ).edges() ).toArray( new Edge[0] );
      for( int i = 0; i < walk.length; i++ )
      {
        if( walk[i].getSource() == v && allowed( vSide, walk[i] ) )
        {
          for( int j = 0; j < walk.length; j++ )
          {
            if( walk[j] == ec.edge() )
            {
              if( keepsGroups( walk, j, i ) )
              {
                return new Edge[] { walk[( j + walk.length - 1 ) % walk.length], walk[( i + walk.length - 1 ) % walk.length], walk[j], walk[i] };
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Whether splitting the face walk by an edge from the source of walk[j] to the source of walk[i]
   * leaves no group node on one side only while a member of its group is on the other side only.
   */
  private boolean keepsGroups( Edge[] walk, int j, int i )
  {
    HashSet one = new HashSet(), other = new HashSet();
    one.add( walk[i].getSource() );
    other.add( walk[j].getSource() );
    for( int k = 0; k < walk.length; k++ )
    {
      ( ( k - j + walk.length ) % walk.length < ( i - j + walk.length ) % walk.length ? one : other ).add( walk[k].getSource() );
    }
    for( int k = 0; tree != null && k < walk.length; k++ )
    {
      Node g = walk[k].getSource();
      TreeNode group = tree.getNode( g );
      for( int m = 0; group != null && !group.isLeaf() && one.contains( g ) != other.contains( g ) && m < walk.length; m++ )
      {
        Node n = walk[m].getSource();
        if( n != g && below( n, group ) && one.contains( n ) != other.contains( n ) && one.contains( n ) != one.contains( g ) )
        {
          return false;
        }
      }
    }
    return true;
  }

  private static Object find( HashMap part, Object n )
  {
    Object p = part.get( n );
    if( p == null )
    {
      return n;
    }
    Object root = find( part, p );
    part.put( n, root );
    return root;
  }
}
