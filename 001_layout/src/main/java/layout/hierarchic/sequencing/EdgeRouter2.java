/*
 * Inserts new nodes and edges into an existing layered node order while trying to keep edge
 * crossings low. route splits the insertions into nodes, each with the edges attached to it, and
 * standalone edges. It then runs cheapest-path searches over a grid of QueueItems: one row per
 * layer, where the first size+1 entries are the gaps between neighbouring nodes and the entries
 * after them are node-bound items that a search must reach. Each search raises a shared stamp,
 * which lazily resets items left over from earlier searches. processQueue pops items by cost, and
 * expandLayer and shiftSiblings relax their neighbours using crossing counts. Chosen gaps become
 * node positions through reserveSlots, found paths give the gap for each bend node of a long edge,
 * and the working sequences are written back to the layering at the end.
 */
package layout.hierarchic.sequencing;

import app.core.DirectionSink;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgePath;
import app.core.AttributeAccessor;
import graph.maps.IntDataMap;
import graph.sorting.IntKeyQueue;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An edge router that takes actual crossing reduction into account.
 *
 */
class EdgeRouter2 {
	private LayoutGraph graph;
	private DataMap2 costModel;
	/**
	 * Layer numbers, edge cells and per-edge data (anchoring, ports) of nodes and edges are read
	 * from here.
	 */
	private LayoutDataProvider positions;
	private AttributeAccessor nodeMap;
	private EntrySet layering;
	/**
	 * Receives each routed edge through insertEdge; when it returns a segment list, applyRoute
	 * walks that list to place the edge's bend nodes.
	 */
	private SequenceGraphOps router;

	/**
	 * Index of each node within its working sequence, kept current by reserveSlots; gap k lies
	 * just before the node with index k.
	 */
	private IntDataMap indexMap;

	/**
	 * Working node order per layer, edited during insertion and written back to the layering
	 * entries at the end of route.
	 */
	private EdgePath[] sequences;

	/**
	 * Priority queue of QueueItems keyed by path cost, shared by all searches and cleared by
	 * processQueue once a search reaches its count.
	 */
	private IntKeyQueue queue;

	// number of layers
    private int layerCount;

    // array containing all queue items and their position/layer/neighborhood information
    private QueueItem[][] queueItems;


    // stamp for "garbage collection" of queueItems
    private int stamp;

    private boolean hasCosts;
    
	/**
	 * Creates a new instance of EdgeRouter2
	 */
	public EdgeRouter2() {
	}

	/**
	 * Inserts the given nodes and edges into the layer sequences.
	 */
	public void route(LayoutGraph graph,
	                  EntrySet layering,
	                  LayoutDataProvider positions,
	                  SequenceGraphOps router,
	                  List insertions,
	                  DataMap2 costModel) {

		// nothing to insert
		if (insertions == null || insertions.size() < 1)
			return;

		// A null or empty insertion list returns before this check, so a null graph is only
		// rejected when there is something to insert.
		if (graph == null)
			throw new NullPointerException();

		this.layering = layering;

		this.costModel = costModel;
		this.router = router;
		this.graph = graph;
		this.layerCount = layering.getSize();
		this.positions = positions;
		this.hasCosts = true;

        // Temporary mapping from nodes to their
        // sequence list item
        nodeMap = graph.createNodeMap();

        // Create a temporary mapping from nodes
        // to their sequence index
        AttributeAccessor temp = graph.createNodeMap();
        indexMap = new IntDataMap(temp, temp, 0);

		// The node map and the temporary index map are disposed in the finally block whether
		// insertion succeeds or throws, and all fields are cleared there.
		try {
			NullDataProvider dp = new NullDataProvider();
			this.queue = new IntKeyQueue(graph.nodeCount() + layerCount, dp, dp);

			// Starts at 1, above the default generation 0 of a newly built QueueItem, so an item
			// counts as current only after it has been stamped by getItem, enqueue or one of the
			// creators.
			this.stamp = 1;

			// create initial queue items
			initQueues();

			// maps inserted nodes to the edges that are inserted together with them
			Map edgeDeferLists = new HashMap();
            List insertNodes;
            List routeEdges;
			int nodeCount = 0;
			int edgeCount = 0;

			// insertions are processed in reverse order
            for (int i = insertions.size() - 1; i >= 0; i--) {
                // This first pass registers each inserted node with a null defer list and counts
                // nodes and edges to size the lists below; objects of other types are ignored here
                // and rejected in the second pass.
                Object element = insertions.get(i);
                if (element instanceof Node) {
                    // The null value marks the node as being inserted while no edges have been
                    // deferred to it yet.
                    edgeDeferLists.put(element, null);
                    nodeCount++;
                } else if (element instanceof Edge) {
                    edgeCount++;
                }
            }
	        insertNodes = new ArrayList(nodeCount);
	        routeEdges = new ArrayList(edgeCount);

			// insertions are processed in reverse order
            for (int i = insertions.size() - 1; i >= 0; i--) {
                Object element = insertions.get(i);
                if (element instanceof Node) {

                    if (!edgeDeferLists.containsKey(element)) {
                        insertNodeAt((Node) element, Collections.EMPTY_LIST, 1);
                    } else {
                        insertNodes.add(element);
                    }
                } else if (element instanceof Edge) {
                    Edge edge = (Edge) element;
                    // An edge whose source is being inserted is deferred to that source even if
                    // its target is inserted too; only otherwise does the target take it. Edges
                    // that touch no inserted node are routed on their own after all nodes are
                    // placed.
                    if (edgeDeferLists.containsKey(edge.getSource())) {
                        List deferList = (List) edgeDeferLists.get(edge.getSource());
                        // The list is created on the first deferred edge and replaces the null
                        // placeholder, so containsKey keeps reporting the node.
                        if (deferList == null) {
                            deferList = new ArrayList();
                            edgeDeferLists.put(edge.getSource(), deferList);
                        }
                        deferList.add(edge);
                    } else if (edgeDeferLists.containsKey(edge.getTarget())) {
                        List deferList = (List) edgeDeferLists.get(edge.getTarget());
                        if (deferList == null) {
                            deferList = new ArrayList();
                            edgeDeferLists.put(edge.getTarget(), deferList);
                        }
                        deferList.add(edge);
                    } else {
                        routeEdges.add(edge);
                    }
                } else {
                    // Don't know object
                    throw new IllegalArgumentException(
                            "Don't know how to insert " + element + " incrementally!");
                }
            }

			// Insert the nodes together with their edges over the whole layer range
			for(int i = 0; i < insertNodes.size(); i++) {
				Node node = (Node)insertNodes.get(i);
                List edges = (List) edgeDeferLists.get(node);
                insertNodeRange(node, edges, 0, layerCount - 1);
			}

			// Standalone edges are routed only after every node is placed, so their searches see
			// the final sequences and indices.
			for(int i = 0; i < routeEdges.size(); i++) {
				routeEdge((Edge) routeEdges.get(i));
			}

			// Each working sequence becomes the state of its layering entry.
			for(int i = 0; i < layering.getSize(); i++) {
				layering.getEntry(i).setState(sequences[i]);
			}
		} finally {
			graph.disposeNodeMap(nodeMap);
            graph.disposeNodeMap(temp);
			this.indexMap = null;

			this.sequences = null;
			this.queue = null;
			this.costModel = null;
			this.positions = null;
			this.graph = null;
			this.layering = null;
			this.router = null;

			this.indexMap = null;
			this.nodeMap = null;
			this.queueItems = null;
		}
	}

