package flow.mincost;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DataMap;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.GraphInterface;
import app.core.Node;
import app.core.Segment;
import geom.Dimension2D;
import geom.Point;
import app.labellayout.LabelList;
import app.labellayout.LayoutGraph;
import app.layout.split.SplitStep;
import app.routing2.EdgeRef;
import app.routing2.FaceCursor;
import app.routing2.NodeRef;
import app.routing2.NodeValueSetter;
import app.util.MapBase;
import app.util.Accessors;

/**
 * Splits every node whose degree is bigger than a limit, and every node given
 * to {@link #setSplitNodes}, into a ring of small nodes that encloses a face of
 * the original node's size. The other nodes are copied as single nodes. After the layout of the split graph,
 * {@link #run()} moves the original nodes and routes their edges.
 */
public class RingNodeSplitter implements SplitStep {

	/**
	 * The key to access the fixed node size. The corresponding value will be a
	 * {@link Dimension} instance.
	 */
	public final static String NODE_SIZE_KEY = "y.layout.orthogonal.ring.FixedSizeNodeSplitter#NODE_SIZE";

	/**
	 * Mode that moves the end points of the edges to the centers of the ring
	 * nodes.
	 */
	public final static short MODE_COMPACT = 2;

	/**
	 * Mode that distributes the edges along the sides of the split nodes by
	 * the orientation of their first segment.
	 */
	public final static short MODE_SIDE = 3;

	private LayoutGraph graph;
	private EdgeRef context;
	private LayoutGraph splitGraph;

	private EdgeRef splitter;

	private short mode;
	private int gap;

	// original node -> copy node, for split nodes first an edge of the ring and later its face
	private AttributeAccessor nodeMap;

	// original edge -> edge of the split graph
	private DataMap mirrorMap;

	private DataMap firstNodeMap;

	private DataMap secondNodeMap;

	// Nodes are only split if their degree is bigger than this value, or if they are in splitNodes.
	private int originalNodeLimit = 4;
	private java.util.Set splitNodes = java.util.Collections.EMPTY_SET;

	// side indices, used by SideComparator
	private static final int SIDE_TOP = 0;
	private static final int SIDE_LEFT = 1;
	private static final int SIDE_BOTTOM = 2;
	private static final int SIDE_RIGHT = 3;

	private AttributeAccessor nodeBounds;

	/**
	 * Sets the structure whose graph will be split in {@link #execute()}.
	 */
	public void setLayouter(EdgeRef layoutContext) {
		graph = (LayoutGraph) layoutContext.getGraph();
		context = layoutContext;
	}

	/**
	 * Sets the mode, {@link #MODE_COMPACT} or {@link #MODE_SIDE}.
	 */
	public void setMode(short mode) {
		this.mode = mode;
	}

	/**
	 * Stores the given limit.
	 */
	public void setLimit(int limit) {
		originalNodeLimit = limit;
	}

	/**
	 * Nodes that are split whatever their degree.
	 */
	public void setSplitNodes(java.util.Set nodes) {
		splitNodes = nodes;
	}

	/**
	 * Whether the node is split into a ring.
	 */
	public boolean split(Node node) {
		return node.degree() > originalNodeLimit || splitNodes.contains(node);
	}

	public EdgeRef getLayouter() {
		return splitter;
	}

	/**
	 * The graph that is split.
	 */
	public LayoutGraph getGraph() {
		return graph;
	}

	/**
	 * After {@link #execute()}: the edge of the split graph for an edge of the graph, the copy
	 * for a node that is not split, null for a split node.
	 */
	public Object getMirror(Object element) {
		Object mirror = element instanceof Edge ? mirrorMap.get(element) : nodeMap.get(element);
		return mirror instanceof NodeRef ? null : mirror;
	}

