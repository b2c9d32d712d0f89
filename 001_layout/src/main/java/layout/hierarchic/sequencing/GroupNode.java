/*
 * Models one level of nested groups in a layered drawing as a tree whose entries are plain nodes
 * and child GroupNodes. Each group covers the layers from firstLayer to lastLayer.
 * updateLayerRange widens these spans bottom-up, and collectLayerMembers then fills one list per
 * layer. Every getLayer-based method depends on those lists. Ordering runs recursively per layer:
 * computeBarycenter and orderByWeights sort entries by weight, computeSuccessorSets and
 * compareOrder derive which sibling groups must precede others, and orderLayer moves groups to
 * respect that. The remaining methods flatten, expand, resize and route the ordered result.
 */
package layout.hierarchic.sequencing;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgePath;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import app.dominators.NetworkChecks;
import app.dominators.TransitiveEdgeUtil;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import app.layout.grouping.LayoutKeys;
import app.util.Comparators;
import app.util.Accessors;
import geom.Dimension2D;
import geom.Rectangle2;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

class GroupNode {

	GroupNode parent;
	Node node;
	/**
	 * Children in insertion order; members mirrors them as a set so addChild can reject
	 * duplicates.
	 */
	private DoublyLinkedList children;
	/**
	 * firstLayer and lastLayer bound the layer span. Most methods treat a null value as "this
	 * group occupies no layer" and return early.
	 */
	Group firstLayer;
	Group lastLayer;
	/**
	 * Filled by computeBarycenter for the last layer it was run on. The totals include every
	 * nested group below this one.
	 */
	float fixedWeightSum;
	float unfixedWeightSum;
	int fixedCount;
	int unfixedCount;
	/**
	 * One list per layer of the span, indexed by layer index minus firstLayer's index.
	 */
	WeightedEdgeList[] layers;
	private float barycenter;
	/**
	 * Position among sibling groups in the current layer, counted over groups only. It is -1 when
	 * the layer lies outside the span or after reset.
	 */
	int index;
	ListCell nodeList;
	boolean marked;
	/**
	 * Bits are groupIndex values of sibling groups that must come after this one, built by the
	 * parent's computeSuccessorSets.
	 */
	BitSet successors;
	int groupIndex;
	boolean processed;
	Rectangle2D bounds;
	double weightOffset;
	double cachedOffset;
	double labelHeight;
	public Rectangle2 nodeBounds;
	public Group minLayerTarget;
	public Group maxLayerTarget;
	OrthogonalRouter layoutContext;
	HashSet members;
	private static final int HIGH_PRIORITY = 2;
	private static final int LOW_PRIORITY = 1;
	double baseOffset;
	double spacingOffset;
	/**
	 * Sort keys for sortLayerByWeight, cleared at the start of each call that finds a mode-15
	 * node.
	 */
	HashMap weights = new HashMap();

	/**
	 * A null node marks the root: it gets no bounds and prints as "root".
	 */
	GroupNode(OrthogonalRouter context, Node node) {
		layoutContext = context;

		if (node != null) {
			NodeLayout nodeLayout;

			this.node = node;
			nodeLayout = ((LayoutGraph) node.getGraph()).getNodeLayout(node);
			nodeBounds = new Rectangle2(nodeLayout.getX(), nodeLayout.getY(),
			                            nodeLayout.getWidth(),
			                            nodeLayout.getHeight());
		}

		children = new DoublyLinkedList();
		members = new HashSet();
	}

	/**
	 * Adding a child that is already present does nothing, so each child appears once.
	 */
	void addChild(Object child) {
		if (!members.contains(child)) {
			children.addLast(child);
			members.add(child);
		}
	}

