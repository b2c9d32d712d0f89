package layout.orthogonal.route;

import java.util.ArrayList;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.labellayout.LayoutGraph;
import app.geometry.MinCostFlowRouter;
import app.geometry.RouteCostCalculator;
import bcc.EdgeOrientation;
import flow.mincost.RingNodeSplitter;
import app.layout.split.EdgeDirection;
import app.layout.split.SplitContext;
import app.layout.orthogonal.split.SplitStage;
import app.routing2.EdgeRef;
import app.routing2.FaceCursor;
import app.routing2.NodeRef;

public class EdgeShapeAssigner implements SplitStage {
	public static final int BASE_COST = 1;
	public static final int HIGH_COST = 700;
	public static final int MEDIUM_COST = 500;
	public static final int SMALL_COST = 5;

	public static final int SECONDARY_COST = 500;
	public static final int LARGE_COST = 5000;
	public static final int NO_COST = 0;
	public static final int UNIT_COST = 1;

	protected LayoutGraph graph;
	protected SplitContext shapeLayout;
	protected DataMap2 bendTest;
	protected boolean keepOrder;

	private EdgeOrientation nodeKinds;

	private DataMap upperNodes;
	private DataMap lowerNodes;
	private DataMap sideNodes;
	private AttributeAccessor orientation;
	private RingNodeSplitter ring;
	// the preset shapes of the ring edges and of the directed edges at the rings
	private java.util.HashMap ringShapes = new java.util.HashMap();

	private EdgeDirection shapeMode = EdgeDirection.DEFAULT;
	private int bendCount = 0;

	DataMap tempNodes = null;

	protected RouteCostCalculator costModel;

	public EdgeShapeAssigner() {
		costModel = new MinCostFlowRouter();
	}

	public void setShapeMode(EdgeDirection shapeMode) {
		this.shapeMode = shapeMode;
	}

	public void setShapeLayout(SplitContext shapeLayout) {
		this.shapeLayout = shapeLayout;
		this.graph = (LayoutGraph) shapeLayout.getGraph();
		if (ring != null && ring.getLayouter() == shapeLayout.getEdgeRef())
			takeSplitMaps();
	}

	/**
	 * The ring splitter whose split graph the shape is assigned to; the maps given here belong to
	 * the graph it splits.
	 */
	public void setSplitStep(RingNodeSplitter ring) {
		this.ring = ring;
	}

	/*
	 * The maps of the split graph: the edges and the copied nodes take the values of theirs in the
	 * graph, the edges and nodes of the rings keep the defaults (no kind, no mark).
	 */
	private void takeSplitMaps() {
		EdgeOrientation kinds = new EdgeOrientation(graph);
		DataMap upper = graph.createEdgeMap(), lower = graph.createEdgeMap();
		DataMap side = graph.createEdgeMap(), test = graph.createEdgeMap();
		AttributeAccessor turns = graph.createNodeMap();
		for (EdgeCursor ec = ring.getGraph().edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge(), m = (Edge) ring.getMirror(e);
			kinds.setKind(m, nodeKinds.getKind(e));
			upper.set(m, upperNodes.get(e));
			lower.set(m, lowerNodes.get(e));
			side.set(m, sideNodes.get(e));
			test.set(m, bendTest.get(e));
		}
		for (Segment ns = ring.getGraph().nodes(); ns.ok(); ns.next()) {
			Node n = ns.node(), copy = (Node) ring.getMirror(n);
			if (copy != null) {
				Edge in = nodeKinds.getFirstIncoming(n), out = nodeKinds.getFirstOutgoing(n);
				kinds.setFirstIncoming(copy, in == null ? null : (Edge) ring.getMirror(in));
				kinds.setFirstOutgoing(copy, out == null ? null : (Edge) ring.getMirror(out));
				turns.set(copy, orientation.get(n));
			}
		}
		for (Segment ns = ring.getGraph().nodes(); ns.ok(); ns.next()) {
			if (ring.split(ns.node()))
				shapeRing(ns.node());
		}
		nodeKinds = kinds;
		upperNodes = upper;
		lowerNodes = lower;
		sideNodes = side;
		bendTest = test;
		orientation = turns;
	}

