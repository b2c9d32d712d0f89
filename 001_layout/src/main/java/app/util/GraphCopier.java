package app.util;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.DefaultListener;
import app.core.DirectionSink;
import app.core.Edge;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies a graph, optionally including its data.
 */
public class GraphCopier
{
  /** The copyFactory. */
  private CopyFactory copyFactory;

  /** CopierFlags. */
  private boolean copyEdgeInfo, copyNodeInfo, copyUserData;

  /**
   * Creates a copier that uses a DefaultListener as its copyFactory.
   */
  public GraphCopier()
  {
    // The default factory is only the innermost layer. Each copy call stacks its own wrappers
    // around it, so this field is never replaced by a wrapped factory.
    copyFactory = new DefaultListener();
  }

  /**
   * Indicates whether node arrays will be copied. Node arrays hold data
   * allocated for each node; hence, copying node arrays also results in a copy
   * of each node's array values.
   * @return <code>true</code> if node array copying is enabled.
   */
  public boolean isCopyEdgeInfo() {
    return copyEdgeInfo;
  }

  /**
   * Enable or disable node array copying. If enabled, then the specified graph
   * will have a NodeArrayCopier inserted into its CopyFactory list.
   *
   * @param copyEdgeInfo
   *   <code>true</code> to request node array copying
   */
  public void setCopyEdgeInfo(boolean copyEdgeInfo) {
    this.copyEdgeInfo = copyEdgeInfo;
  }

  /**
   * Indicates whether edge arrays will be copied. Edge arrays hold data
   * allocated for each edge; hence, copying edge arrays also results in a copy
   * of each edge's array values.
   * @return
   *   <code>true</code> if edge array copying is enabled.
   */
  public boolean isCopyNodeInfo() {
    return copyNodeInfo;
  }

  /**
   * Enable or disable edge array copying. If enabled, then the specified graph
   * will have an EdgeArrayCopier inserted into its CopyFactory list.
   *
   * @param copyNodeInfo
   *          <code>true</code> to request edge array copying
   */
  public void setCopyNodeInfo(boolean copyNodeInfo) {
    this.copyNodeInfo = copyNodeInfo;
  }

  /**
   * Indicates whether the data registered with the original graph under its
   * data keys will be copied.
   *
   * @return <code>true</code> if data copying is enabled
   */
  public boolean isCopyUserData() {
    return copyUserData;
  }

  /**
   * Enable or disable copying of the data registered with the original graph
   * under its data keys.
   *
   * @param copyUserData
   *   enabled or disables copying for generic data
   */
  public void setCopyUserData(boolean copyUserData)
  {
    this.copyUserData = copyUserData;
  }

  /**
   * Create a copier using the specified copyFactory.
   * @param copyFactory
   *   the factory that creates the copied graph and its elements
   * @throws NullPointerException
   *   if copyFactory is <code>null</code>
   */
  public GraphCopier( CopyFactory copyFactory ) {
    // Rejecting null here makes a missing factory fail at construction instead of partway through
    // a copy.
    if( null == copyFactory )
      throw new NullPointerException( "copyFactory" );

    this.copyFactory = copyFactory;
  }

  /**
   * Copy all the nodes of a graph, and the edges between them, into another graph.
   * @param originalGraph Graph to be copied
   * @param targetGraph Graph that will be populated with the copied elements
   * @return An EdgePath of the copied nodes in the same order as they were
   * encountered in the original graph
   */
  public EdgePath copy( Graph originalGraph, Graph targetGraph)
  {
    // Copies every node the node cursor yields, plus the edges between them, into the caller's
    // graph. The returned path follows the cursor's order.
    Segment edgeCursor = getNodeCursor( originalGraph );
    return copy( originalGraph, edgeCursor, targetGraph );
  }

  /**
   * Create a copy of the specified graph, without changing the state of the specified graph.
   * @param originalGraph the graph to copy
   */
  public Graph copy( Graph originalGraph)
  {
    // Copies the whole graph into a new graph built by createTargetGraph.
    Segment edgeCursor = getNodeCursor( originalGraph );
    return copy( originalGraph, edgeCursor);
  }