	/**
	 * Lifts mode-15 nodes out of the layer and puts them back near one end. Each such node's key
	 * is the mean getNodeTotal of its neighbours. If the key is nearer the first entry's total it
	 * goes to ports1, otherwise (ties included) to ports2. Example: first 2, last 10, neighbours 3
	 * and 5 give 4, and |4-2| < |10-4| sends it to ports1. Child groups are handled recursively on
	 * their own lists. A layer outside the span is left untouched.
	 */
	public void sortLayerByWeight(EntrySet es, int layer,
	                              LayoutDataProvider nodeData) {
		if (firstLayer == null || lastLayer == null)
			return;

		if (firstLayer.getLayerIndex() > layer || lastLayer.getLayerIndex() < layer)
			return;

		boolean clean = false;
		WeightedEdgeList layerNodes = getLayer(layer);
		EdgePath ports1 = null;
		EdgePath ports2 = null;
		// Both ends of the layer are cast to Node, so the layer must start and end with plain
		// nodes.
		int min = nodeData.getEdgeStyle((Node) layerNodes.getFirst()).getNodeTotal();
		int max = nodeData.getEdgeStyle((Node) layerNodes.getLast()).getNodeTotal();

		for (ListCell cell = layerNodes.firstNode(); cell != null; cell = cell.next()) {
			if (cell.getValue() instanceof Node) {
				Node node = (Node) cell.getValue();
				LayoutContext inf = nodeData.getEdgeStyle(node);

				if (inf.getMode() == 15) {
					// The key map and both lists are set up once per call, on the first mode-15
					// node.
					if (!clean) {
						weights.clear();

						ports1 = new EdgePath();
						ports2 = new EdgePath();
					}

					clean = true;

					// Nodes without neighbours have no key and stay where they are.
					if (inf.getNodeCount() > 0) {
						ListCell opposite;
						double sum = 0;

						for (opposite = inf.getNodeLocations(); opposite != null;
								opposite = opposite.next()) {
							Edge e = (Edge) opposite.getValue();

							sum += nodeData.getEdgeStyle(e.getOpposite(node)).getNodeTotal();
						}

						double weight = sum / inf.getNodeCount();

						if (Math.abs(weight - min) < Math.abs(max - weight)) {
							ports1.add(node);
							weights.put(node, new Double(weight));
						} else {
							ports2.add(node);
							// Stored negated so that the ascending sort orders ports2 by
							// descending weight.
							weights.put(node, new Double(-weight));
						}

						layerNodes.unlink(cell);
					}
				}
			} else
				((GroupNode) cell.getValue()).sortLayerByWeight(es, layer, nodeData);
		}

		if (clean) {
			Comparator comp = Comparators.doubleComparator(Accessors.valueComparator(weights));

			ports1.sort(comp);
			ports2.sort(comp);

			while (!ports1.isEmpty())
				layerNodes.insertAfter(ports1.removeFirst(), layerNodes.firstNode());

			while (!ports2.isEmpty())
				layerNodes.insertBefore(ports2.removeFirst(), layerNodes.lastNode());
		}
	}

	/**
	 * Sets the layer's weight to the tallest plain node or nested layer weight. Example: heights
	 * 20 and 30 plus a child weight of 40 give 40. Each child is sized first. Then the child's
	 * first and last layer entries, which must be nodes with a layout, are stretched to the
	 * child's weight.
	 */
	void computeSize(Group group, LayoutGraph graph) {
		int layer = group.getLayerIndex();
		WeightedEdgeList layerNodes = getLayer(layer);

		layerNodes.weight = 0;

		for (ListCell cell = layerNodes.firstNode(); cell != null; cell = cell.next()) {
			if (cell.getValue() instanceof Node) {
				NodeLayout nodeLayout;

				nodeLayout = graph.getNodeLayout(cell.getValue());
				layerNodes.weight = Math.max(layerNodes.weight,
				                             nodeLayout.getHeight());
			} else {
				GroupNode child = (GroupNode) cell.getValue();

				child.computeSize(group, graph);

				WeightedEdgeList old = child.getLayer(layer);
				NodeLayout first = graph.getNodeLayout(old.getFirst());

				first.setSize(first.getWidth(), old.weight);

				NodeLayout last = graph.getNodeLayout(old.getLast());

				last.setSize(last.getWidth(), old.weight);

				layerNodes.weight = Math.max(layerNodes.weight, old.weight);
			}
		}
	}

	/**
	 * Numbers child groups 0, 1, … in layer order, skipping plain nodes, and recurses. Example:
	 * [n, G1, n, G2] gives G1 = 0 and G2 = 1. Unlike most methods there is no null check, so the
	 * span must be set.
	 */
	void assignLayerIndex(int layer) {
		if (firstLayer.getLayerIndex() > layer || lastLayer.getLayerIndex() < layer)
			index = -1;
		else {
			DoublyLinkedList v = getLayer(layer);

			ListCell cell = v.firstNode();
			int last = 0;

			for (; cell != null; cell = cell.next())
				if (cell.getValue() instanceof GroupNode) {
					GroupNode child = (GroupNode) cell.getValue();

					child.index = last++;

					child.assignLayerIndex(layer);
				}
		}
	}

