package app.routing;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DataMap;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
import app.dominators.Acyclic;
import app.layout.split.EdgeConstraint;
import app.layout.split.EdgeDirection;
import app.layout.split.SplitContext;
import app.util.Log;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The SegmentMap maintains structure for the segments of a certain type (x or
 * y). It does so using a directed graph between the segments. Arcs between
 * segments are equipped with appropriate minimum distances.
 * <P>
 * Several operations support the construction of the constraint graph.
 */
public class SegmentMap {

	public static final short TYPE_X = 0;

	public static final short TYPE_Y = 1;

	/**
	 * Marks a pair of segments with no known minimum distance. getDistance also returns it when no
	 * edge joins the two nodes.
	 */
	private static final int INFINITY = Integer.MAX_VALUE;

	private int type;

	private SplitContext compactionGraph;

	private Graph graph;

	private DataMap minDistances;

	private DataMap separations;

	private AttributeAccessor nodeSegments;

	private AttributeAccessor maxDistConstraints;

	private AttributeAccessor segmentNodes;

	private ConflictMatrix distanceMatrix;

	private int segmentCount;

	private DoublyLinkedList segments;

	private Segment[] segmentsByIndex;

	/**
	 * False after applyConstraints and true after computeLongestPaths. In matrix mode distances
	 * come from distanceMatrix; otherwise they come from minDistances on the edges, and the
	 * matrix-only methods throw.
	 */
	private boolean matrixMode = false;

	/**
	 * Builds the segments of the given type and applies the constraints of
	 * the split context.
	 * 
	 * @param _type
	 */
	public SegmentMap(int _type, final SplitContext _compactionGraph) {
		type = _type;
		this.compactionGraph = _compactionGraph;
		// buildSegments creates the constraint graph and its maps, so it has to run before build()
		// adds edges to them.
		buildSegments(_type, _compactionGraph);
		build();
	}

	/**
	 * Build the data structure.
	 */
	public void build() {
		applyConstraints(type, compactionGraph);
		initMaxDistGraph(type, compactionGraph);
	}

	/**
	 * Reapplies the constraints.
	 */
	public void reapplyConstraints() {
		applyConstraints(type, compactionGraph);
	}

	/**
	 * Releases the segment map of the split graph and drops the constraint
	 * graph, the distance matrix and the segments.
	 */
	public void clear() {
		compactionGraph.getGraph().disposeNodeMap(segmentNodes);
		graph = null;
		distanceMatrix = null;
		segments = null;
		segmentsByIndex = null;
	}

	/**
	 * Return an iterator over the contained segments.
	 */
	public Iterator segmentIterator() {
		return segments.iterator();
	}

	public Iterator iterator() { return segmentIterator(); }

	public Cursor segmentCursor() {
		return segments.cursor();
	}

	public int getSegmentCount() {
		return segmentCount;
	}

	public int size() { return getSegmentCount(); }

	public Segment segmentOfNode(Node n) {
		return (Segment) segmentNodes.get(n);
	}

	public Segment segmentFor(Node n) { return segmentOfNode(n); }

	public Segment nodeSegment(Node n) { return segmentOfNode(n); }

	public Segment sourceSegment(Edge e) {
		return segmentOfNode(e.getSource());
	}

	/**
	 * The segment that runs along e; both ends of e lie on it.
	 */
	public Segment edgeSegment(Edge e) { return sourceSegment(e); }

	public EdgeCursor edgeIterator() {
		return graph.edges();
	}

	/**
	 * Accesses and maintains the distances between two segments, as represented
	 * by an edge in the arc between them.
	 */
	public double getDistance(Edge e) {
		if (matrixMode) {
			return getDistance(e.getSource(), e.getTarget());
		}
		return minDistances.getDouble(e);
	}

	public double getDistance(Node n1, Node n2) {
		if (matrixMode) {
			return distanceMatrix.getValue(getSegment(n1).getIndex(),
					getSegment(n2).getIndex());
		}
		Edge e = n1.getEdgeTo(n2);
		if (e == null) {
			// Only a direct edge counts here. Segments related only through a longer path still
			// report INFINITY.
			return INFINITY;
		}
		return minDistances.getDouble(e);
	}