	/**
	 * Builds the working state: for each layer a copy of the node order, each node's index and
	 * list cell, a row of QueueItems twice the layer size, and initial up and down costs for the
	 * gaps.
	 */
	private void initQueues() {
		// create sequence mapping
		sequences = new EdgePath[layering.getSize()];
        queueItems = new QueueItem[layerCount][];
		for(int i = 0; i < sequences.length; i++) {
			sequences[i] = new EdgePath(layering.getEntry(i).copy().nodes());
			int index = 0;
			for(ListCell node = sequences[i].firstNode(); node != null; node = node.next()) {
				Node n = (Node)node.value();
				indexMap.setInt(n, index++);
				nodeMap.set(n, node);
			}
		}

		for(int i = 0; i < sequences.length; i++) {
			// Leaves room for the size+1 gap items plus node-bound items behind them; rows grow on
			// demand in reserveSlots and getOrCreateQueueItem.
			queueItems[i] = new QueueItem[sequences[i].size() * 2];
		}

		// update edge costs
		for(int i = 0; i < layering.getSize(); i++) {
			// Both costs run cumulatively across the layer. Each edge of a node adds 1 if its
			// opposite's index is at or after the gap that follows the node, and subtracts 1
			// otherwise. Anchored edges feed upCost and all other edges feed downCost.
			int downCost = 0;
			int upCost = 0;
			ListCell node = sequences[i].firstNode();
			int insertPos = 1; // insertion position for "middle" of node
			while(node != null) {
				Node current = (Node)node.value();

				// loop through node edges
				for(ListCell edge = positions.getNodeData(current).firstEdgeCell(); edge != null; edge = edge.next()) {
					Edge e = (Edge)edge.value();
					int dest = indexMap.getInt(e.getOpposite(current));
					if(positions.getEdgeData(e).isAnchored())  {
						if(dest >= insertPos) {
							upCost++;
						} else {
							upCost--;
						}
					} else {
						if(dest >= insertPos) {
							downCost++;
						} else {
							downCost--;
						}
					}
				}

				// add queue item
				if(upCost > 0 || downCost > 0) {
					QueueItem item = getItem(i, insertPos);
					item.upCost = upCost;
					item.downCost = downCost;
				}

				node = node.next();
				insertPos++;
			}
		}
	}

	private void updateEdgeCosts(int layer, Edge edge) {
		int source = indexMap.getInt(edge.getSource());
		int dest = indexMap.getInt(edge.getTarget());

		int start;
        int end;
		if(source < dest) {
			start = source + 1;
			end = dest;
		} else {
			start = dest + 1;
			end = source;
		}

		if(positions.getEdgeData(edge).isAnchored()) {
			for(int i = start; i <= end; i++) {
				getItem(layer, i).upCost += 1;
			}
		} else {
			for(int i = start; i <= end; i++) {
				getItem(layer, i).downCost += 1;
			}
		}
	}

	/**
	 * Relaxes the gaps of the item's own layer, walking left from its position and right from the
	 * next one. The added cost is the smaller of the summed in-degrees and the summed out-degrees
	 * of the nodes passed, leaving out the item's own node. Example: passing nodes with in-degrees
	 * 2 and 1 and out-degrees 1 and 3 gives sums 2/1 and then 3/4, so the added costs are 1 and
	 * then 3. Only items carrying FLAG_SHIFT come here, such as FLAG_MOVE start items.
	 */
	private void shiftSiblings(QueueItem item) {
		int layerIndex = item.layer;
		int start = 0;
        int end = sequences[layerIndex].size();

        int leftStart;
        int rightStart;

        if (item.node == null) {
            leftStart = item.position;
            rightStart = item.position + 1;
        } else {
            leftStart = item.position;
            rightStart = item.position + 1;
        }

		int cost = 0;
		int downCost = 0;

        int countDown;

		ListCell current = sequences[layerIndex].firstNode();
		// Moves to the node at index leftStart, which is the first node counted on the left walk.
		for(int j = 0; j < leftStart; j++) {
			current = current.next();
		}
		for(int i = leftStart; i >= start; i--) {
			QueueItem next = getItem(layerIndex, i);
			Node n = (Node)current.value();

			if(n != item.node) {
				cost += n.inDegree();
				downCost += n.outDegree();
			}
			countDown = Math.min(cost, downCost);
			relaxItem(item, next, item.cost + countDown);
			current = current.prev();
		}

		cost = 0;
		downCost = 0;

		// The right walk starts at the node at index position, so gap rightStart already includes
		// that node's degrees.
		current = sequences[item.layer].firstNode();
		for(int j = 0; j < rightStart - 1; j++) {
			current = current.next();
		}

		for(int i = rightStart; i <= end; i++) {
			QueueItem next = getItem(layerIndex, i);

			Node n = (Node)current.value();
			if(n != item.node) {
				cost += n.inDegree();
				downCost += n.outDegree();
			}

			countDown = Math.min(cost, downCost);
			relaxItem(item, next, item.cost + countDown);

			current = current.next();
		}
	}

