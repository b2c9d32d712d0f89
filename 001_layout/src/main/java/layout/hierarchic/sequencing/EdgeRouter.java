package layout.hierarchic.sequencing;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.ListCell;
import app.core.Node;
import app.labellayout.EdgePath;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import app.util.MapBase;
import geom.Point;
import geom.Segment2;

/**
	Routes self-loop edges. At each node, the routed edges are
	distributed across the sides of the node depending on their port sides.
*/
class EdgeRouter {
	/**
	 * Self-loop edges, not nodes; each is removed from the graph when added and stays in this list
	 * for later routing.
	 */
	private EdgeList nodes; // edges to route
	private double defaultWidth = 15; // default spacing if a node has no settings
	private double defaultHeight = 10; // default margin if a node has no settings
	private Map edgeGroups = new HashMap(); // maps nodes to their DelegatingGraphViews

	public EdgeRouter() {
		nodes = new EdgeList();
	}

	/**
		Finds out which edges have to be routed.
	*/
	public void processGraph(LayoutGraph graph) {
		// The graph is only read here; addNode removes loops from the graph itself.
		for(EdgeCursor ec = graph.getEdgeCursor(); ec.ok(); ec.next()) {
			Edge edge = ec.currentEdge();
			// self-loops are collected for separate routing
			if (edge.isLoop()) {
				addNode(graph, edge);
			}
		}
	}

	/**
	 * The edge is taken out of the graph if present and is always recorded, so a later
	 * ensureAllInGraph can put it back. Adding an edge twice records it twice.
	 */
	public void addNode(LayoutGraph graph, Edge edge) {
		if(graph.containsEdge(edge))
			graph.removeEdge(edge);
		nodes.add(edge);
	}

	public void ensureInGraph(LayoutGraph graph, Edge edge) {
		if(!graph.containsEdge(edge))
			graph.addEdge(edge);
	}

	public void ensureAllInGraph(LayoutGraph graph) {
		for(ListCell c = nodes.firstCell(); c != null; c = c.next())
			ensureInGraph(graph, (Edge)c.getElement());
	}

	/**
	 * Groups are keyed by source node and created on first request. hasEdgeGroup checks without
	 * creating one.
	 */
	public DelegatingGraphView getEdgeGroup(LayoutGraph graph, Node n) {
		DelegatingGraphView epg = (DelegatingGraphView)edgeGroups.get(n);
		if (epg == null) {
			epg = new DelegatingGraphView(new PortConstraintTable(graph.getNodeLayout(n)));
			edgeGroups.put(n, epg);
		}
		return epg;
	}

	public boolean hasEdgeGroup(Node n) {
		return edgeGroups.containsKey(n);
	}

	/**
		Transfers the relative port assignment into absolute port constraints/coordinates.
	*/
	public void assignPorts(LayoutGraph graph, LayoutDataProvider ld) {
		for (ListCell c = nodes.firstCell(); c != null; c = c.next()) {
			Edge edge = (Edge)c.getElement();
			// The edge may be detached; it is added for the queries below and removed again
			// afterwards, so graph membership is unchanged.
			boolean existed = graph.containsEdge(edge);
			if (!existed) {
				graph.addEdge(edge);
			}
			// assign each edge to a DelegatingGraphView according to its source
			DelegatingGraphView epg = getEdgeGroup(graph, edge.getSource());
			epg.addEdge(edge);
			LayerPosition sourceSide = getSourceDirection(graph, ld, edge);
			LayerPosition targetSide = getTargetDirection(graph, ld, edge);
			boolean hasSource = !sourceSide.isNone();
			boolean hasTarget = !targetSide.isNone();
			// The source side is rotated by 2 and the target side by 0. layoutEdges and
			// EdgeOrderComparator must use the same rotations and dir formula, or ports are looked
			// up on different distributors than they were added to.
			int sourceDir = Orientation.rotate(sourceSide.getDirection(), 2);
			int targetDir = Orientation.rotate(targetSide.getDirection(), 0);
			// Parsed as (4 + targetDir - sourceDir) & 3, the difference modulo 4, always 0..3.
			// Example: sourceDir 3, targetDir 1 gives (4 + 1 - 3) & 3 = 2.
			int dir = 4 + targetDir - sourceDir & 3;
			// at least one of source or target is specified
			if (hasSource || hasTarget) {
				if (hasSource) {
					// This case-to-distributor mapping is repeated in layoutEdges when the ports
					// are read back; change both together.
					switch (dir) {
						case 0:
							epg.getLastNode(sourceDir).addPort(edge);
							break;
						case 1:
						case 2:
							epg.getNodeAt(sourceDir).addPort(edge);
							break;
						case 3:
							epg.getFirstNode(sourceDir).addPort(edge);
							break;
					}
				}
				if (hasTarget) {
					switch (dir) {
						case 0:
							epg.getLastNode(targetDir).addPort(edge);
							break;
						case 1:
						case 2:
							epg.getFirstNode(targetDir).addPort(edge);
							break;
						case 3:
							epg.getNodeAt(targetDir).addPort(edge);
							break;
					}
				}
			}
			if (!existed)
				graph.removeEdge(edge);
		}
	}