  /**
   * Copy the specified nodes from the specified graph, and copy it to a new
   * graph.
   * @param originalGraph the graph to copy
   * @param edges the nodes to include in the copy
   */
  public Graph copy( Graph originalGraph, Segment edges ) {
    // Wrappers are stacked anew on each call. The stored factory stays unwrapped, and one
    // GenericDataCopier is made for each data key the original graph has at this moment.
    CopyFactory actualFactory = createCopyFactory( copyFactory, originalGraph );
    // The target graph comes from the wrapped factory. createGraph in DelegatingCopyFactory only
    // forwards, so the innermost factory builds it.
    Graph targetGraph = createTargetGraph( actualFactory, originalGraph );

    copyElements( actualFactory, originalGraph, edges, targetGraph );

    return targetGraph;
  }

  /**
   * Return the current CopyFactory. Copying does not modify it; instead,
   * wrapping CopyFactory objects are added around it as it is used to copy a
   * graph.
   * @return the CopyFactory that will be called to to do the actual copying
   */
  public CopyFactory getFactory() {
    // This is the unwrapped factory; the per-copy wrappers are never stored.
    return copyFactory;
  }

  /**
   * Override this method to create target graph with a particular class.
   * @param copyFactory
   *   the CopyFactory that will be called to copy elements
   * @param originalGraph
   *   the original graph, which can be queried to determine the type of graph
   *   that will be required
   * @return
   *   a graph to receive the copied elements as they are encountered
   */
  protected Graph createTargetGraph( CopyFactory copyFactory, Graph originalGraph ) { return copyFactory.createGraph(); }

  /**
   * Wrap the source with appropriate data and data copiers.
   * @param copyFactory
   *   at minimum, this copy factory will be used to create elements on an
   *   empty graph
   * @param originalGraph
   *   the graph that supplies element information to the copy factory
   * @return
   *   the result of stacking other copiers up to do the job
   */
  private CopyFactory createCopyFactory( CopyFactory copyFactory, Graph originalGraph ) {
    // add the node and edge array copiers if requested
    if( copyEdgeInfo ) copyFactory = new NodeArrayCopier( copyFactory );
    // Each wrapper delegates first and then runs its own after-hook. Element hooks therefore run
    // inside-out: NodeArrayCopier, then EdgeArrayCopier, then the data copiers in key iteration
    // order. beforeCopy hooks run outside-in.
    if( copyNodeInfo ) copyFactory = new EdgeArrayCopier( copyFactory );

    // one data copier for each data key of the original graph
    if( copyUserData )
      for( Object key : originalGraph.getUserDataKeys() )
        copyFactory = new GenericDataCopier( copyFactory, key );

    // The outermost wrapper is returned; every call made through it reaches the original factory
    // last.
    return copyFactory;
  }

  /**
   * Copy the specified nodes from the specified graph, and copy it to a new
   * graph.
   * @param originalGraph the graph to copy
   * @param edges the nodes to include in the copy
   * @param targetGraph new graph to receive results
   * @return the copied nodes
   */
  public EdgePath copy( Graph originalGraph, Segment edges, Graph targetGraph)
  {
    // No target graph is created here. Copies are added to the graph the caller passes in.
    CopyFactory actualFactory = createCopyFactory( copyFactory, originalGraph );
    return copyElements(actualFactory, originalGraph, edges, targetGraph);
  }