	public int getMinDist(Segment fstSegment, Segment sndSegment) {
		if (fstSegment.getType() != type || sndSegment.getType() != type) {
			throw new RuntimeException("Invalid call to get min-dist !");
		}
		if (!matrixMode) {
			throw new RuntimeException(
					"getMinDist not permitted in nonmatrix mode");
		}
		return distanceMatrix.getValue(fstSegment.getIndex(), sndSegment
				.getIndex());
	}

	public Segment getSegment(final Node _n) {
		return (Segment) nodeSegments.get(_n);
	}

	/**
	 * Sets a minimum distance between two connected segments. Returns the edge
	 * between both segments in the constraint graph, or null in matrix mode
	 * when the segments were already related.
	 */
	public Edge addMinDistEdge(Segment s1, Segment s2, int minDist) {
		if (s1.getType() != type || s2.getType() != type) {
			throw new RuntimeException("Invalid call to set min-dist !");
		}

		Node n1 = s1.getSource();
		Node n2 = s2.getSource();
		// The gap is widened by the target offset of the first segment and the source offset of
		// the second. For example, minDist 10 with target index 2 and source index 3 gives 15.
		int newDist = minDist + (s1.getTargetIndex() + s2.getSourceIndex());
		if (!matrixMode) {
			Edge e = n1.getEdgeTo(n2);
			if (e == null) {
				e = graph.createEdge(n1, n2);
				minDistances.setDouble((Object) e, newDist);
				setSeparation(e, 0);
			} else {
				// Each request is a lower bound, so repeated requests keep the largest distance.
				if (minDistances.getDouble(e) < newDist) {
					minDistances.setDouble((Object) e, newDist);
				}
			}
			return e;
		}
		// --------- Matrix Mode----------------------
		if (distanceMatrix.getValue(s1.getIndex(),
				s2.getIndex()) == INFINITY) {
			distanceMatrix.setValue(s1.getIndex(),
					s2.getIndex(), newDist);
			Edge e = graph.createEdge(n1, n2);
			setSeparation(e, 0);
			return e;
		} else if (distanceMatrix.getValue(s1
				.getIndex(), s2.getIndex()) < newDist) {
			distanceMatrix.setValue(s1.getIndex(),
					s2.getIndex(), newDist);
		}
		return null;
	}

	public Edge addConnection(Segment s1, Segment s2, int minDist) { return addMinDistEdge(s1, s2, minDist); }

	/**
	 * Retrieve the maximum distance constraint for a certain segment.
	 * (null if none is defined)
	 */
	public MaxDistConstraint getDistConstraint(Segment seg) {
		Node n = seg.getSource();
		return ((MaxDistConstraint) maxDistConstraints.get(n));
	}

	public void setSeparation(Edge e, int _separation) {
		separations.setInt(e, _separation);
	}

	/**
	 * Retrieve the separation value of an edge.
	 */
	public int getSeparation(Edge e) {
		// Edges never given a separation count as 0.
		if (separations.get(e) == null) {
			return 0;
		}
		return separations.getInt(e);
	}

	/**
	 * Return true if a minimum distance between the two segments is known
	 */
	public boolean areSeparated(Segment fst, Segment snd) {
		if (!matrixMode) {
			throw new RuntimeException("areSeparated in non-matrix mode");
		}
		return distanceMatrix.getValue(fst.getIndex(), snd
				.getIndex()) != INFINITY;
	}

	public boolean isSeparated(Segment fst, Segment snd) { return areSeparated(fst, snd); }

