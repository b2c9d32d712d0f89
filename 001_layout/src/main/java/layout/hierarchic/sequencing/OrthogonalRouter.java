/*
 * Adapts the phases of a layered layout to a tree of group nodes held in layoutState, a
 * ChainBuilder that is also the tree's root GroupNode. When the tree is active, start hides the
 * group nodes and stop brings them back. The phases in between route edges that end at a group
 * node to dummy nodes inside the group's layers, chain the BEGIN (mode 12) and END (mode 13)
 * boundary nodes, and reorder layers so each group's members stay together. At the end, group
 * bounds are computed from boundary node positions, and edges are reconnected to the group nodes
 * and clipped at those bounds. Almost every method returns at once when isActive is false; start
 * then flattens the graph with a GroupLayouter instead, which stop undoes. The constructor swaps
 * the graph's GROUP_KEY provider for one backed by isSegmentNode and release puts the original
 * back, so release must be the last call.
 */
package layout.hierarchic.sequencing;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import app.geom.LabelPosition;
import geom.Point;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.layout.grouping.GroupLayouter;
import app.layout.grouping.LayoutKeys;
import app.util.GraphPruner;
import app.util.MapBase;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Maintains the group node hierarchy of a layered graph and forwards
 * the layer operations of the hierarchic layout to the group structure.
 */
public class OrthogonalRouter {
	LayoutGraph graph;
	/**
	 * Per-node and per-edge layout data. The node modes checked here are 12 and 13 for BEGIN/END
	 * boundary nodes, 6 and 7 for ports, and 15 for path nodes. getEdgeCount is read as the node's
	 * layer index throughout, for example to pick a grid entry.
	 */
	LayoutDataProvider nodeData;
	/**
	 * Optional source of sort keys. When it is null, layoutGroups does nothing and
	 * minExtent/maxExtent return null.
	 */
	DataMap2 labeler;

	/**
	 * Created only by start when the tree is inactive; stop uses it to restore the grouped graph.
	 */
	GroupLayouter edgeRouter;

	/**
	 * Original GROUP_KEY provider, saved so release can reinstate it. When the graph had none, the
	 * provider is never replaced.
	 */
	DataMap2 keyedProvider;
	/**
	 * Holds the group nodes hidden by start until stop flushes it back into the graph. It is null
	 * outside a start/stop pair.
	 */
	private GraphPruner segmentBuilder;
	/**
	 * Root of the group tree. Its nodeMap maps each group node to its GroupNode; its nodes list
	 * holds every GroupNode, including this root, whose node is null.
	 */
	private ChainBuilder layoutState;
	private double spacing = 0.0;
	/**
	 * Cache keyed by group node; each value is a two-element array {lowest key, highest key} over
	 * the group's subtree. computeExtrema fills it lazily and nothing here removes entries.
	 */
	private final Map extremaByEdge;
	/**
	 * Fixed seed, so the random orderings made by orderByWeights repeat identically from run to
	 * run.
	 */
	private Random random = new Random(0);

	/**
	 * Passed to every layoutState ordering call; it stays null until setBendProvider is called.
	 */
	DataMap2 bendProvider;

	public OrthogonalRouter(LayoutGraph graph, LayoutDataProvider nodeData, DataMap2 labeler) {
		this.graph = graph;
		this.nodeData = nodeData;
		this.labeler = labeler;
		// The ChainBuilder receives this router as well, so it can call back into the tree queries
		// below.
		this.layoutState = new ChainBuilder(this, graph, nodeData);
		this.extremaByEdge = new HashMap();
		// Read before the replacement below, so release can restore exactly this provider.
		this.keyedProvider = graph.getDataProvider(LayoutKeys.GROUP_KEY);

		if (keyedProvider != null) {
			// While the tree is active, the replacement provider answers true only for group nodes
			// known to nodeMap; once inactive it answers false for every node.
			MapBase accept = new MapBase() {
				public boolean getBoolean(Object o) {
					return isSegmentNode((Node) o);
				}
			};

			graph.setDataProvider(LayoutKeys.GROUP_KEY, accept);
		}
	}

	boolean hasLabeler() {
		return labeler != null;
	}

	/**
	 * Hides the group nodes (or, without groups, prepares the grouped graph)
	 * before the layer operations.
	 */
	public void start() {
		// Without an active tree there are no GroupNodes to hide, so the whole grouped graph is
		// laid out flat instead and stop reverses that.
		if (!isActive()) {
			edgeRouter = new GroupLayouter();
			edgeRouter.layoutGroupedGraph(graph);
		} else {
			// A new pruner on every start, so start and stop must alternate; otherwise an earlier
			// pruner's hidden nodes are lost.
			segmentBuilder = new GraphPruner(graph);

			for (int i = 0; i < layoutState.nodes.size(); i++) {
				GroupNode group = (GroupNode) layoutState.nodes.get(i);

				// The root GroupNode has no node of its own, so it is skipped.
				if (group.node != null) {
					// Removing the group node together with its edges keeps them out of the
					// layering until stop flushes them back.
					segmentBuilder.removeNodeWithEdges(group.node);
				}
			}
		}
	}

	public void stop() {
		if (!isActive()) {
			edgeRouter.restoreGroupedGraph(graph);
		} else {
			// The null check lets stop run twice in a row; the second call then does nothing.
			if (segmentBuilder != null) {
				segmentBuilder.flushAll();
				segmentBuilder = null;
			}
		}
	}

	void routeEdges(EntrySet grid) {
		// Same as applyRouting without a flag accessor.
		applyRouting(grid, (AttributeAccessor) null);
	}

	void applyRouting(EntrySet grid, AttributeAccessor edgeFlags) {
		if (!isActive()) {
			return;
		}

		// Passes the current layering, and the optional node flags, to the group tree.
		layoutState.assignNodes(grid, edgeFlags);
	}

	void refreshNodeData(EntrySet grid) {
		if (!isActive()) {
			return;
		}

		layoutState.mergeChains(nodeData);
	}

	void assignTracks(EntrySet grid) {
		if (!isActive()) {
			return;
		}

		// layoutState is also passed as the root GroupNode argument.
		layoutState.collectLayerMembers(grid,nodeData,layoutState);
	}

	void compactTracks(EntrySet grid) {
		if (!isActive()) {
			return;
		}

		layoutState.collectEdges(grid,nodeData);
	}

	/**
	 * Computes the bounds of every group node from the positions of its
	 * boundary nodes and applies them to the group nodes.
	 */
	void placeSegments(EntrySet grid) {
		// Bounds are built only from boundary nodes, so placeLabelsOn and dumpNodes must already
		// have run for the label offsets and node heights to count.
		if (!isActive()) {
			return;
		}

		for (int i = 0; i < grid.getSize(); i++) {
			Group row = grid.getEntry(i);

			// Rows of type 2 and 3 are not scanned for boundary nodes.
			if ((row.getType() != 2) && (row.getType() != 3)) {
				for (ListCell cell = row.getPath().firstCell(); cell != null; cell = cell.next()) {
					Node n = (Node) cell.value();
					LayoutContext ndata = nodeData.getNodeData(n);

					if ((ndata.getMode() == 12) || (ndata.getMode() == 13)) {
						// A BEGIN node supplies the group's left x and an END node its right x; an
						// END node at x=40 with width 10 contributes x=50.
						double x = graph.getX(n);

						if (ndata.getMode() == 13) {
							x += graph.getWidth(n);
						}

						// The boundary node's data names its group node, and that node's GroupNode
						// collects the bounds.
						GroupNode group = getNodeData(ndata.getGraph());

						// The first boundary node found seeds a zero-size rectangle at its own
						// point; later ones widen it with add.
						if (group.bounds == null) {
							group.bounds = new java.awt.geom.Rectangle2D.Double(x, graph.getY(n), 0, 0);
						} else {
							group.bounds.add(x, graph.getY(n));
						}

						// a border node is as tall as its group's nodes in the layer (dumpNodes)
						group.bounds.add(x, graph.getY(n) + graph.getHeight(n));

						// In the group's last layer, the bounds stretch up to y minus
						// fixedWeightSum, the value placeLabelsOn stored for that layer.
						if ((ndata.getMode() == 12) && (group.lastLayer == row)) {
							group.bounds.add(x, graph.getY(n) - group.fixedWeightSum);
						}

						// In the group's first layer, the bounds stretch down by cachedOffset,
						// also stored by placeLabelsOn.
						if ((ndata.getMode() == 12) && (group.firstLayer == row)) {
							group.bounds.add(x, graph.getY(n) + group.cachedOffset);
						}
					}
				}
			}
		}

		// Every non-root GroupNode must have received bounds in the loop above, since its size and
		// location are read from them.
		for (GroupNode group : (ArrayList<GroupNode>) layoutState.nodes) {
			// top-level node.
			if (group != layoutState) {
				graph.setSize(group.node, group.bounds.getWidth(), group.bounds.getHeight());
				graph.setLocation(group.node, group.bounds.getX(), group.bounds.getY());
			}
		}
	}

