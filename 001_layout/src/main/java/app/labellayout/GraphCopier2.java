/*
 * Builds a LayoutGraph copy of a source graph. Each source node and edge gets a copy whose layout,
 * edge path and ports are read from a GraphSnapshot, and maps link each copy to its original in
 * both directions. The constructor copies nodes before edges, then re-registers every source data
 * provider behind a MappedProvider that translates copied keys back to originals. sync brings the
 * copy's nodes and edges in line with a changed source graph, createDataProvider exposes the
 * copy's data keyed by originals, and applyLayoutToSource writes the computed geometry back
 * through the snapshot.
 */
package app.labellayout;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import app.util.GraphCopier;
import app.util.MapBase;
import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import app.core.GraphInterface;
import geom.Point;

/**
 * default copier
 *
 */
public class GraphCopier2 extends LayoutGraph {
	private AttributeAccessor nodeLayouts;
	private DataMap edgeBends;
	private AttributeAccessor nodePorts;
	private DataMap edgePorts;
	/**
	 * Reverse lookups from a port object to the copied node or edge that holds it, filled in
	 * createNode and createEdge and read by getNodeForPort and getEdgeForPort.
	 */
	private Map portToNode;
	private Map portToEdge;

	/**
	 * Copy-to-original links read by MappedProvider, the provider wrappers, sync and
	 * applyLayoutToSource; copies made with the plain createNode() have no entry here.
	 */
	private AttributeAccessor nodeOrigins;
	private DataMap edgeOrigins;
	/**
	 * Holds both nodes and edges, keyed by the original object. Entries are only added, never
	 * removed, so a key can still point to a copy that has since been deleted.
	 */
	private Map originalToCopy;
	private GraphInterface sourceGraph;
	/**
	 * Read while copying and written back to by applyLayoutToSource.
	 */
	private GraphSnapshot dataProvider;
	
	/**
	 * Initializes all internal data structures.
	 * @param graph the graph that will be copied.
	 */
	public GraphCopier2(final LayoutGraph graph) {
		// The layout graph supplies both the structure and the snapshot of node layouts, edge
		// paths and ports.
		this(graph, graph);
	}
	
	public GraphCopier2(GraphInterface sourceGraph, GraphSnapshot snapshot) {
		portToNode = new HashMap();
		portToEdge = new HashMap();
		// set the snapshot
		this.sourceGraph = sourceGraph;
		this.dataProvider = snapshot;
		// init internal data structures
		nodeLayouts = createAttributeAccessor();
		nodePorts = createAttributeAccessor();
		edgeBends = createDataMap();
		edgePorts = createDataMap();
		nodeOrigins = createAttributeAccessor();
		edgeOrigins = createDataMap();
		originalToCopy = new HashMap();
		
		// Nodes must come first: createEdge finds its endpoints by looking up the copied source
		// and target in originalToCopy.
		createNodes(sourceGraph);
		createEdges(sourceGraph);
		
		wrapProviders(sourceGraph);
		
		// This runs after wrapProviders, so it replaces any wrapped provider under this key. For a
		// copied node it returns the source provider's value for the original, or the original
		// itself when the source has no such provider; for anything else it returns null.
		final DataMap2 origNodeProvider = sourceGraph.getDataMap(LayoutListener.NODE_PROVIDER_KEY);
		setDataProvider(LayoutListener.NODE_PROVIDER_KEY, new MapBase() {
			public Object get(Object node) {
				if (node instanceof Node) {
					Object obj = nodeOrigins.get(node);
					if (obj != null) {
						if (origNodeProvider != null) {
							return origNodeProvider.get(obj);
						} else {
							return obj;
						}
					}
				}
				return null;
			}			
		});
		final DataMap2 origEdgeProvider = sourceGraph.getDataMap(LayoutListener.EDGE_PROVIDER_KEY);
		setDataProvider(LayoutListener.EDGE_PROVIDER_KEY, new MapBase() {
			public Object get(Object edge) {
				if (edge instanceof Edge) {
					Object obj = edgeOrigins.get(edge);
					if (obj != null) {
						if (origEdgeProvider != null) {
							return origEdgeProvider.get(obj);
						} else {
							return obj;
						}
					}
				}
				return null;
			}			
		});
		
	}
	