	/**
	 * Separate two segments x<y by relating x and its predecessors to y and
	 * its successors
	 */
	public void separate(Segment x, Segment y) {
		if (!matrixMode) {
			throw new RuntimeException("separate in non-matrix mode");
		}

		/* Visit all predecessors and construct a new, closer edge */
		int newDist;
		Segment z, w;
		Edge connectingEdge;
		// Only the direct in-edges of x and out-edges of y are visited. Transitive relatives are
		// reached only when the graph holds closure edges, as it does after computeLongestPaths.
		EdgeCursor predecessor = x.getSource().inEdges();
		EdgeCursor successor;

		/* For all x~>z */
		z = x;
		// Each loop handles its current segment before advancing the cursor. So x and y themselves
		// are paired first, and the last neighbour is still processed before the break.
		while (true) {
			successor = y.getSource().outEdges();
			/* For all y~>w */
			w = y;
			while (true) {
				connectingEdge = null;
				/* Connect if connection has not been established already */
				if ((newDist = distanceMatrix.getValue(z.getIndex(),
						w.getIndex())) == Integer.MAX_VALUE) {
					connectingEdge = graph
							.createEdge(z.getSource(), w.getSource());
					// A fresh relation gets the distance of the path through the new x-y relation.
					distanceMatrix.setValue(z.getIndex(),
							w.getIndex(), distanceMatrix.getValue(z.getIndex(), x.getIndex())
									+ 1 + distanceMatrix.getValue(y.getIndex(), w.getIndex()));
					setSeparation(connectingEdge, 0);
				} else {
					/* Check if distance is lower, then old value */
					int newCloserDist = distanceMatrix.getValue(z
							.getIndex(), x.getIndex())
							+ distanceMatrix.getValue(y
									.getIndex(), w.getIndex()) + 1;
					// This is the path through the new x-y relation: dist(z,x) + 1 + dist(y,w).
					// For example, 4 and 2 give 7. The stored value is only ever raised.
					if (newCloserDist > newDist) {
						distanceMatrix.setValue(z.getIndex(),
								w.getIndex(),
								newCloserDist);
					}
				}
				if (!successor.ok()) {
					break;
				}
				w = getSegment(successor.edge().getTarget());
				successor.next();

			}
			if (!predecessor.ok()) {
				break;
			}
			z = getSegment(predecessor.edge().getSource());
			predecessor.next();

		}
	}

	/**
	 * Build the constraint graph using the split information.
	 */
	private void buildSegments(int _type, final SplitContext compactionGraph) {
		EdgeDirection startDirection;
		EdgeDirection endDirection;
		short type = 0;
		/*
		 * Define the x or y direction depending on the type of the graph:
		 */
		final Graph splitGraph = compactionGraph
				.getGraph();
		// X segments run along SOUTH edges and Y segments along EAST edges. A node with an
		// out-edge in the opposite direction does not start a segment.
		switch (_type) {
		case (SegmentMap.TYPE_X):
			startDirection = EdgeDirection.SOUTH;
			endDirection = EdgeDirection.NORTH;
			type = SegmentMap.TYPE_X;
			break;
		case (SegmentMap.TYPE_Y):
			startDirection = EdgeDirection.EAST;
			endDirection = EdgeDirection.WEST;
			type = SegmentMap.TYPE_Y;
			break;
		default:
			Log
					.error("Constraint Graph Constructor: Unknown type:"
							+ _type);
			return;
		}
		/*
		 * Construct our constraint graph. For each node in the split graph that
		 * is not the begin node of some edge, we construct a segment going west
		 * or south. The Segments are labeled by their index.
		 * 
		 * Each node of the split graph is mapped to the segment it belongs to.
		 */
		graph = new Graph();
		nodeSegments = graph.createNodeMap();
		segmentNodes = splitGraph.createNodeMap();
		segments = new DoublyLinkedList();
		segmentCount = 0;
		/*
		 * Now build segments
		 */
		Segment aSegment;
		for (app.core.Segment aE = splitGraph.nodes(); aE.ok(); aE
				.next()) {
			Node aCurrentNode = aE.node();
			/* Find an edge in desired direction */
			Node aNode;
			Edge aFoundEdge;
			// Nodes with an end-direction out-edge lie inside a segment started elsewhere, so only
			// chain heads start a segment.
			if (findEdgeOfType(aCurrentNode, endDirection, compactionGraph) != null) {
				continue;
			}
			aNode = graph.createNode();
			/*
			 * Create new segment !
			 */
			aSegment = new Segment(aNode, segmentCount++, type);
			segments.add(aSegment);
			nodeSegments.set(aNode, aSegment);
			segmentNodes.set(aCurrentNode, aSegment);
			/* Add initial point */
			aSegment.addBend(aCurrentNode);

			/* Traverse segment in specified direction */
			
			for (aFoundEdge = findEdgeOfType(aCurrentNode,
					startDirection, compactionGraph); aFoundEdge != null; aFoundEdge = findEdgeOfType(
					aCurrentNode, startDirection, compactionGraph)) {
				// findEdgeOfType takes the first matching out-edge, so each node is taken to have
				// at most one edge in the start direction.
				aCurrentNode = aFoundEdge.getTarget();
				/*
				 * Extend segment: Offsets on incidences are max(offset,
				 * incidentoffset).
				 */
				aSegment.addBend(aCurrentNode);
				segmentNodes.set(aCurrentNode, aSegment);
				// A segment's source and target offsets are the largest of those on its edges.
				aSegment.setSourceIndex(Math.max(compactionGraph
						.getSourceIndex(aFoundEdge), aSegment.getSourceIndex()));
				aSegment.setTargetIndex(Math.max(compactionGraph
						.getTargetIndex(aFoundEdge), aSegment.getTargetIndex()));
			}
		}
		/*
		 * Index the segments, allows us to access the according segment by
		 * its index
		 */
		segmentsByIndex = new Segment[segmentCount];
		// Indices were assigned 0..segmentCount-1 in creation order, so every slot gets filled.
		for (Segment bSegment : (Iterable<Segment>) segments) {
			segmentsByIndex[bSegment.getIndex()] = bSegment;
		}
		/* maps for minimum distances and separations of the edges */
		minDistances = graph.createEdgeMap();
		separations = graph.createEdgeMap();
	}