	/**
	 * Moves nodes between the layers so that the nodes of each group subtree
	 * are kept together, and removes layers that became empty.
	 */
	void layoutGroups(EntrySet grid) {
		// Sort keys come from the labeler, so without one there is no key range to keep together.
		if (!isActive() || !hasLabeler()) {
			return;
		}

		// find the top-level ancestors.
		final List topLevel = new EdgePath();
		// For each leaf, the visitor climbs through parentOf until the parent is null and records
		// the topmost group. A top-level group with several leaves is therefore added once per
		// leaf.
		visitParentsOf(layoutState, new ParentVisitor() {
			public void visit(Node child, Node parent) {
				if (parent == null) {
					topLevel.add(child);
				} else {
					visit(parent, parentOf(parent));
				}
			}
		});

		// Removes the duplicates that the climb above produces.
		Set visitedTopLevelChildren = new HashSet();

		for (Iterator it = topLevel.iterator(); it.hasNext();) {
			Node n = (Node) it.next();

			if (visitedTopLevelChildren.contains(n)) {
				continue;
			}

			visitedTopLevelChildren.add(n);

			// Plain top-level nodes have nothing to gather; only top-level groups are processed,
			// and moveSubtree recurses into their child groups.
			if (isSegmentNode(n)) {
				moveSubtree(n, grid);
			}
		}

		// Walks from the last layer down to the first, so a change made at index i does not shift
		// the indices still to be visited.
		int i = grid.getSize();

		while (i-- > 0) {
			// clean up empty layers.
			if (grid.getEntry(i).getPath().isEmpty()) {
				grid.setState(i);
			}
		}
	}

	/*
	 * Moves the nodes inside the subtree of the given group node and the foreign nodes
	 * that lie within its key range into separate layers, then recurses into the child groups.
	 */
	private void moveSubtree(Node root, EntrySet grid) {
		// Returns at once for nodes that are not group nodes.
		GroupNode ndata = getNodeData(root);

		if (ndata == null) {
			return;
		}

		Node parent = parentOf(root);
		// The subtree's key range; a missing key counts as 0 on that side.
		SortableKey minSortKey = minExtent(root);
		int minKey = (minSortKey != null) ? minSortKey.getIndex() : 0;
		SortableKey maxSortKey = maxExtent(root);
		int maxKey = (maxSortKey != null) ? maxSortKey.getIndex() : 0;
		int layerMax = ndata.lastLayer.getIndex();
		int layerMin = ndata.firstLayer.getIndex();
		// One list per layer in the group's span; a group on layers 3..5 gets three lists.
		DoublyLinkedList[] interior = new DoublyLinkedList[layerMax - layerMin + 1];
		// Sentinels that the foreign groups found below shrink to the union of their layer spans;
		// groups on layers 2..4 and 3..6 give 2..6.
		int startLeftLayer = Integer.MAX_VALUE;
		int endRightLayer = Integer.MIN_VALUE;
		// Each list and set pair keeps insertion order while rejecting duplicates.
		List nestedInterior = new EdgePath();
		Set visitedNested = new HashSet();
		List borderOpposite = new EdgePath();
		Set borderOppositeSet = new HashSet();

		for (int i = layerMin; i < layerMax + 1; i++) {
			interior[i - layerMin] = new DoublyLinkedList();
			Segment cursor = grid.getEntry(i).getPath().getCursor();

			while (cursor.valid()) {
				Node n = cursor.node();
				SortableKey nodeKey = nodeData.getNodeData(n).getPathContext();

				// The first argument lies inside the root's subtree, so the node is a member of
				// this group.
				if (isAncestor(n,root)) {
					interior[i - layerMin].add(n);
				} else if (nodeKey != null) {
					// nodes without a sort key are not handled here.
					int minPos2 = nodeKey.getIndex();
					boolean stripNested = false;
	
					// A key strictly inside the range always intrudes: with keys 2..6, a node with
					// key 4 is stripped.
					if ((minKey < minPos2) && (maxKey > minPos2)) {
						// in between min and max.
						stripNested = true;
					} else {
						// When minKey equals maxKey the range has no interior, so border keys
						// alone never strip a node.
						if (minKey != maxKey) {
							// a node at one of the borders still has to be moved
							// if its own group reaches into the key range.
							Node parentNode = parentOf(n);
		
							if (parentNode != null) {
								if (minKey == minPos2) {
									// equal position
									SortableKey minSortParentKey = maxExtent(parentNode);
									// A node sitting on the lower border key is stripped only if
									// its own group reaches past minKey.
									stripNested = ((minSortParentKey != null) && (minSortParentKey.getPosition() > minKey));
								}
		
								if (maxKey == minPos2) {
									SortableKey maxSortParentKey = minExtent(parentNode);
									// Combined with ||, so a match at either border is kept.
									stripNested = stripNested || (maxSortParentKey != null) && (maxSortParentKey.getPosition() < maxKey);
								}
							}
						}
					}
		
					// A stripped node is recorded once. Its parent group, when that is neither the
					// root's parent nor already listed, is moved as a whole and widens the foreign
					// layer span.
					if (stripNested) {
						if (!visitedNested.contains(n)) {
							nestedInterior.add(n);
							visitedNested.add(n);
		
							Node parentNode = parentOf(n);
		
							if ((parentNode != null) && (parentNode != parent)) {
								if (!borderOppositeSet.contains(parentNode)) {
									borderOpposite.add(parentNode);
									borderOppositeSet.add(parentNode);
									GroupNode bounds = getNodeData(parentNode);
		
									if (bounds != null) {
										if (startLeftLayer > bounds.firstLayer.getIndex()) {
											startLeftLayer = bounds.firstLayer.getIndex();
										}
		
										if (endRightLayer < bounds.lastLayer.getIndex()) {
											endRightLayer = bounds.lastLayer.getIndex();
										}
									}
								}
							}
						}
					}
				}

				cursor.advance();
			}
		}

		// if no interior nodes are stripped, do nothing.
		if (!nestedInterior.isEmpty()) {
			int startIndex = 0;
			int endIndex = 0;
			int maxNestedHeight = Integer.MIN_VALUE;
			int minNestedHeight = Integer.MAX_VALUE;
			// The union of all members, used by isPreferredLeft to count only neighbors inside
			// this group.
			Set interiorSet = new HashSet();

			for (int i = 0; i < interior.length; i++) {
				interiorSet.addAll(interior[i]);
			}

			for (Iterator it = nestedInterior.iterator(); it.hasNext();) {
				Node n = (Node) it.next();
				Node parentNode = parentOf(n);

				// Only stripped nodes that sit directly beside the root, either top-level or under
				// the same parent, are split left or right one by one; the others move with their
				// group through borderOpposite.
				if ((parentNode == null) || (parentNode == parent)) {
					int numEdges = nodeData.getNodeData(n).getEdgeCount();
					boolean preferLeft = isPreferredLeft(interiorSet, n);

					// Left-side nodes track their highest layer, right-side nodes their lowest;
					// the split index below is derived from these two.
					if (preferLeft) {
						startIndex = 1;

						if (maxNestedHeight < numEdges) {
							maxNestedHeight = numEdges;
						}
					} else {
						endIndex = 1;

						if (minNestedHeight > numEdges) {
							minNestedHeight = numEdges;
						}
					}
				}
			}

			int maxRightLayer;
			int splitIndex;
			// Number of layers covered by the foreign groups; each bucket index is a layer minus
			// startLeftLayer.
			int span= endRightLayer - startLeftLayer + 1;
			DoublyLinkedList[] leftOrder = new DoublyLinkedList[span];
			DoublyLinkedList[] rightOrder = new DoublyLinkedList[span];

			for (int i = 0; i < span; i++) {
				leftOrder[i] = new DoublyLinkedList();
				rightOrder[i] = new DoublyLinkedList();
			}

			for (Iterator it = borderOpposite.iterator(); it.hasNext();) {
				Node n = (Node) it.next();

				// A foreign group nested inside another listed group is skipped, because
				// collectSegments already reaches its nodes through the outer group.
				if (hasAncestorIn(n,borderOppositeSet)) {
					continue;
				}

				EdgePath parents = collectParents(n);

				// The foreign group goes on the left when its outside neighbors inside the root's
				// layer range lean no more to the left than to the right.
				if (isPreferredSide(parents, layerMin, layerMax)) {
					collectSegments(n, grid, leftOrder, startLeftLayer);
				} else {
					collectSegments(n, grid, rightOrder, startLeftLayer);
				}
			}

			// With nodes on both sides, the split is the rounded-up midpoint: highest left layer 3
			// and lowest right layer 6 give sum 9 and split 5; 4 and 6 give 5.
			if (startIndex != 0 && endIndex != 0) {
				int sum = maxNestedHeight + minNestedHeight;
				splitIndex = ((sum % 2) == 0) ? (sum / 2) : (sum / 2 + 1);
			} else if (startIndex != 0) {
				// Only left nodes: the interior starts one layer after the highest of them.
				splitIndex = maxNestedHeight + 1;
			} else if (endIndex != 0) {
				splitIndex = minNestedHeight;
			} else {
				splitIndex = layerMin;
			}

			// With no directly stripped nodes the interior stays in place, and right-side foreign
			// nodes start just after layerMax.
			if ((startIndex == 0) && (endIndex == 0)) {
				maxRightLayer = layerMax + 1;
			} else {
				// Each member is first put at the front of its current layer, before the rows
				// chosen below are filled.
				for (int k = 0; k < interior.length; k++) {
					if (interior[k].isEmpty()) {
						continue;
					}

					Group row = grid.getEntry(layerMin + k);

					for (Cursor cursor = interior[k].cursor(); cursor.valid();) {
						row.addFirst((Node) cursor.current());
						cursor.advance();
					}
				}

				int j = 0;

				// j counts only non-empty interior layers, so empty ones take no row: with split 5
				// and two filled layers, rows 5 and 6 are used and maxRightLayer becomes 7.
				for (int k = 0; k < interior.length; k++) {
					if (interior[k].isEmpty()) {
						continue;
					}

					Group row = grid.getNodeAt((byte) 0, splitIndex + j);

					for (Cursor cursor = interior[k].cursor(); cursor.valid();) {
						row.addNode((Node) cursor.current());
						cursor.advance();
					}

					j++;
				}

				maxRightLayer = j + splitIndex;
			}

			// Right-side foreign nodes keep their relative layer offset, counted from
			// maxRightLayer.
			for (int i = 0; i < span; i++) {
				Group row = grid.getNodeAt((byte) 0, maxRightLayer + i);

				for (Cursor cursor = rightOrder[i].cursor(); cursor.valid();) {
					row.addNode((Node) cursor.current());
					cursor.advance();
				}
			}

			// Left-side foreign nodes keep their relative layer offset, counted from splitIndex.
			for (int i = 0; i < span; i++) {
				Group row = grid.getNodeAt((byte) 0, splitIndex + i);

				for (Cursor cursor = leftOrder[i].cursor(); cursor.valid();) {
					row.addNode((Node) cursor.current());
					cursor.advance();
				}
			}

			// Passes this level's moves to layoutState before the recursion below handles the
			// child groups.
			routeEdges(grid);
		}

		// The recursion runs even when nothing was stripped at this level, so nested groups are
		// always processed.
		for (Segment cursor = getChildren(root).getCursor(); cursor.valid(); cursor.advance()) {
			if (isSegmentNode(cursor.node())) {
				moveSubtree(cursor.node(), grid);
			}
		}
	}

