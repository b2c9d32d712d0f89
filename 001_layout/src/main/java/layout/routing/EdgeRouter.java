/*
 * Makes room for edge labels between consecutive node paths and then places those labels.
 * routeEdges runs first: where a path has a labeled out edge that crossesBend accepts, it inserts
 * a new path right after it and splits each out edge of the path through a 1x1 dummy node in that
 * path. It then hands each split edge's labels to dummy nodes of its chain, and
 * assignBendCoordinates sizes those nodes and stores label positions relative to each node. The
 * nodes, the realEdges and nodeIndex maps and the bendMap are shared across these steps. After the
 * nodes are placed, applyOffsets makes the label positions absolute, spreads labels of reversed
 * edges and self-loops, and releases bendMap, so it needs a prior routeEdges that passed canRoute.
 */
package layout.routing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import geom.Point;
import app.labellayout.LabelLayoutKeys;
import app.labellayout.LabelPlacement;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;

/**
 * Reserves space for edge labels: inserts paths of dummy nodes between the
 * given paths where labels need them, sizes these nodes by their labels and
 * moves the labels to their final positions afterwards.
 * 
 */
class EdgeRouter {
	private LayoutGraph layout;

	/**
	 * Maps each label dummy node to the list of labels it carries; created in routeEdges and
	 * removed at the end of applyOffsets.
	 */
	private AttributeAccessor bendMap;

	private boolean enabled;

	/**
	 * Orders labels in sortBends and sortBendsOf; reverseOrder gives the opposite order.
	 */
	private static Comparator forwardOrder =
		new PortOrderComparator(false);

	private static Comparator reverseOrder =
		new PortOrderComparator(true);

	/**
	 * Maps each node to the index of its path in the extended path list, which is also its index
	 * into the key list built in routeEdges.
	 */
	private AttributeAccessor nodeIndex;

	/**
	 * Maps each dummy node to the original edge it replaces; null marks a node of the input graph.
	 */
	private AttributeAccessor realEdges;

	/**
	 * Per original edge flag; when true the labels are mirrored vertically and the ends chosen for
	 * placements 1 and 2 swap.
	 */
	private DataMap2 portSides;

	/**
	 * While true, only paths with a labeled edge that crossesBend accepts get a dummy path after
	 * them; while false, every path except the last gets one and no labels are searched.
	 */
	private boolean ready = false;