	// inserts a node into the given layer at the position with the lowest cost
	private void insertNodeAt(Node node, List edges, int insertLayer) {
		// If node has too many segments, we have to check everything
		int position = 0;
        // When the node has more edges than the layer has gaps, one search per gap runs from that
        // gap to all opposite nodes. Otherwise one search per edge runs from its opposite node to
        // all gaps. Either way the smaller number of searches is used.
        if (sequences[insertLayer].size() + 1 < edges.size()) {

			int bestCost = Integer.MAX_VALUE;
			position = -1;
			// Each candidate gap gets a fresh stamp, and its search ends once as many DONE items
			// as there are edges have been popped. The gap's cost is the sum of the costs recorded
			// at the edge items, and ties keep the lower gap.
			for(int k = 0; k < sequences[insertLayer].size() + 1; k++) {
				stamp++;
				List edgeItems = new ArrayList(edges.size());
				for(int i = 0; i < edges.size(); i++) {
					Edge e = (Edge)edges.get(i);
					// Node-bound items are DONE|SKIP, so they end paths without expanding further.
					QueueItem edgeItem = getOrCreateQueueItem(e, e.getOpposite(node));
					edgeItems.add(edgeItem);
				}

				enqueue(getItem(insertLayer, k), 0);
				processQueue(edges.size());

				int cost = 0;
				for(int i = 0; i < edgeItems.size(); i++) {
					QueueItem item = (QueueItem)edgeItems.get(i);
					cost += item.cost;
				}

				if(cost < bestCost) {
					bestCost = cost;
					position = k;
				}
			}
		} else {
			stamp++;

			// init all items at the specified layer
			for(int k = 0; k < sequences[insertLayer].size() + 1; k++) {
				QueueItem itemt = getItem(insertLayer, k);
				itemt.flags = (byte) (QueueItem.FLAG_DONE | QueueItem.FLAG_SKIP);
				itemt.score = 0;
			}

			for(int i = 0; i < edges.size(); i++) {
				Edge e = (Edge)edges.get(i);
				QueueItem edgeItem = createItem(e, e.getOpposite(node));
				// The search leaves the opposite node toward the insertion layer: LEFT when the
				// insertion layer is lower, otherwise RIGHT.
				edgeItem.flags = insertLayer < edgeItem.layer ? QueueItem.FLAG_LEFT : QueueItem.FLAG_RIGHT;

				enqueue(edgeItem, 0);
				// Runs until every gap of the insertion layer has been popped, then adds each
				// gap's path cost to its score.
				processQueue(sequences[insertLayer].size() + 1);

				for(int k = 0; k < sequences[insertLayer].size() + 1; k++) {
					QueueItem queueItem = getItem(insertLayer, k);
					queueItem.score+= queueItem.cost;
				}
				// The new stamp makes the next getItem reset each gap's cost, parent and flags.
				// reset keeps score, so scores add up over all edges. The gaps are then marked as
				// end points again.
				stamp++;

				for(int k = 0; k < sequences[insertLayer].size() + 1; k++) {
					getItem(insertLayer, k).flags = (byte) (QueueItem.FLAG_DONE | QueueItem.FLAG_SKIP);
				}
			}

			// Picks the gap with the lowest total score, starting from gap 0; the strict
			// comparison keeps the lowest index on ties. Example: scores 4, 2, 2 choose gap 1.
			int min = getItem(insertLayer, position).score;
			for(int k = 1; k < sequences[insertLayer].size() + 1; k++) {
				QueueItem item = getItem(insertLayer, k);
				if(item.score < min) {
					min = item.score;
					position = k;
				}
			}
		}

		commitInsertion(node, insertLayer, position, edges);
	}

	// without edges the node is appended to the start layer,
	// otherwise the best layer and position within the range is chosen
    private void insertNodeRange(Node node, List edges, int start, int end) {
        // A node without edges goes to the end of layer start; reserveSlots is given size+1, which
        // falls into its append case.
        if (edges == null || edges.size() < 1) {
            graph.reinsertNode(node);
            reserveSlots(node, start, sequences[start].size() + 1);
        } else {

            if (start == end) {
                insertNodeAt(node, edges, start);
            } else if (start > end) {
                // Reversed bounds are swapped and the call is repeated.
                insertNodeRange(node, edges, end, start);
            } else {
                // Each gap of each layer in the range is scored once per edge. A gap's total
                // combines path cost weighted by scoreMult, its horizontal distance on the
                // opposite node's layer, and a layer penalty; the lowest total wins.
                int maxLength = 0;
                int totalLength = 0;
                long[][] scores = new long[end - start + 1][];
                for (int i = start; i <= end; i++) {
                    maxLength = Math.max(maxLength, sequences[i].size() + 1);
                    totalLength += sequences[i].size() + 1;
                    scores[i - start] = new long[sequences[i].size() + 1];
                    for (int j = 0; j < sequences[i].size() + 1; j++) {
                        QueueItem item = getItem(i, j);
                        item.score = 0;
                    }
                }

                // cost for moving the node aside
                int ac = edges.size() + 1;
                // Each weight is the one before it multiplied by ac times rangeSize. Example with
                // 2 edges over 3 layers: ac 3, moveCost 9, maxTraverse 81, scoreMult 729.
                int rangeSize = end - start + 1;
                int moveCost = 1 * ac * rangeSize;
                int maxTraverse = moveCost * ac * rangeSize;
                long scoreMult = (long) rangeSize * ac * maxTraverse;

                stamp++;
                // penalties for the layers of the range
                int[] positions = new int[end - start + 1];
                for (int i = 0; i < edges.size(); i++) {
                    Edge edge = (Edge) edges.get(i);
                    Node current = edge.getOpposite(node);

                    int targetLayerIndex = this.positions.getNodeData(current).getLayer();
                    int sourceLayerIndex;

                    // downward means the opposite node is the edge's source, so the node would
                    // ideally sit one layer after it. sourceLayerIndex holds that ideal layer,
                    // clamped to at most one step outside the range.
                    boolean downward = (current == edge.getSource());

                    if (downward) {
                        sourceLayerIndex = targetLayerIndex + 1;
                    } else {
                        sourceLayerIndex = targetLayerIndex - 1;
                    }

                    // layer is outside insertion range
                    if (sourceLayerIndex < start) {
                        sourceLayerIndex = start - 1;
                    } else if (sourceLayerIndex > end) {
                        sourceLayerIndex = end + 1;
                    }

                    // The penalty per layer is moveCost on the opposite node's own layer, the
                    // distance to the ideal layer on the correct side, and that distance plus
                    // maxTraverse on the wrong side. Example with moveCost 9 and maxTraverse 81:
                    // an opposite source on layer 1 of range 0..2 has ideal layer 2 and gives
                    // penalties 83, 9 and 0.
                    for (int j = start; j <= end; j++) {
                        int diff = j - sourceLayerIndex;

                        if (j == targetLayerIndex) {
                            positions[j - start] += moveCost;
                        } else if (diff < 0) {
                            if (downward) {
                                positions[j - start] -= diff - maxTraverse;
                            } else {
                                positions[j - start] -= diff * 1;
                            }
                        } else if (diff > 0) {
                            if (downward) {
                                positions[j - start] += diff * 1;
                            } else {
                                positions[j - start] += diff + maxTraverse;
                            }
                        }
                    }
                }

                for (int i = 0; i < edges.size(); i++) {
                    Edge edge = (Edge) edges.get(i);
                    // Each edge runs its own search from its opposite node, followed by a new
                    // stamp.
                    QueueItem edgeItem = createItem(edge, edge.getOpposite(node));

                    int targetLayerIndex = edgeItem.layer;

                    // All gaps of every range layer become end points. Gaps on layers beyond the
                    // opposite node's layer keep expanding away from it, and gaps on its own layer
                    // do not expand.
                    for (int k = start; k <= end; k++) {
                        byte flags2 = 0;
                        byte flags = 0;
                        // SKIP on the first or last layer of the range stops the search from
                        // leaving the range on the side that faces away from the opposite node.
                        if ((k == start && targetLayerIndex >= start) || (k == end && targetLayerIndex <= end)) {
                            flags2 |= QueueItem.FLAG_SKIP;
                        }

                        flags = k > targetLayerIndex ? (byte) (QueueItem.FLAG_DONE | QueueItem.FLAG_RIGHT)
                                : k < targetLayerIndex ? (byte) (QueueItem.FLAG_DONE | QueueItem.FLAG_LEFT)
                                : (byte) (QueueItem.FLAG_DONE | QueueItem.FLAG_SKIP);
                        for (int j = 0; j < sequences[k].size() + 1; j++) {
                            QueueItem item = getItem(k, j);
                            item.flags = (byte) (flags | flags2);
                        }
                    }

                    // From outside the range the search enters it from the matching side. From
                    // inside, FLAG_MOVE expands to both neighbouring layers and along the opposite
                    // node's own layer.
                    if (targetLayerIndex < start) {
                        edgeItem.flags = QueueItem.FLAG_RIGHT;
                    } else if (targetLayerIndex > end) {
                        edgeItem.flags = QueueItem.FLAG_LEFT;
                    } else {
                        edgeItem.flags = QueueItem.FLAG_MOVE;
                    }

                    enqueue(edgeItem, 0);
                    // Runs until every gap in the range has been popped as an end point.
                    processQueue(totalLength);

                    for (int k = start; k <= end; k++) {
                        for (int j = 0; j < sequences[k].size() + 1; j++) {
                            QueueItem item = getItem(k, j);
                            // A gap left with an unreached cost gets score MAX and is skipped in
                            // the final choice; because reset keeps score, it stays excluded for
                            // the later edges too.
                            if (item.cost == Integer.MAX_VALUE) {
                                item.score = Integer.MAX_VALUE;
                            } else if (item.score < Integer.MAX_VALUE) {
                                // On the opposite node's layer, gaps left of the node add their
                                // distance to its index and gaps past index+1 add their distance
                                // beyond it; the two gaps next to the node add nothing. Example:
                                // with the node at index 3, gap 1 adds 2, gaps 3 and 4 add 0, and
                                // gap 6 adds 2.
                                if (item.layer == targetLayerIndex) {
                                    if (item.position < edgeItem.position) {
                                        scores[k - start][j] += (edgeItem.position - item.position) * 1;
                                    } else if (item.position > edgeItem.position + 1) {
                                        scores[k - start][j] += (item.position - (edgeItem.position + 1)) * 1;
                                    }
                                }
                                scores[k - start][j] += (long) item.cost * scoreMult;
                            }
                        }
                    }
                    stamp++;
                }

                // Ties keep the first layer and gap scanned; minL holds the gap and minK the
                // layer.
                long minScore = Long.MAX_VALUE;
                int minL = 0;
                int minK = 0;
                for (int i = start; i <= end; i++) {
                    for (int k = 0; k < sequences[i].size() + 1; k++) {
                        QueueItem item = getItem(i, k);
                        if (item.score < Integer.MAX_VALUE) {
                            long score = scores[i - start][k] + positions[i - start];
                            if (score < minScore) {
                                minScore = score;
                                minL = k;
                                minK = i;
                            }
                        }
                    }
                }
                commitInsertion(node, minK, minL, edges);
            }
        }
	}