	/**
	 * Heuristic for deciding whether the specified node has no more neighbors
	 * on its left side than on its right side.
	 *
	 * @param nestedHeights a set containing all nodes interior to a given node.
	 * @param n the current node.
	 */
	private boolean isPreferredLeft(Set nestedHeights, Node n) {
		// Counts in-edges from members on the same or an earlier layer against out-edges to
		// members on the same or a later layer. A tie counts as left, so 1 against 2 returns true.
		int sourceEdgeCount = 0;
		int targetEdgeCount = 0;
		int numEdges = nodeData.getNodeData(n).getEdgeCount();

		for (EdgeCursor cursor = n.inEdges(); cursor.valid(); cursor.advance()) {
			Node sourceNode = cursor.edge().source();

			if (nestedHeights.contains(sourceNode) && (nodeData.getNodeData(sourceNode).getEdgeCount() <= numEdges)) {
				sourceEdgeCount++;
			}
		}

		for (EdgeCursor cursor = n.outEdges(); cursor.valid(); cursor.advance()) {
			Node targetNode = cursor.edge().target();

			if (nestedHeights.contains(targetNode) && (nodeData.getNodeData(targetNode).getEdgeCount() >= numEdges)) {
				targetEdgeCount++;
			}
		}

		return (sourceEdgeCount <= targetEdgeCount);
	}

	/**
	 * Returns whether the given nodes have no more outside neighbors on their
	 * left side than on their right side within the given layer range.
	 *
	 * @param parents the nodes of the objective subtree.
	 * @param startIndex the left side layer for the objective subtree.
	 * @param endIndex the right side layer for the objective subtree.
	 */
	private boolean isPreferredSide(EdgePath parents, int startIndex, int endIndex) {
		// Only neighbors outside the subtree are counted. A predecessor counts when its layer lies
		// between startIndex and the node's layer, and a successor when its layer lies between the
		// node's layer and endIndex.
		int sourceEdgeCount = 0;
		int targetEdgeCount = 0;
		Set temp = new HashSet(parents);

		for (Segment cursor = parents.getCursor(); cursor.valid(); cursor.advance()) {
			int maxNestedHeight = nodeData.getNodeData(cursor.node()).getEdgeCount();

			for (EdgeCursor nc = cursor.node().inEdges(); nc.valid(); nc.advance()) {
				Node sourceNode = nc.edge().source();

				if (!temp.contains(sourceNode)) {
					int targetHeight = nodeData.getNodeData(sourceNode).getEdgeCount();

					if ((targetHeight >= startIndex) && (targetHeight <= maxNestedHeight)) {
						sourceEdgeCount++;
					}
				}
			}

			for (EdgeCursor nc = cursor.node().outEdges(); nc.valid(); nc.advance()) {
				Node targetNode = nc.edge().target();

				if (!temp.contains(targetNode)) {
					int targetHeight = nodeData.getNodeData(targetNode).getEdgeCount();

					if ((targetHeight <= endIndex) && (targetHeight >= maxNestedHeight)) {
						targetEdgeCount++;
					}
				}
			}
		}

		// Ties return true, so a balanced group is placed on the left.
		return sourceEdgeCount <= targetEdgeCount;
	}

	Node parentOf(Node segment, Node newParent) {
		// Delegates to layoutState.findCommonAncestor and shares nothing with the one-argument
		// parentOf.
		return layoutState.findCommonAncestor(segment, newParent);
	}

	private void collectSegments(Node root, EntrySet grid, DoublyLinkedList[] leftOrder, int startLeftLayer) {
		// Descends through child groups, so only leaf nodes are placed.
		for (Segment it = getChildren(root).getCursor(); it.valid(); it.advance()) {
			Node n = it.node();

			if (isSegmentNode(n)) {
				collectSegments(n,grid,leftOrder,startLeftLayer);
			} else {
				int index = nodeData.getNodeData(n).getEdgeCount();
				// The node goes to the front of its own layer and into the bucket at its layer
				// minus startLeftLayer.
				grid.getEntry(index).addFirst(n);
				leftOrder[index - startLeftLayer].add(n);
			}
		}
	}

	private boolean hasAncestorIn(Node n, Set visitedNested) {
		// Starts from the node's parent, so the node itself never counts as its own ancestor.
		for (Node ancestor = parentOf(n); ancestor != null; ancestor = parentOf(ancestor)) {
			if (visitedNested.contains(ancestor)) {
				return true;
			}
		}

		return false;
	}

	SortableKey minExtent(Node n) {
		if (hasLabeler()) {
			computeExtrema(n);
			// The cache guarantees an entry after computeExtrema, though either element may be
			// null when no leaf has a key.
			return ((SortableKey[]) extremaByEdge.get(n))[0];
		}

		return null;
	}

	SortableKey maxExtent(Node n) {
		if (hasLabeler()) {
			computeExtrema(n);
			return ((SortableKey[]) extremaByEdge.get(n))[1];
		}

		return null;
	}

	/**
	 * Memoized per group node, so each subtree is scanned once. Children with positions 4, 2 and 7
	 * give {2, 7}.
	 */
	private void computeExtrema(Node n) {
		if (extremaByEdge.containsKey(n)) {
			return;
		}

		SortableKey[] result = new SortableKey[]{null,null};

		for (Segment c = getChildren(n).getCursor(); c.valid(); c.advance()) {
			if (isSegmentNode(c.node())) {
				// The child group's extremes are computed first and then merged by position into
				// this group's extremes.
				computeExtrema(c.node());

				SortableKey[] pair = (SortableKey[]) extremaByEdge.get(c.node());

				if (pair[0] != null) {
					if ((result[0] == null) || (result[0].getPosition() > pair[0].getPosition())) {
						result[0] = pair[0];
					}
				}

				if (pair[1] != null) {
					if ((result[1] == null) || (result[1].getPosition() < pair[1].getPosition())) {
						result[1] = pair[1];
					}
				}

				continue;
			}

			SortableKey key = nodeData.getNodeData(c.node()).getPathContext();

			// if no modifiable sort key is found, use the labeler's key.
			if (key == null) {
				Object base = labeler.get(c.node());

				if (base instanceof SortableKey) {
					key = (SortableKey) base;
				}
			}

			// Leaves with neither kind of key are skipped; a subtree with no keys at all stores
			// {null, null}.
			if (key == null) {
				continue;
			}

			if ((result[0] == null) || (result[0].getPosition() > key.getPosition())) {
				result[0] = key;
			}

			if ((result[1] == null) || (result[1].getPosition() < key.getPosition())) {
				result[1] = key;
			}
		}

		extremaByEdge.put(n,result);
	}