  /**
   * Copy the the specified nodes and the edges between them to the target graph. For each node and for each edge,
   * the associated createXXX() method will be called with the appropriate arguments.
   *
   * @param originalGraph the graph to copy
   * @param edges the nodes of the original graph to copy
   * @param targetGraph the graph receiving the copies
   * @return EdgePath the new nodes contained in the target graph
   */
  private EdgePath copyElements(
    CopyFactory copyFactory,
    Graph originalGraph,
    Segment edges,
    Graph targetGraph )
  {
    // allow copyFactory to examine the original graph's data
    copyGraphData( copyFactory, originalGraph, targetGraph );

    // map nodes and edges in the original graph to their copies in the target graph
    EdgePath copiedEdgePath = new EdgePath();
    // Both maps are keyed by elements of the original graph, so lookups depend on those elements'
    // equals and hashCode.
    Map nodeMap = createNodeMap();
    Map edgeMap = createEdgeMap();

    // we must pass both source and target nodes to copyEdge()
    while( edges.hasNext())
    {
      // The segment head is the original node to copy.
      Node originalEdge = edges.getHead();
      // A node that appears twice in the segment is copied twice. The path keeps both copies, but
      // nodeMap keeps only the later one for edge resolution.
      Node copy = copyNode(copyFactory, targetGraph, originalEdge);

      // this mapping is used to locate the copied endpoints of each edge
      nodeMap.put(originalEdge, copy);

      // don't make a new path from the nodeMap, as that is not ordered.
      copiedEdgePath.add(copy);

      // Advance only after the node is recorded, so each segment element is handled exactly once.
      edges.advance();
    }

    // go over all edges, resolving the endpoints to new nodes found in the
    // nodeMap
    EdgeCursor originalEdges = getEdgeCursor( originalGraph );
    // This pass must follow the node pass, because every endpoint lookup needs the finished
    // nodeMap.
    while( originalEdges.hasNext()) {
      // This edge cursor hands out Edge objects through currentNode.
      Edge originalEdge = originalEdges.currentNode();

      Node originalSource = originalEdge.getSource();
      Node originalTarget = originalEdge.getTarget();

      // look up the copied nodes; if any are missing, we will not try to
      // construct a corresponding edge
      Node copiedSource = (Node)nodeMap.get( originalSource );
      Node copiedTarget = (Node)nodeMap.get( originalTarget );

      // An edge is copied only if both of its endpoints were copied. Copying a subset of nodes
      // therefore yields only the edges among them, and skipped edges never appear in edgeMap.
      if( (null != copiedSource) && (null != copiedTarget)) {
        Edge copiedEdge = copyEdge( copyFactory, targetGraph, copiedSource, copiedTarget, originalEdge);

        // createEdgeMap can be overridden to return null. In that case no edge mapping is kept,
        // and null is passed on to copyGraphDataMapped.
        if (edgeMap != null)
        edgeMap.put( originalEdge, copiedEdge);
      }

      originalEdges.advance();
    }

    // allow wrappers to modify target graph data
    copyGraphDataMapped( copyFactory, originalGraph, targetGraph, nodeMap, edgeMap );

    // The order matches the segment's order, not the unordered nodeMap.
    return copiedEdgePath;
  }

  /**
   * Passes graph-level data to the copy factory before any element is copied.
   * Subclasses could override this method to copy/transform graph-level data.
   * @param copyFactory
   * @param originalGraph
   * @param targetGraph
   */
  protected void copyGraphData( CopyFactory copyFactory, Graph originalGraph, Graph targetGraph ) {
    // Called once, before any node or edge is created. Wrappers use it to set up their target
    // stores.
    copyFactory.copyGraphData( originalGraph, targetGraph );
  }

  /**
   * Passes graph-level data and the element mappings to the copy factory after
   * all elements are copied. Subclasses could override this method to
   * copy/transform graph-level data.
   * @param copyFactory
   * @param originalGraph
   * @param targetGraph
   * @param nodeMap
   * @param edgeMap
   */
  protected void copyGraphDataMapped( CopyFactory copyFactory, Graph originalGraph, Graph targetGraph, Map nodeMap, Map edgeMap ) {
    // Called once, after every node and edge has been created.
    copyFactory.copyGraphDataMapped( originalGraph, targetGraph, nodeMap, edgeMap );
  }

  /**
   * Returns a map from edges in the original graph to corresponding edges
   * in the target graph.
   */
  protected Map createEdgeMap() {
    // A HashMap matches edges by equals and hashCode. Override this for identity or ordered
    // mapping, or return null to keep no edge map.
    return new HashMap();
  }

  /**
   * Method used to copy each edge.
   * @param copyFactory
   * @param targetGraph
   * @param originalEdge
   *
   * @return the copied edge object
   */
  protected Edge copyEdge( CopyFactory copyFactory, Graph targetGraph, Node copiedSource, Node copiedTarget, Edge originalEdge ) {
    // The copied endpoints already belong to targetGraph. The original edge is passed so wrappers
    // can read its data.
    return copyFactory.createEdge( targetGraph, copiedSource, copiedTarget, originalEdge );
  }

  /**
   * Returns a cursor over the edges in the specified graph. Default
   * implementation makes use of graph.getEdgeCursor(). Override this method to
   * change the order or type of edges to copy.
   * @param graph
   */
  protected EdgeCursor getEdgeCursor( Graph graph ) {
    return graph.getEdgeCursor();
  }

