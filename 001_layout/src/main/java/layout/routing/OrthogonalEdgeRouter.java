/*
 * Routes the edges of a layered drawing orthogonally, placing edge ends on node sides according to
 * per-edge port constraints held in source and target data maps. The constructor replaces the
 * graph's port providers with working copies and builds a ChannelRouter, an EdgeRouter2 and, when
 * side data exists, a GroupRouter, which receive those copies. routeEdges must run before
 * setupRouting: computeRoutes builds per-node NodeChannels, one EdgeInfo per layer and dummy nodes
 * for side-port edges, and assignCoordinates uses them to stack the layers, assign tracks,
 * reattach side-port edges and write the collected bends into the edge layouts. dispose restores
 * the original providers and frees the maps this instance created.
 */
package layout.routing;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import geom.Point;
import layout.orthogonal.ChannelAssigner;

/**
 * Keeps routing state across the pipeline calls. An instance serves one layout run: dispose nulls
 * the graph and the sub-routers, so every later call that reaches them would dereference null.
 */
class OrthogonalEdgeRouter {

        /**
         * Shared zero-size placeholder used when a node has no label or router channels. It is
         * static, so every instance uses the same object. Its edge lists are never filled in this
         * class, so it adds nothing to the per-side edge counts. The side loop in computeRoutes
         * still writes spacing and limits into its channels.
         */
        private static NodeChannels emptyCell = new NodeChannels(0, 0, 0, 0);
        private LayoutGraph graph;
        /**
         * Layer number of each node. splitLayers buckets nodes by it, and each side dummy created
         * in computeRoutes copies its owner's value so it stays in the owner's layer.
         */
        private AttributeAccessor layerIndex;
        /**
         * Per-node entry that holds an Edge. copyPortCoords borrows that edge's port data for
         * neighbouring edges, and computeRoutes builds channels only for real nodes without an
         * entry.
         */
        private AttributeAccessor bendMap;
        /**
         * Boolean per edge. Where it is set, splitLayers swaps the edge's left and right side
         * data.
         */
        private DataMap reversedEdges;
        /**
         * sourceMap, portMap, targetMap and targetPorts are only stored here and passed on to the
         * group and channel routers through setPortMaps.
         */
        private AttributeAccessor sourceMap;
        private DataMap2 portMap;
        private DataMap targetMap;
        private DataMap2 targetPorts;
        private boolean useDummyPoints = true;
        /**
         * True when the graph offered a source or target port provider at construction. It
         * switches on the port handling in finishPorts, applyEdgeOrder and copyPortCoords.
         */
        private boolean hasEdgeGroups;
        /**
         * True when the graph offered a left or right side provider. Only then is a GroupRouter
         * created, and only then do expandLayerCount and the group branches of assignCoordinates
         * do anything.
         */
        private boolean hasNodeGroups;
        /**
         * One EdgeInfo per layer, appended in layer order by computeRoutes. assignCoordinates
         * walks this list and removes the entries of group layers that it merges into a gap.
         */
        private DoublyLinkedList edgeInfos;
        /**
         * When set, assignCoordinates packs the sloped edges between two layers onto assigned
         * tracks and skips the extra bends outside the layer bounds.
         */
        private boolean compactMode = false;
        /**
         * Default spacing, passed on to both sub-routers by setNodeDistance. assignCoordinates
         * uses it as the distance between tracks.
         */
        private double nodeDistance = 20;
        /**
         * Share of one port step left as margin at each end of a side; see computeGap for the
         * formula.
         */
        private double portRatio = 0.5;
        private ChannelRouter channelRouter;
        private EdgeRouter2 labelRouter;
        private GroupRouter groupRouter;
        /**
         * topOffsets and bottomOffsets are published as the graph's border-left and border-right
         * providers. leftOffsets and rightOffsets stay private. They hold the clearance that
         * assignCoordinates subtracts from a node's top y and adds below its bottom.
         */
        private AttributeAccessor topOffsets;
        private AttributeAccessor bottomOffsets;
        private AttributeAccessor leftOffsets;
        private AttributeAccessor rightOffsets;
        /**
         * Maps each side dummy node to the real node it stands for. A non-null entry marks a node
         * as a dummy in later passes, which then skip it.
         */
        private AttributeAccessor dummyOwner;
        /**
         * The graph's original source and target port providers, where ownPorts holds the target
         * side. They are kept so releaseGraphData can put them back, and applyEdgeOrder reads them
         * to swap constraints.
         */
        private DataMap2 sourcePorts;
        private DataMap2 ownPorts;
        /**
         * Working port maps installed in place of the original providers; each holds a
         * LayerPosition per edge. Both stay null when the graph has no port or side data, and the
         * label getters then return fixed defaults.
         */
        private DataMap sourceCoords;
        private DataMap targetCoords;
        /**
         * Bend points per edge, keyed by Edge despite the name. They are gathered by
         * assignCoordinates and the route helpers, then appended to the edge layouts at the end of
         * assignCoordinates.
         */
        private Map pathByNode;
        private DataMap2 sideMap;
        private DataMap2 spareMap;
        /**
         * Per-edge side data copied by splitLayers, with left and right swapped for reversed
         * edges, and handed to the GroupRouter.
         */
        private DataMap leftCoords;
        private DataMap rightCoords;
        /**
         * Tag per node or per layer path, read and written through LayoutKeys. Side dummies get
         * SIDE_DUMMY_TAG, and assignCoordinates compares layer tags with PORT_TAG and NONE_TAG to
         * size the gaps.
         */
        private AttributeAccessor edgeLevels;
        /**
         * NodeChannels of each real node that got channels in computeRoutes. assignCoordinates
         * reads them to route the side-port edges.
         */
        private AttributeAccessor edgeSides;
        /**
         * labelCoords holds each side-port edge's original source point and reverseCoords its
         * original target point. They are saved before that end moves to a dummy, and restored for
         * fixed ports when the edge is reattached to its node.
         */
        private DataMap labelCoords;
        private DataMap reverseCoords;
        private DoublyLinkedList nodeList;
        /**
         * When set, a free edge without a concrete side takes a side derived from its neighbours
         * in the node's edge order.
         */
        private boolean keepOrder = false;
        /**
         * Passed on to the ChannelRouter. The constructor pushes this default because the field is
         * set before the router exists.
         */
        private boolean alignRoutes = true;
        /**
         * Returned by the port-label getters when no working port maps exist, so in that case
         * every edge reports a non-null label.
         */
        private static final LayerPosition defaultPortTag = LayerPosition.of((byte)2);
        private static final LayerPosition defaultTag = LayerPosition.of((byte)1);
        /**
         * minSpace is the smallest gap kept around routed edges and between layers with port tags.
         * maxSpace is the gap used when the edges between two layers are not vertical.
         */
        private double minSpace;
        private double maxSpace;

        public OrthogonalEdgeRouter(LayoutGraph graph, AttributeAccessor layerIndex, AttributeAccessor bendMap, DataMap reversedEdges, DoublyLinkedList nodeList) {
                this.graph = graph;
                this.nodeList = nodeList;
                this.layerIndex = layerIndex;
                this.bendMap = bendMap;
                this.reversedEdges = reversedEdges;
                // edgeLevels must exist before the ChannelRouter is built, because the router
                // receives it.
                this.edgeLevels = LayoutKeys.create(graph);
                this.hasEdgeGroups = graph.getDataProvider(app.layout.LayoutKeys.SOURCE_PORT_KEY) != null
                    || graph.getDataProvider(app.layout.LayoutKeys.TARGET_PORT_KEY) != null;
                this.hasNodeGroups =  graph.getDataProvider(app.layout.LayoutKeys.LEFT_SIDE_KEY) != null
                    || graph.getDataProvider(app.layout.LayoutKeys.RIGHT_SIDE_KEY) != null;
                // Runs before the sub-routers are built because they receive sourceCoords and
                // targetCoords. Without port or side data both stay null and are passed on as
                // null.
                if (hasEdgeGroups || hasNodeGroups) {
                    initPortCoords();
                }

                if (hasNodeGroups) {
                    leftCoords = graph.createDataMap();
                    rightCoords = graph.createDataMap();
                    // The group router shares the side maps filled by splitLayers and the working
                    // port maps.
                    groupRouter = new GroupRouter(graph, layerIndex,
                        nodeList,
                        bendMap,
                        leftCoords,
                        rightCoords,
                        sourceCoords,
                        targetCoords);
                }
                // Built in every case, so methods that call channelRouter only need to run before
                // dispose.
                channelRouter = new ChannelRouter(graph, edgeLevels, layerIndex,
                    nodeList, bendMap, reversedEdges, sourceCoords, targetCoords);
                channelRouter.setAlignRoutes(alignRoutes);
                // The label router is given a reference back to this router.
                labelRouter = new EdgeRouter2(graph, this);
        }

        public void setKeepOrder(boolean value) {
            this.keepOrder = value;
        }

        /**
         * channelRouter is set to null by dispose, so this must be called before that.
         */
        public void setAlignRoutes(boolean value) {
            this.alignRoutes = value;
            channelRouter.setAlignRoutes(value);
        }

        /**
         * Both routers receive the same four maps. The group router exists only with side data,
         * hence the null check.
         */
        public void setPortMaps(AttributeAccessor sourceMap, DataMap2 portMap, DataMap targetMap,
            DataMap2 targetPorts) {
            this.sourceMap = sourceMap;
            this.targetMap = targetMap;
            this.portMap = portMap;
            this.targetPorts = targetPorts;
            if (groupRouter != null) {
                groupRouter.setContext(sourceMap, portMap, targetMap, targetPorts);
            }
            if (channelRouter != null) {
                channelRouter.setContext(sourceMap, portMap, targetMap, targetPorts);
            }
        }

        /**
         * Read by computeGap: with ratio r and n edges, a side is split into n - 1 + 2r steps.
         */
        public void setPortRatio(double vlValue) {
            this.portRatio = vlValue;
        }

        /**
         * Also passed on to both sub-routers, so it must be called before dispose.
         */
        public void setNodeDistance(double value) {
            nodeDistance = value;
            channelRouter.setNodeSpacing(value);
            labelRouter.setNodeSpacing(value);
        }

        public double getNodeDistance() {
            return nodeDistance;
        }

        public void setCompactMode(boolean value) {
            this.compactMode = value;
        }

        public boolean isCompactMode() {
            return compactMode;
        }

        /**
         * With port data, each edge end whose label is missing or not fixed is reset to
         * Point.ORIGIN, and fixed ends keep their points. Without port data the utility resets the
         * ports of all edges.
         */
        public void finishPorts() {
                if (hasEdgeGroups) {
                        EdgeCursor cursor = graph.edgeCursor();
                        while (cursor.isValid()) {
                                        Edge edge = cursor.currentNode();
                                        LayerPosition map = getSourcePortLabel(edge);
                                        if (map == null || !map.isFixed()) {
                                                graph.setSourcePoint(edge, Point.ORIGIN);
                                        }
                                        LayerPosition map2 = getTargetPortLabel(edge);
                                        if (map2 == null || !map2.isFixed()) {
                                                graph.setTargetPoint(edge, Point.ORIGIN);
                                        }
                                        cursor.next();
                        }
                } else {
                        GraphLayoutUtils.resetEdgePorts(graph);
                }
                // Paired with showEdges in routeGroups, which shows the edges only while the label
                // router distributes them.
                labelRouter.hideEdges();
        }

        /**
         * Reverses the stored geometry of the edges in spareList, then lets the channel router
         * finish. The layer count is returned unchanged.
         */
        public int applyEdgeOrder(int layerCount, EdgeList spareList) {
            if (hasEdgeGroups) {
                for (ListCell cell = spareList.firstNode(); cell != null; cell = cell.getNext()) {
                    Edge edge = (Edge)cell.getValue();
                    // Swaps the two end points so the stored points match the flipped direction.
                    Point pt = graph.getSourcePoint(edge);
                    graph.setSourcePoint(edge, graph.getTargetPoint(edge));
                    graph.setTargetPoint(edge, pt);
                    // the edge was reversed: swap its port constraints as well
                    if (sourceCoords != null && targetCoords != null) {
                        // The values come from the graph's original providers, not from the
                        // working maps. Any working-map value written earlier for this edge is
                        // therefore replaced by the swapped originals.
                        sourceCoords.put(edge, ownPorts != null ? ownPorts.get(edge) : null);
                        targetCoords.put(edge, sourcePorts != null ? sourcePorts.get(edge) : null);
                    }
                }
            }

            channelRouter.finishRouting();
            return layerCount;
        }

        /**
         * Only with a group router can the count change: splitLayers returns the number of layers
         * left after group pruning.
         */
        public int expandLayerCount(int layerCount) {
            if (groupRouter != null) {
                layerCount = splitLayers(layerCount);
            }
            return layerCount;
        }

        /**
         * Fills missing port entries from the bendMap edges; the layer count passes through
         * unchanged.
         */
        public int finishLayering(int layerCount) {
            copyPortCoords();
            return layerCount;
        }

        public int computeLength(int layerCount) {
            return channelRouter.computeLayerIndex(layerCount);
        }

        /**
         * The returned array is built from the list, so its length follows whatever the channel
         * router did to the list. The label router's edges are visible only during distribution.
         */
        public EdgePath[] routeGroups(EdgePath[] edgePaths) {
            DoublyLinkedList list = new DoublyLinkedList(edgePaths);
            channelRouter.routeChannels(list);
            labelRouter.showEdges();
            labelRouter.distributeEdges();
            labelRouter.hideEdges();
            return (EdgePath[])list.toArray(new EdgePath[list.size()]);
        }

        /**
         * Order matters here. Ports are copied first and the channel and group routers run on the
         * list. The offset maps are created, and computeRoutes then builds channels, dummies and
         * EdgeInfos for setupRouting.
         */
        public EdgePath[] routeEdges(EdgePath[] edgePaths) {
            DoublyLinkedList list = new DoublyLinkedList(edgePaths);
            copyPortCoords();
            channelRouter.routeEdgeList(list);
            if (groupRouter != null) {
                groupRouter.routeGroups(list);
            }
            // Must come before computeRoutes, because setOffsets writes into these maps.
            // setupRouting disposes them after assignCoordinates has read them.
            createOffsetMaps();
            computeRoutes(list);
            return (EdgePath[])list.toArray(new EdgePath[list.size()]);
        }

        public EdgePath[] passThrough(EdgePath[] edgePaths) {
            return edgePaths;
        }

        /**
         * Works on the state left by routeEdges: edgeInfos, dummyOwner, edgeSides and the offset
         * maps. The offset maps are disposed only after assignCoordinates has read them.
         */
        public void setupRouting(EdgePath[] edgePaths) {
            assignCoordinates();
            disposeOffsetMaps();
        }

        public void clearHook() {
        }

        /**
         * Bounds are applied only when a group router exists and reports pending groups.
         */
        public void cleanupGroups() {
            if (groupRouter != null && groupRouter.hasPendingGroups()) {
                groupRouter.applyGroupBounds();
            }
        }

        /**
         * Frees the sub-routers, the side maps, dummyOwner and the working port maps, then drops
         * all references. The instance cannot be used afterwards.
         */
        public void dispose() {
            if (channelRouter != null) {
                channelRouter.dispose();
                channelRouter = null;
            }
            if (labelRouter != null) {
                labelRouter.dispose();
                labelRouter = null;
            }
            if (groupRouter != null) {
                groupRouter.clearGroups();
                graph.disposeMap(leftCoords);
                graph.disposeMap(rightCoords);
                rightCoords = null;
                leftCoords = null;
                groupRouter = null;
            }
            // dummyOwner outlives assignCoordinates, which reads it, and is freed only here.
            if (dummyOwner != null) {
                graph.disposeMap(dummyOwner);
                dummyOwner = null;
            }

            // Must run while graph is still set, since it removes and restores providers on the
            // graph.
            releaseGraphData();
            layerIndex = null;
            nodeList = null;
            edgeSides = null;
            dummyOwner = null;
            labelCoords = null;
            reverseCoords = null;
            edgeInfos = null;
            graph = null;
            this.edgeLevels = null;
            targetMap = null;
            targetPorts = null;
            sourceMap = null;
            portMap = null;
        }