	void assignCoordinates(EntrySet grid) {
		if (!isActive()) {
			return;
		}

		// Indexed by node index, so the array covers every node of the graph.
		float[] barycenters = new float[graph.getNodeCount()];

		// Sets index to -1 on every group whose layer span lies inside the grid before ordering
		// starts.
		markOutOfRange(0, grid.getSize());

		// Without a layer span on the root there is nothing to order, so the method returns before
		// flushState.
		if ((layoutState.firstLayer == null) || (layoutState.lastLayer == null)) {
			return;
		}

		int i = layoutState.firstLayer.getIndex();
		int up = layoutState.lastLayer.getIndex();

		while (i <= up) {
			DoublyLinkedList layer = grid.getEntry(i).getPath();

			int position = 0;

			// record the current position of every node.
			ListCell cell = layer.firstCell();

			while (cell != null) {
				Node node = (Node) cell.value();

				// The weight is the node's current position, so ordering starts from the existing
				// order.
				barycenters[node.getIndex()] = position;
				cell = cell.next();
				position++;
			}

			// do ordering
			layoutState.orderByWeights(i,barycenters,getBendProvider(), nodeData);
			layoutState.orderLayer(i,getBendProvider());

			// return the result by physically ordering the nodes.
			layoutState.collectLayerNodes(i, layer.firstCell());
			i++;
		}

		// Resets the per-group state built up during ordering.
		flushState();
	}

	void setBendProvider(DataMap2 provider) {
		bendProvider = provider;
	}

	DataMap2 getBendProvider() {
		return bendProvider;
	}

	void resetRange(int index) {
		if (!isActive()) {
			return;
		}

		layoutState.assignLayerIndex(index);
	}

	/**
	 * Orders the specified layers by the given attachment positions or randomly.
	 */
	void orderByWeights(DoublyLinkedList[] layers, int[] attachments, boolean bubblesort) {
		// attachments must hold at least one value per node index, since it is read and written by
		// node index.
		if (!isActive()) {
			return;
		}

		DataMap2 bends = getBendProvider();
		float[] barycenters = new float[graph.getNodeCount()];

		// With the flag set, the weights come from attachments; otherwise they come from the
		// seeded random generator.
		if (bubblesort) {
			for (int i = 0; i < barycenters.length; i++) {
				barycenters[i] = (float)attachments[i];
			}
		} else {
			for (int i = 0; i < barycenters.length; i++) {
				barycenters[i] = (float)random.nextFloat();
			}
		}

		markOutOfRange(0, layers.length);

		int i = layoutState.firstLayer.getIndex();
		int up = layoutState.lastLayer.getIndex();

		while (i <= up) {
			// layers is indexed by layer index, so it must reach the root's last layer.
			DoublyLinkedList layer = layers[i];

			layoutState.orderByWeights(i,barycenters,bends, nodeData);
			layoutState.orderLayer(i,bends);

			// return the result by physically ordering the nodes.
			layoutState.collectLayerNodes(i, layer.firstCell());
			// The new positions are written back into attachments for the caller.
			recordOrder(layer, attachments);
			i++;
		}

		flushState();
	}

	void markOutOfRange(int startIndex, int endIndex) {
		if (!isActive()) {
			return;
		}

		ArrayList nodes = layoutState.nodes;

		for (int i = nodes.size() - 1; i >= 0; i--) {
			GroupNode group = (GroupNode) nodes.get(i);

			if ((group.firstLayer != null) && (group.lastLayer != null)) {
				// The end bound is inclusive against lastLayer; callers pass the layer count, so
				// every group with both layers set is marked.
				if ((group.firstLayer.getIndex() >= startIndex) && (group.lastLayer.getIndex() <= endIndex)) {
					group.index = -1;
				}
			}
		}
	}

	private void recordOrder(DoublyLinkedList segment, int[] indices) {
		if (!isActive()) {
			return;
		}

		int p = 0;

		ListCell cell = segment.firstCell();

		while (cell != null) {
			Node n = (Node) cell.value();

			// The entry at the node's index becomes its position in the segment, counting from 0.
			indices[n.getIndex()] = p;
			cell = cell.next();
			p++;
		}
	}

	void sortSegment(DoublyLinkedList segment, int layer, float[] weights, int[] indices) {
		if (!isActive()) {
			return;
		}

		DataMap2 bends = getBendProvider();

		// Single-layer form of orderByWeights, using the caller's weights instead of building
		// them.
		layoutState.orderByWeights(layer,weights,bends, nodeData);
		layoutState.orderLayer(layer,bends);

		// return the result by physically ordering the nodes.
		layoutState.collectLayerNodes(layer, segment.firstCell());
		recordOrder(segment, indices);
	}

	void flushNodeStack() {
		if (!isActive()) {
			return;
		}

		layoutState.flushNodeStack();
	}

	public void release() {
		// After this, isActive and most methods fail, since they all read layoutState.
		layoutState = null;

		if (keyedProvider != null) {
			graph.setDataProvider(LayoutKeys.GROUP_KEY, keyedProvider);
		}
	}

	void flushEdgeStack() {
		if (!isActive()) {
			return;
		}

		for (Segment cursor = graph.nodes(); cursor.valid(); cursor.advance()) {
			Node node = cursor.node();
			byte type = nodeData.getNodeData(node).getMode();

			if ((type == 12) || (type == 13)) {
				// Removes the first edge repeatedly instead of walking a cursor that the removals
				// would disturb.
				while (node.inDegree() > 0) {
					graph.removeEdge(node.firstInEdge());
				}

				while (node.outDegree() > 0) {
					graph.removeEdge(node.firstOutEdge());
				}
			}
		}
	}

	/**
	 * Connects consecutive boundary nodes of the same group.
	 */
	void splitTracks(EntrySet grid, SequenceGraphOps builder) {
		if (!isActive()) {
			return;
		}

		// chain head nodes left/right.
		Map head = new HashMap();
		// head and tail map each group node to its most recent BEGIN or END node, so BEGIN nodes
		// a, b and c of one group in layers 1, 2 and 4 give the edges a→b and b→c.
		Map tail = new HashMap();

		for (int i = 0; i < grid.getSize(); i++) {
			for (ListCell cell = grid.getEntry(i).getPath().firstCell(); cell != null; cell = cell.next()) {
				Node n = (Node) cell.value();
				LayoutContext data = nodeData.getNodeData(n);
				data.getMode();

				// Nodes are visited by layer and then in layer order. Each BEGIN node is connected
				// to the previous BEGIN node of its group unless an edge already links them;
				// END nodes form their own chain.
				if (data.getMode() == 12) {
					Node groupSource = data.getSourceGraph();
					Node previous = (Node) head.get(groupSource);

					// The getEdgeTo check avoids creating a second edge when the two nodes are
					// already linked.
					if ((previous != null) && (previous.getEdgeTo(n) == null)) {
						builder.connect(previous, n);
					}

					head.put(groupSource, n);
				}

				if (data.getMode() == 13) {
					Node groupSink = data.getSourceGraph();
					Node previous = (Node) tail.get(groupSink);

					if ((previous != null) && (previous.getEdgeTo(n) == null)) {
						builder.connect(previous,n);
					}

					tail.put(groupSink,n);
				}
			}
		}
	}

	/**
	 * Splits edges that span multiple levels. The new nodes will be
	 * inserted into the specified layering.
	 */
	void splitEdges(EntrySet grid, SequenceGraphOps builder) {
		if (!isActive()) {
			return;
		}

		// Group state is reset first, so assignChains starts clean.
		flushState();
		layoutState.assignChains(grid,builder);
	}

	void flushState() {
		layoutState.flushAll();

		for (GroupNode group : (ArrayList<GroupNode>) layoutState.nodes) {
			// Every GroupNode, the root included, clears its per-phase data.
			group.reset();
		}
	}

	void cleanUpEdges(EntrySet grid) {
		if (!isActive()) {
			return;
		}

		for (int i = 0; i < grid.getSize(); i++) {
			Group row = grid.getEntry(i);
			EdgePath path = row.getPath();

			for (ListCell cell = path.firstCell(); cell != null; cell = cell.next()) {
				Node n = (Node) cell.value();
				byte mode = nodeData.getNodeData(n).getMode();

				// Boundary nodes leave the layer lists first; only after the special edges are
				// removed are they deleted from the graph.
				if ((mode == 12) || (mode == 13)) {
					path.removeCell(cell);
				}
			}

			// Writes the pruned list back to the row.
			row.setPath(path);
		}

		layoutState.removeSpecialEdges(nodeData);

		for (Segment cursor = graph.nodes(); cursor.valid(); cursor.advance()) {
			Node node = cursor.node();
			byte type = nodeData.getNodeData(node).getMode();

			if ((type == 12) || (type == 13)) {
				graph.removeNode(node);
			}
		}
	}