	/*
	 * The ring of a split node n with directed edges takes the shape of n's box: its small nodes go
	 * round it clockwise from the first out-edge, those of the out-edges on the top side, those of
	 * the in-edges on the bottom side, the others on the right side between them and on the left
	 * side after the in-edges, or on the side of the directed edges they lie between. The ring edges run along the sides and turn at the corners, the
	 * directed edges leave their small nodes by their side. Where the edges do not come in that
	 * order, the ring is left to the flow.
	 */
	private void shapeRing(Node n) {
		Edge first = nodeKinds.getFirstOutgoing(n) != null ? nodeKinds.getFirstOutgoing(n) : nodeKinds.getFirstIncoming(n);
		if (first == null)
			return;
		EdgeCursor nc = n.edgesAt(first);
		int count = nc.size(), total = 0;
		Edge[] edges = new Edge[count];
		int[] sides = new int[count];
		for (int i = 0; i < count; i++, nc.advanceWrap())
			edges[i] = nc.currentNode();
		for (int i = 0; i < count; i++) {
			int kind = nodeKinds.getKind(edges[i]), last = i == 0 ? (kind == 1 ? 0 : 2) : sides[i - 1], j = i;
			// an edge without a direction between two directed edges of one side stays on that side
			while (kind == 0 && ++j < count && nodeKinds.getKind(edges[j]) == 0)
				;
			boolean between = kind == 0 && j < count && last == (nodeKinds.getKind(edges[j]) == 1 ? 0 : 2);
			sides[i] = kind == 1 ? 0 : kind == 2 ? 2 : between ? last : last < 2 ? 1 : 3;
			if (sides[i] < last)
				return;
		}
		for (int i = 0; i < count; i++) {
			Edge m = (Edge) ring.getMirror(edges[i]);
			Edge next = m.getNextOut() != null ? m.getNextOut() : m.getSource().firstOutEdge();
			int d = (sides[(i + 1) % count] - sides[i] + 4) % 4;
			total += d;
			d += i == count - 1 && total == 0 ? 4 : 0;
			StringBuilder shape = new StringBuilder();
			for (int j = 0; j <= d; j++)
				shape.append("^>_<".charAt((sides[i] + j + 1) % 4));
			ringShapes.put(next, shape.toString());
			if (nodeKinds.getKind(edges[i]) != 0)
				ringShapes.put(m, "^>_<".substring(sides[i], sides[i] + 1));
		}
	}

	public void initialize(SplitContext shapeLayout) { setShapeLayout(shapeLayout); }

	public void setNodeKinds(EdgeOrientation nodeKinds) {
		this.nodeKinds = nodeKinds;
	}

	public void setUpperNodes(DataMap upperNodes) {
		this.upperNodes = upperNodes;
	}

	public void setBends(DataMap upperNodes) { setUpperNodes(upperNodes); }

	public void setOrientation(AttributeAccessor orientation) {
		this.orientation = orientation;
	}

	public int getBendCount() {
		return bendCount;
	}

	public void setBendTest(DataMap2 bendTest) {
		this.bendTest = bendTest;
	}

	public void setLowerNodes(DataMap lowerNodes) {
		this.lowerNodes = lowerNodes;
	}

	public void setSideNodes(DataMap sideNodes) {
		this.sideNodes = sideNodes;
	}

	public void setKeepOrder(boolean keepOrder) {
		this.keepOrder = keepOrder;
	}

	public RouteCostCalculator getCostModel() {
		return costModel;
	}

	public void setCostModel(RouteCostCalculator costModel) {
		this.costModel = costModel;
	}

	public void applyLayout() { assignShapes(); }

