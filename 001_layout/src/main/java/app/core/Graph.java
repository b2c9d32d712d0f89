package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A directed graph. Nodes and edges are kept in creation order in two internal chains and are
 * numbered densely by index(); removing or hiding an element renumbers the others lazily.
 * Node maps and edge maps keep their values in slots of the elements themselves; data
 * providers are registered under keys.
 */
public class Graph implements GraphInterface
{
  private final NodeList nodeChain = new NodeList();

  private final NodeList edgeChain = new NodeList();

  /** Set when an element left the chains; updateIndices renumbers them. */
  boolean indicesDirty;

  private final DataExpander nodeExpander = new DataExpander( 4 );

  private final DataExpander edgeExpander = new DataExpander( 4 );

  /** Slot i holds the node map that stores its values at data[i], or null when free. */
  private final List<CachedIndexedAttribute> nodeMaps = new ArrayList<>();

  private final List<IndexedAttribute> edgeMaps = new ArrayList<>();

  /** Hidden or removed nodes and edges, which may come back: a reused map slot is emptied in them too. */
  private final Set<ListNode> detachedNodes = Collections.newSetFromMap( new WeakHashMap<>() );

  private final Set<ListNode> detachedEdges = Collections.newSetFromMap( new WeakHashMap<>() );

  private final Map<Object, DataMap2> providers = new LinkedHashMap<>();

  private final List<GraphListener> listeners = new ArrayList<>();

  public Graph()
  {
  }

  // ---- counts

  public int nodeCount()
  {
    return nodeChain.getSize();
  }

  public int N() { return nodeCount(); }
  public int numberOfNodes() { return nodeCount(); }
  public int numNodes() { return nodeCount(); }
  public int getNodeCount() { return nodeCount(); }
  public int countNodes() { return nodeCount(); }
  public int size() { return nodeCount(); }

  public int edgeCount()
  {
    return edgeChain.getSize();
  }

  public int numEdges() { return edgeCount(); }
  public int getEdgeCount() { return edgeCount(); }
  public int numberOfEdges() { return edgeCount(); }

  public boolean isEmpty()
  {
    return nodeCount() == 0;
  }

  /** An upper bound of the node indices: arrays of this size can be indexed by index(). */
  public int nodeCapacity()
  {
    return nodeCount();
  }

  public int nodeIndexLimit() { return nodeCapacity(); }
  public int nodeSlotCount() { return nodeCapacity(); }
  public int nodeSlots() { return nodeCapacity(); }
  public int nodeIndexCount() { return nodeCapacity(); }
  public int nodeIndexBound() { return nodeCapacity(); }
  public int getNodeArraySize() { return nodeCapacity(); }

  public int edgeSlots()
  {
    return edgeCount();
  }

  public int getEdgeArraySize() { return edgeSlots(); }
  public int edgeArraySize() { return edgeSlots(); }
  public int edgeIndexBound() { return edgeSlots(); }

  // ---- element access

  public Segment nodes()
  {
    return new NodeArrayCursor( getNodeArray() );
  }

  public Segment nodeCursor() { return nodes(); }
  public Segment nodeSegment() { return nodes(); }
  public Segment getNodeCursor() { return nodes(); }
  public Segment getNodeSegment() { return nodes(); }
  public Segment getSegments() { return nodes(); }
  public Segment segments() { return nodes(); }
  public Segment getNodes() { return nodes(); }

  public EdgeCursor edges()
  {
    return new EdgeArrayCursor( getEdgeArray() );
  }

  public EdgeCursor edgeCursor() { return edges(); }
  public EdgeCursor getEdgeCursor() { return edges(); }
  public EdgeCursor cursor() { return edges(); }

  public Iterator nodeObjects()
  {
    return Arrays.asList( getNodeArray() ).iterator();
  }

  public Iterator edgeObjects()
  {
    return Arrays.asList( getEdgeArray() ).iterator();
  }

  public Node[] getNodeArray()
  {
    Node[] result = new Node[nodeCount()];
    int i = 0;
    for( ListNode n = nodeChain.getFirst(); n != null; n = n.next )
    {
      result[i++] = (Node) n;
    }
    return result;
  }

  public Node[] nodeArray() { return getNodeArray(); }