	/**
	 * Builds the split graph and its faces.
	 * 
	 * @see SplitStep#execute()
	 */
	public void execute() {
		//gets the starting edge of the graph to split
		Edge rootEdge = context.getOuterFace().edges().currentEdge();
		splitGraph = new LabelList();
		splitter = new EdgeRef(splitGraph);
		nodeMap = Accessors.createMap(new Object[graph.nodeCount()]);
		mirrorMap = Accessors.createArrayMap(new Object[graph.edgeCount()]);

		//copy all nodes that are not split, where they are drawn (the compact placement reads the
		//edge angles of the drawing from the split graph)
		Segment nodeSegment = graph.nodes();
		while (nodeSegment.valid()) {
			Node node = nodeSegment.currentNode();

			if (!split(node)) {
				Node copy = splitGraph.createNode();
				splitGraph.setSize(copy, graph.getWidth(node), graph.getHeight(node));
				splitGraph.setCenter(copy, graph.getCenter(node));
				nodeMap.set(node, copy);
			}
			nodeSegment.advance();
		}

		firstNodeMap = Accessors.createArrayMap(new Object[graph.edgeCount()]);
		secondNodeMap = Accessors.createArrayMap(new Object[graph.edgeCount()]);

		fillMirrorMaps(firstNodeMap, secondNodeMap);
		//connect the end nodes of the edges around each node and create the mirror edges
		Segment nodeSegment2 = graph.nodes();
		while (nodeSegment2.valid()) {
			Node node = nodeSegment2.currentNode();
			if (node.degree() != 0) {
				EdgeCursor edgeCursor = node.outEdges();
				Edge firstEdge = edgeCursor.currentEdge();
				Node firstTarget = (Node) firstNodeMap.get(firstEdge);
				// The walk starts one edge after the first and stops once the cursor wraps back to
				// the first edge, so the last pass joins the last ring node to the first and
				// closes the ring. When every edge of a node maps to the same copy node,
				// connectNodes returns null and only mirror edges are made.
				edgeCursor.cyclicNext();
				while (edgeCursor.valid()) {
					Edge edge = edgeCursor.currentEdge();
					Node edgeTarget = (Node) firstNodeMap.get(edge);
					Node secondTarget = (Node) secondNodeMap.get(edge);
					Edge newEdge = connectNodes(firstTarget, edgeTarget);
					//remember an edge of the ring of a split node
					if (split(node)) {
						// Each pass overwrites this entry, so the face of a split node is later
						// created from the ring edge made last.
						nodeMap.set(node, newEdge);
					}
					firstTarget = (Node) firstNodeMap.get(edge);
					// The mirror edge runs from the node on the source side to the node on the
					// target side of the original edge, as filled in by fillMirrorMaps.
					Edge mirrorEdge = splitGraph.createEdge(edgeTarget,
							secondTarget);
					mirrorMap.set(edge, mirrorEdge);
					if (edge == firstEdge)
						break;
					edgeCursor.cyclicNext();
				}
			}
			nodeSegment2.advance();

		}
		//register the mirror edges and link them with their twins
		EdgeCursor edgeCursor = graph.edges();
		while (edgeCursor.valid()) {
			Edge edge = edgeCursor.currentEdge();
			// Reversed edges register their mirror as source edge and the others as target edge;
			// each mirror is then linked to the mirror of the twin.
			if (context.isReversed(edge)) {
				splitter.addSourceEdge((Edge) mirrorMap.get(edge));
			} else {
				splitter.addTargetEdge((Edge) mirrorMap.get(edge));
			}
			Edge twin = context.mirrorEdge(edge);
			splitter.linkEdges((Edge) mirrorMap.get(edge), (Edge) mirrorMap
					.get(twin));
			edgeCursor.advance();
		}
		NodeValueSetter faceValues = splitter.getFaceValues();
		splitGraph.setAccessor(
				"y.layout.orthogonal.general.NodeSplitter.NODE_FACES",
				faceValues);
		NodeValueSetter sizeSetter = splitter.getFaceValues();
		splitGraph.setAccessor(NODE_SIZE_KEY, sizeSetter);
		nodeBounds = splitter.getGraph().createNodeMap();
		//sizes of the faces and bounds of the copied nodes behind one key
		splitGraph.setAccessor(NODE_SIZE_KEY, new CombinedMapping(sizeSetter, nodeBounds));

		try {
			splitter.prepare();
			//start at root edge
			Edge rootCopy = (Edge) mirrorMap.get(rootEdge);
			splitter.addNode(splitter.createNode(rootCopy));
			FaceCursor faceCursor = splitter.getNodes();
			// Every face is marked false first, so only the faces created below for split nodes
			// end up true.
			while (faceCursor.valid()) {
				faceValues.setBool(faceCursor.getFace(), false);
				faceCursor.advance();
			}
			Segment nodeSegment3 = graph.nodes();
			Node node;
			while (nodeSegment3.valid()) {
				node = nodeSegment3.currentNode();
				if (split(node)) {
					Edge edgeOfNode = (Edge) nodeMap.get(node);
					NodeRef newRef = splitter.createNode(edgeOfNode);
					nodeMap.set(node, newRef);
					// true for the faces of split nodes
					faceValues.setBool(newRef, true);
					// size of new node
					double width = graph.getWidth(node);
					double height = graph.getHeight(node);
					// Dimension keeps whole numbers only, so a node of 30.7 by 20.2 gives a face
					// of 30 by 20.
					sizeSetter.set(newRef, new Dimension((int) width,
							(int) height));

				} else {
					// keep the bounds of copied nodes that have a size
					Dimension2D size = graph.getBounds(node);
					// Nodes with zero width and height get no entry in nodeBounds.
					if (size.width > 0 || size.height > 0) {
						Node copyNode = (Node) nodeMap.get(node);
						nodeBounds.set(copyNode, graph.getBounds(node));
					}
				}
				nodeSegment3.advance();
			}
		} catch (Exception e) {
			System.err.println("Internal Error in Face calculation !");
			e.printStackTrace(System.err);
		}
		/*
		 * register the edges of the faces of split nodes and their twins.
		 */
		Cursor nodeCursor = splitter.getNodes();
		while (nodeCursor.valid()) {
			NodeRef node = (NodeRef) nodeCursor.current();
			// Only faces of split nodes are flagged true, so only their edges and the mirrors of
			// those edges are added here.
			if (faceValues.getBool(node)) {
				EdgeCursor ec = node.edges();
				while (ec.valid()) {
					Edge edge = ec.currentEdge();
					splitter.addSourceEdge(splitter.mirrorEdge(edge));
					splitter.addTargetEdge(edge);
					ec.advance();
				}
			}
			nodeCursor.advance();
		}
	}