	/**
	 * Checks that sibling groups keep one left-to-right order across all layers. Each pair of
	 * groups that follow each other in a layer becomes an edge, ignoring plain nodes between them.
	 * Example: layer 1 holds A, B and layer 2 holds B, A; the second layer finds the opposite edge
	 * already there and throws. Longer contradictions such as A<B, B<C, C<A are caught by the
	 * cycle test.
	 */
	void buildGroupingGraph() {
		Graph graph = new Graph();
		AttributeAccessor map = graph.getNodeMap();

		if (firstLayer == null || lastLayer == null)
			return; 
		else {
			int first = firstLayer.getLayerIndex();
			int last = lastLayer.getLayerIndex();
			int index = 0;

			HashMap nodeMap = new HashMap();

			for (int i = first; i <= last; i++) {
				DoublyLinkedList v = getLayer(i);

				ListCell cell = v.firstNode();
				Node previous = null;
				GroupNode previousGroup = null;

				for (; cell != null; cell = cell.next()) {
					Object child = cell.getValue();

					if (child instanceof GroupNode) {
						GroupNode group = (GroupNode) child;

						Node vertex = (Node) nodeMap.get(group);

						if (vertex == null) {
							vertex = graph.createNode();
							nodeMap.put(group, vertex);
							map.set(vertex, group);
							// groupIndex follows the order in which groups are first met, scanning
							// layers top-down.
							group.groupIndex = index++;
						}

						if (previous != null && previous.findEdge(vertex) == null) {
							if (vertex.findEdge(previous) != null)
								throw new IllegalStateException("grouping inconsistent "
								                                + previousGroup + " <-- " + group);
							graph.createEdge(previous, vertex);
						}

						previous = vertex;
						previousGroup = group;
					}
				}
			}

			if (NetworkChecks.hasCycle(graph))
				throw new IllegalStateException("grouping inconsistent");
		}
	}

	/**
	 * Writes the layer's plain nodes depth-first into consecutive cells starting at e and returns
	 * the cell after the last one written. Example: [n1, G(n2, n3), n4] fills n1, n2, n3, n4. The
	 * chain must hold at least that many cells.
	 */
	ListCell collectLayerNodes(int layer, ListCell e) {
		DoublyLinkedList v = getLayer(layer);
		ListCell cell = v.firstNode();

		for (; cell != null; cell = cell.next()) {
			Object child = cell.getValue();

			if (child instanceof GroupNode) {
				GroupNode group = (GroupNode) child;

				e = group.collectLayerNodes(layer, e);
			} else {
				Node node = (Node) child;

				e.setValue(child);
				e = e.next();
			}
		}

		return e;
	}

	/**
	 * Builds the same adjacency graph as buildGroupingGraph, but without its consistency checks,
	 * then closes it transitively. Each group's successor set therefore holds every sibling that
	 * follows it through any chain of layers. Example: A before B in one layer and B before C in
	 * another give A the bits of B and C. The pass then recurses into each group found.
	 */
	void computeSuccessorSets() {
		if (firstLayer == null || lastLayer == null)
			return; 
		else {
			Graph graph = new Graph();
			AttributeAccessor map = graph.getNodeMap();
			int first = firstLayer.getLayerIndex();
			int last = lastLayer.getLayerIndex();
			int index = 0;

			HashMap nodeMap = new HashMap();

			for (int i = first; i <= last; i++) {
				DoublyLinkedList v = getLayer(i);

				ListCell cell = v.firstNode();
				Node previous = null;

				for (; cell != null; cell = cell.next()) {
					Object child = cell.getValue();

					if (child instanceof GroupNode) {
						GroupNode group = (GroupNode) child;

						Node vertex = (Node) nodeMap.get(group);

						if (vertex == null) {
							vertex = graph.createNode();
							nodeMap.put(group, vertex);
							map.set(vertex, group);
							group.groupIndex = index++;
						}

						if (previous != null && previous.findEdge(vertex) == null)
							graph.createEdge(previous, vertex);
						previous = vertex;
					}
				}
			}

			// close successors
			TransitiveEdgeUtil.addMissingTransitiveEdges(graph);

			Segment cursor = graph.getNodeCursor();

			while (cursor.valid()) {
				Node vertex = cursor.getHead();
				GroupNode group = (GroupNode) map.get(vertex);

				// Sized by the sibling count, matching the groupIndex range 0 to count-1 assigned
				// above.
				group.successors = new BitSet(graph.nodeCount());

				Edge edge = vertex.firstOutEdge();

				while (edge != null) {
					GroupNode succ = (GroupNode) map.get(edge.getTarget());

					group.successors.set(succ.groupIndex);
					edge = edge.getNextOut();
				}

				// descend into nested groups
				group.computeSuccessorSets();

				cursor.advance();
			}
		}
	}

