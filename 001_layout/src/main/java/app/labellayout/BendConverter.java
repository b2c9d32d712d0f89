package app.labellayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.util.MapBase;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Node;
import app.layout.LayoutKeys;
import geom.Point;

/**
 * This stage removes any edge bends and replaces them by dummy nodes with the
 * same position as the original bends.
 * After the core layout algorithm has finished, this stage places the
 * bends back onto the edges and removes the dummy nodes. 
 * The insertion of the dummy nodes will only affect edges which are in the 
 * scope provided by this stage. All other edges and all nodes not incident
 * to those edges are completely left unaffected.
 */
public class BendConverter implements LayoutStage {
	/**
	 * Key of the data map that selects the edges to convert. If no map is registered under it,
	 * every edge with bends is in scope. Otherwise only edges whose boolean value is true are
	 * converted.
	 */
	public static final Object scopeKey = "y.layout.BendConverter#SCOPE_DPKEY";
	
	/**
	 * The core layouter of this stage.
	 */
	private LayoutListener coreLayouter;
	/**
	 * The dimension of the inserted nodes.
	 * <p>
	 * Default value is <code>1</code>.
	 * </p>
	 */
	private double nodeSize;

	/**
	 * Data map holding the source port constraints of the edges.
	 */
	private DataMap2 nodeKeyProvider;
	/**
	 * Data map holding the target port constraints of the edges.
	 */
	private DataMap2 nodeLayerProvider;
	/**
	 * Data map holding the source group ids of the edges.
	 */
	private DataMap2 edgeKeyProvider;
	/**
	 * Data map holding the target group ids of the edges.
	 */
	private DataMap2 edgeLayerProvider;
	/**
	 * Data map used to select a subset of 
	 * all edges in this graph.
	 */
	private DataMap2 edgeSelector;

	/**
	 * Map from each inserted edge to the original edge it replaces.
	 */
	private Map bendToEdge;
	/**
	 * Map holding a mapping from the original edges to the list of
	 * inserted dummy nodes.
	 */
	private Map edgeToBends;
	/**
	 * Indicates whether or not the edge selector data provider should 
	 * get wrapped.
	 * The default value is <code>true</code>.
	 */
	private boolean edgeProvidersEnabled;
	/**
	 * Indicates whether or not the port constraint data providers should 
	 * get wrapped.
	 * The default value is <code>true</code>.
	 */
	private boolean nodeProvidersEnabled;
	/**
	 * Indicates whether or not the edge group data providers should 
	 * get wrapped.
	 * The default value is <code>true</code>.
	 */
	private boolean dummyNodeProvidersEnabled;
	
	/**
	 * Constructs a new BendConverter stage with a dummy node size of <code>1</code>.
	 */
	public BendConverter() {
		this(1.0);
	}
	
	/**
	 * Constructs a new BendConverter stage using the given dimension for the
	 * inserted nodes.
	 * @param size the specified size of the newly created bend nodes.
	 */
	public BendConverter(final double size) {
		// Zero is allowed and yields dummy nodes of zero extent placed exactly on the bend.
		if(size < 0) {
			throw new IllegalArgumentException("Size must be non-negative");
		}
		this.nodeSize = size;
		this.edgeProvidersEnabled = true;
		this.nodeProvidersEnabled = true;
		this.dummyNodeProvidersEnabled = true;
	}
	
	/**
	 * Checks whether or not this stage can be applied to the given graph.
	 * The corresponding method of its core layout stage is called.
	 * @return <code>true</code> if no core layout stage is specified or if that
	 * core layout stage is applicable for the given graph; <code>false</code>
	 * otherwise.
	 * @see app.labellayout.BendConverter#getCoreLayouter()
	 * @param graph the graph to be laid out by this stage.
	 */
	public boolean canLayout(final LayoutGraph graph) {
		// Without a core layouter every graph is accepted, and doLayout then leaves the graph
		// unchanged.
		return coreLayouter == null ? true : coreLayouter.canLayout(graph);
	}

	/**
	 * Runs the core layouter on the graph with its bends replaced by dummy nodes.
	 */
	public void doLayout(LayoutGraph graph) {
		// Conversion happens only when a core layouter is set, and the three steps must stay in
		// this order. restoreBends walks edgeToBends, which exists only after insertBendNodes and
		// is set to null again at its end. Called on its own, it throws a NullPointerException.
		if (coreLayouter != null) {
			insertBendNodes(graph);
			coreLayouter.doLayout(graph);
			restoreBends(graph);
		}
	}
	