	/**
	 * Connects two ring nodes by an edge and its twin and returns the twin.
	 */
	private Edge connectNodes(Node first, Node second) {
		// Edges of an unsplit node all map to its single copy node, so no ring edge is made
		// between them and null is returned.
		if (first.equals(second)) {
			return null;
		}
		Edge edge1 = splitGraph.createEdge(first, second);
		EdgeCursor cursor = second.outEdges();
		Edge edge2;
		if (!cursor.valid()) {
			edge2 = splitGraph.createEdge(second, first);
		} else {
			cursor.advance();
			Edge head = cursor.currentEdge();
			edge2 = splitGraph.createEdge(second, head, first, null, 1, 0);
		}
		splitter.linkEdges(edge1, edge2);
		// The twin, not the first edge, is returned; execute stores it as the ring edge of a split
		// node.
		return edge2;
	}

	/*
	 * map1: edge -> node at its source side, map2: edge -> node at its target side
	 */
	private void fillMirrorMaps(DataMap map1, DataMap map2) {
		Segment nodeSegment = graph.nodes();
		while (nodeSegment.valid()) {
			EdgeCursor edgeCursor = nodeSegment.currentNode().outEdges();
			while (edgeCursor.valid()) {
				Edge edge = edgeCursor.currentEdge();
				map1.set(edge, nodeFor(edge));
				edgeCursor.advance();
			}
			nodeSegment.advance();
		}
		EdgeCursor edgeCursor = graph.edges();
		while (edgeCursor.valid()) {
			Edge edge = edgeCursor.currentEdge();
			Edge mirror = context.mirrorEdge(edge);
			// The target-side node of an edge is the source-side node of its mirror; both
			// directions are set, so each pair is written twice with the same values.
			map2.set(edge, map1.get(mirror));
			map2.set(mirror, map1.get(edge));

			edgeCursor.advance();
		}
	}

	// the copy of the source node, or a new ring node at its centre if the source is split
	private Node nodeFor(Edge edge) {
		if (!split(edge.getSource())) {
			return (Node) nodeMap.get(edge.getSource());
		}
		Node node = splitGraph.createNode();
		splitGraph.setSize(node, graph.getWidth(edge.getSource()), graph.getHeight(edge.getSource()));
		splitGraph.setCenter(node, graph.getCenter(edge.getSource()));
		return node;
	}