	/**
	 * Groups with unfixedCount > 0 from the last computeBarycenter keep their place. Every other
	 * group is moved once. It first scans left for processed groups it must precede, keeping the
	 * farthest one and stopping at a group it must follow, and moves in front of it. If that finds
	 * nothing, it scans right the same way and moves after the farthest group it must follow.
	 * Afterwards the groups are renumbered and each one is ordered recursively.
	 */
	void orderLayer(int layer, DataMap2 orderFix) {
		DoublyLinkedList v = getLayer(layer);

		for (ListCell cell = v.firstNode(); cell != null; cell = cell.next()) {
			Object child = cell.getValue();

			if (child instanceof GroupNode) {
				GroupNode group = (GroupNode) child;

				group.processed = group.unfixedCount > 0;
			}
		}

		ListCell cell = v.firstNode();

		while (cell != null) {
			Object child = cell.getValue();

			if (child instanceof GroupNode) {
				GroupNode group = (GroupNode) child;

				if (group.processed) {
					cell = cell.next();
					continue;
				}

				ListCell bestPred = null;
				ListCell cell2 = cell.prev();

				for (; cell2 != null; cell2 = cell2.prev()) {
					if (!(cell2.getValue() instanceof GroupNode))
						continue;

					GroupNode left = (GroupNode) cell2.getValue();

					int type = 0;

					if (left.processed)
						type = group.compareOrder(left);

					if (type == 0) // unknown
						continue;
					else if (type < 0) // part of toplogical order
						bestPred = cell2;
					else if (type > 0) // inverse order !!!
						break;
				}

				if (bestPred != null) {
					ListCell next = cell.next();

					// The successor is saved before the move because the moved cell's links
					// change. A group moved right is met again later but skipped, since processed
					// is already set.
					v.unlink(cell);
					v.linkBefore(cell, bestPred);
					cell = next;
					group.processed = true;
					continue;
				}

				cell2 = cell.next();
				bestPred = null;

				for (; cell2 != null; cell2 = cell2.next()) {
					if (!(cell2.getValue() instanceof GroupNode))
						continue;

					GroupNode right = (GroupNode) cell2.getValue();

					int type = 0;

					if (right.processed)
						type = group.compareOrder(right);

					if (type == 0) // unknown
						continue;
					else if (type > 0) // part of toplogical order
						bestPred = cell2;
					else if (type < 0) // inverse order !!!
						break;
				}

				if (bestPred != null) {
					ListCell next = cell.next();

					v.unlink(cell);
					v.linkAfter(cell, bestPred);
					cell = next;
					group.processed = true;
					continue;
				}

				group.processed = true;
			}

			cell = cell.next();
		}

		int last = 0;

		for (cell = v.firstNode(); cell != null; cell = cell.next()) {
			Object child = cell.getValue();

			if (child instanceof GroupNode) {
				GroupNode group = (GroupNode) child;

				group.index = last++;

				group.orderLayer(layer, orderFix);
			}
		}
	}

	/**
	 * A node detached from its graph is added to the context graph only for the toString call and
	 * removed again afterwards.
	 */
	public String toString() {
		String result = "root";

		if (node != null) {
			boolean restore = node.getGraph() == null;

			if (restore)
				layoutContext.graph.addNode(node);
			result = node.toString();

			if (restore)
				layoutContext.graph.removeNode(node);

		}

		return result;
	}

	/**
	 * Negative means this group goes first. Valid indices decide by their difference (1 vs 3 gives
	 * -2). Otherwise the successor bits decide, and the result is 0 when either set is null or
	 * neither bit is set.
	 */
	int compareOrder(GroupNode other) {
		if (this.index >= 0 && other.index >= 0)
			return this.index - other.index;
		if (successors != null && other.successors != null) {
			if (successors.get(other.groupIndex))
				return -1;
			if (other.successors.get(this.groupIndex))
				return 1;
		}

		return 0;
	}

