package app.graph.grouping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Node;
import app.core.Segment;
import app.labellayout.LabelList;
import app.labellayout.LayoutGraph;
import geom.Dimension2D;
import geom.Point;

/**
 * The partition graph of RadialLayouter. The data provider under KEY maps each node of the laid
 * out graph to its partition (equal values, equal partition); a node without a value forms a
 * partition of its own. This graph holds one node per partition, and its edges form a tree
 * directed away from the root partition: a partition is reached, in breadth-first order, over the
 * original edges to an already reached partition, and a partition no original edge reaches hangs
 * at the root. Each tree edge stands for all original edges between its two partitions.
 * <p>
 * Between beginSubgraphLayout and endSubgraphLayout the laid out graph shows only the members of
 * the activated partition and the edges among them. The sizes set on the partition nodes are read
 * by the spacer; the centers it gives them are the offsets of their members.
 * </p>
 */
class RadialContext extends LabelList
{
  /** Key of the data provider that gives the partition of each node. */
  static final Object KEY = "app.graph.grouping.RadialContext.KEY";

  private final LayoutGraph graph;
  private byte layoutMode = RadialLayouter.MODE_AUTO;
  private Node root;

  private final Map representatives = new HashMap();
  private final Map members = new HashMap();
  private final Map innerEdges = new HashMap();
  private final Map originalEdges = new HashMap();
  private final Node[] originalNodes;
  private final Edge[] allEdges;
  private AttributeAccessor nodeAngles;

  RadialContext( LayoutGraph graph )
  {
    this.graph = graph;
    originalNodes = graph.getNodeArray();
    allEdges = graph.getEdgeArray();
    DataMap2 partitions = graph.getDataProvider( KEY );
    Map byPartition = new LinkedHashMap();
    for( int i = 0; i < originalNodes.length; i++ )
    {
      Node n = originalNodes[i];
      Object partition = partitions == null ? null : partitions.get( n );
      Node p = partition == null ? null : (Node) byPartition.get( partition );
      if( p == null )
      {
        p = createNode();
        members.put( p, new EdgePath() );
        innerEdges.put( p, new EdgeList() );
        if( partition != null )
        {
          byPartition.put( partition, p );
        }
      }
      ( (EdgePath) members.get( p ) ).add( n );
      representatives.put( n, p );
    }
    for( int i = 0; i < allEdges.length; i++ )
    {
      Edge e = allEdges[i];
      Node ps = getRepresentative( e.source() );
      if( ps == getRepresentative( e.target() ) )
      {
        ( (EdgeList) innerEdges.get( ps ) ).add( e );
      }
    }
  }

  /**
   * MODE_FIXED_ROOT takes the partition of the first node as root, the other modes the partition
   * with the most members (the first of them on a tie).
   */
  void setLayoutMode( byte mode )
  {
    layoutMode = mode;
  }

  /** The root partition; the first call builds the tree. */
  Node getRoot()
  {
    if( root == null )
    {
      buildTree();
    }
    return root;
  }

  private void buildTree()
  {
    Node[] partitions = getNodeArray();
    root = partitions[0];
    if( layoutMode != RadialLayouter.MODE_FIXED_ROOT )
    {
      for( int i = 1; i < partitions.length; i++ )
      {
        if( getMembers( partitions[i] ).size() > getMembers( root ).size() )
        {
          root = partitions[i];
        }
      }
    }
    Map treeEdges = new HashMap();
    List queue = new ArrayList();
    queue.add( root );
    for( int start = 0; queue.size() < partitions.length || start < queue.size(); )
    {
      if( start == queue.size() )
      {
        // a partition no original edge reaches hangs at the root
        for( int i = 0; i < partitions.length; i++ )
        {
          if( !queue.contains( partitions[i] ) )
          {
            createEdge( root, partitions[i] );
            queue.add( partitions[i] );
            break;
          }
        }
      }
      Node p = (Node) queue.get( start++ );
      for( int i = 0; i < allEdges.length; i++ )
      {
        Edge e = allEdges[i];
        Node ps = getRepresentative( e.source() );
        Node pt = getRepresentative( e.target() );
        Node other = ps == p ? pt : pt == p ? ps : null;
        if( other == null || other == p )
        {
          continue;
        }
        if( !queue.contains( other ) )
        {
          Edge treeEdge = createEdge( p, other );
          originalEdges.put( treeEdge, new EdgeList() );
          treeEdges.put( other, treeEdge );
          queue.add( other );
        }
        Edge treeEdge = (Edge) treeEdges.get( other );
        if( treeEdge != null && treeEdge.source() == p )
        {
          ( (EdgeList) originalEdges.get( treeEdge ) ).add( e );
        }
      }
    }
  }