	/**
	 * Moves the original nodes to the positions found for the split graph and
	 * routes their edges depending on the mode.
	 * 
	 * @see SplitStep#run()
	 */
	public void run() {
		// completely shrink the artificial nodes to figure out where
		// the bend points must be
		Segment seg = splitGraph.nodes();
		// Each node keeps its center while being set to 10 by 10, so the centers read below are
		// still the positions found for the split graph.
		while (seg.valid()) {
			Point center = splitGraph.getCenter(seg.currentNode());
			splitGraph.setSize(seg.currentNode(), 10.0, 10.0);
			splitGraph.setCenter(seg.currentNode(), center);
			seg.advance();
		}
		Node node;
		//collect the centers of the nodes that belong to each original node
		AttributeAccessor accessor = graph.createNodeMap();
		Segment nodeSegment = graph.nodes();
		while (nodeSegment.valid()) {
			node = nodeSegment.currentNode();
			DoublyLinkedList list = new DoublyLinkedList();

			// For a split node the list holds the centers of its ring nodes, one for each of its
			// edges (the edges of its face also run through the bends of the ring); for a copied
			// node it holds one center.
			if (split(node)) {
				EdgeCursor ec = node.outEdges();
				while (ec.valid()) {
					Edge edge = ec.currentEdge();
					list.add(splitGraph.getCenter((Node) firstNodeMap.get(edge)));
					ec.advance();
				}
			} else {
				Node copy = (Node) nodeMap.get(node);
				list.add(splitGraph.getCenter(copy));
			}
			accessor.set(node, list);
			nodeSegment.advance();
		}
		//this time set the coordinates. 
		nodeSegment = graph.nodes();
		while (nodeSegment.valid()) {
			node = nodeSegment.currentNode();
			// The bounds are truncated to int, so the equality tests below only match centers with
			// whole-number coordinates.
			int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
			int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;

			DoublyLinkedList path = (DoublyLinkedList) accessor.get(node);
			Cursor cursor = path.cursor();
			while (cursor.valid()) {
				Point p = (Point) cursor.current();
				if (p.getX() < minX)
					minX = (int) p.getX();
				if (p.getY() < minY)
					minY = (int) p.getY();
				if (p.getX() > maxX)
					maxX = (int) p.getX();
				if (p.getY() > maxY)
					maxY = (int) p.getY();
				cursor.advance();
			}
			if ((mode == MODE_SIDE) || (mode == MODE_COMPACT)) {
				double width = (double) graph.getWidth(node);
				double height = (double) graph.getHeight(node);

				Dimension2D nodeSize = graph.getBounds(node);

				EdgePath xsLow = new EdgePath();
				EdgePath xsHigh = new EdgePath();
				EdgePath ysLow = new EdgePath();
				EdgePath ysHigh = new EdgePath();

				if (split(node)) {

					EdgeCursor ec = node.outEdges();
					while (ec.valid()) {
						Edge edge = ec.currentEdge();
						Point p = splitGraph.getCenter((Node) firstNodeMap.get(edge));

						// xsLow and xsHigh collect the x values of ring nodes on the top and
						// bottom rows of the bounding box; ysLow and ysHigh collect the y values
						// of those on the left and right columns.
						if (p.getX() >= minX && p.getX() <= maxX) {
							if (p.getY() == minY) {
								xsLow.add(new Integer((int) p.getX()));
							}
							if (p.getY() == maxY) {
								xsHigh.add(new Integer((int) p.getX()));
							}
						}
						if (p.getY() >= minY && p.getY() <= maxY) {
							if (p.getX() == minX) {
								ysLow.add(new Integer((int) p.getY()));
							}
							if (p.getX() == maxX) {
								ysHigh.add(new Integer((int) p.getY()));
							}
						}
						ec.advance();
					}

					// Example: a ring from 0 to 100, a node width of 40 and a median of 90 give
					// 80, so the node stays within the ring's extent.
					int xCoord = clampedCoordinate(xsLow, xsHigh, minX, maxX,
							(int) nodeSize.width);
					int yCoord = clampedCoordinate(ysLow, ysHigh, minY, maxY,
							(int) nodeSize.height);
					graph.setCenter(node, placeInRing(node, xCoord, yCoord, width, height));

				} else
					graph.setCenter(node, (minX + maxX) / 2,
							(minY + maxY) / 2);
			}
			nodeSegment.advance();
		}
		splitter.finish();
		if (mode == MODE_COMPACT) {
			/*
			 * For edges at split nodes, use the center of the ring node as end
			 * point if it lies inside the node's bounds, else add it as bend
			 * point when it differs from the end point in both coordinates.
			 */
			Rectangle2D box = new Rectangle2D.Double();

			EdgeCursor ec = graph.edges();
			Edge edge;

			while (ec.valid()) {
				edge = ec.currentEdge();
				Node source = edge.getSource();

				DoublyLinkedList path = splitGraph
						.getPoints((Edge) mirrorMap.get(edge));

				if (split(source)) {
					Point sp = splitGraph
							.getCenter((Node) firstNodeMap.get(edge));
					// The box is one unit larger on each side, so a center lying on the node
					// border counts as inside.
					box.setFrame(graph.getX(source) - 1.0,
							graph.getY(source) - 1.0,
							graph.getWidth(source) + 2.0,
							graph.getHeight(source) + 2.0);

					if (!box.contains(sp.x, sp.y)) {
						Point old = graph.getSourcePointAbs(edge);
						if (old.getX() != sp.getX()
								&& old.getY() != sp.getY()) {
							path.addFirst(sp);
						}
					} else {
						graph.setSourcePointAbs(edge, sp);
					}

				}

				Node target = edge.getTarget();

				if (split(target)) {
					Point tp = splitGraph.getCenter((Node) secondNodeMap
							.get(edge));
					box.setFrame(graph.getX(target) - 1.0,
							graph.getY(target) - 1.0,
							graph.getWidth(target) + 2.0,
							graph.getHeight(target) + 2.0);

					if (!box.contains(tp.x, tp.y)) {
						Point old = graph.getTargetPointAbs(edge);
						if (old.getX() != tp.getX() && old.getY() != tp.getY()) {
							path.addLast(tp);
						}
					} else {
						graph.setTargetPointAbs(edge, tp);
					}
				}

				graph.setBends(edge, path);

				ec.advance();
			}

		} else if (mode == MODE_SIDE) {
			Rectangle2D box = new Rectangle2D.Double();

			EdgeCursor ec = graph.edges();
			Edge edge;

			// take over the paths of the mirror edges
			DoublyLinkedList path;
			while (ec.valid()) {
				edge = ec.currentEdge();

				path = splitGraph.getPathPoints((Edge) mirrorMap.get(edge));
				// setEdgeBends also writes the reversed path to the mirror edge, so reversed edges
				// are left to their twin here.
				if (!context.isReversed(edge)) {
					setEdgeBends(edge, path);
				}
				ec.advance();
			}

			SideComparator comparator = new SideComparator();
			comparator.graph = graph;

			Segment ns = graph.nodes();
			while (ns.valid()) {
				node = ns.currentNode();

				double minX = graph.getX(node);
				double minY = graph.getY(node);
				double maxX = minX + graph.getWidth(node);
				double maxY = minY + graph.getHeight(node);

				if (split(node)) {
					EdgeList[][] sides = new EdgeList[4][3];
					for (int i = 0; i < sides.length; i++)
						for (int j = 0; j < sides[i].length; j++)
							sides[i][j] = new EdgeList();

					EdgeCursor nc = node.outEdges();
					while (nc.valid()) {
						edge = nc.currentEdge();

						path = graph.getPathPoints(edge);
						// The first two points give the direction of the first segment, so the
						// path needs at least two points.
						Point p1 = (Point) path.removeFirst(), p2 = (Point) path
								.removeFirst();
						// Vertical segments are detected with a tolerance of 0.1. The column index
						// is 0 left of the node, 2 right of it and 1 within its width; an upward
						// start goes to the top side and a downward one to the bottom.
						if (Math.abs(p1.x - p2.x) < 0.1) {
							//first segment is vertical
							int index = (p1.x < minX) ? 0 : ((p1.x > maxX) ? 2
									: 1);

							if (p1.y > p2.y) {
								sides[0][index].add(edge);
							} else {
								sides[2][index].add(edge);
							}
						} else {
							//first segment is horizontal
							int index = (p1.y < minY) ? 0 : ((p1.y > maxY) ? 2
									: 1);

							// The row index is 0 above the node, 2 below it and 1 within its
							// height; a start to the left goes to the left side.
							if (p1.x > p2.x) {
								sides[1][index].add(edge);
							} else {
								sides[3][index].add(edge);
							}
						}
						nc.advance();
					}
					// a corner whose edges would go onto two sides and cross there sends them
					// onto one side (see joinCorner)
					joinCorner(sides[0][0], sides[1][0], -1, -1, sides[0][1], sides[1][1], minX, minY);
					joinCorner(sides[0][2], sides[3][0], 1, -1, sides[0][1], sides[3][1], maxX, minY);
					joinCorner(sides[2][0], sides[1][2], -1, 1, sides[2][1], sides[1][1], minX, maxY);
					joinCorner(sides[2][2], sides[3][2], 1, 1, sides[2][1], sides[3][1], maxX, maxY);
					//sort each group by the source points along its side
					for (int i = 0; i < sides.length; i++)
						for (int j = 0; j < sides[i].length; j++) {
							// side must be set before each sort because the comparator reads it.
							// Top is ordered by growing x, left by falling y, bottom by falling x
							// and right by growing y.
							comparator.side = i;
							sides[i][j].sort(comparator);
						}
					//edges in the middle groups start on the side of the node
					for (int i = 0; i < sides.length; i++) {
						// Edges in a middle group already leave within the span of their side;
						// only their first point is replaced by its projection onto that side.
						for (nc = sides[i][1].edges(); nc.valid(); nc
								.advance()) {
							edge = nc.currentEdge();
							path = graph.getPathPoints(edge);
							Point p1 = (Point) path.removeFirst();
							if (i == SIDE_TOP)
								path.addFirstNode(new Point(p1.x, minY));
							else if (i == SIDE_LEFT)
								path.addFirstNode(new Point(minX, p1.y));
							else if (i == SIDE_BOTTOM)
								path.addFirstNode(new Point(p1.x, maxY));
							else if (i == SIDE_RIGHT)
								path.addFirstNode(new Point(maxX, p1.y));
							setEdgeBends(edge, path);
						}
					}

					/*
					 * The other groups are moved onto a neighbouring side and
					 * spread evenly up to the first edge already on that side.
					 */
					EdgeList edges = sides[0][0];
					// Top edges that start left of the node are moved onto the left side. Example:
					// minY 0, a height of 100, an empty left side and 4 edges give a step of 25
					// and y values of 87.5, 62.5, 37.5 and 12.5.
					if (!edges.isEmpty()) {
						EdgeList neighbourPath = sides[1][1];
						double length = (maxY - minY);
						if (!neighbourPath.isEmpty())
							length = (graph.getSourcePointAbs(neighbourPath
									.last()).y - minY);

						double step = length / edges.size();
						double distance = minY + length - 0.5 * step;

						while (!edges.isEmpty()) {
							edge = edges.removeFirstEdge();

							path = graph.getPathPoints(edge);
							Point p1 = (Point) path.removeFirst();
							// The two points put in front make the edge start on the left side and
							// run horizontally to its old first x before continuing.
							path.addFirstNode(new Point(p1.x, distance));
							path.addFirstNode(new Point(minX, distance));
							setEdgeBends(edge, path);

							// Moved edges join the neighbour list, so groups handled later measure
							// their free length against them.
							neighbourPath.addLast(edge);
							distance -= step;
						}

					}
					edges = sides[0][2];
					if (!edges.isEmpty()) {
						EdgeList neighbourPath = sides[3][1];
						double length = (maxY - minY);
						if (!neighbourPath.isEmpty())
							length = (graph.getSourcePointAbs(neighbourPath
									.first()).y - minY);

						double step = length / edges.size();
						double distance = minY + length - 0.5 * step;

						while (!edges.isEmpty()) {
							edge = (Edge) edges.removeLast();

							path = graph.getPathPoints(edge);
							Point p1 = (Point) path.removeFirst();

							path.addFirstNode(new Point(p1.x, distance));
							path.addFirstNode(new Point(maxX, distance));

							setEdgeBends(edge, path);

							neighbourPath.addFirst(edge);

							distance -= step;
						}

					}
					edges = sides[1][0];
					if (!edges.isEmpty()) {
						EdgeList neighbourPath = sides[0][1];
						double length = (maxX - minX);
						if (!neighbourPath.isEmpty())
							length = (graph.getSourcePointAbs(neighbourPath
									.first()).x - minX);

						double step = length / edges.size();
						double distance = minX + length - 0.5 * step;

						while (!edges.isEmpty()) {
							edge = (Edge) edges.removeLast();

							path = graph.getPathPoints(edge);
							Point p1 = (Point) path.removeFirst();
							path.addFirstNode(new Point(distance, p1.y));
							path.addFirstNode(new Point(distance, minY));

							setEdgeBends(edge, path);
							neighbourPath.addFirst(edge);

							distance -= step;
						}
					}
					edges = sides[1][2];
					if (!edges.isEmpty()) {
						EdgeList neighbourPath = sides[2][1];
						double length = (maxX - minX);
						if (!neighbourPath.isEmpty())
							length = (graph.getSourcePointAbs(neighbourPath
									.last()).x - minX);

						double step = length / edges.size();
						double distance = minX + length - 0.5 * step;

						while (!edges.isEmpty()) {
							edge = (Edge) edges.removeFirst();

							path = graph.getPathPoints(edge);
							Point p1 = (Point) path.removeFirst();
							path.addFirstNode(new Point(distance, p1.y));
							path.addFirstNode(new Point(distance, maxY));

							setEdgeBends(edge, path);
							neighbourPath.addLast(edge);

							distance -= step;
						}
					}
					edges = sides[3][0];
					if (!edges.isEmpty()) {
						EdgeList neighbourPath = sides[0][1];
						double length = (maxX - minX);
						if (!neighbourPath.isEmpty())
							length = (maxX - graph
									.getSourcePointAbs(neighbourPath
											.last()).x);

						double step = length / edges.size();
						// Here the spread runs up from maxX - length: the first edge sits half a
						// step inside that limit, and distance grows with each edge.
						double distance = maxX - length + 0.5 * step;

						while (!edges.isEmpty()) {
							edge = (Edge) edges.removeFirst();

							path = graph.getPathPoints(edge);
							Point p1 = (Point) path.removeFirst();
							path.addFirstNode(new Point(distance, p1.y));
							path.addFirstNode(new Point(distance, minY));
							setEdgeBends(edge, path);
							neighbourPath.addLast(edge);
							distance += step;
						}
					}
					edges = sides[3][2];
					if (!edges.isEmpty()) {
						EdgeList neighbourPath = sides[2][1];
						double length = (maxX - minX);
						if (!neighbourPath.isEmpty())
							length = (maxX - graph
									.getSourcePointAbs(neighbourPath
											.first()).x);

						double step = length / edges.size();
						double distance = maxX - length + 0.5 * step;

						while (!edges.isEmpty()) {
							edge = (Edge) edges.removeLast();

							path = graph.getPathPoints(edge);
							Point p1 = (Point) path.removeFirst();
							path.addFirstNode(new Point(distance, p1.y));
							path.addFirstNode(new Point(distance, maxY));

							setEdgeBends(edge, path);
							neighbourPath.addLast(edge);

							distance += step;
						}
					}
					edges = sides[2][0];
					if (!edges.isEmpty()) {
						EdgeList neighbourPath = sides[1][1];
						double length = (maxY - minY);
						if (!neighbourPath.isEmpty())
							length = (maxY - graph
									.getSourcePointAbs(neighbourPath
											.first()).y);

						double step = length / edges.size();
						double distance = maxY - length + 0.5 * step;

						while (!edges.isEmpty()) {
							edge = (Edge) edges.removeLast();

							path = graph.getPathPoints(edge);
							Point p1 = (Point) path.removeFirst();

							path.addFirstNode(new Point(p1.x, distance));
							path.addFirstNode(new Point(minX, distance));

							setEdgeBends(edge, path);
							neighbourPath.addLast(edge);

							distance += step;
						}
					}

					edges = sides[2][2];
					if (!edges.isEmpty()) {
						EdgeList neighbourPath = sides[3][1];
						double length = (maxY - minY);
						if (!neighbourPath.isEmpty())
							length = (maxY - graph
									.getSourcePointAbs(neighbourPath
											.last()).y);

						double step = length / edges.size();
						double distance = maxY - length + 0.5 * step;

						while (!edges.isEmpty()) {
							edge = (Edge) edges.removeFirst();

							path = graph.getPathPoints(edge);
							Point p1 = (Point) path.removeFirst();

							path.addFirstNode(new Point(p1.x, distance));
							path.addFirstNode(new Point(maxX, distance));

							setEdgeBends(edge, path);
							neighbourPath.addLast(edge);

							distance += step;
						}
					}
				}

				ns.advance();
			}
		}
		graph.disposeNodeMap(accessor);

		if (nodeBounds != null) {
			// Set to null so that a second call of run does not dispose the map again.
			splitter.getGraph().disposeNodeMap(nodeBounds);
			nodeBounds = null;
		}
	}