  public Edge[] getEdgeArray()
  {
    Edge[] result = new Edge[edgeCount()];
    int i = 0;
    for( ListNode e = edgeChain.getFirst(); e != null; e = e.next )
    {
      result[i++] = (Edge) e;
    }
    return result;
  }

  public Edge[] edgeArray() { return getEdgeArray(); }
  public Edge[] getEdges() { return getEdgeArray(); }

  /** The nodes in a new collection. */
  public Collection getNodeCollection() { return Arrays.asList( getNodeArray() ); }

  /** The edges in a new collection. */
  public Collection getEdgeCollection() { return Arrays.asList( getEdgeArray() ); }

  public Node firstNode()
  {
    return (Node) nodeChain.getFirst();
  }

  public Node getFirstNode() { return firstNode(); }

  public Node lastNode()
  {
    return (Node) nodeChain.getLast();
  }

  public Edge firstEdge()
  {
    return (Edge) edgeChain.getFirst();
  }

  public Edge lastEdge()
  {
    return (Edge) edgeChain.getLast();
  }

  /** Some edge of the graph, for use as a marker that is not null; null for a graph without edges. */
  public Edge sentinelEdge() { return firstEdge(); }
  public Edge getDefaultEdge() { return firstEdge(); }

  /** The nodes in a new list. */
  public EdgePath nodeList()
  {
    return new EdgePath( nodes() );
  }

  // ---- creation

  public Node createNode()
  {
    Node node = new Node( this );
    node.data = new Object[nodeMaps.size()];
    node.setListIndex( nodeCount() );
    nodeChain.addLast( node );
    fire( GraphEvent.NODE_CREATION, node );
    return node;
  }

  public Node newNode() { return createNode(); }

  public Edge createEdge( Node source, Node target )
  {
    return new Edge( this, source, null, target, null, 0, 0 );
  }

  public Edge newEdge( Node source, Node target ) { return createEdge( source, target ); }
  public Edge connect( Node source, Node target ) { return createEdge( source, target ); }

  /**
   * Creates an edge that stands in the source's outgoing list after (0) or before (1) sourceRef
   * and in the target's incoming list after (0) or before (1) targetRef. A null reference
   * appends at the end.
   */
  public Edge insertEdge( Node source, Edge sourceRef, Node target, Edge targetRef, int sourceWhere,
    int targetWhere )
  {
    return new Edge( this, source, sourceRef, target, targetRef, sourceWhere, targetWhere );
  }

  public Edge placeEdge( Node source, Edge sourceRef, Node target, Edge targetRef, int sourceWhere, int targetWhere ) { return insertEdge( source, sourceRef, target, targetRef, sourceWhere, targetWhere ); }
  public Edge createEdge( Node source, Edge sourceRef, Node target, Edge targetRef, int sourceWhere, int targetWhere ) { return insertEdge( source, sourceRef, target, targetRef, sourceWhere, targetWhere ); }

  /** Called by the Edge constructor: sets the new edge up and links it into the graph. */
  void initEdge( Edge edge, Node source, Edge sourceRef, Node target, Edge targetRef,
    int sourceWhere, int targetWhere )
  {
    if( source.graph != this || target.graph != this )
    {
      throw new GraphException( "edge ends do not belong to this graph" );
    }
    edge.init( this, source, target, edgeCount() );
    edge.index = edgeCount();
    edge.data = new Object[edgeMaps.size()];
    source.linkOut( edge, sourceRef, sourceWhere );
    target.linkIn( edge, targetRef, targetWhere );
    edgeChain.addLast( edge );
    fire( GraphEvent.EDGE_CREATION, edge );
  }

  // ---- removal, hiding and reinsertion

  public void removeEdge( Edge edge )
  {
    unlinkEdge( edge );
    fire( GraphEvent.EDGE_REMOVAL, edge );
  }

  public void remove( Edge edge ) { removeEdge( edge ); }
  public void dropEdge( Edge edge ) { removeEdge( edge ); }
  public void deleteEdge( Edge edge ) { removeEdge( edge ); }
  public void deleteNode( Node node ) { removeNode( node ); }
  public void disposeEdge( Edge edge ) { removeEdge( edge ); }

