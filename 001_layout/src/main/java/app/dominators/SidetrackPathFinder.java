/*
 * Enumerates paths from s to t in order of increasing total weight. Building a PathEnumerator
 * reverses every edge, runs Dijkstra from t to get each node's distance to t and its next edge on
 * a shortest path, then restores the edges. Every other usable out-edge is scored by how much
 * longer a path through it is, and the scores are gathered into per-node tree heaps, built from t
 * outward along the shortest path tree. Each next() takes the cheapest queued candidate, expands
 * its chain of sidetrack edges into a full path and queues the candidates derived from it. A
 * second enumerator from the same finder replaces the trees an earlier one still reads.
 */
package app.dominators;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import app.util.Log;
import app.util.Accessors;
import app.util.ObjectStack;
import java.util.Comparator;

/**
 * SidetrackPathFinder enumerates the K shortest paths between two nodes of a graph
 * using sidetrack heaps built on top of a reverse shortest path tree.
 */
class SidetrackPathFinder {
    /**
     * Indexed by node index: the root of the tree heap holding every sidetrack leaving the node or
     * any node on its shortest path to t, or null if there are none.
     */
    private app.dominators.SidetrackPathFinder.SidetrackNode[] pathTrees;
    /**
     * Looked up by node index in buildSidetracksHeap2, so a node's position in nodeArray() must
     * equal its getIndex().
     */
    private Node[] vertices;
    /**
     * Sidetrack cost: edge weight + distance(target) - distance(source), the extra length of
     * taking this edge instead of the tree edge. Example: weight 5, source at 7, target at 4 gives
     * 2.
     */
    private DataMap weights;
    /**
     * True for out-edges that are not the source's tree edge and whose target can reach t.
     */
    private DataMap sidetrackFlags;
    private static boolean debug = false;

    /**
     * Returns a DoublyLinkedList containing the K shortest paths in the graph
     * between nodes s and t. The number of paths found
     * can be less than k if the graph contains less than k paths between s and t.
     *
     * @param graph                 the graph
     * @param weightsAttributeAccessor attribute accessor for the edges weights
     * @param s                    source node.
     * @param t                    target node.
     * @param k                    the number of paths to compute.
     * @return a DoublyLinkedList paths.
     */
    public DoublyLinkedList kShortestPaths(Graph graph,
                                           DataMap2 weightsAttributeAccessor,
                                           Node s, Node t, int k) {
        DoublyLinkedList paths = new DoublyLinkedList();
        // k is used both to size the internal storage and as the path limit, and the cursor is
        // drained into the list.
        paths.addFromCursor(new PathEnumerator(graph, weightsAttributeAccessor, s, t, k, k));
        return paths;
    }

    /**
     * Returns a cursor traversing the paths between nodes <code>s</code> and <code>t</code> from the shortest to longest.
     *
     * @param graph                 the graph.
     * @param weightsAttributeAccessor attribute accessor for the edges weights.
     * @param s                    source node.
     * @param t                    target node.
     * @param maxPaths             the maximum number of paths the cursor delivers.
     * @return a cursor.
     */
    public Cursor pathIterator(Graph graph,
                                  DataMap2 weightsAttributeAccessor,
                                  Node s, Node t, int maxPaths) {
        // 31 only sizes the candidate array and the initial queue capacity, which is 4 * 32 = 128
        // slots; the number of paths is limited by maxPaths.
        return new PathEnumerator(graph, weightsAttributeAccessor, s, t, 31, maxPaths);
    }

    /**
     * Cursor that does all precomputation in its constructor and is then positioned on the
     * shortest path; only forward movement is supported.
     */
    class PathEnumerator implements Cursor {
        Graph graph;
        DataMap2 weightFunction;
        Node s;
        Node t;
        int k;
        int maxPaths;
        /**
         * 1 after initialize when a path exists; pre-incremented by each next() before comparing
         * with maxPaths.
         */
        int pathsFound = 0;
        /**
         * Scratch candidate reused for every push: the queue receives clones, and its previous
         * field is set to the last popped candidate so every clone made afterwards links back to
         * it.
         */
        PathCandidate candidate;
        /**
         * For each node, its first edge on a shortest path to t, followed forward via getTarget;
         * null for t and for nodes that cannot reach t.
         */
        AttributeAccessor shortestPathEdges;
        /**
         * Distance to t; the code treats Double.MAX_VALUE as unreachable.
         */
        AttributeAccessor distances;
        /**
         * Candidates ordered by weight; stays null when k <= 1, when no path exists or when s has
         * no reachable sidetrack, which ends the cursor after the first path.
         */
        BinaryHeap heap;