  /**
   * Copy the specified node into the specified graph. This defers the actual
   * creation of a new node to the enclosed CopyFactory.
   *
   * @param targetGraph
   *          the graph to receive a copy of the node
   * @param originalNode
   *          the node to copy
   * @return the copied node, always contained in the <code>targetGraph</code>
   */
  protected Node copyNode( CopyFactory copyFactory, Graph targetGraph, Node originalNode ) {
    // Every node goes through the factory chain, so wrapper after-hooks fire for each one.
    return copyFactory.createNode( targetGraph, originalNode );
  }

  /**
   * Returns a map from nodes in the original graph to corresponding nodes
   * in the target graph.
   */
  protected Map createNodeMap() { return new HashMap(); }

  /**
   * Returns a cursor over the Nodes in the specified graph. Default
   * implementation makes use of graph.getNodeSegment(). Override this method to
   * change the order or type of Nodes to copy.
   * @param graph
   */
  protected Segment getNodeCursor( Graph graph ) {
    return graph.getNodeSegment();
  }

  /**
   * Clients who want to participate in copy events must provide an
   * implementation of this interface. The GraphCopier calls it to create the
   * target graph and a copy of each node and edge.
   */
  public interface CopyFactory {
    /**
     * Wrappers built on DelegatingCopyFactory run beforeCopy here, before the call is forwarded.
     */
    void copyGraphData( Graph originalGraph, Graph targetGraph );

    /**
     * nodeMap and edgeMap map original elements to their copies. edgeMap may be null if
     * createEdgeMap returned null.
     */
    void copyGraphDataMapped( Graph originalGraph, Graph targetGraph, Map nodeMap, Map edgeMap );

    /**
     * Receive an edge from the original graph.
     * @param targetGraph
     *   the graph that will eventually contain the copied edge
     * @param copySource
     *   a node in the new graph, which will be the source for the copied edge
     * @param copyTarget
     *   a node in the new graph, which will be the target for the copied edge
     * @param original
     *   an edge in the original graph, supplied as source information
     * @return
     *   the corresponding edge in the target graph
     */
    Edge createEdge( Graph targetGraph, Node copySource, Node copyTarget, Edge original );

    /**
     * Receive a node from the original graph.
     * @param targetGraph
     *   the graph that will eventually contain the copied node
     * @param original
     *   a node in the original graph, supplied as source information
     * @return
     *   the corresponding node in the target graph
     */
    Node createNode( Graph targetGraph, Node original );

    /**
     * Create a graph object at the start of copying.
     * The created graph does not contain nodes or edges until they are created from these
     * createXXX() calls.
     */
    Graph createGraph();
  }

  /**
   * Create a wrapping source to provide a copy of edge data.
   */
  public static class EdgeDataCopier extends DataCopier
  {
    public EdgeDataCopier( CopyFactory delegatingFactory, Object dataKey ) {
      super( delegatingFactory, dataKey );
    }

    protected DirectionSink createDataStore( Graph fromGraph ) {
      // The graph passed in is the target graph, either from beforeCopy or from the copied edge's
      // graph.
      return fromGraph.createEdgeDataStore();
    }

    protected void afterEdgeCopy( Edge original, Edge copy ) {
      super.afterEdgeCopy( original, copy );

      // If the original graph has no data under this key, the copied edge gets no value at all.
      DataMap2 sourceAccessor = original.getGraph().getData( dataKey );
      if( null != sourceAccessor )
      {
        Object originalValue = sourceAccessor.getValue( original );
        // The store is reached through the copy's graph. beforeCopy normally set it up already.
        DirectionSink dataStore = getDataStore( copy.getGraph() );

        Object copiedValue = transformEdgeData( dataKey, original, copy, originalValue );
        // The transformed value is stored even when it is null.
        dataStore.setValue( copy, copiedValue);
      }
    }

    /**
     * This method provides an object to store as data.
     *
     * <p>
     * This default implementation returns the original value. Subclasses could override this method to
     * 1) copy data that does not reference elements directly, or
     * 2) map data into new values derived from the original graph.
     * @param dataKey 
     *   key of the data being copied
     * @param original
     *   an edge in the original graph
     * @param copy
     *   the corresponding edge in the target graph
     * @param originalValue
     *   value found in the original graph
     * @return
     *   object to store in association with the copied edge
     */
    protected Object transformEdgeData( Object dataKey, Edge original, Edge copy, Object originalValue ) {
      return originalValue;
    }
  }

