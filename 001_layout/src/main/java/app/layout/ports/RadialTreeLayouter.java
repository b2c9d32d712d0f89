/*
 * Lays out a directed tree radially, with the chosen root placed at the origin. doLayoutCore
 * checks that the graph is a tree, picks a root by rootSelectionMode, reverses the edges on the
 * path to it and gives every node a NodeInfo, stored in nodeData by node index. layoutSubtree then
 * works bottom-up: children's convex-hull shapes are fitted into the parent's available angle,
 * growing their radius when they don't fit. Each child's hull and center are rotated into
 * parent-relative coordinates, and the hulls are merged into the parent's shape. positionChildren
 * then works top-down, turning those offsets into absolute centers, and the path edges are
 * reversed back at the end.
 */
package app.layout.ports;

import java.util.Arrays;
import java.util.Comparator;

import app.core.AttributeAccessor;
import app.core.Cursor;
import app.core.DataMap;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.GraphException;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.dominators.GraphUtils;
import geom.Geometry;
import geom.Point;
import app.layout.AbstractLayouter;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;
import app.util.Log;

public class RadialTreeLayouter extends AbstractLayouter {
    /**
     * childSpan and leafSpan are angles in degrees, chosen by getAvailableAngle, and both setters
     * clamp them to the range 1 to 359.
     */
    private double childSpan;
    private double leafSpan;
    private double nodeDistance;
    private boolean useAverageSize;
    private double compactness;
    private byte rootSelectionMode;
    private boolean sortByAngle;
    /**
     * Sized to the node count in doLayoutCore and indexed by node.index(), so getNodeData works
     * only after that allocation.
     */
    private NodeInfo[] nodeData;
    protected LayoutGraph graph;
    /**
     * Used by orderChildren only when sortByAngle is false; with neither set, children are placed
     * by placeAlternating.
     */
    private Comparator childComparator;

    public static final byte ROOT_MODE_DEFAULT = 0;
    public static final byte ROOT_MODE_FIRST = 1;
    public static final byte ROOT_MODE_LAST = 2;

    public RadialTreeLayouter() {

        childSpan = 340;
        leafSpan = 360;
        nodeDistance = 40;
        useAverageSize = false;
        compactness = 0.5d;
        rootSelectionMode = ROOT_MODE_DEFAULT;
        sortByAngle = false;
    }

    public Comparator getChildComparator() {
        return childComparator;
    }

    public void setChildComparator(Comparator comparator) {
        this.childComparator = comparator;
    }

    public boolean isSortByAngle() {
        return sortByAngle;
    }

    public void setSortByAngle(boolean sortByAngle) {
        this.sortByAngle = sortByAngle;
    }

    public void setRootSelectionMode(byte mode) {
        rootSelectionMode = mode;
    }

    public byte getRootSelectionMode() {
        return rootSelectionMode;
    }

    /**
     * Clamps to 1..359, so 400 becomes 359 and 0 becomes 1; the getter truncates the stored double
     * back to int.
     */
    public void setChildSpan(int span) {
        if (span < 1) {
            span = 1;
        } else if (span > 359) {
            span = 359;
        }
        childSpan = span;
    }

    public void setLeafSpan(int span) {
        if (span < 1) {
            span = 1;
        } else if (span > 359) {
            span = 359;
        }
        leafSpan = span;
    }

    public int getLeafSpan() {
        return (int) leafSpan;
    }

    public int getChildSpan() {
        return (int) childSpan;
    }

    public void setUseAverageSize(boolean value) {
        this.useAverageSize = value;
    }

    public boolean isUseAverageSize() {
        return useAverageSize;
    }

    /**
     * Values at or below 0 become 0.05 and values above 1 become 1. spreadChildren multiplies
     * child radii by (1 + compactness) on each round, so 0.5 grows them by half per round.
     */
    public void setCompactness(double value) {
        if (value <= 0.0d) {
            value = 0.05d;
        }
        if (value > 1.0d) {
            value = 1.0d;
        }
        this.compactness = value;
    }

    public double getCompactness() {
        return compactness;
    }

    public void setNodeDistance(int distance) {
        this.nodeDistance = distance;
    }

    public int getNodeDistance() {
        return (int) nodeDistance;
    }