	void printPath(EdgePath path) {
		for (Segment cursor = path.getCursor(); cursor.valid(); cursor.advance()) {
			System.out.print(nodeLabel(cursor.node()) + ' ');
		}

		System.out.println();
	}

	String nodeLabel(Node node) {
		// Prints a node's NODE_ID_KEY value when it has one, falling back to toString.
		DataMap2 labels = graph.getDataProvider(LayoutKeys.NODE_ID_KEY);

		if (node == null) {
			return "<null>";
		}

		if (labels.get(node) != null) {
			return labels.get(node).toString();
		}

		return node.toString();
	}

	String dump(EntrySet grid, String msg) {
		// stop and start wrap the text building, so the group nodes are present while rows are
		// printed; use only between start and stop.
		stop();
		StringBuffer result = new StringBuffer();

		result.append(msg + "\n");

		for (int i = 0; i < grid.getSize(); i++) {
			Group row = grid.getEntry(i);
			result.append(dumpRow(row));
			result.append('\n');
		}

		start();

		return result.toString();
	}

	String dumpSegments(DoublyLinkedList[] segments, String msg) {
		stop();
		StringBuffer result = new StringBuffer();

		result.append(msg + "\n");

		for (int i = 0; i < segments.length; i++) {
			DoublyLinkedList path = segments[i];
			result.append(dumpSegment(path));
			result.append('\n');
		}

		start();

		return result.toString();
	}

	String dumpSegment(DoublyLinkedList path) {
		StringBuffer result = new StringBuffer();

		for (Cursor cursor2 = path.cursor(); cursor2.valid(); cursor2.advance()) {
			Node n = (Node) cursor2.current();
			LayoutContext ndata = nodeData.getNodeData(n);

			result.append(describeNode(n, ndata) + "  ");
		}

		return result.toString();
	}

	String dumpRow(Group row) {
		StringBuffer result = new StringBuffer();

		result.append("TYPE=" + row.getType() + ": ");

		for (Segment cursor2 = row.getPath().getCursor(); cursor2.valid(); cursor2.advance()) {
			Node n = cursor2.node();
			LayoutContext edgeData = nodeData.getNodeData(n);

			result.append(describeNode(n, edgeData) + "  ");
		}

		return result.toString();
	}

	String describeNode(Node n, LayoutContext edgeData) {
		DataMap2 labels = graph.getDataProvider(LayoutKeys.NODE_ID_KEY);

		// Without an id provider every node is described as an empty string.
		if (labels == null) {
			// no labels
			return "";
		}

		String str = "?(" + n.toString() + ")";
		GroupNode group = layoutState.nodeOf(n);
		Object label = "?";

		if ((group != null) && (group.node != null)) {
			label = labels.get(group.node);
		}

		str += "[" + label + "]";

		// Mode 0 prints the node id with its group's label; modes 12 and 13 print BEGIN or END
		// with the id of their group node.
		switch (edgeData.getMode()) {
			case 0:
				str = "N(" + labels.get(n) + ")[" + label + "]";
				break;

			case 12:
				ElementData.BoundaryPort port = (ElementData.BoundaryPort) edgeData;
				str = "BEGIN(" + labels.get(port.getSourceGraph()) + ")";
				break;

			case 13:
				port = (ElementData.BoundaryPort) edgeData;
				str = "END(" + labels.get(port.getSourceGraph()) + ")";
				break;

			default:
				break;
		}

		return str;
	}

	String nodeText(Node n) {
		DataMap2 labels = graph.getDataProvider(LayoutKeys.NODE_ID_KEY);

		return "" + labels.get(n);
	}

	Insets getNodeInsets(Node n) {
		if (!isActive()) {
			return null;
		}

		Insets result = null;
		DataMap2 insetsData = graph.getDataProvider(LayoutKeys.INSETS_KEY);

		if (insetsData != null) {
			result = (Insets) insetsData.get(n);
		}

		// Missing insets count as zero on every side.
		if (result == null) {
			result = new Insets(0, 0, 0, 0);
		}

		return result;
	}

	void placeLabels(Placer bestSlot, Group row, boolean isLast, double base) {
		if (!isActive()) {
			return;
		}

		placeLabelsOn(bestSlot, row, isLast, base);
	}

	void placeLabelsOn(Placer slot, Group row, boolean isLast, double base) {
		if (!isActive()) {
			return;
		}

		LabelPosition pos = slot.getLabelPosition();

		for (ListCell cell = row.getPath().firstCell(); cell != null; cell = cell.next()) {
			Node n = (Node) cell.value();
			LayoutContext ndata = nodeData.getNodeData(n);

			// Only BEGIN nodes carry label data for their group.
			if (ndata.getMode() != 12) {
				continue;
			}

			GroupNode bounds = getNodeData(ndata.getGraph());

			if (!slot.isPlaceable(bounds)) {
				continue;
			}

			double height = slot.getLabelWidth(bounds);
			Insets gap = getNodeInsets(bounds.node);

			// The last-layer pass stores fixedWeightSum for placeSegments and places the label
			// below the top inset.
			if (isLast && (bounds.lastLayer == row)) {
				bounds.fixedWeightSum = (float) (graph.getY(n) + base - height);
				bounds.labelHeight = height;

				if (pos != null) {
					Point coords = slot.newSlot(bounds);
					pos.setPosition(coords.x, coords.y, height + gap.top);
				}
			} else if (!isLast && (bounds.firstLayer == row)) {
				bounds.baseOffset = height + base;
				bounds.cachedOffset = height - base - graph.getY(n);

				if (pos != null) {
					Point coords = slot.newSlot(bounds);
					pos.setPosition(coords.x, coords.y, height);
				}
			}
		}
	}

	public double getSpacing() {
		return spacing;
	}

	public void setSpacing(double spacing) {
		this.spacing = spacing;
	}

	void restoreState(EntrySet grid) {
		if (isActive()) {
			layoutState.routeEdges(grid,nodeData);
		}
	}

	void storeState(EntrySet grid) {
		if (isActive()) {
			layoutState.resolveSources(grid, nodeData);
		}
	}

	void processEdges(EntrySet grid, AttributeAccessor flags) {
		if (!isActive()) {
			return;
		}

		// mark all boundary nodes.
		for (Segment cursor = graph.nodes(); cursor.valid(); cursor.advance()) {
			Node n = cursor.node();
			LayoutContext ndata = nodeData.getNodeData(n);

			if ((ndata.getMode() == 12) || (ndata.getMode() == 13)) {
				flags.setFlag(n, true);
			}
		}

		applyRouting(grid, flags);
		// Refreshes the layer members before the group spans are read below.
		assignTracks(grid);

		// unmark boundary nodes whose layer lies inside the layer range of their group.
		for (Segment cursor = graph.nodes(); cursor.valid(); cursor.advance()) {
			Node n = cursor.node();
			LayoutContext ndata = nodeData.getNodeData(n);

			if ((ndata.getMode() == 12) || (ndata.getMode() == 13)) {
				GroupNode group = getNodeData(ndata.getGraph());

				if ((group.firstLayer != null) && (group.lastLayer != null)) {
					// A boundary node on a layer inside its group's span loses its flag. For a
					// group on layers 2..5, a node on layer 4 is unflagged and one on layer 6
					// keeps its flag.
					if ((group.firstLayer.getIndex() <= ndata.getEdgeCount()) && (group.lastLayer.getIndex() >= ndata.getEdgeCount())) {
						flags.setFlag(n, false);
					}
				}
			}
		}
	}

	/**
	 * Ports found in the specified grid will be linked to their corresponding
	 * group nodes.
	 */
	public void linkPorts(EntrySet grid) {
		if (!isActive()) {
			return;
		}

		for (int i = 0; i < grid.getSize(); i++) {
			for (ListCell cell1 = grid.getEntry(i).getPath().firstCell(); cell1 != null; cell1 = cell1.next()) {
				Node portNode = (Node) cell1.value();
				LayoutContext data = nodeData.getNodeData(portNode);
				Node sourceNode;
				LayoutContext sourceData;

				// A mode 6 port takes the group of the source of its first in-edge, and a mode 7
				// port that of the target of its first out-edge; that edge must exist.
				if (data.getMode() == 6) {
					sourceNode = portNode.firstInEdge().source();
					sourceData = nodeData.getNodeData(sourceNode);
					((ElementData.PortEdge) data).setTarget(sourceData.getGraph());

					layoutState.attach((Object) portNode, getNodeData(sourceData.getGraph()));
					// After attaching, the port is clamped to its new group's bounds.
					layoutState.clampToBounds(sourceData.getGraph(), (ElementData.PortEdge) data);
				} else if (data.getMode() == 7) {
					sourceNode = portNode.firstOutEdge().target();
					sourceData = nodeData.getNodeData(sourceNode);
					((ElementData.PortEdge) data).setTarget(sourceData.getGraph());

					layoutState.attach((Object) portNode, getNodeData(sourceData.getGraph()));
					layoutState.clampToBounds(sourceData.getGraph(), (ElementData.PortEdge) data);
				}
			}
		}
	}