  /** Removes the node with all its edges. */
  public void removeNode( Node node )
  {
    // a self-loop stands in both lists, so each list is emptied in turn
    while( node.firstOut != null ) removeEdge( node.firstOut );
    while( node.firstIn != null ) removeEdge( node.firstIn );
    unlinkNode( node );
    fire( GraphEvent.NODE_REMOVAL, node );
  }

  public void detachNode( Node node ) { removeNode( node ); }

  /** Moves the node to the front of the node list, so that it gets index 0; the others are renumbered. */
  public void moveToFirst( Node node )
  {
    nodeChain.remove( node );
    nodeChain.insert( node, nodeChain.getFirst(), 1 );
    indicesDirty = true;
  }

  /** Takes the edge out of the graph; its data stays and reinsertEdge brings it back. */
  public void hideEdge( Edge edge )
  {
    unlinkEdge( edge );
    fire( GraphEvent.EDGE_HIDING, edge );
  }

  public void hide( Edge edge ) { hideEdge( edge ); }
  public void markEdge( Edge edge ) { hideEdge( edge ); }

  /** Takes the node and its edges out of the graph; reinsertNode brings the node back. */
  public void hideNode( Node node )
  {
    while( node.firstOut != null ) hideEdge( node.firstOut );
    while( node.firstIn != null ) hideEdge( node.firstIn );
    unlinkNode( node );
    fire( GraphEvent.NODE_HIDING, node );
  }

  /** Brings back a removed or hidden edge, at the end of its ends' lists; both ends must be in the graph. */
  public void reinsertEdge( Edge edge )
  {
    if( contains( edge ) || !contains( edge.source ) || !contains( edge.target ) )
    {
      throw new GraphException( "edge cannot be reinserted" );
    }
    edge.source.linkOut( edge, null, 0 );
    edge.target.linkIn( edge, null, 0 );
    edge.index = edgeCount();
    edge.setListIndex( edgeCount() );
    edgeChain.addLast( edge );
    detachedEdges.remove( edge );
    fire( GraphEvent.EDGE_REINSERTION, edge );
  }

  public void reInsertEdge( Edge edge ) { reinsertEdge( edge ); }
  public void unhideEdge( Edge edge ) { reinsertEdge( edge ); }
  public void restore( Edge edge ) { reinsertEdge( edge ); }
  public void restoreEdge( Edge edge ) { reinsertEdge( edge ); }
  public void showEdge( Edge edge ) { reinsertEdge( edge ); }
  public void addEdge( Edge edge ) { reinsertEdge( edge ); }

  /** Brings back a removed or hidden node, without its edges. */
  public void reinsertNode( Node node )
  {
    if( node.graph != this || contains( node ) )
    {
      throw new GraphException( "node cannot be reinserted" );
    }
    node.setListIndex( nodeCount() );
    nodeChain.addLast( node );
    detachedNodes.remove( node );
    fire( GraphEvent.NODE_REINSERTION, node );
  }

  public void reInsertNode( Node node ) { reinsertNode( node ); }
  public void unhideNode( Node node ) { reinsertNode( node ); }
  public void restoreNode( Node node ) { reinsertNode( node ); }
  public void showNode( Node node ) { reinsertNode( node ); }
  public void addNode( Node node ) { reinsertNode( node ); }

  /** The graph keeps no visit marks of its own, so there is none to reset; searches keep theirs in maps. */
  public void resetVisited() { }

  /** Removes all nodes and edges. */
  public void clear()
  {
    for( Node n : getNodeArray() )
    {
      removeNode( n );
    }
  }

  private void unlinkEdge( Edge edge )
  {
    if( !contains( edge ) )
    {
      throw new GraphException( "edge is not in this graph" );
    }
    edge.source.unlinkOut( edge );
    edge.target.unlinkIn( edge );
    indicesDirty |= edge != edgeChain.getLast();
    edgeChain.remove( edge );
    edge.prev = edge.next = null;
    detachedEdges.add( edge );
  }

  private void unlinkNode( Node node )
  {
    if( !contains( node ) )
    {
      throw new GraphException( "node is not in this graph" );
    }
    indicesDirty |= node != nodeChain.getLast();
    nodeChain.remove( node );
    node.prev = node.next = null;
    detachedNodes.add( node );
  }