	/**
	 * Places the bends back onto the original edges, removes the dummy nodes
	 * and restores the original data providers.
	 */
	protected void restoreBends(final LayoutGraph graph) {
		for(final Iterator iter = edgeToBends.entrySet().iterator(); iter.hasNext();) {
			final Map.Entry entry = (Map.Entry) iter.next();
			
			final Edge edge = (Edge) entry.getKey();
			
			graph.clearBends(edge);
			final EdgePath path = graph.getEdgePath(entry.getKey());
			final app.core.EdgePath em = (app.core.EdgePath) entry.getValue();
			final DoublyLinkedList points = new DoublyLinkedList();
			
			final Node source = em.getFirstNode();
			final Node target = em.getLastNode();

			final Edge bendChainFirst = target.getFirstEdge();
			final Edge bendChainLast = source.getLastEdge();
			
			final Point sourceP = graph.getEdgePath(bendChainFirst).getTargetPoint();
			final Point targetP = graph.getEdgePath(bendChainLast).getSourcePoint();
			
			points.addFromCursor(graph.getBendCursor(bendChainLast));
			
			app.core.Segment cursor = em.nodes();
			
			while(cursor.ok()) {
				final Node node = cursor.node();
				final NodeLayout nl = graph.getNodeLayout(node);
				// This undoes the centring from insertion. A node at (9.5, 19.5) with size 1
				// yields the bend (10, 20) again, wherever the core layouter moved the node.
				points.add(new Point(nl.getX() + 0.5 * nl.getWidth(), nl.getY() + 0.5 * nl.getHeight()));
				
				final Edge e = node.getFirstEdge();
				points.addFromCursor(graph.getBendCursor(e));
				
				graph.removeNode(node);
				cursor.advance();
			}
			
			path.appendPoint(targetP);
			path.insertPoint(sourceP);

			graph.reinsertEdge(edge);
			graph.setBends(edge, points);
		}
		
		graph.removeDataProvider(LayoutListener.EDGE_SELECTOR_KEY);
		if(edgeSelector != null) {
			graph.setDataProvider(LayoutListener.EDGE_SELECTOR_KEY, edgeSelector);
		}
		edgeSelector = null;
		
		graph.removeDataProvider(LayoutKeys.SOURCE_PORT_KEY);
		if(nodeKeyProvider != null) {
			graph.setDataProvider(LayoutKeys.SOURCE_PORT_KEY, nodeKeyProvider);
		}
		nodeKeyProvider = null;
		
		graph.removeDataProvider(LayoutKeys.TARGET_PORT_KEY);
		if(nodeLayerProvider != null) {
			graph.setDataProvider(LayoutKeys.TARGET_PORT_KEY, nodeLayerProvider);
		}
		nodeLayerProvider = null;
		
		graph.removeDataProvider(LayoutKeys.SOURCE_GROUP_KEY);
		if(edgeKeyProvider != null) {
			graph.setDataProvider(LayoutKeys.SOURCE_GROUP_KEY, edgeKeyProvider);
		}
		edgeKeyProvider = null;
		
		graph.removeDataProvider(LayoutKeys.TARGET_GROUP_KEY);
		if(edgeLayerProvider != null) {
			graph.setDataProvider(LayoutKeys.TARGET_GROUP_KEY, edgeLayerProvider);
		}
		edgeLayerProvider = null;

		// The wrappers read bendToEdge at call time, so they must not be queried once it is
		// cleared here.
		bendToEdge = null;
		edgeToBends = null;
	}

