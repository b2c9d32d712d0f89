package layout.routing;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.ListCell;
import app.core.Node;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Routes the edges whose ends lie in one layer. They are hidden while the layers are sequenced and
 * drawn, leave the left end at the right part of its top side and enter the right end at the left
 * part of its top side, and run on tracks above the layer: nested edges take the lower tracks.
 */
class ChannelRouter
{
  private LayoutGraph graph;
  private AttributeAccessor layerIndex;
  private AttributeAccessor sourceMap;
  private DataMap2 portMap;
  private DataMap targetMap;
  private DataMap2 targetPorts;
  private boolean alignRoutes = true;
  private double nodeSpacing = 20;
  private double minSpace;
  private EdgeList edges = new EdgeList();
  /** Track of each routed edge, 0 lying next to the layer. */
  private Map tracks = new HashMap();
  /** Position of each end node within its layer. */
  private Map positions = new HashMap();
  private Map channels = new HashMap();
  /** Layer record of each routed edge, and the y of its track. */
  private Map layerOf = new HashMap();
  private Map trackY = new HashMap();

  /**
   * The channels of a node; cellCounts hold the tracks over the node's top first, top last,
   * bottom first and bottom last cells, extraTracks those beside its right and left sides. The
   * edges routed here use the top cells only.
   */
  static class RouterChannels extends OrthogonalEdgeRouter.NodeChannels
  {
    int[] cellCounts = new int[4];
    double[] extraTracks = new double[2];

    RouterChannels( NodeLayout layout )
    {
      super( layout );
    }
  }

  ChannelRouter( LayoutGraph graph, AttributeAccessor edgeLevels, AttributeAccessor layerIndex,
    DoublyLinkedList nodeList, AttributeAccessor bendMap, DataMap reversedEdges, DataMap sourceCoords,
    DataMap targetCoords )
  {
    this.graph = graph;
    this.layerIndex = layerIndex;
  }

  void setAlignRoutes( boolean value )
  {
    alignRoutes = value;
  }

  void setContext( AttributeAccessor sourceMap, DataMap2 portMap, DataMap targetMap, DataMap2 targetPorts )
  {
    this.sourceMap = sourceMap;
    this.portMap = portMap;
    this.targetMap = targetMap;
    this.targetPorts = targetPorts;
  }

  void setNodeSpacing( double value )
  {
    nodeSpacing = value;
  }

  void setMinSpace( double value )
  {
    minSpace = value;
  }

  EdgeList getEdges()
  {
    return edges;
  }

  /**
   * Takes the edges between two nodes of one layer out of the graph; self-loops are left to the
   * loop router.
   */
  void finishRouting()
  {
    for( EdgeCursor ec = graph.edgeCursor(); ec.ok(); ec.next() )
    {
      Edge edge = ec.edge();
      if( !edge.isLoop() && layerIndex.getInt( edge.getSource() ) == layerIndex.getInt( edge.getTarget() ) )
      {
        edges.add( edge );
      }
    }
    for( ListCell cell = edges.firstNode(); cell != null; cell = cell.getNext() )
    {
      graph.hide( ( Edge )cell.getValue() );
    }
  }

  /** The number of layers the nodes occupy, at least the given count. */
  int computeLayerIndex( int layerCount )
  {
    for( EdgeCursor ec = graph.edgeCursor(); ec.ok(); ec.next() )
    {
      layerCount = Math.max( layerCount, 1 + Math.max( layerIndex.getInt( ec.edge().getSource() ),
        layerIndex.getInt( ec.edge().getTarget() ) ) );
    }
    return layerCount;
  }

  /**
   * Gives each routed edge its track from the order of the layers: edges sorted by span, each one
   * above every shorter edge whose span overlaps its own.
   */
  void routeChannels( DoublyLinkedList layers )
  {
    for( ListCell layerCell = layers.firstNode(); layerCell != null; layerCell = layerCell.getNext() )
    {
      int index = 0;
      for( ListCell cell = ( ( EdgePath )layerCell.getValue() ).firstNode(); cell != null; cell = cell.getNext() )
      {
        positions.put( cell.getValue(), Integer.valueOf( index++ ) );
      }
    }
    edges.sort( new Comparator()
    {
      public int compare( Object o1, Object o2 )
      {
        return Integer.compare( span( ( Edge )o1 ), span( ( Edge )o2 ) );
      }
    } );
    tracks.clear();
    for( ListCell cell = edges.firstNode(); cell != null; cell = cell.getNext() )
    {
      Edge edge = ( Edge )cell.getValue();
      int track = 0;
      for( ListCell prev = edges.firstNode(); prev != cell; prev = prev.getNext() )
      {
        Edge other = ( Edge )prev.getValue();
        if( layerIndex.getInt( other.getSource() ) == layerIndex.getInt( edge.getSource() )
          && low( other ) < high( edge ) && low( edge ) < high( other ) )
        {
          track = Math.max( track, ( ( Integer )tracks.get( other ) ).intValue() + 1 );
        }
      }
      tracks.put( edge, Integer.valueOf( track ) );
    }
  }

  private int position( Node node )
  {
    return ( ( Integer )positions.get( node ) ).intValue();
  }

  private int low( Edge edge )
  {
    return Math.min( position( edge.getSource() ), position( edge.getTarget() ) );
  }