        /**
         * Copies the side data into leftCoords and rightCoords, buckets the nodes by layer, and
         * lets the group router prune the layer list. The pruned length is returned.
         */
        private int splitLayers(int layerCount) {
            DataMap2 leftMap = graph.getDataProvider(app.layout.LayoutKeys.LEFT_SIDE_KEY);
            DataMap2 rightMap = graph.getDataProvider(app.layout.LayoutKeys.RIGHT_SIDE_KEY);

            // reverse the sides for edges that were reversed by the layering
            EdgeCursor cursor = graph.edgeCursor();
            // For a reversed edge, a left value L from the original map is stored as its right
            // value and a right value as its left; other edges keep their sides.
            while (cursor.isValid()) {
                        Edge edge = cursor.currentNode();
                        if (reversedEdges.getBoolean(edge)) {
                                if (leftMap != null) {
                                    rightCoords.put(edge, leftMap.get(edge));
                                }
                                if (rightMap != null) {
                                    leftCoords.put(edge, rightMap.get(edge));
                                }
                        } else {
                                if (leftMap != null) {
                                    leftCoords.put(edge, leftMap.get(edge));
                                }
                                if (rightMap != null) {
                                    rightCoords.put(edge, rightMap.get(edge));
                                }
                        }
                        cursor.next();
            }

            // One bucket per layer. Every node's layer index must lie in 0..layerCount-1, or the
            // array access throws.
            EdgePath[] layers = new EdgePath[layerCount];
            for (int i = layers.length - 1; i >= 0; i--) {
                layers[i] = new EdgePath();
            }
            Segment segment = graph.nodeSegment();
            while (segment.isValid()) {
                Node node = segment.getHead();
                layers[layerIndex.getInt(node)].add(node);
                segment.next();
            }

            // expandLayerCount calls this only when a group router exists, so pruneGroups always
            // runs and the result is the pruned layer count.
            if (groupRouter != null) {
                DoublyLinkedList list = new DoublyLinkedList(layers);
                groupRouter.pruneGroups(list);
                return list.size();
            }
            return layers.length;
        }

        /**
         * Creates the working maps if they are missing, saves the original providers, installs the
         * working maps in their place and copies every edge's original values into them.
         */
        private void initPortCoords() {
                if (sourceCoords == null) {
                    sourceCoords = graph.createDataMap();
                }
                if (targetCoords == null) {
                    targetCoords = graph.createDataMap();
                }

                sourcePorts = graph.getDataProvider(app.layout.LayoutKeys.SOURCE_PORT_KEY);
                ownPorts = graph.getDataProvider(app.layout.LayoutKeys.TARGET_PORT_KEY);

                // From here on, graph lookups of the port keys return the working maps;
                // releaseGraphData undoes this.
                graph.setDataProvider(app.layout.LayoutKeys.SOURCE_PORT_KEY, sourceCoords);
                graph.setDataProvider(app.layout.LayoutKeys.TARGET_PORT_KEY, targetCoords);

                // Skipped when neither original exists, which happens when only side data
                // triggered this call; the working maps then stay empty, so every label reads
                // null.
                if (sourcePorts != null || ownPorts != null) {
                        EdgeCursor cursor = graph.edgeCursor();
                        while (cursor.isValid()) {
                                Edge n = cursor.currentNode();
                                if (sourcePorts != null) {
                                    sourceCoords.put(n, sourcePorts.get(n));
                                }
                                if (ownPorts != null) {
                                    targetCoords.put(n, ownPorts.get(n));
                                }
                                cursor.next();
                        }
                }
        }

        /**
         * Package-visible access to the working maps; both return null when the graph had neither
         * port nor side data.
         */
        DataMap getSourceCoords() {
            return sourceCoords;
        }

        DataMap getTargetCoords() {
            return targetCoords;
        }

        /**
         * Removes the working providers in every case, then puts back any original. A key that had
         * no original ends with no provider, and the working maps are disposed.
         */
        private void releaseGraphData() {
            graph.removeDataProvider(app.layout.LayoutKeys.SOURCE_PORT_KEY);
            if (sourcePorts != null) {
                graph.setDataProvider(app.layout.LayoutKeys.SOURCE_PORT_KEY, sourcePorts);
                sourcePorts = null;
            }
            graph.removeDataProvider(app.layout.LayoutKeys.TARGET_PORT_KEY);
            if (ownPorts != null) {
                graph.setDataProvider(app.layout.LayoutKeys.TARGET_PORT_KEY, ownPorts);
                ownPorts = null;
            }
            if (sourceCoords != null) {
                graph.disposeMap(sourceCoords);
                sourceCoords = null;
            }
            if (targetCoords != null) {
                graph.disposeMap(targetCoords);
                targetCoords = null;
            }
        }

        /**
         * For an edge where exactly one end node has a bendMap entry, a missing port is filled
         * from the edge stored in that entry.
         */
        private void copyPortCoords() {
                if (!hasEdgeGroups) {
                    return;
                }
                EdgeCursor cursor = graph.edgeCursor();
                while (cursor.isValid()) {
                            Edge edge = cursor.currentNode();
                            // Example: edge e runs from A, whose entry holds e0, to B with no
                            // entry. If e has no target port yet, it takes e0's target port. Only
                            // null entries are filled, so repeated calls from finishLayering and
                            // routeEdges give the same result.
                            boolean hasLeft = bendMap.get(edge.getSource()) != null;
                            boolean hasRight = bendMap.get(edge.getTarget()) != null;
                            if (hasLeft && !hasRight) {
                                Edge storedEdge = (Edge)bendMap.get(edge.getSource());
                                if (targetCoords.get(edge) == null) {
                                    targetCoords.put(edge, targetCoords.get(storedEdge));
                                }
                            } else if (!hasLeft && hasRight) {
                                Edge storedEdge = (Edge)bendMap.get(edge.getTarget());
                                if (sourceCoords.get(edge) == null) {
                                    sourceCoords.put(edge, sourceCoords.get(storedEdge));
                                }
                            }
                            cursor.next();
                }
        }

