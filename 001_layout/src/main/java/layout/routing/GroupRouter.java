package layout.routing;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgePath;
import app.core.ListCell;
import app.core.Node;
import app.labellayout.LayoutGraph;
import geom.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bundles grouped edges through group nodes in layers of their own. The out-edges of a node that
 * share a source group id (leftCoords) run as one edge to a group node in a layer right below the
 * node's layer and fan out from there; the in-edges of a node that share a target group id
 * (rightCoords) meet at a group node in a layer right above it. The grouped edges are hidden while
 * their pieces are laid out, and get the joined route of their pieces back afterwards. A group node
 * has no size: it is the point where the bundle splits.
 */
class GroupRouter
{
  private LayoutGraph graph;
  private AttributeAccessor layerIndex;
  private DataMap leftCoords;
  private DataMap rightCoords;
  private AttributeAccessor sourceMap;
  private DataMap2 portMap;
  private DataMap targetMap;
  private DataMap2 targetPorts;
  /** Group id of each group node. */
  private Map groupIds = new HashMap();
  /** The pieces of each grouped edge, from its source to its target. */
  private Map pieces = new LinkedHashMap();
  /** The grouped edge each piece stands for. */
  private Map originals = new HashMap();
  private Set leftIds = new HashSet();
  private Set rightIds = new HashSet();

  GroupRouter( LayoutGraph graph, AttributeAccessor layerIndex, DoublyLinkedList nodeList, AttributeAccessor bendMap,
    DataMap leftCoords, DataMap rightCoords, DataMap sourceCoords, DataMap targetCoords )
  {
    this.graph = graph;
    this.layerIndex = layerIndex;
    this.leftCoords = leftCoords;
    this.rightCoords = rightCoords;
  }

  void setContext( AttributeAccessor sourceMap, DataMap2 portMap, DataMap targetMap, DataMap2 targetPorts )
  {
    this.sourceMap = sourceMap;
    this.portMap = portMap;
    this.targetMap = targetMap;
    this.targetPorts = targetPorts;
  }

  /** The group id of a group node, null for any other node. */
  Object getGroupId( Node node )
  {
    return groupIds.get( node );
  }

  /** Indices of the layers that hold source group nodes. */
  Set getLeftIds()
  {
    return leftIds;
  }

  /** Indices of the layers that hold target group nodes. */
  Set getRightIds()
  {
    return rightIds;
  }

  boolean hasPendingGroups()
  {
    return !pieces.isEmpty();
  }

  /**
   * Adds a layer of source group nodes below and one of target group nodes above each layer where
   * two or more edges share a group, and numbers the layers anew. An edge that crosses a group
   * layer runs through a pass-through node there.
   */
  void pruneGroups( DoublyLinkedList layers )
  {
    List sourceLayers = new ArrayList();
    List targetLayers = new ArrayList();
    for( ListCell cell = layers.firstNode(); cell != null; cell = cell.getNext() )
    {
      EdgePath layer = ( EdgePath )cell.getValue();
      EdgePath groupLayer = new EdgePath();
      for( ListCell n = layer.firstNode(); n != null; n = n.getNext() )
      {
        bundle( ( Node )n.getValue(), true, groupLayer );
      }
      if( !groupLayer.isEmpty() )
      {
        cell = layers.insertAfter( groupLayer, cell );
        sourceLayers.add( groupLayer );
      }
    }
    for( ListCell cell = layers.firstNode(); cell != null; cell = cell.getNext() )
    {
      if( sourceLayers.contains( cell.getValue() ) )
      {
        continue;
      }
      EdgePath layer = ( EdgePath )cell.getValue();
      EdgePath groupLayer = new EdgePath();
      for( ListCell n = layer.firstNode(); n != null; n = n.getNext() )
      {
        bundle( ( Node )n.getValue(), false, groupLayer );
      }
      if( !groupLayer.isEmpty() )
      {
        layers.insertBefore( groupLayer, cell );
        targetLayers.add( groupLayer );
      }
    }
    int index = 0;
    for( ListCell cell = layers.firstNode(); cell != null; cell = cell.getNext(), index++ )
    {
      for( ListCell n = ( ( EdgePath )cell.getValue() ).firstNode(); n != null; n = n.getNext() )
      {
        layerIndex.setInt( n.getValue(), index );
      }
      if( sourceLayers.contains( cell.getValue() ) )
      {
        leftIds.add( Integer.valueOf( index ) );
      }
      else if( targetLayers.contains( cell.getValue() ) )
      {
        rightIds.add( Integer.valueOf( index ) );
      }
    }
    EdgePath[] byIndex = ( EdgePath[] )layers.toArray( new EdgePath[layers.size()] );
    for( Edge e : graph.getEdgeArray() )
    {
      // a pass-through node is a group node without id; the router routes its two edges as one
      List parts = new ArrayList();
      Node last = e.getSource();
      for( int i = layerIndex.getInt( last ) + 1; i < layerIndex.getInt( e.getTarget() ); i++ )
      {
        if( leftIds.contains( Integer.valueOf( i ) ) || rightIds.contains( Integer.valueOf( i ) ) )
        {
          Node passThrough = graph.createNode();
          graph.setSize( passThrough, 0, 0 );
          layerIndex.setInt( passThrough, i );
          byIndex[i].add( passThrough );
          groupIds.put( passThrough, null );
          parts.add( graph.createEdge( last, passThrough ) );
          last = passThrough;
        }
      }
      if( !parts.isEmpty() )
      {
        parts.add( graph.createEdge( last, e.getTarget() ) );
        replace( e, ( Edge[] )parts.toArray( new Edge[parts.size()] ) );
      }
    }
  }