	public void assignShapes() {
		DataMap eMap = graph.createDataMap();
		DataMap cMap = graph.createDataMap();
		EdgeRef dep = (EdgeRef) shapeLayout.getEdgeRef();

		EdgeFlagPropagator prop = new EdgeFlagPropagator(dep,
				this.upperNodes, this.lowerNodes, eMap, cMap);

		// The listener must be attached before any shape is set so that changes are mirrored into
		// eMap and cMap. It is removed after commit, or when the assignment fails.
		dep.setListener(prop);
		AttributeAccessor acc = null;
		DataMap tMap = null;
		try {

		assignShapeStrings(eMap);

		assignNodeCosts(cMap);

		PortEdgeRouter router = new PortEdgeRouter();
		router.setContext(shapeLayout);
		router.setPortInfo(nodeKinds);

		acc = graph.createAccessor();
		router.routeEdges(acc);

		RoutePlanner planner = new RoutePlanner();
		planner.setContext(shapeLayout);
		planner.setTargetMap(cMap);
		planner.setAccessor(acc);
		planner.setSourceMap(eMap);
		planner.setKeepOrder(this.keepOrder);
		planner.setCostModel(this.costModel);

		tMap = graph.createDataMap();
		planner.setTailMap(tMap);

		// the embedder takes the face of its source's first out-edge as the outer face; where that
		// face has only directed edges and no node without directed in-edges has a side to spare on
		// it (a node of four edges between two directed out-edges), the side of the node that faces
		// up lies outside and holds a directed edge, which starts upwards: the faces that have room
		// are tried first, the embedder's face last
		NodeRef outer = dep.getOuterFace();
		ArrayList faces = new ArrayList();
		for (FaceCursor fc = dep.getFaces(); outer != null && !hasRoom(dep, outer) && fc.ok(); fc.next())
			if (hasRoom(dep, fc.getFace())) faces.add(fc.getFace());
		faces.add(outer);
		for (int i = 0; ; i++) {
			if (outer != null) dep.setOuterFace((NodeRef) faces.get(i));
			try {
				planner.assign();
				break;
			} catch (RuntimeException ex) {
				if (i == faces.size() - 1) throw ex;
			}
		}

		Edge de = graph.getDefaultEdge();
		EdgeCursor nc = graph.getEdgeCursor();
		while (nc.valid()) {
			Edge e = nc.currentNode();
			String eShape = shapeLayout.getShape(e);
			// The first shapeable edge with the straight-up shape "^" becomes the reference edge.
			// If there is none, the graph's default edge is used.
			if (this.isShapeable(e) && eShape != null && eShape.equals("^")) {
				de = e;
				break;
			}

			nc.next();
		}

		// the planner writes all shapes in one frame: the default edge keeps the side its shape
		// starts with there (given the north, it turned the whole drawing)
		EdgeDirection dir = shapeMode;
		String deShape = de != null ? shapeLayout.getShape(de) : null;
		for (int i = deShape == null || deShape.isEmpty() ? 0 : "^>_<".indexOf(deShape.charAt(0)); i > 0; i--)
			dir = dir.next();
		shapeLayout.assignEdges(tMap, de, dir);

		shapeLayout.finish();

		// This is read after finish() so that it reflects the completed assignment.
		bendCount = planner.getStepCount();

		shapeLayout.commit();
		} finally {
		dep.removeListener(prop);

		if (tMap != null)
			graph.disposeMap(tMap);
		graph.disposeMap(cMap);
		graph.disposeMap(eMap);

		if (acc != null)
			graph.disposeAccessor(acc);
		}
	}

	/*
	 * True where the face has an undirected edge, or a node without directed in-edges whose angle
	 * on it lies beside an undirected edge or whose edges leave a side free.
	 */
	private boolean hasRoom(EdgeRef dep, NodeRef face) {
		ArrayList edges = new ArrayList();
		for (EdgeCursor ec = face.edges(); ec.ok(); ec.next())
			edges.add(ec.edge());
		for (int i = 0; i < edges.size(); i++) {
			Edge in = dep.getReverse((Edge) edges.get(i)), out = (Edge) edges.get((i + 1) % edges.size());
			boolean source = true;
			for (EdgeCursor ec = out.getSource().outEdges(); ec.ok(); ec.next())
				source &= nodeKinds.getKind(ec.edge()) != EdgeOrientation.KIND_BACKWARD;
			if (nodeKinds.getKind(out) == EdgeOrientation.KIND_NONE || source
					&& (in == null || nodeKinds.getKind(in) == EdgeOrientation.KIND_NONE || out.getSource().outDegree() < 4))
				return true;
		}
		return false;
	}