    /**
     * Inserts node into the layer's working sequence just before the node at index position,
     * moving later nodes' indices and the gap up/down costs along by one; a position at or past
     * the end appends instead. Example: for [A,B,C] and position 1, C gets index 3 and B index 2,
     * gap costs move 2 to 3 and 1 to 2, and the node goes after A with index 1.
     */
    private void reserveSlots(Node node, int layer, int position) {
        DoublyLinkedList sequence = sequences[layer];

        int end = sequence.size();

        // Ensures gap items up to size+1 will fit once the node is added.
        if (queueItems[layer].length < sequence.size() + 2) {
            growRow(layer, sequence.size() + 2);
        }


        QueueItem[] row = queueItems[layer];

        // append at the end of the sequence
        if (position >= end) {
            ListCell insertRef = sequence.addLast(node);
            nodeMap.set(node, insertRef);
            indexMap.setInt(node, end);

            // insert at free slot
        } else {
            ListCell current = sequence.lastNode();
            // move nodes implicitly
            while (position < end) {
                indexMap.setInt(current.value(), end);

                // Only gaps that already have an item pass their costs on to the gap after them.
                if (end > 0 && row[end - 1] != null) {
                    QueueItem itemSrc = row[end - 1];
                    QueueItem itemTrg = getItem(layer, end);

                    itemTrg.upCost = itemSrc.upCost;
                    itemTrg.downCost = itemSrc.downCost;
                }

                end--;
                current = current.prev();
            }

            // current is now the node with index position-1, or null when inserting at the front.
            if (current == null) {
                ListCell insertRef = sequence.addFirst(node);
                nodeMap.set(node, insertRef);
            } else {
                ListCell insertRef = sequence.insertAfter(node, current);
                nodeMap.set(node, insertRef);
            }
            indexMap.setInt(node, position);
        }
    }

    // commit insertion by shifting back all nodes;
	private void commitInsertion(Node node, int insertLayer, int lastCol, List edges) {
        // The node joins the graph and its layering entry and takes its index from reserveSlots
        // before any search runs, so the searches below start from its final place.
        graph.reinsertNode(node);
		this.layering.getEntry(insertLayer).add(node);

        reserveSlots(node, insertLayer, lastCol);

		Map edgeQueueItems = new HashMap();

		stamp++;

		// The start item stands for the node itself and is not stored in any row. FLAG_BOTH lets
		// it expand into both neighbouring layers; setting flags after enqueue does not change its
		// queued cost.
		QueueItem fakeItem = createItem(null, node);
		enqueue(fakeItem, 0);
		fakeItem.flags = QueueItem.FLAG_BOTH;

		int counter = 0;
		for(int j = 0; j < edges.size(); j++) {
			Edge ee = (Edge)edges.get(j);
			Node p = ee.getOpposite(node);

			// only edges to other layers need a route
            if (positions.getNodeData(p).getLayer() != insertLayer) {
				// Each opposite node gets a DONE|SKIP end item. Edges sharing an opposite node
				// share one map entry, with the later item replacing the earlier one.
				QueueItem next = getOrCreateQueueItem(ee, p);
                counter++;
				edgeQueueItems.put(p, next);
			}
		}
		// When no edge leads to another layer, no search runs.
		if(counter > 0)
			processQueue(counter);

		// Put bends back in sequences
		Collections.sort(edges, new RouteComparator(node, insertLayer, edgeQueueItems));
		// The sort reorders the caller's edges list in place. Edges without an end item, which are
		// those to the node's own layer, are passed on with no path.
		for(int i = 0; i < edges.size(); i++) {
			Edge current = (Edge)edges.get(i);
			QueueItem edgeEnd = (QueueItem)edgeQueueItems.get(current.getOpposite(node));

			if(edgeEnd != null) {
				applyRoute(current, buildPath(edgeEnd));
			} else {
				applyRoute(current, (DoublyLinkedList)null);
			}
		}
	}