    /**
     * Throws GraphException when the graph is not a directed tree; the graph and nodeData fields
     * keep the state of this run.
     */
    public void doLayoutCore(LayoutGraph graph) {
        if (!GraphUtils.isDirectedTree(graph)) {
            throw new GraphException("Graph is not a tree");
        }
        this.graph = graph;
        Node root = selectRoot();

        // The edges returned here are reversed back after positioning, below.
        EdgeList auxEdges = GraphUtils.pathTo(graph, root);

        GraphLayoutUtils.resetAllEdgeLayouts(graph);

        nodeData = new NodeInfo[graph.nodeCount()];
        Segment n = graph.nodes();
        while (n.hasNext()) {
            Node actual = n.getHead();
            if (actual != root) {
                // A non-root node starts at nodeDistance plus its parent's radius. For example,
                // with the default 40 and a 20x20 parent without average size, the parent radius
                // is 1.41*10 = 14.1, giving 54.1.
                setNodeData(actual, new NodeInfo(nodeDistance + getNodeRadius(actual.predecessors().getHead())));
            } else {
                setNodeData(actual, new NodeInfo(nodeDistance));
            }
            n.next();
        }
        // layoutSubtree must run first, since it fills each child's offset relative to its parent.
        // The root's center is set before positionChildren because children are placed from their
        // parent's center.
        layoutSubtree(root);
        graph.setCenter(root, 0, 0);
        positionChildren(root);

        // reverse the auxiliary edges back
        while (!auxEdges.isEmpty()) {
            graph.reverseEdge(auxEdges.pop());
        }
    }

    public boolean canLayoutCore(LayoutGraph graph) {
        return GraphUtils.isDirectedTree(graph);
    }

    protected NodeInfo getNodeData(Node node) {
        return nodeData[node.index()];
    }

    /**
     * ROOT_MODE_FIRST takes the graph's sink, ROOT_MODE_LAST its center node, and any other value
     * the root node found by GraphUtils.
     */
    protected Node selectRoot() {
        Node root = null;
        switch (rootSelectionMode) {
        case ROOT_MODE_FIRST:
            root = GraphUtils.findSink(graph);
            break;
        case ROOT_MODE_LAST:
            root = GraphUtils.findCenterNode(graph);
            break;
        default:
            root = GraphUtils.findRootNode(graph);
            break;
        }
        return root;
    }

    /**
     * Repeats computeBranchOffset until the children's total angular width fits the available
     * angle. Each failed round multiplies every child's radius by (1 + compactness), which pushes
     * the child farther out so it subtends a smaller angle. Each round recomputes the slopes, so
     * the leftover angle is added to the values from the final round.
     */
    protected void spreadChildren(Node node) {
        double span = getAvailableAngle(node);
        double offset;
        while (true) {
            offset = computeBranchOffset(node);
            if (offset > span) {
                Segment seg = node.successors();
                while (seg.hasNext()) {
                    Node child = seg.getHead();
                    getNodeData(child);
                    getNodeData(child).radius = getNodeData(child).radius * (1 + compactness);
                    seg.next();
                }
            } else {
                break;
            }
        }
        // Leftover angle is shared evenly on both sides of each child. With span 340, offset 240
        // and 5 children, each slope gains 10.
        double step = (span - offset) / (2 * node.outDegree());
        double pos = 0;

        Segment seg = node.successors();
        while (seg.hasNext()) {
            NodeInfo data = getNodeData(seg.getHead());
            data.leftSlope += step;
            data.rightSlope += step;
            pos += data.leftSlope + data.rightSlope;
            seg.next();
        }
        orderChildren(node);
    }

    protected void orderChildren(Node node) {
        if (sortByAngle) {
            sortChildrenByAngle(node);
        } else if (childComparator != null) {
            node.sortOutEdges(childComparator);
        } else {
            placeAlternating(node);
        }
    }

    /**
     * Returns the direction from l1 to l2 as an atan2 angle in radians, in the range -pi to pi.
     */
    static double angleBetween(Point l1, Point l2) {
        double xdiff = l2.x - l1.x;
        double ydiff = l2.y - l1.y;
        return Math.atan2(ydiff, xdiff);
    }