        /**
         * Popped candidates in pop order; the array grows when full.
         */
        PathCandidate[] candidates;
        int candidateCount;

        PathEnumerator(Graph graph, DataMap2 weightFunction, Node s, Node t, int k, int maxPaths) {
            this.graph = graph;
            this.weightFunction = weightFunction;
            this.s = s;
            this.t = t;
            this.k = k;
            this.maxPaths = maxPaths;
            initialize();
        }

        public Object current() {
            return currentPath;
        }

        public boolean ok() {
            // computeNextPath clears currentPath first, so ok() turns false once no further path
            // is produced.
            return currentPath != null;
        }

        public void next() {
            computeNextPath();
        }

        EdgeList currentPath;

        void initialize() {
            currentPath = null;

            // Both maps are keyed by node and sized by node count.
            shortestPathEdges = Accessors.createMap(new Edge[graph.nodeCount()]);
            distances = Accessors.createMap(new double[graph.nodeCount()]);
            // With all edges reversed, a Dijkstra run from t follows original edges backwards and
            // yields distances to t; the edges must be restored before the out-edge walks below.
            EdgeCursor edgeIter = graph.edgeCursor();
            while (edgeIter.valid()) {
                graph.reverseEdge(edgeIter.currentEdge());
                edgeIter.next();
            }

            /** compute reverse shortest path tree towards t **/
            boolean shortestPathToTarget = true;
            PathSearch.dijkstraDistancesToMaps(graph, t, shortestPathToTarget, weightFunction, distances, shortestPathEdges);

            edgeIter = graph.edgeCursor();
            while (edgeIter.valid()) {
                graph.reverseEdge(edgeIter.currentEdge());
                edgeIter.next();
            }


            new DoublyLinkedList();
            EdgeList shortestPath = new EdgeList();

            // A path exists only if s has a tree edge or is t itself; otherwise currentPath stays
            // null and pathsFound stays 0.
            if (shortestPathEdges.getObject(s) != null || s==t) {

                // add shortest path to the list of shortest paths
                addPathEdges(s, t, shortestPathEdges, shortestPath);
                // The first path is the tree path alone; addPathEdges adds nothing when s == t.
                currentPath = shortestPath;
                if (k > 1) {
                    /* build shortest path tree when k > 1 */
                    vertices = graph.nodeArray();
                    pathTrees = new app.dominators.SidetrackPathFinder.SidetrackNode[graph.nodeCount()];
                    // Both edge maps are sized by edge count; every sidetrack's cost and flag are
                    // written in the loop below.
                    weights = Accessors.createWeightMap(new double[graph.edgeCount()]);
                    sidetrackFlags = Accessors.createMap(new boolean[graph.edgeCount()]);

                    Segment nodeSegment = graph.nodeSegment();
                    while (nodeSegment.valid()) {
                        Node u = nodeSegment.getHead();
                        Edge eStar = (Edge) shortestPathEdges.getObject(u);
                        Edge e = u.firstOutEdge();
                        while (e != null) {
                            // Skips the node's own tree edge and edges into nodes that cannot
                            // reach t, so only real detours get a cost.
                            if (e != eStar && distances.getDouble(e.getTarget()) < Double.MAX_VALUE) {
                                // Example: weight 6, distance(u) 10, distance(target) 5 gives cost
                                // 1, because the path through e has length 11 against 10.
                                double w = weightFunction.getDouble(e) - (distances.getDouble(u) - distances.getDouble(e.getTarget()));
                                weights.setDouble(e, w);
                                sidetrackFlags.setBoolean(e,true);
                                if (debug) Log.println("sidetrack: "+ describeEdge(e, weights));
                            } else if (debug) {
                                Log.println("shortpath: "+ describeEdge(e, weightFunction));
                            }
                            e = e.getNextOut();
                        }
                        nodeSegment.next();
                    }

                    /* construct edge deviation heaps
                     * do a reverse dfs traversal of the shortest path tree and order by node discovery time
                     */
                    ObjectStack stack = new ObjectStack(graph.nodeCount());
                    // Depth-first walk of the shortest path tree from t: a node is popped only
                    // after the node its tree edge leads to, so that node's tree heap already
                    // exists when buildSidetracksHeap2 merges into it.
                    stack.push(t);
                    while (stack.isEmpty() != true) {
                        Node v = (Node) stack.pop();

                        Edge e_star = (Edge) shortestPathEdges.getObject(v);
                        // -1 is passed for t, which has no tree edge, so its tree heap starts
                        // empty.
                        buildSidetracksHeap2(v.getIndex(), e_star == null ? -1 : e_star.getTarget().getIndex());

                        /* push the children of v in the shortest path tree
                         * onto the stack if it exists
                         */
                        Edge e = v.firstInEdge();
                        while (e != null) {
                            Node u = e.getSource();
                            // Only nodes whose tree edge is e are children here; each node has one
                            // tree edge, so it is pushed at most once and nodeCount stack slots
                            // suffice.
                            if (shortestPathEdges.getObject(u) == e) {
                                stack.push(u);
                            }
                            e = e.getNextIn();
                        }
                    }

                    // If s's tree heap is null there is no sidetrack on s's tree path, so no
                    // second path exists and the queue is never created.
                    if (pathTrees[s.getIndex()] != null) {
                        if (debug) {
                            for (int i = 0; i < pathTrees.length; i++) {
                                Log.println("tree for  node " + i);
                                printTree(pathTrees[i], 0);
                            }
                        }

                        //Initialize Q so that ST(s) is inserted
                        Comparator pathCandidateComparator = new Comparator() {
                            public int compare(Object o1, Object o2) {
                                PathCandidate e1 = (PathCandidate) o1;
                                PathCandidate e2 = (PathCandidate) o2;
                                double diff = e1.weight - e2.weight;
                                // The sign of the difference is returned, since casting a double
                                // difference to int could round small gaps to 0.
                                return diff > 0 ? 1 : diff < 0 ? -1 : 0;
                            }
                        };

                        // allocate storage for array object to hold final paths
                        // the paths point to each other by previous pointer
                        candidates = new PathCandidate[k + 1];
                        candidateCount = 0;

                        // insert first candidate
                        candidate = new PathCandidate();
                        // Candidate weight is the sum of sidetrack costs, which is the excess over
                        // the shortest distance; the root arc is the cheapest sidetrack reachable
                        // from s.
                        candidate.weight = weights.getDouble(pathTrees[s.getIndex()].arc); // for first node weight is arc
                        // heapIndex -1 means the candidate's edge is the tree node's own arc; a
                        // value of 0 or more is a position in that node's arcHeap.
                        candidate.heapIndex = -1;
                        candidate.tree = pathTrees[s.getIndex()];
                        candidate.previous = null;
                        heap = new BinaryHeap(4 * (k + 1), pathCandidateComparator);
                        // A clone is queued so the scratch candidate can be changed afterwards.
                        heap.insert(candidate.clone());
                        if (debug) Log.println("HEAPADD " + describeEdge(candidate.tree.arc, weights) + " count=" + heap.size());
                    }
                }

                // Counts the shortest path as the first delivered.
                pathsFound++;
            }
        }