	/*
	 * returns true if the edge <em>e</em> is relevant in finding the shape
	 * string. This means that e is not marked in the lower nodes, and that e
	 * has a non-zero attachment kind.
	 */
	private boolean isShapeable(Edge e) {
		return !this.lowerNodes.isMarked(e) && this.nodeKinds.attachTo(e) != 0;
	}

	private boolean isVerticalNode(Edge e) {
		return this.nodeKinds.attachTo(e) == 1;
	}

	private boolean isHorizontalNode(Edge e) {
		return this.nodeKinds.attachTo(e) == 2;
	}

	private boolean isSegmentNode(Edge e) {
		return this.nodeKinds.attachTo(e) == 1
				|| this.nodeKinds.attachTo(e) == 2;
	}

	private boolean isUpperNode(Edge e) {
		Edge re = shapeLayout.getReverse(e);
		return (upperNodes.isMarked(e) || upperNodes.isMarked(re));
	}

	private boolean isSideNode(Edge e) {
		Edge re = shapeLayout.getReverse(e);
		return (sideNodes.isMarked(e) || sideNodes.isMarked(re));
	}

	/**
	 * Priority runs upper (700), then segment (500), then bend-tested (5), then base (1). Upper
	 * and bend-test marks count if they are on either the edge or its reverse.
	 */
	private void assignNodeCosts(DataMap cMap) {
		EdgeCursor nc = graph.getEdgeCursor();
		while (nc.valid()) {
			Edge e = nc.currentNode();
			if (isUpperNode(e))
				cMap.setValue(e, HIGH_COST);
			else if (isSegmentNode(e))
				cMap.setValue(e, MEDIUM_COST);
			else if (!bendTest.isMarked(e)
					&& !bendTest.isMarked(shapeLayout.getReverse(e)))
				cMap.setValue(e, BASE_COST);
			else
				cMap.setValue(e, SMALL_COST);

			nc.next();
		}
	}