    /**
     * Angles below rootAngle get 2*pi added, so all of them lie in [rootAngle, rootAngle + 2*pi).
     * The comparator returns 1 when angle1 is smaller, so out edges sort by descending angle. With
     * rootAngle pi/2, a child at 0 counts as 2*pi and comes before a child at pi. The centers are
     * read as the graph holds them when this runs.
     */
    private void sortChildrenByAngle(Node node) {
        final LayoutGraph graph = (LayoutGraph) node.graph();

        final Point cp = graph.getCenter(node);
        final Point l2 = node.inDegree() > 0 ? graph.getCenter(node.parentEdge().getSource()) : null;
        // Without a parent the reference direction is pi.
        final double rootAngle = l2 == null ? Math.PI : angleBetween(cp, l2);

        node.sortOutEdges(new Comparator() {
            public int compare(Object o1, Object o2) {
                Edge h1 = (Edge) o1;
                Edge h2 = (Edge) o2;

                Point l1 = graph.getCenter(h1.getTarget());
                Point l3 = graph.getCenter(h2.getTarget());

                double angle1 = angleBetween(cp, l1);
                if (angle1 < rootAngle) {
                    angle1 += (2 * Math.PI);
                }
                double angle2 = angleBetween(cp, l3);
                if (angle2 < rootAngle) {
                    angle2 += (2 * Math.PI);
                }

                if (angle1 < angle2) {
                    return 1;
                } else if (angle1 > angle2) {
                    return -1;
                } else {
                    return 0;
                }
            }

        });
    }

    /**
     * Collects the out edges and sorts them by ascending spread. Each is passed to changeEdge in
     * that order, then to moveToFront at the even indices in ascending order, then at the odd
     * indices in descending order. With 5 edges the moveToFront calls go 0, 2, 4, then 3, 1; with
     * 4 edges, 0, 2, then 3, 1.
     */
    private void placeAlternating(Node node) {
        Edge[] cs = new Edge[node.outDegree()];
        int pos = 0;
        for (EdgeCursor nc = node.outEdges(); nc.valid(); nc.next()) {
            cs[pos] = nc.currentNode();
            pos++;
        }
        Arrays.sort(cs, new PositionComparator());
        for (int i = 0; i < cs.length; ++i) {
            graph.changeEdge(cs[i], cs[i].getSource(), cs[i].getTarget());
        }
        for (int i = 0; i < cs.length; i += 2) {
            graph.moveToFront(cs[i]);
        }
        int start = cs.length - 1;
        if (start % 2 == 0) {
            --start;
        }
        for (int i = start; i > 0; i -= 2) {
            graph.moveToFront(cs[i]);
        }
    }

    /**
     * Orders edges by the ascending spread of their target nodes, where spread is leftSlope +
     * rightSlope + modifier.
     */
    class PositionComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            Edge h1 = (Edge) o1;
            Edge h2 = (Edge) o2;
            Node n1 = h1.getTarget();
            Node n2 = h2.getTarget();
            double spread1 = getNodeData(n1).getSpread();
            double spread2 = getNodeData(n2).getSpread();
            double diff = spread1 - spread2;
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * degree() counts the parent edge too, so a node with one parent and one child, or a root with
     * two children, is limited to at most 180 degrees (180 with the default childSpan of 340).
     */
    protected double getAvailableAngle(Node node) {
        if (node.outDegree() == 0) {
            return leafSpan;
        } else {
            if (node.degree() == 2) {
                return Math.min(180, childSpan);
            }
            return childSpan;
        }
    }

    /**
     * For each child, its hull is in child-local coordinates, and the parent point sits at
     * (-radius, offsetY): level with the child center and radius to the left of the hull's left
     * edge. Two walks around the hull find the tangents from that point, and their angles in
     * degrees become leftSlope and rightSlope. The sum over all children is the total angular
     * width, e.g. two children of 30+30 each give 120.
     */
    protected double computeBranchOffset(Node node) {
        double offset = 0;
        Point l2;
        Point l3;
        Point l4;
        Point l5;
        Point l6;
        double slopeA;
        double slopeB;
        getNodeRadius(node);

        for (EdgeCursor nc = node.outEdges(); nc.valid(); nc.next()) {
            NodeInfo data = getNodeData(nc.currentNode().getTarget());
            double nodeX = -data.radius;
            double nodeY = data.offsetY;
            DoublyLinkedList shape = data.shape;
            // The starting values 0 and 1 force at least one step. The backward walk stops once
            // the hull edge slope is no longer below the slope from the parent point to the
            // current point.
            slopeA = 0;
            slopeB = 1;
            ListCell c1 = shape.firstNode();
            l2 = (Point) c1.value();
            while (slopeB > slopeA) {
                l3 = l2;
                c1 = shape.prevWrap(c1);
                l2 = (Point) c1.value();
                slopeA = (l2.getY() - l3.getY()) / (l2.getX() - l3.getX());
                slopeB = (l3.getY() - nodeY) / (l3.getX() - nodeX);
            }
            data.leftSlope = -Geometry.toDegrees(Math.atan(slopeB));
            // The starting values 0 and -1 force the forward walk to take at least one step; it
            // mirrors the backward walk with the comparison reversed.
            slopeA = 0;
            slopeB = -1;
            c1 = shape.firstNode();
            l5 = (Point) c1.value();
            l4 = (Point) c1.next().value();
            // skip leading points that share the same x coordinate
            while (l4.getX() == l5.getX()) {
                c1 = c1.next();
                l5 = (Point) c1.value();
                l4 = (Point) c1.next().value();
            }
            while (slopeB < slopeA) {
                l6 = l5;
                c1 = shape.nextWrap(c1);
                l5 = (Point) c1.value();
                slopeA = (l5.getY() - l6.getY()) / (l5.getX() - l6.getX());
                slopeB = (l6.getY() - nodeY) / (l6.getX() - nodeX);
            }
            data.rightSlope = Geometry.toDegrees(Math.atan(slopeB));

            offset += data.leftSlope + data.rightSlope;
        }

        return offset;
    }