        void computeNextPath() {
            currentPath =  null; // invalidate cursor
            // Example with maxPaths 3: initialize leaves 1, the next two calls reach 2 and 3 and
            // build paths, and the third reaches 4 and stops.
            if (heap == null || heap.isEmpty() || (++pathsFound > maxPaths)) {
                return;
            }

            // The minimum is only peeked here; it is popped after the path is built, and nothing
            // is inserted in between.
            PathCandidate top = (PathCandidate) heap.get(0);

            //now build the next path
            EdgeList newPath = new EdgeList();
            if (debug) Log.println("---------------------------------");
            if (debug) Log.print("top->weight=" + (int) top.weight);
            Edge cutArc;
            if (top.heapIndex == -1) {
                cutArc = top.tree.arc;
            } else {
                cutArc = (Edge) top.tree.arcHeap.get(top.heapIndex);
            }

            newPath.addFirst(cutArc);
            if (debug) Log.print("  cutArc=" + describeEdge(cutArc, weights));
            PathCandidate child = top;
            PathCandidate pathIter;
            // Walks the previous chain back to the first candidate and prepends sidetrack edges,
            // so newPath lists them in order from s.
            while ((pathIter = child.previous) != null) {
                // A predecessor's edge is left out when the child replaced it: a tree-arc
                // predecessor followed by its own arcHeap[0] or its left or right child, or a
                // heap-entry predecessor followed by another heap entry.
                if (!(pathIter.heapIndex == -1 && ((child.heapIndex == 0) || (child.tree == pathIter.tree.left) || (child.tree == pathIter.tree.right)))) {

                    if (!(pathIter.heapIndex >=0 && child.heapIndex != -1)) {
                        if (pathIter.heapIndex == -1) {
                            cutArc = pathIter.tree.arc;
                        } else {
                            cutArc = (Edge) pathIter.tree.arcHeap.get(pathIter.heapIndex);
                        }

                        newPath.addFirst(cutArc);
                        if (debug) if (debug) {
                            Log.println("  cutArc=" + describeEdge(cutArc, weightFunction));
                        }
                    }
                }
                child = pathIter;
            }

            if (debug) Log.println("");

            // Recreate the shortest path tree edges from the edges chosen from the sidetracks
            EdgeList path = new EdgeList();
            // Rebuilds the path by following tree edges from prev to each sidetrack's source,
            // taking the sidetrack, and continuing from its target. Example: sidetracks a->b and
            // c->d give s..a, a->b, b..c, c->d, d..t.
            Node prev = s;
            EdgeCursor cursor = newPath.cursor();
            while (cursor.valid()) {
                Edge e = cursor.currentEdge();
                addPathEdges(prev, e.getSource(), shortestPathEdges, path);
                prev = e.getTarget();
                path.add(e);
                cursor.next();
            }
            addPathEdges(prev, t, shortestPathEdges, path);

            currentPath = path;

            // shift candidates an realloc if needed
            if (candidates.length <= candidateCount) {
                PathCandidate[] tmp = new PathCandidate[candidates.length + Math.min(candidates.length, 1024)];
                System.arraycopy(candidates, 0, tmp, 0, candidates.length);
                candidates = tmp;
            }

            // The popped candidate is kept and becomes the previous of every candidate pushed
            // below.
            candidates[candidateCount++] = candidate.previous = (PathCandidate) heap.pop();

            if (debug) Log.println("HEAPPOP   count=" + heap.size());

            int lastHeapPosition = candidate.previous.heapIndex;
            SidetrackNode lastTree = candidate.previous.tree;
            double lastWeight = candidate.previous.weight;

            Edge spawnVertex;
            if (debug) Log.println("lastWeight = " + ((int) lastWeight) + " lastHeapPos=" +
                    lastHeapPosition);
            int i;
            /** if we are at the tree node itself **/
            if (lastHeapPosition == -1) {
                // Popping a tree node's own arc spawns up to three replacements: its left and
                // right tree children and the first entry of its arcHeap.
                spawnVertex = lastTree.arc;
                if (debug) Log.println("spawnVertex=" + describeEdge(spawnVertex, weights));


                //                        spawnVertex
                //  tree.left --------->   /  "from"
                //                        /
                //                  {right, arcHeap}
                candidate.heapIndex = -1;
                if (lastTree.left != null) {

                    if (debug)
                        Log.println("from->left->arc=" + describeEdge(lastTree.left.arc, weights));

                    candidate.tree = lastTree.left;
                    // The child's edge replaces the spawned one: lastWeight - cost(spawn) +
                    // cost(child). Example: 5 - 2 + 3 gives 6.
                    candidate.weight = lastWeight + weights.getDouble(candidate.tree.arc) - weights.getDouble(spawnVertex);
                    if (debug)
                        Log.println("newPath.weight=" + (int) candidate.weight);
                    heap.insert(candidate.clone());
                    if (debug)
                        Log.println("HEAPADD " + describeEdge(candidate.tree.arc, weights) + " count=" + heap.size());
                }

                if (lastTree.right != null) {
                    if (debug)
                        Log.println("from->right->arc=" + describeEdge(lastTree.right.arc, weights));

                    candidate.tree = lastTree.right;
                    candidate.weight = lastWeight + weights.getDouble(candidate.tree.arc) - weights.getDouble(spawnVertex);
                    if (debug)
                        Log.println("newPath.weight=" + (int) candidate.weight);
                    heap.insert(candidate.clone());
                    if (debug)
                        Log.println("HEAPADD " + describeEdge(candidate.tree.arc, weights) + " count=" + heap.size());
                }

                if (lastTree.arcHeapSize > 0) {
                    if (debug)
                        Log.println("from->arcHeapSize=" + lastTree.arcHeapSize);
                    candidate.heapIndex = 0;
                    candidate.tree = lastTree;
                    // arcHeap[0] is the cheapest of the node's sidetracks other than its own arc.
                    candidate.weight = lastWeight + weights.getDouble(lastTree.arcHeap.get(0)) - weights.getDouble(spawnVertex);
                    heap.insert(candidate.clone());
                    if (debug)
                        Log.println("HEAPADD " + describeEdge((Edge) candidate.tree.arcHeap.get(0), weights) + " count=" + heap.size());
                }
            }
            else {
                // "from" is node within sidetrack heap
                spawnVertex = (Edge) lastTree.arcHeap.get(lastHeapPosition);
                if (debug)
                    Log.println("spawnVertex=" + describeEdge(spawnVertex, weights));


                //                 spawnVertex
                //  arcHeap[i] -->     /  "from"
                //                    /
                //                  {iChild, iChild+1}
                // start with next child
                // first child = 2 * i + 1
                //
                candidate.tree = lastTree;
                // Popping a heap entry spawns its heap children in the same arcHeap; heap order
                // makes their cost at least the parent's, so weights never fall.
                i = lastHeapPosition;
                // Example: i = 1 gives children 3 and 4, used only when they lie below
                // arcHeapSize.
                int iChild = 2 * i + 1;
                if (lastTree.arcHeapSize > iChild) {
                    candidate.heapIndex = iChild;
                    candidate.weight = lastWeight + weights.getDouble(candidate.tree.arcHeap.get(iChild)) - weights.getDouble(spawnVertex);
                    if (debug)
                        Log.println("newPath.heapPos=" + candidate.heapIndex + "  from->arcHeap[iChild]=" + describeEdge((Edge) lastTree.arcHeap.get(iChild), weights));

                    heap.insert(candidate.clone());
                    if (debug)
                        Log.println("HEAPADD " + describeEdge((Edge) candidate.tree.arcHeap.get(iChild), weights) + " count=" + heap.size());

                    // The second child is only tried when the first exists, since heap positions
                    // are filled from the left.
                    if (lastTree.arcHeapSize > iChild + 1) {

                        candidate.heapIndex = iChild + 1;
                        candidate.weight = lastWeight + weights.getDouble(candidate.tree.arcHeap.get(iChild + 1))
                                - weights.getDouble(spawnVertex);
                        if (debug)
                            Log.println("newPath.heapPos=" + candidate.heapIndex + "  from->arcHeap[iChild]=" + describeEdge((Edge) lastTree.arcHeap.get(iChild + 1), weights));
                        heap.insert(candidate.clone());
                        if (debug)
                            Log.println("HEAPADD " + describeEdge((Edge) candidate.tree.arcHeap.get(iChild + 1), weights) + " count=" + heap.size());
                    }
                }
            }

            // Besides the replacements, a further sidetrack may follow the spawned one: the root
            // of its target's tree heap, added on top of lastWeight with nothing removed.
            Node spawnVertexTarget = spawnVertex.getTarget();

            // Null when no sidetrack lies on the target's tree path, and then nothing is added.
            if (pathTrees[spawnVertexTarget.getIndex()] != null) {
                candidate.heapIndex = -1;
                candidate.tree = pathTrees[spawnVertexTarget.getIndex()];
                candidate.weight = lastWeight + weights.getDouble(candidate.tree.arc);
                if (debug)
                    Log.println("pathGraph[spawnVertex->dest]->arc" + describeEdge(candidate.tree.arc, weights) + " newPath.weight=" + (int) candidate.weight);

                heap.insert(candidate.clone());

                if (debug)
                    Log.println("HEAPADD " + describeEdge(candidate.tree.arc, weights) + " count=" + heap.size());
            }
        }