	private void routeEdge(Edge edge) {
		/*
		 * route only edges whose end nodes are both contained in the graph
		 */
		costModel.get(edge);
		if(graph.containsNode(edge.getSource()) && graph.containsNode(edge.getTarget())) {
			Node source = edge.getSource();
			Node target = edge.getTarget();
			// diff is the layer span from source to target. Example: source on layer 2 and target
			// on layer 5 give 3, so a path is sought through layers 3 and 4. Spans of -1, 0 and 1
			// need no bends and go straight to the router.
			int diff = positions.getNodeData(target).getLayer() - positions.getNodeData(source).getLayer();

			if(diff > 1) {
                DoublyLinkedList list = routeBetween(edge, source, target);
				applyRoute(edge, list);

			} else if(diff == 1) {
				router.insertEdge(edge);

				return;
			} else if(diff == 0) {
				router.insertEdge(edge);

			} else if(diff == -1) {
				router.insertEdge(edge);
				return;
			} else if(diff < 0) {
                // For spans below -1 the search starts at the target, so it always starts from the
                // end on the lower layer.
                DoublyLinkedList list = routeBetween(edge, target, source);

				applyRoute(edge, list);
			}
		}
	}

	/**
	 * Hands the edge to the router and places the bend nodes of the returned segment list. Both
	 * lists are walked from their last element, and each segment's source node, except that of the
	 * first segment, goes to the layer and gap of the matching path item. Example: segments s1,
	 * s2, s3 put s3's source at the last path item and s2's at the one before it.
	 */
	private void applyRoute(Edge edge, DoublyLinkedList list) {
		EdgeList slist = router.insertEdge(edge);
		if(slist != null) {

            // place the bend nodes at the positions of the path
            ListCell end = list.lastNode();
            ListCell sCurrent = slist.lastNode();
            while (sCurrent != slist.firstNode()) {
                Node n = ((Edge) sCurrent.value()).getSource();
                QueueItem i = (QueueItem) end.value();

                reserveSlots(n, i.layer, i.position);

                sCurrent = sCurrent.prev();
                end = end.prev();
            }
        }
	}

	private DoublyLinkedList routeFrom(Edge seed, Node node, int targetLayer) {
		stamp++;
		QueueItem initItem = createItem(seed, node);
		enqueue(initItem, 0);

        for (int i = 0; i < sequences[targetLayer].size() + 1; i++) {
                getItem(targetLayer, i).flags = (byte) (QueueItem.FLAG_DONE | QueueItem.FLAG_SKIP);
        }

		initItem.flags = initItem.layer < targetLayer ? QueueItem.FLAG_RIGHT : QueueItem.FLAG_LEFT;
		QueueItem end = processQueue(1);

		return buildPath(end);
	}

	/**
	 * Cheapest-path search from source to target. Every gap on the target layer is SKIP so the
	 * search does not pass through that layer, the target is the DONE end item, and
	 * processQueue(1) stops at the first DONE item popped. The returned path holds the gap items
	 * on the layers strictly between the two nodes.
	 */
	private DoublyLinkedList routeBetween(Edge seed, Node source, Node target) {
		stamp++;
		QueueItem sourceItem = createItem(seed, source);
		QueueItem targetItem = getOrCreateQueueItem(seed, target);
		int targetLayer = targetItem.layer;

		for(int i = 0; i < sequences[targetLayer].size() + 1; i++) {
			QueueItem ti = getItem(targetLayer, i);
			ti.flags = QueueItem.FLAG_SKIP;
		}

		sourceItem.flags = (targetLayer < sourceItem.layer ? QueueItem.FLAG_LEFT : QueueItem.FLAG_RIGHT);
		enqueue(sourceItem, 0);
		processQueue(1);

		return buildPath(targetItem);
	}

	private void onNodeVisited(Node node) {

	}

	// returns a free item behind the sequence of the node's layer
	private QueueItem getOrCreateQueueItem(Edge edge, Node node) {
		// Looks from index size+1, just past the gaps, for the first entry that is empty or not
		// used in the current stamp. A stale entry is reset and reused; otherwise a new item is
		// stored there, growing the row if needed. The item takes the node's index and layer,
		// starts unreached, and is a DONE|SKIP end item.
		int layer = positions.getNodeData(node).getLayer();
		int index = sequences[layer].size() + 1;
		QueueItem[] row = queueItems[layer];
		// skip the items already in use for the current stamp
		for(; index < row.length && row[index] != null && row[index].generation == stamp; index++) {
		}

		if(index < row.length && row[index] != null) {
			QueueItem item = row[index];
			item.reset();
			item.node = node;
			item.generation = stamp;
			item.layer = layer;
			item.position = indexMap.getInt(node);
			item.cost = Integer.MAX_VALUE;
			item.flags = (byte) (QueueItem.FLAG_DONE | QueueItem.FLAG_SKIP);
			if(edge != null && hasCosts) {
				item.portInfo = edge.getSource() == node ? positions.getEdgeData(edge).getSourcePort() : positions.getEdgeData(edge).getTargetPort();
			}
			return item;
		}

		QueueItem item = createItem(null, node);
		item.generation = stamp;
		item.cost = Integer.MAX_VALUE;
		item.flags = (byte) (QueueItem.FLAG_DONE | QueueItem.FLAG_SKIP);
		if(index >= row.length) {
			growRow(layer, index + 3);
		}
		queueItems[layer][index] = item;
		if(edge != null && hasCosts) {
			item.portInfo = edge.getSource() == node ? positions.getEdgeData(edge).getSourcePort() : positions.getEdgeData(edge).getTargetPort();
		}
		return item;
	}

	/**
	 * Allocates twice the requested size, so a request of 7 gives 14 entries; existing entries
	 * keep their indices.
	 */
	private void growRow(int layer, int size) {
		QueueItem[] row = new QueueItem[size * 2];
		System.arraycopy(queueItems[layer], 0, row, 0, queueItems[layer].length);
		queueItems[layer] = row;
	}