	/**
	 * Rebuilds the minimum distance edges from the split graph and the
	 * constraints.
	 */
	private void applyConstraints(int type,
			final SplitContext compactionGraph) {
		// Distances are rebuilt on the edges, so the matrix is out of use until
		// computeLongestPaths runs again.
		matrixMode = false;
		EdgeDirection startDir;
		EdgeDirection endDir;

		/* First delete all existing edges... */
		final Graph splitGraph = compactionGraph
				.getGraph();
		// All previous min-dist edges are dropped, including closure edges from
		// computeLongestPaths, so reapplying starts from the split graph alone.
		EdgeCursor aDE = graph.edges();
		while (aDE.ok()) {
			graph.removeEdge(aDE.edge());
			aDE.next();
		}
		/* We first apply the constraints of the splitting graph to the segments */
		switch (type) {
		// These directions are perpendicular to the segment directions of buildSegments. X
		// segments are ordered by EAST/WEST edges and Y segments by SOUTH/NORTH edges.
		case (SegmentMap.TYPE_X):
			startDir = EdgeDirection.EAST;
			endDir = EdgeDirection.WEST;
			break;
		case (SegmentMap.TYPE_Y):
			startDir = EdgeDirection.SOUTH;
			endDir = EdgeDirection.NORTH;
			break;
		default:
			Log.trace(this, 1,
					"Constraint Graph Constructor: Unknown type:" + type);
			return;
		}
		for (EdgeCursor gE = splitGraph.edges(); gE.ok(); gE
				.next()) {
			Edge splitEdge = gE.edge();
			if (!compactionGraph.isActive(splitEdge)) {
				continue;
			}
			Segment startSeg = null;
			Segment endSeg = null;
			Edge addedEdge;
			// A start-direction edge puts its source segment first, and an end-direction edge is
			// reversed. Edges in any other direction leave both segments null and are skipped.
			if (compactionGraph.getDirection(splitEdge).isSameAs(
					startDir)) {
				startSeg = segmentOfNode(splitEdge.getSource());
				endSeg = segmentOfNode(splitEdge.getTarget());
			}
			if (compactionGraph.getDirection(splitEdge).isSameAs(
					endDir)) {
				startSeg = segmentOfNode(splitEdge.getTarget());
				endSeg = segmentOfNode(splitEdge.getSource());
			}
			if (startSeg == null || endSeg == null) {
				continue;
			}
			/* Set min-dist */
			addedEdge = addMinDistEdge(startSeg, endSeg, compactionGraph
					.getMinDistance(splitEdge));
			/* Set separation */
			int sep = (int) compactionGraph.getSeparation(splitEdge);
			// matrixMode is false here, so addMinDistEdge always returned an edge. The larger
			// separation is kept.
			if (getSeparation(addedEdge) < sep) {
				setSeparation(addedEdge, sep);
			}
		}

		Cursor aSC = compactionGraph.constraints();
		while (aSC.ok()) {
			EdgeConstraint anEdgeDist = (EdgeConstraint) aSC
					.current();
			// Type 2 constraints are skipped here. initMaxDistGraph turns every constraint except
			// type 1 into a max-dist constraint.
			if (anEdgeDist.getType() == 2) {
				aSC.next();
				continue;
			}
			/*
			 * Ok we've found a segment constraint, so we can add min-dists to
			 * the constraint graph ...
			 */
			Segment startS = null, endS = null;
			if (anEdgeDist.getDirection().isSameAs(startDir)) {
				startS = segmentOfNode(anEdgeDist.getSource());
				endS = segmentOfNode(anEdgeDist.getTarget());
			}
			if (anEdgeDist.getDirection().isSameAs(endDir)) {
				startS = segmentOfNode(anEdgeDist.getTarget());
				endS = segmentOfNode(anEdgeDist.getSource());
			}
			if (startS == null || endS == null) {
				aSC.next();
				continue;
			}
			addMinDistEdge(startS, endS, anEdgeDist.getDistance());
			aSC.next();
		}
	}