	/*
	 * The edges at a corner of a split node (dx, dy point out of it): those that start vertically
	 * beside the node go onto its left or right side, those that start horizontally above or below
	 * it onto its top or bottom side. When the ring is larger than the node, a corner can hold both,
	 * and so moved they cross. If the ring nodes of the vertical ones lie further out than those
	 * of the horizontal ones, the vertical ones go with the horizontal ones: they turn at rows
	 * between both, the outermost nearest the horizontal ones. Else, where the horizontal ones lie
	 * further out sideways, these go with the vertical ones at columns between both.
	 * A node against a line of its ring has edges of the middle groups that start at its corner
	 * (x, y) and run along that line; the corner's groups would be spread onto the side up to
	 * them, so they join those groups.
	 */
	private void joinCorner(EdgeList vertical, EdgeList horizontal, int dx, int dy,
			EdgeList verticalMiddle, EdgeList horizontalMiddle, double x, double y) {
		if (!vertical.isEmpty())
			takeOnLine(horizontalMiddle, horizontal, false, y);
		if (!horizontal.isEmpty())
			takeOnLine(verticalMiddle, vertical, true, x);
		if (vertical.isEmpty() || horizontal.isEmpty())
			return;
		double verticalY = furthest(vertical, false, -dy), horizontalY = furthest(horizontal, false, dy);
		double verticalX = furthest(vertical, true, dx), horizontalX = furthest(horizontal, true, -dx);
		if (dy * (verticalY - horizontalY) > 0)
			joinEdges(vertical, horizontal, false, dx, horizontalY, verticalY);
		else if (dx * (horizontalX - verticalX) > 0)
			joinEdges(horizontal, vertical, true, dy, verticalX, horizontalX);
	}