        /**
         * Builds the side channels of every real node, orders its edges around fixed ports,
         * assigns each edge to a channel, and spaces the slots along every side. It records the
         * node clearances and replaces side-port edge ends with dummy nodes in the node's layer.
         * One EdgeInfo per layer is appended to edgeInfos.
         */
        private void computeRoutes(DoublyLinkedList list) {
                dummyOwner = graph.createAccessor();
                edgeSides = graph.createAccessor();
                this.labelCoords = graph.createDataMap();
                reverseCoords = graph.createDataMap();
                EdgeList sideEdges = new EdgeList();
                EdgeList eastEdges = new EdgeList();
                edgeInfos = new DoublyLinkedList();
                // position of every node within its layer
                AttributeAccessor order = graph.createAccessor();
                for (ListCell layerCell = list.firstNode(); layerCell != null; layerCell = layerCell.getNext()) {
                    EdgePath layer = (EdgePath)layerCell.getValue();
                    int index = 0;
                    ListCell cell = layer.firstNode();
                    while (cell != null) {
                        order.setDouble(cell.getValue(), (double)index);
                        cell = cell.getNext();
                        index++;
                    }
                }
                // Both wrappers put edges with fixed ports before free ones. Among fixed edges
                // they use a second NumberCompare on the same order; among free edges, comparator
                // (out) or comparator1 (in).
                Comparator comparator = new NumberCompare(order, (byte)0);
                Comparator comparator1 = new NumberCompare(order, (byte)1);
                PortBottomComparator outComparator = new PortBottomComparator(comparator, new NumberCompare(order, (byte)3));
                PortTopComparator inComparator = new PortTopComparator(comparator1, new NumberCompare(order, (byte)4));
                int layerNumber = 0;
                ListCell layerCell = list.firstNode();
                // The layer list is walked once. Each layer gets an EdgeInfo whose extra tracks
                // the tallest real node.
                while (layerCell != null) {
                    EdgePath layer = (EdgePath)layerCell.getValue();
                    EdgeInfo edgeInfo = new EdgeInfo(layer);
                    edgeInfos.add(edgeInfo);
                    for (ListCell cell = layer.firstNode(); cell != null; cell = cell.getNext()) {
                        Node node = (Node)cell.getValue();
                        // Skips side dummies already inserted into this layer; only real nodes get
                        // channels.
                        if (dummyOwner.get(node) == null) {
                            NodeLayout layout = graph.getNodeLayout(node);
                            edgeInfo.extra = Math.max(edgeInfo.extra, layout.getHeight());
                            // Nodes with a bendMap entry get no channels and no dummies;
                            // assignCoordinates later adds the top and bottom bends for such nodes
                            // directly.
                            if (bendMap.get(node) == null) {
                                NodeChannels channels = new NodeChannels(layout);
                                edgeSides.set(node, channels);
                                // After sorting, fixed in-edges come first and free ones after,
                                // which the reordering below relies on.
                                node.sortOutEdges(outComparator);
                                node.sortInEdges(inComparator);
                                // move free in-edges next to the fixed ones they cross least
                                if (node.getInDegree() > 1) {
                                    // The block runs only when the node has both kinds of in-edge:
                                    // the first one fixed and the last one free.
                                    Edge last = node.getLastInEdge();
                                    LayerPosition lastSide = getTargetPortLabel(last);
                                    Edge first = node.getFirstInEdge();
                                    LayerPosition firstSide = getTargetPortLabel(first);
                                    if ((lastSide == null || !lastSide.isFixed()) && firstSide != null && firstSide.isFixed()) {
                                        // Walks back from the last in-edge over the free ones, so
                                        // last ends on the first free edge after the fixed block.
                                        for (Edge prev = last.getPrevIn(); prev != null; prev = prev.getPrevIn()) {
                                            LayerPosition prevSide = getTargetPortLabel(prev);
                                            if (prevSide != null && prevSide.isFixed()) {
                                                break;
                                            }
                                            last = prev;
                                        }
                                        // Each free edge, in order, is reinserted where its
                                        // balance is lowest. The balance is -1 for each earlier
                                        // edge ordered before it by comparator1 and +1 for each
                                        // ordered after. If it never drops below 0, insertBefore
                                        // stays first and the edge moves to the front.
                                        while (last != null) {
                                            int balance = 0;
                                            Edge insertBefore = first;
                                            int minBalance = 0;
                                            // Example with earlier edges e1 <, e2 >, e3 > relative
                                            // to the moved e4: the balance goes -1 at e1, so
                                            // insertBefore becomes e2, then 0 and 1. e4 is moved
                                            // between e1 and e2.
                                            for (Edge iedge = first; iedge != last; iedge = iedge.getNextIn()) {
                                                int compare = comparator1.compare(iedge, last);
                                                if (compare < 0) {
                                                    if (--balance < minBalance) {
                                                        minBalance = balance;
                                                        insertBefore = iedge.getNextIn();
                                                    }
                                                } else if (compare > 0) {
                                                    balance++;
                                                }
                                            }
                                            Edge moved = last;
                                            // The successor is taken before the move, because
                                            // moveEdge relinks moved into a new place in the
                                            // in-edge list.
                                            last = last.getNextIn();
                                            if (insertBefore != moved) {
                                                graph.moveEdge(moved, moved.getSource(), moved.getPrevOut(), 0, node, insertBefore, 1);
                                            }
                                        }
                                    }
                                }
                                // the same for the out-edges
                                if (node.getOutDegree() > 1) {
                                    // Mirror of the in-edge step for out-edges, using source
                                    // labels, comparator and the out-edge links.
                                    Edge last = node.getLastOutEdge();
                                    LayerPosition lastSide = getSourcePortLabel(last);
                                    Edge first = node.getFirstOutEdge();
                                    LayerPosition firstSide = getSourcePortLabel(first);
                                    if ((lastSide == null || !lastSide.isFixed()) && firstSide != null && firstSide.isFixed()) {
                                        for (Edge prev = last.getPrevOut(); prev != null; prev = prev.getPrevOut()) {
                                            LayerPosition prevSide = getSourcePortLabel(prev);
                                            if (prevSide != null && prevSide.isFixed()) {
                                                break;
                                            }
                                            last = prev;
                                        }
                                        while (last != null) {
                                            int balance = 0;
                                            Edge insertBefore = first;
                                            int minBalance = 0;
                                            for (Edge iedge = first; iedge != last; iedge = iedge.getNextOut()) {
                                                int compare = comparator.compare(iedge, last);
                                                if (compare < 0) {
                                                    if (--balance < minBalance) {
                                                        minBalance = balance;
                                                        insertBefore = iedge.getNextOut();
                                                    }
                                                } else if (compare > 0) {
                                                    balance++;
                                                }
                                            }
                                            Edge moved = last;
                                            last = last.getNextOut();
                                            if (insertBefore != moved) {
                                                graph.moveEdge(moved, node, insertBefore, 1, moved.getTarget(), moved.getPrevIn(), 0);
                                            }
                                        }
                                    }
                                }
                                sideEdges.clear();
                                eastEdges.clear();
                                // The node's position in its layer, used below to place its
                                // dummies just before and just after it.
                                double position = order.getDouble(node);
                                LayerPosition previous = null;
                                // Sorts every out-edge into one of the node's channels, and
                                // collects side edges that need a dummy node.
                                for (Edge iedge = node.getFirstOutEdge(); iedge != null; iedge = iedge.getNextOut()) {
                                    LayerPosition side = getSourcePortLabel(iedge);
                                    if (keepOrder && (side == null || side.isAnySide())) {
                                        // Example with no earlier edge and no later labelled edge:
                                        // before = (2 + 3) % 4 = 1 and after = (1 + 3) % 4 = 0.
                                        // The first rule then picks chosen 1. previous keeps the
                                        // chosen side, so each free edge sees the side just chosen
                                        // for its predecessor.
                                        int before = ((previous != null ? sideOf(previous.getSide(), 2) : 2) + 3) % 4;
                                        LayerPosition following = null;
                                        Edge next = iedge.getNextOut();
                                        // Scans forward to the next out-edge with a non-null
                                        // label; that label may itself be an any-side one.
                                        for (; next != null && following == null; following = getSourcePortLabel(next), next = next.getNextOut()) {}
                                        int after = ((following != null ? sideOf(following.getSide(), 1) : 1) + 3) % 4;
                                        int chosen;
                                        if (before >= 1 && after <= 1) {
                                            chosen = 1;
                                        } else if (before > 1 && after > 1) {
                                            chosen = Math.min(before, after);
                                        } else {
                                            chosen = Math.max(before, after);
                                        }
                                        switch (chosen) {
                                            case 0:
                                                side = LayerPosition.of((byte)4);
                                                break;
                                            case 1:
                                                side = LayerPosition.of((byte)2);
                                                break;
                                            case 3:
                                                side = LayerPosition.of((byte)1);
                                                break;
                                            default:
                                                side = LayerPosition.of((byte)8);
                                                break;
                                        }
                                    }
                                    previous = side;
                                    // A null, any-side or south label sends the edge to middle
                                    // cell 2. East edges go to the last cell of side 1, while west
                                    // and north edges go to the first cells of sides 3 and 0 and
                                    // also need a side dummy.
                                    if (side != null && !side.isAnySide() && !side.isSouth()) {
                                        if (side.isEast()) {
                                            channels.getLastCell(1).edges.add(iedge);
                                            // eastEdges is filled with addFirst, so its order is
                                            // reversed. The east dummy loop walks it backwards to
                                            // restore encounter order.
                                            eastEdges.addFirst(iedge);
                                        } else if (side.isWest()) {
                                            channels.getFirstCell(3).edges.addFirst(iedge);
                                            sideEdges.add(iedge);
                                        } else if (side.isNorth()) {
                                            channels.getFirstCell(0).edges.addFirst(iedge);
                                            sideEdges.add(iedge);
                                        }
                                    } else {
                                        channels.getMiddleCell(2).edges.addFirst(iedge);
                                    }
                                }
                                // Mirror for in-edges: north, null and any-side labels go to
                                // middle cell 0. East edges go to the first cell of side 1, and
                                // west and south edges go to the last cells of sides 3 and 2.
                                LayerPosition previousIn = null;
                                for (Edge iedge = node.getFirstInEdge(); iedge != null; iedge = iedge.getNextIn()) {
                                    LayerPosition side = getTargetPortLabel(iedge);
                                    if (keepOrder && (side == null || side.isAnySide())) {
                                        // Example with no neighbours: before = (2 + 2) % 4 = 0 and
                                        // after = (1 + 2) % 4 = 3. Since before <= 2 and after >=
                                        // 2, chosen is 2, which falls to the default case.
                                        int before = ((previousIn != null ? sideOf(previousIn.getSide(), 2) : 2) + 2) % 4;
                                        LayerPosition following = null;
                                        Edge next = iedge.getNextIn();
                                        for (; next != null && following == null; following = getTargetPortLabel(next), next = next.getNextIn()) {}
                                        int after = ((following != null ? sideOf(following.getSide(), 1) : 1) + 2) % 4;
                                        int chosen;
                                        if (before <= 2 && after >= 2) {
                                            chosen = 2;
                                        } else if (before > 2 && after > 2) {
                                            chosen = Math.min(before, after);
                                        } else {
                                            chosen = Math.max(before, after);
                                        }
                                        switch (chosen) {
                                            case 0:
                                                side = LayerPosition.of((byte)2);
                                                break;
                                            case 1:
                                                side = LayerPosition.of((byte)8);
                                                break;
                                            case 3:
                                                side = LayerPosition.of((byte)4);
                                                break;
                                            default:
                                                side = LayerPosition.of((byte)1);
                                                break;
                                        }
                                    }
                                    previousIn = side;
                                    if (side != null && !side.isNorth() && !side.isAnySide()) {
                                        if (side.isEast()) {
                                            channels.getFirstCell(1).edges.add(iedge);
                                            eastEdges.addFirst(iedge);
                                        } else if (side.isWest()) {
                                            channels.getLastCell(3).edges.addFirst(iedge);
                                            sideEdges.add(iedge);
                                        } else if (side.isSouth()) {
                                            channels.getLastCell(2).edges.addFirst(iedge);
                                            sideEdges.add(iedge);
                                        }
                                    } else {
                                        channels.getMiddleCell(0).edges.add(iedge);
                                    }
                                }
                                // Label and router channels default to the shared placeholder, so
                                // the side loop can read all nine channels without null checks.
                                NodeChannels routerChannels = emptyCell;
                                NodeChannels labelChannels = emptyCell;
                                boolean hasLabelChannels;
                                if (labelRouter.hasChannels(node)) {
                                    labelChannels = labelRouter.getChannels(node);
                                    hasLabelChannels = true;
                                } else {
                                    hasLabelChannels = false;
                                }
                                boolean hasRouterChannels;
                                if (channelRouter.hasChannels(node)) {
                                    routerChannels = channelRouter.getChannels(node);
                                    // The router's channels are registered with it here, before
                                    // their slots are set below.
                                    channelRouter.registerChannels(node, (ChannelRouter.RouterChannels)routerChannels);
                                    hasRouterChannels = true;
                                } else {
                                    hasRouterChannels = false;
                                }
                                double spacing = getNodeDistance();
                                // For each side, from 3 down to 0, all nine channels (own, label
                                // and router; first, middle and last) share one step, so their
                                // slots lie on a common grid along the side.
                                for (int side = 3; side >= 0; side--) {
                                    Channel labelFirst = labelChannels.getFirstCell(side);
                                    Channel labelMiddle = labelChannels.getMiddleCell(side);
                                    Channel routerFirst = routerChannels.getFirstCell(side);
                                    Channel first = channels.getFirstCell(side);
                                    Channel middle = channels.getMiddleCell(side);
                                    Channel routerMiddle = routerChannels.getMiddleCell(side);
                                    Channel routerLast = routerChannels.getLastCell(side);
                                    Channel last = channels.getLastCell(side);
                                    Channel labelLast = labelChannels.getLastCell(side);
                                    // The count covers every edge that will take a slot on this
                                    // side, so that the step fits all of them.
                                    int count = labelFirst.edges.size() + labelMiddle.edges.size() + first.edges.size() + routerFirst.edges.size() + middle.edges.size() + routerMiddle.edges.size()
                                            + routerLast.edges.size() + last.edges.size() + labelLast.edges.size();
                                    // Even sides span the node width and odd sides its height; see
                                    // NodeChannels.getSpacing.
                                    double sideLength = channels.getSpacing(side);
                                    // Example: side length 60, 3 edges and ratio 0.5 give step 60
                                    // / (2 + 1) = 20 and start (60 - 40) * 0.5 = 10, so slots at
                                    // 10, 30 and 50. A single edge gets step 0 and start 30, the
                                    // centre.
                                    double step = computeGap(sideLength, count);
                                    double start = computeGapWithOffset(sideLength, count, step);
                                    last.step = step;
                                    middle.step = step;
                                    first.step = step;
                                    if (hasLabelChannels) {
                                        labelLast.step = step;
                                        labelMiddle.step = step;
                                        labelFirst.step = step;
                                    }
                                    if (hasRouterChannels) {
                                        routerLast.step = step;
                                        routerMiddle.step = step;
                                        routerFirst.step = step;
                                    }
                                    // On odd sides the outward limit of the own first and last
                                    // channels is the minimum space minus the node distance, never
                                    // below 0. For example, minSpace 30 and distance 20 give 10.
                                    if ((side & 1) == 1) {
                                        first.setSpacing(Math.max(minSpace - spacing, 0.0), spacing);
                                        middle.setSpacing(0.0, 0.0);
                                        last.setSpacing(Math.max(minSpace - spacing, 0.0), spacing);
                                    } else {
                                        first.setSpacing(minSpace, spacing);
                                        middle.setSpacing(0.0, 0.0);
                                        last.setSpacing(minSpace, spacing);
                                    }
                                    labelFirst.setSpacing(minSpace, spacing);
                                    labelMiddle.setSpacing(minSpace, 0.0);
                                    labelLast.setSpacing(minSpace, spacing);
                                    routerFirst.setSpacing(minSpace, spacing);
                                    if ((side & 1) == 1) {
                                        routerMiddle.setSpacing(Math.max(minSpace - spacing, 0.0), 0.0);
                                    } else {
                                        routerMiddle.setSpacing(minSpace, 0.0);
                                    }
                                    routerLast.setSpacing(minSpace, spacing);
                                    // Slots are chained from the base corner, with each channel
                                    // beginning at the previous one's computeEndValue, start +
                                    // step times its edge count. Example with start 10 and step
                                    // 20: one label edge sits at 10 and ends at 30, and two own
                                    // first edges then take 30 and 50.
                                    double pos = start;
                                    if (hasLabelChannels) {
                                        labelFirst.setRange(pos, 0.0);
                                        pos = labelFirst.computeEndValue();
                                    }
                                    double next;
                                    // Odd sides put the router's first channel before the own one
                                    // and drop the own one's outward spacing to 0; even sides put
                                    // the own channel first.
                                    if ((side & 1) == 1) {
                                        if (hasRouterChannels) {
                                            routerFirst.setRange(pos, 0.0);
                                            pos = routerFirst.computeEndValue();
                                        }
                                        first.setSpacing(Math.max(minSpace - spacing, 0.0), 0.0);
                                        first.setRange(pos, 0.0);
                                        next = first.computeEndValue();
                                    } else {
                                        first.setRange(pos, 0.0);
                                        next = first.computeEndValue();
                                        if (hasRouterChannels) {
                                            routerFirst.setRange(next, 0.0);
                                            next = routerFirst.computeEndValue();
                                        }
                                    }
                                    if (hasLabelChannels) {
                                        labelMiddle.setRange(next, 0.0);
                                        next = labelMiddle.computeEndValue();
                                    }
                                    middle.setRange(next, 0.0);
                                    double middleEnd = middle.computeEndValue();
                                    if (hasRouterChannels) {
                                        routerMiddle.setRange(middleEnd, 0.0);
                                    }
                                    // The last channels are corner channels measured from the far
                                    // end of the side, so their chain also begins at start but
                                    // counts back from the opposite corner.
                                    double pos2 = start;
                                    if (hasLabelChannels) {
                                        labelLast.setRange(pos2, 0.0);
                                        pos2 = labelLast.computeEndValue();
                                    }
                                    if ((side & 1) == 1) {
                                        if (hasRouterChannels) {
                                            routerLast.setRange(pos2, 0.0);
                                            pos2 = routerLast.computeEndValue();
                                        }
                                        last.setSpacing(Math.max(minSpace - spacing, 0.0), 0.0);
                                        last.setRange(pos2, 0.0);
                                        last.computeEndValue();
                                    } else {
                                        last.setRange(pos2, 0.0);
                                        double lastEnd = last.computeEndValue();
                                        if (hasRouterChannels) {
                                            routerLast.setRange(lastEnd, 0.0);
                                            routerLast.computeEndValue();
                                        }
                                    }
                                    // Router edges take their end points from the slots just set.
                                    // The own middle channel instead spreads its free edges
                                    // between the fixed ones in adjustSegment.
                                    if (hasRouterChannels) {
                                        placeEdgesOnChannel(routerFirst, node);
                                        placeEdgesOnChannel(routerMiddle, node);
                                        placeEdgesOnChannel(routerLast, node);
                                    }
                                    adjustSegment(middle, node);
                                }
                                // A second pass, run only when label or router channels exist,
                                // decides how far edges reach outward on each side. extents[side]
                                // becomes the middle channels' end.
                                double[] extents = new double[4];
                                if (hasLabelChannels || hasRouterChannels) {
                                    if (hasLabelChannels) {
                                        labelRouter.routeNode(node);
                                    }
                                    for (int side = 3; side >= 0; side--) {
                                        Channel labelFirst = labelChannels.getFirstCell(side);
                                        Channel first = channels.getFirstCell(side);
                                        Channel routerFirst = routerChannels.getFirstCell(side);
                                        Channel middle = channels.getMiddleCell(side);
                                        Channel labelMiddle = labelChannels.getMiddleCell(side);
                                        Channel routerMiddle = routerChannels.getMiddleCell(side);
                                        Channel routerLast = routerChannels.getLastCell(side);
                                        Channel last = channels.getLastCell(side);
                                        Channel labelLast = labelChannels.getLastCell(side);
                                        // On odd sides the reach grows outward in layers: label
                                        // end, then the router channel, then the own channel. Each
                                        // channel's end is set to the max extent of the one inside
                                        // it.
                                        if ((side & 1) == 1) {
                                            if (hasRouterChannels) {
                                                routerFirst.setEnd(labelFirst.end);
                                                routerLast.setEnd(labelLast.end);
                                                first.setEnd(routerFirst.computeMaxExtent());
                                                last.setEnd(routerLast.computeMaxExtent());
                                            } else {
                                                first.setEnd(labelFirst.end);
                                                last.setEnd(labelLast.end);
                                            }
                                            extents[side] = Math.max(first.computeMaxExtent(), last.computeMaxExtent());
                                        } else {
                                            // On even sides the own channels start at the label
                                            // ends, and the router channels sit outside the own
                                            // ones.
                                            first.setEnd(labelFirst.end);
                                            last.setEnd(labelLast.end);
                                            if (hasRouterChannels) {
                                                routerFirst.setEnd(first.computeMaxExtent());
                                                routerLast.setEnd(last.computeMaxExtent());
                                                ChannelRouter.RouterChannels extended = (ChannelRouter.RouterChannels)routerChannels;
                                                // Only sides 0 and 2 reach this branch. Side 0 takes
                                                // the router's cell counts 0 and 1 and side 2 counts
                                                // 2 and 3, as given to computeExtentFor.
                                                if (side == 0) {
                                                    extents[side] = Math.max(routerFirst.computeExtentFor(extended.cellCounts[0]), routerLast.computeExtentFor(extended.cellCounts[1]));
                                                    if (routerFirst.edges.size() > 0 || routerLast.edges.size() > 0) {
                                                        // As soon as any router edge uses this side, the
                                                        // reach is at least the minimum space minus the node
                                                        // distance.
                                                        extents[side] = Math.max(minSpace - getNodeDistance(), extents[side]);
                                                    }
                                                } else {
                                                    extents[side] = Math.max(routerFirst.computeExtentFor(extended.cellCounts[2]), routerLast.computeExtentFor(extended.cellCounts[3]));
                                                    if (routerFirst.edges.size() > 0 || routerLast.edges.size() > 0) {
                                                        extents[side] = Math.max(minSpace - getNodeDistance(), extents[side]);
                                                    }
                                                }
                                            } else {
                                                extents[side] = Math.max(first.computeMaxExtent(), last.computeMaxExtent());
                                                if (hasLabelChannels) {
                                                    extents[side] = Math.max(extents[side], labelMiddle.end);
                                                }
                                            }
                                        }
                                        // Label middle edges push the reach one node distance
                                        // beyond their own extent.
                                        if (labelMiddle.edges.size() > 0) {
                                            extents[side] = Math.max(extents[side], labelMiddle.computeMaxExtent() + getNodeDistance());
                                        }
                                        middle.setEnd(extents[side]);
                                        if (hasRouterChannels) {
                                            routerMiddle.setEnd(extents[side]);
                                        }
                                    }
                                }
                                // With router channels, sides 0 and 2 use the computed extents.
                                // The border values take the router's side 3 and side 1 reach plus
                                // its extra tracks times the node distance. For example, 2 extra
                                // tracks at distance 20 add 40.
                                if (hasRouterChannels) {
                                    ChannelRouter.RouterChannels extended = (ChannelRouter.RouterChannels)routerChannels;
                                    double extra1 = extended.extraTracks[1] * getNodeDistance();
                                    double extra0 = extended.extraTracks[0] * getNodeDistance();
                                    setOffsets(node, extents[0], extents[2], routerChannels.maxEndOfCells(3) + extra1, routerChannels.maxEndOfCells(1) + extra0);
                                } else {
                                    // Without router channels all four values come from the node's
                                    // own channels.
                                    setOffsets(node, channels.maxExtentOfCells(0), channels.maxExtentOfCells(2), channels.maxEndOfCells(3), channels.maxEndOfCells(1));
                                }
                                edgeInfo.extra = Math.max(edgeInfo.extra, layout.getHeight());
                                // Copied onto every dummy so it shares the owner's layer.
                                Object layerValue = layerIndex.get(node);
                                // side port edges get their own dummy node placed before the node
                                if (!sideEdges.isEmpty()) {
                                    // Example: node at position 3 with two side edges gives delta
                                    // 0.05 and dummies at 2.6 and 2.65. East dummies of the node
                                    // at 2 occupy [2.1, 2.2), so the two groups never overlap and
                                    // both stay between the nodes.
                                    double delta = 0.1 / sideEdges.size();
                                    double dummyPosition = position - 0.4;
                                    for (ListCell edgeCell = sideEdges.firstNode(); edgeCell != null; edgeCell = edgeCell.getNext()) {
                                        Edge iedge = (Edge)edgeCell.getValue();
                                        // Each side dummy is 1 by 0.5, tagged SIDE_DUMMY_TAG and
                                        // given the owner's layer.
                                        Node dummy = graph.createNode();
                                        edgeLevels.set(dummy, LayoutKeys.SIDE_DUMMY_TAG);
                                        graph.setSize(dummy, 1.0, 0.5);
                                        layerIndex.set(dummy, layerValue);
                                        // For an out-edge the source point is saved in
                                        // labelCoords, reset and moved to the dummy; an in-edge
                                        // does the same with its target and reverseCoords. The
                                        // route helpers later move the end back and remove the
                                        // dummy.
                                        if (iedge.getSource() == node) {
                                            dummyOwner.set(dummy, iedge.getSource());
                                            this.labelCoords.put(iedge, graph.getSourcePoint(iedge));
                                            graph.setSourcePoint(iedge, Point.ORIGIN);
                                            graph.setEdgeEnds(iedge, dummy, iedge.getTarget());
                                        } else {
                                            dummyOwner.set(dummy, iedge.getTarget());
                                            reverseCoords.put(iedge, graph.getTargetPoint(iedge));
                                            graph.setTargetPoint(iedge, Point.ORIGIN);
                                            graph.setEdgeEnds(iedge, iedge.getSource(), dummy);
                                        }
                                        order.setDouble(dummy, dummyPosition);
                                        // insertBefore leaves cell on the owner, so the dummies
                                        // appear just before it in sideEdges order.
                                        layer.insertBefore(dummy, cell);
                                        dummyPosition += delta;
                                    }
                                }
                                // east port edges get their own dummy node placed after the node
                                if (!eastEdges.isEmpty()) {
                                    // Example: node at position 3 with two east edges gives
                                    // dummies at 3.1 and 3.15, which stay below the next node's
                                    // side dummies starting at 3.6.
                                    double delta = 0.1 / eastEdges.size();
                                    double dummyPosition = position + 0.1;
                                    for (ListCell edgeCell = eastEdges.lastNode(); edgeCell != null; edgeCell = edgeCell.getPrev()) {
                                        Edge iedge = (Edge)edgeCell.getValue();
                                        Node dummy = graph.createNode();
                                        edgeLevels.set(dummy, LayoutKeys.SIDE_DUMMY_TAG);
                                        graph.setSize(dummy, 1.0, 0.5);
                                        layerIndex.set(dummy, layerValue);
                                        if (iedge.getSource() == node) {
                                            dummyOwner.set(dummy, iedge.getSource());
                                            this.labelCoords.put(iedge, graph.getSourcePoint(iedge));
                                            graph.setSourcePoint(iedge, Point.ORIGIN);
                                            graph.setEdgeEnds(iedge, dummy, iedge.getTarget());
                                        } else {
                                            dummyOwner.set(dummy, iedge.getTarget());
                                            reverseCoords.put(iedge, graph.getTargetPoint(iedge));
                                            graph.setTargetPoint(iedge, Point.ORIGIN);
                                            graph.setEdgeEnds(iedge, iedge.getSource(), dummy);
                                        }
                                        order.setDouble(dummy, dummyPosition);
                                        // The inserted cell becomes cell, so each dummy follows
                                        // the previous one. The layer walk then resumes after the
                                        // last dummy instead of visiting them.
                                        cell = layer.insertAfter(dummy, cell);
                                        dummyPosition += delta;
                                    }
                                }
                            }
                        }
                    }
                    layerCell = layerCell.getNext();
                    layerNumber++;
                }
                // The order accessor serves only this method; channels, dummies and EdgeInfos
                // remain for setupRouting.
                graph.disposeMap(order);
        }