	/**
	 * Answers each lookup for the copy's node or edge with the delegate's value for the original.
	 * When no original is linked, it returns null, 0, 0 or false instead of asking the delegate.
	 */
	class MappedProvider implements DataMap2 {
        DataMap2 delegate;
		MappedProvider(DataMap2 delegate) {
			this.delegate = delegate;			
		}

		public Object get(Object arg0) {
			Object o = toOriginal(arg0);
			if (o != null) {
				return delegate.get(o);
			} else {
				return null;
			}
		}

		public int getInt(Object arg0) {
			Object o = toOriginal(arg0);
			if (o != null) {
				return delegate.getInt(o);
			} else {
				return 0;
			}
		}

		public double getDouble(Object arg0) {
			Object o = toOriginal(arg0);
			if (o != null) {
				return delegate.getDouble(o);
			} else {
				return 0;
			}
		}

		public boolean getBoolean(Object arg0) {
			Object o = toOriginal(arg0);
			if (o != null) {
				return delegate.getBoolean(o);
			} else {
				return false;
			}
		}
		/**
		 * Keys that are neither nodes nor edges are passed through unchanged.
		 */
		Object toOriginal(Object arg0) {
			if (arg0 instanceof Node) {
				return nodeOrigins.get((Node) arg0);
			} else if (arg0 instanceof Edge) {
				return edgeOrigins.get((Edge) arg0);
			} else {
				return arg0;
			}
		}
	}

	private void wrapProviders(GraphInterface graph) {
		
      // Only the providers registered on the source at construction time are wrapped; one added to
      // the source later is not seen by the copy.
      final Object[] providerKeys = graph.getDataKeys();
      for(int i = 0; i < providerKeys.length; ++i) {
        final DataMap2 provider = graph.getDataMap(providerKeys[i]);
        setDataProvider(providerKeys[i], new MappedProvider(provider));
      }
      
	}

	private void createEdges(final GraphInterface graph) {
		for(Iterator iter = graph.edgeObjects(); iter.hasNext();) {
			createEdge(iter.next());
		}		
	}
	
	public Edge createEdge(final Object edge) {
		// Both endpoint copies must already be in originalToCopy.
		final Edge newEdge = createEdge((Node) originalToCopy.get(sourceGraph.getSource(edge)), (Node) originalToCopy.get(sourceGraph.getTarget(edge)));
		
		edgeOrigins.set(newEdge, edge);
		originalToCopy.put(edge, newEdge);
		
		// edge path
		edgeBends.set(newEdge, new EdgePathImpl(dataProvider.getEdgePath(edge)));
		// edge ports
		{
			// Each edge port is copied into a new EditableLabel carrying model, parameter,
			// oriented box and preferred placement. Writes to the copy therefore do not reach the
			// original until applyLayoutToSource.
			final EdgeLabelLayout[] eles = dataProvider.getEdgePorts(edge);
			EdgeLabelLayout[] m = new EdgeLabelLayout[eles.length];
			for(int i = 0; i < m.length; i++) {
				EditableLabel copy = new EditableLabel();
				copy.setLabelModel(eles[i].getLabelModel());
				copy.setModelParameter(eles[i].getModelParameter());
				copy.setOrientedBox(eles[i].getOrientedBox());
				copy.setPreferredPlacement(eles[i].getPreferredPlacement());
				m[i] = copy;
				portToEdge.put(m[i], newEdge);
			}
			edgePorts.set(newEdge, m);
		}
		
		return newEdge;
	}
	
	/**
	 * Routes GraphCopier's node and edge creation through createNode(Object) and
	 * createEdge(Object), which ignore the given graph and endpoints. The copyGraphData methods
	 * are empty, so no graph-level data is carried over.
	 */
	protected GraphCopier.CopyFactory createCopyFactory() {
		return new GraphCopier.CopyFactory() {
			public Node createNode(final Graph graph, final Node node) {
				return GraphCopier2.this.createNode(node);
			}
			public Edge createEdge(final Graph graph, final Node src, final Node tar, final Edge edge) {
				return GraphCopier2.this.createEdge(edge);
			}
			public Graph createGraph() {
				return new GraphCopier2(new LabelList());
			}
			public void copyGraphData(final Graph src, final Graph tar) {
			}
			public void copyGraphDataMapped(final Graph src, final Graph tar, final Map nodeMap, final Map edgeMap) {			
			}
		};
	}

	private void createNodes(final GraphInterface graph) {
		for(Iterator iter = graph.nodeObjects(); iter.hasNext();) {
			createNode(iter.next());
		}
	}
	