	/**
	 * Replaces the bends of all edges in scope by dummy nodes of the corresponding size
	 * and wraps the data providers.
	 */
	protected void insertBendNodes(final LayoutGraph graph) {
		// Maps are created anew for each run, so nothing from an earlier run is carried over.
		edgeToBends = new HashMap();
		bendToEdge = new HashMap();
		final DataMap2 scope = graph.getDataMap(scopeKey);
		for(EdgeCursor ec = graph.edgeCursor(); ec.ok(); ec.advance()) {
			final Edge edge = ec.edge();
			if(scope == null || scope.getBoolean(edge)) {
				final EdgePath path = graph.getEdgePath(edge);
				// Edges without bends are neither replaced nor recorded, so restoreBends leaves
				// them alone.
				if(path.getPointCount() > 0) {
					app.core.EdgePath em = new app.core.EdgePath();
					edgeToBends.put(edge, em);
					
					Node node = null;
					Node last = edge.getSource();
					// An edge with n bends becomes a chain source -> d0 -> ... -> d(n-1) ->
					// target. That is n dummy nodes and n + 1 new edges, and every new edge maps
					// back to the original edge in bendToEdge. For example, 2 bends give 2 dummy
					// nodes and 3 chain edges.
					for(int i = 0; i < path.getPointCount(); i++) {
						final Point p = path.getPoint(i);
						node = graph.createNode();
						NodeLayout nl = graph.getNodeLayout(node);
						em.add(node);
						nl.setSize(nodeSize, nodeSize);
						// The position is the top-left corner, so the dummy node is centred on the
						// bend. A bend at (10, 20) with size 1 gives a node at (9.5, 19.5).
						nl.setPosition(p.x - nodeSize * 0.5, p.y - nodeSize * 0.5);
		
						Edge edge1 = graph.createEdge(last, node);
						bendToEdge.put(edge1, edge);
						last = node;
					}
					Edge edge2 = graph.createEdge(last, edge.getTarget());
					bendToEdge.put(edge2, edge);
					
					graph.getEdgePath(edge2).insertPoint(path.getTargetPoint());
					final Edge bendChainLast = em.getFirstNode().getLastEdge();
					graph.getEdgePath(bendChainLast).appendPoint(path.getSourcePoint());

					// The hook runs while the original edge is still in the graph, so overrides
					// can still read its data. The edge is removed right afterwards but stays a
					// key of edgeToBends for restoration.
					onChainCreated(graph, edge, em);
					graph.removeEdge(edge);
				}
			}
		}
		
		// The original provider is saved even when wrapping is disabled. restoreBends removes
		// whatever is registered under the key and reinstates the saved one, so an unwrapped
		// provider ends up unchanged. If there was no original, the key stays empty.
		nodeKeyProvider = graph.getDataMap(LayoutKeys.SOURCE_PORT_KEY);
		if(nodeKeyProvider != null && getNodeProvidersEnabled()) {
			MapBase dp = new MapBase() {
				public Object get(Object node) {
					// Elements not created by this stage are passed straight to the original
					// provider. For a chain edge, the original edge's value is returned only when
					// isSourceFree holds; otherwise the result is null.
					Object obj = bendToEdge.get(node);

					if (obj == null) {
						return nodeKeyProvider.get(node);
					} else {
						Edge edge = (Edge) node;
						if (isSourceFree(edge, bendToEdge)) {
							return nodeKeyProvider.get(obj);
						} else {
							return null;
						}
					}
				}
			};
			graph.setDataProvider(LayoutKeys.SOURCE_PORT_KEY, dp);
		}

		nodeLayerProvider = graph.getDataMap(LayoutKeys.TARGET_PORT_KEY);
		if(nodeLayerProvider != null && getNodeProvidersEnabled()) {
			MapBase dp = new MapBase() {
				public Object get(Object node) {
					Object obj = bendToEdge.get(node);

					if (obj == null) {
						return nodeLayerProvider.get(node);
					} else {
						Edge edge = (Edge) node;
						if (isTargetFree(edge, bendToEdge)) {
							return nodeLayerProvider.get(obj);
						} else {
							return null;
						}
					}
				}
			};
			graph.setDataProvider(LayoutKeys.TARGET_PORT_KEY, dp);
		}

		edgeKeyProvider = graph.getDataMap(LayoutKeys.SOURCE_GROUP_KEY);
		if(edgeKeyProvider != null && getDummyNodeProvidersEnabled()) {
			MapBase dp = new MapBase() {
				public Object get(Object node) {
					Object obj = bendToEdge.get(node);

					if (obj == null) {
						return edgeKeyProvider.get(node);
					} else {
						Edge edge = (Edge) node;
						if (isSourceFree(edge, bendToEdge)) {
							return edgeKeyProvider.get(obj);
						} else {
							return null;
						}
					}
				}
			};
			graph.setDataProvider(LayoutKeys.SOURCE_GROUP_KEY, dp);
		}

		edgeLayerProvider = graph.getDataMap(LayoutKeys.TARGET_GROUP_KEY);
		if(edgeLayerProvider != null && getDummyNodeProvidersEnabled()) {
			MapBase dp = new MapBase() {
				public Object get(Object node) {
					Object obj = bendToEdge.get(node);

					if (obj == null) {
						return edgeLayerProvider.get(node);
					} else {
						Edge edge = (Edge) node;
						if (isTargetFree(edge, bendToEdge)) {
							return edgeLayerProvider.get(obj);
						} else {
							return null;
						}
					}
				}
			};
			graph.setDataProvider(LayoutKeys.TARGET_GROUP_KEY, dp);
		}
		
		edgeSelector = graph.getDataMap(LayoutListener.EDGE_SELECTOR_KEY);
		if(edgeSelector != null && getEdgeProvidersEnabled()) {
			MapBase selectorProvider = new MapBase() {
				public boolean getBoolean(Object obj) {
					Object o = bendToEdge.get(obj);
					// Chain edges take the selection state of the edge they replace, so a selected
					// edge stays selected along its whole chain.
					return o != null ? edgeSelector.getBoolean(o) : edgeSelector.getBoolean(obj);
				}
			};
			graph.setDataProvider(LayoutListener.EDGE_SELECTOR_KEY, selectorProvider);	
		}
	}