	/**
	 * Post-order: each group's span and layer targets only grow to cover its children, never
	 * shrink. Plain nodes add nothing, so the span must already hold their layers.
	 */
	void updateLayerRange() {
		Iterator items = children.iterator();

		while (items.hasNext()) {
			Object child = items.next();

			if (child instanceof GroupNode) {
				GroupNode group = (GroupNode) child;

				group.updateLayerRange();

				if (group.firstLayer != null) {
					if (this.firstLayer == null || group.firstLayer.getLayerIndex() <
							this.firstLayer.getLayerIndex())
						this.firstLayer = group.firstLayer;
				}
				if (group.minLayerTarget != null) {
					if (this.minLayerTarget == null || group.minLayerTarget.getLayerIndex() <
							this.minLayerTarget.getLayerIndex())
						this.minLayerTarget = group.minLayerTarget;
				}
				if (group.lastLayer != null) {
					if (this.lastLayer == null || group.lastLayer.getLayerIndex() >
							this.lastLayer.getLayerIndex())
						this.lastLayer = group.lastLayer;
				}
				if (group.maxLayerTarget != null) {
					if (this.maxLayerTarget == null || group.maxLayerTarget.
							getLayerIndex() >
							this.maxLayerTarget.getLayerIndex())
						this.maxLayerTarget = group.maxLayerTarget;
				}
			}
		}
	}

	/**
	 * Post-order, so each child group's node is resized before the parent measures the bounds of
	 * its plain nodes and child group nodes. The root only recurses.
	 */
	void applyBounds(LayoutGraph graph) {
		EdgePath nodes = new EdgePath();
		Iterator items = children.iterator();

		while (items.hasNext()) {
			Object child = items.next();

			if (child instanceof Node)
				nodes.add(child);
			else {
				GroupNode group = (GroupNode) child;

				group.applyBounds(graph);
				nodes.add(group.node);
			}
		}

		if (node != null) {
			Rectangle2D bounds = GraphLayoutUtils.getNodesBounds(graph,
			                     nodes.
			                     getCursor());

			graph.setSize(node, bounds.getWidth(), bounds.getHeight());
			graph.setLocation(node, bounds.getX(), bounds.getY());
		}
	}

	/**
	 * Example: span 3..5 gives three lists, and layer 4 sits at slot 1.
	 */
	private void allocateLayers() {
		int first = firstLayer.getLayerIndex();
		int last = lastLayer.getLayerIndex();

		layers = new WeightedEdgeList[last - first + 1];

		for (int i = first; i <= last; i++)
			layers[i - first] = new WeightedEdgeList();
	}

	/**
	 * Forgets the order facts of the last ordering pass (layer indices, successor sets, processed
	 * flags), so that compareOrder starts afresh, and its weight sum, which placeSegments would
	 * otherwise take for label room above the group's last layer.
	 */
	void reset() {
		index = -1;
		successors = null;
		processed = false;
		fixedWeightSum = 0;
	}

	/**
	 * Discards every layer's contents. The span must be non-null.
	 */
	void resetLayers() {
		int first = firstLayer.getLayerIndex();
		int last = lastLayer.getLayerIndex();

		layers = new WeightedEdgeList[last - first + 1];

		for (int i = first; i <= last; i++)
			layers[i - first] = new WeightedEdgeList();
	}

	/**
	 * Rebuilds the layer lists. A plain child is placed only if it is still in a graph,
	 * chainBuilder assigns it to this group, and its layer lies in the span. A child group with a
	 * span is filled first and then listed in each of its layers: span 2..4 lands in this group's
	 * layers 2, 3 and 4. A child group without a span is skipped.
	 */
	void collectLayerMembers(EntrySet es, LayoutDataProvider nodeInfo,
	                         ChainBuilder chainBuilder) {
		if (firstLayer == null || lastLayer == null)
			return;
		else {
			int first = firstLayer.getLayerIndex();
			int last = lastLayer.getLayerIndex();

			layers = new WeightedEdgeList[last - first + 1];

			for (int i = first; i <= last; i++)
				layers[i - first] = new WeightedEdgeList();

			Iterator items = children.iterator();

			while (items.hasNext()) {
				Object child = items.next();

				if (child instanceof Node) {
					Node node = (Node) child;

					if (node.getGraph() != null) {
						GroupNode pred = chainBuilder.nodeOf(node);

						if (pred == this) {
							LayoutContext inf = nodeInfo.getEdgeStyle(node);
							int layer = inf.getEdgeCount();

							if (firstLayer.getLayerIndex() <= layer && lastLayer.
							    getLayerIndex() >= layer)
								getLayer(layer).add(node);
						}
					}
				} else {
					GroupNode group = (GroupNode) child;

					if (group.firstLayer == null || group.lastLayer == null)
						continue;

					group.collectLayerMembers(es, nodeInfo, chainBuilder);

					int first2 = group.firstLayer.getLayerIndex();
					int last2 = group.lastLayer.getLayerIndex();

					for (int i = first2; i <= last2; i++)
						getLayer(i).add(group);
				}
			}
		}
	}