	/**
		At each node the routed edges are distributed to the available empty segments
		of the style.
	*/
	public void layoutEdges(final LayoutGraph graph, EntrySet cr, final LayoutDataProvider ld) {
		MapBase getSourceDir = new MapBase() {
			public Object get(Object element) {
				return getSourceDirection(graph, ld, (Edge)element);
			}
		};
		MapBase getTargetDir = new MapBase() {
			public Object get(Object element) {
				return getTargetDirection(graph, ld, (Edge)element);
			}
		};
		MapBase getMinNodeDist = new MapBase() {
			public double getDouble(final Object element) {
				SpacingSettings ls = ld.getNodeData((Edge)element).getLayoutData();
				return (ls != null) ? ls.getNodeSpacing() : defaultWidth;
			}
		};
		MapBase getMinLastDist = new MapBase() {
			public double getDouble(final Object element) {
				SpacingSettings ls = ld.getNodeData((Edge)element).getLayoutData();
				return (ls != null) ? ls.getEdgeSpacing() : defaultWidth;
			}
		};
		MapBase getMinEdgeDist = new MapBase() {
			public double getDouble(final Object element) {
				SpacingSettings ls = ld.getNodeData((Edge)element).getLayoutData();
				return (ls != null) ? ls.getMargin() : defaultHeight;
			}
		};
		MapBase getMinPortDist = new MapBase() {
			public double getDouble(final Object element) {
				PortConstraintSettings ls = ld.getEdgeStyle((Node)element).getPortAssigner(); 
				return (ls != null) ? ls.getPortDistance() : defaultWidth;
			}
		};
		// These providers exist only for this call and are removed in the finally block even if
		// routing throws. Missing spacing settings fall back to defaultWidth, except the margin,
		// which uses defaultHeight.
		graph.setDataProvider(SelfloopLayouter.MIN_EDGE_DISTANCE_KEY, getMinEdgeDist);
		graph.setDataProvider(SelfloopLayouter.MIN_LAST_SEGMENT_LENGTH_KEY, getMinLastDist);
		graph.setDataProvider(SelfloopLayouter.MIN_NODE_DISTANCE_KEY, getMinPortDist);
		graph.setDataProvider(SelfloopLayouter.MIN_FIRST_SEGMENT_LENGTH_KEY, getMinNodeDist);
		try {
			// One array is reused for every node; all four entries are overwritten before each
			// node is routed.
			Segment2[] segments = new Segment2[4];
			SelfloopLayouter selfloops = new SelfloopLayouter(defaultWidth, defaultHeight);
			EdgeOrderComparator edgeOrder = new EdgeOrderComparator(graph, ld);
			for (int i = 0; i < cr.getSize(); i++) {
				for (ListCell c = cr.getEntry(i).getNodes().firstCell(); c != null; c = c.next()) {
					final Node n = (Node)c.getElement();
					NodeLayout nl = graph.getNodeLayout(n);
					if (!hasEdgeGroup(n))
						continue;
					DelegatingGraphView epg = getEdgeGroup(graph, n);
					// The sort uses EdgeOrderComparator, so edges with dir 2 come after the
					// others.
					epg.getNodes().sort(edgeOrder);
					if (epg.getNodes().size() < 1)
						continue;
					// temporarily move the node to the origin
					double reference_x = nl.getX();
					double reference_y = nl.getY();
					// Ports, occupied segments and loop paths are computed relative to the origin;
					// offsetBends adds the absolute position later.
					nl.setLocation(0,0);
					// gets the predefined segments of the style so we can tell which of them
					// are already occupied
					LayoutContext ps = ld.getEdgeStyle(n);
					// Only mode 0 provides side segments. Otherwise all sides are null and
					// drawSegment marks nothing.
					if (ps.getMode() == 0) {
						for (int j = 0; j < 4; j++)
							segments[j] = ps.getLabelBoxInLayout(j, nl);
					} else {
						for (int j = 0; j < 4; j++)
							segments[j] = null;
					}
					for (ListCell d = epg.getEdges(); d != null; d = d.next()) {
						Edge edge = (Edge)d.getElement();
						boolean existed = graph.containsEdge(edge);
						if (!existed)
							graph.addEdge(edge);
						LayerPosition sourceSide = getSourceDirection(graph, ld, edge);
						LayerPosition targetSide = getTargetDirection(graph, ld, edge);
						int sourceDir = Orientation.rotate(sourceSide.getDirection(), 2);
						int targetDir = Orientation.rotate(targetSide.getDirection(), 0);
						Point sline = null;
						Point tline = null;
						int dir = 4 + targetDir - sourceDir & 3;
						// A source point is set only for a specified side; otherwise it is left
						// for the loop layouter.
						if (!sourceSide.isNone()) {
							switch (dir) {
								case 0:
									PortDistributor port2 = epg.getLastNode(sourceDir);
									sline = port2.pointOf(port2.getMidpoint(), 0);
									break;
								case 1:
								case 2:
									PortDistributor port1 = epg.getNodeAt(sourceDir);
									sline = port1.pointOf(port1.getMidpoint(), 0);
									break;
								case 3:
									PortDistributor port0 = epg.getFirstNode(sourceDir);
									sline = port0.pointOf(port0.getMidpoint(), 0);
									break;
							}
							graph.setSourcePointAbs(edge, sline);
						}
						if (!targetSide.isNone()) {
							switch (dir) {
								case 0:
									PortDistributor port2 = epg.getLastNode(targetDir);
									tline = port2.pointOf(port2.getMidpoint(), 0);
									break;
								case 1:
								case 2:
									PortDistributor port0 = epg.getFirstNode(targetDir);
									tline = port0.pointOf(port0.getMidpoint(), 0);
									break;
								case 3:
									PortDistributor port1 = epg.getNodeAt(targetDir);
									tline = port1.pointOf(port1.getMidpoint(), 0);
									break;
							}
							graph.setTargetPointAbs(edge, tline);
						}
						if (!existed)
							graph.removeEdge(edge);
					}
					selfloops.collectSelfloopsFrom(graph, n, epg.getEdges(), getSourceDir, getTargetDir, segments);
					// mark the space occupied by the routed edges
					for (ListCell d = epg.getEdges(); d != null; d = d.next()) {
						Edge edge = (Edge)d.getElement();
						EdgePath path = graph.getEdgePath(edge);
						Point last_p = graph.getSourcePointAbs(edge);
						for (int k = 0; k < path.getPointCount(); k++) {
							Point next_p = path.getPoint(k);
							drawSegment(segments, last_p, next_p);
							last_p = next_p;
						}
						drawSegment(segments, last_p, graph.getTargetPointAbs(edge));
					}
					// Restores the location saved before routing, so the node does not move.
					nl.setLocation(reference_x,reference_y);
				}
			}
		} finally {
			graph.removeDataProvider(SelfloopLayouter.MIN_EDGE_DISTANCE_KEY);
			graph.removeDataProvider(SelfloopLayouter.MIN_LAST_SEGMENT_LENGTH_KEY);
			graph.removeDataProvider(SelfloopLayouter.MIN_NODE_DISTANCE_KEY);
			graph.removeDataProvider(SelfloopLayouter.MIN_FIRST_SEGMENT_LENGTH_KEY);
		}
	}