	/**
	 * Ports found in the graph will be disconnected from their
	 * corresponding group nodes.
	 */
	public void unlinkPorts(EntrySet grid) {
		if (!isActive()) {
			return;
		}

		for (Segment cursor = graph.nodes(); cursor.valid(); cursor.advance()) {
			Node n = cursor.node();
			LayoutContext ndata = nodeData.getNodeData(n);

			if ((ndata.getMode() == 6) || (ndata.getMode() == 7)) {
				((ElementData.PortEdge) ndata).setTarget((Node) null);
				// Unlinked ports are moved back under the root.
				layoutState.attach(n, layoutState);
			}
		}

		// The layering is re-read because the ports have changed groups.
		routeEdges(grid);
		assignTracks(grid);
	}

	public boolean isSegmentNode(Node n) {
		if (!isActive()) {
			return false;
		}

		// Only group nodes have an entry in nodeMap.
		return layoutState.nodeMap.get(n) != null;
	}

	/**
	 * Replaces the group node ends of all edges by new nodes placed in a layer of the group.
	 */
	void layoutGroupsTo(EntrySet grid, SequenceGraphOps builder) {
		if (!isActive()) {
			return;
		}

		// The hidden group nodes and their edges are put back so that they can be rerouted; start
		// hides the nodes again at the end.
		stop();

		for (EdgeCursor c = graph.edges(); c.valid(); c.advance()) {
			Edge edge = c.edge();
			nodeData.getEdgeData(edge);
			Node src = edge.source();
			Node tgt = edge.target();

			if (isSegmentNode(src)) {
				Node node = src;
				Node neighbor = tgt;

				GroupNode group = getNodeData(node);
				Group srcLayer = group.firstLayer;
				Group tgtLayer = group.lastLayer;
				LayoutContext neighborData = nodeData.getNodeData(neighbor);

				if (neighborData == null) {
					throw new IllegalStateException("nodeData == null for node " + neighbor);
				}

				// Sources outside the group's span attach at the nearer end. For a group on layers
				// 3..6, a neighbor on layer 1 gives layer 3, one on layer 8 gives 6, and a
				// non-member on layer 4 gives 4.
				Group layer = null;

				// case 0: neighbor is simple node.
				if (!isSegmentNode(neighbor)) {
					if (srcLayer.getIndex() > neighborData.getEdgeCount()) {
						layer = srcLayer;
					} else if (tgtLayer.getIndex() < neighborData.getEdgeCount()) {
						layer = tgtLayer;
					} else {
						// A member inside the span attaches at the last layer, and both ends of
						// the edge get a layer position item.
						if (isAncestor(neighbor,node)) {
							// neighbor node is inside subtree, so place it in back.
							layer = tgtLayer;
							builder.createItem(edge, true, LayerPosition.of((byte) 2));
							builder.createItem(edge, false, LayerPosition.of((byte) 1));
						} else {
							layer = grid.getEntry(neighborData.getEdgeCount());
						}
					}

				} else {
					// both nodes are in subtrees
					GroupNode b = getNodeData(neighbor);

					if (isAncestor(neighbor,node)) {
						// neighbor node is inside subtree, so place it in back.
						layer = tgtLayer;
						builder.createItem(edge, true, LayerPosition.of((byte) 2));
						builder.createItem(edge, false, LayerPosition.of((byte) 1));
					} else if (isAncestor(node,b.node)) {
						layer = tgtLayer;
						builder.createItem(edge, true, LayerPosition.of((byte) 2));
						builder.createItem(edge, false, LayerPosition.of((byte) 1));
					} else if (node == b.node) {
						layer = srcLayer;
						builder.createItem(edge, true, LayerPosition.of((byte) 2));
						builder.createItem(edge, false, LayerPosition.of((byte) 1));
					}
					// layer intervals disjoint?
					else if (srcLayer.getIndex() > b.lastLayer.getIndex()) {
						layer = srcLayer;
					} else if (tgtLayer.getIndex() < b.firstLayer.getIndex()) {
						layer = tgtLayer;
					} else {
						// layer intervals overlapping
						int start = Math.max(srcLayer.getIndex(), b.firstLayer.getIndex());
						int end = Math.min(tgtLayer.getIndex(), b.lastLayer.getIndex());

						// Given first ≤ last for both groups, the two checks above already
						// guarantee start ≤ end.
						if (end < start) {
							throw new java.lang.IllegalStateException("huh?");
						}

						layer = grid.getEntry((start + end) / 2);
					}
				}

				// The dummy takes the group's place in the chosen layer. It is centered where the
				// edge's source end was, and the edge's own source point is reset to Point.ORIGIN.
				Node dummy = builder.splitNode(node, group, layer, edge);
				Point sourceLocation = graph.getEdgeLocation(edge);

				layoutState.attach((Object) dummy, group);
				graph.reconnectEdge(edge, dummy, edge.target());
				graph.setNodeCenter(dummy, sourceLocation);
				graph.setSourcePoint(edge, Point.ORIGIN);
			}

			// tgt is read from the saved value, so after the block above the edge may already
			// start at a dummy.
			if (isSegmentNode(tgt)) {
				Node node = tgt;
				Node neighbor = src;

				GroupNode group = getNodeData(node);
				Group srcLayer = group.firstLayer;
				Group tgtLayer = group.lastLayer;
				LayoutContext neighborData = nodeData.getNodeData(neighbor);

				if (neighborData == null) {
					throw new IllegalStateException("nodeData == null for node " + neighbor);
				}

				Group layer = null;

				// case 0: neighbor is simple node.
				if (!isSegmentNode(neighbor)) {
					if (srcLayer.getIndex() > neighborData.getEdgeCount()) {
						layer = srcLayer;
					} else if (tgtLayer.getIndex() < neighborData.getEdgeCount()) {
						layer = tgtLayer;
					} else {
						// For a member on the target side, the edge attaches at the group's first
						// layer rather than its last.
						if (isAncestor(neighbor,node)) {
							layer = srcLayer;
							builder.createItem(edge, true, LayerPosition.of((byte) 2));
							builder.createItem(edge, false, LayerPosition.of((byte) 1));
						} else {
							layer = grid.getEntry(neighborData.getEdgeCount());
						}
					}

				} else {
					// both nodes are in subtrees
					GroupNode b = getNodeData(neighbor);

					if (isAncestor(neighbor,node)) {
						layer = srcLayer;
						builder.createItem(edge, true, LayerPosition.of((byte) 2));
						builder.createItem(edge, false, LayerPosition.of((byte) 1));
					} else if (isAncestor(node,b.node)) {
						layer = srcLayer;
						builder.createItem(edge, true, LayerPosition.of((byte) 2));
						builder.createItem(edge, false, LayerPosition.of((byte) 1));
					} else if (node == b.node) {
						layer = srcLayer;
						builder.createItem(edge, true, LayerPosition.of((byte) 2));
						builder.createItem(edge, false, LayerPosition.of((byte) 1));
					}
					// layer intervals disjoint?
					else if (srcLayer.getIndex() > b.lastLayer.getIndex()) {
						layer = srcLayer;
					} else if (tgtLayer.getIndex() < b.firstLayer.getIndex()) {
						layer = tgtLayer;
					} else {
						// layer intervals overlapping
						int start = Math.max(srcLayer.getIndex(),b.firstLayer.getIndex());
						int end = Math.min(tgtLayer.getIndex(),b.lastLayer.getIndex());

						if (end < start) {
							throw new java.lang.IllegalStateException("huh?");
						}

						layer = grid.getEntry((start + end) / 2);
					}
				}

				Node dummy = builder.splitNode(node, group, layer, edge);
				Point targetLocation = graph.getEdgeEnd(edge);

				layoutState.attach((Object) dummy, group);
				// edge.source() is read again, so when both ends were group nodes the edge now
				// runs between the two dummies.
				graph.reconnectEdge(edge, edge.source(), dummy);
				graph.setNodeCenter(dummy, targetLocation);
				graph.setTargetPoint(edge, Point.ORIGIN);
			}
		}

		start();
	}