	/**
	 * Computes the longest paths between all pairs of segments, stores them
	 * as minimum distances and switches to matrix mode.
	 */
	public void computeLongestPaths() {
		Log.trace(this, 3, "-----> All Pair Longest Path:");
		matrixMode = true;
		distanceMatrix = new ConflictMatrix(segmentCount);
		for (int i = 0; i < segmentCount; i++) {
			for (int j = 0; j < segmentCount; j++) {
				if (i != j) {
					// INFINITY off the diagonal means unrelated, and each segment is at distance 0
					// from itself.
					distanceMatrix.setValue(i, j, Integer.MAX_VALUE);
				} else {
					distanceMatrix.setValue(i, j, 0);
				}
			}
		}
		/* Copy over old distances */
		for (EdgeCursor E = graph.edges(); E.ok(); E
				.next()) {
			Edge e = E.edge();
			distanceMatrix
					.setValue(getSegment(e.getSource()).getIndex(), getSegment(
							e.getTarget()).getIndex(),
							(int) minDistances.getDouble(e));
		}

		Node aNode;
		// Nodes are processed in topological order, so every distance into a node is final before
		// its out-edges extend it. This needs an acyclic graph. For example, a->b 5 and b->c 3
		// give a->c 8.
		for (app.core.Segment gN = Acyclic
				.topologicalSort(graph).nodes(); gN.ok(); gN
				.next()) {
			aNode = gN.node();
			int fromIndex = getSegment(aNode).getIndex();
			int toIndex;
			for (EdgeCursor eN = aNode.outEdges(); eN.ok(); eN
					.next()) {
				Node ngbNode = eN.edge().getTarget();
				toIndex = getSegment(ngbNode).getIndex();
				int curDist = distanceMatrix.getValue(fromIndex, toIndex);
				/* For all predecessors and ourself */
				for (int i = 0; i < segmentCount; i++) {
					if (distanceMatrix.getValue(i, fromIndex) < INFINITY) {
						int predToUs = distanceMatrix.getValue(i,
								fromIndex)
								+ curDist;
						// INFINITY is Integer.MAX_VALUE, so the comparison alone never replaces
						// it. The second test lets a first path set the value.
						if (predToUs > distanceMatrix.getValue(i,
								toIndex)
								|| distanceMatrix.getValue(i, toIndex) == INFINITY) {
							// A newly related pair also gets an edge, so afterwards the graph
							// holds the transitive closure.
							if (distanceMatrix.getValue(i, toIndex) == INFINITY) {
								graph
										.createEdge(segmentsByIndex[i].getSource(),
												ngbNode);
							}
							distanceMatrix.setValue(i, toIndex, predToUs);
						}
					}
				}
			}
		}
	}

