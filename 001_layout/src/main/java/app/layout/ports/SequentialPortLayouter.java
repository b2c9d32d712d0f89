/*
 * An orthogonal layouter that gives a node's children port directions and builds the bounds of the
 * node together with its children. placeNode walks the out edges and records for each target a
 * direction that alternates between 1 and 3, giving 0 to the last child when alternate is set.
 * createBounds builds bounds in the same edge order: the last child is aligned under the first
 * edge's point, and the others are stacked on alternating left and right lines below the node. It
 * then merges every child's bounds and applies constraints from the parent edge's side in
 * applyPortSides. getPortDirection throws IllegalStateException, and createComparator returns
 * null.
 */
package app.layout.ports;

import java.util.Comparator;

import app.core.DirectionSink;
import app.core.Edge;
import app.core.Node;
import app.core.EdgeCursor;
import geom.Point;
import geom.Segment2;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;

public class SequentialPortLayouter extends AbstractOrthogonalLayouter {

    /**
     * Defaults to true. When set, the last out edge gets direction 0 in placeNode and the centered
     * placement in createBounds.
     */
    private boolean alternate;

    public SequentialPortLayouter() {
        this(AbstractOrthogonalLayouter.OrientationMatrix.IDENTITY);
    }

    public SequentialPortLayouter(
            AbstractOrthogonalLayouter.OrientationMatrix orientation
    ) {
        super(orientation);
        alternate = true;
    }
    
    public void placeNode(Node node, DirectionSink targetToPort) {
        // The field holds the node's graph only for this call; the finally block clears it even
        // when an exception escapes.
        graph = (LayoutGraph) node.graph();
        try {
            // children alternate between directions 1 and 3;
            // with alternate set, the last child gets direction 0
            int deg = node.outDegree()-1;
            boolean right = true;
            // Walks from the first out edge through nextOutEdge. With degree 4 the sides are 1, 3,
            // 1, 0.
            Edge h = node.firstOutEdge();
            Node target;
            int side;
            int pos = 0;
            while (h != null) {
                target = h.getTarget();
                if (alternate && pos == deg) {
                    side = 0;
                } else {
                    if (right) {
                        side = 1;
                    } else {
                        side = 3;
                    }
                }
                right = !right;
                // The raw side goes through transformDirection before it is stored for the target.
                targetToPort.set(target, transformDirection((byte)side));
                h = h.nextOutEdge();
                ++pos;
            }
        } finally {
            graph = null;
        }
    }

    protected byte getPortDirection(Node root) {
        throw new IllegalStateException("Should not be called");
    }

    protected ModifiedShape createBounds(
            Node node,
            byte direction
    ) {
        // bounds gathers the children through concatenate, while original keeps only the node's
        // own extent, so the lines below use the node's own bottom.
        ModifiedShape bounds = createNodeBounds(node);
        ModifiedShape original = createNodeBounds(node);

        // A node without children only gets the port-side constraints from its parent edge.
        if (node.outDegree() == 0) {
            applyPortSides(node, direction, bounds);
            return bounds;
        } else {
            Edge h = node.firstOutEdge();
            if (h == null) {
                return bounds;
            }
            // The first edge's point sets the x of both sub-lines and the x the last child is
            // aligned to.
            Point p = toPoint(h);
            // Both lines start half a spacing below the node's bottom side. Each is later moved by
            // setLine, so children on the same side stack after the previous one.
            Segment2 leftLine =
                    new Segment2(
                            -Double.MAX_VALUE,
                            Double.MAX_VALUE,
                            original.getMaxY()+radius/2);

            Segment2 rightLine =
                    new Segment2(
                            -Double.MAX_VALUE,
                            Double.MAX_VALUE,
                            original.getMaxY()+radius/2);

            Segment2 leftSubLine =
                    new Segment2(
                            -Double.MAX_VALUE,
                            Double.MAX_VALUE,
                            p.getX());

            Segment2 rightSubLine =
                    new Segment2(
                            -Double.MAX_VALUE,
                            Double.MAX_VALUE,
                            p.getX());

            boolean alignLeft = true;
            EdgeCursor nc = node.outEdges();
            int deg = node.outDegree()-1;
            int pos = 0;
            ModifiedShape child;
            while (nc.valid()) {
                h = nc.currentNode();
                child = createEdgeBounds(h.getTarget());
                // Moves the child so its min x equals p's x: with p.x 50 and minX 20 it moves by
                // 30. It is then shifted up by its smaller distance to either line, less radius.
                if (alternate && pos == deg) {
                    child.moveX(p.getX()-child.getMinX());
                    double dist = Math.min(
                            child.distanceAlong(0, leftLine),
                            child.distanceAlong(0, rightLine)
                    );
                    child.shiftUp(dist-radius);
                    RoutePath.PortRoute route = createPortRoute(h, child);
                    child.normalize();
                    route.appendTargetPoints();
                } else {
                    // The route is created after the horizontal move but before normalize and the
                    // vertical move, and target points are appended only after the child is
                    // placed. addSouth then extends that side's line.
                    if (alignLeft) {
                        child.moveEast(leftSubLine, radius);
                        RoutePath.PortRoute route = createPortRoute(h, child);
                        route.setMinSide(0);
                        child.normalize();
                        child.moveNorth(leftLine, radius);
                        route.appendTargetPoints();
                        child.addSouth(leftLine);
                        alignLeft = !alignLeft;
                    } else {
                        child.moveWest(rightSubLine, radius);
                        RoutePath.PortRoute route = createPortRoute(h, child);
                        route.setMaxSide(0);
                        child.normalize();
                        child.moveNorth(rightLine, radius);
                        route.appendTargetPoints();
                        child.addSouth(rightLine);
                        alignLeft = !alignLeft;
                    }
                }
                // Each child's bounds, however placed, are merged into the node's bounds before
                // the parent constraints apply.
                bounds.concatenate(child);
                nc.next();
                ++pos;
            }
            applyPortSides(node, direction, bounds);
            return bounds;
        }
    }