	/**
	 * Reconnects the edges of group path nodes to the first or last node of the
	 * group's layer and removes path nodes that are left without edges.
	 */
	void mergeSegments(EntrySet grid) {
		if (!isActive()) {
			return;
		}

		for (int i = 0; i < grid.getSize(); i++) {
			Group row = grid.getEntry(i);
			DoublyLinkedList currentLayer = null;
			boolean dirty = false;

			for (ListCell cell1 = row.getPath().firstCell(); cell1 != null; cell1 = cell1.next()) {
				Node groupNode = (Node) cell1.value();
				LayoutContext data = nodeData.getNodeData(groupNode);

				// Mode 15 marks path nodes; their data lists the edges that still go through them.
				if (data.getMode() == 15) {
					ListCell cell2 = data.getNodeLocations();

					if (cell2 != null) {
						ElementData.PathEdge edge = (ElementData.PathEdge) data;
						GroupNode subtree = getNodeData(edge.getGraph());
						Edge patron = (Edge) cell2.value();
						SequenceItem edgeData = nodeData.getEdgeData(patron);

						// Edges that are not of kind 4 are left alone when they already sit at the
						// matching end of the group: anchored on the first layer, or unanchored on
						// the last.
						if ((edgeData.getKind() != 4) && ((subtree.firstLayer.getIndex() == edge.getEdgeCount()) && edgeData.isAnchored() || (subtree.lastLayer.getIndex() == edge.getEdgeCount()) && !edgeData.isAnchored())) {
							continue;
						}

						// The first and last nodes of the group's layer become the two candidate
						// ports.
						currentLayer = subtree.getLayer(edge.getEdgeCount());
						Node portSrc = (Node) currentLayer.first();
						Node portTgt = (Node) currentLayer.last();
						ElementData.PortEdge srcData = (ElementData.PortEdge) nodeData.getNodeData(portSrc);
						ElementData.PortEdge tgtData = (ElementData.PortEdge) nodeData.getNodeData(portTgt);

						while (cell2 != null) {
							Edge neighbor = (Edge) cell2.value();
							Node opposite = neighbor.getOpposite(groupNode);
							ElementData.PortEdge neighborData = (ElementData.PortEdge) nodeData.getNodeData(opposite);
							ElementData.PortEdge portData;
							Node port;

							// A neighbor left of the first port goes to the first port and one
							// right of the last port to the last. Between them, the side is chosen
							// by comparing the path node's position with the neighbor's.
							if (neighborData.getEdgeCount2() < srcData.getEdgeCount2()) {
								// neighbor lies left of the first node.
								port = portSrc;
								portData = srcData;
							} else if (neighborData.getEdgeCount2() > tgtData.getEdgeCount2()) {
								// neighbor lies right of the last node.
								port = portTgt;
								portData = tgtData;
							} else if (edge.getEdgeCount2() > neighborData.getEdgeCount2()) {
								port = portTgt;
								portData = tgtData;
							} else {
								port = portSrc;
								portData = srcData;
							}

							portData.setNode(neighbor);
							edge.removeEdgeCell(cell2);

							// Only the end at the path node is moved to the port; the other end
							// stays.
							if (neighbor.source() == groupNode) {
								graph.reconnectEdge(neighbor, port, neighbor.target());
							} else {
								graph.reconnectEdge(neighbor, neighbor.source(), port);
							}

							cell2 = cell2.next();
						}

						// remove path nodes without edges.
						if ((groupNode.degree() == 0) && (edge.getSize() == 0)) {
							graph.removeNode(groupNode);
							row.getPath().removeCell(cell1);
							currentLayer.remove(groupNode);
							dirty = true;
						}
					}
				}
			}

			// Writes the row back, then drops from the last group layer any node that no longer
			// belongs to a graph.
			if (dirty) {
				row.setPath(row.getPath());

				for (ListCell c = currentLayer.firstCell(); c != null;) {
					if ((c.value() instanceof Node) && ((Node) c.value()).getGraph() == null) {
						currentLayer.removeCell(c);
					}

					c = c.next();
				}
			}
		}

		// The layer lists are rebuilt after all reconnections.
		rebuildSegments(grid);
	}

	void rebuildSegments(EntrySet grid) {
		if (!isActive()) {
			return;
		}

		// The group edges are gathered first, then each row takes layoutState's node order.
		layoutState.collectEdges(grid, nodeData);

		// enforce order
		for (int i = 0; i < grid.getSize(); i++) {
			DoublyLinkedList row = grid.getEntry(i).getPath();
			layoutState.collectLayerNodes(i, row.firstCell());
			grid.getEntry(i).setPath(row);
		}
	}

	/**
	 * Reconnects the edges of path and boundary nodes to their group nodes,
	 * clipping the edge paths at the group bounds, and removes the path nodes.
	 */
	void restoreGroupEdges() {
		if (!isActive()) {
			return;
		}

		// Remains false, so every path is clipped.
		boolean clipDisabled = false;

		for (Segment cursor = graph.nodes(); cursor.valid(); cursor.advance()) {
			Node n = cursor.node();
			LayoutContext data = nodeData.getNodeData(n);

			if (data.getMode() == 15) {
				// The edges are copied into an EdgeList before iterating, because reconnecting
				// removes them from the node's own lists.
				for (EdgeCursor inCursor = new EdgeList(n.inEdges()).cursor(); inCursor.valid(); inCursor.advance()) {
					Edge edge = inCursor.edge();
					nodeData.getEdgeData(edge);
					GroupNode group = getNodeData(data.getGraph());
					Node groupNode = group.node;
					Rectangle2D bounds = group.bounds;
					DoublyLinkedList points = graph.getPathPoints(edge);

					if (!clipDisabled) {
						// In-edges are clipped at their end and out-edges at their start, using
						// the group's bounds, which placeSegments must already have set.
						clipPath(points, false, true, new geom.Rectangle2(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()));
					}

					graph.reconnectEdge(edge, edge.source(), groupNode);
					graph.setPathPoints(edge, points);
				}

				for (EdgeCursor outCursor = new EdgeList(n.outEdges()).cursor(); outCursor.valid(); outCursor.advance()) {
					Edge edge = outCursor.edge();
					nodeData.getEdgeData(edge);
					GroupNode group = getNodeData(data.getGraph());
					Node groupNode = group.node;
					DoublyLinkedList points = graph.getPathPoints(edge);
					Rectangle2D bounds = group.bounds;
					graph.reconnectEdge(edge, groupNode, edge.target());

					if (!clipDisabled) {
						clipPath(points, true, false, new geom.Rectangle2(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()));
					}

					graph.setPathPoints(edge, points);
				}

				// The path node goes once all its edges belong to the group node.
				graph.removeNode(n);
			} else if ((data.getMode() == 12) || (data.getMode() == 13)) {
				for (EdgeCursor edgeCursor = new EdgeList(n.edges()).cursor(); edgeCursor.valid(); edgeCursor.advance()) {
					Edge edge = edgeCursor.edge();
					Node opposite = edge.getOpposite(n);
					nodeData.getNodeData(opposite);

					// Edges of kind 6 at a boundary node are not moved to the group node.
					if (nodeData.getEdgeData(edge).getKind() != 6) {
						GroupNode group = getNodeData(data.getGraph());
						Node groupNode = group.node;

						if (edge.target() == n) {
							DoublyLinkedList points = graph.getPathPoints(edge);
							Rectangle2D bounds = group.bounds;

							if (!clipDisabled) {
								clipPath(points, false, true, new geom.Rectangle2(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()));
							}

							graph.reconnectEdge(edge, edge.source(), groupNode);
							graph.setPathPoints(edge, points);
						} else if (edge.source() == n) {
							DoublyLinkedList points = graph.getPathPoints(edge);
							Rectangle2D bounds = group.bounds;
							graph.reconnectEdge(edge, groupNode, edge.target());

							if (!clipDisabled) {
								clipPath(points, true, false, new geom.Rectangle2(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()));
							}

							graph.setPathPoints(edge, points);
						}
					}
				}
			}
		}
	}

	void dumpNodes(EntrySet grid) {
		if (!isActive()) {
			return;
		}

		for (int i = 0; i < grid.getSize(); i++) {
			// Each row's nodes are sized from the graph; placeSegments relies on the boundary node
			// heights set here.
			layoutState.computeSize(grid.getEntry(i), graph);
		}
	}

	void assignIndices(EntrySet grid) {
		if (!isActive()) {
			return;
		}

		for (int i = 0; i < grid.getSize(); i++) {
			Group row = grid.getEntry(i);
			int j = 0;
			ListCell cell = row.getPath().firstCell();

			while (cell != null) {
				Node n = (Node) cell.value();
				LayoutContext data = nodeData.getNodeData(n);

				// Only port data receives an index, but j counts every node, so the index is the
				// port's position in the row.
				if (data instanceof ElementData.PortEdge) {
					((ElementData.PortEdge) data).setIndex(j);
				}

				cell = cell.next();
				j++;
			}
		}
	}