	// moves the edges whose source point lies on the line x (or y) = c
	private void takeOnLine(EdgeList from, EdgeList to, boolean x, double c) {
		for (Edge edge : from.toEdgeArray()) {
			Point p = graph.getSourcePointAbs(edge);
			if ((x ? p.x : p.y) == c) {
				from.remove(edge);
				to.add(edge);
			}
		}
	}

	// the x (y) of the source points of the edges that lies furthest in the direction dir
	private double furthest(EdgeList edges, boolean x, int dir) {
		double end = Double.NaN;
		for (EdgeCursor ec = edges.edges(); ec.valid(); ec.advance()) {
			Point p = graph.getSourcePointAbs(ec.currentEdge());
			double c = (x ? p.x : p.y) * dir;
			if (Double.isNaN(end) || c > end)
				end = c;
		}
		return end * dir;
	}

	/*
	 * Moves the edges to the other list. Each starts with a bend at its new x (or y) in line with
	 * its first point, and in front of it the same point, which the spreading onto the side
	 * replaces.
	 */
	private void joinEdges(EdgeList from, EdgeList to, final boolean x, final int out, double near, double far) {
		from.sort(new Comparator() {
			public int compare(Object e1, Object e2) {
				Point p1 = graph.getSourcePointAbs((Edge) e1), p2 = graph.getSourcePointAbs((Edge) e2);
				return Double.compare((x ? p2.y : p2.x) * out, (x ? p1.y : p1.x) * out);
			}
		});
		int count = from.size();
		for (int k = 0; !from.isEmpty(); k++) {
			Edge edge = from.removeFirstEdge();
			DoublyLinkedList path = graph.getPathPoints(edge);
			Point p1 = (Point) path.removeFirst();
			double c = near + (far - near) * (k + 0.5) / count;
			Point bend = x ? new Point(c, p1.y) : new Point(p1.x, c);
			path.addFirstNode(bend);
			path.addFirstNode(bend);
			setEdgeBends(edge, path);
			to.add(edge);
		}
	}