        public void prev() {
            throw new UnsupportedOperationException("prev() not supported");
        }

        public void toFirst() {
            throw new UnsupportedOperationException("toFirst() not supported");
        }

        public void toLast() {
            throw new UnsupportedOperationException("toLast() not supported");
        }

        public int size() {
            throw new UnsupportedOperationException("size() not supported");
        }

    }

  /*
* This function builds (out trees in) sidetrack heaps.
*/
    void buildSidetracksHeap2(int vIndex, int childIndex) {

        // Counts sidetracks other than the minimum: it grows only from the second sidetrack on.
        // Example: three sidetracks costing 4, 1 and 2 leave min at cost 1 and heapSize at 2.
        int heapSize = 0;
        Edge min = null;
        Node u = vertices[vIndex];
        Edge e = u.firstOutEdge();
        if (debug)
            Log.println("buildSidetracksHeap(" + vIndex + ',' + childIndex + ")");
        // Tree heap of the node this node's tree edge leads to, already built because of the
        // traversal order.
        SidetrackNode prev = (childIndex != -1) ? pathTrees[childIndex] : null;
        while (e != null) {
            boolean sidetrack = sidetrackFlags.getBoolean(e);
            double weight = weights.getDouble(e);
            if (debug)
                Log.println("edge=" + e + " isSideTrack=" + sidetrack + "  delta=" + weight);
            if (sidetrack) {
                if (min == null) {
                    min = e;
                } else {
                    // The strict comparison keeps the earliest edge among equal minima.
                    if (weight < weights.getDouble(min)) {
                        min = e;
                    }
                    // for heap size subtract 1 because we do not count the min element
                    heapSize++;
                }
            }
            e = e.getNextOut();
        }

        if (min != null) {
            if (debug)
                Log.println("heapSize=" + heapSize + "  min=" + describeEdge(min, weights));

            // The new tree node carries the cheapest sidetrack as its arc and the rest in arcHeap.
            pathTrees[vIndex] = new SidetrackNode();
            pathTrees[vIndex].arc = min;
            pathTrees[vIndex].arcHeapSize = heapSize;
            pathTrees[vIndex].vertexIndex = vIndex;

            if (heapSize > 0) {
                Edge[] sidetracks = new Edge[heapSize];
                e = u.firstOutEdge();
                int s = 0;
                while (e != null) {
                    // Identity comparison with min, so exactly heapSize edges are collected.
                    if (sidetrackFlags.getBoolean(e) && e != min) {
                        sidetracks[s++] = e;
                    }
                    e = e.getNextOut();
                }

                Comparator heapComparator = new Comparator() {
                    public int compare(Object o1, Object o2) {
                        double diff = (weights.getDouble(o1) - weights.getDouble(o2));
                        return diff > 0 ? 1 : diff < 0 ? -1 : 0;
                    }
                };
                // The array is heapified in place and belongs to the heap from here on.
                pathTrees[vIndex].arcHeap = new BinaryHeap(sidetracks, heapComparator);
            } else {
                pathTrees[vIndex].arcHeap = null;
            }

            // add the heap for this sidetrack set
            if (debug)
                Log.println("preTreeHeapAdd");
            // Only prints when debug is set, but it still walks the tree.
            printTree(pathTrees[vIndex], 0);
            // Inserts the new node into prev's tree heap; prev's nodes are cloned before being
            // changed, so nodes that share prev keep their own heaps.
            pathTrees[vIndex] = mergeTreeHeaps(prev, pathTrees[vIndex]);
            if (debug)
                Log.println("postTreeHeapAdd");
            printTree(pathTrees[vIndex], 0);

        } else {
            // With no sidetracks of its own, the node shares the tree heap of the node its tree
            // edge leads to, possibly null.
            pathTrees[vIndex] = prev;
            if (debug)
                Log.println("no sidetracks. propagating prev");
        }
    }