    void setNodeData(Node node, NodeInfo data) {
        nodeData[node.index()] = data;
    }

    /**
     * A square of side 2r with its corner at the origin, so the center lies at (r, r); for r = 10
     * the square spans 0..20 and both offsets are 10.
     */
    void initLeafShape(Node node) {
        NodeInfo data = getNodeData(node);
        DoublyLinkedList shape = new DoublyLinkedList();
        double r = getNodeRadius(node);
        double d = 2 * r;
        shape.add(new Point(0, 0));
        shape.add(new Point(0, d));
        shape.add(new Point(d, d));
        shape.add(new Point(d, 0));
        data.shape = shape;

        data.offsetX = d / 2;
        data.offsetY = d / 2;
    }

    /**
     * Because degree() includes the parent edge, only an isolated node takes the leaf branch.
     * Otherwise a square of half-size r around the node is merged with the children's already
     * rotated shapes into a convex hull. The hull is shifted so its minimum corner is at the
     * origin, and offsetX/offsetY then give the node center inside it. For a hull spanning x from
     * -10 to 30, the offsetX is 10.
     */
    void computeNodeShape(Node node) {
        if (node.degree() == 0) {
            initLeafShape(node);
        } else {
            NodeInfo data = getNodeData(node);
            double radX = getNodeRadius(node);
            double radY = radX;

            DoublyLinkedList shape = new DoublyLinkedList();
            shape.add(new Point(-radX, -radY));
            shape.add(new Point(-radX, radY));
            shape.add(new Point(radX, -radY));
            shape.add(new Point(radX, radY));

            Segment n = node.successors();
            while (n.hasNext()) {
                shape.appendList(getNodeData(n.getHead()).shape);
                n.next();
            }

            DoublyLinkedList chull = Geometry.convexHull(shape);
            double minx = Double.MAX_VALUE;
            double miny = Double.MAX_VALUE;
            double maxx = -Double.MAX_VALUE;
            double maxy = -Double.MAX_VALUE;
            Cursor pc = chull.cursor();
            while (pc.valid()) {
                Point p = (Point) pc.current();
                if (p.getX() < minx) {
                    minx = p.getX();
                }
                if (p.getX() > maxx) {
                    maxx = p.getX();
                }
                if (p.getY() < miny) {
                    miny = p.getY();
                }
                if (p.getY() > maxy) {
                    maxy = p.getY();
                }
                pc.next();
            }
            double width = maxx - minx;
            double height = maxy - miny;
            // translate the hull so that its minimum corner lies at the origin
            DoublyLinkedList result = new DoublyLinkedList();
            pc = chull.cursor();
            while (pc.valid()) {
                Point p = (Point) pc.current();
                result.add(new Point(p.getX() - minx, p.getY() - miny));
                pc.next();
            }
            data.shape = result;

            data.offsetX = -minx;
            data.offsetY = -miny;

        }
    }