	public Node createNode(final Object node) {
		final Node newNode = createNode();
		
		originalToCopy.put(node, newNode);
		nodeOrigins.set(newNode, node);
		
		{ // node layout
			final NodeLayout origLayout = dataProvider.getNodeLayout(node);
			nodeLayouts.set(newNode, new NodeLayoutImpl(origLayout));
		}
		// node ports
		{
			// Unlike edge ports, the array is new but its elements are the same objects the
			// snapshot returned.
			final LabelPlacement2[] lls = dataProvider.getNodePorts(node);
			LabelPlacement2[] m = new LabelPlacement2[lls.length];
			for(int i = 0; i < m.length; i++) {
				m[i] = lls[i]; 
				portToNode.put(m[i], newNode);
			}
			nodePorts.set(newNode, m);
		}
		
		return newNode;
	}
	
	/**
	 * Brings the nodes and edges of this copy in line with the source graph.
	 */
	public void syncAll() { sync(); }

	/**
	 * Nodes are synced first so that createEdge can find the copies of any newly added endpoints.
	 */
	public void sync() {
		syncNodes();
		syncEdges();
	}
	
	private void syncEdges() {
		HashSet set = new HashSet();
		for(Iterator iterator = sourceGraph.edgeObjects(); iterator.hasNext();) {
			set.add(iterator.next());
		}
		
		// Removes copies whose original is no longer among the source edges; a copy without an
		// original is removed as well.
		for(EdgeCursor nc = edgeCursor(); nc.ok(); nc.advance()) {
			final Edge e = nc.edge();
			if(!set.contains(getOriginalEdge(e))) {
				deleteEdge(e);
			}
		}
		
		for(Iterator iter = set.iterator(); iter.hasNext();) {
			final Object o = iter.next();
			final Edge e = getCopiedEdge(o);
			// A null graph means the copy was removed earlier but is still listed in
			// originalToCopy, so a fresh copy is made and replaces the map entry.
			if(e == null || e.getGraph() == null) {
				createEdge(o);
			}
		}
	}

	private void syncNodes() {
		HashSet set = new HashSet();
		for(Iterator iterator = sourceGraph.nodeObjects(); iterator.hasNext();) {
			set.add(iterator.next());
		}
		
		for(Segment nc = nodeCursor(); nc.ok(); nc.advance()) {
			final Node n = nc.node();
			// Same scheme as syncEdges: first drop copies whose original is gone, then copy
			// missing or removed originals.
			if(!set.contains(getOriginalNode(n))) {
				removeNode(n);
			}
		}
		
		for(Iterator iter = set.iterator(); iter.hasNext();) {
			final Object o = iter.next();
			final Node e = getCopiedNode(o);
			if(e == null || e.getGraph() == null) {
				createNode(o);
			}
		}
	}
	
	/**
	 * This getter and the three below create and store an empty value on first access, so they
	 * never return null.
	 */
	public NodeLayout getLayout(final Node node) {
		NodeLayout m = (NodeLayout) nodeLayouts.get(node);
		if(m == null) {
			m = new NodeLayoutImpl();
			nodeLayouts.set(node, m);
		}
		return m;
	}
	
	public EdgePath getEdgeBends(final Edge edge) {
		EdgePath m = (EdgePath) edgeBends.get(edge);
		if(m == null) {
			m = new EdgePathImpl();
			edgeBends.set(edge, m);
		}
		return m;
	}
	
	public LabelPlacement2[] getNodePorts(final Node node) {
		LabelPlacement2[] m = (LabelPlacement2[]) nodePorts.get(node);
		if(m == null) {
			m = new LabelPlacement2[0];
			nodePorts.set(node, m);
		}
		return m;
	}
	
	public EdgeLabelLayout[] getEdgePorts(final Edge edge) {
		EdgeLabelLayout[] m = (EdgeLabelLayout[]) edgePorts.get(edge);
		if(m == null) {
			m = new EdgeLabelLayout[0];
			edgePorts.set(edge, m);
		}
		return m;
	}

	public Node getNodeForPort(final LabelPlacement2 p) {
		return (Node) portToNode.get(p);
	}

	public Edge getEdgeForPort(final EdgeLabelLayout p) {
		return (Edge) portToEdge.get(p);
	}
	