	/**
	 * Template method that is called each time the specified edge has been
	 * replaced by a chain of dummy nodes, before the edge is removed from the graph.
	 * The default implementation does nothing, but subclasses may
	 * override this method in order to e.g. add further information
	 * to this data structure before it is processed by the core layouter.
	 * @param graph the graph that is currently laid out.
	 * @param edge the original edge that gets replaced
	 * @param bendChain the list of dummy nodes replacing <code>edge</code>
	 */
	protected void onChainCreated(LayoutGraph graph, Edge edge, app.core.EdgePath bendChain) {
		// do nothing
	}
	
	/**
	 * Checks the source of the specified edge.
	 * @param edge the edge whose source is checked.
	 * @param edgeToPathMap a map from inserted edges to original edges.
	 * @return <code>true</code> if the specified edge is not contained in the map or
	 * starts at the source of its original edge; <code>false</code> otherwise.
	 */
	private boolean isSourceFree(Edge edge, Map edgeToPathMap) {
		// It is false only when the edge is a chain edge starting at a dummy node, that is, not
		// at the source of the edge it replaces.
		final Edge original = (Edge) edgeToPathMap.get(edge);
		return original == null || edge.getSource() == original.getSource();
	}

	/**
	 * Checks the target of the specified edge.
	 * @param edge the edge whose target is checked.
	 * @param edgeToPathMap a map from inserted edges to original edges.
	 * @return <code>true</code> if the specified edge is not contained in the map or
	 * ends at the target of its original edge; <code>false</code> otherwise.
	 */
	private boolean isTargetFree(Edge edge, Map edgeToPathMap) {
		// For the target side. It is false only when the edge is a chain edge ending at a dummy
		// node, that is, not at the target of the edge it replaces.
		final Edge original = (Edge) edgeToPathMap.get(edge);
		return original == null || edge.getTarget() == original.getTarget();
	}
	
	/**
	 * Returns the core layouter of this stage.
	 * @return the core layouter of this stage.
	 */
	public LayoutListener getCoreLayouter() {
		return coreLayouter;
	}

	/**
	 * Specifies the core layouter of this stage.
	 * @param coreLayouter the core layouter of this stage.
	 */
	public void setCoreLayouter(final LayoutListener coreLayouter) {
		this.coreLayouter = coreLayouter;
	}
	
	/**
	 * Returns whether or not the edge group data providers are
	 * wrapped so that inserted edges receive the values of their original edge.
	 * @return <code>true</code> if the providers are wrapped; <code>false</code> otherwise.
	 */
	public boolean getDummyNodeProvidersEnabled() {
		return dummyNodeProvidersEnabled;
	}
	
	/**
	 * Sets whether or not the edge group data providers are
	 * wrapped so that inserted edges receive the values of their original edge.
	 * By default this is turned on.
	 * @param enabled <code>true</code> if the providers are wrapped;
	 * <code>false</code> otherwise.
	 */
	public void setDummyNodeProvidersEnabled(boolean enabled) {
		dummyNodeProvidersEnabled = enabled;
	}

	/**
	 * Returns whether or not the port constraint data providers are wrapped into
	 * a context specific implementation.
	 */
	public boolean getNodeProvidersEnabled() {
		return nodeProvidersEnabled;
	}
	
	/**
	 * Specifies whether or not the port constraint data providers are wrapped into
	 * a context specific implementation.
	 */
	public void setNodeProvidersEnabled(boolean enabled) {
		nodeProvidersEnabled = enabled;
	}
	
	/**
	 * Returns whether or not the edge data providers are wrapped into
	 * a context specific implementation.
	 */
	public boolean getEdgeProvidersEnabled() {
		return edgeProvidersEnabled;
	}
	
	/**
	 * Specifies whether or not the edge data providers are wrapped into
	 * a context specific implementation.
	 */
	public void setEdgeProvidersEnabled(boolean enabled) {
		edgeProvidersEnabled = enabled;
	}
}