	/**
	 * Groups are compared by their barycenter, plain nodes by nodeWeight at their index.
	 */
	void orderByWeights(final int layer, final float[] nodeWeight, DataMap2 barycenters,
	                    LayoutDataProvider orderCtx) {
		computeBarycenter(layer, nodeWeight, barycenters);
		sortLayer(layer, new Comparator() {
			public int compare(Object a, Object b) {
				float val1 = (a instanceof GroupNode) ? ((GroupNode) a).
				             barycenter : nodeWeight[((Node) a).getIndex()];
				float val2 = (b instanceof GroupNode) ? ((GroupNode) b).
				             barycenter : nodeWeight[((Node) b).getIndex()];

				return val1 < val2 ? -1 : (val1 > val2 ? 1 : 0);
			}
		}, orderCtx);
	}

	/**
	 * Sorts the layer, sorts nested groups with the same comparator, then moves one mode-12 node
	 * to the front and one mode-13 node to the end. If several match, the last one found is moved.
	 */
	private void sortLayer(int layer, Comparator comp, LayoutDataProvider orderCtx) {
		DoublyLinkedList layerNodes = getLayer(layer);
		ListCell port1 = null;
		ListCell port2 = null;

		layerNodes.sort(comp);

		for (ListCell cell = layerNodes.firstNode(); cell != null; cell = cell.next()) {
			if (cell.getValue() instanceof GroupNode)
				((GroupNode) cell.getValue()).sortLayer(layer, comp, orderCtx);
			else {
				int pos = orderCtx.getEdgeStyle((Node) cell.getValue()).getMode();

				if (pos == 12)
					port1 = cell;
				else if (pos == 13)
					port2 = cell;
			}
		}
		if (port1 != null && port1 != layerNodes.firstNode()) {
			layerNodes.unlink(port1);
			layerNodes.linkBefore(port1, layerNodes.firstNode());
		}

		if (port2 != null && port2 != layerNodes.lastNode()) {
			layerNodes.unlink(port2);
			layerNodes.linkAfter(port2, layerNodes.lastNode());
		}
	}

	/**
	 * There is no range check, so a layer outside the span gives an array index error.
	 */
	WeightedEdgeList getLayer(int layer) {
		return layers[layer - firstLayer.getLayerIndex()];
	}

	/**
	 * With a map given, nodes it does not accept count as unfixed and all others as fixed; without
	 * a map every node is fixed. The barycenter is the unfixed mean if any, else the fixed mean,
	 * else 0. Example: unfixed 2 and 4 give 3 whatever the fixed weights are.
	 */
	private void computeBarycenter(int layer, float[] nodeWeights, DataMap2 barycenters) {
		fixedWeightSum = unfixedWeightSum = 0;
		fixedCount = unfixedCount = 0;

		Iterator values = getLayer(layer).iterator();

		while (values.hasNext()) {
			Object l = values.next();

			if (l instanceof GroupNode) {
				GroupNode group = (GroupNode) l;

				group.computeBarycenter(layer, nodeWeights, barycenters);

				fixedWeightSum += (group).fixedWeightSum;
				fixedCount += (group).fixedCount;
				unfixedWeightSum += (group).unfixedWeightSum;
				unfixedCount += (group).unfixedCount;
			} else {
				Node node = (Node) l;

				if (barycenters != null && !barycenters.accepts(node)) {
					unfixedCount++;
					unfixedWeightSum += nodeWeights[node.getIndex()];
				} else {
					fixedCount++;
					fixedWeightSum += nodeWeights[node.getIndex()];
				}
			}
		}

		if (unfixedCount > 0)
			barycenter = unfixedWeightSum / unfixedCount;

		else if (fixedCount > 0)
			barycenter = fixedWeightSum / fixedCount;
		else
			barycenter = 0;
	}