	/*
	 * assigns shape-strings to all branches. Also assigns shape-strings to the
	 * crossings. To do this, convert crossings to two bends, first. Later, add
	 * up consecutive bends.
	 */
	private void assignShapeStrings(DataMap eMap) {
		String[] eShapes = new String[graph.getEdgeCount()];
		String[] eRShapes = new String[graph.getEdgeCount()];

		/* Create the shape strings for the branches. */
		Segment ns = graph.getNodes();
		while (ns.valid()) {
			Node n = ns.getHead();
			if (!shapeLayout.isCrossing(n)) {
				Edge oBranch = nodeKinds.getFirstOutgoing(n);

				if (oBranch != null) { // we have outgoing edges.
					int stIdx = -1;
					ArrayList stSideIdx = new ArrayList();
					int vEnd = 0;
					/*
					 * determine the last vertical edge, the last edge being
					 * upper, and all edges satisfying qualifier sideNode
					 */
					EdgeCursor nc = n.edgesAt(oBranch);
					// vEnd ends up as the position of the last vertical edge and is turned into a
					// count below. stIdx keeps the last upper edge found.
					for (int i = 0; i < nc.size(); ++i) {
						Edge e = nc.currentNode();
						if (isVerticalNode(e)) {
							vEnd = i;
							if (isUpperNode(e))
								stIdx = i;
							if (isSideNode(e))
								stSideIdx.add(new Integer(i));
						}
						nc.advanceWrap();
					}
					/* now we know which edge becomes straight-out. */
					vEnd++;

					// With no upper edge, the median side edge is used, or else the middle
					// position. For example, side positions [1,3,4] pick index (3-1)/2 = 1, so
					// stIdx = 3. With no side edges and vEnd = 5, stIdx = 2.
					if (stIdx < 0) {
						if (stSideIdx.size() > 0)
							stIdx = ((Integer) stSideIdx.get((stSideIdx.size() - 1) / 2))
									.intValue();
						else
							stIdx = vEnd / 2; // define an edge as straight out.
					}

					nc = n.edgesAt(oBranch); // assign shapestrings now.
					for (int i = 0; i < vEnd; ++i) {
						Edge e = nc.currentNode();
						String eShape = null;

						// Edges before the straight one turn "<", and edges after it turn ">".
						// eMap true marks an edge that carries a bend.
						if (i < stIdx) {
							if (!orientation.isReversed(n)) {
								if (this.isVerticalNode(e))
									eShape = "^<^";
								else
									eShape = "^<+";
							} else {
								eShape = "<^";
							}

							eMap.setValue(e, true);
						}

						if (i == stIdx) {
							// On a reversed node with an even count, no edge sits exactly in the
							// middle, so the chosen one also needs a bend.
							if (!orientation.isReversed(n) || vEnd % 2 == 1) {
								if (this.isVerticalNode(e))
									eShape = "^";
								else
									eShape = "^+";
								eMap.setValue(e, false);
							}
							else {
								/* needs a bend. */
								eShape = "<^";
								eMap.setValue(e, true);
							}
						}

						if (i > stIdx) {
							if (!orientation.isReversed(n))
							{
								if (this.isVerticalNode(e))
									eShape = "^>^";
								else
									eShape = "^>+";
							} else {
								eShape = ">^";
							}
							eMap.setValue(e, true);
						}

						eShapes[e.getIndex()] = eShape;
						// The reverse edge receives the mirrored string. Both halves are joined
						// after the crossings are handled.
						eRShapes[shapeLayout.getReverse(e).getIndex()] = SplitContext
								.reverseShape(eShape);
						nc.advanceWrap();
					}
				}// eo outgoing branch assignment.

				Edge iBranch = nodeKinds.getFirstIncoming(n);

				String eShape = null;
				if (iBranch != null) { // we have incoming edges.
					int stIdx = -1;
					ArrayList stSideIdx = new ArrayList();
					int hEnd = 0;
					boolean duplicate = false;

					/*
					 * determine the index of the upper H edge, and the last H
					 * edge.
					 */
					EdgeCursor nc = n.edgesAt(iBranch);
					for (int i = 0; i < nc.size(); ++i) {
						Edge e = nc.currentNode();
						if (isHorizontalNode(e)) {
							hEnd = i;
							// More than one upper incoming edge sets duplicate, and the middle
							// position is then used instead.
							if (isUpperNode(e)) {
								if (stIdx != -1)
									duplicate = true;
								stIdx = i;
							}
							if (isSideNode(e))
								stSideIdx.add(new Integer(i));
						}
						nc.advanceWrap();
					}// loop over incoming edges.
					hEnd++;

					// The side-edge median overrides the middle default. For example, hEnd = 4
					// gives stIdx = 1 unless side edges exist.
					if (stIdx < 0) {
						stIdx = (hEnd - 1) / 2;
						if (stSideIdx.size() > 0) {
							stIdx = ((Integer) stSideIdx.get((stSideIdx.size() - 1) / 2))
									.intValue();
						}
					} else if (duplicate) /* more than one upper edge: use the middle one. */
						stIdx = (hEnd - 1) / 2;

					nc = n.edgesAt(iBranch);
					for (int i = 0; i < hEnd; ++i) {
						Edge e = nc.currentNode();
						eShape = null;

						if (i < stIdx) {
							if (!orientation.isReversed(n)) {
								if (isHorizontalNode(e))
									eShape = "_>_";
								else
									eShape = "_>+";
							} else {
								eShape = ">_";
							}
							eMap.setValue(e, true);
						} else if (i == stIdx) {
							if (!orientation.isReversed(n) || hEnd % 2 == 1) {
								if (isHorizontalNode(e))
									eShape = "_";
								else
									eShape = "_+";
								eMap.setValue(e, false);
							} else {
								eShape = ">_";
								eMap.setValue(e, true);
							}
						} else if (i > stIdx) {
							if (!orientation.isReversed(n)) {
								if (isHorizontalNode(e))
									eShape = "_<_";
								else
									eShape = "_<+";
							} else {
								eShape = "<_";
							}
							eMap.setValue(e, true);
						}
						eShapes[e.getIndex()] = eShape;
						eRShapes[shapeLayout.getReverse(e).getIndex()] = SplitContext
								.reverseShape(eShape);
						nc.advanceWrap();
					}
				} // end of looping over incoming edges.
			} // end of crossing test.
			ns.next();
		}

		for (java.util.Iterator it = ringShapes.keySet().iterator(); it.hasNext();) {
			Edge e = (Edge) it.next();
			eShapes[e.getIndex()] = (String) ringShapes.get(e);
			eRShapes[shapeLayout.getReverse(e).getIndex()] = SplitContext.reverseShape(eShapes[e.getIndex()]);
		}

		/*
		 * assign shape-strings to the crossings.
		 */
		ns = graph.getNodes();
		while (ns.valid()) {
			Node n = ns.getHead();
			Edge oBranch = nodeKinds.getFirstOutgoing(n);

			if (shapeLayout.isCrossing(n) && oBranch != null) {
				EdgeCursor nc = n.edgesAt(oBranch);

				// A crossing is required to have exactly four edges around it. Anything else
				// aborts the layout.
				if (nc.size() != 4)
					throw new RuntimeException("Node " + n
							+ " is not a crossing!!");

				Edge c1 = nc.currentNode();
				eMap.setValue(c1, false);
				nc.advanceWrap();
				Edge c2 = nc.currentNode();
				eMap.setValue(c2, false);
				nc.advanceWrap();
				Edge c3 = nc.currentNode();
				eMap.setValue(c3, false);
				nc.advanceWrap();
				Edge c4 = nc.currentNode();
				eMap.setValue(c4, false);

				// c1 and c3 lie opposite each other, as do c2 and c4. Which pair is vertical
				// decides the strings used.
				if (isVerticalNode(c2)) { /* vertical line */
					if (isUpperNode(c2)) {
						eShapes[c1.getIndex()] = "<^";
						eShapes[c2.getIndex()] = "^";
						eShapes[c3.getIndex()] = ">_";
						eShapes[c4.getIndex()] = "_";
					} else {
						eShapes[c1.getIndex()] = "^";
						eShapes[c2.getIndex()] = ">^";
						eShapes[c3.getIndex()] = "_";
						eShapes[c4.getIndex()] = "<_";
					}
					eRShapes[shapeLayout.getReverse(c1).getIndex()] = SplitContext
							.reverseShape(eShapes[c1.getIndex()]);
					eRShapes[shapeLayout.getReverse(c2).getIndex()] = SplitContext
							.reverseShape(eShapes[c2.getIndex()]);
					eRShapes[shapeLayout.getReverse(c3).getIndex()] = SplitContext
							.reverseShape(eShapes[c3.getIndex()]);
					eRShapes[shapeLayout.getReverse(c4).getIndex()] = SplitContext
							.reverseShape(eShapes[c4.getIndex()]);

				} else { /* horizontal line */
					// In this case only c1 and c3 get strings here.
					eShapes[c1.getIndex()] = "^";
					eShapes[c3.getIndex()] = "_";

					eRShapes[shapeLayout.getReverse(c1).getIndex()] = SplitContext
							.reverseShape(eShapes[c1.getIndex()]);
					eRShapes[shapeLayout.getReverse(c3).getIndex()] = SplitContext
							.reverseShape(eShapes[c3.getIndex()]);
				}
			}

			ns.next();
		}

		/* combine each edge's shape with the shape derived from its reverse edge. */
		EdgeCursor ec = graph.getEdgeCursor();
		while (ec.valid()) {
			Edge e = ec.currentNode();
			int idx = e.getIndex();

			// An edge whose shape was set from both ends gets its own string followed by the one
			// derived from its reverse.
			if (eShapes[idx] != null && eRShapes[idx] != null)
				shapeLayout.setShape(e, eShapes[idx] + eRShapes[idx]);
			else if (eShapes[idx] != null)
				shapeLayout.setShape(e, eShapes[idx]);
			else if (eRShapes[idx] != null)
				shapeLayout.setShape(e, eRShapes[idx]);
			ec.next();
		}

		ec = graph.getEdgeCursor();
		while (ec.valid()) {
			Edge e = ec.currentNode();

			// Each shaped edge must have a shaped reverse whose reversed string equals its own.
			// Otherwise a RuntimeException is thrown before any collapsing happens.
			if (shapeLayout.getShape(e) != null) {
				if (shapeLayout.getShape(shapeLayout.getReverse(e)) == null)
					throw new RuntimeException("Reverse shape of " + e
							+ " is null !");

				if (!shapeLayout.getShape(e).equals(
						SplitContext.reverseShape(shapeLayout
								.getShape(shapeLayout.getReverse(e)))))
					throw new RuntimeException("Reverse shape of " + e
							+ " shape: " + shapeLayout.getShape(e) + " = "
							+ shapeLayout.getShape(shapeLayout.getReverse(e)));
			}

			ec.next();
		}

		/*
		 * roll-up shape-strings around the braces.
		 */
		ec = graph.getEdgeCursor();
		while (ec.valid()) {
			Edge e = ec.currentNode();
			String eShape = shapeLayout.getShape(e);
			if (eShape != null) {
				// Each changed shape is refreshed in shapeLayout right after it is set.
				eShape = collapseRepeats(eShape);

				shapeLayout.setShape(e, eShape);
				shapeLayout.refresh(e);
			}

			ec.next();
		}

		ns = graph.getNodes();
		while (ns.valid()) {
			Node n = ns.getHead();

			if (shapeLayout.isCrossing(n)) {
				/*
				 * NORMALIZE shape-strings. Some bends need to be collapsed into
				 * one.
				 */
				EdgeCursor nc = n.edges();
				Edge e1 = nc.currentNode();
				String eShape1 = shapeLayout.getShape(e1);
				nc.advanceWrap();
				Edge e2 = nc.currentNode();
				String eShape2 = shapeLayout.getShape(e2);
				nc.advanceWrap();
				Edge e3 = nc.currentNode();
				String eShape3 = shapeLayout.getShape(e3);
				nc.advanceWrap();
				Edge e4 = nc.currentNode();
				String eShape4 = shapeLayout.getShape(e4);

				// All four edges around the crossing must start with the same kind of turn. Only
				// then is the leading character dropped from each, and the edges are no longer
				// flagged as bent in eMap.
				if (matchesShapes(1, eShape1, eShape2, eShape3, eShape4)
						|| matchesShapes(0, eShape1, eShape2, eShape3, eShape4)) {
					shapeLayout.setShape(e1, eShape1.substring(1));
					shapeLayout.refresh(e1);
					eMap.setValue(e1, false);

					shapeLayout.setShape(e2, eShape2.substring(1));
					shapeLayout.refresh(e2);
					eMap.setValue(e2, false);

					shapeLayout.setShape(e3, eShape3.substring(1));
					shapeLayout.refresh(e3);
					eMap.setValue(e3, false);

					shapeLayout.setShape(e4, eShape4.substring(1));
					shapeLayout.refresh(e4);
					eMap.setValue(e4, false);

				}
			}
			ns.next();
		}

		// collapse repeated bends next to crossings.
		ec = graph.getEdgeCursor();
		// Which pattern applies depends on which end of the edge is a crossing, since a crossing
		// end has no straight piece of its own.
		while (ec.valid()) {
			Edge e = ec.currentNode();

			String eShape = shapeLayout.getShape(e);
			if (eShape != null) {
				if (shapeLayout.isCrossing(e.getSource())
						&& shapeLayout.isCrossing(e.getTarget())) {
					// Both calls test the original eShape and only replace on an exact match, so
					// at most one of each pair applies.
					replaceShape(e, eShape, "<_<", "<");
					replaceShape(e, eShape, ">_>", ">");
				} else if (shapeLayout.isCrossing(e.getSource())) {
					replaceShape(e, eShape, "<_<_", "<_");
					replaceShape(e, eShape, ">_>_", ">_");
				} else if (shapeLayout.isCrossing(e.getTarget())) {
					replaceShape(e, eShape, "_<_<", "_<");
					replaceShape(e, eShape, "_>_>", "_>");
				} else {
					replaceShape(e, eShape, "_<_<_", "_<_");
					replaceShape(e, eShape, "_>_>_", "_>_");
				}
			}
			ec.next();
		}
	}

