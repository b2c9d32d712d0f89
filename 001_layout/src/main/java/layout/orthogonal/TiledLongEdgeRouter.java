package layout.orthogonal;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import geom.Point;
import app.labellayout.AbstractLayoutStage;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.labellayout.LayoutStage;
import app.labellayout.NodeLayout;
import app.util.Accessors;
import app.util.GraphPruner;
import app.util.Log;
import app.util.ComponentFilter;

/**
 * Layout stage for large graphs: it splits the nodes into tiles, lays out the
 * graph reduced to the edges between different tiles and their end nodes, and
 * then runs the core layouter once per tile. Requires an {@link OrthogonalEdgeRouter} in
 * the chain of core layouters.
 */
public class TiledLongEdgeRouter extends AbstractLayoutStage {
    /**
     * Turns on the progress messages written through Log in doLayout and findBestTiling.
     */
    private static boolean debug = false;

    /**
     * Graphs whose node count plus edge count stays below this are laid out without tiling. It
     * also sets the smallest problem size tried, which is threshold/4 capped at 200.
     */
    private int threshold = 1000;

    public TiledLongEdgeRouter(LayoutListener layouter) {
        setCoreLayouter(layouter);
    }

    public boolean canLayout(LayoutGraph graph) {
        return getCoreLayouter().canLayout(graph);
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getThreshold() {
        return threshold;
    }

    /**
     * The reduced graph of long edges is laid out first, and then each tile, using the bends that
     * first run gave the long edges. The router mode and the edge map under EDGE_MAP_KEY are
     * changed during the run and set back at the end.
     */
    public void doLayout(LayoutGraph graph) {
        OrthogonalEdgeRouter router = findOrthogonalRouter();

        if (router == null) throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");
        
        // if the graph is small enough, there is no reason to use tiling
        if (!shouldUseTiling(graph, router)) {
            getCoreLayouter().doLayout(graph);
            return;
        }

        // -----------------------------------------------------------
        // PHASE I: Tile the nodes so that the input graph gets partitioned into
        // several subproblems.
        // -----------------------------------------------------------

        // ---------- construct a tiling for the nodes of the graph
        // try problem sizes from threshold/4 (at most 200) doubling up to 2000 and
        // keep the one with the fewest tiles whose average partition size is also
        // below that count
        AttributeAccessor nodeTiles = graph.createNodeAccessor();
        int bestLongEdgeCount = Integer.MAX_VALUE;
        // With the default threshold of 1000 this starts at 200, and the loop tries 200, 400, 800
        // and 1600.
        int bestProblemSize = Math.min(getThreshold() / 4, 200);
        for (int problemSize = bestProblemSize; problemSize <= Math.max(bestProblemSize, 2000); problemSize *= 2) {
            if (debug) Log.log("problemSize = " + problemSize);

            int partitionCount = countPartitions(graph, nodeTiles, problemSize);
            // This is the average number of nodes per partition. countPartitions returns at least
            // one tile for a positive problem size.
            int maxPartitionSize = graph.nodeCount() / partitionCount;
            Set tiling = findBestTiling(graph, nodeTiles);

            if ((tiling.size() < bestLongEdgeCount) && (maxPartitionSize < bestLongEdgeCount)) {
                bestLongEdgeCount = tiling.size();
                bestProblemSize = problemSize;
            }
        }
        // nodeTiles still holds the assignment from the last size tried, so the chosen size is
        // partitioned again. partitionCount also bounds the patch loop below.
        int partitionCount = countPartitions(graph, nodeTiles, bestProblemSize);
        // The tiling is built again because it depends on the tile indices just rewritten.
        Set tiling = findBestTiling(graph, nodeTiles);

        // ---------- remove edges not crossing a tile boundary
        AttributeAccessor nodeMark = graph.createNodeAccessor();
        DataMap edgeMark = graph.createEdgeMap();
        EdgeList longEdges = new EdgeList();
        new EdgePath();

        EdgeCursor nc = graph.edgeCursor();
        while (nc.hasNext()) {
            Edge edge = nc.currentNode();
            
            // An edge is long when its end nodes carry different tile indices. Only long edges and
            // their end nodes remain for the first layout.
            if (nodeTiles.get(edge.getSource()) != nodeTiles.get(edge.getTarget())) {
                edgeMark.set(edge, true);
                longEdges.add(edge);
                nodeMark.set(edge.getSource(), true);
                nodeMark.set(edge.getTarget(), true);
            }
            nc.next();
        }
        // The pruner keeps the deleted edges, and flushAll restores them after the first layout.
        GraphPruner ew = new GraphPruner(graph);
        nc = graph.edgeCursor();
        while (nc.hasNext()) {
            if (!edgeMark.contains(nc.currentNode()))
                ew.deleteEdge(nc.currentNode());
            nc.next();
        }

        // ---------- remove all nodes that are not endpoints of long edges
        GraphPruner nw = new GraphPruner(graph);
        Segment ns = graph.nodes();
        while (ns.hasNext()) {
            if (!nodeMark.contains(ns.getHead()))
                nw.removeNodeWithEdges(ns.getHead());
            ns.next();
        }

        // ---------- create tiling nodes
        List tileNodes = new ArrayList(tiling.size());
        Rectangle2D tile;
        for (Iterator it = tiling.iterator(); it.hasNext(); ) {
            tile = (Rectangle2D)it.next();
            // One node per tile rectangle, with the tile's size and location, is added for the
            // first layout and removed right after it.
            Node head = graph.createNode();
            tileNodes.add(head);
            graph.setSize(head, tile.getWidth(), tile.getHeight());
            graph.setLocation(head, tile.getX(), tile.getY());
        }

        // ---------- layout the graph with long edges but without non-endpoints
        if (debug) Log.log("long edge graph: N=" + graph.nodeCount() + "  E=" + graph.edgeCount());
        // This run gives the long edges the bends that registerTileEdges later tests against each
        // patch.
        getCoreLayouter().doLayout(graph);

        // ---------- remove tiling nodes and restore the pruned nodes and edges
        for (Iterator it = tileNodes.iterator(); it.hasNext(); )
            graph.removeNode((Node)it.next());
        // Nodes come back before edges, the reverse of the removal order, so each deleted edge
        // finds its end nodes present again.
        nw.flushAll();
        ew.flushAll();

        // -----------------------------------------------------------
        // PHASE II: Patch by patch, add back those nodes and edges that
        // intersect the current tile;
        // -----------------------------------------------------------

        // ---------- switch the router to mode 2 and register the long edge marks
        byte mode = router.getMode();
        // A map already registered under this key is put back at the end. If there was none, the
        // key is removed again.
        DataMap2 edgeStubMark = graph.getDataMap(LayoutListener.EDGE_MAP_KEY);
        router.setMode((byte) 2);
        // During the patch layouts the core layouter reads the negated long edge marks under this
        // key, so it routes the edges inside the tile and keeps the long edges as they are.
        graph.setDataMap(LayoutListener.EDGE_MAP_KEY, Accessors.negate(edgeMark));

        // ---------- layout each tile separately
        ComponentFilter patchBuilder = new ComponentFilter(graph, nodeTiles);
        Integer patchIndex;
        patchBuilder.begin();
        EdgePath patchNodes = new EdgePath();
        EdgeList patchEdges = new EdgeList();
        // Tile indices run from 0 to partitionCount - 1, because partition hands them out
        // consecutively.
        for (int i = 0; i < partitionCount; ++i) {
            patchIndex = new Integer(i);
            // registerTileEdges takes the bounds of the nodes present in the graph, so it has to
            // run after the patch is activated.
            patchBuilder.activate(patchIndex);
            registerTileEdges(patchEdges, patchNodes, longEdges, graph);
            if (debug) Log.log("patch graph " + i + ": N=" + graph.nodeCount() + "  E=" + graph.edgeCount());
            getCoreLayouter().doLayout(graph);
            // This is undone before deactivation so that the next patch starts without the nodes
            // and edges recorded for this one.
            clearPending(patchEdges, patchNodes, graph);
            patchBuilder.deactivate(patchIndex);
        }
        patchBuilder.end();

        // ---------- restore edge router mode and clean stuff up
        if (edgeStubMark != null) graph.setDataMap(LayoutListener.EDGE_MAP_KEY, edgeStubMark);
        else graph.removeDataMap(LayoutListener.EDGE_MAP_KEY);
        
        router.setMode(mode);
        graph.disposeMap(edgeMark);
        graph.disposeMap(nodeMark);
        graph.disposeMap(nodeTiles);
    }

    /**
     * Returns the first {@link OrthogonalEdgeRouter} in the chain of core layouters, or
     * <code>null</code> if there is none.
     */
    OrthogonalEdgeRouter findOrthogonalRouter() {
        // The walk stops at the first layouter that is not a LayoutStage, even if no OrthogonalEdgeRouter was
        // met.
        LayoutListener l = getCoreLayouter();

        while ((l instanceof LayoutStage)) {
            if (l instanceof OrthogonalEdgeRouter) return (OrthogonalEdgeRouter)l;
            l = ((LayoutStage)l).getCoreLayouter();
        }
        return null;
    }

    /**
     * Empties both lists, edges before nodes, reversing what registerTileEdges recorded.
     */
    void clearPending(EdgeList edges, EdgePath nodes, LayoutGraph graph) {
        while(!edges.isEmpty()) graph.hideEdge(edges.pop());
        while(!nodes.isEmpty()) graph.hideNode(nodes.pop());
    }

    /**
     * Adds to <code>tileEdges</code> those long edges that have a bend inside
     * the bounds of the current patch (enlarged by 10 on each side), and to
     * <code>tileNodes</code> those end nodes of long edges that get marked for
     * this patch.
     */
    void registerTileEdges(EdgeList tileEdges, EdgePath tileNodes, EdgeList longEdges, LayoutGraph graph) {
        Rectangle2D cellBbox = new Rectangle2D.Double();
        Edge edge;

        tileEdges.clear();
        tileNodes.clear();
        // Example: node bounds of (100, 50, 200, 80) become (90, 40, 220, 100).
        Rectangle2D tileBox = GraphLayoutUtils.getNodesBounds(graph, graph.nodes());
        tileBox.setFrame(tileBox.getX()-10, tileBox.getY()-10,
                         tileBox.getWidth()+20, tileBox.getHeight()+20);
        EdgeCursor ne = longEdges.cursor();
        while (ne.hasNext()) {
            edge = ne.currentNode();
            boolean found = false;

            // Only bend points are tested. An edge whose segments cross the box without a bend
            // inside it is not added here.
            Cursor bp = graph.getBends(edge).cursor();
            while (bp.hasNext()) {
                Point p = (Point)bp.current();
                if (tileBox.contains(p.x, p.y)) {
                    found = true;
                    break;
                }
                bp.next();
            }
            if (found) {
                tileEdges.add(edge);
                // The null mark check keeps a node from being recorded twice when several long
                // edges share it.
                if (!graph.contains(edge.getSource())) {
                    graph.reinsertNode(edge.getSource());
                    tileNodes.add(edge.getSource());
                }
                if (!graph.contains(edge.getTarget())) {
                    graph.reinsertNode(edge.getTarget());
                    tileNodes.add(edge.getTarget());
                }
                graph.reinsertEdge(edge);
            }

            // End nodes whose bounds intersect the box are recorded even when none of the edge's
            // bends lies inside it.
            NodeLayout info = graph.getNodeLayout(edge.getSource());
            cellBbox.setFrame(info.getX(), info.getY(), info.getWidth(), info.getHeight());
            if (!graph.contains(edge.getSource()) && tileBox.intersects(cellBbox)) {
                graph.reinsertNode(edge.getSource());
                tileNodes.add(edge.getSource());        
            }
            info = graph.getNodeLayout(edge.getTarget());
            cellBbox.setFrame(info.getX(), info.getY(), info.getWidth(), info.getHeight());
            if (!graph.contains(edge.getTarget()) && tileBox.intersects(cellBbox)) {
                graph.reinsertNode(edge.getTarget());
                tileNodes.add(edge.getTarget());        
            }
            ne.next();
        }
    }

    /**
     * Fills nodeTiles with tile indices and returns how many there are. Splitting starts along x
     * with index 0.
     */
    int countPartitions(LayoutGraph graph, AttributeAccessor nodeTiles, int problemSize) {
        Node[] nodeArray = graph.getNodeArray();
        Comparator leftRightComparator = new CoordinateComparator(graph, true);
        Comparator topDownComparator = new CoordinateComparator(graph, false);

        return partition(nodeTiles, problemSize, nodeArray, 0, nodeArray.length, leftRightComparator, topDownComparator, true, 0);
    }

    /**
     * Recursively halves the range along alternating axes until a part holds at most problemSize
     * nodes. Every node of that part gets the current tile index, and the next unused index is
     * returned. An empty range also uses up an index.
     */
    int partition(AttributeAccessor nodeTiles, int problemSize, Node[] nodeArray, int fromIndex, int toIndex, Comparator leftRightComparator, Comparator topDownComparator, boolean leftRight, int tileIndex) {
        int problemMidPoint;

        if (toIndex - fromIndex - 1 < problemSize) {
            for (int i = fromIndex; i < toIndex; ++i) {
                nodeTiles.set(nodeArray[i], tileIndex);
            }
            ++tileIndex;
        } else {
            Arrays.sort(nodeArray, fromIndex, toIndex, (leftRight ? leftRightComparator : topDownComparator));
            // Example: fromIndex 0 and toIndex 9 give 4, so the halves hold 4 and 5 nodes.
            problemMidPoint = fromIndex + (toIndex - fromIndex - 1) / 2;
            tileIndex = partition(nodeTiles, problemSize, nodeArray, fromIndex, problemMidPoint, leftRightComparator, topDownComparator, !leftRight, tileIndex);
            tileIndex = partition(nodeTiles, problemSize, nodeArray, problemMidPoint, toIndex, leftRightComparator, topDownComparator, !leftRight, tileIndex);
        }
        return tileIndex;
    }

    /**
     * Orders nodes by x (or y) and breaks ties on the other axis. Only the sign of the double
     * difference is returned, so small fractional differences are not lost.
     */
    static class CoordinateComparator implements Comparator {
        LayoutGraph graph;
        boolean byX;
        
        CoordinateComparator(LayoutGraph graph, boolean byX) {
            this.graph = graph;
            this.byX = byX;
        }
        
        public int compare(Object o1, Object o2) {
            double diff = (byX ? graph.getX((Node)o1) - graph.getX((Node)o2) : graph.getY((Node)o1) - graph.getY((Node)o2)); 
            if (diff > 0) return 1;
            if (diff < 0) return -1;
            
            diff = (!byX ? graph.getX((Node)o1) - graph.getX((Node)o2) : graph.getY((Node)o1) - graph.getY((Node)o2));
            if (diff > 0) return 1;
            if (diff < 0) return -1;
            return 0;
        }
    }
    
    /**
     * Returns the mean of all node widths and heights, or 0 for an empty graph.
     */
    double averageNodeSize(LayoutGraph graph) {
        double sum = 0;
        if (graph.isEmpty()) return 0;

        Segment ns = graph.nodes();
        while (ns.hasNext()) {
            sum += graph.getWidth(ns.getHead()) + graph.getHeight(ns.getHead());
            ns.next();
        }
        // Example: nodes of 30x10 and 50x30 give 120 / 4 = 30.
        return sum / (2 * graph.nodeCount());
    }

    /**
     * Tries tile sizes obtained by halving and doubling the average node size
     * and returns the tiling with the fewest tiles.
     * @param graph the input diagram
     * @param sides maps each node to its tile; end nodes of edges between
     * different tiles are treated as crossing nodes.
     *
     * @return the set of rectangles of the best tiling.
     */
    Set findBestTiling(LayoutGraph graph, DataMap2 sides) {
        // Example: an average of 60 tries 60, then 30 and 15, then 120, 240, 480 and 960. On equal
        // counts the earlier size is kept. Since tiles ends up holding the last size tried, the
        // best one is built again at the end.
        double tileDim = averageNodeSize(graph);
        double bestTileDim = tileDim;

        // Marks the end nodes of edges between different tiles. buildTiles treats these nodes as
        // solid.
        AttributeAccessor crossings = Accessors.booleanMap(new boolean[graph.nodeCount()]);
                
        EdgeCursor nc = graph.edgeCursor();
        while (nc.hasNext()) {
            Edge edge = nc.currentNode();            
            if (sides.get(edge.getSource()) != sides.get(edge.getTarget())) {
                crossings.set(edge.getSource(), true);
                crossings.set(edge.getTarget(), true);
            }
            nc.next();
        }

        Set tiles = buildTiles(graph, crossings, tileDim);
        if (debug) Log.log("tileDim = " + tileDim + "   tileCount = " + tiles.size());

        double minTileCount = tiles.size();
        
        for (double dim = tileDim / 2; dim > 10; dim /= 2) {
            tiles = buildTiles(graph, crossings, dim);
            if (debug) Log.log("tileDim = " + dim + "   tileCount = " + tiles.size());
            
            if (tiles.size() < minTileCount) {
                minTileCount = tiles.size();
                bestTileDim = dim;
            }
        }
        
        for (double dim = 2 * tileDim; dim < 1000; dim *= 2) {
            tiles = buildTiles(graph, crossings, dim);
            if (debug) Log.log("tileDim = " + dim + "   tileCount = " + tiles.size());
            
            if (tiles.size() < minTileCount) {
                minTileCount = tiles.size();
                bestTileDim = dim;
            }
        }

        // return the best tiling
        return buildTiles(graph, crossings, bestTileDim);
    }

    /**
     * Builds a tiling from cells <code>tileDim</code> wide and high: cells
     * covered by marked nodes are solid, unmarked nodes touching a solid cell
     * become tiles of their own bounds, and the remaining cells are merged
     * along rows and columns.
     */
    Set buildTiles(LayoutGraph graph, DataMap2 sides, double tileDim) {
        Rectangle2D.Double tile;
        Set tiles = new HashSet();
        Set solidTiles = new HashSet();
        Rectangle2D.Double candidateTile = new Rectangle2D.Double();

        Segment ns = graph.nodes();
        Node n;

        // traverse marked nodes and mark all cells they cover as solid
        while (ns.hasNext()) {
            n = ns.getHead();

            if (!sides.getBool(n)) {
                ns.next();
                continue;
            }

            double X = graph.getX(n);
            double Y = graph.getY(n);
            double W = graph.getWidth(n);
            double H = graph.getHeight(n);
                                    
            // iterate cells
            for (double x = (Math.floor(X / tileDim) * tileDim); x < X + W; x += tileDim) {
                for (double y = (Math.floor(Y / tileDim) * tileDim); y < Y + H; y += tileDim) {
                    // Cells start at multiples of tileDim. For example, X = 130, W = 60 and
                    // tileDim 60 give the columns at 120 and 180.
                    candidateTile.setFrame(x, y, tileDim, tileDim);
                    // Rectangle2D compares by geometry, so the reused candidate finds equal cells.
                    // A copy is stored because candidateTile keeps changing, and a changed set
                    // element could no longer be found.
                    if (!solidTiles.contains(candidateTile))
                        solidTiles.add(candidateTile.getBounds2D());
                }
            }
            ns.next();
        }
        
        ns = graph.nodes();
        while (ns.hasNext()) {
            n = ns.getHead();

            if (sides.getBool(n)) {
                ns.next();
                continue;
            }

            double X = graph.getX(n);
            double Y = graph.getY(n);
            double W = graph.getWidth(n);
            double H = graph.getHeight(n);
            
// Cells met before the first solid one remain as tiles. At the first solid cell, the node's own
// bounds become a tile and no more of its cells are visited.
poo:        for (double x = (Math.floor(X / tileDim) * tileDim); x < X + W; x += tileDim) {
                for (double y = (Math.floor(Y / tileDim) * tileDim); y < Y + H; y += tileDim) {
                    candidateTile.setFrame(x, y, tileDim, tileDim);
                    // the cell is solid: add the node's own bounds as a tile
                    if (solidTiles.contains(candidateTile)) {
                        candidateTile.setFrame(X, Y, W, H);
                        tiles.add(candidateTile.getBounds2D());
                        break poo;
                    }

                    // otherwise add the cell as a tile
                    if (!tiles.contains(candidateTile))
                        tiles.add(candidateTile.getBounds2D());
                }
            }
            ns.next();
        }

        // optimize tiling (with every node marked there is no tile, and nothing to merge)
        if (tiles.isEmpty()) return tiles;
        Rectangle2D.Double[] array = (Rectangle2D.Double[])tiles.toArray(new Rectangle2D.Double[tiles.size()]);
        Comparator rowComparator = new Comparator() {
                public int compare(Object o1, Object o2) {
                    Rectangle2D.Double a = (Rectangle2D.Double)o1;
                    Rectangle2D.Double b = (Rectangle2D.Double)o2;

                    double d = a.y - b.y;
                    if (d < 0) return -1;
                    if (d > 0) return 1;
                    d = a.x - b.x;
                    if (d < 0) return -1;
                    if (d > 0) return 1;
                    return 0;
                }
            };
        // Sorting by top and then left puts touching tiles of a row next to each other in the
        // array.
        Arrays.sort(array, rowComparator);
        
        // merge adjacent tiles in each row
        int i = 1;
        Rectangle2D.Double prev = array[0];
        while (i < array.length) {
            tile = array[i];
            // The merged tile keeps the previous height. For example, (0, 0, 60, 60) and (60, 0,
            // 60, 60) become (0, 0, 120, 60). The run continues from the merged tile, so a whole
            // row of touching tiles becomes one.
            if (prev.getMaxX() == tile.getMinX() && prev.getMinY() == tile.getMinY()) {
                tiles.remove(prev);
                tiles.remove(tile);
                prev = new Rectangle2D.Double(prev.x, prev.y, prev.width + tile.width, prev.height);
                tiles.add(prev);
            } else {
                prev = tile;
            }
            ++i;
        }
        
        // merge adjacent tiles in each column
        array = (Rectangle2D.Double[])tiles.toArray(new Rectangle2D.Double[tiles.size()]);
        Comparator colComparator = new Comparator() {
                public int compare(Object o1, Object o2) {
                    Rectangle2D.Double a = (Rectangle2D.Double)o1;
                    Rectangle2D.Double b = (Rectangle2D.Double)o2;

                    double d = a.x - b.x;
                    if (d < 0) return -1;
                    if (d > 0) return 1;
                    d = a.y - b.y;
                    if (d < 0) return -1;
                    if (d > 0) return 1;
                    return 0;
                }
            };
        // Sorted left to right and then top down. This pass runs on the row-merged tiles.
        Arrays.sort(array, colComparator);
        
        // merge adjacent tiles
        i = 1;
        prev = array[0];
        while (i < array.length) {
            tile = array[i];
            // Stacked tiles merge only when their left and right edges are equal. For example, (0,
            // 0, 120, 60) and (0, 60, 120, 60) become (0, 0, 120, 120).
            if (prev.getMaxY() == tile.getMinY() && prev.getMinX() == tile.getMinX() && prev.getMaxX() == tile.getMaxX()) {
                tiles.remove(prev);
                tiles.remove(tile);
                prev = new Rectangle2D.Double(prev.x, prev.y, prev.width, prev.height + tile.height);
                tiles.add(prev);
            } else {
                prev = tile;
            }
            ++i;
        }

        return tiles;
    }
    
    /**
     * Example with the default threshold: 600 nodes and 450 edges give 1050, so tiling is used.
     */
    boolean shouldUseTiling(LayoutGraph graph, OrthogonalEdgeRouter router) {
        // tiling is only used while the router is in mode 0
        if (router.getMode() != 0)
            return false;

        // if the graph is small enough, there is no reason to use tiling
        if (graph.nodeCount() + graph.edgeCount() < getThreshold())
            return false;

        return true;
    }
}