	/**
	 * Sets the path of an edge and the reversed path on its mirror edge.
	 */
	void setEdgeBends(Edge edge, DoublyLinkedList path) {
		// The list is reversed in place after being set, so the caller holds it in the mirror's
		// order afterwards.
		graph.setPathPoints(edge, path);
		// The ports are kept relative to the node centers and can read back a rounding apart from
		// the points given; the bends in line with them take them as they read back.
		DoublyLinkedList bends = graph.getBends(edge);
		if (!bends.isEmpty()) {
			bends.addFirst(inLine((Point) bends.removeFirst(), (Point) path.first(), graph.getSourcePointAbs(edge)));
			bends.addLast(inLine((Point) bends.removeLast(), (Point) path.last(), graph.getTargetPointAbs(edge)));
			graph.setBends(edge, bends);
		}
		Edge mirror = context.mirrorEdge(edge);
		path.reverse();
		graph.setPathPoints(mirror, path);
		bends.reverse();
		graph.setBends(mirror, bends);
	}

	// the bend with each coordinate it shares with the point given for a port taken from the port
	private static Point inLine(Point bend, Point given, Point port) {
		return new Point(bend.x == given.x ? port.x : bend.x, bend.y == given.y ? port.y : bend.y);
	}

	/*
	 * The center nearest to (x, y) of a box of w by h inside the face of the ring of a split node:
	 * (x, y) when the box fits there, else one with a side or a corner on a corner of the face (its
	 * small nodes and the bends of its edges). The compaction can bend a ring round other nodes, and
	 * a ring in one row has its face on one side, so the place by the small nodes alone can lie
	 * outside the face.
	 */
	private Point placeInRing(Node node, double x, double y, double w, double h) {
		java.util.List ring = new java.util.ArrayList(), corners = new java.util.ArrayList();
		for (EdgeCursor ec = node.outEdges(); ec.valid(); ec.advance())
			ring.add(firstNodeMap.get(ec.currentEdge()));
		java.awt.geom.Path2D.Double face = new java.awt.geom.Path2D.Double();
		for (int i = 0; i < ring.size(); i++) {
			Node from = (Node) ring.get(i), to = (Node) ring.get((i + 1) % ring.size());
			corners.add(splitGraph.getCenter(from));
			for (EdgeCursor ec = from.outEdges(); ec.valid(); ec.advance())
				if (ec.currentEdge().getTarget() == to)
					corners.addAll(splitGraph.getPoints(ec.currentEdge()));
		}
		for (int i = 0; i < corners.size(); i++) {
			Point p = (Point) corners.get(i);
			if (i == 0)
				face.moveTo(p.x, p.y);
			else
				face.lineTo(p.x, p.y);
		}
		// the box one unit smaller on each side, so it may lie against the ring
		Point best = new Point(x, y);
		double bestDistance = face.contains(x - w / 2 + 1, y - h / 2 + 1, w - 2, h - 2) ? 0 : Double.MAX_VALUE;
		for (int i = 0; i < corners.size() * 9 && bestDistance > 0; i++) {
			Point p = (Point) corners.get(i / 9);
			double cx = i % 3 == 0 ? x : p.x + (i % 3 == 1 ? w : -w) / 2;
			double cy = i % 9 < 3 ? y : p.y + (i % 9 < 6 ? h : -h) / 2;
			double distance = Math.abs(cx - x) + Math.abs(cy - y);
			if (distance < bestDistance && face.contains(cx - w / 2 + 1, cy - h / 2 + 1, w - 2, h - 2)) {
				best = new Point(cx, cy);
				bestDistance = distance;
			}
		}
		return best;
	}