    /**
     * Appends tree edges from s until t; t must lie on s's shortest path tree path, and nothing is
     * added when s == t.
     */
    void addPathEdges(Node s, Node t, DataMap2 edgeMap, EdgeList path) {
        Node node = s;
        while (node != t) {
            Edge e = (Edge) edgeMap.getObject(node);
            path.add(e);
            node = e.getTarget();
        }
    }


    /*
     * Helper function to print the contents of a tree. Each node is represented as
     * a pair of Nodes.
     */
    void printTree(SidetrackNode heapNode, int level) {
        // Indents by level; all output depends on debug.
        for (int i = 0; i < level; i++)
            if (debug)
                Log.print(" ");
        if (heapNode == null) {
            if (debug)
                Log.println("-");
        } else {
            if (debug)
                Log.print("" + describeEdge(heapNode.arc, weights) + " nDescent=" + heapNode.descentCount);
            if (debug)
                Log.print(" [");
            if (heapNode.arcHeap != null) {
                for (int i = 0; i < heapNode.arcHeapSize; i++) {
                    if (debug)
                        Log.print(describeEdge((Edge) heapNode.arcHeap.get(i), weights));
                }
            }
            if (debug)
                Log.println("]");

            if (!(heapNode.left == null && heapNode.right == null)) {
                printTree(heapNode.left, level + 1);
                printTree(heapNode.right, level + 1);
            }
        }
    }