	// collects the items of the path ending at the given item
	private DoublyLinkedList buildPath(QueueItem item) {
		// Walks parents from the item back to the search's start item, leaving out the start item,
		// and also the item itself when it is node-bound. Prepending or appending by direction
		// gives a list ordered by increasing layer in both cases. Example: an end on layer 5
		// reached from layer 2 gives the gaps on layers 3 and then 4. Every item passed must
		// belong to the current stamp and every intermediate item must be a gap, otherwise
		// IllegalStateException is thrown.
		boolean prepend = item.layer > item.parent.layer;
		DoublyLinkedList path = new DoublyLinkedList();
		if(item.node == null) {
			if(item.generation != stamp) {
				throw new IllegalStateException();
			}
			if(prepend) {
				path.addFirst(item);
			} else {
				path.addLast(item);
			}
		}

		QueueItem current = item.parent;
		while(current != null && current.parent != null) {
			if(current.generation != stamp) {
				throw new IllegalStateException();
			}
			if(current.node != null) {
				throw new IllegalStateException();
			}
			if(prepend) {
				path.addFirst(current);
			} else {
				path.addLast(current);
			}
			current = current.parent;
			if(current.generation != stamp) {
				throw new IllegalStateException();
			}
		}
		return path;
	}

	// runs the queue until the given number of termination items has been reached
	private QueueItem processQueue(int count) {
		while(!isQueueEmpty()) {
			QueueItem item = dequeue();
			// A DONE item is counted before its SKIP bit is checked, so end items count whether or
			// not they expand. Once the count is reached, the rest of the queue is dropped and
			// that item is returned.
			if((item.flags & QueueItem.FLAG_DONE) == QueueItem.FLAG_DONE && --count <= 0) {
				queue.clear();
				return item;
			}
			if((item.flags & QueueItem.FLAG_SKIP) == QueueItem.FLAG_SKIP) {
				continue;
			}
			// An item can carry several bits; FLAG_MOVE runs the same-layer, next-layer and
			// previous-layer expansions in that order.
			if((item.flags & QueueItem.FLAG_SHIFT) == QueueItem.FLAG_SHIFT) {
				shiftSiblings(item);
			}
			if((item.flags & QueueItem.FLAG_RIGHT) == QueueItem.FLAG_RIGHT) {
				expandLayer(item, item.layer + 1);
			}
			if((item.flags & QueueItem.FLAG_LEFT) == QueueItem.FLAG_LEFT) {
				expandLayer(item, item.layer - 1);
			}
		}
		// An emptied queue with items still missing means some end item could not be reached.
		if(count > 0) {
			throw new IllegalStateException("Could not find route to " + count + " items!");
		}
		return null;
	}

	// number of crossings caused by connecting the shift item with the node of the target item
	private int computeCost(QueueItem shiftItem, QueueItem targetItem) {
		// Walks the target item's layer. Nodes before the target node look at their edges toward
		// the shift item's layer (out-edges when the target layer is lower, else in-edges): each
		// edge ending before the shift position adds a crossing and -1 balance, every other edge
		// adds +1 balance. Nodes after the target node count only their edges ending before that
		// position. The target node must be in this layer. Example: shift position 3, a node
		// before with edges to 0 and 5, and a node after with an edge to 1 give 2 crossings and
		// balance 0.
		boolean forward = targetItem.layer < shiftItem.layer;
		int startIndex = shiftItem.position;
		int crossings = 0;
		int balance = 0;

		ListCell current;
		for(current = sequences[targetItem.layer].firstNode(); current.value() != targetItem.node; current = current.next()) {
			if(forward) {
				for(Edge out = ((Node) current.value()).firstOutEdge(); out != null; out = out.nextOutEdge()) {
					if(indexMap.getInt(out.getTarget()) < startIndex) {
						crossings++;
						balance--;
					} else {
						balance++;
					}
				}
			} else {
				for(Edge in = ((Node) current.value()).firstInEdge(); in != null; in = in.nextInEdge()) {
					if(indexMap.getInt(in.getSource()) < startIndex) {
						crossings++;
						balance--;
					} else {
						balance++;
					}
				}
			}
		}

		if(hasCosts) {
			if(forward) {
				for(Edge out = ((Node) current.value()).firstOutEdge(); out != null; out = out.nextOutEdge()) {
					if(edgeCost(out.getSource(), out, shiftItem.position, targetItem.portInfo) != 0) {
						crossings++;
					}
				}
			} else {
				for(Edge in = ((Node) current.value()).firstInEdge(); in != null; in = in.nextInEdge()) {
					if(edgeCost(in.getTarget(), in, shiftItem.position, targetItem.portInfo) != 0) {
						crossings++;
					}
				}
			}
		}

		for(ListCell next = current.next(); next != null; next = next.next()) {
			if(forward) {
				for(Edge out = ((Node) next.value()).firstOutEdge(); out != null; out = out.nextOutEdge()) {
					if(indexMap.getInt(out.getTarget()) < startIndex) {
						crossings++;
					}
				}
			} else {
				for(Edge in = ((Node) next.value()).firstInEdge(); in != null; in = in.nextInEdge()) {
					if(indexMap.getInt(in.getSource()) < startIndex) {
						crossings++;
					}
				}
			}
		}

		return crossings + balance + (forward ? shiftItem.upCost : shiftItem.downCost);
	}

	private int edgeCost(Node n, Edge edge, int nodePos, LayerPosition ports) {
        boolean rightSide = (n == edge.getSource());
        Node o = rightSide ? edge.getTarget() : edge.getSource();
        int otherPos = indexMap.getInt(o);
        int edgeLength = nodePos == otherPos ? -1 : nodePos - otherPos;

        LayerPosition ports2 = rightSide ? positions.getEdgeData(edge).getSourcePort() : positions.getEdgeData(edge).getTargetPort();

        int portDiff = 0;
        if (portDiff != 0) {
            return portDiff > 0 ? (edgeLength > 0 ? 0 : -1) : edgeLength < 0 ? 0 : 1;
        } else {
            return 0;
        }
	}