  /**
   * Gathers the out-edges (atSource) or in-edges of the node by group id; every group of two or
   * more gets a group node in groupLayer, one shared piece between the node and the group node,
   * and one piece per edge between the group node and the edge's other end.
   */
  private void bundle( Node node, boolean atSource, EdgePath groupLayer )
  {
    Map groups = new LinkedHashMap();
    for( Edge e = atSource ? node.getFirstOutEdge() : node.getFirstInEdge(); e != null;
      e = atSource ? e.getNextOut() : e.getNextIn() )
    {
      Edge original = originals.containsKey( e ) ? ( Edge )originals.get( e ) : e;
      Object id = ( atSource ? leftCoords : rightCoords ).get( original );
      if( id != null && !e.isLoop() )
      {
        List group = ( List )groups.get( id );
        if( group == null )
        {
          group = new ArrayList();
          groups.put( id, group );
        }
        group.add( e );
      }
    }
    for( Iterator it = groups.entrySet().iterator(); it.hasNext(); )
    {
      Map.Entry entry = ( Map.Entry )it.next();
      List group = ( List )entry.getValue();
      if( group.size() < 2 )
      {
        continue;
      }
      Node groupNode = graph.createNode();
      graph.setSize( groupNode, 0, 0 );
      groupIds.put( groupNode, entry.getKey() );
      groupLayer.add( groupNode );
      Edge shared = atSource ? graph.createEdge( node, groupNode ) : graph.createEdge( groupNode, node );
      for( Iterator g = group.iterator(); g.hasNext(); )
      {
        Edge e = ( Edge )g.next();
        Edge piece = atSource ? graph.createEdge( groupNode, e.getTarget() ) : graph.createEdge( e.getSource(), groupNode );
        replace( e, atSource ? new Edge[]{ shared, piece } : new Edge[]{ piece, shared } );
      }
    }
  }

  /** Puts the pieces in place of the edge, which is hidden if it is a grouped edge, else removed (a piece). */
  private void replace( Edge e, Edge[] parts )
  {
    Edge original = originals.containsKey( e ) ? ( Edge )originals.get( e ) : e;
    List chain = ( List )pieces.get( original );
    if( chain == null )
    {
      chain = new ArrayList();
      chain.add( e );
      pieces.put( original, chain );
    }
    int at = chain.indexOf( e );
    chain.remove( at );
    for( int i = parts.length - 1; i >= 0; i-- )
    {
      chain.add( at, parts[i] );
      originals.put( parts[i], original );
    }
    if( e == original )
    {
      graph.hide( e );
    }
    else
    {
      graph.removeEdge( e );
    }
  }

  /**
   * Orders the pieces at each group node by the positions of their other ends in the sequenced
   * layers.
   */
  void routeGroups( DoublyLinkedList layers )
  {
    final AttributeAccessor position = graph.createNodeMap();
    for( ListCell cell = layers.firstNode(); cell != null; cell = cell.getNext() )
    {
      int index = 0;
      for( ListCell n = ( ( EdgePath )cell.getValue() ).firstNode(); n != null; n = n.getNext() )
      {
        position.setInt( n.getValue(), index++ );
      }
    }
    for( Iterator it = groupIds.keySet().iterator(); it.hasNext(); )
    {
      Node groupNode = ( Node )it.next();
      groupNode.sortOutEdges( new NumberCompare( position, ( byte )0 ) );
      groupNode.sortInEdges( new NumberCompare( position, ( byte )1 ) );
    }
    graph.disposeMap( position );
  }

  /**
   * Gives every grouped edge back the route of its pieces, through the points where they meet at
   * the group nodes, and removes the pieces and the group nodes.
   */
  void applyGroupBounds()
  {
    for( Iterator it = pieces.entrySet().iterator(); it.hasNext(); )
    {
      Map.Entry entry = ( Map.Entry )it.next();
      Edge original = ( Edge )entry.getKey();
      List chain = ( List )entry.getValue();
      List points = new ArrayList();
      for( int i = 0; i < chain.size(); i++ )
      {
        Edge piece = ( Edge )chain.get( i );
        if( i > 0 )
        {
          points.add( graph.getSourceCoord( piece ) );
        }
        app.labellayout.EdgePath path = graph.getEdgeLayout( piece );
        for( int p = 0; p < path.getPointCount(); p++ )
        {
          points.add( path.getPoint( p ) );
        }
        if( i < chain.size() - 1 )
        {
          points.add( graph.getTargetCoord( piece ) );
        }
      }
      Point source = graph.getSourceCoord( ( Edge )chain.get( 0 ) );
      Point target = graph.getTargetCoord( ( Edge )chain.get( chain.size() - 1 ) );
      graph.showEdge( original );
      app.labellayout.EdgePath path = graph.getEdgeLayout( original );
      path.clearPoints();
      Point last = source;
      for( Iterator p = points.iterator(); p.hasNext(); )
      {
        Point point = ( Point )p.next();
        if( point.x != last.x || point.y != last.y )
        {
          path.addPoint( point.x, point.y );
          last = point;
        }
      }
      graph.setSourceCoord( original, source );
      graph.setTargetCoord( original, target );
    }
    for( Iterator it = groupIds.keySet().iterator(); it.hasNext(); )
    {
      graph.removeNode( ( Node )it.next() );
    }
    clearGroups();
  }

  void clearGroups()
  {
    groupIds.clear();
    pieces.clear();
    originals.clear();
    leftIds.clear();
    rightIds.clear();
  }
}