  private int high( Edge edge )
  {
    return Math.max( position( edge.getSource() ), position( edge.getTarget() ) );
  }

  private int span( Edge edge )
  {
    return high( edge ) - low( edge );
  }

  private int track( Edge edge )
  {
    return ( ( Integer )tracks.get( edge ) ).intValue();
  }

  /**
   * Books each edge into the top channels of its ends, lowest track first: the last cell of the
   * left end (it runs from the right corner) and the first cell of the right end.
   */
  void routeEdgeList( DoublyLinkedList layers )
  {
    channels.clear();
    for( ListCell cell = edges.firstNode(); cell != null; cell = cell.getNext() )
    {
      Edge edge = ( Edge )cell.getValue();
      boolean sourceLeft = position( edge.getSource() ) < position( edge.getTarget() );
      Node left = sourceLeft ? edge.getSource() : edge.getTarget();
      Node right = sourceLeft ? edge.getTarget() : edge.getSource();
      channelsOf( left ).getLastCell( 0 ).edges.add( edge );
      channelsOf( right ).getFirstCell( 0 ).edges.add( edge );
    }
  }

  private RouterChannels channelsOf( Node node )
  {
    RouterChannels result = ( RouterChannels )channels.get( node );
    if( result == null )
    {
      result = new RouterChannels( graph.getNodeLayout( node ) );
      channels.put( node, result );
    }
    return result;
  }

  boolean hasChannels( Node node )
  {
    return channels.containsKey( node );
  }

  RouterChannels getChannels( Node node )
  {
    return ( RouterChannels )channels.get( node );
  }

  /** Counts the tracks that run over the node, which its top cells must leave room for. */
  void registerChannels( Node node, RouterChannels nodeChannels )
  {
    int count = 0;
    int p = position( node );
    for( ListCell cell = edges.firstNode(); cell != null; cell = cell.getNext() )
    {
      Edge edge = ( Edge )cell.getValue();
      if( layerIndex.getInt( edge.getSource() ) == layerIndex.getInt( node ) && low( edge ) <= p && p <= high( edge ) )
      {
        count = Math.max( count, track( edge ) + 1 );
      }
    }
    nodeChannels.cellCounts[0] = count;
    nodeChannels.cellCounts[1] = count;
  }

  /** Finds the layer record of each routed edge. */
  void prepareLayout( DoublyLinkedList edgeInfos )
  {
    layerOf.clear();
    for( ListCell cell = edgeInfos.firstNode(); cell != null; cell = cell.getNext() )
    {
      OrthogonalEdgeRouter.EdgeInfo info = ( OrthogonalEdgeRouter.EdgeInfo )cell.getValue();
      for( ListCell e = edges.firstNode(); e != null; e = e.getNext() )
      {
        Edge edge = ( Edge )e.getValue();
        if( info.edge.contains( edge.getSource() ) )
        {
          layerOf.put( edge, info );
        }
      }
    }
  }

  /**
   * The y of each track: above the top of the layer (with aligned routes) or of the higher end,
   * as far as the left end's channel reserves for that many tracks.
   */
  void computeCoords()
  {
    trackY.clear();
    for( ListCell cell = edges.firstNode(); cell != null; cell = cell.getNext() )
    {
      Edge edge = ( Edge )cell.getValue();
      double top = Math.min( graph.getY( edge.getSource() ), graph.getY( edge.getTarget() ) );
      OrthogonalEdgeRouter.EdgeInfo info = ( OrthogonalEdgeRouter.EdgeInfo )layerOf.get( edge );
      if( alignRoutes && info != null )
      {
        for( ListCell n = info.edge.firstNode(); n != null; n = n.getNext() )
        {
          top = Math.min( top, graph.getY( ( Node )n.getValue() ) );
        }
      }
      boolean sourceLeft = position( edge.getSource() ) < position( edge.getTarget() );
      RouterChannels leftChannels = getChannels( sourceLeft ? edge.getSource() : edge.getTarget() );
      double extent = Math.max( leftChannels.getLastCell( 0 ).computeExtentFor( track( edge ) + 1 ),
        Math.max( minSpace, nodeSpacing ) + track( edge ) * nodeSpacing );
      trackY.put( edge, Double.valueOf( top - extent ) );
    }
  }

  /**
   * Puts the edges back, each running from its source port up to its track and down to its target
   * port.
   */
  void applyLayout( DoublyLinkedList edgeInfos )
  {
    for( ListCell cell = edges.firstNode(); cell != null; cell = cell.getNext() )
    {
      Edge edge = ( Edge )cell.getValue();
      graph.showEdge( edge );
      double y = ( ( Double )trackY.get( edge ) ).doubleValue();
      app.labellayout.EdgePath path = graph.getEdgeLayout( edge );
      path.clearPoints();
      path.addPoint( graph.getSourceCoord( edge ).x, y );
      path.addPoint( graph.getTargetCoord( edge ).x, y );
    }
  }

  void dispose()
  {
    for( ListCell cell = edges.firstNode(); cell != null; cell = cell.getNext() )
    {
      if( !graph.contains( ( Edge )cell.getValue() ) )
      {
        graph.showEdge( ( Edge )cell.getValue() );
      }
    }
    graph = null;
    edges = null;
    tracks = null;
    positions = null;
    channels = null;
    layerOf = null;
    trackY = null;
  }
}