    /**
     * A root has no parent edge and gets no constraints. Otherwise each direction sets scaled
     * bounds chosen by the parent edge's side mask. Masks not listed leave the route unchanged,
     * except in direction 2, where they set MaxXScaled(1). For direction 1 with mask 8 the calls
     * are MinXScaled(0) and MinYScaled(1).
     */
    private void applyPortSides(Node node, byte direction, ModifiedShape bounds) {
        if (node.parentEdge() == null) {
            return;
        }
        LayerPosition parentEdgePos = resolveDirection(node);
        RoutePath.ChannelRoute route = createPathRoute(node, bounds);
        switch (direction) {
            case 0:
                switch (parentEdgePos.getMask()) {
                    case 2:
                        route.setBoundMaxYScaled(0, true);
                        route.setBoundMaxXScaled(0, true);
                        break;
                    case 4:
                        route.setBoundMaxXScaled(0, true);
                        break;
                    case 8:
                        route.setBoundMinXScaled(0, true);
                }
                break;
            case 1:
                switch (parentEdgePos.getMask()) {
                    case 2:
                        route.setBoundMaxYScaled(0, true);
                        break;
                    case 8:
                        route.setBoundMinXScaled(0, true);
                        route.setBoundMinYScaled(1, true);
                        break;
                    case 1:
                        route.setBoundMinYScaled(0, true);
                }
                break;
            case 2:
                switch (parentEdgePos.getMask()) {
                    case 2:
                        route.setBoundMaxYScaled(0, true);
                        route.setBoundMaxXScaled(1, true);
                        break;
                    case 8:
                        route.setBoundMinXScaled(1, true);
                        break;
                    case 1:
                        route.setBoundMinYScaled(0, true);
                        route.setBoundMinXScaled(1, true);
                        break;
                    default:
                        route.setBoundMaxXScaled(1, true);
                        break;
                }
                break;
            case 3:
                switch (parentEdgePos.getMask()) {
                    case 2:
                        route.setBoundMaxYScaled(0, true);
                        break;
                    case 4:
                        route.setBoundMaxXScaled(0, true);
                        route.setBoundMinYScaled(0, true);
                        break;
                    case 1:
                        route.setBoundMinYScaled(0, true);
                        break;
                }
                break;
            default:
                break;
        }
        // Normalizing after the constraints leaves the shape ready for the caller, which receives
        // the same bounds object.
        bounds.normalize();
    }

    public boolean isAlternate() {
        return alternate;
    }

    public void setAlternate(boolean alternate) {
        this.alternate = alternate;
    }

    public Comparator createComparator() {
        return null;
    }

}