  /**
   * Create a wrapping source to provide a copy of any edge or node data.
   */
  public static class GenericDataCopier extends DataCopier
  {
    public GenericDataCopier( CopyFactory delegatingFactory, Object dataKey )
    {
      super( delegatingFactory, dataKey );
    }

    protected DirectionSink createDataStore( Graph graph )
    {
      // This store belongs to no particular graph, so the graph argument is not used.
      return Accessors.createSink();
    }

    protected void afterEdgeCopy( Edge original, Edge copy )
    {
      super.afterEdgeCopy( original, copy );

      DataMap2 sourceAccessor = original.getGraph().getData( dataKey );
      if( null != sourceAccessor ) {
        Object originalValue = sourceAccessor.getValue( original );
        Object copiedValue = transformEdgeData( dataKey, original, copy, originalValue );

        // A null result means nothing is stored for this edge. Edges with a null value stay absent
        // from the store.
        if( null != copiedValue )
        {
          DirectionSink dataStore = getDataStore( copy.getGraph() );
          dataStore.setValue( copy, copiedValue);
        }
      }
    }

    protected void afterNodeCopy( Node original, Node copied )
    {
      super.afterNodeCopy( original, copied );

      DataMap2 sourceAccessor = original.getGraph().getData( dataKey );
      if( null != sourceAccessor ) {
        Object originalValue = sourceAccessor.getValue( original );
        Object copiedValue = transformNodeData( dataKey, original, copied, originalValue );

        // As for edges, a null transformed value leaves the copied node without an entry.
        if( null != copiedValue )
        {
          DirectionSink dataStore = getDataStore( copied.getGraph() );
          dataStore.setValue( copied, copiedValue);
        }
      }
    }

    /**
     * This method provides an object to store as data.
     *
     * <p>
     * This default implementation returns the original value. Subclasses could override this method to
     * 1) copy data that does not reference elements directly, or
     * 2) map data into new values derived from the original graph.
     * @param dataKey 
     *   key of the data being copied
     * @param originalNode
     *   an edge in the original graph, providing information to the copy
     * @param copiedNode
     *   an edge in the copied graph, receiving relevant information such as endpoints
     * @param originalValue
     *   value found in the original graph
     * @return
     *   object to store in association with the copied edge, or null to store nothing
     */
    protected Object transformEdgeData( Object dataKey, Edge originalNode, Edge copiedNode, Object originalValue ) {
      return originalValue;
    }

    /**
     * This method provides an object to store as data.
     *
     * <p>
     * This default implementation returns the original value. Subclasses could override this method to
     * 1) copy data that does not reference elements directly, or
     * 2) map data into new values derived from the original graph.
     * @param dataKey 
     *   key of the data being copied
     * @param original
     *   node from which data was copied
     * @param copy
     *   node receiving the copied data
     * @param originalValue
     *   value found in the original graph
     * @return
     *   object to store in association with the copied node, or null to store nothing
     */
    protected Object transformNodeData( Object dataKey, Node original, Node copy, Object originalValue ) {
      return originalValue;
    }
  }

  /**
   * Create a wrapping source to provide a copy of generic edge data.
   */
  public static class EdgeArrayCopier extends DelegatingCopyFactory
  {
    private DataMap[] sourceArrays, targetArrays;

    public EdgeArrayCopier( CopyFactory delegatingFactory ) {
      super( delegatingFactory );
    }

    protected void beforeCopy( Graph originalGraph, Graph targetGraph ) {
      super.beforeCopy( originalGraph, targetGraph );

      // One target store is made per source array, at the same index, so values stay paired by
      // position. The arrays are read from the original graph once per copy.
      sourceArrays = originalGraph.getEdgeArrays();
      targetArrays = new DataMap[sourceArrays.length];
      for( int i = 0; i < sourceArrays.length; i++ )
        targetArrays[i] = targetGraph.createEdgeDataStore();
    }

    protected void afterEdgeCopy( Edge original, Edge copiedEdge ) {
      super.afterEdgeCopy( original, copiedEdge );

      // This depends on beforeCopy having filled sourceArrays. copyElements guarantees that by
      // calling copyGraphData before creating any edge.
      for( int i = 0; i < sourceArrays.length; i++ ) {
        DataMap sourceArray = sourceArrays[i];
        Object originalValue = sourceArray.getValue( original );
        Object copiedValue = transformEdgeValue( original, copiedEdge, originalValue );
        DataMap targetArray = targetArrays[i];
        targetArray.setValue( copiedEdge, copiedValue);
      }
    }