	/**
	 * Removes the path points at the start and/or end that lie inside the box and
	 * replaces them by a point on the box border. The path is left unchanged if
	 * fewer than two points would remain.
	 */
	void clipPath(DoublyLinkedList points, boolean clipStart, boolean clipEnd, geom.Rectangle2 box) {
		if (points.size() < 2) {
			return;
		}

		// Copied first so that the path can be restored if clipping leaves too little.
		DoublyLinkedList original = new DoublyLinkedList(points.cursor());

		if (clipStart) {
			Point inside = null;
			Point outside = null;

			// Leading points inside the box are dropped. The last dropped one and the first
			// outside one define the border point: for a box at 0,0 sized 10 by 10, (2,2) and
			// (5,5) inside with (20,5) outside give the new first point (10,5).
			while (!points.isEmpty()) {
				if (!box.contains((Point) points.first())) {
					outside = (Point) points.first();
					break;
				}

				inside = (Point) points.popFirst();
			}

			if (inside != null) {
				points.addFirst(borderPoint(inside, outside, box));
			}
		}

		if (clipEnd) {
			Point inside = null;
			Point outside = null;

			while (!points.isEmpty()) {
				if (!box.contains((Point) points.last())) {
					outside = (Point) points.last();
					break;
				}

				inside = (Point) points.popLast();
			}

			if (inside != null) {
				points.addLast(borderPoint(inside, outside, box));
			}
		}

		// Fewer than two points cannot form a path, so the original is put back.
		if (points.size() < 2) {
			points.clear();
			points.append(original);
		}
	}

	/**
	 * Each coordinate of the inside point moves to the box side the outside point lies beyond. It
	 * stays when the outside point is within that side's range, so beyond on both axes gives a
	 * corner; the right and bottom sides, which the box does not contain, count as beyond. Returns
	 * null if either point is missing.
	 */
	private Point borderPoint(Point inside, Point outside, geom.Rectangle2 box) {
		if (inside != null && outside != null) {
			double x = inside.getX();
			double y = inside.getY();

			// The left and top sides test with <, while the right and bottom test with >=,
			// matching the border behavior described above.
			if (outside.x < box.getX()) {
				x = box.getX();
			} else if (outside.x >= box.getX() + box.getWidth()) {
				x = box.getX() + box.getWidth();
			}

			if (outside.y < box.getY()) {
				y = box.getY();
			} else if (outside.y >= box.getY() + box.getHeight()) {
				y = box.getY() + box.getHeight();
			}

			return new Point(x, y);
		}

		return null;
	}

	/**
	 * Assigns the nodes of layers of type 1 to the group chain formed by their predecessors.
	 */
	public void assignLayerGroups(EntrySet grid, SequenceGraphOps builder) {
		if (!isActive()) {
			return;
		}

		boolean found = false;

		for (int i = 0; i < grid.getSize(); i++) {
			Group row = grid.getEntry(i);

			if (row.getType() == 1) {
				found = true;
				// Each type 1 row starts from the root group.
				GroupNode group = this.layoutState;

				for (ListCell cell = row.getPath().firstCell(); cell != null; cell = cell.next()) {
					Node n = (Node) cell.value();
					ElementData.PortEdge data = (ElementData.PortEdge) nodeData.getNodeData(n);

					// Nodes of mode 1 or 4 join the current group, and that group then switches to
					// the group named by each node's data, so a node joins the group of the node
					// before it.
					if (data.getMode() == 1 || data.getMode() == 4) {
						data.setTarget(group.node);
						group.addChild(n);
					}

					group = getNodeData(data.getGraph());
				}
			}
		}

		if (found) {
			// Refreshes the group edges and the port indices only when such a row was found.
			compactTracks(grid);
			assignIndices(grid);
		}
	}

	boolean isBoundaryNode(Node n) {
		byte mode = nodeData.getNodeData(n).getMode();
		return mode == 12 || mode == 13;
	}

	void resetDirections() {
		for (EdgeCursor cursor = graph.edges(); cursor.valid(); cursor.advance()) {
			Edge edge = cursor.edge();

			// Only data of these two edge kinds is reset; other edge data is left unchanged.
			if (isSegmentNode(edge.source())) {
				SequenceItem props = nodeData.getEdgeData(edge);

				if (props instanceof ElementData.LabelEdge) {
					ElementData.LabelEdge placer = (ElementData.LabelEdge) props;
					placer.setFlag(true, null);
					placer.setSourceAnchor(null);
				} else if (props instanceof ElementData.PathEdgeData) {
					((ElementData.PathEdgeData) props).setFlag(true, null);
				}
			}

			// The first block clears the source end (true) when the source is a group node, this
			// block the target end (false) when the target is a group node.
			if (isSegmentNode(edge.target())) {
				SequenceItem props = nodeData.getEdgeData(edge);

				if (props instanceof ElementData.LabelEdge) {
					ElementData.LabelEdge placer = (ElementData.LabelEdge) props;
					placer.setFlag(false, null);
					placer.setAnchor((Object) null);
				} else if (props instanceof ElementData.PathEdgeData) {
					((ElementData.PathEdgeData) props).setFlag(false, null);
				}
			}
		}
	}

	double clipPoint(Placer bestSlot, double frameWidth, double frameHeight) {
		if (isActive()) {
			// Distance between the minimum corners of the label position and the slot position.
			double currentX = bestSlot.getLabelPosition().computeMin(false, false).distance(bestSlot.getPosition().computeMin(false, false));

			// A distance under frameWidth becomes a gap: distance 4 with frameWidth 10 sets a gap
			// of 6 and grows frameHeight by 6.
			if (currentX < frameWidth) {
				double shift = frameWidth - currentX;
				bestSlot.setGap(shift);
				frameHeight += shift;
			}
		}

		return frameHeight;
	}

	GroupNode getNodeData(Node n) {
		if (!isActive()) {
			return null;
		}

		// Returns null for nodes that are not group nodes.
		GroupNode result = (GroupNode) layoutState.nodeMap.get(n);
		return result;
	}

	public boolean isActive() {
		// Throws once release has cleared layoutState.
		return layoutState.isValid();
	}

	/**
	 * Callback that receives each node of a group subtree together with its parent group node.
	 *
	 * @see OrthogonalRouter#visitParents(Node, ParentVisitor)
	 */
	public interface ParentVisitor {
		public void visit(Node child, Node parent);
	}

	/**
	 * Calls the visitor for every node in the subtree of the given group node,
	 * passing the node and its parent group node.
	 */
	public void visitParents(Node root, ParentVisitor visitor) {
		if (!isActive()) {
			return;
		}

		visitParentsOf(getNodeData(root), visitor);
	}

	private void visitParentsOf(GroupNode root, ParentVisitor visitor) {
		if (!isActive()) {
			return;
		}

		// Only leaf entries reach the visitor, with the node of their GroupNode as parent, which
		// is null under the root; child GroupNodes are descended into without a call of their own.
		for (Object n : root.getChildren()) {
			if (n instanceof Node) {
				visitor.visit((Node) n, root.node);
			} else {
				GroupNode child = (GroupNode) n;
				visitParentsOf(child, visitor);
			}
		}
	}

	/**
	 * Collects all nodes in the subtree of the given group node.
	 */
	public EdgePath collectParents(Node root) {
		if (!isActive()) {
			return null;
		}

		// Gathers only the leaves of the subtree, not its nested group nodes.
		final EdgePath result = new EdgePath();
		visitParentsOf(getNodeData(root), new ParentVisitor() {
			public void visit(Node child, Node parent) {
				result.add(child);
			}
		});

		return result;
	}

	/**
	 * Returns the nodes and group nodes directly under the given group node.
	 */
	public EdgePath getChildren(Node n) {
		if (!isActive()) {
			return null;
		}

		// The given node must be a group node, since group is dereferenced without a check.
		GroupNode group = getNodeData(n);

		EdgePath nodes = new EdgePath();

		for (Object o : group.getChildren()) {
			if (o instanceof Node) {
				Node n2 = (Node) o;
				nodes.add(n2);
			} else {
				GroupNode child = (GroupNode) o;
				// A child group is listed by its group node.
				nodes.add(child.node);
			}
		}

		return nodes;
	}

	/**
	 * Returns the parent node of the given node or null if this is a top-level entry.
	 */
	public Node parentOf(Node n) {
		if (!isActive()) {
			return null;
		}

		// nodeOf must know the node; its direct children of the root get null.
		return layoutState.nodeOf(n).node;
	}

	/**
	 * Returns true if the first parameter is inside the subtree of the second node.
	 */
	public boolean isAncestor(Node parent, Node ancestor) {
		Node p = parent;

		// The climb starts at the parent, so a node is not its own ancestor. With a null ancestor
		// it runs to the top and returns true, so every node counts as inside the root.
		for (parent = parentOf(p); (ancestor != parent) && (parent != null); parent = parentOf(parent))
		;

		return (parent == ancestor);
	}

	/**
	 * isInside(null)==true.
	 * Returns true if the edge endpoints properly lie inside the subtree of the specified node.
	 */
	boolean isInside(Node n, Edge edge) {
		if (n == null) {
			return true;
		}

		Node src = edge.source();
		Node tgt = edge.target();

		// Both ends must lie strictly inside the subtree; the group node itself does not count.
		return isAncestor(src,n) && isAncestor(tgt,n);
	}
}
