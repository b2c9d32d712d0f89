package app.geometry;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import geom.AngleMath;
import geom.LineVector;
import app.labellayout.LayoutGraph;
import app.layout.split.EdgeDirection;
import app.layout.split.SplitContext;
import app.layout.orthogonal.split.SplitStage;
import app.util.MapBase;
import layout.orthogonal.route.RoutePlanner;

/**
 * A <code>SplitLayouter</code> that computes the edge sequences around the
 * nodes, assigns slots to the edges with a <code>CostRouter</code> and
 * chooses the slot orientation that fits the edge angles best.
 */
public class CircularLayouter implements SplitStage {
	/** flag handed to the cost router */
	private static boolean useFlag = false;

	/** label's base radii */
	private int baseLength = 5;
	/** label's offset radii */
	private int offsetLength = 2;
	/** used for resulting flow cost */
	private int totalCost = 0;
	/** min. space between label and edge */
	private int spacing = 10;
	protected Graph graph;
	/** preconfigured edge filter */
	protected DataMap2 shaper;
	protected SplitContext context;

	/**
	 * Constructor.
	 */
	public CircularLayouter() {
		super();

		// by default, no edge is filtered, since we assume, that all
		// nodes only have edges to be processed
		shaper = new MapBase() {
			public boolean getBoolean(Object key) {
				return false;
			}
		};
	}

	public void initialize(SplitContext context) {
		this.context = context;
		this.graph = context.getGraph();
	}

	/**
	 * Provide a filter flagging which edges are skipped by this
	 * layouter.
	 */
	public void setFilter(DataMap filter) {
		shaper = filter;
	}

	public void setEdgeMap(DataMap filter) { setFilter(filter); }

	/**
	 * Allows to set the min. space betweein consecutive edge labels.
	 */
	public void setSpacing(int sp) {
		this.spacing = sp;
	}

	public void setDistance(int sp) { setSpacing(sp); }

	public int getSpacing() {
		return spacing;
	}

	/**
	 * Define that portion of the label length that should be considered as
	 * base length.
	 */
	public void setBaseLength(int b) {
		baseLength = b;
	}

	public int getBaseLength() {
		return baseLength;
	}

	/**
	 * Define that portion of the label length that should be considered as
	 * offset length.
	 */
	public void setOffsetLength(int b) {
		offsetLength = b;
	}

	public void setMargin(int b) { setOffsetLength(b); }

	public int getOffsetLength() {
		return offsetLength;
	}

	public int getTotalCost() {
		return totalCost;
	}

	public void applyLayout() {
		LayoutGraph mother = (LayoutGraph) graph;
		AttributeAccessor items = graph.getAccessor();
		DataMap orientation = graph.createDataMap(); // double values

		computeEdgePaths(mother, orientation, shaper, items);

		DataMap flow_capacities = graph.createDataMap();
		fillEdgeWeights(flow_capacities);

		// Every entry gets the same length, twice base plus offset; with the defaults 5 and 2 that
		// is 14.
		int usedLength = 2 * (baseLength + offsetLength);
		DataMap lengths = mother.createDataMap();
		for (EdgeCursor nc = mother.edgeCursor(); nc.valid(); nc.next())
			lengths.put(nc.currentNode(), usedLength);

		RoutePlanner router = new RoutePlanner();
		router.setContext(context);
		router.setAccessor(items);
		router.setWeights(flow_capacities);
		router.setLengths(lengths);
		router.setUseFlag(useFlag);

		DataMap slot_flags = graph.createDataMap();
		router.setOrientations(slot_flags);
		// route() fills slot_flags, and optimizeOrientation reads them, so routing has to happen
		// first.
		router.route();

		// compute the rotation to adjust the slot positions to the 
		// mapping returned by the flow router so that the sum of the
		// directed angles is minimal
		optimizeOrientation(slot_flags, orientation);

		// The temporary maps are released only after commit. Each map is removed from the graph
		// that created it, and the cost is read from the router only after routing.
		context.commit();
		graph.removeDataMap(slot_flags);
		graph.removeDataMap(orientation);
		graph.removeAccessor(items);
		graph.removeDataMap(flow_capacities);
		totalCost = router.getCost();
		mother.removeDataMap(lengths);
	}