	/**
	 * Removes the edges whose minimum distance is already implied by other
	 * paths of the constraint graph.
	 */
	public void reduceTransitive() {
		Log.trace(this, 3, "-----> Transitive Reduction:");
		Edge e;
		/*
		 * Sort edges in node-segments in a way that allows us to traverse them
		 * according to the topological order induced by the acyclic graph.
		 */
		/* get nodes off a topological order */
		int[] superNodeRank = new int[graph.nodeCount()];
		// Fills superNodeRank with a rank per node index. The edges are then sorted by the rank of
		// their target.
		Acyclic.isAcyclic(graph, superNodeRank);
		{
			Log.trace(this, 4, "Number edges:");
			final DataMap topSort = graph.createEdgeMap();
			EdgeCursor seg = graph.edges();
			while (seg.ok()) {
				Edge curEdge = seg.edge();
				topSort.setInt(curEdge, superNodeRank[curEdge.getTarget()
						.index()]);
				seg.next();
			}
			Log.trace(this, 4, "Sort edges around nodes:");
			Comparator comparator = new Comparator() {
				public int compare(final Object e1, final Object e2) {
					return topSort.getInt((Edge) e1)
							- topSort.getInt((Edge) e2);
				}
			};
			/* sort edges around node */
			for (app.core.Segment sE = graph.nodes(); sE.ok(); sE
					.next()) {
				final Node aNode = sE.node();
				Log.trace(this, 5, "Sort: " + getSegment(aNode));
				if (aNode.outDegree() > 0) {
					// Ascending target rank makes an edge to a nearer target come before an edge
					// it may imply. For example, a->b and b->c are handled before a->c.
					aNode.sortOutEdges(comparator);
				}
			}
			graph.disposeEdgeMap(topSort);
		}
		Node aNode;
		int weight;
		/*
		 * Now traverse nodes in reverse topological order and remove edges
		 * (all edges of a node in target rank sorted order)
		 */
		ConflictMatrix reach = new ConflictMatrix(segmentCount);
		int fromIndex;
		int toIndex;
		app.core.Segment gN = Acyclic
				.topologicalSort(graph).nodes();
		// Reverse topological order makes every target's reach row complete before its
		// predecessors read it.
		gN.toLast();
		for (; gN.ok(); gN
				.prev()) {
			aNode = gN.node();
			Log.trace(this, 4, "Examing node: " + getSegment(aNode));
			fromIndex = getSegment(aNode).getIndex();
			/* Init to infinity */
			for (int i = 0; i < segmentCount; i++) {
				reach.setValue(fromIndex, i, INFINITY);
			}
			reach.setValue(fromIndex, fromIndex, 0);
			/* For each edge in target-rank sorted order */
			for (EdgeCursor aE = aNode.outEdges(); aE
					.ok(); aE.next()) {
				e = aE.edge();
				toIndex = getSegment(e.getTarget()).getIndex();
				// Weights come from distanceMatrix, so computeLongestPaths must have run first.
				weight = distanceMatrix.getValue(fromIndex, toIndex);
				Log.trace(this, 4, "Examing edge: "
						+ getSegment(e.getTarget()) + " W: " + weight);
				// An edge is dropped when earlier edges of this node already reach its target with
				// at least its weight.
				if ((reach.getValue(fromIndex, toIndex) != INFINITY)
						&& (reach.getValue(fromIndex, toIndex) >= weight)) {
					/* Remove the redundant edge */
					graph.removeEdge(e);
					Log.trace(this, 4, "Remove Edge ! ");
					continue;
				}
				/*
				 * Now update distances from this node to every node reachable
				 * from the target:
				 */
				int predToNgb = 0;
				for (int i = 0; i < segmentCount; i++) {
					if (reach.getValue(toIndex, i) == INFINITY) {
						continue;
					}
					// This extends reach through the edge using the target's longest-path values.
					predToNgb = distanceMatrix.getValue(toIndex, i) + weight;
					if (reach.getValue(fromIndex, i) == INFINITY
							|| reach.getValue(fromIndex, i) < predToNgb) {
						reach.setValue(fromIndex, i, predToNgb);
					}
				}
			}
		}
	}