	/**
	 * Walks this group's layer alongside the group's node list, where cell marks the next plain
	 * node. Plain entries advance cell by one, so the list must follow the same depth-first order
	 * as collectLayerNodes. Around each child group it inserts the two nodes from ops.getNeighbor,
	 * puts them first and last in the child's layer and attaches them to the child. It returns the
	 * cell after this group's last node, or null at the list end.
	 */
	ListCell expandGroupEdges(Group group, ListCell cell, SequenceGraphOps ops,
	                          ChainBuilder chainBuilder) {
		if (firstLayer == null || firstLayer.getLayerIndex() > group.getLayerIndex() ||
		    lastLayer == null || lastLayer.getLayerIndex() < group.getLayerIndex())
			return cell;

		DoublyLinkedList l = group.getNodes();
		WeightedEdgeList ownLayer = getLayer(group.getLayerIndex());
		boolean linkPorts = true;

		if (ownLayer.size() > 1 &&
		    ownLayer.getFirst() instanceof Node &&
		    ownLayer.getLast() instanceof Node) {
			LayoutContext firstInfo = chainBuilder.edgeInfo.getEdgeStyle((Node)
			                                                             ownLayer.
			                                                             getFirst());
			LayoutContext lastInfo = chainBuilder.edgeInfo.getEdgeStyle((Node)
			                                                            ownLayer.
			                                                            getLast());

			// If this layer already starts with a mode-12 node and ends with a mode-13 node, child
			// groups only recurse and get no new nodes.
			linkPorts = !(firstInfo.getMode() == 12 &&
			              lastInfo.getMode() == 13);
		}

		ListCell layerCell = ownLayer.firstNode();

		for (; layerCell != null; layerCell = layerCell.next()) {
			Object child = layerCell.getValue();

			if (child instanceof GroupNode) {
				Node left2;
				Node right2;
				GroupNode child2 = (GroupNode) child;

				if (linkPorts) {
					left2 = ops.getNeighbor(child2.node, group, (byte) 12);

					l.insertBefore(left2, cell);

					cell = child2.expandGroupEdges(group, cell, ops, chainBuilder);

					right2 = ops.getNeighbor(child2.node, group, (byte) 13);

					if (cell != null)
						l.insertBefore(right2, cell);
					else
						l.addLast(right2);

					child2.getLayer(group.getLayerIndex()).addFirst(left2);
					child2.getLayer(group.getLayerIndex()).addLast(right2);

					chainBuilder.attach(left2, (GroupNode) child);
					chainBuilder.attach(right2, (GroupNode) child);
				} else {
					cell = (child2).expandGroupEdges(group, cell, ops,
					                                 chainBuilder);
				}
			} else {
				cell = cell.next();
			}
		}
		return cell;
	}

	/**
	 * Removes mode-12 and mode-13 nodes from the children, from members and from every layer list,
	 * in every nested group.
	 */
	public void removeSpecialEdges(LayoutDataProvider nodeData) {
		Iterator it = children.iterator();

		while (it.hasNext()) {
			Object obj = it.next();

			if (obj instanceof Node) {
				Node node = (Node) obj;
				LayoutContext inf = nodeData.getEdgeStyle(node);

				if (inf.getMode() == 12 ||
				    inf.getMode() == 13) {
					it.remove();
					members.remove(obj);
				}
			} else
				((GroupNode) obj).removeSpecialEdges(nodeData);
		}

		if (layers != null) {
			for (int i = 0; i < layers.length; i++) {
				DoublyLinkedList layer = layers[i];

				for (ListCell cell = layer.firstNode(); cell != null;
						cell = cell.next()) {
					if (!(cell.getValue() instanceof Node))
						continue;

					LayoutContext inf = nodeData.getEdgeStyle((Node)
					                          cell.getValue());

					if (inf.getMode() == 12 ||
					    inf.getMode() == 13)
						layer.unlink(cell);
				}
			}
		}
	}