    /**
     * Formats an edge as (source index, target index, value), with the value truncated to int.
     */
    String describeEdge(Edge edge, DataMap2 adata) {
        Node s = edge.getSource();
        Node t = edge.getTarget();
        return  "(" +
                s.getIndex() +
                " " + t.getIndex() + " " +
                (int) adata.getDouble(edge) +
                ")";
    }

    /**
     * Inserts b into tree heap a, keeping the smaller arc cost above, and returns the new root;
     * the nodes of a are cloned along the descent path and never changed.
     */
    SidetrackNode mergeTreeHeaps(SidetrackNode a, SidetrackNode b) {
        if (a == null) {
            // At an empty spot b becomes a leaf, so any children or count it carried are cleared.
            b.left = b.right = null;
            b.descentCount = 0;
            return b;
        } else {
            if (debug)
                Log.println("newTreeHeapAdd(" + a.vertexIndex + "," + b.vertexIndex + ")");
            SidetrackNode root = (SidetrackNode) a.clone();
            // descentCount on the cloned root records one more insertion passing through it and
            // steers later insertions to the side with the smaller count.
            root.descentCount++;
            // descend into the left subtree unless it exists and is at least as deep as the right one
            boolean side = (root.left == null || (root.right != null && root.right.descentCount > root.left.descentCount));
            Edge arc = root.arc;
            // If b is cheaper it takes the root's place, inherits its children and count, and the
            // old root is pushed down instead; ties keep a's root on top. Example: root cost 3 and
            // b cost 1 put b on top.
            if (weights.getDouble(arc) > weights.getDouble(b.arc)) {
                b.left = root.left;
                b.right = root.right;
                b.descentCount = root.descentCount;

                if (side) {
                    b.left = mergeTreeHeaps(b.left, root);
                } else {
                    b.right = mergeTreeHeaps(b.right, root);
                }
                return b;
            } else {
                if (side) {
                    root.left = mergeTreeHeaps(root.left, b);
                } else {
                    root.right = mergeTreeHeaps(root.right, b);
                }
                return root;
            }
        }
    }