    private void expandLayer(QueueItem shiftItem, int layer) {
        // Expanding past the first or last layer does nothing.
        if (layer < 0 || layer >= queueItems.length)
            return;
        boolean forward = layer < shiftItem.layer; // indicator for forward/backward edges

        // edges traversing the sequence from right to left
        int enterCost = 0;

        // position of the shifted item
        int startIndex = shiftItem.position;

        // The shiftCost of gap i counts the edges a segment from the shift position to gap i would
        // cross: edges of the first i nodes that end right of the shift position, plus edges of
        // the remaining nodes that end left of it. rCost gathers the first sum minus the
        // left-ending edges seen so far, and adding enterCost, the total of left-ending edges,
        // completes it. Example: nodes X (edge to 5) and Y (edge to 0) with shift position 3 give
        // gaps 0, 1 and 2 the values 1, 2 and 1.
        int index = 0;
        getItem(layer, index).shiftCost = 0;
        index++;
        int rCost = 0; // cost at this point

        for (ListCell current = sequences[layer].firstNode(); current != null; current = current.next()) {
            if (forward) {
                // forward edges, look at outgoing edges
                for (Edge out = ((Node) current.value()).firstOutEdge(); out != null; out = out.nextOutEdge()) {
                    int dist = indexMap.getInt(out.getTarget()) - startIndex;

                    if (dist < 0) {
                        // edge is traversing sequence item from right to left
                        enterCost++;
                        rCost--;
                    } else if (dist <= 0 && shiftItem.node != null) {
                        if (hasCosts) {
                            int ccost = 0;
                            if (ccost < 0) {
                                // edge is traversing sequence item from right to left
                                enterCost++;
                                rCost--;
                            } else if (ccost > 0) {
                                // right traversing edge
                                rCost++;
                            }
                        }
                    } else {
                        // right traversing edge
                        rCost++;
                    }
                }
            } else {

                // backward edges, look at in-edges
                for (Edge in = ((Node) current.value()).firstInEdge(); in != null; in = in.nextInEdge()) {
                    int dist = indexMap.getInt(in.getSource()) - startIndex;

                    if (dist < 0) {
                        // edge is traversing sequence item from right to left
                        enterCost++;
                        rCost--;
                    } else if (dist <= 0 && shiftItem.node != null) {
                        if (hasCosts) {
                            int ccost = 0;
                            if (ccost < 0) {
                                // edge is traversing sequence item from right to left
                                enterCost++;
                                rCost--;
                            } else if (ccost > 0) {
                                // right traversing edge
                                rCost++;
                            }
                        }
                    } else {
                        // right traversing edge
                        rCost++;
                    }
                }
            }

            getItem(layer, index).shiftCost = rCost;
            index++;
        }

        for (int i = 0; i < sequences[layer].size() + 1; i++) {
            QueueItem item = getItem(layer, i);
            item.shiftCost += enterCost;


            // A gap's total is the shift item's path cost, plus the crossings above, plus the
            // initQueues gap costs: the shift item's upCost with the gap's downCost toward a lower
            // layer, and the reverse toward a higher one.
            if (forward) {
                relaxItem(shiftItem,
                        item,
                        item.shiftCost + shiftItem.cost + shiftItem.upCost + item.downCost);
            } else {
                relaxItem(shiftItem,
                        item,
                        item.shiftCost + shiftItem.cost + shiftItem.downCost + item.upCost);
            }
        }

        // The current search's node-bound end items sit packed right after the gaps, so the scan
        // stops at the first empty or stale entry; each one is charged computeCost.
        QueueItem[] row = queueItems[layer];
        for (int i = sequences[layer].size() + 1; i < row.length; i++) {
            if (row[i] != null && row[i].generation == stamp) {
                QueueItem current = row[i];

                int localCost = computeCost(shiftItem, current);
                relaxItem(shiftItem, current, shiftItem.cost + localCost);

            } else {
                break;
            }
        }
    }

	/**
	 * A queued item takes the lower cost and the new parent; an item not yet popped in this stamp
	 * is queued. Popped items are not reopened within the same search.
	 */
	private void relaxItem(QueueItem parent, QueueItem targetItem, int totalCost) {
		if(queueContains(targetItem)) {
			if(totalCost < targetItem.cost) {
				decreaseKey(targetItem, totalCost);
				targetItem.parent = parent;
			}

		} else if(targetItem.state != QueueItem.STATE_DONE){
			enqueue(targetItem, totalCost);
			// An item still in its initial FLAG_BOTH state takes the direction of the step that
			// reached it: RIGHT toward higher layers, LEFT toward lower ones, and the parent's
			// direction bits for a step within a layer. A path that reaches a gap therefore keeps
			// moving the way it came.
			if((targetItem.flags & QueueItem.FLAG_BOTH) == QueueItem.FLAG_BOTH) {
				targetItem.flags &= ~(QueueItem.FLAG_BOTH);

				// set flags according to layer distance
				int layer = targetItem.layer - parent.layer;
				targetItem.flags |= (layer < 0 ? QueueItem.FLAG_LEFT : layer > 0 ? QueueItem.FLAG_RIGHT :  parent.flags & QueueItem.FLAG_BOTH);
			}
			targetItem.parent = parent;
		}
	}

	private final boolean isQueueEmpty() {
		return queue.isEmpty();
	}

	private final boolean queueContains(QueueItem item) {
		return queue.contains(item);
	}

	/**
	 * Stamping on enqueue marks the item as current, which getOrCreateQueueItem and expandLayer
	 * check for.
	 */
	private final QueueItem enqueue(QueueItem item, int cost) {
        queue.insert(item, cost);
		item.generation = stamp;
		item.state = QueueItem.STATE_QUEUED;
        item.cost = cost;

		return item;
	}

	/**
	 * Keeps the stored cost and the queue key the same.
	 */
	private final QueueItem decreaseKey(QueueItem item, int cost) {
        item.cost = cost;
        queue.decreaseKey(item, cost);
		return item;
	}

	/**
	 * Marking popped items as done keeps relaxItem from touching them for the rest of the search.
	 */
	private final QueueItem dequeue() {
		QueueItem poll = (QueueItem)queue.poll();
		poll.state = QueueItem.STATE_DONE;
		return poll;
	}

	/**
	 * Gap items are created lazily and then reused. An item from an earlier stamp is reset, which
	 * clears cost, parent, flags, state and node but keeps upCost, downCost, score and layer.
	 * Raising stamp thus invalidates every item at once without touching the rows.
	 */
	private QueueItem getItem(int layer, int position) {
		QueueItem item = queueItems[layer][position];

		if(item == null) {
        	item = new QueueItem();
		    item.reset();
		    item.layer = layer;
		    item.position = position;
		    item.generation = stamp;

			queueItems[layer][position] = item;
		} else if(item.generation != stamp) {
			item.reset();
			item.position = position;
			item.generation = stamp;
		}
		return item;
	}

	/**
	 * Builds an item at the node's current index and layer. It is not stored in any row, so only a
	 * direct enqueue can reach it; when an edge is given, portInfo takes that edge's port at the
	 * node.
	 */
	private QueueItem createItem(Edge edge, Node node) {
    	QueueItem item = new QueueItem();
	    item.reset();
	    item.node = node;
	    item.position = indexMap.getInt(node);
	    item.layer = positions.getNodeData(node).getLayer();
	    item.generation = stamp;

	    if(edge != null && hasCosts) {
		    item.portInfo = edge.getSource() == node ? positions.getEdgeData(edge).getSourcePort() : positions.getEdgeData(edge).getTargetPort();
	    }

		return item;
	}