	/**
	 * Marks the partner of every edge at a split node whose target is neither placed nor split.
	 * Partners that are never marked get no entry in flow_capacities.
	 */
	private void fillEdgeWeights(DataMap flow_capacities) {
		// mark the partners of all edges at split nodes whose
		// other end is not fixed
		for (Segment s = graph.nodeSegment(); s.valid(); s.next()) {
			Node sp = s.getHead();
			if (context.isSplitNode(sp)) {
				for (EdgeCursor ncc = sp.edges(); ncc.valid();
					ncc.next()) {
					Edge mscE = ncc.currentNode();
					if (!isFixed(mscE.getTarget()))
						flow_capacities.put(context.getPartner(mscE), true);
				}
			}
		}
	}

	/**
	 * Optimizes the orientation of the slot assignment given in the slots
	 * DataMap with regard to the directed angles assigned to the considered
	 * edges. We try to find an orientation of the slots, which minimizes the
	 * sum of absolute directed angle deltas between all considered edges and
	 * the slots assigned to them by adjusting the orientation in 4 by 90 Deg.
	 * steps.
	 *
	 * @param slots slots DataMap returned by flow router
	 * @param edgeAngles directed angles of edges
	 */
	private void optimizeOrientation(DataMap slots, DataMap edgeAngles) {
		// Starts at Double.MAX_VALUE, so the first orientation with a smaller sum replaces it.
		EdgeDirection lowerCost = null;
		double currentA, nextA = Double.MAX_VALUE;
		// just any edge to get an orientation
		Edge interestingEdge = graph.edgeCursor().currentNode();

		// check the cost for all 4 different possible orientations and
		// choose the best one
		for (int i = 0; i < 4; i++) {
			// Each candidate is applied through the same edge before it is measured. That is why
			// the winner is applied again after the loop, which otherwise leaves index 3 set.
			EdgeDirection shape = EdgeDirection.fromIndex(i);
			context.setEdgeDirection(slots, interestingEdge, shape);

			currentA = 0.0;
			for (EdgeCursor nc = graph.edgeCursor(); nc.valid(); nc.next()) {
				Edge sp = nc.currentNode();
				// An edge counts only if neither the edge nor its partner is fixed by the filter.
				if (shaper.isFixed(sp) ||
					shaper.isFixed(context.getPartner(sp)))
					continue;

				// The port angle is scaled by pi/2, so a value of 2 becomes pi radians.
				double slot = context.getQuarterTurns(sp) *
					3.141592653589793 / 2.0;
				// NaN angles add nothing. Deltas above pi are folded to 2*pi minus the delta, so
				// 3*pi/2 counts as pi/2.
				double current = edgeAngles.getDouble(sp);

				// angle between slot and edge
				if (!Double.isNaN(current)) {
					// add delta of current angle
					double deltaAngle = AngleMath.sumAngles(slot, -current);

					// use as short as possible delta angle
					if (deltaAngle > Math.PI)
						deltaAngle = 2 * Math.PI - deltaAngle;
					currentA += deltaAngle;
				}
			}

			// The strict comparison keeps the lower index on equal sums.
			if (currentA < nextA) {
				nextA = currentA;
				lowerCost = shape;
			}
		}

		// Re-applies the winning orientation, since the loop left the last candidate set.
		context.setEdgeDirection(slots, interestingEdge, lowerCost);
		context.flush();
	}

	/**
	 * @return whether the node is placed or a split node
	 */
	private boolean isFixed(Node n) {
		return context.isPlacedNode(n) || context.isSplitNode(n);
	}