    /**
     * Post-order: children are finished before spreadChildren measures them, and the node's own
     * shape is built last from the rotated child shapes.
     */
    void layoutSubtree(Node node) {
        if (node.degree() == 0) {
            computeNodeShape(node);
        } else {
            Segment child = node.successors();
            while (child.hasNext()) {
                layoutSubtree(child.getHead());
                child.next();
            }
            spreadChildren(node);

            double pos = 0;
            Segment seg = node.successors();
            while (seg.hasNext()) {
                NodeInfo data = getNodeData(seg.getHead());
                // Angles run in degrees from 180 minus half the unused angle, less the spread
                // already used and this child's right slope. With 340 available the first child
                // starts at 170, so a rightSlope of 20 gives 150.
                double angle = 180 - (360 - getAvailableAngle(node)) / 2 - pos
                        - (data.rightSlope + data.modifier);
                pos += data.getSpread();
                angle = Geometry.toRadians(angle);
                double sinus = Math.sin(angle);
                double cosinus = Math.cos(angle);
                ListCell n = data.shape.firstNode();
                while (n != null) {
                    Point p = (Point) n.value();
                    // Shifting x by radius and y by -offsetY moves the parent point (-radius,
                    // offsetY) to the origin before the rotation. The shape thus ends up in
                    // parent-centered coordinates.
                    double x = p.getX() + data.radius;
                    double y = p.getY() - data.offsetY;
                    n.setValue(new Point(x * cosinus - sinus * y, x * sinus + y
                            * cosinus));
                    n = n.next();
                }

                // The child center (offsetX, offsetY) becomes (offsetX + radius, 0) after the same
                // shift, so rotating it gives the child's offset from its parent.
                double x = data.offsetX + data.radius;
                double y = 0;
                data.offsetX = x * cosinus;
                data.offsetY = x * sinus;
                seg.next();
            }
            computeNodeShape(node);
        }
    }

    /**
     * Pre-order: each node's center is set before its children are placed from it. The rotated
     * offsets are written back into NodeInfo, so a second call would rotate them again.
     */
    void positionChildren(Node node) {
        Point l = graph.getCenter(node);
        double outAngle = 0;
        if (node.inDegree() > 0) {
            Node parent = node.predecessors().getHead();
            Point fcl = graph.getCenter(parent);
            // The angle from this node to its parent's center, plus pi. A result of
            // exactly 0 leaves offsets unrotated.
            outAngle = Math.PI + Math.atan2(fcl.getY() - l.getY(), fcl.getX() - l.getX());
        }
        Segment child = node.successors();
        while (child.hasNext()) {
            Node n = child.getHead();
            NodeInfo data = getNodeData(n);
            if (outAngle != 0) {
                double x = data.offsetX;
                double y = data.offsetY;
                double sinus = Math.sin(outAngle);
                double cosinus = Math.cos(outAngle);

                double xx = x * cosinus - sinus * y;
                double yy = x * sinus + y * cosinus;
                data.offsetX = xx;
                data.offsetY = yy;
            }

            graph.setCenter(n, l.getX() + data.offsetX, l.getY() + data.offsetY);

            positionChildren(n);
            child.next();
        }
    }

    /**
     * With average size the radius is (w + h) / 4; otherwise 1.41 times half the larger side. A
     * 40x20 node gets 15 or 28.2.
     */
    double getNodeRadius(Node node) {
        if (useAverageSize) {
            return (graph.getWidth(node) + graph.getHeight(node)) / 4;
        } else {
            return 1.41 * (Math.max(graph.getWidth(node), graph.getHeight(node)) / 2);
        }
    }

    /**
     * shape is the node's subtree hull. The slopes are tangent angles in degrees, and radius is
     * the distance kept from the parent. offsetX/offsetY first hold the center inside the hull,
     * then the center relative to the parent.
     */
    public static class NodeInfo {
        DoublyLinkedList shape;
        public double leftSlope;
        public double rightSlope;

        public double modifier;
        public double radius;
        double offsetX, offsetY;

        NodeInfo(double radius) {
            this.leftSlope = 0;
            this.rightSlope = 0;
            this.modifier = 0.0d;
            this.radius = radius;
            this.shape = new DoublyLinkedList();
        }

        /**
         * Used both to order children and to advance the running angle in layoutSubtree.
         */
        public double getSpread() {
            return leftSlope + rightSlope + modifier;
        }
    }

    /**
     * Logs the node count, then each node with its inAngle and each out edge with its target and
     * outAngle, taken from the given maps.
     */
    void dumpLayout(Graph graph, Object msg, DataMap outAngles,
            AttributeAccessor inAngles) {
        Log.print(msg);
        Log.print("nodes: " + graph.nodeCount());
        Node node;
        for (Segment seg = graph.nodes(); seg.hasNext();) {
            node = seg.getHead();
            Log.print(node + " inAngle: " + inAngles.get(node));
            for (EdgeCursor nc = node.outEdges(); nc.valid(); nc.next()) {
                Edge h = nc.currentNode();
                Node tgt = h.getTarget();
                Log.print(" >edge to " + tgt + " outAngle: "
                        + outAngles.get(h));
            }
            seg.next();
        }
    }

}
