/*
 * Lays out a grouped graph one layer at a time. The contents of each group without
 * boundary-crossing edges form their own layer, which the core layouter lays out with everything
 * else hidden, and the group node is then sized to fit. Inner groups get lower layer numbers and
 * the top level comes last, so a group's size is fixed before the layer holding it is laid out.
 * Afterwards each inner layer is moved to its group's position, optionally snapped to the grid.
 */
package app.layout.grouping;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.labellayout.AbstractLayering;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import geom.Point;
import geom.Rectangle2;

public class GroupLayering extends AbstractLayering {
    private GroupHierarchy grouping;
    private NodePlacer labelPlacer = new AlignedNodeLayout();

    public GroupLayering(final LayoutListener delegatee) {
        super(delegatee);
    }

    public GroupLayering() {
    }

    public boolean canLayout(final LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    /**
     * Sets every node's layer index and returns the layer count. Groups are visited in reversed
     * pre-order, so each comes before its ancestors. A group without crossing edges takes its
     * unassigned descendants as a new layer, and the rest fill the root's last layer. For example,
     * top-level group G with children A and B plus top-level node C gives A and B layer 0, G and C
     * layer 1, and a count of 2.
     */
    protected int countGroups(LayoutGraph graph, AttributeAccessor layerMap) {
        EdgePath groups = grouping.getDescendants(grouping.getRoot());
        groups.reverse();

        for (Segment segment = graph.nodes(); segment.valid(); segment.next()) {
            Node node = segment.getHead();
            layerMap.setInt(node, -1);
        }

        int layer = 0;
        for (Segment segment = groups.cursor(); segment.valid(); segment.next()) {
            Node node = segment.getHead();
            if (grouping.isGroup(node)) {
                if (grouping.getInEdges(node).isEmpty() && grouping.getOutEdges(node).isEmpty()) {
                    if (assignLayer(graph, node, layerMap, layer) > 0) {
                        ++layer;
                    }
                }
            }
        }

        if (assignLayer(graph, null, layerMap, layer) > 0) {
            ++layer;
        }
        return layer;
    }

    /**
     * Recursion enters only newly assigned subgroups. A nested group already layered therefore
     * keeps its contents' index, while the subgroup node itself joins this layer. Returns how many
     * nodes were set.
     */
    int assignLayer(Graph graph, Node group, AttributeAccessor layerMap, int layer) {
        int assigned = 0;
        for (Segment segment = grouping.getChildren(group).cursor(); segment.valid(); segment.next()) {
            Node node = segment.getHead();
            if (layerMap.getInt(node) < 0) {
                layerMap.setInt(node, layer);
                ++assigned;
                if (grouping.isGroup(node)) {
                    assigned += assignLayer(graph, node, layerMap, layer);
                }
            }
        }
        return assigned;
    }

    public void doLayout(LayoutGraph graph) {
        if (graph.isEmpty()) {
            return;
        }

        final double gh = getGridSize();

        grouping = new GroupHierarchy(graph);
        AttributeAccessor layerMap = graph.createIndexAccessor();

        int maxLayers = countGroups(graph, layerMap);

        EdgePath[] layers = new EdgePath[maxLayers];
        EdgeList[] layerEdges = new EdgeList[maxLayers];

        Node[] newRoots = new Node[maxLayers];
        Rectangle2[] rectangles = new Rectangle2[maxLayers];

        for (int i = 0; i < maxLayers; ++i) {
            layers[i] = new EdgePath();
            layerEdges[i] = new EdgeList();
        }

        // Each edge is filed under its source's layer, and everything is hidden so that each pass
        // below sees a single layer.
        for (EdgeCursor nc = graph.edgeCursor(); nc.valid(); nc.next()) {
            Edge mitm = nc.currentNode();
            layerEdges[layerMap.getInt(mitm.getSource())].add(mitm);
            graph.hideEdge(mitm);
        }

        for (Segment sc = graph.nodes(); sc.valid(); sc.next()) {
            Node mitm = sc.getHead();
            layers[layerMap.getInt(mitm)].add(mitm);
            graph.hideNode(sc.getHead());
        }

        for (int i = 0; i < maxLayers; ++i) {
            for (Segment sc = layers[i].cursor(); sc.valid(); sc.next()) {
                graph.showNode(sc.getHead());
            }
            for (EdgeCursor nc = layerEdges[i].cursor(); nc.valid(); nc.next()) {
                graph.showEdge(nc.currentNode());
            }

            doLayoutCore(graph);

            // The first node here whose parent has a higher layer names the group owning this
            // layer. The root layer has no such parent and leaves newRoots[i] null.
            for (Segment sc = graph.nodes(); sc.valid(); sc.next()) {
                Node node = sc.getHead();
                Node parent = grouping.getParent(node);

                if ((parent != null) && (layerMap.getInt(parent) > i)) {
                    newRoots[i] = parent;
                    break;
                }
            }

            if (newRoots[i] != null) {
                // place all child nodes first, then scale and set size
                Rectangle rectangle = graph.getBoundingBox();

                Rectangle2D pb = labelPlacer.nodeBounds(
                        graph, newRoots[i], grouping.getChildren(newRoots[i]));

                // modify bounds so that node center is at grid position; without a grid, none
                double ddx = gh > 0 ? (Math.round(pb.getCenterX() / gh) * gh) - pb.getCenterX() : 0;
                double ddy = gh > 0 ? (Math.round(pb.getCenterY() / gh) * gh) - pb.getCenterY() : 0;

                // Widening one side by twice the offset moves the centre onto the grid. With grid
                // 10 and centre x 23, ddx is -3, so x drops by 6 and the width grows by 6, giving
                // centre 20.
                if (ddx < 0) {
                    pb.setFrame(pb.getX() + (2 * ddx), pb.getY(), pb.getWidth() - (2 * ddx), pb.getHeight());
                } else {
                    pb.setFrame(pb.getX(), pb.getY(), pb.getWidth() + (2 * ddx), pb.getHeight());
                }

                if (ddy < 0) {
                    pb.setFrame(pb.getX(), pb.getY() + (2 * ddy), pb.getWidth(), pb.getHeight() - (2 * ddy));
                } else {
                    pb.setFrame(pb.getX(), pb.getY(), pb.getWidth(), pb.getHeight() + (2 * ddy));
                }

                rectangles[i] = new Rectangle2(pb.getX(), pb.getY(), rectangle.width, rectangle.height);

                // The group node gets this size before its own, higher layer is laid out.
                graph.setSize(newRoots[i], pb.getWidth(), pb.getHeight());
            }

            for (EdgeCursor nc = layerEdges[i].cursor(); nc.valid(); nc.next()) {
                graph.hideEdge(nc.currentNode());
            }
            for (Segment sc = layers[i].cursor(); sc.valid(); sc.next()) {
                graph.hideNode(sc.getHead());
            }
        }

        for (int i = 0; i < maxLayers; ++i) {
            for (Segment sc = layers[i].cursor(); sc.valid(); sc.next()) {
                graph.showNode(sc.getHead());
            }
        }
        for (int i = 0; i < maxLayers; ++i) {
            for (EdgeCursor nc = layerEdges[i].cursor(); nc.valid(); nc.next()) {
                graph.showEdge(nc.currentNode());
            }
        }

        if (gh <= 0) {
            // The last layer is the root's and stays in place. Counting down handles outer groups'
            // layers before those of groups nested in them.
            for (int i = maxLayers - 2; i >= 0; --i) {
                Node newRoot = newRoots[i];
                Point pos = graph.getNodeLocation(newRoot);

                placeLayer(graph, layers[i], layerEdges[i], pos, rectangles[i]);
            }
        } else {
            for (int i = maxLayers - 2; i >= 0; --i) {
                Node newRoot = newRoots[i];

                // get logical position of new root
                double lx = Math.round((graph.getX(newRoot) - rectangles[i].getX()) / gh) * gh;
                // Snaps the group's offset from the stored origin to the grid. With origin x 5,
                // group x 27 and grid 10 the offset is 20, so the layer is placed at x 25.
                double ly = Math.round((graph.getY(newRoot) - rectangles[i].getY()) / gh) * gh;

                // get physical position of new root
                double px = rectangles[i].getX() + lx;
                double py = rectangles[i].getY() + ly;

                placeLayer(graph, layers[i], layerEdges[i], new Point(px, py), rectangles[i]);
            }
        }

        grouping.dispose();
        graph.disposeNodeIndex(layerMap);
    }
}