	/**
	 * Computes the angles of the edges, stores them in the paths DataMap
	 * and stores the edge sequences around each node in the accessor.
	 */
	private void computeEdgePaths(LayoutGraph mother, DataMap paths,
		DataMap2 filter, AttributeAccessor items) {
		// angles of edges
		double[] eAngles = new double[mother.edgeCount()];

		// predefined line vector of length 1, pointing north (y grows downwards), where the slots
		// count their clockwise quarter turns from
		LineVector index = new LineVector(0, -1);
		// eAngles is indexed by edge index. Filtered edges keep 0.0 there and get no entry in
		// paths.
		EdgeCursor nc = mother.edgeCursor();

		// fill array of edge angles
		while (nc.valid()) {
			Edge sp = nc.currentNode();
			if (!filter.isFixed(sp)) {
				LineVector sublineal =
					new LineVector(mother.getEdgeX(sp), mother.getEdgeY(sp));
				double angle = LineVector.angleBetween(index, sublineal);
				eAngles[sp.getIndex()] = angle;
				paths.put(sp, angle);
			}

			nc.next();
		}

		// compute edge paths
		for (Segment s = mother.nodeSegment(); s.valid(); s.next()) {
			Node sp = s.getHead();

			// Only unfiltered edges are counted. Nodes with fewer than two still get an empty
			// sequence list below.
			int count = 0; // count of considered edges
			for (EdgeCursor sc = sp.edges(); sc.valid(); sc.next()) {
				if (!filter.isFixed(sc.currentNode()))
					count++;
			}

			// node list of paths in the current node
			DoublyLinkedList nl = new DoublyLinkedList();

			// the node has to have at least 2 edges to create a path
			if (count >= 2) {
				// The skip loop ends because count >= 2 guarantees an unfiltered edge.
				nc = sp.edges();

				// get the first non filtered edge at the current node
				while (filter.isFixed(nc.currentNode()))
					nc.next();

				EdgeSequence current = new EdgeSequence();
				current.add(nc.currentNode());

				Edge[] prev = new Edge[2];
				prev[0] = nc.currentNode();
				nc.next();

				// The loop runs degree times with advanceWrap, so the last step comes back around
				// to the first edge and closes the ring of sectors.
				for (int j = 0; j < sp.degree(); j++) {
					prev[1] = nc.currentNode();
					current.add(prev[1]);

					// A filtered edge is stored inside the open sequence but does not close it.
					// prev[0] stays put, so the next sector is measured from the last unfiltered
					// edge.
					if (filter.isFixed(prev[1])) {
						nc.advanceWrap();
						continue;
					}

					// add information of the size of the sector to the next edge
					double angleA =
						AngleMath.sumAngles(
							eAngles[prev[1].getIndex()],
							-eAngles[prev[0].getIndex()]);

					int side;
					// treat undefined angle deltas in a special manner
					if (angleA == 0.0) {
						// check fur undefined nearest slot by edge position
						LineVector source = new LineVector(
							mother.getNodeCenter(prev[0].opposite(sp)));
						LineVector target = new LineVector(
							mother.getNodeCenter(prev[1].opposite(sp)));

						boolean left = LineVector.isBefore(source, target);
						side = (left) ? -1 : 3;
					} else {
						// Rounds the sector to quarter turns minus one. For example, pi/2 gives
						// floor(1.5)-1 = 0, pi gives 1, and 3*pi/2 gives 2.
						side =
							(int) Math.floor(
								2 * angleA / 3.141592653589793 + 0.5) -
								1;
					}

					current.add(side);

					// Only split nodes use side-dependent gaps. With the defaults 5 and 2, side 0
					// gets 2*(5-2) = 6, and side 2 gets max(0, -6) = 0. Every other case uses
					// spacing.
					if (context.isSplitNode(sp)) {
						switch (side) {
							case 0 :
								// top
								current.add(
									new Integer(
										Math.max(
											0,
											2 * (baseLength - offsetLength))));
								break;
							case 2 :
								// bottom
								current.add(
									new Integer(
										Math.max(
											0,
											2 * (offsetLength - baseLength))));
								break;
							default :
								current.add(new Integer(spacing));
						}
					} else
						current.add(new Integer(spacing));

					// A sequence holds its start edge, any skipped filtered edges, its end edge,
					// the side and the gap, in that order.
					nl.add(current);

					// The next sequence starts with this end edge, so neighbouring sequences share
					// one edge.
					current = new EdgeSequence();
					current.add(prev[1]);
					prev[0] = prev[1];
					nc.advanceWrap();
				}
			}

			items.setSequences(sp, nl);
		}
	}
}