        /**
         * The values land as follows: left in leftOffsets, right in rightOffsets, bottom in
         * topOffsets and right2 in bottomOffsets. Each map is skipped while it is null, as before
         * createOffsetMaps runs.
         */
        private void setOffsets(Node top, double left, double right,
            double bottom, double right2) {
                if (leftOffsets != null) {
                    leftOffsets.setDouble(top, left);
                }
                if (rightOffsets != null) {
                    rightOffsets.setDouble(top, right);
                }
                if (topOffsets != null) {
                    topOffsets.setDouble(top, bottom);
                }
                if (topOffsets != null) {
                    topOffsets.setDouble(top, bottom);
                }
                if (bottomOffsets != null) {
                    bottomOffsets.setDouble(top, right2);
                }
            }

        /**
         * Registering the first two maps as border providers lets other readers of the graph see
         * the side 3 and side 1 reach computed per node.
         */
        private void createOffsetMaps() {
                    this.topOffsets = graph.createAccessor();
                    this.bottomOffsets = graph.createAccessor();
                    graph.setDataProvider(Drawer.BORDER_LEFT_KEY, topOffsets);
                    graph.setDataProvider(Drawer.BORDER_RIGHT_KEY, bottomOffsets);
                    leftOffsets = graph.createAccessor();
                    rightOffsets = graph.createAccessor();
            }

        /**
         * Removes the border providers before disposing the maps, so the graph is left with no
         * reference to freed maps.
         */
        private void disposeOffsetMaps() {
                if (topOffsets != null) {
                    graph.removeDataProvider(Drawer.BORDER_LEFT_KEY);
                    graph.disposeMap(topOffsets);
                    topOffsets = null;
                }
                if (bottomOffsets != null) {
                    graph.removeDataProvider(Drawer.BORDER_RIGHT_KEY);
                    graph.disposeMap(bottomOffsets);
                    bottomOffsets = null;
                }
                if (leftOffsets != null) {
                    graph.disposeMap(leftOffsets);
                    leftOffsets = null;
                }
                if (rightOffsets != null) {
                    graph.disposeMap(rightOffsets);
                    rightOffsets = null;
                }
            }

        /**
         * Example: gap 60, 3 edges and ratio 0.5 give 60 / 3 = 20. With 0 or 1 edge the step is 0,
         * since one port needs no spacing.
         */
        public double computeGap(double gap, int edgeCount) {
            return (edgeCount > 1) ? gap
            / (edgeCount - 1 + portRatio * 2.0) : 0.0;
        }

        /**
         * Example: gap 60, 3 edges and offset 20 give (60 - 40) * 0.5 = 10, the first slot. With
         * one edge the result is 30, the midpoint.
         */
        public double computeGapWithOffset(double gap, int edgeCount, double offset) {
            return (edgeCount > 1) ? (gap - offset * (edgeCount - 1)) * 0.5 : gap * 0.5;
        }