	/**
	 * A view keyed by original objects that resolves each key through originalToCopy to this
	 * copy's current data.
	 */
	public GraphSnapshot createDataProvider() {
		return new GraphSnapshot() {
			public NodeLayout getNodeLayout(Object node) {
				return GraphCopier2.this.getLayout((Node)originalToCopy.get(node));
			}
			public EdgePath getEdgePath(Object edge) {
				return GraphCopier2.this.getEdgeBends((Edge)originalToCopy.get(edge));
			}
			public LabelPlacement2[] getNodePorts(Object node) {
				return GraphCopier2.this.getNodePorts((Node)originalToCopy.get(node));
			}
			public EdgeLabelLayout[] getEdgePorts(Object edge) {
				return GraphCopier2.this.getEdgePorts((Edge)originalToCopy.get(edge));
			}
			public Rectangle getBounds() {
				return GraphCopier2.this.getBounds();
			}
		};
	}
	
	/**
	 * Writes back node size and position, node port positions, edge points and edge port model
	 * parameters, visiting every node and edge currently in the copy.
	 */
	public void applyLayoutToSource() {
		for(Segment n = nodeCursor(); n.ok(); n.advance()) {
			final Node node = n.node();
			final Object original = nodeOrigins.get(node);
			{ // node layout
				NodeLayout layoutSource = getLayout(node);
				if(layoutSource != null) {
					NodeLayout layoutTarget = dataProvider.getNodeLayout(original);
					layoutTarget.setSize(layoutSource.getWidth(), layoutSource.getHeight());
					layoutTarget.setPosition(layoutSource.getX(), layoutSource.getY());
				}
			}
			{ // node ports
				LabelPlacement2[] portsSource = getNodePorts(node);
				if(portsSource != null) {
					LabelPlacement2[] portsTarget = dataProvider.getNodePorts(original);
					// The copy's port array is indexed with the original's length, so both arrays
					// must have the same length.
					for(int i = 0; i < portsTarget.length; i++) {
						portsTarget[i].setPosition(portsSource[i].getPosition());
					}
				}
			}
		}
		
		for(EdgeCursor e = edgeCursor(); e.ok(); e.advance())  {
			final Edge edge1 = e.edge();
			final Object original = edgeOrigins.get(edge1);
			
			{ // EDGE PATH
				final EdgePath em = getEdgeBends(edge1);
				if(em != null) {
					final EdgePath m = dataProvider.getEdgePath(original);
					
					// Example: if the copy's path has 3 bends and the original has 2, the original
					// is cleared and all 3 are added. With equal counts, each point is overwritten
					// in place by index.
					if (m.getPointCount() != em.getPointCount()) {
						m.clearPoints();
						m.appendPoint(em.getSourcePoint());
						m.insertPoint(em.getTargetPoint());
						for(int j = 0; j < em.getPointCount(); j++) {
							final Point p = em.getPoint(j);
							m.addPoint(p.getX(), p.getY());
						}
					} else {
						m.appendPoint(em.getSourcePoint());
						m.insertPoint(em.getTargetPoint());
						for(int j = 0; j < em.getPointCount(); j++) {
							final Point p = em.getPoint(j);
							m.setPoint(j, p.getX(), p.getY());
						}
					}
				}
			}
			{ // edge ports
				EdgeLabelLayout[] elesEdge = getEdgePorts(edge1);
				if(elesEdge != null) {
					EdgeLabelLayout[] elesOriginal = dataProvider.getEdgePorts(original);
					// Only the model parameter is written back; the other label properties copied
					// in createEdge stay as they were on the original.
					for(int i = 0; i < elesOriginal.length; i++) {
						elesOriginal[i].setModelParameter(elesEdge[i].getModelParameter());
					}
				}
			}
		}
	}
	
	
	public Object getOriginalNode(final Node node2) {
		return nodeOrigins.get(node2);
	}
	
	public Object getOriginalEdge(final Edge edge2) {
		return edgeOrigins.get(edge2);
	}

	/**
	 * Returns null for an original that was never copied, and can return a copy that has since
	 * been removed from this graph.
	 */
	public Node getCopiedNode(final Object original) {
		return (Node) originalToCopy.get(original);
	}

	public Edge getCopiedEdge(final Object original) {
		return (Edge) originalToCopy.get(original);
	}

	public GraphInterface getSourceGraph() {
		return sourceGraph;
	}

	public GraphSnapshot getDataProvider() {
		return dataProvider;
	}
}