  /** Renumbers nodes and edges densely in chain order. */
  void updateIndices()
  {
    int i = 0;
    for( ListNode n = nodeChain.getFirst(); n != null; n = n.next )
    {
      n.setListIndex( i++ );
    }
    i = 0;
    for( ListNode e = edgeChain.getFirst(); e != null; e = e.next )
    {
      ( (Edge) e ).index = i;
      e.setListIndex( i++ );
    }
    indicesDirty = false;
  }

  // ---- queries

  public boolean contains( Node node )
  {
    return node.graph == this && ( node.prev != null || nodeChain.getFirst() == node );
  }

  public boolean contains( Edge edge )
  {
    return edge.graph == this && ( edge.prev != null || edgeChain.getFirst() == edge );
  }

  public boolean containsEdge( Edge edge ) { return contains( edge ); }
  public boolean isMarked( Edge edge ) { return contains( edge ); }
  public boolean containsNode( Node node ) { return contains( node ); }

  /** Whether an edge leads from source to target. */
  public boolean containsEdge( Node source, Node target )
  {
    return source.getEdgeTo( target ) != null;
  }

  public boolean hasEdge( Node source, Node target ) { return containsEdge( source, target ); }
  public boolean hasEdgeBetween( Node source, Node target ) { return containsEdge( source, target ); }

  public Object getSource( Object edge )
  {
    return ( (Edge) edge ).getSource();
  }

  public Object getTarget( Object edge )
  {
    return ( (Edge) edge ).getTarget();
  }

  // ---- changes

  /** Gives the edge new ends; it is appended to their lists, or, if hidden, linked there when reinserted. */
  public void changeEdge( Edge edge, Node newSource, Node newTarget )
  {
    if( !contains( edge ) )
    {
      edge.source = newSource;
      edge.target = newTarget;
      return;
    }
    edge.source.unlinkOut( edge );
    edge.target.unlinkIn( edge );
    edge.source = newSource;
    edge.target = newTarget;
    newSource.linkOut( edge, null, 0 );
    newTarget.linkIn( edge, null, 0 );
    fire( GraphEvent.EDGE_CHANGE, edge );
  }

  public void reconnectEdge( Edge edge, Node newSource, Node newTarget ) { changeEdge( edge, newSource, newTarget ); }
  public void reconnect( Edge edge, Node newSource, Node newTarget ) { changeEdge( edge, newSource, newTarget ); }
  public void reattachEdge( Edge edge, Node newSource, Node newTarget ) { changeEdge( edge, newSource, newTarget ); }
  public void setEdgeEnds( Edge edge, Node newSource, Node newTarget ) { changeEdge( edge, newSource, newTarget ); }

  /** Moves the edge to the front of its source's outgoing and its target's incoming edges. */
  public void moveToFront( Edge edge )
  {
    edge.source.unlinkOut( edge );
    edge.target.unlinkIn( edge );
    edge.source.linkOut( edge, edge.source.firstOut, 1 );
    edge.target.linkIn( edge, edge.target.firstIn, 1 );
    fire( GraphEvent.EDGE_CHANGE, edge );
  }

  /**
   * Gives the edge the source of sourceRef and the target of targetRef, standing after (0) or
   * before (1) them in those nodes' lists.
   */
  public void flip( Edge edge, Edge sourceRef, Edge targetRef, int sourceWhere, int targetWhere )
  {
    edge.source.unlinkOut( edge );
    edge.target.unlinkIn( edge );
    edge.source = sourceRef.source;
    edge.target = targetRef.target;
    edge.source.linkOut( edge, sourceRef, sourceWhere );
    edge.target.linkIn( edge, targetRef, targetWhere );
    fire( GraphEvent.EDGE_CHANGE, edge );
  }

  public void moveEdge( Edge edge, Edge sourceRef, Edge targetRef, int sourceWhere, int targetWhere ) { flip( edge, sourceRef, targetRef, sourceWhere, targetWhere ); }