	private void printDebugInfo(SplitContext shapeLayout) {
		Segment ns = shapeLayout.getGraph().getNodes();
		while (ns.valid()) {
			Node n = ns.getHead();
			System.out.print("node " + n);
			if (shapeLayout.isCrossing(n))
				System.out.print("\t (is crossing)");
			else if (shapeLayout.isBend(n))
				System.out.print("\t (is bend)");
			System.out.println();
			System.out.println("\t first in edge: "
					+ nodeKinds.getFirstIncoming(n));
			System.out.println("\t first out edge: "
					+ nodeKinds.getFirstOutgoing(n));
			EdgeCursor nc = n.edges();
			while (nc.valid()) {
				Edge e = nc.currentNode();
				System.out.println("\t shape to " + e.getTarget() + " is "
						+ shapeLayout.getShape(e));
				nc.next();
			}
			ns.next();
		}
	}

	protected void replaceShape(Edge e, String eShape0, String pattern,
			String eShape1) {
		if (eShape0.equals(pattern)) {
			shapeLayout.setShape(e, eShape1);
			shapeLayout.refresh(e);
		}

	}

	private boolean matchesShapes(int sBend, String s1, String s2, String s3,
			String s4) {
		return (matchesShape(sBend, s1) && matchesShape(sBend, s2)
				&& matchesShape(sBend, s3) && matchesShape(sBend, s4));
	}