	/*
	 * Median of both coordinate lists, or the middle of min and max if both are empty.
	 */
	private int medianCoordinate(DoublyLinkedList coords1,
			DoublyLinkedList coords2, int min, int max) {
		DoublyLinkedList c3 = new DoublyLinkedList();
		c3.addAll(coords1);
		c3.addAll(coords2);
		// With no boundary coordinates, the middle of min and max is used.
		if (c3.size() == 0)
			return (max + min) / 2;
		else
			c3.sortNatural();
		return medianValue(c3);
	}

	/*
	 * Gets the median coordinate clamped so that a node of the given size stays within min and max.
	 */
	private int clampedCoordinate(DoublyLinkedList coords1,
			DoublyLinkedList coords2, int min, int max, int size) {
		// A node at least as large as the span is placed by its size from min, not by the median.
		// Example: min 0, max 30 and size 40 give 20.
		if (size >= max - min)
			return min + size / 2;

		int res = medianCoordinate(coords1, coords2, min, max);
		if (res - size / 2 < min)
			res = min + size / 2;
		else if (res + size / 2 > max)
			res = max - size / 2;
		return res;
	}

	/*
	 * Gets the median value of a list of Integers
	 */
	private int medianValue(DoublyLinkedList list) {
		class IntComparator implements Comparator {
			public int compare(Object nextInt, Object nodeInt) {
				Integer nextInteger = (Integer) nextInt;
				Integer nodeInteger = (Integer) nodeInt;
				return nextInteger.intValue() - nodeInteger.intValue();
			}
		}
		list.sort(new IntComparator());
		Cursor c = list.cursor();
		// Index size/2 picks the upper median for even counts, so 10, 20, 30, 40 gives 30. The
		// list must not be empty.
		for (int i = 0; i < list.size() / 2; i++) {
			c.advance();
		}
		return ((Integer) c.current()).intValue();
	}

	//orders edges by their source points along the given side
	class SideComparator implements Comparator {
		GraphInterface graph;
		int side;

		public int compare(Object e1, Object e2) {
			Point p1 = RingNodeSplitter.this.graph.getSourcePointAbs((Edge) e1);
			Point p2 = RingNodeSplitter.this.graph.getSourcePointAbs((Edge) e2);
			double cmp = 0;
			switch (side) {
			case SIDE_TOP:
				cmp = p1.x - p2.x;
				break;
			case SIDE_LEFT:
				cmp = p2.y - p1.y;
				break;
			case SIDE_BOTTOM:
				cmp = p2.x - p1.x;
				break;
			case SIDE_RIGHT:
				cmp = p1.y - p2.y;
				break;
			default:
				break;
			}
			// Only the sign of the double difference is returned, since casting a difference below
			// 1 to int would give 0.
			return (cmp < 0) ? -1 : ((cmp > 0) ? 1 : 0);
		}
	}

	//face sizes for faces, node bounds for nodes
	static class CombinedMapping extends MapBase {
		NodeValueSetter sizeMap;
		AttributeAccessor nodeBounds;

		CombinedMapping(NodeValueSetter sizeMap, AttributeAccessor nodeBounds) {
			this.sizeMap = sizeMap;
			this.nodeBounds = nodeBounds;
		}

		public Object get(Object object) {
			// Faces get their stored Dimension and copied nodes their bounds; any other key
			// throws.
			if (object instanceof NodeRef) {
				return sizeMap.get(object);
			}
			if (object instanceof Node) {
				return nodeBounds.get(object);
			}
			throw new IllegalStateException("Illegal Type " + object);
		}

	}
}
