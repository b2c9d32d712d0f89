package layout.orthogonal;

import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.Node;
import app.labellayout.LayoutGraph;
import geom.Point;
import java.util.Comparator;

/**
 * Orders edges at one node by the shape of their paths near that node. The bend lists include both
 * end points, so each holds at least two points.
 */
class EdgeOrderComparator implements Comparator {
    private static final double EPSILON = 1e-7;

    LayoutGraph graph;
    Node node;

    public EdgeOrderComparator(LayoutGraph graph, Node node) {
        this.graph = graph;
        this.node = node;
    }

    public int compare(Object obj1, Object obj2) {
        Edge edge1 = (Edge)obj1;
        Edge edge2 = (Edge)obj2;

        boolean isSource, isSingle1, isSingle2;

        int bpidx;
        boolean horizontal2;
        // For a self-loop the source end is used; an edge not attached to node is read from its
        // target end.
        isSource = node == edge1.getSource();
        DoublyLinkedList dlist = graph.getPathPoints(edge1);
        isSingle1 = dlist.size() == 2;
        // bpidx is the end at node, and bp2 is the next point along the path away from it.
        bpidx = isSource ? 0 : dlist.size() - 1;
        Point bph1 = (Point)dlist.valueAt(bpidx);
        Point bp2 = (Point)dlist.valueAt(bpidx + (isSource ? 1 : -1));
        boolean horizontal1 = isMoreHorizontal(bph1, bp2);
        boolean far1 = false;
        if (!isSingle1) {
            // Two steps from the node end; read only when the path has a bend.
            Point bp3 = (Point)dlist.valueAt(
                    bpidx + (isSource ? 1 : -1) + (isSource ? 1 : -1));
            far1 = isBeyond(bph1, bp2, bp3);
        }

        isSource = node == edge2.getSource();

        dlist = graph.getPathPoints(edge2);
        isSingle2 = dlist.size() == 2;
        bpidx = isSource ? 0 : dlist.size() - 1;
        Point bph2 = (Point)dlist.valueAt(bpidx);
        Point bp4 = (Point)dlist.valueAt(bpidx + (isSource ? 1 : -1));
        horizontal2 = isMoreHorizontal(bph2, bp4);
        boolean far2 = false;
        if (!isSingle2) {
            Point bp3 = (Point)dlist.valueAt(
                    bpidx + (isSource ? 1 : -1) + (isSource ? 1 : -1));
            far2 = isBeyond(bph2, bp4, bp3);
        }

        if (isSingle1 && isSingle2) {
            // Both edges consist of a single segment.
            // orientation differs, no way to decide using position.
            if (horizontal1 != horizontal2)
                return 0;
            // When the segment's y extent exceeds its x extent, the end points are compared by x,
            // otherwise by y.
            double pos1 = horizontal1 ? bph1.x : bph1.y;
            double pos2 = horizontal2 ? bph2.x : bph2.y;
            return pos1 < pos2 ? -1 : pos1 > pos2 ? 1 : 0;
        }

        // A single-segment edge comes first unless the other edge's third point is beyond its
        // second one.
        if (isSingle1) {
            // Only edge1 consists of a single segment.
            if (far2)
                return 1;
            return -1;
        } else if (isSingle2) {
            // Only edge2 consists of a single segment.
            if (far1)
                return -1;
            return 1;
        }

        // Neither edge consists of a single segment: an edge whose third
        // point is beyond its second one comes first.
        if (far1 && !far2)
            return -1;
        if (!far1 && far2)
            return 1;
        // Both agree; decide using the distance of the second points
        // from the node.
        double ydist1 = sideDistance(bp2, horizontal1);
        double ydist2 = sideDistance(bp4, horizontal2);
        // Edges whose third point is beyond sort by ascending distance of their second point; the
        // others sort by descending distance.
        if (far1) {
            if (ydist1 < ydist2)
                return -1;
            if (ydist1 > ydist2)
                return 1;
        } else {
            if (ydist2 < ydist1)
                return -1;
            if (ydist2 > ydist1)
                return 1;
        }

        return 0;
    }


    // distance between a point and the node, along y if hor is set,
    // else along x.
    private final double sideDistance(Point p, boolean hor) {
        if (hor)
            return Math.abs(p.y - graph.getY(node));
        return Math.abs(p.x - graph.getX(node));
    }


    // compares p3 with p2 in x if nodePos and p2 differ less in x than
    // in y, else in y; true iff p3 is not greater.
    private final boolean isBeyond(Point nodePos, Point p2, Point p3) {
        // With the node at (0,0) and p2 at (0,10), x differs less, so p3 is beyond when p3.x <= 0.
        if (Math.abs(nodePos.x - p2.x) < Math.abs(nodePos.y - p2.y))
            return p3.x <= p2.x;
        return p3.y <= p2.y;
    }

    // true iff the two points differ less in x than in y
    private final boolean isMoreHorizontal(Point p1, Point p2) {
        return Math.abs(p1.x - p2.x) < Math.abs(p1.y -p2.y);
    }

    

}