	private boolean matchesShape(int sBend, String s) {
		char e1, e2;

		// A null string or one shorter than two characters never matches, so callers may call
		// substring(1) on any string that passed.
		try {
			e1 = s.charAt(0);
			e2 = s.charAt(1);
		}
		catch (IndexOutOfBoundsException e) {
			return false;
		} catch (NullPointerException ex) {
			return false;
		}

		// The cycle "^>_<" is written twice so that indexOf(e2, i1) can search forward past the
		// end of one lap. A gap of 1 means e2 directly follows e1, and a gap of 3 means it
		// directly precedes it. For example, "<^" gives i1 = 3 and i2 = 4 (gap 1), and ">^" gives
		// i1 = 1 and i2 = 4 (gap 3).
		String list = "^>_<^>_<";
		int i1 = list.indexOf(e1);
		int i2 = list.indexOf(e2, i1);

		if (sBend == 1) {
			return (i2 - i1 == 1);
		} else {
			return (i2 - i1 == 3);
		}
	}

	/**
	 * Collapses runs of the same character into one, except for the braces
	 * ">" and "<", which are always kept.
	 */
	private String collapseRepeats(String eShape) {
		// e0 starts as a space, so the first character is always kept. For example, "^^<<__"
		// becomes "^<<_".
		StringBuffer sb = new StringBuffer();
		char e0 = ' ';

		for (int i = 0; i < eShape.length(); ++i) {
			char e1 = eShape.charAt(i);

			if (e1 != '>' && e1 != '<' && e1 == e0)
				;
			else
				sb.append(e1);

			e0 = e1;
		}

		return sb.toString();
	}

}