    /**
     * Returns the object to attach to the copied edge in the target graph.
     * Default implementation returns the original value; overriding to provide
     * translated values or derived data in the target graph.
     * @param original
     *   edge in original graph
     * @param copiedEdge
     *   corresponding edge in target graph
     * @param originalValue
     *   value found in original graph
     * @return
     *   value to return from targetGraph getValue( copiedEdge) calls.
     */
    protected Object transformEdgeValue( Edge original, Edge copiedEdge, Object originalValue ) {
      return originalValue;
    }
  }

  /**
   * Create a wrapping source to provide a copy of generic node data.
   */
  public static class NodeArrayCopier extends DelegatingCopyFactory
  {
    private AttributeAccessor[] sourceArrays, targetArrays;

    public NodeArrayCopier( CopyFactory delegatingFactory ) {
      super( delegatingFactory );
    }

    protected void beforeCopy( Graph originalGraph, Graph targetGraph ) {
      super.beforeCopy( originalGraph, targetGraph );

      // One target store is made per node array, at the same index as its source array.
      sourceArrays = originalGraph.getNodeArrays();
      targetArrays = new AttributeAccessor[sourceArrays.length];
      for( int i = 0; i < sourceArrays.length; i++ )
        targetArrays[i] = targetGraph.createNodeDataStore();
    }

    protected void afterNodeCopy(Node original, Node copiedNode)
    {
      super.afterNodeCopy( original, copiedNode );

      // This depends on beforeCopy having run. It runs for every created node whose original is
      // not null.
      for( int i = 0; i < sourceArrays.length; i++ ) {
        AttributeAccessor sourceArray = sourceArrays[i];
        Object originalValue = sourceArray.getValue(original);
        Object copiedValue = transformNodeValue(original, copiedNode, originalValue);
        AttributeAccessor targetArray = targetArrays[i];
        targetArray.setValue(copiedNode, copiedValue);
      }
    }

    /**
     * Returns the object to attach to the copied node in the target graph.
     * Default implementation returns the original value; overriding to provide
     * translated values or derived data in the target graph.
     * @param original
     *   node in original graph
     * @param copiedNode
     *   corresponding node in target graph
     * @param originalValue
     *   value found in original graph
     * @return
     *   value to return from targetGraph getValue( copiedNode) calls.
     */
    protected Object transformNodeValue(Node original, Node copiedNode, Object originalValue)
    {
      return originalValue;
    }
  }

  /**
   * Create a wrapping source to provide a copy of node data.
   */
  public static class NodeDataCopier extends DataCopier {
    public NodeDataCopier( CopyFactory delegatingFactory, Object dataKey ) {
      super( delegatingFactory, dataKey );
    }

    protected DirectionSink createDataStore( Graph targetGraph ) {
      return targetGraph.createNodeDataStore();
    }

    protected void afterNodeCopy( Node original, Node copy ) {
      super.afterNodeCopy( original, copy );

      DataMap2 nodeData = original.getGraph().getData( dataKey );
      if( null != nodeData ) {
        Object originalValue = nodeData.getValue( original );
        Object copiedValue = transformNodeData( dataKey, original, copy, originalValue );
        DirectionSink targetGraphData = getDataStore( copy.getGraph() );
        targetGraphData.setValue( copy, copiedValue);
      }
    }

    /**
     * This method provides an object to store as data.
     *
     * <p>
     * This default implementation returns the original value. Subclasses could override this method to
     * 1) copy data that does not reference elements directly, or
     * 2) map data into new values derived from the original graph.
     * @param dataKey 
     *   key of the data being copied
     * @param original
     *   node from which data was copied
     * @param copy
     *   node receiving the copied data
     * @param originalValue
     *   value found in the original graph
     * @return
     *   object to store in association with the copied node
     */
    protected Object transformNodeData( Object dataKey, Node original, Node copy, Object originalValue ) {
      return originalValue;
    }
  }

  /**
   * Base class for wrapping sources that copy the data registered under a
   * single data key.
   */
  public abstract static class DataCopier extends DelegatingCopyFactory
  {
    /**
     * Each DataCopier handles exactly one data key; several keys need several stacked copiers.
     */
    protected final Object dataKey;
    private DirectionSink cache;