  DataMap createEdgeAngleMap()
  {
    return createEdgeMap();
  }

  /** The angles kept for the partitions; no partition has one at first. */
  AttributeAccessor getNodeAngles()
  {
    if( nodeAngles == null )
    {
      nodeAngles = createNodeMap();
    }
    return nodeAngles;
  }

  /** The members of a partition, in the node order of the laid out graph. */
  EdgePath getMembers( Node partition )
  {
    return (EdgePath) members.get( partition );
  }

  Node getRepresentative( Node node )
  {
    return (Node) representatives.get( node );
  }

  /** A new list of the original edges a tree edge stands for. */
  EdgeList getOriginalEdges( Edge treeEdge )
  {
    EdgeList edges = (EdgeList) originalEdges.get( treeEdge );
    return edges == null ? new EdgeList() : new EdgeList( edges.edges() );
  }

  /** The members of a partition that have an edge to another partition. */
  EdgePath getFixedNodes( Node partition )
  {
    EdgePath fixed = new EdgePath();
    for( Segment nc = getMembers( partition ).nodes(); nc.ok(); nc.next() )
    {
      Node n = nc.node();
      for( int i = 0; i < allEdges.length; i++ )
      {
        Edge e = allEdges[i];
        if( ( e.source() == n || e.target() == n ) && e.opposite( n ) != n
            && getRepresentative( e.opposite( n ) ) != partition )
        {
          fixed.add( n );
          break;
        }
      }
    }
    return fixed;
  }

  /** The center the spacer gave the partition, by which its members are moved. */
  Point getOffset( Node partition )
  {
    return new Point( getCenterX( partition ), getCenterY( partition ) );
  }

  void setSubtreeBounds( Node partition, int width, int height )
  {
    setSize( partition, width, height );
  }

  void setSubtreeSize( Node partition, Dimension2D size )
  {
    setSize( partition, size );
  }

  /** Hides all nodes and edges of the laid out graph. */
  void beginSubgraphLayout()
  {
    for( int i = 0; i < originalNodes.length; i++ )
    {
      graph.hideNode( originalNodes[i] );
    }
  }

  /** Shows the members of the partition and the edges among them. */
  void activate( Node partition )
  {
    for( Segment nc = getMembers( partition ).nodes(); nc.ok(); nc.next() )
    {
      graph.reinsertNode( nc.node() );
    }
    for( EdgeCursor ec = ( (EdgeList) innerEdges.get( partition ) ).edges(); ec.ok(); ec.next() )
    {
      graph.reinsertEdge( ec.edge() );
    }
  }

  void deactivate( Node partition )
  {
    for( Segment nc = getMembers( partition ).nodes(); nc.ok(); nc.next() )
    {
      graph.hideNode( nc.node() );
    }
  }

  /** Shows all nodes again, in their first order; the edges stay hidden until restoreGraph. */
  void endSubgraphLayout()
  {
    for( int i = 0; i < originalNodes.length; i++ )
    {
      graph.reinsertNode( originalNodes[i] );
    }
  }

  /** Shows all edges again, in their first order. */
  void restoreGraph()
  {
    for( int i = 0; i < allEdges.length; i++ )
    {
      if( !graph.contains( allEdges[i] ) )
      {
        graph.reinsertEdge( allEdges[i] );
      }
    }
  }
}