	/**
		Orders edges by the sides their source and target ports lie on.
	*/
	static final class EdgeOrderComparator implements Comparator {
		LayoutGraph graph;
		LayoutDataProvider ld;
		/**
		 * Indexed by dir, so only dir 2 gets the higher weight.
		 */
		static final int[] sideWeights = { 0, 0, 1, 0 };

		EdgeOrderComparator(LayoutGraph graph, LayoutDataProvider ld) {
			this.graph = graph;
			this.ld = ld;
		}

		public int compare(Object o1, Object o2) {
			LayerPosition sa = EdgeRouter.getSourceDirection(graph, ld, (Edge)o1);
			LayerPosition sb = EdgeRouter.getSourceDirection(graph, ld, (Edge)o2);
			LayerPosition ta = EdgeRouter.getTargetDirection(graph, ld, (Edge)o1);
			LayerPosition tb = EdgeRouter.getTargetDirection(graph, ld, (Edge)o2);
			int sda = Orientation.rotate(sa.getDirection(), 2);
			int sdb = Orientation.rotate(sb.getDirection(), 2);
			int tda = Orientation.rotate(ta.getDirection(), 0);
			int tdb = Orientation.rotate(tb.getDirection(), 0);
			int dira = 4 + tda - sda & 3;
			int dirb = 4 + tdb - sdb & 3;
			// Two dir-2 edges sort by descending min(sourceDir, targetDir). Example: minima 3 and
			// 1 give -3 + 1 = -2, so the first edge sorts first.
			if (dira == 2 && dirb == 2) {
				int a = Math.min(sda, tda);
				int b = Math.min(sdb, tdb);
				return -a + b;
			} else {
				int eclass1 = sideWeights[dira];
				int eclass2 = sideWeights[dirb];
				if (eclass1 == eclass2) {
					// Edges of the same weight sort by ascending source direction.
					return sda - sdb;
				} else {
					return eclass1 - eclass2;
				}
			}
		}
	}