	/**
	 * Recurses into every child group. It adds its own routing only when this group's
	 * minLayerTarget (left) or maxLayerTarget (right) is the given group. Child groups are then
	 * joined at high priority, and the argument order depends on the side.
	 */
	public void routeEdges(EdgeRouter3 router, Group group, boolean left,
	                       double extension) {
		LayoutDataProvider info = layoutContext.nodeData;
		LayoutGraph graph = layoutContext.graph;
		WeightedEdgeList chainLayer = getLayer(group.getLayerIndex());
		Node head = null;

		for (ListCell cell = chainLayer.firstNode(); cell != null;
				cell = cell.next()) {
			Object child = cell.getValue();

			if (child instanceof GroupNode) {
				GroupNode group2 = (GroupNode) child;

				group2.routeEdges(router, group, left, extension);

				if (left && this.minLayerTarget == group)
					router.connectGroups(this, group2, HIGH_PRIORITY);
				else if (!left && this.maxLayerTarget == group)
					router.connectGroups(group2, this, HIGH_PRIORITY);

				continue;
			}

			Node node = (Node) child;
			LayoutContext nodeInfo = info.getEdgeStyle(node);

			if (left && this.minLayerTarget == group) {
				// The mode-13 branch reads head, so a mode-12 node must come earlier in the same
				// layer.
				if (nodeInfo.getMode() == 12) {
					head = node;
					continue;
				}

				if (nodeInfo.getMode() == 13) {
					double sourceY = graph.getY(head) + graph.getHeight(head); // fix up position

					double targetY = graph.getY(node); // fix up position
					Node other = nodeInfo.getSourceGraph();
					Insets insets = layoutContext.getNodeInsets(other);
					PortConstraintSettings port = info.getEdgeStyle(other).
					                              getPortAssigner();
					// The outside distance is at least the spacing. Example: port distance 5 and
					// spacing 10 give 10.
					double outside = port != null ? port.getPortDistance() : 0;

					outside = Math.max(outside, layoutContext.getSpacing());

					EdgeRouter3.Bend bend = router.addBend(this, 0, outside, insets.top,
					                           sourceY, !left, targetY, !left);

					// Uses the narrower of the two nodes plus the extension.
					bend.position = Math.min(graph.getWidth(head), graph.getWidth(node)) +
					                extension;
					continue;
				}

				if (nodeInfo.getMode() == 15) {
					ListCell targetCell;

					for (targetCell = nodeInfo.getNodeLocations();
							targetCell != null;
							targetCell = targetCell.next()) {
						Edge edge2 = (Edge) targetCell.getValue();

						router.connectEdge(edge2, this, LOW_PRIORITY);
					}
				}
			} else if (!left && this.maxLayerTarget == group) {
				if (nodeInfo.getMode() == 12) {
					head = node;
					continue;
				}

				if (nodeInfo.getMode() == 13) {
					double sourceY = graph.getY(head) + graph.getHeight(head); // fix up position

					double targetY = graph.getY(node); // fix up position
					Node other = nodeInfo.getSourceGraph();
					Insets insets = layoutContext.getNodeInsets(other);
					PortConstraintSettings port = info.getEdgeStyle(other).
					                              getPortAssigner();
					double outside = port != null ? port.getPortDistance() : 0;

					outside = Math.max(outside, layoutContext.getSpacing());

					// Compared with the left side, the inset and outside distance swap argument
					// places.
					EdgeRouter3.Bend bend = router.addBend(this, 0, insets.bottom,
					                           outside,
					                           sourceY, !left, targetY, !left);
					// fix up spacing to depend on chain label sizes

					DataMap2 sizes = graph.getDataMap(LayoutKeys.
					                                  NODE_LABEL_SIZE_KEY);

					// The margin is baseOffset plus the label height when a label size is stored
					// for this group's node.
					if (sizes != null) {
						Dimension2D size = (Dimension2D) sizes.get(this.node);

						if (size != null)
							bend.rightMargin = baseOffset + size.height;
						else
							bend.rightMargin = baseOffset;
					} else
						bend.rightMargin = baseOffset;

					continue;
				}

				if (nodeInfo.getMode() == 15) {
					ListCell targetCell;

					for (targetCell = nodeInfo.getNodeLocations();
							targetCell != null;
							targetCell = targetCell.next()) {
						Edge edge2 = (Edge) targetCell.getValue();

						// On the right the group is the first argument, on the left the second.
						router.connectEdge(this, edge2, LOW_PRIORITY);
					}
				}
			}
		}
	}

	/**
	 * Returns the live list, so changes made through it bypass the members set.
	 */
	public Collection getChildren() {
		return children;
	}

}