        /**
         * Walks the layers in list order, shifting each layer down by totalGap and measuring its
         * extent. It sizes the gap to the next layer from port tags, track counts and group
         * layers. It then reattaches side-port edges, lets the sub-routers apply their routes, and
         * writes the collected bends into the edge layouts.
         */
        private void assignCoordinates() {
                pathByNode = new HashMap();
                channelRouter.prepareLayout(edgeInfos);
                double totalGap = 0.0;
                // Reused for every pair of layers through reset. getTrack gives each segment's
                // track index, which is multiplied by spacing to get the segment's y.
                ChannelAssigner assigner = new ChannelAssigner(-1000.0, 1000.0);
                int groupIndex = 0;
                double extraGap = 0.0;
                double spacing = getNodeDistance();
                ListCell cell = edgeInfos.firstNode();
                while (cell != null) {
                        EdgeInfo edge = (EdgeInfo)cell.getValue();
                        EdgePath path = edge.edge;
                        double netMinHeight = Double.MAX_VALUE;
                        double netMaxHeight = -Double.MAX_VALUE;
                        double startHeight = -Double.MAX_VALUE;

                        // offset all nodes' y-coordinate and determine the extent of the layer
                        for (ListCell posCell = path.firstNode(); posCell != null; posCell = posCell.getNext()) {
                                        // The node is shifted by totalGap, and the layer's extent
                                        // then includes each node's clearance above and below.
                                        Node node = (Node)posCell.getValue();
                                        NodeLayout layout = graph.getNodeLayout(node);
                                        // Read before the shift, so startHeight is the layer's
                                        // largest unshifted y + height.
                                        startHeight = Math.max(startHeight, layout.getY() + layout.getHeight());
                                        layout.setLocation(layout.getX(), layout.getY() + totalGap);
                                        netMinHeight = Math.min(netMinHeight, layout.getY() - leftOffsets.getDouble(node));
                                        netMaxHeight = Math.max(netMaxHeight, layout.getY() + layout.getHeight() + this.rightOffsets.getDouble(node));
                        }
                        Object flag = LayoutKeys.getTag(path, edgeLevels);
                        // Example: largest unshifted bottom 100, totalGap 50 and that node's lower
                        // clearance 15 give netMax 165. currentGap is then 165 - 150 = 15 plus the
                        // info's gap.
                        double currentGap = netMaxHeight - (startHeight + totalGap) + edge.gap;
                        double gapBelow = currentGap;
                        edge.startCoord = netMinHeight;
                        edge.endCoord = netMaxHeight;
                        // The last layer has no following gap, so it only gets the minimum-space
                        // padding in the else branch.
                        if (cell.getNext() != null) {
                                EdgeInfo nextInfo = (EdgeInfo)cell.getNext().getValue();
                                EdgeInfo afterNext;
                                if (cell.getNext().getNext() != null) {
                                    afterNext = (EdgeInfo)cell.getNext().getNext().getValue();
                                } else {
                                    afterNext = null;
                                }
                                // groupIndex follows original layer positions, so groupIndex + 1
                                // is the next layer's id. An id in the left set, followed by the
                                // right set's groupIndex + 2, marks a pair of group layers.
                                Integer groupId = new Integer(groupIndex + 1);
                                boolean isFirstGroup;
                                boolean isLastGroup;
                                if (this.groupRouter != null && this.groupRouter.getLeftIds().contains(groupId)) {
                                    isFirstGroup = true;
                                    isLastGroup = afterNext != null && this.groupRouter.getRightIds().contains(new Integer(groupIndex + 2));
                                } else if (this.groupRouter != null && this.groupRouter.getRightIds().contains(groupId)) {
                                    isFirstGroup = false;
                                    isLastGroup = true;
                                } else {
                                    isLastGroup = false;
                                    isFirstGroup = false;
                                }
                                EdgeInfo metaEdge;
                                // metaEdge is the first ordinary layer after any group layers:
                                // three ahead for a pair, two ahead for a single group layer.
                                // groupIndex skips the merged layers, which keeps it aligned with
                                // the original positions after their removal.
                                if (isFirstGroup && isLastGroup) {
                                    metaEdge = (EdgeInfo)cell.getNext().getNext().getNext().getValue();
                                    groupIndex += 2;
                                } else if (!isFirstGroup && !isLastGroup) {
                                    metaEdge = nextInfo;
                                } else {
                                    metaEdge = (EdgeInfo)cell.getNext().getNext().getValue();
                                    groupIndex++;
                                }
                                Object flag2 = LayoutKeys.getTag(metaEdge.edge, edgeLevels);
                                double leftSpace = 0.0;
                                double newHeight = 0.0;
                                double maxExtent = 0.0;
                                boolean success = true;
                                // Example with minSpace 10 and maxSpace 30: a port tag on one of
                                // the two layers gives leftSpace 15. Tags on both give 30 and
                                // clear success, which forces the non-compact branch to use that
                                // value.
                                if (flag != LayoutKeys.NONE_TAG && flag2 != LayoutKeys.NONE_TAG) {
                                        if (flag == LayoutKeys.PORT_TAG) {
                                                leftSpace = Math.max(minSpace, 0.5 * maxSpace);
                                        }
                                        if (flag2 == LayoutKeys.PORT_TAG) {
                                                leftSpace += Math.max(minSpace, 0.5 * maxSpace);
                                                if (flag == flag2) {
                                                        leftSpace = Math.max(minSpace, maxSpace);
                                                        success = false;
                                                }
                                        }
                                }
                                boolean portAbove;
                                // A port tag on this layer requires at least minSpace below it,
                                // and one on the next layer requires minSpace above that layer.
                                if (flag == LayoutKeys.PORT_TAG) {
                                        maxExtent = minSpace;
                                        portAbove = true;
                                } else {
                                        portAbove = false;
                                }
                                boolean portBelow;
                                if (flag2 == LayoutKeys.PORT_TAG) {
                                        newHeight = minSpace;
                                        portBelow = true;
                                } else {
                                        portBelow = false;
                                }
                                double startHeight2 = Double.MAX_VALUE;
                                double oldHeight = Double.MAX_VALUE;
                                // Reads the next layer's unshifted top y and its top minus
                                // clearance, which gives the clearance above that layer.
                                for (ListCell cell3 = metaEdge.edge.firstNode(); cell3 != null; cell3 = cell3.getNext()) {
                                        Node node = (Node)cell3.getValue();
                                        NodeLayout layout = graph.getLayout(cell3.getValue());
                                        startHeight2 = Math.min(startHeight2, layout.getY());
                                        oldHeight = Math.min(oldHeight, layout.getY() - leftOffsets.getDouble(node));
                                }
                                // relativeHeight starts with the clearances below this layer and
                                // above the next one. minwidth2 and minwidth3 are how far those
                                // fall short of the port minimums.
                                double gapAbove = startHeight2 - oldHeight + metaEdge.width;
                                double relativeHeight = gapBelow + gapAbove;
                                double minwidth2 = (currentGap < maxExtent) ? maxExtent - currentGap : 0.0;
                                double minwidth3 = (gapAbove < newHeight) ? newHeight - gapAbove : 0.0;
                                double spareSpace = 0.0;
                                // Each layer pair starts with an empty assigner.
                                assigner.reset(-1000.0, 1000.0, (byte)1);
                                if (!isFirstGroup && !isLastGroup) {
                                        // Compact mode: every out-edge whose end x values differ
                                        // becomes one segment, and tracks are assigned so that
                                        // overlapping spans do not share a y.
                                        if (compactMode) {
                                                for (ListCell cell3 = path.firstNode(); cell3 != null; cell3 = cell3.getNext()) {
                                                    for (Edge iedge = ((Node)cell3.getValue()).getFirstOutEdge(); iedge != null; iedge = iedge.getNextOut()) {
                                                            Point srcPt = graph.getSourceCoord(iedge);
                                                            Point trgPt = graph.getTargetCoord(iedge);
                                                            if (srcPt.x != trgPt.x) {
                                                                    assigner.addSegment(iedge, new Point(srcPt.x, -2000.0), new Point(trgPt.x, 2000.0));
                                                            }
                                                    }
                                                }
                                                assigner.assignTracks();
                                                int tracks = assigner.getTrackCount();
                                                double max;
                                                // Example: spacing 20, 3 tracks, no ports and no
                                                // shortfall give max 20 and add 2 * 20 + 20 + 20 =
                                                // 80 to relativeHeight. Without tracks, one spacing
                                                // is added only if either clearance is positive.
                                                if (tracks > 0) {
                                                    max = Math.max(minwidth2, portAbove ? Math.max(minSpace, spacing) : spacing);
                                                    relativeHeight += (tracks - 1) * spacing + max + Math.max(minwidth3, portBelow ? Math.max(minSpace, spacing) : spacing);
                                                } else {
                                                    max = 0.0;
                                                    double offset = 0.0;
                                                    if (gapAbove > 0.0 || currentGap > 0.0) {
                                                        relativeHeight += spacing;
                                                    }
                                                }
                                                double offset;
                                                // If the needed height falls short of leftSpace, the
                                                // tracks move down by half the shortfall and
                                                // totalGap grows by all of it. Example: 30 against
                                                // 50 shifts the tracks by 10 and adds 20.
                                                if (relativeHeight < leftSpace) {
                                                    offset = startHeight2 + totalGap + currentGap + max + (leftSpace - relativeHeight) * 0.5;
                                                    totalGap += leftSpace - relativeHeight;
                                                } else {
                                                    offset = startHeight2 + totalGap + currentGap + max;
                                                }
                                                Iterator segmentIter = assigner.keyIterator();
                                                while (segmentIter.hasNext()) {
                                                            Edge edge1 = (Edge)segmentIter.next();
                                                            Point source = graph.getSourceCoord(edge1);
                                                            Point target = graph.getTargetCoord(edge1);
                                                            // Each segment gets two bends at its track y, one
                                                            // above the source x and one above the target x.
                                                            double sourceBend = offset + assigner.getTrack(edge1) * spacing;
                                                            DoublyLinkedList bendList = getBendList(edge1);
                                                            bendList.add(new Point(source.x, sourceBend));
                                                            bendList.add(new Point(target.x, sourceBend));
                                                }
                                        } else {
                                                // Non-compact mode adds no bends here and only
                                                // reserves height. Edges within 2 units of vertical
                                                // count as aligned.
                                                boolean allAligned = true;
                                                if (success) {
                                                        for (ListCell cell3 = path.firstNode(); cell3 != null && allAligned; cell3 = cell3.getNext()) {
                                                                for (Edge iedge = ((Node)cell3.getValue()).getFirstOutEdge(); iedge != null; iedge = iedge.getNextOut()) {
                                                                        Point source = graph.getSourceCoord(iedge);
                                                                        Point target = graph.getTargetCoord(iedge);
                                                                        if (Math.abs(source.x - target.x) > 2.0) {
                                                                                allAligned = false;
                                                                                break;
                                                                        }
                                                                }
                                                        }
                                                        if (!allAligned) {
                                                                // A sloped edge between the layers widens the gap to
                                                                // maxSpace.
                                                                leftSpace = maxSpace;
                                                        }
                                                } else {
                                                       leftSpace = Math.max(minSpace, maxSpace);
                                                }
                                                // Only the gap size is set here; the bends for these
                                                // edges are not added in this branch.
                                                relativeHeight += leftSpace;
                                        }
                                } else if (isFirstGroup && isLastGroup) {
                                        // both following layers are group layers: route them together
                                        edgeInfos.removeCell(cell.getNext().getNext());
                                        // The two group layers are merged into this gap. Their
                                        // EdgeInfo entries leave edgeInfos, so later passes no
                                        // longer treat them as layers, and their nodes are placed
                                        // on tracks between this layer and metaEdge.
                                        edgeInfos.removeCell(cell.getNext());
                                        for (ListCell cell3 = nextInfo.edge.firstNode(); cell3 != null; cell3 = cell3.getNext()) {
                                                Node node1 = (Node)cell3.getValue();
                                                // Type-2 nodes count as having no group id. A node
                                                // without an id whose successor also lacks one gets
                                                // one segment on its in-edge, from that edge's
                                                // source x to the successor's out-edge target x.
                                                // Such nodes need both an in-edge and an out-edge.
                                                Object srcGroupId = node1.getNodeType() == 2 ? null : this.groupRouter.getGroupId(node1);
                                                if (srcGroupId == null) {
                                                        Node group = node1.getFirstOutEdge().getTarget();
                                                        if ((group.getNodeType() == 2 ? null : this.groupRouter.getGroupId(group)) == null) {
                                                            Point pt1 = graph.getSourceCoord(node1.getFirstInEdge());
                                                            Point pt2 = graph.getTargetCoord(group.getFirstOutEdge());
                                                            if (pt1.x != pt2.x) {
                                                                Point l5 = new Point(pt1.x, -2000.0);
                                                                Point l6 = new Point(pt2.x, 2000.0);
                                                                assigner.addSegment(node1.getFirstInEdge(), l5, l6);
                                                            }
                                                        }
                                                } else {
                                                        // A grouped node's in-edges are registered under its
                                                        // group id, whose channel track later sets the
                                                        // node's y. Out-edges to ungrouped nodes share a
                                                        // fresh key per node when useDummyPoints is set. An
                                                        // edge to a different group gets a plain segment
                                                        // between the two node x values.
                                                        double xCoord1 = graph.getNodeX(node1);
                                                        Point l3 = new Point(xCoord1, -2000.0);
                                                        for (Edge iedge = node1.getFirstInEdge(); iedge != null; iedge = iedge.getNextIn()) {
                                                            Point pt1 = graph.getSourceCoord(iedge);
                                                            if (pt1.x != l3.x) {
                                                                assigner.addChannelSegment(iedge, srcGroupId, new Point(pt1.x, -2000.0), l3);
                                                            }
                                                        }
                                                        Object dummyGroup = null;
                                                        if (useDummyPoints) {
                                                            dummyGroup = new Object();
                                                        }
                                                        for (Edge iedge = node1.getFirstOutEdge(); iedge != null; iedge = iedge.getNextOut()) {
                                                                Node node2 = iedge.getTarget();
                                                                Point l4 = new Point(xCoord1, -2000.0);
                                                                Object trgGroupId = node2.getNodeType() == 2 ? null : this.groupRouter.getGroupId(node2);
                                                                if (trgGroupId == null) {
                                                                    Point l5 = graph.getTargetCoord(node2.getFirstOutEdge());
                                                                    if (l5.x != l4.x) {
                                                                        Point l6 = new Point(l5.x, 2000.0);
                                                                        if (useDummyPoints) {
                                                                            assigner.addChannelSegment(iedge, dummyGroup, l4, l6);
                                                                        } else {
                                                                            assigner.addSegment(iedge, l4, l6);
                                                                        }
                                                                    }
                                                                } else if (!trgGroupId.equals(srcGroupId)) {
                                                                    Point l5 = new Point(graph.getNodeX(node2), 2000.0);
                                                                    if (l4.x != l5.x) {
                                                                        assigner.addSegment(iedge, l4, l5);
                                                                    }
                                                                }
                                                        }
                                                }
                                        }
                                        // Right-group nodes of the following layer register their
                                        // out-edges under their group id. In-edges from ungrouped
                                        // sources become segments on the source's first in-edge,
                                        // sharing a fresh key per node when useDummyPoints is set.
                                        for (ListCell cell4 = afterNext.edge.firstNode(); cell4 != null; cell4 = cell4.getNext()) {
                                                Node node2 = (Node)cell4.getValue();
                                                Object trgGroupId = node2.getNodeType() == 2 ? null : this.groupRouter.getGroupId(node2);
                                                if (trgGroupId != null) {
                                                        double xCoord2 = graph.getNodeX(node2);
                                                        Point l3 = new Point(xCoord2, 2000.0);
                                                        for (Edge iedge = node2.getFirstOutEdge(); iedge != null; iedge = iedge.getNextOut()) {
                                                            Point pt2 = graph.getTargetCoord(iedge);
                                                            if (l3.x != pt2.x) {
                                                                assigner.addChannelSegment(iedge, trgGroupId, l3, new Point(pt2.x, 2000.0));
                                                            }
                                                        }
                                                        Point l4 = new Point(xCoord2, 2000.0);
                                                        Object dummyGroup = null;
                                                        if (useDummyPoints) {
                                                            dummyGroup = new Object();
                                                        }
                                                        for (Edge iedge = node2.getFirstInEdge(); iedge != null; iedge = iedge.getNextIn()) {
                                                            Node node = iedge.getSource();
                                                            if ((node.getNodeType() == 2 ? null : this.groupRouter.getGroupId(node)) == null) {
                                                                    Edge iedge2 = node.getFirstInEdge();
                                                                    Point pt1 = graph.getSourceCoord(iedge2);
                                                                    if (pt1.x != l4.x) {
                                                                        Point l6 = new Point(pt1.x, -2000.0);
                                                                        if (useDummyPoints) {
                                                                            assigner.addChannelSegment(iedge2, dummyGroup, l6, l4);
                                                                        } else {
                                                                            assigner.addSegment(iedge2, l6, l4);
                                                                        }
                                                                    }
                                                            }
                                                        }
                                                }
                                        }
                                        // Unlike compact mode, the margins here ignore port tags.
                                        // Example: spacing 20 and 2 tracks add 20 + 20 + 20 = 60
                                        // to relativeHeight.
                                        assigner.assignTracks();
                                        int totalTracks = assigner.getTrackCount();
                                        double max;
                                        if (totalTracks > 0) {
                                            max = Math.max(minwidth2, spacing);
                                            relativeHeight += (totalTracks - 1) * spacing + max + Math.max(minwidth3, spacing);
                                        } else {
                                            max = 0.0;
                                            double netOffset = 0.0;
                                            if (gapAbove > 0.0 || currentGap > 0.0) {
                                                relativeHeight += spacing;
                                            }
                                        }
                                        // Same centring rule as compact mode: a shortfall against
                                        // leftSpace moves the tracks by half of it and adds all of
                                        // it to totalGap.
                                        double netOffset;
                                        if (relativeHeight < leftSpace) {
                                            netOffset = startHeight2 + totalGap + currentGap + max + (leftSpace - relativeHeight) * 0.5;
                                            totalGap += leftSpace - relativeHeight;
                                        } else {
                                            netOffset = startHeight2 + totalGap + currentGap + max;
                                        }
                                        // Left group layer: every node first moves to netOffset.
                                        // Grouped nodes with a channel then move to that channel's
                                        // track y.
                                        for (ListCell cell4 = nextInfo.edge.firstNode(); cell4 != null; cell4 = cell4.getNext()) {
                                                Node node2 = (Node)cell4.getValue();
                                                double coord1 = graph.getNodeX(node2);
                                                graph.setNodeCoords(node2, coord1, netOffset);
                                                Object trgGroupId = node2.getNodeType() == 2 ? null : this.groupRouter.getGroupId(node2);
                                                if (trgGroupId == null) {
                                                        Node node3 = node2.getFirstOutEdge().getTarget();
                                                        if ((node3.getNodeType() == 2 ? null : this.groupRouter.getGroupId(node3)) == null) {
                                                                Edge iedge = node2.getFirstInEdge();
                                                                Point pt1 = graph.getSourceCoord(iedge);
                                                                Point pt2 = graph.getTargetCoord(node3.getFirstOutEdge());
                                                                // A pass-through pair takes the x values of its
                                                                // outer edges. When these differ, the jog runs on
                                                                // the in-edge's track, and the middle edge links the
                                                                // two jog points.
                                                                graph.setNodeCoords(node2, pt1.x, netOffset);
                                                                graph.setNodeCoords(node3, pt2.x, netOffset);
                                                                if (pt1.x != pt2.x) {
                                                                        double yCoord1 = netOffset + assigner.getTrack(iedge) * spacing;
                                                                        graph.setTargetCoord(iedge, new Point(pt1.x, yCoord1));
                                                                        graph.setSourceCoord(node3.getFirstOutEdge(), new Point(pt2.x, yCoord1));
                                                                }
                                                                graph.setSourceCoord(node2.getFirstOutEdge(), graph.getTargetCoord(iedge));
                                                                graph.setTargetCoord(node2.getFirstOutEdge(), graph.getSourceCoord(node3.getFirstOutEdge()));
                                                        }
                                                } else {
                                                        // Without a channel segment the node stays at
                                                        // netOffset. With one, an in-edge ends on its own
                                                        // track, or on the channel y when it is already
                                                        // vertical.
                                                        if (assigner.hasSegment(trgGroupId)) {
                                                                double bend = netOffset + assigner.getTrackOfChannel(trgGroupId) * spacing;
                                                                graph.setNodeCoords(node2, coord1, bend);
                                                                for (Edge iedge = node2.getFirstInEdge(); iedge != null; iedge = iedge.getNextIn()) {
                                                                    Point pt1 = graph.getSourceCoord(iedge);
                                                                    if (pt1.x != coord1) {
                                                                        double bend2 = netOffset + assigner.getTrack(iedge) * spacing;
                                                                        graph.setTargetCoord(iedge, new Point(pt1.x, bend2));
                                                                    } else {
                                                                        graph.setTargetCoord(iedge, new Point(pt1.x, bend));
                                                                    }
                                                                }
                                                        }
                                                        for (Edge iedge = node2.getFirstOutEdge(); iedge != null; iedge = iedge.getNextOut()) {
                                                                Node node = iedge.getTarget();
                                                                Object srcGroupId = node.getNodeType() == 2 ? null : this.groupRouter.getGroupId(node);
                                                                // An ungrouped target is placed under coord1 and
                                                                // jogs on the edge's track when its outgoing x
                                                                // differs. An edge to another group gets two bends
                                                                // at its track y.
                                                                if (srcGroupId == null) {
                                                                    Point pt1 = graph.getTargetCoord(node.getFirstOutEdge());
                                                                    graph.setNodeCoords(node, coord1, netOffset);
                                                                    if (pt1.x != coord1) {
                                                                        double edgeOffset = netOffset + assigner.getTrack(iedge) * spacing;
                                                                        graph.setTargetCoord(iedge, new Point(coord1, edgeOffset));
                                                                        graph.setSourceCoord(node.getFirstOutEdge(), new Point(pt1.x, edgeOffset));
                                                                    }
                                                                } else {
                                                                    double pt1 = graph.getNodeX(node);
                                                                    graph.setNodeCoords(node, pt1, netOffset);
                                                                    if (!srcGroupId.equals(trgGroupId) && coord1 != pt1) {
                                                                        double yCoord1 = netOffset + assigner.getTrack(iedge) * spacing;
                                                                        DoublyLinkedList bendList1 = getBendList(iedge);
                                                                        bendList1.add(new Point(coord1, yCoord1));
                                                                        bendList1.add(new Point(pt1, yCoord1));
                                                                    }
                                                                }
                                                        }
                                                }
                                        }
                                        // Right group layer: grouped nodes take their channel's
                                        // track y, or netOffset without one. Their out-edges start
                                        // on their own track or, when vertical, on the channel y.
                                        for (ListCell cell4 = afterNext.edge.firstNode(); cell4 != null; cell4 = cell4.getNext()) {
                                                Node node2 = (Node)cell4.getValue();
                                                Object trgGroupId = node2.getNodeType() == 2 ? null : this.groupRouter.getGroupId(node2);
                                                if (trgGroupId != null) {
                                                        double coord1 = graph.getNodeX(node2);
                                                        if (assigner.hasSegment(trgGroupId)) {
                                                                double bend = netOffset + assigner.getTrackOfChannel(trgGroupId) * spacing;
                                                                graph.setNodeCoords(node2, coord1, bend);
                                                                for (Edge iedge = node2.getFirstOutEdge(); iedge != null; iedge = iedge.getNextOut()) {
                                                                        Point pt1 = graph.getTargetCoord(iedge);
                                                                        if (pt1.x != coord1) {
                                                                                double bend2 = netOffset + assigner.getTrack(iedge) * spacing;
                                                                                graph.setSourceCoord(iedge, new Point(pt1.x, bend2));
                                                                        } else {
                                                                                graph.setSourceCoord(iedge, new Point(pt1.x, bend));
                                                                        }
                                                                }
                                                        } else {
                                                            graph.setNodeCoords(node2, coord1, netOffset);
                                                        }
                                                        new Point(coord1, 2000.0);
                                                        // An ungrouped predecessor's in-edge ends at its
                                                        // track y above the source x, and the group edge
                                                        // starts at the same y under this node.
                                                        for (Edge iedge = node2.getFirstInEdge(); iedge != null; iedge = iedge.getNextIn()) {
                                                                Node node = iedge.getSource();
                                                                if ((node.getNodeType() == 2 ? null : this.groupRouter.getGroupId(node)) == null) {
                                                                        Edge iedge2 = node.getFirstInEdge();
                                                                        Point pt2 = graph.getSourceCoord(iedge2);
                                                                        if (pt2.x != coord1) {
                                                                                double yCoord1 = netOffset + assigner.getTrack(iedge2) * spacing;
                                                                                graph.setTargetCoord(iedge2, new Point(pt2.x, yCoord1));
                                                                                graph.setSourceCoord(iedge, new Point(coord1, yCoord1));
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                } else if (isFirstGroup) {
                                        // Only a left group layer follows. It is merged like the
                                        // pair case, and each ungrouped node there is treated as a
                                        // single pass-through node with its segment on the
                                        // in-edge.
                                        edgeInfos.removeCell(cell.getNext());
                                        for (ListCell cell4 = nextInfo.edge.firstNode(); cell4 != null; cell4 = cell4.getNext()) {
                                                Node node1 = (Node)cell4.getValue();
                                                Object srcGroupId = node1.getNodeType() == 2 ? null : this.groupRouter.getGroupId(node1);
                                                if (srcGroupId == null) {
                                                        Point pt1 = graph.getSourceCoord(node1.getFirstInEdge());
                                                        Point pt2 = graph.getTargetCoord(node1.getFirstOutEdge());
                                                        if (pt1.x != pt2.x) {
                                                            Point l5 = new Point(pt1.x, -2000.0);
                                                            Point l6 = new Point(pt2.x, 2000.0);
                                                            assigner.addSegment(node1.getFirstInEdge(), l5, l6);
                                                        }
                                                } else {
                                                        double xCoord1 = graph.getNodeX(node1);
                                                        Point l3 = new Point(xCoord1, -2000.0);
                                                        for (Edge iedge = node1.getFirstInEdge(); iedge != null; iedge = iedge.getNextIn()) {
                                                            Point pt1 = graph.getSourceCoord(iedge);
                                                            if (pt1.x != l3.x) {
                                                                assigner.addChannelSegment(iedge, srcGroupId, new Point(pt1.x, -2000.0), l3);
                                                            }
                                                        }
                                                        Object dummyGroup = null;
                                                        if (useDummyPoints) {
                                                            dummyGroup = new Object();
                                                        }
                                                        for (Edge iedge = node1.getFirstOutEdge(); iedge != null; iedge = iedge.getNextOut()) {
                                                            iedge.getTarget();
                                                            Point l4 = new Point(xCoord1, -2000.0);
                                                            // Every out-edge of a grouped node is registered,
                                                            // whatever its target, because the next layer is an
                                                            // ordinary one.
                                                            Point l5 = graph.getTargetCoord(iedge);
                                                            if (l5.x != l4.x) {
                                                                Point l6 = new Point(l5.x, 2000.0);
                                                                if (useDummyPoints) {
                                                                    assigner.addChannelSegment(iedge, dummyGroup, l4, l6);
                                                                } else {
                                                                    assigner.addSegment(iedge, l4, l6);
                                                                }
                                                            }
                                                        }
                                                }
                                        }
                                        assigner.assignTracks();
                                        int totalTracks = assigner.getTrackCount();
                                        double max;
                                        if (totalTracks > 0) {
                                            max = Math.max(minwidth2, spacing);
                                            relativeHeight += (totalTracks - 1) * spacing + max + Math.max(minwidth3, spacing);
                                        } else {
                                            max = 0.0;
                                            double netOffset = 0.0;
                                            if (gapAbove > 0.0 || currentGap > 0.0) {
                                                relativeHeight += spacing;
                                            }
                                        }
                                        double netOffset;
                                        if (relativeHeight < leftSpace) {
                                            netOffset = startHeight2 + totalGap + currentGap + max + (leftSpace - relativeHeight) * 0.5;
                                            totalGap += leftSpace - relativeHeight;
                                        } else {
                                            netOffset = startHeight2 + totalGap + currentGap + max;
                                        }
                                        // Ungrouped nodes move under their in-edge source at
                                        // netOffset and jog when their out-edge target x differs.
                                        // Grouped nodes use the channel rules of the pair case,
                                        // and their out-edges get two bends at their track y.
                                        for (ListCell cell4 = nextInfo.edge.firstNode(); cell4 != null; cell4 = cell4.getNext()) {
                                                Node node2 = (Node)cell4.getValue();
                                                Object srcGroupId = node2.getNodeType() == 2 ? null : this.groupRouter.getGroupId(node2);
                                                if (srcGroupId == null) {
                                                        Edge iedge = node2.getFirstInEdge();
                                                        Point pt1 = graph.getSourceCoord(iedge);
                                                        Point pt2 = graph.getTargetCoord(node2.getFirstOutEdge());
                                                        graph.setNodeCoords(node2, pt1.x, netOffset);
                                                        if (pt1.x != pt2.x) {
                                                                double yCoord1 = netOffset + assigner.getTrack(iedge) * spacing;
                                                                graph.setTargetCoord(iedge, new Point(pt1.x, yCoord1));
                                                                graph.setSourceCoord(node2.getFirstOutEdge(), new Point(pt2.x, yCoord1));
                                                        }
                                                } else {
                                                        double coord1 = graph.getNodeX(node2);
                                                        if (assigner.hasSegment(srcGroupId)) {
                                                                double bend = netOffset + assigner.getTrackOfChannel(srcGroupId) * spacing;
                                                                graph.setNodeCoords(node2, coord1, bend);
                                                                for (Edge iedge = node2.getFirstInEdge(); iedge != null; iedge = iedge.getNextIn()) {
                                                                        Point pt1 = graph.getSourceCoord(iedge);
                                                                        if (pt1.x != coord1) {
                                                                                double bend2 = netOffset + assigner.getTrack(iedge) * spacing;
                                                                                graph.setTargetCoord(iedge, new Point(pt1.x, bend2));
                                                                        } else {
                                                                                graph.setTargetCoord(iedge, new Point(pt1.x, bend));
                                                                        }
                                                                }
                                                        } else {
                                                                graph.setNodeCoords(node2, coord1, netOffset);
                                                        }
                                                        for (Edge iedge = node2.getFirstOutEdge(); iedge != null; iedge = iedge.getNextOut()) {
                                                                iedge.getTarget();
                                                                Point pt1 = graph.getTargetCoord(iedge);
                                                                if (pt1.x != coord1) {
                                                                        double yCoord1 = netOffset + assigner.getTrack(iedge) * spacing;
                                                                        DoublyLinkedList bendList1 = getBendList(iedge);
                                                                        bendList1.add(new Point(coord1, yCoord1));
                                                                        bendList1.add(new Point(pt1.x, yCoord1));
                                                                }
                                                        }
                                                }
                                        }
                                } else {
                                        // Only a right group layer follows. This mirrors the left
                                        // case: ungrouped nodes keep their segment on the
                                        // out-edge, and grouped nodes register out-edges under the
                                        // group id and in-edges under a shared key.
                                        edgeInfos.removeCell(cell.getNext());
                                        for (ListCell cell4 = nextInfo.edge.firstNode(); cell4 != null; cell4 = cell4.getNext()) {
                                                Node node1 = (Node)cell4.getValue();
                                                Object trgGroupId = node1.getNodeType() == 2 ? null : this.groupRouter.getGroupId(node1);
                                                if (trgGroupId == null) {
                                                        Point pt1 = graph.getSourceCoord(node1.getFirstInEdge());
                                                        Point pt2 = graph.getTargetCoord(node1.getFirstOutEdge());
                                                        if (pt1.x != pt2.x) {
                                                            Point l5 = new Point(pt1.x, -2000.0);
                                                            Point l6 = new Point(pt2.x, 2000.0);
                                                            assigner.addSegment(node1.getFirstOutEdge(), l5, l6);
                                                        }
                                                } else {
                                                        double xCoord1 = graph.getNodeX(node1);
                                                        Point l3 = new Point(xCoord1, 2000.0);
                                                        for (Edge iedge = node1.getFirstOutEdge(); iedge != null; iedge = iedge.getNextOut()) {
                                                            Point pt2 = graph.getTargetCoord(iedge);
                                                            if (l3.x != pt2.x) {
                                                                assigner.addChannelSegment(iedge, trgGroupId, l3, new Point(pt2.x, 2000.0));
                                                            }
                                                        }
                                                        Object dummyGroup = null;
                                                        if (useDummyPoints) {
                                                            dummyGroup = new Object();
                                                        }
                                                        for (Edge iedge = node1.getFirstInEdge(); iedge != null; iedge = iedge.getNextIn()) {
                                                            iedge.getSource();
                                                            Point l4 = new Point(xCoord1, 2000.0);
                                                            Point l5 = graph.getSourceCoord(iedge);
                                                            if (l5.x != l4.x) {
                                                                Point l6 = new Point(l5.x, -2000.0);
                                                                if (useDummyPoints) {
                                                                    assigner.addChannelSegment(iedge, dummyGroup, l6, l4);
                                                                } else {
                                                                    assigner.addSegment(iedge, l6, l4);
                                                                }
                                                            }
                                                        }
                                                }
                                        }
                                        assigner.assignTracks();
                                        int totalTracks = assigner.getTrackCount();
                                        double max;
                                        if (totalTracks > 0) {
                                            max = Math.max(minwidth2, spacing);
                                            relativeHeight += (totalTracks - 1) * spacing + max + Math.max(minwidth3, spacing);
                                        } else {
                                            max = 0.0;
                                            double netOffset = 0.0;
                                            if (gapAbove > 0.0 || currentGap > 0.0) {
                                                relativeHeight += spacing;
                                            }
                                        }
                                        double netOffset;
                                        if (relativeHeight < leftSpace) {
                                            netOffset = startHeight2 + totalGap + currentGap + max + (leftSpace - relativeHeight) * 0.5;
                                            totalGap += leftSpace - relativeHeight;
                                        } else {
                                            netOffset = startHeight2 + totalGap + currentGap + max;
                                        }
                                        // Mirror of the left-layer placement: in-edges of grouped
                                        // nodes get two bends at their track y, and out-edges
                                        // start on the track or the channel y.
                                        for (ListCell cell4 = nextInfo.edge.firstNode(); cell4 != null; cell4 = cell4.getNext()) {
                                                Node node2 = (Node)cell4.getValue();
                                                Object trgGroupId = node2.getNodeType() == 2 ? null : this.groupRouter.getGroupId(node2);
                                                if (trgGroupId == null) {
                                                        Edge iedge = node2.getFirstOutEdge();
                                                        Point pt2 = graph.getTargetCoord(iedge);
                                                        Point pt1 = graph.getSourceCoord(node2.getFirstInEdge());
                                                        graph.setNodeCoords(node2, pt1.x, netOffset);
                                                        if (pt1.x != pt2.x) {
                                                                double yCoord1 = netOffset + assigner.getTrack(iedge) * spacing;
                                                                graph.setTargetCoord(node2.getFirstInEdge(), new Point(pt1.x, yCoord1));
                                                                graph.setSourceCoord(iedge, new Point(pt2.x, yCoord1));
                                                        }
                                                } else {
                                                        double coord1 = graph.getNodeX(node2);
                                                        if (assigner.hasSegment(trgGroupId)) {
                                                                double bend = netOffset + assigner.getTrackOfChannel(trgGroupId) * spacing;
                                                                graph.setNodeCoords(node2, coord1, bend);
                                                                for (Edge iedge = node2.getFirstOutEdge(); iedge != null; iedge = iedge.getNextOut()) {
                                                                        Point pt1 = graph.getTargetCoord(iedge);
                                                                        if (pt1.x != coord1) {
                                                                                double bend2 = netOffset + assigner.getTrack(iedge) * spacing;
                                                                                graph.setSourceCoord(iedge, new Point(pt1.x, bend2));
                                                                        } else {
                                                                                graph.setSourceCoord(iedge, new Point(pt1.x, bend));
                                                                        }
                                                                }
                                                        } else {
                                                                graph.setNodeCoords(node2, coord1, netOffset);
                                                        }
                                                        for (Edge iedge = node2.getFirstInEdge(); iedge != null; iedge = iedge.getNextIn()) {
                                                                iedge.getSource();
                                                                Point pt1 = graph.getSourceCoord(iedge);
                                                                if (pt1.x != coord1) {
                                                                        double yCoord1 = netOffset + assigner.getTrack(iedge) * spacing;
                                                                        DoublyLinkedList bendList1 = getBendList(iedge);
                                                                        bendList1.add(new Point(pt1.x, yCoord1));
                                                                        bendList1.add(new Point(coord1, yCoord1));
                                                                }
                                                        }
                                                }
                                        }
                                }
                                // Example: relativeHeight 60, with the next layer's unshifted top
                                // at 140 and this layer's largest unshifted bottom at 100, adds
                                // 100 to totalGap.
                                totalGap += relativeHeight + (startHeight2 - startHeight);
                        } else {
                                // Example: minSpace 20 and currentGap 5 extend the last layer's
                                // endCoord by 15.
                                double missing = (currentGap < minSpace) ? minSpace - currentGap : 0.0;
                                edge.endCoord += missing;
                        }
                        cell = cell.getNext();
                        groupIndex++;
                }
                // The label router routes and applies its edges after every layer has its final y.
                labelRouter.routeEdges();
                labelRouter.applyRoutes();

                // route the side port edges around their nodes
                for (ListCell infoCell = edgeInfos.firstNode(); infoCell != null; infoCell = infoCell.getNext()) {
                    // Routes the side-port edges around their nodes and adds bends just outside
                    // the layer bounds.
                    EdgeInfo info = (EdgeInfo)infoCell.getValue();
                    EdgePath path = info.edge;
                    // The horizontal runs of side-port edges and the extra bends use these two
                    // lines just outside the layer's extent.
                    double bottom = info.endCoord + info.gap;
                    double top = info.startCoord - info.width;
                    for (ListCell cell2 = path.firstNode(); cell2 != null; cell2 = cell2.getNext()) {
                        Node node = (Node)cell2.getValue();
                        if (dummyOwner.get(node) == null) {
                            NodeChannels cells = (NodeChannels)edgeSides.get(node);
                            if (cells != null) {
                                // The channel bases move to the node's final box, since totalGap
                                // shifted the node after its channels were built.
                                cells.updateCells(graph.getNodeLayout(node));
                                if (!compactMode) {
                                    // Middle-cell in-edges whose target y exceeds top by more than
                                    // 12 get a bend at (target.x, top), appended as the last bend.
                                    // Middle-cell out-edges get the mirrored bend at bottom,
                                    // prepended.
                                    for (ListCell edgeCell = cells.getMiddleCell(0).edges.firstNode(); edgeCell != null; edgeCell = edgeCell.getNext()) {
                                        Edge iedge = (Edge)edgeCell.getValue();
                                        Point target = graph.getTargetCoord(iedge);
                                        if (top + 12.0 < target.y) {
                                            getBendList(iedge).addLast(new Point(target.x, top));
                                        }
                                    }
                                    for (ListCell edgeCell = cells.getMiddleCell(2).edges.firstNode(); edgeCell != null; edgeCell = edgeCell.getNext()) {
                                        Edge iedge = (Edge)edgeCell.getValue();
                                        Point source = graph.getSourceCoord(iedge);
                                        if (bottom - 12.0 > source.y) {
                                            getBendList(iedge).addFirst(new Point(source.x, bottom));
                                        }
                                    }
                                }
                                // Channels filled with out-edges in computeRoutes are given
                                // bottom, and those filled with in-edges are given top.
                                routeBottom(node, cells.getFirstCell(0), bottom);
                                routeBottom(node, cells.getLastCell(0), bottom);
                                routeLeft(node, cells.getFirstCell(2), top);
                                routeLeft(node, cells.getLastCell(2), top);
                                routeTop(node, cells.getLastCell(1), bottom);
                                routeRight(node, cells.getFirstCell(1), top);
                                routeTop(node, cells.getFirstCell(3), bottom);
                                routeRight(node, cells.getLastCell(3), top);
                            } else if (!compactMode) {
                                for (Edge iedge = node.getFirstInEdge(); iedge != null; iedge = iedge.getNextIn()) {
                                    Point target = graph.getTargetCoord(iedge);
                                    if (top + 12.0 < target.y) {
                                        getBendList(iedge).addLast(new Point(target.x, top));
                                    }
                                }
                                for (Edge iedge = node.getFirstOutEdge(); iedge != null; iedge = iedge.getNextOut()) {
                                    Point source = graph.getSourceCoord(iedge);
                                    if (bottom - 12.0 > source.y) {
                                        getBendList(iedge).addFirst(new Point(source.x, bottom));
                                    }
                                }
                            }
                        }
                    }
                }

                // The channel router computes and applies its routes after the side-port edges are
                // reattached.
                channelRouter.computeCoords();
                channelRouter.applyLayout(edgeInfos);

                // HashMap order visits edges in no fixed order, but each edge's bends are appended
                // in list order.
                for (Map.Entry entry : (Set<Map.Entry>)pathByNode.entrySet()) {
                    Edge key = (Edge)entry.getKey();
                    DoublyLinkedList value = (DoublyLinkedList)entry.getValue();
                    app.labellayout.EdgePath edgeLayout = graph.getEdgeLayout(key);
                    for (ListCell pointCell = value.firstNode(); pointCell != null; pointCell = pointCell.getNext()) {
                        Point point = (Point)pointCell.getValue();
                        edgeLayout.addPoint(point.x, point.y);
                    }
                }

                // Dropping pathByNode makes getBendList unusable until the next assignCoordinates.
                pathByNode = null;
                graph.disposeMap(edgeSides);
                graph.disposeMap(this.labelCoords);
                graph.disposeMap(reverseCoords);
        }

    /**
     * Moves each out-edge's source from its side dummy back to node and prepends two bends. The
     * path runs from the port along the port's y to the dummy's x, then along that x to mainPos.
     */
    private void routeTop(Node node, Channel channel, double mainPos) {
        for (ListCell cell = channel.edges.firstNode(); cell != null; cell = cell.getNext()) {
            Edge edge = (Edge)cell.getValue();
            DoublyLinkedList bends = getBendList(edge);
            Node other = edge.getSource();
            double targetX = graph.getSourceCoord(edge).x;
            // The edge is reattached before removeNode, so it is no longer incident to the dummy
            // when that node is removed.
            graph.setEdgeEnds(edge, node, edge.getTarget());
            double nextPos;
            if (isSourceFixed(edge)) {
                // A fixed port gets its saved point back; a free end takes the channel's next
                // slot.
                graph.setSourcePoint(edge, (Point)labelCoords.get(edge));
                nextPos = graph.getSourceCoord(edge).y;
            } else {
                Point mid2 = channel.getPointAt(channel.nextPosition(), 0.0);
                graph.setSourceCoord(edge, mid2);
                nextPos = mid2.y;
            }
            // Because both bends are added at the front, the final order is (dummy x, port y),
            // then (dummy x, mainPos), then any earlier bends.
            bends.addFirst(new Point(targetX, mainPos));
            bends.addFirst(new Point(targetX, nextPos));
            graph.removeNode(other);
        }
    }

    /**
     * Mirror of routeTop for in-edges: the target leaves the dummy, and the two bends are appended
     * so the path ends at mainPos, then the port y, then the port.
     */
    private void routeRight(Node node, Channel channel, double mainPos) {
        for (ListCell cell = channel.edges.firstNode(); cell != null; cell = cell.getNext()) {
            Edge edge = (Edge)cell.getValue();
            DoublyLinkedList bends = getBendList(edge);
            Node other = edge.getTarget();
            double next2 = graph.getTargetCoord(edge).x;
            graph.setEdgeEnds(edge, edge.getSource(), node);
            double nextPos;
            if (isTargetFixed(edge)) {
                graph.setTargetPoint(edge, (Point)reverseCoords.get(edge));
                nextPos = graph.getTargetCoord(edge).y;
            } else {
                Point mid2 = channel.getPointAt(channel.nextPosition(), 0.0);
                graph.setTargetCoord(edge, mid2);
                nextPos = mid2.y;
            }
            bends.addLast(new Point(next2, mainPos));
            bends.addLast(new Point(next2, nextPos));
            graph.removeNode(other);
        }
    }

    /**
     * Like routeTop, but with three bends: from the port straight out to the next outward level,
     * across to the dummy's x, then to mainPos.
     */
    private void routeBottom(Node node, Channel channel, double mainPos) {
        for (ListCell cell = channel.edges.firstNode(); cell != null; cell = cell.getNext()) {
            Edge edge = (Edge)cell.getValue();
            DoublyLinkedList bends = getBendList(edge);
            // Each call moves the channel's reach outward, so successive edges use nested levels.
            // Example: end 0, limit 20 and spacing 20 give levels 20, 40 and 60. spanAt turns the
            // level into a y coordinate.
            double nextPos = channel.spanAt(0.0, channel.advancePosition());
            Node other = edge.getSource();
            double targetX = graph.getSourceCoord(edge).x;
            graph.setEdgeEnds(edge, node, edge.getTarget());
            double nextPos2;
            if (isSourceFixed(edge)) {
                graph.setSourcePoint(edge, (Point)labelCoords.get(edge));
                nextPos2 = graph.getSourceCoord(edge).x;
            } else {
                Point mid2 = channel.getPointAt(channel.nextPosition(), 0.0);
                graph.setSourceCoord(edge, mid2);
                nextPos2 = mid2.x;
            }
            // Prepended in reverse, so the path reads port, (port x, level), (dummy x, level),
            // (dummy x, mainPos).
            bends.addFirst(new Point(targetX, mainPos));
            bends.addFirst(new Point(targetX, nextPos));
            bends.addFirst(new Point(nextPos2, nextPos));
            graph.removeNode(other);
        }
    }

    /**
     * Mirror of routeBottom for in-edges. The bends are appended, from mainPos to the outward
     * level and on to the port x.
     */
    private void routeLeft(Node node, Channel channel, double mainPos) {
        for (ListCell cell = channel.edges.firstNode(); cell != null; cell = cell.getNext()) {
            Edge edge = (Edge)cell.getValue();
            DoublyLinkedList bends = getBendList(edge);
            double nextPos = channel.spanAt(0.0, channel.advancePosition());
            Node other = edge.getTarget();
            double next2 = graph.getTargetCoord(edge).x;
            graph.setEdgeEnds(edge, edge.getSource(), node);
            double nextPos2;
            if (isTargetFixed(edge)) {
                graph.setTargetPoint(edge, (Point)reverseCoords.get(edge));
                nextPos2 = graph.getTargetCoord(edge).x;
            } else {
                Point mid2 = channel.getPointAt(channel.nextPosition(), 0.0);
                graph.setTargetCoord(edge, mid2);
                nextPos2 = mid2.x;
            }
            bends.addLast(new Point(next2, mainPos));
            bends.addLast(new Point(next2, nextPos));
            bends.addLast(new Point(nextPos2, nextPos));
            graph.removeNode(other);
        }
    }

    /**
     * Creates the list on first use. pathByNode must have been set by assignCoordinates.
     */
    private DoublyLinkedList getBendList(Edge edge) {
        DoublyLinkedList bends = (DoublyLinkedList)pathByNode.get(edge);
        if (bends == null) {
            bends = new DoublyLinkedList();
            pathByNode.put(edge, bends);
        }
        return bends;
    }

    /**
     * Free ends take consecutive slots via nextPosition, while fixed ends keep their points and
     * use no slot.
     */
    private void placeEdgesOnChannel(Channel channel, Node node) {
        boolean reset = false;
        for (ListCell cell = channel.edges.firstNode(); cell != null; cell = cell.getNext()) {
            Edge edge = (Edge)cell.getValue();
            // An edge with no bends is cleared before its end moves and reset afterwards; the flag
            // limits resetBends to such edges.
            if (!graph.hasBends(edge)) {
                graph.clearBends(edge);
                reset = true;
            }
            if (edge.getSource() == node) {
                if (!isSourceFixed(edge)) {
                    graph.setSourceCoord(edge, channel.getPointAt(channel.nextPosition(), 0.0));
                }
            } else if (!isTargetFixed(edge)) {
                graph.setTargetCoord(edge, channel.getPointAt(channel.nextPosition(), 0.0));
            }
            if (reset) {
                reset = false;
                graph.resetBends(edge);
            }
        }
    }

    /**
     * Spreads the free edges of a middle channel evenly between its fixed edges: each run of free
     * edges gets a step that divides the distance between its bounding fixed ports.
     */
    private void adjustSegment(Channel channel, Node node) {
        if (channel.edges.size() < 1) {
            return;
        }
        int num[] = new int[1];
        double bounds[] = new double[2];
        double startPos = channel.start;
        double endPos = channel.computeOffsetOfEnd();
        ListCell startCell = null;
        // The first run ends at the first fixed edge or, without one, at the last slot. Example
        // without fixed edges: start 10, step 20 and 4 edges give endPos 70, num 4 and delta 3, so
        // the step stays 20.
        ListCell endCell = findNextBend(channel.edges.firstNode(), node, num);
        int delta = (num[0] - ((endCell != null) ? 0 : 1));
        bounds[0] = startPos;
        bounds[1] = endPos;
        assignBounds(startCell, endCell, channel, node, bounds);
        // Example: fixed third edge at distance 50 gives num 2 and delta 2. The step is then (50 -
        // 10) / 2 = 20, so the free edges land at 10 and 30.
        if (delta > 0) {
            channel.step = ((bounds[1] - bounds[0]) / delta);
        }
        channel.setStartValue(bounds[0]);
        boolean reset = false;
        for (ListCell next = channel.edges.firstNode(); next != null; next = next.getNext()) {
            Edge edge = (Edge)next.getValue();
            if (!graph.hasBends(edge)) {
                graph.clearBends(edge);
                reset = true;
            }
            if (edge.getSource() == node) {
                if (isSourceFixed(edge)) {
                    ListCell cell = next;
                    endCell = findNextBend(next.getNext(), node, num);
                    // delta counts the gaps from this fixed edge to the next fixed one or the
                    // channel end. Example: fixed at 50, with two free edges before another fixed
                    // at 110, gives delta 3 and step 20, so free edges land at 70 and 90.
                    delta = num[0] + ((cell != null) ? 1 : 0) + ((endCell != null) ? 1 : 0) - 1;
                    bounds[0] = startPos;
                    bounds[1] = endPos;
                    assignBounds(cell, endCell, channel, node, bounds);
                    if (delta > 0) {
                        channel.step = ((bounds[1] - bounds[0]) / delta);
                        channel.setStartValue(bounds[0] + channel.step);
                    }
                } else {
                    graph.setSourceCoord(edge, channel.getPointAt(channel.nextPosition(), 0.0));
                }
            } else if (isTargetFixed(edge)) {
                ListCell cell = next;
                endCell = findNextBend(next.getNext(), node, num);
                delta = num[0] + ((cell != null) ? 1 : 0) + ((endCell != null) ? 1 : 0) - 1;
                bounds[0] = startPos;
                bounds[1] = endPos;
                assignBounds(cell, endCell, channel, node, bounds);
                if (delta > 0) {
                    channel.step = ((bounds[1] - bounds[0]) / delta);
                    channel.setStartValue(bounds[0] + channel.step);
                }
            } else {
                graph.setTargetCoord(edge, channel.getPointAt(channel.nextPosition(), 0.0));
            }
            if (reset) {
                reset = false;
                graph.resetBends(edge);
            }
        }
    }

    /**
     * A null cell leaves that bound unchanged. Otherwise the bound is the distance along the
     * channel of the edge's end at node0.
     */
    private void assignBounds(ListCell prevCell, ListCell nextCell, Channel channel, Node node0, double[] bounds) {
        if (nextCell != null) {
            Edge edge1 = (Edge)nextCell.getValue();
            Point mid1 = (node0 == edge1.getSource()) ? graph.getSourceCoord(edge1)
                : graph.getTargetCoord(edge1);
            bounds[1] = channel.distanceTo(mid1.x, mid1.y);
        }
        if (prevCell != null) {
            Edge edge1 = (Edge)prevCell.getValue();
            Point mid1 = (node0 == edge1.getSource()) ? graph.getSourceCoord(edge1)
                : graph.getTargetCoord(edge1);
            bounds[0] = channel.distanceTo(mid1.x, mid1.y);
        }
    }

    // finds the next cell holding an edge with a fixed port; num[0] receives the number of cells skipped
    private ListCell findNextBend(ListCell cell0, Node node0, int num[]) {
        // If cell0 is itself fixed, num is 0. If no fixed cell follows, num counts every cell from
        // cell0 to the end. Example: free, free, fixed returns the third cell with num 2.
        if (cell0 == null) {
            num[0] = 0;
            return null;
        }
        Edge edge1 = (Edge)cell0.getValue();
        boolean isFixed = (edge1.getSource() == node0) ? isSourceFixed(edge1) : isTargetFixed(edge1);
        if (isFixed) {
            num[0] = 0;
            return cell0;
        }
        int n = 0;
        while (!isFixed) {
            cell0 = cell0.getNext();
            n++;
            if (cell0 == null) {
                num[0] = n;
                return null;
            }
            Edge edge2 = (Edge)cell0.getValue();
            isFixed = (edge2.getSource() == node0) ? isSourceFixed(edge2) : isTargetFixed(edge2);
            if (isFixed) {
                num[0] = n;
                return cell0;
            }
        }
        return null;
    }

    /**
     * Edges collected by the channel router, read live from it.
     */
    public EdgeList getRouterEdges() {
        return channelRouter.getEdges();
    }

    /**
     * With exactly one out-edge the source label of that edge is used, otherwise the target label
     * of the first in-edge.
     */
    private LayerPosition getPortSide(Node node) {
        if (isSingleEdge(node)) {
            return getSourcePortLabel(node.getFirstOutEdge());
        }
        return getTargetPortLabel(node.getFirstInEdge());
    }

    /**
     * Returns null for an edge without an entry in the working map; isSourceFixed and the
     * comparators treat null as free.
     */
    LayerPosition getSourcePortLabel(Edge edge) {
        if (sourceCoords == null) {
            return defaultPortTag;
        }
        return (LayerPosition)sourceCoords.get(edge);
    }

    LayerPosition getTargetPortLabel(Edge edge) {
        if (targetCoords == null) {
            return defaultTag;
        }
        return (LayerPosition)targetCoords.get(edge);
    }

    /**
     * A null edge and a missing label both count as not fixed.
     */
    private boolean isSourceFixed(Edge edge0) {
        if (edge0 == null) {
            return false;
        }
        LayerPosition sideDir = getSourcePortLabel(edge0);
        return (sideDir != null && sideDir.isFixed());
    }

    private boolean isTargetFixed(Edge edge0) {
        if (edge0 == null) {
            return false;
        }
        LayerPosition sideDir = getTargetPortLabel(edge0);
        return (sideDir != null && sideDir.isFixed());
    }

    /**
     * True when the node has exactly one out-edge; hasSingleBend tests one in-edge.
     */
    private boolean isSingleEdge(Node node) {
        return node.getOutDegree() == 1;
    }

    private boolean hasSingleBend(Node node) {
        return node.getInDegree() == 1;
    }

    /**
     * Counts the nodes of a path that have exactly one in-edge.
     */
    private int countSingleBends(EdgePath path) {
        int count = 0;
        for (ListCell cell = path.firstNode(); cell != null; cell = cell.getNext()) {
            if (hasSingleBend((Node)cell.getValue())) {
                count++;
            }
        }
        return count;
    }

    // maps a port side bit to the side index 0..3, clockwise starting at the top
    static int sideOf(byte sideBits, int defaultVal) {
            // Example: sideOf(4, 2) returns 1. A combined value such as 3 has no case, so the
            // default is returned.
            switch (sideBits) {
              case 1:
                  return 0;
              case 2:
                  return 2;
              case 4:
                  return 1;
              case 8:
                  return 3;
              default:
                  return defaultVal;
            }
        }

    public double getMinSpace() {
        return minSpace;
    }

    /**
     * Also passed on to the channel router and the label router, so it must be called before
     * dispose.
     */
    public void setMinSpace(double value) {
        this.minSpace = value;
        channelRouter.setMinSpace(value);
        labelRouter.setEdgeLength(value);
    }

    public void setMaxSpace(double vale) {
        this.maxSpace = vale;
    }

    public boolean isUseDummyPoints() {
        return useDummyPoints;
    }

    /**
     * When set, assignCoordinates gives each grouped node's edges to ungrouped neighbours a shared
     * fresh key in the assigner instead of separate segments.
     */
    public void setUseDummyPoints(boolean useDummyPoints) {
        this.useDummyPoints = useDummyPoints;
    }

    /**
     * Orders in-edges so that those with fixed target ports come first. Two fixed edges use
     * fixedOrder and two free edges use freeOrder. sortInEdges uses it, and the reordering step in
     * computeRoutes needs this fixed-first order.
     */
    class PortTopComparator implements Comparator {
        Comparator freeOrder;
        Comparator fixedOrder;

        PortTopComparator(Comparator freeOrder, Comparator fixedOrder) {
            this.freeOrder = freeOrder;
            this.fixedOrder = fixedOrder;
        }

        public int compare(Object o, Object o1) {
            LayerPosition side1 = OrthogonalEdgeRouter.this.getTargetPortLabel((Edge)o);
            LayerPosition side2 = OrthogonalEdgeRouter.this.getTargetPortLabel((Edge)o1);
            if (side1 != null && side1.isFixed()) {
                if (side2 != null && side2.isFixed()) {
                    return fixedOrder.compare(o, o1);
                }
                return -1;
            }
            if (side2 != null && side2.isFixed()) {
                return 1;
            }
            return freeOrder.compare(o, o1);
        }
    }

    /**
     * Out-edge counterpart of PortTopComparator, based on source port labels.
     */
    class PortBottomComparator implements Comparator {
        Comparator freeOrder;
        Comparator fixedOrder;

        PortBottomComparator(Comparator freeOrder, Comparator fixedOrder) {
            this.freeOrder = freeOrder;
            this.fixedOrder = fixedOrder;
        }

        public int compare(Object o, Object o1) {
            LayerPosition side1 = OrthogonalEdgeRouter.this.getSourcePortLabel((Edge)o);
            LayerPosition side2 = OrthogonalEdgeRouter.this.getSourcePortLabel((Edge)o1);
            if (side1 != null && side1.isFixed()) {
                if (side2 != null && side2.isFixed()) {
                    return fixedOrder.compare(o, o1);
                }
                return -1;
            }
            if (side2 != null && side2.isFixed()) {
                return 1;
            }
            return freeOrder.compare(o, o1);
        }
    }

    /**
     * Per-layer record: edge holds the layer's nodes. assignCoordinates sets startCoord and
     * endCoord to the layer's vertical extent including clearances, and reads width and gap as
     * extra space above and below. extra tracks the tallest real node.
     */
    static final class EdgeInfo {
        public EdgePath edge;
        public double startCoord;
        public double endCoord;
        public double width;
        public double gap;
        public double extra;

        public EdgeInfo(EdgePath edge) {
            this.edge = edge;
        }
    }

    /**
     * A run of edge slots along one side of a node box. Positions along the side, measured from
     * the base corner, use start, step and position. Outward distances from the side use offset,
     * end, limit and spacing. index selects the side, and flag marks a channel measured from the
     * other corner in the opposite direction.
     */
    public static class Channel {
        int index;
        boolean flag;
        double baseY;
        double baseX;
        /**
         * position is the last slot returned by nextPosition. end is the current outward reach,
         * which setEnd resets to offset.
         */
        public double position;
        public double end;
        double start = 0;
        double limit = 20;
        double offset = 0;
        double step = 20;
        double spacing = 20;
        public EdgeList edges = new EdgeList();

        /**
         * The base is the box corner from which slots are measured, and updateCells moves it when
         * the node moves.
         */
        Channel(double startX, double startY, int side, boolean isCorner) {
                index = side;
                flag = isCorner;
                baseX = startX;
                baseY = startY;
        }

        public void setStart(double value) {
            position = value;
        }

        public void setLimit(double value) {
                limit = value;
        }

        public void setStep(double value) {
                step = value;
        }

        public void setUniformSpacing(double value) {
                setSpacing(value, value);
        }

        /**
         * The first argument becomes the outward limit and the second the spacing between outward
         * levels.
         */
        public void setSpacing(double value, double value2) {
                spacing = value2;
                setLimit(value);
        }

        /**
         * After setStartValue(s), the first call returns s and each later call returns one step
         * more.
         */
        public double nextPosition() {
            position += step;
            return position;
        }

        /**
         * The reach jumps to at least limit, then grows by spacing. Example: end 0, limit 30 and
         * spacing 10 give 30, then 40.
         */
        public double advancePosition() {
            if (end < limit) {
                end = Math.max(end + spacing, limit);
            } else {
                end += spacing;
            }
            return end;
        }

        public void setPosition(double value) {
            end = value;
        }

        public void setRange(double origin, double value) {
            setStartValue(origin);
            setEnd(value);
        }

        /**
         * Also records offset, the base used by resetRange and by the extent formulas.
         */
        public void setEnd(double value) {
            offset = value;
            end = offset;
        }

        /**
         * position sits one step before start, so the next nextPosition returns start.
         */
        public void setStartValue(double value) {
            start = value;
            position = start - step;
        }

        /**
         * Puts end back to offset and position back to one step before start, which undoes
         * handed-out slots and levels.
         */
        public void resetRange() {
            setEnd(offset);
            setStartValue(start);
        }

        /**
         * Example: offset 0, spacing 20, limit 10 and 3 edges give max(60, 10 + 40) = 60. Without
         * edges the result is offset.
         */
        public double computeExtent() {
            if (edges.size() < 1) {
                return offset;
            }
            return Math.max(offset + spacing * edges.size(), limit + spacing * (edges.size() - 1));
        }

        /**
         * Same formula as computeExtent, but with a given edge count instead of the list size.
         */
        public double computeExtentFor(int cellIndex) {
            if (cellIndex == 0) {
                return offset;
            }
            return Math.max(offset + spacing * cellIndex, limit + spacing * (cellIndex - 1));
        }

        /**
         * Gives the same result as computeExtent.
         */
        public double computeMaxExtent() {
            if (edges.size() == 0) {
                return offset;
            }
            return Math.max(offset + spacing * edges.size(), limit + spacing * (edges.size() - 1));
        }

        // start of the last edge slot
        public double computeOffsetOfEnd() {
            // Example: start 10, step 20 and 4 edges give 70. Without edges the result is start.
            if (edges.size() < 1) {
                return start;
            }
            return start + step * (edges.size() - 1);
        }

        /**
         * One step past the last slot, where the next channel in a chain starts. Without edges it
         * returns start, so an empty channel takes no room.
         */
        public double computeEndValue() {
            if (edges.size() < 1) {
                return start;
            }
            return start + step * edges.size();
        }

        /**
         * subX runs along the side and subY away from the box. Non-corner channels of sides 0 to 3
         * run along +x, +y, -x and -y; corner ones run the opposite way from the other corner. An
         * index outside 0..3 throws.
         */
        public Point getPointAt(double subX, double subY) {
          if (flag) {
            switch (index) {
              case 0:  return new Point(baseX - subX, baseY - subY);
              case 1:  return new Point(baseX + subY, baseY - subX);
              case 2:  return new Point(baseX + subX, baseY + subY);
              case 3:  return new Point(baseX - subY, baseY + subX);
              default: throw new RuntimeException("Cannot be!");
            }
          }
          switch (index) {
            case 0:  return new Point(baseX + subX, baseY - subY);
            case 1:  return new Point(baseX + subY, baseY + subX);
            case 2:  return new Point(baseX - subX, baseY + subY);
            case 3:  return new Point(baseX - subY, baseY - subX);
            default: throw new RuntimeException("Cannot be!");
          }
        }

        /**
         * Inverse of getPointAt along the side. Example: a non-corner side-0 channel with baseX
         * 100 returns 30 for x 130.
         */
        public double distanceTo(double subX, double subY) {
          if (flag) {
            switch (index) {
              case 0:  return baseX - subX;
              case 1:  return baseY - subY;
              case 2:  return subX - baseX;
              case 3:  return subY - baseY;
              default: throw new RuntimeException("Cannot be!");
            }
          }
          switch (index) {
            case 0:  return subX - baseX;
            case 1:  return subY - baseY;
            case 2:  return baseX - subX;
            case 3:  return baseY - subY;
            default: throw new RuntimeException("Cannot be!");
          }
        }

        /**
         * Outward distance of a point from the side. It ignores flag because both kinds of channel
         * share the outward direction.
         */
        public double distanceFromSide(double subX, double subY) {
            switch (index) {
              case 0:  return baseY - subY;
              case 1:  return subX - baseX;
              case 2:  return subY - baseY;
              case 3:  return baseX - subX;
              default: throw new RuntimeException("Cannot be!");
            }
        }

        /**
         * Returns the y of getPointAt(subX, subY) without building a Point.
         */
        public double spanAt(double subX, double subY) {
          if (flag) {
            switch (index) {
              case 0:  return baseY - subY;
              case 1:  return baseY - subX;
              case 2:  return baseY + subY;
              case 3:  return baseY + subX;
              default: throw new RuntimeException("Cannot be!");
            }
          }
          switch (index) {
            case 0:  return baseY - subY;
            case 1:  return baseY + subX;
            case 2:  return baseY + subY;
            case 3:  return baseY - subX;
            default: throw new RuntimeException("Cannot be!");
          }
        }

        /**
         * Returns the x of getPointAt(subX, subY) without building a Point.
         */
        public double pointOnSide(double subX, double subY) {
          if (flag) {
            switch (index) {
              case 0:  return baseX - subX;
              case 1:  return baseX + subY;
              case 2:  return baseX + subX;
              case 3:  return baseX - subY;
              default: throw new RuntimeException("Cannot be!");
            }
          }
          switch (index) {
            case 0:  return baseX + subX;
            case 1:  return baseX + subY;
            case 2:  return baseX - subX;
            case 3:  return baseX - subY;
            default: throw new RuntimeException("Cannot be!");
          }
        }
    }

    // three channels per node side: first, middle and last
    public static class NodeChannels {
        /**
         * Slots 3 × side + 0, 1 and 2 hold a side's first, middle and last channel, and the last
         * is a corner channel. For a box at x, y with size w, h, sides 0 to 3 are based at (x, y),
         * (x + w, y), (x + w, y + h) and (x, y + h). Their corner channels sit at the next corner
         * clockwise.
         */
        public Channel channels[] = new Channel[12];
        public DoublyLinkedList edgeList = new DoublyLinkedList();
        private double spacingValue;
        private double offsetValue;

        /**
         * Passes x, y, width and height in that order, so width becomes the even sides' length and
         * height the odd sides'.
         */
        public NodeChannels(NodeLayout layout) {
            this(layout.getX(), layout.getY(), layout.getWidth(), layout.getHeight());
        }

        public NodeChannels(double origin, double limit, double offset, double spacingX) {
                channels[0]  = new Channel(origin, limit, 0, false);
                channels[1]  = new Channel(origin, limit, 0, false);
                channels[2]  = new Channel(origin + offset, limit, 0, true);
                channels[3]  = new Channel(origin + offset, limit, 1, false);
                channels[4]  = new Channel(origin + offset, limit, 1, false);
                channels[5]  = new Channel(origin + offset, limit + spacingX, 1, true);
                channels[6]  = new Channel(origin + offset, limit + spacingX, 2, false);
                channels[7]  = new Channel(origin + offset, limit + spacingX, 2, false);
                channels[8]  = new Channel(origin, limit + spacingX, 2, true);
                channels[9]  = new Channel(origin, limit + spacingX, 3, false);
                channels[10] = new Channel(origin, limit + spacingX, 3, false);
                channels[11] = new Channel(origin, limit, 3, true);
                offsetValue = offset;
                spacingValue = spacingX;
        }

        public void resetCells() {
            for (int i = 11; i >= 0; i--) {
                channels[i].resetRange();
            }
        }

        /**
         * Sets the same bases as the constructor from the node's current box. Ranges, slots and
         * edge lists are left as they are.
         */
        public void updateCells(NodeLayout rect) {
                double origin1 = rect.getX();
                double limit1 = rect.getY();
                double origin2 = origin1 + rect.getWidth();
                double limit2 = limit1 + rect.getHeight();
                channels[0].baseX  = origin1;
                channels[0].baseY  = limit1;
                channels[1].baseX  = origin1;
                channels[1].baseY  = limit1;
                channels[2].baseX  = origin2;
                channels[2].baseY  = limit1;
                channels[3].baseX  = origin2;
                channels[3].baseY  = limit1;
                channels[4].baseX  = origin2;
                channels[4].baseY  = limit1;
                channels[5].baseX  = origin2;
                channels[5].baseY  = limit2;
                channels[6].baseX  = origin2;
                channels[6].baseY  = limit2;
                channels[7].baseX  = origin2;
                channels[7].baseY  = limit2;
                channels[8].baseX  = origin1;
                channels[8].baseY  = limit2;
                channels[9].baseX  = origin1;
                channels[9].baseY  = limit2;
                channels[10].baseX = origin1;
                channels[10].baseY = limit2;
                channels[11].baseX = origin1;
                channels[11].baseY = limit1;
            }

        /**
         * The index wraps with (index + 4) & 3, so -1 maps to side 3. For example, getFirstCell(1)
         * is channels[3] and getLastCell(1) is channels[5].
         */
        public Channel getFirstCell(int index) {
            return channels[((index + 4) & 3) * 3];
        }

        public Channel getLastCell(int index) {
            return channels[2 + ((index + 4) & 3) * 3];
        }

        public Channel getMiddleCell(int index) {
            return channels[1 + (((index + 4) & 3) * 3)];
        }

        /**
         * Odd sides return the node height and even sides the node width.
         */
        public double getSpacing(int index) {
            return (((index + 4) & 3) & 1) == 1 ? spacingValue : offsetValue;
        }

        /**
         * Largest current outward reach of the three channels on one side.
         */
        public double maxOfCellValues(int index) {
             int base = (((index + 4) & 3) * 3);
             return Math.max(channels[base++].end, Math.max(channels[base++].end, channels[base++].end));
        }

        public double maxExtentOfCells(int index) {
            int base = (((index + 4) & 3) * 3);
            return Math.max(channels[base++].computeExtent(),
            Math.max(channels[base++].computeExtent(), channels[base++].computeExtent()));
        }

        public double maxEndOfCells(int index) {
            int base = (((index + 4) & 3) * 3);
            return Math.max(channels[base++].computeMaxExtent(),
            Math.max(channels[base++].computeMaxExtent(), channels[base++].computeMaxExtent()));
        }

        /**
         * All three channels on the side get one common reach past the furthest one. Example: ends
         * 10, 30 and 20 with spacings 20, 10 and 0 give 30 + 20 = 50 for all three.
         */
        public double alignCells(int index) {
            int base = (((index + 4) & 3) * 3);
            double deltax = Math.max(channels[base].spacing, Math.max(channels[base + 1].spacing, channels[base + 2].spacing));
            double pos = Math.max(channels[base].end + deltax,
                Math.max(channels[base + 1].end + deltax, channels[base + 2].end + deltax));
            channels[base++].setPosition(pos);
            channels[base++].setPosition(pos);
            channels[base++].setPosition(pos);
            return pos;
        }

        /**
         * Total number of edges in the first, middle and last channel of one side.
         */
        public int countEdgesInCells(int index) {
            int base = ((index + 4) & 3) * 3;
            return channels[base++].edges.size() + channels[base++].edges.size() +
                channels[base++].edges.size();
        }
    }
}