	private static final void drawSegment(Segment2[] occupied, Point last_p, Point next_p) {
		double minx = Math.min(last_p.x,next_p.x);
		double maxx = Math.max(last_p.x,next_p.x);
		double miny = Math.min(last_p.y,next_p.y);
		double maxy = Math.max(last_p.y,next_p.y);
		// A leg wider than it is tall marks sides 0 and 2 at its top and bottom y. Otherwise, ties
		// included, it marks sides 3 and 1 at its left and right x.
		if ((maxx - minx) > (maxy - miny)) {
			if (occupied[0] != null)
				occupied[0].horizontal(minx, maxx, miny);
			if (occupied[2] != null)
				occupied[2].vertical(minx, maxx, maxy);
		} else {
			if (occupied[3] != null)
				occupied[3].horizontal(miny, maxy, minx);
			if (occupied[1] != null)
				occupied[1].vertical(miny, maxy, maxx);
		}
	}

	/**
		After layout, edges must be moved to node's new absolute coordinates.
	*/
	public void offsetBends(LayoutGraph graph, EntrySet cr, LayoutDataProvider ld) {
		// Not idempotent: each call adds the offset again. Only bend points are moved; source and
		// target points are left as they are.
		for (ListCell c = nodes.firstCell(); c != null; c = c.next()) {
			Edge edge = (Edge)c.getElement();
			// Edges detached from the graph are skipped.
			if(!graph.containsEdge(edge))
				continue;
			EdgePath path = graph.getEdgePath(edge);
			// absolute coordinates of node has to be added to each coordinate
			NodeLayout nl = graph.getNodeLayout(edge.getSource());
			double reference_x = nl.getX();
			double reference_y = nl.getY();
			for (int i = 0; i < path.getPointCount(); i++){
				Point p = path.getPoint(i);
				path.setPoint(i, p.x + reference_x, p.y + reference_y);
			}
		}
	}

	/**
		Gets local source side constraint.
	*/
	static final LayerPosition getSourceDirection(LayoutGraph graph, LayoutDataProvider ld, Edge edge) {
		LayerPosition wSource = ld.getNodeData(edge).getSourcePort();
		// With no usable source side, one is derived from the target side. If neither is set, the
		// value 1 is used, the same value a right-side target maps to.
		if (wSource == null || wSource.isUnresolved()) { // no direction for source
			LayerPosition wTarget = ld.getNodeData(edge).getTargetPort();
			if (wTarget == null || wTarget.isUnresolved()) { // no direction for target
				return LayerPosition.of((byte) 1);
			} else { // there is a direction for target
				if (wTarget.isTopSide()) {
					return LayerPosition.of((byte) 8);
				} else if (wTarget.isRightSide()) {
					return LayerPosition.of((byte) 1);
				} else if (wTarget.isBottomSide()) {
					return LayerPosition.of((byte) 4);
				} else if (wTarget.isLeftSide()) {
					return LayerPosition.of((byte) 2);
				} else {
					// The target has no recognized side; the source value, null or unresolved
					// here, is returned unchanged.
					return wSource;
				}
			}
		} else { // direction for source
			return wSource;
		}
	}

	/**
		Gets local target side constraint.
	*/
	static final LayerPosition getTargetDirection(LayoutGraph graph, LayoutDataProvider ld, Edge edge) {
		LayerPosition wTarget = ld.getNodeData(edge).getTargetPort();
		// Mirror of getSourceDirection, but the default when neither side is set is 8, the value
		// used for a top side.
		if (wTarget == null || wTarget.isUnresolved()) { // no direction for target
			LayerPosition wSource = ld.getNodeData(edge).getSourcePort();
			if (wSource == null || wSource.isUnresolved()) { // no direction for source
				return LayerPosition.of((byte) 8);
			} else { // there is a direction for source
				if (wSource.isTopSide()) {
					return LayerPosition.of((byte) 8);
				} else if (wSource.isRightSide()) {
					return LayerPosition.of((byte) 1);
				} else if (wSource.isBottomSide()) {
					return LayerPosition.of((byte) 4);
				} else if (wSource.isLeftSide()) {
					return LayerPosition.of((byte) 2);
				} else {
					return wTarget;
				}
			}
		} else { // direction for target
			return wTarget;
		}
	}

	/**
		Sets the default margin used when a node has no spacing settings.
		
		@param height the height.
	*/
	public void setDefaultHeight(double height) {
		defaultHeight = height;
	}

	/**
		Returns the default margin used when a node has no spacing settings.
		
		@return the height.
	*/
	public double getDefaultHeight() {
		return defaultHeight;
	}

	/**
		Sets the default spacing used when a node has no spacing settings.
		
		@param width the width.
	*/
	public void setDefaultWidth(double width) {
		defaultWidth = width;
	}
}