  /**
   * Gives the edge the new ends, standing after (0) or before (1) sourceRef and targetRef in their
   * lists; a null reference appends at the end.
   */
  public void moveEdge( Edge edge, Node newSource, Edge sourceRef, int sourceWhere, Node newTarget, Edge targetRef,
    int targetWhere )
  {
    edge.source.unlinkOut( edge );
    edge.target.unlinkIn( edge );
    edge.source = newSource;
    edge.target = newTarget;
    newSource.linkOut( edge, sourceRef, sourceWhere );
    newTarget.linkIn( edge, targetRef, targetWhere );
    fire( GraphEvent.EDGE_CHANGE, edge );
  }
  public void reconnect( Edge edge, Edge sourceRef, Edge targetRef, int sourceWhere, int targetWhere ) { flip( edge, sourceRef, targetRef, sourceWhere, targetWhere ); }

  public void reverseEdge( Edge edge )
  {
    changeEdge( edge, edge.target, edge.source );
  }

  public void reverse( Edge edge ) { reverseEdge( edge ); }
  public void edgeReversed( Edge edge ) { reverseEdge( edge ); }

  /** Sorts every node's incoming and outgoing edges; a null comparator leaves that list as it is. */
  public void sortEdges( Comparator inComparator, Comparator outComparator )
  {
    for( Node n : getNodeArray() )
    {
      if( inComparator != null ) n.sortInEdges( inComparator );
      if( outComparator != null ) n.sortOutEdges( outComparator );
    }
  }

  public void setComparators( Comparator inComparator, Comparator outComparator ) { sortEdges( inComparator, outComparator ); }

  // ---- node and edge maps

  public AttributeAccessor createNodeMap()
  {
    int slot = nodeMaps.indexOf( null );
    if( slot < 0 )
    {
      slot = nodeMaps.size();
      nodeMaps.add( null );
    }
    else
    {
      clearSlot( nodeChain, detachedNodes, slot );
    }
    CachedIndexedAttribute map = new CachedIndexedAttribute( slot, "node map " + slot, nodeExpander );
    nodeMaps.set( slot, map );
    return map;
  }

  public AttributeAccessor createAccessor() { return createNodeMap(); }
  public AttributeAccessor createAttributeAccessor() { return createNodeMap(); }
  public AttributeAccessor createNodeAccessor() { return createNodeMap(); }
  public AttributeAccessor createNodeDataStore() { return createNodeMap(); }
  public AttributeAccessor nodeAttributes() { return createNodeMap(); }
  public AttributeAccessor getAccessor() { return createNodeMap(); }
  public AttributeAccessor getNodeMap() { return createNodeMap(); }
  public AttributeAccessor getAttributes() { return createNodeMap(); }
  public AttributeAccessor getNodeIndex() { return createNodeMap(); }
  public AttributeAccessor createIndexAccessor() { return createNodeMap(); }

  public void disposeNodeMap( AttributeAccessor map )
  {
    int slot = nodeMaps.indexOf( map );
    if( slot >= 0 ) nodeMaps.set( slot, null );
  }

  public void disposeAccessor( AttributeAccessor map ) { disposeNodeMap( map ); }
  public void disposeNodeAccessor( AttributeAccessor map ) { disposeNodeMap( map ); }
  public void removeAccessor( AttributeAccessor map ) { disposeNodeMap( map ); }
  public void removeAttribute( AttributeAccessor map ) { disposeNodeMap( map ); }
  public void release( AttributeAccessor map ) { disposeNodeMap( map ); }
  public void dispose( AttributeAccessor map ) { disposeNodeMap( map ); }
  public void disposeMap( AttributeAccessor map ) { disposeNodeMap( map ); }
  public void disposeNodeIndex( AttributeAccessor map ) { disposeNodeMap( map ); }
  public void setAttributes( AttributeAccessor map ) { disposeNodeMap( map ); }
  public void releaseNodeMap( AttributeAccessor map ) { disposeNodeMap( map ); }

  /**
   * Registers a node map of this graph: one made by createNodeMap is registered from its making;
   * a disposed one gets its slot back while no other map holds it.
   */
  public void addAccessor( AttributeAccessor map )
  {
    int slot = ( (CachedIndexedAttribute) map ).index;
    if( nodeMaps.get( slot ) == null ) nodeMaps.set( slot, (CachedIndexedAttribute) map );
  }

  public DataMap createEdgeMap()
  {
    int slot = edgeMaps.indexOf( null );
    if( slot < 0 )
    {
      slot = edgeMaps.size();
      edgeMaps.add( null );
    }
    else
    {
      clearSlot( edgeChain, detachedEdges, slot );
    }
    IndexedAttribute map = new IndexedAttribute( slot, "edge map " + slot, edgeExpander );
    edgeMaps.set( slot, map );
    return map;
  }