    public Object getValue(int shiftCost) {
        return null;
    }
    public Object getLabel(int cost) {
        return null;
    }
    public Object getCell(int layerIndex, int position) {
        return null;
    }
    public Object createEmptyResult() {
        return null;
    }
    public Object createEmptyNode() {
        return null;
    }

    /**
     * Orders a node's edges for bend placement. Edges with no path come last, and edges whose
     * opposite node is on a lower layer come before those on a higher one. The rest are ordered by
     * path positions compared from the node outward, with higher positions first and shorter paths
     * before longer ones that share their keys. Keys are computed once per edge and memoized.
     */
    final class RouteComparator implements Comparator {
		private final Node node;
		private final int layerIndex;
		private final Map nodeItems;
		private final Map memo = new HashMap();

		RouteComparator(Node node, int layer, Map map) {
			this.nodeItems = map;
			this.layerIndex = layer;
			this.node = node;
		}

		public int compare(Object obj1, Object obj2) {
			Edge edge1 = (Edge)obj1;
			Edge edge2 = (Edge)obj2;

			Node opposite1 = edge1.getOpposite(node);
			Node opposite2 = edge2.getOpposite(node);
			QueueItem item1 = (QueueItem)nodeItems.get(opposite1);
			QueueItem item2 = (QueueItem)nodeItems.get(opposite2);

			if(item1 == null) {
				return item2 == null ? 0 : 1;
			} else if(item2 == null) {
				return -1;
			}

			boolean down1 = item1.layer < layerIndex;
			boolean down2;
			if((down2 = item2.layer < layerIndex) != down1) {
				return down1 ? -1 : 1;
			}

			int[] keys1 = (int[])memo.get(edge1);
			if(keys1 == null)
				memo.put(edge1, keys1 = computeSortKeys(edge1));

			int[] keys2 = (int[])memo.get(edge2);
			if(keys2 == null)
				memo.put(edge2, keys2 = computeSortKeys(edge2));

			int i = 0;
			while(i < keys1.length && i < keys2.length && keys1[i] == keys2[i])
				i++;

			// Example: keys [2,4] and [2,1] first differ at index 1 and give 1-4 = -3, so the
			// first edge sorts first.
			return i < keys1.length ? (i < keys2.length ? (keys2[i] - keys1[i]) : 1) : (i < keys2.length ? -1 : 0);
		}

		/**
		 * Keys hold one path position per layer of distance: the gap next to the node's layer at
		 * index 0 and the opposite node's position last. The start item, whose parent is null, is
		 * left out.
		 */
		private final int[] computeSortKeys(Edge edge) {
			Node opposite = edge.getOpposite(node);
			int[] keys = new int[Math.abs(positions.getNodeData(node).getLayer() - positions.getNodeData(opposite).getLayer())];
			QueueItem item = (QueueItem)nodeItems.get(edge.getOpposite(node));
			int i = keys.length-1;
			while(item.parent != null) {
				keys[i] = item.position;
				item = item.parent;
				i--;
			}

			return keys;
		}
	}

	/**
	 * One node of the search grid, either a gap between nodes or a node-bound start or end item,
	 * holding its path state for the current stamp.
	 */
	static final class QueueItem {
		static final byte FLAG_LEFT = 1; // expand to the previous layer
		static final byte FLAG_RIGHT = 2; // expand to the next layer
		/**
		 * FLAG_BOTH equals LEFT|RIGHT, and relaxItem replaces it with a single direction.
		 */
		static final byte FLAG_BOTH = 3; // init state
		static final byte FLAG_SHIFT = 4; // expand along the own layer
		/**
		 * FLAG_MOVE combines LEFT, RIGHT and SHIFT.
		 */
		static final byte FLAG_MOVE = 7; // expand to all sides
		static final byte FLAG_SKIP = 8; // item is not expanded
		/**
		 * processQueue counts each popped DONE item toward its stop count.
		 */
		static final byte FLAG_DONE = 16; // item is termination point

		static final byte STATE_NEW = 0;
		static final byte STATE_QUEUED = 1;
		static final byte STATE_DONE = 2;

		/**
		 * Stamp under which the item was last set up; any other value marks it as stale.
		 */
		int generation;

		/**
		 * Gap costs set by initQueues and moved along by reserveSlots; reset leaves them
		 * unchanged.
		 */
		int upCost;

		int downCost;

		int layer;

		// position within sequence
		int position;

		byte flags = FLAG_BOTH;
		byte state = STATE_NEW;
		/**
         * Port of the edge at the node of this item.
         */
        LayerPosition portInfo;

		Node node;

		/**
		 * Crossing count computed by expandLayer for this gap.
		 */
		int shiftCost;
		/**
		 * Cheapest path cost found in the current search; Integer.MAX_VALUE means not reached.
		 */
		int cost;
		/**
		 * Totals over several searches in insertNodeAt and insertNodeRange; reset does not clear
		 * it.
		 */
		int score;

		/**
		 * Predecessor on the cheapest path, followed by buildPath and computeSortKeys.
		 */
		QueueItem parent;

		/**
		 * Storage that the queue reads and writes through NullDataProvider.
		 */
		Object userData;

		public String toString() {
			return "QueueItem ["+layer+":"+position+"] costs: "+cost+ " score: "+score;
		}

		public void reset() {
	        node = null;
	        cost = Integer.MAX_VALUE;
	        state = STATE_NEW;
	        parent = null;
	        flags = FLAG_BOTH;
	        shiftCost = 0;
	        portInfo = null;
	        userData = null;
	    }
	}

	static final class Direction {
		static final int FORWARD = 1;
		static final int BACKWARD = 2;
		int offset;
	}

    /**
     * Passed to the queue as both of its providers. Object values are kept in QueueItem.userData,
     * primitive reads return false or 0, and primitive writes are dropped.
     */
    static final class NullDataProvider implements DirectionSink, DataMap2 {

        public Object get(Object dp) {
            return ((QueueItem)dp).userData;
        }

        public boolean getBoolean(Object dp) {
            return false;
        }

        public double getDouble(Object dp) {
            return 0;
        }

        public int getInt(Object dp) {
            return 0;
        }

        public void set(Object dp, Object obj) {
            ((QueueItem)dp).userData = obj;
        }

        public void setBoolean(Object dp, boolean b) {

        }

        public void setDouble(Object dp, double d) {

        }

        public void setInt(Object dp, int i) {

        }
    }
}