    protected DataCopier( CopyFactory delegatingFactory, Object dataKey )
    {
      super(delegatingFactory);
      this.dataKey = dataKey;
    }

    protected void beforeCopy( Graph originalGraph, Graph targetGraph )
    {
      super.beforeCopy( originalGraph, targetGraph );

      // reuse the target graph's data store for this key, or register a new one
      if( targetGraph.getData( this.dataKey) != null )
      cache = (DirectionSink)targetGraph.getData( this.dataKey);
      else
      {
        // A new store is registered on the target graph so it can be found there by getData under
        // the same key.
        cache = createDataStore(targetGraph);
        targetGraph.setData(this.dataKey, (DataMap2) cache);
      }
    }

    /**
     * Create a new data map in the specified graph.
     * @param targetGraph 
     * @return
     *   the new data map created for this purpose
     */
    protected abstract DirectionSink createDataStore( Graph targetGraph );

    /**
     * Returns the data store associated with this delegator, creating one
     * if none has been created yet.
     * @param targetGraph 
     * @return
     *   the DirectionSink corresponding to this object
     */
    protected DirectionSink getDataStore( Graph targetGraph )
    {
      // This path is used only when beforeCopy has not run. The store it creates is not registered
      // on any graph.
      if( cache == null )
        cache = createDataStore( targetGraph );
      return cache;
    }
  }

  /**
   * This class just forwards methods to the specified delegate. It does just enough wrapping
   * methods to simplify copying.
   */
  public static abstract class DelegatingCopyFactory implements CopyFactory
  {
    private final CopyFactory delegate;

    /**
     * Construct a delegate with the specified target.
     * @param delegatingFactory
     * @exception NullPointerException
     *   if delegatingFactory is <code>null</code>
     */
    protected DelegatingCopyFactory( CopyFactory delegatingFactory ) {
      // Every wrapper must have something to forward to; the innermost layer is a plain
      // CopyFactory.
      if( null == delegatingFactory ) throw new NullPointerException( "delegatingFactory" );

      this.delegate = delegatingFactory;
    }

    public void copyGraphData( Graph originalGraph, Graph targetGraph )
    {
      // The hook runs before forwarding, so outer wrappers prepare before inner ones.
      beforeCopy(originalGraph, targetGraph);

      delegate.copyGraphData( originalGraph, targetGraph );
    }

    public void copyGraphDataMapped( Graph originalGraph, Graph targetGraph, Map nodeMap, Map edgeMap ) {
      // Here the delegate goes first, so inner wrappers finish their mapped step before this one
      // runs its own.
      delegate.copyGraphDataMapped( originalGraph, targetGraph, nodeMap, edgeMap );

      beforeCopyMapped(originalGraph, targetGraph, nodeMap, edgeMap );
    }

    public Node createNode(Graph targetGraph, Node original)
    {
      Node copied = delegate.createNode( targetGraph, original );

      // fire an event unless this is the artificial case
      if( null != original ) afterNodeCopy( original, copied );

      return copied;
    }

    /**
     * Wrappers add nothing to graph creation.
     */
    public Graph createGraph() { return delegate.createGraph(); }

    /**
     * Before copying, wrap with whatever.
     * @param originalGraph
     * @param targetGraph 
     */
    protected void beforeCopy( Graph originalGraph, Graph targetGraph ) {}

    /**
     * Called after all elements are copied, with the element mappings.
     * @param originalGraph
     * @param targetGraph 
     * @param nodeMap
     * @param edgeMap
     */
    protected void beforeCopyMapped( Graph originalGraph, Graph targetGraph, Map nodeMap, Map edgeMap ) {}

    /**
     * After copying, wrap with whatever.
     * @param originalNode
     * @param copiedNode 
     */
    protected void afterNodeCopy( Node originalNode, Node copiedNode ) {}

    /**
     * After copying, wrap with whatever.
     * @param originalEdge
     *   edge from original graph
     * @param copiedEdge
     *   edge in target graph corresponding to original
     */
    protected void afterEdgeCopy( Edge originalEdge, Edge copiedEdge )
    {
    }

    public Edge createEdge( Graph targetGraph, Node copiedSource, Node copiedTarget, Edge original )
    {
      Edge copied = delegate.createEdge( targetGraph, copiedSource, copiedTarget, original );

      // fire an event unless this is the artificial case
      if( null != original ) afterEdgeCopy( original, copied );

      return copied;
    }
  }
}