    /**
     * Inner class PathCandidate holds meta data for generated paths.
     */
    static class PathCandidate implements Cloneable {
        /**
         * Tree heap node the candidate refers to; together with heapIndex it picks one sidetrack
         * edge.
         */
        SidetrackNode tree;
        int heapIndex;
        /**
         * Total sidetrack cost of the path, which is its excess over the shortest distance.
         */
        double weight;
        /**
         * Candidate popped just before this one was made; following it leads back to the first
         * candidate, whose previous is null.
         */
        PathCandidate previous;

        /**
         * Shallow copy: tree and previous are shared with the original.
         */
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError("Bogus");
            }
        }
    }

    static class SidetrackNode implements Cloneable {
        SidetrackNode left;
        SidetrackNode right;
        /**
         * Number of insertions that passed through this node; a fresh leaf has 0.
         */
        int descentCount;
        Edge arc;
        BinaryHeap arcHeap;
        /**
         * Number of entries in arcHeap; 0 when arcHeap is null.
         */
        int arcHeapSize;
        /**
         * Read only for debug output.
         */
        int vertexIndex;
        /**
         * Shallow copy: children and arcHeap are shared, so a merge only copies nodes along one
         * path.
         */
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError("Bogus");
            }
        }
    }

    /** Array heap from position 0; the children of position i are 2i+1 and 2i+2. */
    static class BinaryHeap {
        Object[] elements;
        Comparator comparator;

        int count = 0;
        int capacity;

        BinaryHeap(int capacity, Comparator comparator) {
            this.elements = new Object[capacity];
            this.comparator = comparator;
            this.capacity = capacity;
         }

        /**
         * Adopts the given array and heapifies it in place, bottom-up from the last parent.
         * Example: length 5 starts at position 1.
         */
        BinaryHeap(Object[] elements, Comparator comparator) {
            this.elements = elements;
            this.comparator = comparator;
            count = elements.length;
            // heapify
            for (int i = (elements.length / 2) - 1; i >= 0; i--) {
                siftDown(i);
            }
        }

        void siftDown(int r) {
            Object e = elements[r];
            int hole = r;
            int child = 2 * r + 1;
            int last = count - 1;
            /*
             *  find best child
             */
            for (; child < (last); child = 2 * child + 1) {
                if ((comparator.compare(elements[child], elements[child + 1]) > 0)) child++;
                if (comparator.compare(e, elements[child]) > 0) {
                    elements[hole] = elements[child];
                    hole = child;
                } else break;
            }

            // Example: count 4 and r 1 give child 3, equal to last, which is compared here.
            if ((child == last) && (comparator.compare(e, elements[child]) > 0)) {
                elements[hole] = elements[child];
                hole = child;
            }

            elements[hole] = e;
        }

        void insert(Object o) {
            if (count == capacity) {
                // Grows by twice the capacity, but by at most 1024 slots. Example: 8 becomes 24.
                capacity += Math.min(2 * capacity, 1024);
                Object[] tmp = new Object[capacity];
                System.arraycopy(elements, 0, tmp, 0, elements.length);
                elements = tmp;
            }

            int hole = count;
            int parent = (hole - 1) / 2;
            // Sifts up through a hole; the strict comparison leaves an equal element below the
            // existing one.
            while (hole > 0 && (comparator.compare(elements[parent], o) > 0)) {
                elements[hole] = elements[parent];
                hole = parent;
                parent = (hole - 1) / 2;
            }

            elements[hole] = o;
            count++;
        }

        Object pop() {
            Object result = elements[0];
            // Requires a non-empty heap: the last element moves to the root and sinks.
            elements[0] = elements[--count];
            siftDown(0);
            return result;
        }

        boolean isEmpty() {
            return count == 0;
        }

        int size() {
            return count;
        }

        Object get(int position) {
            // Position 0 holds the minimum; other positions follow heap order, not sorted order.
            return elements[position];
        }
    }
}