  /** Empties a reused slot, which still holds the values of the disposed map, in all elements of a kind. */
  private static void clearSlot( NodeList chain, Set<ListNode> detached, int slot )
  {
    for( ListNode n = chain.getFirst(); n != null; n = n.next )
    {
      if( n.data.length > slot ) n.data[slot] = null;
    }
    for( ListNode n : detached )
    {
      if( n.data.length > slot ) n.data[slot] = null;
    }
  }

  public DataMap createDataMap() { return createEdgeMap(); }
  public DataMap edgeMap() { return createEdgeMap(); }
  public DataMap createEdgeDataStore() { return createEdgeMap(); }

  public void disposeEdgeMap( DataMap map )
  {
    int slot = edgeMaps.indexOf( map );
    if( slot >= 0 ) edgeMaps.set( slot, null );
  }

  public void disposeDataMap( DataMap map ) { disposeEdgeMap( map ); }
  public void removeDataMap( DataMap map ) { disposeEdgeMap( map ); }
  public void release( DataMap map ) { disposeEdgeMap( map ); }
  public void dispose( DataMap map ) { disposeEdgeMap( map ); }
  public void disposeMap( DataMap map ) { disposeEdgeMap( map ); }
  public void releaseEdgeMap( DataMap map ) { disposeEdgeMap( map ); }

  /** The node maps made by this graph and not yet disposed. */
  public AttributeAccessor[] getRegisteredNodeMaps()
  {
    List<AttributeAccessor> live = new ArrayList<>( nodeMaps );
    live.removeIf( m -> m == null );
    return live.toArray( new AttributeAccessor[0] );
  }

  public AttributeAccessor[] getNodeArrays() { return getRegisteredNodeMaps(); }

  /** The edge maps made by this graph and not yet disposed. */
  public DataMap[] getRegisteredEdgeMaps()
  {
    List<DataMap> live = new ArrayList<>( edgeMaps );
    live.removeIf( m -> m == null );
    return live.toArray( new DataMap[0] );
  }

  public DataMap[] getEdgeArrays() { return getRegisteredEdgeMaps(); }

  // ---- data providers

  public DataMap2 getDataProvider( Object key )
  {
    return providers.get( key );
  }

  public DataMap2 getData( Object key ) { return getDataProvider( key ); }
  public DataMap2 getMap( Object key ) { return getDataProvider( key ); }
  public DataMap2 dataMap( Object key ) { return getDataProvider( key ); }

  public void addDataProvider( Object key, DataMap2 provider )
  {
    providers.put( key, provider );
  }

  public void setData( Object key, DataMap2 provider ) { addDataProvider( key, provider ); }
  public void setDataProvider( Object key, DataMap2 provider ) { addDataProvider( key, provider ); }
  public void setDataMap( Object key, DataMap2 provider ) { addDataProvider( key, provider ); }
  public void addDataMap( Object key, DataMap2 provider ) { addDataProvider( key, provider ); }
  public void setAccessor( Object key, DataMap2 provider ) { addDataProvider( key, provider ); }

  public void removeDataProvider( Object key )
  {
    providers.remove( key );
  }

  public void removeData( Object key ) { removeDataProvider( key ); }
  /** Unlike removeDataMap(DataMap), which disposes an edge map, this removes the provider of a key. */
  public void removeDataMap( Object key ) { removeDataProvider( key ); }

  public Collection getUserDataKeys()
  {
    return new ArrayList( providers.keySet() );
  }

  public Object[] getDataKeys()
  {
    return providers.keySet().toArray();
  }

  // ---- listeners

  public void addListener( GraphListener listener )
  {
    listeners.add( listener );
  }

  public void removeListener( GraphListener listener )
  {
    listeners.remove( listener );
  }

  private void fire( int type, Object subject )
  {
    if( !listeners.isEmpty() )
    {
      GraphEvent event = new GraphEvent( type, subject );
      for( GraphListener l : new ArrayList<>( listeners ) )
      {
        l.onGraphChange( event );
      }
    }
  }

  public String toString()
  {
    return "Graph: " + nodeCount() + " nodes, " + edgeCount() + " edges";
  }
}