	public EdgeRouter(LayoutGraph layout, AttributeAccessor nodeIndex,
			AttributeAccessor realEdges, DataMap2 portSides) {
		this.layout = layout;
		this.nodeIndex = nodeIndex;
		this.realEdges = realEdges;
		this.portSides = portSides;
		ready = true;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Inserts label dummy paths where needed and returns the extended list
	 * of paths.
	 */
	public EdgePath[] routeEdges(EdgePath[] edgePaths) {
		if (!canRoute())
			return edgePaths;

		AttributeAccessor edgeKeys = LayoutKeys.createIndexAccessor(layout);

		// Position of each node inside its own path, indexed by node index, handed to both
		// comparators below.
		int[] startPos = new int[layout.nodeCount()];

		for (int i = 0; i < edgePaths.length; i++) {
			int offset = 0;
			for (Segment segment = edgePaths[i].getSegments(); segment
					.hasNext(); segment.next()) {
				Node node = segment.getHead();
				startPos[node.getIndex()] = offset;
				offset++;
			}
		}
		EdgeComparator portSor = new EdgeComparator(startPos, (byte) 0);
		EdgeComparator edgeSor = new EdgeComparator(startPos, (byte) 1);
		layout.setComparators(edgeSor, portSor);

		DoublyLinkedList tempEdgeList = new DoublyLinkedList();

		// build list of default keys.
		Object defaultKeys[] = new Object[edgePaths.length];
		// Holds one key per path; the insert further down keeps its indices matching tempEdgeList.
		List keyList = new ArrayList(edgePaths.length * 2);
		for (int i = 0; i < edgePaths.length; ++i) {
			defaultKeys[i] = LayoutKeys.getEdgeKey(edgePaths[i], edgeKeys);
			keyList.add(defaultKeys[i]);
		}

		for (int i = 0; i < edgePaths.length; ++i) {
			EdgePath ep = edgePaths[i];
			// The index this path gets in the extended list, and the index of a dummy path
			// inserted right after it.
			Integer startCount = new Integer(tempEdgeList.size());
			Integer endCount = new Integer(tempEdgeList.size() + 1);
			tempEdgeList.add(ep);

			// Now try to search for labels in the current path
			boolean routeEdge = !ready;
			DataMap2 labelMap =
				layout.getDataMap(LabelLayoutKeys.edgeLabelKey);

			ListCell lc;
			// Stops after the first node with a labeled out edge that crossesBend accepts; the
			// loop after it indexes the remaining nodes.
			for (lc = ep.getFirstCell(); lc != null && !routeEdge; lc =
				lc.next()) {
				Node currentNode = (Node) lc.getInfo();

				nodeIndex.set(currentNode, startCount);
				// skip nodes that already stand for a real edge
				if (realEdges.get(currentNode) != null)
					continue;

				// look for labels at the outgoing edges
				for (Edge e = currentNode.firstOutEdge(); e != null
						&& !routeEdge; e = e.getNextOut()) {
					// For an edge into a dummy node the labels belong to the original edge that
					// the dummy stands for.
					Edge key = (Edge) realEdges.get(e.getTarget());
					LabelPlacement[] labels;
					if (key == null)
						labels = (LabelPlacement[]) labelMap.get(e);
					else
						labels = (LabelPlacement[]) labelMap.get(key);
					// the edge has labels, at least one
					if (labels != null && labels.length > 0)
						if (!crossesBend(e, keyList)) {
							routeEdge = true;
							break;
						}
				}
			}
			// index the remaining cells of the path
			for (; lc != null; lc = lc.next())
				nodeIndex.set(lc.getInfo(), startCount);

			// No dummy path follows the last path, nor, while ready is true, a path without such a
			// labeled edge.
			if (ready && !routeEdge || i >= edgePaths.length - 1)
				continue;
			// insert a new path of dummy nodes after this one
			EdgePath newPath = new EdgePath();
			tempEdgeList.add(newPath);
			// The dummy path's key goes at its own index, moving the keys of later paths up one
			// place so keyList stays aligned with tempEdgeList.
			keyList.add(tempEdgeList.size() - 1, LayoutKeys.DUMMY_KEY);
			for (Segment segment = ep.getSegments(); segment.hasNext(); segment.next()) {
				Node source = segment.getHead();
				// The degree is read before edges are added, so only the original out edges are
				// split, not the new source-to-bend edges.
				int degree = source.getOutDegree();
				EdgeCursor targets = source.getOutEdges();
				for (; degree > 0; --degree) {
					Edge temp = targets.currentNode();
					Node target = temp.getTarget();
					Node bend = layout.createNode();
					edgeKeys.set(bend, LayoutKeys.DUMMY_KEY);
					layout.setSize(bend, 1, 1);
					Edge f = layout.createEdge(source, bend);
					Edge g = layout.createEdge(bend, target);
					layout.getEdgeLayout(f).setSourcePoint(
						layout.getEdgeLayout(temp).getSourceOffset());
					layout.getEdgeLayout(g).setTargetPoint(
						layout.getEdgeLayout(temp).getTargetOffset());
					// A dummy inherits the original edge of its source or target, so a whole chain
					// maps to the one edge it was split from; only an edge between two input nodes
					// maps to itself.
					Object a = realEdges.get(source);
					if (a == null)
						a = realEdges.get(target);
					if (a == null)
						a = temp;
					realEdges.set(bend, a);
					newPath.add(bend);

					// Dummy nodes belong to the new path at endCount, right after the current
					// path.
					nodeIndex.set(bend, endCount);
					layout.removeEdge(temp);
					targets.next();
				}
			}
		}

		// distribute the labels of each split edge among its dummy nodes
		Node[] nodes = new Node[tempEdgeList.size()];
		bendMap = layout.createNodeMap();
		// Each edge from an input node into a dummy starts a chain; the labels of its original
		// edge are handed to nodes along that chain.
		for (EdgeCursor bigNodes = layout.getEdgeCursor(); bigNodes.hasNext();) {
			Edge bigEdge = bigNodes.currentNode();

			if (realEdges.get(bigEdge.getSource()) == null
					&& realEdges.get(bigEdge.getTarget()) != null) {
				Edge tmp = (Edge) realEdges.get(bigEdge.getTarget());

				LabelPlacement labels[] = getBends(tmp);
				if (labels != null && labels.length > 0) {
					int nodesIndex = 0;
					// gather nodes
					Edge tempEdge = bigEdge;
					// Follows first out edges until an input node is reached, keeping only nodes
					// that lie in dummy, source or target paths.
					while (realEdges.get(tempEdge.getTarget()) != null) {
						Node node = tempEdge.getTarget();
						Object typeKey = keyList.get(nodeIndex.getInt(node));
						if (typeKey == LayoutKeys.DUMMY_KEY
								|| typeKey == LayoutKeys.SOURCE_KEY
								|| typeKey == LayoutKeys.TARGET_KEY) {
							nodes[nodesIndex++] = node;
						}
						tempEdge = node.firstOutEdge();
					}

					Node labelNode = null;
					for (int j = 0; j < labels.length; j++) {
						// The low three bits pick the node: 0 and 4 the middle one, 1 and 2 an end
						// chosen by portSides, other values the first. With three collected nodes,
						// codes 0 and 4 take nodes[1], and code 1 takes nodes[0], or nodes[2] when
						// portSides is true.
						switch (labels[j].getPlacement() & 7) {
						case 0:
						case 4:
							labelNode = nodes[nodesIndex / 2];
							break;

						case 1:
							labelNode =
								nodes[portSides.getBoolean(tmp) ? nodesIndex - 1 : 0];
							break;

						case 2:
							labelNode =
								nodes[portSides.getBoolean(tmp) ? 0 : nodesIndex - 1];
							break;

						default:
							labelNode = nodes[0];
							break;
						}
						addBend(labelNode, labels[j]);
					}
				}
			}
			bigNodes.next();
		}
		assignBendCoordinates();
		return (EdgePath[]) tempEdgeList.toArray(new EdgePath[tempEdgeList.size()]);
	}

	/**
	 * Appends to the node's list, creating it on first use, so one node can carry several labels.
	 */
	private void addBend(Node labelNode, LabelPlacement label) {
		DoublyLinkedList list = (DoublyLinkedList) bendMap.get(labelNode);
		if (list == null) {
			list = new DoublyLinkedList();
			bendMap.set(labelNode, list);
		}
		list.add(label);
	}

	/**
	 * Largest offsetX among the labels, 0 for an empty list.
	 */
	double maxWidth(List labels) {
		double maxWidth = 0;
		for (int i = 0; i < labels.size(); i++) {
			maxWidth = Math.max(((LabelPlacement) labels.get(i)).getOffsetX(),
				maxWidth);
		}
		return maxWidth;
	}

	/**
	 * Sizes each label dummy node to fit its labels and stores label positions relative to the
	 * node's top left corner; applyOffsets later adds the node's final position.
	 */
	private void assignBendCoordinates() {
		List top = new ArrayList(5);
		List bottom = new ArrayList(5);
		List center = new ArrayList(5);
		for (Segment nodeCursor = layout.getNodes(); nodeCursor.hasNext();) {
			Node node = nodeCursor.getHead();
			DoublyLinkedList list = (DoublyLinkedList) bendMap.get(node);
			if (list != null) {
				LabelPlacement labels[] =
					(LabelPlacement[]) list.toArray(new LabelPlacement[list.size()]);
				Edge realEdge = (Edge) realEdges.get(node);

				if (realEdge == null)
					throw new IllegalStateException(
						"realEdge == null: Can't be!!!");

				// offsetX serves as label width and offsetY as height: top-side (16) and
				// bottom-side (32) labels set the width on either side of the edge line, and
				// center labels need half their width on each side. A top label 10 wide and a
				// center label 30 wide give topMax 15.
				double topMax = 0.0;
				double botMax = 0.0;
				double bigMaxWidth = 0.0;

				for (int i = 0; i < labels.length; i++) {
					LabelPlacement label = labels[i];
					// get side
					int pRot = label.getPlacement() & 0x38;
					if (pRot == 16) {
						topMax = Math.max(topMax, label.getOffsetX());
					} else if (pRot == 32) {
						botMax = Math.max(botMax, label.getOffsetX());
					} else {
						bigMaxWidth = Math.max(bigMaxWidth, label.getOffsetX());
					}
				}

				if (bigMaxWidth > topMax * 2d)
					topMax = bigMaxWidth / 2d;
				if (bigMaxWidth > botMax * 2d)
					botMax = bigMaxWidth / 2d;

				// Stacks the label groups by low bits in the order 1, 4, 0, 2; labels whose low
				// bits are 3, 5, 6 or 7 get no position here.
				byte[] posOrder =
					new byte[] { 1, 4, 0, 2 };
				double height = 0d;

				for (int posNr = 0; posNr < posOrder.length; posNr++) {
					top.clear();
					bottom.clear();
					center.clear();

					for (int m = 0; m < labels.length; m++) {
						LabelPlacement label = labels[m];
						if ((label.getPlacement() & 7) == posOrder[posNr]) {
							int pRot = label.getPlacement() & 0x38;
							switch (pRot) {
							case 16:
								top.add(label);
								break;
							case 32:
								bottom.add(label);
								break;
							default:
								center.add(label);
							}
						}
					}

					// Top and bottom labels of a group stack side by side from the same height,
					// then center labels follow below the taller stack.
					double topY = height;
					double botY = height;

					for (int m = 0; m < top.size(); m++) {
						LabelPlacement label = (LabelPlacement) top.get(m);
						// The edge line runs at x = botMax: top labels start there and bottom
						// labels end there.
						label.setPosition(botMax, topY);
						topY += label.getOffsetY();
					}

					for (int m = 0; m < bottom.size(); m++) {
						LabelPlacement label = (LabelPlacement) bottom.get(m);
						label.setPosition(botMax - label.getOffsetX(), botY);
						botY += label.getOffsetY();
					}
					height = Math.max(topY, botY);

					for (int m = 0; m < center.size(); m++) {
						LabelPlacement label = (LabelPlacement) center.get(m);
						label.setPosition(botMax - label.getOffsetX()
								/ 2.0, height);
						height += label.getOffsetY();
					}
				}
				// set node size
				layout.setSize(node, topMax + botMax, height);

				// set the end points of the adjacent edges
				Point p = new Point(-(topMax + botMax) / 2.0
						+ botMax, -height / 2d);
				// The node is topMax + botMax wide and the edge ends meet its top and bottom at x
				// = botMax from its left side: with topMax 15 and botMax 5 the offset from the
				// center is -10 + 5 = -5.
				layout.setTargetPoint(node.firstInEdge(), p);
				p = new Point(-(topMax + botMax) / 2.0 + botMax, height / 2d);
				layout.setSourcePoint(node.firstOutEdge(), p);

				// find out flipped edges
				if (portSides.getBoolean(realEdge)) {
					// Mirrors each label within the node height: y becomes height minus label
					// height minus y.
					for (int i = 0; i < labels.length; i++) {
						LabelPlacement label = labels[i];
						label.setPosition(label.getX(), height - label.getOffsetY()
								- label.getY());
					}
				}

			}// one node
			nodeCursor.next();
		}// all nodes
	}

	/**
	 * Returns null when the graph has no label map, else whatever the map holds for the edge.
	 */
	public LabelPlacement[] getBends(Edge e) {
		DataMap2 labelMap =
			layout.getDataMap(LabelLayoutKeys.edgeLabelKey);
		if (labelMap == null)
			return null;
		return (LabelPlacement[]) labelMap.get(e);
	}

	private LabelPlacement[] getBendArray(Node labelNode) {
		DoublyLinkedList list = (DoublyLinkedList) bendMap.get(labelNode);
		if (list != null)
			return (LabelPlacement[]) list.toArray(new LabelPlacement[list.size()]);
		return null;
	}

	/**
	 * Routing works only while enabled and while the graph holds a label map.
	 */
	private boolean canRoute() {
		if (!isEnabled())
			return false;
		DataMap2 labelMap =
			layout.getDataMap(LabelLayoutKeys.edgeLabelKey);
		if (labelMap == null)
			return false;
		return true;
	}

	public void applyOffsets(EdgeList reversedEdges) {
		if (!canRoute()) {
			return;
		}
		
		// move the labels by the final positions of their nodes
		for (Segment segment = layout.getNodes(); segment.hasNext(); segment.next()) {
			Node bend = segment.getHead();
			LabelPlacement[] labels = getBendArray(bend);
			if (labels != null) {
				Edge originalEdge = (Edge) realEdges.get(bend);
				if (originalEdge == null)
					throw new IllegalStateException(
						"realEdge == null: Can't be!!!");
				NodeLayout nl = layout.getLayout(bend);
				// Label positions are relative to the node's top left corner, so adding the node's
				// x and y makes them absolute.
				double bxo = nl.getX();
				double byo = nl.getY();
				nl.getHeight(); 
				nl.getWidth(); 

				for (int i = 0; i < labels.length; ++i) {
					LabelPlacement label = labels[i];
					double eol = label.getX();
					double eov = label.getY();
					label.setPosition(eol + bxo, eov + byo);
				}
			}
		}
		sortBendsOf(reversedEdges);
		sortBends();
		// bendMap is no longer needed once every label has its absolute position.
		layout.removeAccessor(bendMap);
	}

	public void sortBends() {
		// Sort the labels of every self-loop and spread them along its first
		// and last horizontal bend segments.
		for (EdgeCursor nc = layout.getEdgeCursor(); nc.hasNext(); nc.next()) {
			if (nc.currentNode().isLoop()) {
				Edge edge = nc.currentNode();
				LabelPlacement[] labels = getBends(edge);
				if (labels != null) {
					// forwardOrder puts position 1 labels at the front and position 2 labels at
					// the back, which is where the two spread passes take them from.
					Arrays.sort(labels, forwardOrder);
					DoublyLinkedList bendf = layout.getBendList(edge);
					Point[] nodes =
						(Point[]) bendf.toArray(new Point[bendf.size()]);
					Point a = nodes[0];

					// Detect and distribute labels at the first horizontal segment, if any.
					for (int i = 1; i < nodes.length; i++) {
						Point b = nodes[i];
						// Equal y of two consecutive bends marks a horizontal segment; labels are
						// placed starting next to its first point a.
						if (a.getY() == b.getY()) {
							spreadBends(a, b, labels, true);
							break;
						}
						a = b;
					}

					// Detect and distribute labels at the last horizontal segment, if any.
					a = nodes[nodes.length - 1];
					for (int i = nodes.length - 2; i >= 0; i--) {
						Point b = nodes[i];
						if (a.getY() == b.getY()) {
							spreadBends(a, b, labels, false);
							break;
						}
						a = b;
					}
				}
			}
		}
	}

	public void sortBendsOf(EdgeList reversedEdges) {
		// Sort the labels of each given edge and spread them along its first
		// and last horizontal bend segments.
		for (EdgeCursor nc = reversedEdges.cursor(); nc.hasNext(); nc.next()) {
			Edge edge = nc.currentNode();
			LabelPlacement[] labels = getBends(edge);
			if (labels != null) {
				Arrays.sort(labels, forwardOrder);
				DoublyLinkedList bendf = layout.getBendList(edge);
				Point[] nodes = (Point[]) bendf.toArray(new Point[bendf.size()]);
				Point a = nodes[0];

				// Detect and distribute labels at the first horizontal segment, if any.
				for (int i = 1; i < nodes.length; i++) {
					Point b = nodes[i];
					if (a.getY() == b.getY()) {
						spreadBends(a, b, labels, true);
						break;
					}
					a = b;
				}

				// Detect and distribute labels at the last horizontal segment, if any.
				a = nodes[nodes.length - 1];
				for (int i = nodes.length - 2; i >= 0; i--) {
					Point b = nodes[i];
					// Walking backwards, a is the later bend of the pair, so the second pass
					// starts from the end of the edge's last horizontal segment.
					if (a.getY() == b.getY()) {
						spreadBends(a, b, labels, false);
						break;
					}
					a = b;
				}

			}
		}
	}

	/**
	 * Places labels in a row starting 10 units past a towards b, 10 units apart, each centred
	 * vertically on a's y. The forward pass takes labels from the front until one has placement
	 * exactly 2; the backward pass takes them from the back while placement is exactly 2. Going
	 * right from a.x = 100 with widths 20 and 30, labels land at x 110 and 140.
	 */
	void spreadBends(Point a, Point b, LabelPlacement[] labels,
			boolean leftToRight) {
		// Detect growing direction.
		boolean labelsAreRight = a.getX() < b.getX();
		if (labelsAreRight) {
			if (leftToRight) {
				// Labels list is sorted. Now distribute the labels horizontally.
				double col = a.getX() + 10;
				double row = a.getY();
				for (int i = 0; i < labels.length; i++) {
					LabelPlacement ll = labels[i];
					if (ll.getPlacement() == 2) {
						break; // stop at the first label with placement 2
					}
					ll.setPosition(col, row - ll.getOffsetY() / 2);
					col += ll.getOffsetX() + 10;
				}
			} else {
				// Labels list is sorted descending. Now distribute the
				// labels
				// horizontally.
				double col = a.getX() + 10;
				double row = a.getY();
				for (int i = labels.length - 1; i >= 0; --i) {
					LabelPlacement ll = labels[i];
					if (ll.getPlacement() != 2) {
						break; // stop at the first label without placement 2
					}
					ll.toPoint();
					ll.setPosition(col, row - ll.getOffsetY() / 2);
					col += ll.getOffsetX() + 10;
				}
			}
		} else {
			if (leftToRight) {
				// Labels list is sorted. Now distribute the labels horizontally.
				double col = a.getX() - 10;
				double row = a.getY();
				for (int i = 0; i < labels.length; i++) {
					LabelPlacement ll = labels[i];
					if (ll.getPlacement() == 2) {
						break; // stop at the first label with placement 2
					}
					// Going left a label ends at col, so its x is col minus its width: from a.x =
					// 100 widths 20 and 30 give x 70 and 30.
					ll.setPosition(col - ll.getOffsetX(), row - ll.getOffsetY() / 2);
					col -= ll.getOffsetX() + 10;
				}
			} else {
				// Labels list is sorted descending. Now distribute the labels
				// horizontally.
				double col = a.getX() - 10;
				double row = a.getY();
				for (int i = labels.length - 1; i >= 0; --i) {
					LabelPlacement ll = labels[i];
					if (ll.getPlacement() != 2) {
						break; // stop at the first label without placement 2
					}
					ll.setPosition(col - ll.getOffsetX(), row - ll.getOffsetY() / 2);
					col -= ll.getOffsetX() + 10;
				}
			}
		}
	}

	/**
	 * Walks e's dummy chain backwards and forwards, moving sPosition one path index per node, and
	 * returns true as soon as a node's path key is a source or target key; such an edge makes no
	 * dummy path be inserted.
	 */
	private boolean crossesBend(Edge e, List keyList) {
		int sPosition;
		// search towards the source
		Edge forward = e;
		sPosition = nodeIndex.getInt(forward.getSource());
		while (realEdges.get(forward.getSource()) != null) {
			if (keyList.get(sPosition) == LayoutKeys.TARGET_KEY
					|| keyList.get(sPosition) == LayoutKeys.SOURCE_KEY)
				return true;
			forward = forward.getSource().firstInEdge();
			--sPosition;
		}
		// search towards the target
		Edge backward = e;
		// The forward search starts at the path after the source's path.
		sPosition = nodeIndex.getInt(backward.getSource()) + 1;
		while (realEdges.get(backward.getTarget()) != null) {
			backward = backward.getTarget().firstOutEdge();
			if (keyList.get(sPosition) == LayoutKeys.TARGET_KEY
					|| keyList.get(sPosition) == LayoutKeys.SOURCE_KEY)
				return true;
			++sPosition;
		}
		return false;
	}

	/**
	 * Drops the references to the graph and its maps; nothing here sets them again.
	 */
	public void clear() {
		portSides = null;
		realEdges = null;
		bendMap = null;
		nodeIndex = null;
		layout = null;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	/**
	 * Compares the low three bits first (1 before others before 2), then the side bits 0x38 (16
	 * before 32 before others); reversed swaps the operands, which flips the whole order.
	 */
	private static class PortOrderComparator implements Comparator {
		boolean reversed;

		PortOrderComparator(boolean reversed) {
			this.reversed = reversed;
		}

		public int compare(Object a, Object b) {
			byte s1, s2;
			if (reversed) {
				s1 = ((LabelPlacement) a).getPlacement();
				s2 = ((LabelPlacement) b).getPlacement();
			} else {
				s1 = ((LabelPlacement) b).getPlacement();
				s2 = ((LabelPlacement) a).getPlacement();
			}

			int r2 = s2 & 0x38;
			int r1 = s1 & 0x38;
			int c2 = s2 & 7;
			int c1 = s1 & 7;
			if (c2 == c1) {
				if (r2 == r1)
					return 0;
				else if (r2 == 16)
					return -1;
				else if (r1 == 16)
					return 1;
				else if (r2 == 32)
					return -1;
				else if (r1 == 32)
					return 1;
				else
					return 0;
			} else {
				if (c2 == 1)
					return -1;
				else if (c2 == 2)
					return 1;
				else if (c1 == 1)
					return 1;
				else if (c1 == 2)
					return -1;
				else
					return 0;
			}
		}
	}
}