	private void initMaxDistGraph(int type, final SplitContext compactionGraph) {
		Log.trace(this, 5, "Init max-dist graph: ");
		this.maxDistConstraints = graph.createNodeMap();
		EdgeDirection startDir;
		EdgeDirection endDir;
		switch (type) {
		case (SegmentMap.TYPE_X):
			startDir = EdgeDirection.EAST;
			endDir = EdgeDirection.WEST;
			break;
		case (SegmentMap.TYPE_Y):
			startDir = EdgeDirection.SOUTH;
			endDir = EdgeDirection.NORTH;
			break;
		default:
			Log.trace(this, 5,
					"Constraint Graph Constructor: Unknown type:" + type);
			return;
		}

		Cursor sC = compactionGraph.constraints();
		while (sC.ok()) {
			EdgeConstraint anEdgeDist = (EdgeConstraint) sC
					.current();
			// Type 1 constraints are skipped here. applyConstraints uses them as min-dists.
			if (anEdgeDist.getType() == 1) {
				sC.next();
				continue;
			}
			/*
			 * Ok we've found a segment constraint, so we can attach a max-dist
			 * constraint to both segments ...
			 */
			Segment startS = null, endS = null;
			if (anEdgeDist.getDirection().isSameAs(startDir)) {
				startS = segmentOfNode(anEdgeDist.getSource());
				endS = segmentOfNode(anEdgeDist.getTarget());
			}
			if (anEdgeDist.getDirection().isSameAs(endDir)) {
				startS = segmentOfNode(anEdgeDist.getTarget());
				endS = segmentOfNode(anEdgeDist.getSource());
			}
			if (startS == null || endS == null) {
				sC.next();
				continue;
			}
			MaxDistConstraint maxDist = new MaxDistConstraint(startS, endS, anEdgeDist
					.getDistance());
			// The same constraint is stored on both segments. A later constraint on either segment
			// replaces the earlier one.
			maxDistConstraints.set(startS.getSource(), maxDist);
			maxDistConstraints.set(endS.getSource(), maxDist);
			sC.next();
			continue;
		}
	}

	String describeSegments() {
		StringBuffer output = new StringBuffer();
		output.append("Segments of type: " + type + "\n");
		for (Cursor sC = segments.cursor(); sC
				.ok(); sC.next()) {
			Object aS = sC.current();
			output.append(aS.toString() + "\n");
		}
		return output.toString();
	}

	String describeMinDists() {
		StringBuffer output = new StringBuffer();
		output.append("Min Dist relations: " + type + "\n");
		for (EdgeCursor eE = graph.edges(); eE
				.ok(); eE.next()) {
			Edge curEdge = eE.edge();
			Segment srcSeg = getSegment(curEdge.getSource());
			Segment tgtSeg = getSegment(curEdge.getTarget());
			// getMinDist throws outside matrix mode, so this works only after computeLongestPaths.
			output.append(curEdge.toString() + " "
					+ getMinDist(srcSeg, tgtSeg) + "\n");
		}
		return output.toString();
	}

	/**
	 * Search the next outgoing edge of given direction in the split graph
	 * 
	 */
	private Edge findEdgeOfType(Node cNode, EdgeDirection dir,
			final SplitContext compactionGraph) {
		/* For all specified direction edges */
		for (EdgeCursor aE = cNode.outEdges(); aE.ok(); aE
				.next()) {
			Edge cEdge = aE.edge();
			// Returns the first out-edge with this direction, or null if there is none.
			if (compactionGraph.getDirection(cEdge).isSameAs(dir)) {
				return cEdge;
			}
		}
		return null;
	}

	public Graph getGraph() {
		return graph;
	}
}
