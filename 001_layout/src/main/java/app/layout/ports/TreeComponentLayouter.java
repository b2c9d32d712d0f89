package app.layout.ports;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.dominators.GraphUtils;
import app.dominators.NetworkChecks;
import geom.Point;
import app.labellayout.EdgePath;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.labellayout.LayoutStage;
import app.labellayout.NodeLayout;
import app.labellayout.ComponentLayouter;
import app.util.GraphPruner;

/**
 * A layout stage that lays out the subtree groups of a graph with a delegate layouter,
 * replaces each larger group by a proxy node, lays out the remaining graph with the core
 * layouter and finally moves the groups to the positions of their proxy nodes.
 */
public class TreeComponentLayouter implements LayoutStage {
	
	/** The data provider key that marks the proxy nodes during the core layout. */
	public static final Object DUMMY_NODE_KEY = "y.layout.tree.TreeComponentLayouter.DUMMY_NODE_DPKEY";
	
	/**
	 * The core layouter which places the proxy nodes and the rest of the graph.
	 */
	private LayoutListener layouter;
	
	/**
	 * The layouter used for the groups.
	 */
	private LayoutListener delegate;
	
	/**
	 * Flag that indicates whether the final layout may be mirrored.
	 */
	private boolean normalizeDirections;
	
	/**
	 * Creates a new instance.
	 * @param delegate the delegate layouter used for the groups.
	 */
	public TreeComponentLayouter(final LayoutListener delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Checks whether the two respective layouters are defined.
	 */
	public boolean canLayout(final LayoutGraph graph) {
		// Both layouters must be set; the constructor sets only the delegate, so setLayouter is
		// also needed.
		return this.layouter != null && this.delegate != null;
	}
	
	/**
	 * Lays out the given graph.
	 */
	public void doLayout(final LayoutGraph graph) {
		// These groups, from the graph as given, are the ones used for components and proxies; the
		// second search below only decides the early return.
		final app.core.EdgePath[] pathes = GraphUtils.findSubtreeGroups(graph);
		
		// the whole graph forms a single group
		if (pathes.length == 1 && pathes[0].size() == graph.nodeCount()) {
			// A graph in more than one piece has the delegate wrapped in a ComponentLayouter instead
			// of running directly.
			if (NetworkChecks.isConnected(graph)) {
				this.delegate.doLayout(graph);
			} else {
				(new ComponentLayouter(this.delegate)).doLayout(graph);
			}
			
			return;
		}
		
		// A graph that is a directed tree is laid out by the delegate alone, with no proxies.
		if (NetworkChecks.isDirectedTree(graph)) {
			this.delegate.doLayout(graph);
			return;
		}
		
		// search the groups again with every edge reversed, then reverse the edges again
		{
			EdgeCursor nc = graph.edgeCursor();
			while (nc.valid()) {
				graph.reverseEdge(nc.currentNode());
				nc.advance();
			}
		}
		
		final app.core.EdgePath[] pathes2 = GraphUtils.findSubtreeGroups(graph);
		
		{
			EdgeCursor nc = graph.edgeCursor();
			while (nc.valid()) {
				graph.reverseEdge(nc.currentNode());
				nc.advance();
			}
		}
		
		// Same whole-graph test as above, applied to the second search.
		if (pathes2.length == 1 && pathes2[0].size() == graph.nodeCount()) {
			if (NetworkChecks.isConnected(graph)) {
				this.delegate.doLayout(graph);
			} else {
				(new ComponentLayouter(this.delegate)).doLayout(graph);
			}
			
			return;
		}
		
		final GraphPruner shic = new GraphPruner(graph);
		
		// the proxy nodes that replace the groups
		final Set shac = new HashSet();
		
		// portions[i] holds the edges of group pathes[i]; both arrays are indexed together.
		final EdgeList[] portions = GraphUtils.buildComponents(graph, pathes);
		
		final List hops = new ArrayList();
		
		shic.removeAllNodes();
		
		// lay out each larger group and replace it by a proxy node of the group's size
		for (int i = 0; i < pathes.length; ++i) {
			final app.core.EdgePath path = pathes[i];
			final EdgeList members = portions[i];
			path.getStartNode();
			
			// Groups of one or two nodes stay in place and get no proxy.
			if (path.size() > 2) {
				GraphPruner.ensureEdgeEndpoints(graph, members.nodeCursor());
				
				// The graph bounds are read before the delegate runs; the proxy is placed at their
				// origin.
				final Rectangle bounds = graph.getBounds();
				
				this.delegate.doLayout(graph);
				
				// calculate the current group bounds, skipping the start node
				double left = Double.MAX_VALUE, top = Double.MAX_VALUE, right = -Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
				
				final Segment snc = path.nodes();
				snc.advance();
				while (snc.valid()) {
					final NodeLayout lay = graph.getNodeLayout(snc.getHead());
					
					left = Math.min(left, lay.getX());
					top = Math.min(top, lay.getY());
					
					right = Math.max(right, lay.getX() + lay.getWidth());
					bottom = Math.max(bottom, lay.getY() + lay.getHeight());
					snc.advance();
				}
				
				// Bends of the group edges widen the bounds too, so the proxy covers the whole
				// group drawing.
				for (EdgeCursor edges = members.nodeCursor(); edges.valid(); edges.advance()) {
					final Edge link = edges.currentNode();
					final EdgePath arc = graph.getEdgePath(link);
					
					for (int i1 = 0; i1 < arc.getPointCount(); i1++) {
						final Point bend = arc.getPoint(i1);
						left = Math.min(left, bend.x);
						top = Math.min(top, bend.y);
						right = Math.max(right, bend.x);
						bottom = Math.max(bottom, bend.y);
					}
				}
				
				path.nodes().advance();
				
				// The proxy has the group's size; nodes spanning x 10 to 110 and y 0 to 50 give a
				// 100 by 50 proxy.
				final Node proxy = graph.createNode();
				
				shac.add(proxy);
				
				final NodeLayout alt = graph.getNodeLayout(proxy);
				alt.setSize(right - left, bottom - top);
				alt.setLocation(bounds.x, bounds.y);
				
				// This edge from start node to proxy is routed by the core layouter, and its
				// geometry decides the group's placement and mirroring below.
				final Edge edge = graph.createEdge(path.getStartNode(), proxy);
				
				shic.removeNodes(path);
				shic.removeAllNodes();
				
				final ChainInfo info = new ChainInfo();
				info.dummyNode = proxy;
				info.edge = edge;
				info.bounds = new Rectangle2D.Double(left, top, right - left, bottom - top);
				info.path = path;
				info.members = portions[i];
				
				hops.add(info);
			}
		}
		
		shic.flushAll();
		
		// hide the group nodes, except the start nodes, during the core layout
		for (int i = 0; i < hops.size(); ++i) {
			final Segment it = ((ChainInfo) hops.get(i)).path.nodes();
			it.advance();
			while (it.valid()) {
				shic.removeNodeWithEdges(it.getHead());
				it.advance();
			}
		}
		
		// Only proxies are in the set, so only they are marked through DUMMY_NODE_KEY.
		layoutWithFilter(graph, new DummyNodeFilter(shac));
		
		shic.flushAll();
		
		// move each group to its proxy node
		int netX = 0, netY = 0;
		
		for (int k = 0; k < hops.size(); ++k) {
			final ChainInfo info = (ChainInfo) hops.get(k);
			
			// Taken before the proxy edge is removed; it is later appended to the group edges
			// leaving the start node.
			final Point anchor = graph.getEdgePath(info.edge).getSourcePoint();
			
			boolean vertical = false;
			EdgePath arc = graph.getEdgePath(info.edge);
			
			// the direction of the first segment of the proxy edge
			if (arc.getPointCount() > 0) {
				Point location = graph.getSourceLocation(info.edge);
				Point point = arc.getPoint(0);
				// vertical is true when the first segment spans more in x than in y.
				vertical = Math.abs(location.x - point.x) > Math.abs(location.y - point.y);
			} else {
				Point location = graph.getSourceLocation(info.edge);
				Point point = graph.getTargetLocation(info.edge);
				vertical = Math.abs(location.x - point.x) > Math.abs(location.y - point.y);
			}
			
			final NodeLayout alt = graph.getNodeLayout(info.dummyNode);
			
			final double fromx = info.bounds.getCenterX();
			final double fromy = info.bounds.getCenterY();
			final double tox = alt.getX() + alt.getWidth() / 2;
			final double toy = alt.getY() + alt.getHeight() / 2;
			
			Segment it = info.path.nodes();
			graph.getNodeLayout(it.getHead());
			
			// mirror the group where the proxy lies to the left of or above its start node
			boolean ew = graph.getTargetLocation(info.edge).x < graph.getSourceLocation(info.edge).x;
			boolean ns = graph.getTargetLocation(info.edge).y < graph.getSourceLocation(info.edge).y;
			
			// ew and ns are computed before the proxy edge is removed.
			graph.removeEdge(info.edge);
			
			// Each group adds its node count per axis, signed by its direction; a 5-node group
			// pointing left and a 3-node group pointing right give netX = -2.
			netX += ew ? -(info.path.size()) : info.path.size();
			netY += ns ? -(info.path.size()) : info.path.size();
			
			it.advance();
			while (it.valid()) {
				final NodeLayout lay = graph.getNodeLayout(it.getHead());
				final double x = lay.getX() + lay.getWidth() / 2;
				final double y = lay.getY() + lay.getHeight() / 2;
				
				double movex, movey;
				
				// Each node keeps its offset from the old group center, mirrored on an axis when
				// ew or ns; old center x 50, node x 70 and proxy center 200 give 220, or 180 when
				// mirrored.
				if (ew) {
					movex = tox - (x - fromx);
				} else {
					movex = tox + (x - fromx);
				}
				
				if (ns) {
					movey = toy - (y - fromy);
				} else {
					movey = toy + (y - fromy);
				}
				
				lay.setLocation(movex - lay.getWidth() / 2, movey - lay.getHeight() / 2);
				it.advance();
			}
			
			final List bendings = new ArrayList(6);
			
			// move the bends of the group edges the same way
			for (EdgeCursor edges = info.members.nodeCursor(); edges.valid(); edges.advance()) {
				bendings.clear();
				
				final Edge link = edges.currentNode();
				arc = graph.getEdgePath(link);
				
				bendings.clear();
				
				for (int j = 0; j < arc.getPointCount(); j++) {
					final Point bend = arc.getPoint(j);
					final double x = bend.x;
					final double y = bend.y;
					
					double x2, y2;
					
					if (ew) {
						x2 = tox - (x - fromx);
					} else {
						x2 = tox + (x - fromx);
					}
					
					if (ns) {
						y2 = toy - (y - fromy);
					} else {
						y2 = toy + (y - fromy);
					}
					
					bendings.add(new Point(x2, y2));
				}
				
				// The moved points are collected first and written back after the path is cleared.
				arc.clearPoints();
				
				for (int i = 0; i < bendings.size(); ++i) {
					Point bend = (Point) bendings.get(i);
					arc.addPoint(bend.x, bend.y);
				}
				
				// Edges from the start node also end with the anchor and get an orthogonal first
				// bend whose corner is chosen by vertical.
				if (link.getSource() == info.path.getStartNode()) {
					Point tail = arc.getTargetPoint();
					arc.insertPoint(new Point(ew ? -tail.x : tail.x, ns ? -tail.y : tail.y));
					
					arc.appendPoint(anchor);
					
					// add an orthogonal bend at the start of the edge
					final Point source = graph.getSourceLocation(link);
					final Point target = (arc.getPointCount() > 0) ? arc.getPoint(0) : graph.getTargetLocation(link);
					
					DoublyLinkedList bends = graph.getBends(link);
					
					if (vertical) {
						bends.addFirst(new Point(target.x, source.y));
					} else {
						bends.addFirst(new Point(source.x, target.y));
					}
					
					graph.setBends(link, bends);
				} else {
					Point pipe = arc.getSourcePoint();
					
					arc.appendPoint(new Point(ew ? -pipe.x : pipe.x, ns ? -pipe.y : pipe.y));
				}
			}
			
			// The proxy is released once its group has been moved onto it.
			graph.removeNode(info.dummyNode);
		}
		
		// mirror the whole layout if the groups point in negative direction overall
		if (isNormalizeDirections() && (netX < 0 || netY < 0)) {
			for (Segment it = graph.getNodes(); it.valid(); it.advance()) {
				final Node node = it.getHead();
				final NodeLayout nodeLayout = graph.getNodeLayout(node);
				if (netX < 0) {
					// Mirroring maps x to -x - width, so a node at x 10 with width 20 moves to x
					// -30; y is handled the same way.
					nodeLayout.setLocation(-nodeLayout.getX() - nodeLayout.getWidth(), nodeLayout.getY());
				}
				if (netY < 0) {
					nodeLayout.setLocation(nodeLayout.getX(), -nodeLayout.getY() - nodeLayout.getHeight());
				}
				
				// Each edge is visited once, through the out edges of its source.
				for (final EdgeCursor nc = node.outEdges(); nc.valid(); nc.advance()) {
					final Edge edge = nc.currentNode();
					final EdgePath path = graph.getEdgePath(edge);
					final Point source = path.getSourcePoint();
					
					path.appendPoint(new Point((netX < 0 ? -source.x : source.x), netY < 0 ? -source.y : source.y));
					
					final Point target = path.getTargetPoint();
					path.insertPoint(new Point((netX < 0 ? -target.x : target.x), (netY < 0 ? -target.y : target.y)));
					
					final DoublyLinkedList bends = graph.getBends(edge);
					
					for (ListCell cell = bends.firstNode(); cell != null; cell = cell.next()) {
						final Point point = (Point) cell.value();
						cell.setValue(new Point(netX < 0 ? -point.x : point.x, netY < 0 ? -point.y : point.y));
					}
					
					graph.setBends(edge, bends);
				}
			}
		}
		
		hops.clear();
	}

	/**
	 * Performs the core layout with the dummy node filter registered.
	 */
	protected void layoutWithFilter(final LayoutGraph graph, final DataMap2 filter) {
		final LayoutListener layouter = getLayouter();
		
		// The filter is registered only for the core layout and removed right after it.
		graph.setDataProvider(DUMMY_NODE_KEY, filter);
		layouter.doLayout(graph);
		graph.removeDataProvider(DUMMY_NODE_KEY);
	}
	
	/**
	 * Returns the core layouter.
	 */
	public LayoutListener getCoreLayouter() {
		return this.layouter;
	}
	
	/**
	 * Sets the core layouter.
	 * @param layouter the layouter which places the proxy nodes and the rest of the graph.
	 */
	public void setCoreLayouter(LayoutListener layouter) {
		this.layouter = layouter;
	}
	
	/**
	 * Returns the delegate layouter.
	 */
	public LayoutListener getDelegate() {
		return this.delegate;
	}
	
	/**
	 * Sets the delegate layouter.
	 * @param delegate the layouter used for the groups.
	 */
	public void setDelegate(LayoutListener delegate) {
		this.delegate = delegate;
	}
	
	public boolean isNormalizeDirections() {
		return normalizeDirections;
	}
	
	/**
	 * Specifies whether the final layout is mirrored when the groups point in negative
	 * direction overall.
	 */
	public void setNormalizeDirections(boolean normalizeDirections) {
		this.normalizeDirections = normalizeDirections;
	}
	
	final static class DummyNodeFilter implements DataMap2 {

		/** The proxy nodes. */
		private Set nodes;
		
		
		DummyNodeFilter(final Set nodes) {
			this.nodes = nodes;
		}
		
		/**
		 * Only getBool is supported, telling whether a node is a proxy; the other getters throw.
		 */
		public Object get(Object key) {
			throw new UnsupportedOperationException("Objects not supported!");
		}
		
		public boolean getBoolean(Object key) {
			return nodes.contains(key);
		}
		
		public double getDouble(Object key) {
			throw new UnsupportedOperationException("doubles not supported!");
		}
		
		public int getInt(Object key) {
			throw new UnsupportedOperationException("ints not supported!");
		}
	}
	
	final static class ChainInfo {
		/**
		 * The proxy node standing in for the group.
		 */
		public Node dummyNode;
		
		/**
		 * The edge from the group's start node to the proxy node.
		 */
		public Edge edge;
		
		/**
		 * The bounds of the group before it was replaced.
		 */
		public Rectangle2D bounds;
		
		/**
		 * The nodes of the group.
		 */
		public app.core.EdgePath path;
		
		/**
		 * The edges of the group.
		 */
		public EdgeList members;
	}
}
