/*
 * Recomputes a node's route shape under port-side constraints. place reads the node's stored
 * RouteResult from sourceToPort, wraps it in an identity-oriented ModifiedShape and drives a
 * ChannelRoute over that shape to set minimum and maximum bounds. Which bounds are set depends on
 * the direction byte and on the side mask of the node's parent edge, found through LayerPosition.
 * The shape is normalized before and after the constraints, then transformed, and its original
 * shape is returned. The other two Placer methods hold no logic here: one returns null and the
 * other has an empty body.
 */
package app.layout.ports;

import app.core.DataMap2;
import app.core.DirectionSink;
import app.core.Edge;
import app.core.Node;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;

public class PortConstraintAssigner implements Placer {

    public PlacementStep createAssistantPlacement(EdgeRouter router,
            LayoutGraph graph, Node root) {
        return null;
    }

    public void placeNode(Node node, DirectionSink targetToPort) {
    }

    public EdgeRouter.RouteResult place(
            DataMap2 sourceToPort,
            DataMap2 targetToPort,
            LayoutGraph graph,
            Node node,
            byte direction
    ) {
        // sourceToPort must map the node to a RouteResult; a value of any other type makes this
        // cast throw ClassCastException.
        EdgeRouter.RouteResult shape = (EdgeRouter.RouteResult) sourceToPort.get(node);
        ModifiedShape bounds = new ModifiedShape(
                AbstractOrthogonalLayouter.OrientationMatrix.IDENTITY,
                shape
        );
        // The route gets the same bounds object as both of its arguments, and every bound setting
        // in the switch below goes through it.
        RoutePath.ChannelRoute route = new RoutePath.ChannelRoute(bounds, bounds);
        bounds.normalize();

        // find out the placed side(s) at parent edge
        Edge parentEdge = node.parentEdge();
        LayerPosition placedSides;
        // A node without a parent edge, such as the root, gets mask 0, so every direction falls to
        // its inner default and only that direction's single unscaled bound is set.
        if (parentEdge == null) {
            placedSides = LayerPosition.fromValue((byte) 0);
        } else {
            placedSides = LayerPosition.locate(graph, parentEdge);
            // locate can return null; that case is handled the same way as a node with no parent
            // edge.
            if (placedSides == null) {
                placedSides = LayerPosition.fromValue((byte) 0);
            }
        }

        // set bounds according to direction and placement of node
        switch (direction) {
            case 0:
                switch (placedSides.getMask()) {
                    case 2:
                        route.setBoundMaxYScaled(0, true);
                        route.setBoundMaxXScaled(0, true);
                        break;
                    case 4:
                        route.setBoundMaxXScaled(0, true);
                        break;
                    case 8:
                        route.setBoundMinXScaled(0, true);
                        break;
                    default:
                        break;
                }
                route.setBoundMinY(1);
                break;
            case 1:
                switch (placedSides.getMask()) {
                    case 1:
                        route.setBoundMinYScaled(0, true);
                        break;
                    case 2:
                        route.setBoundMaxYScaled(0, true);
                        break;
                    case 8:
                        route.setBoundMinXScaled(0, true);
                        route.setBoundMinYScaled(0, true);
                        break;
                    default:
                        break;
                }
                route.setBoundMaxX(1);
                break;
            case 2:
                switch (placedSides.getMask()) {
                    case 1:
                        route.setBoundMinYScaled(0, true);
                        route.setBoundMinXScaled(1, true);
                        break;
                    case 4:
                        route.setBoundMaxXScaled(0, true);
                        break;
                    case 8:
                        route.setBoundMinXScaled(0, true);
                        break;
                    default:
                        break;
                }
                route.setBoundMaxY(1);
                break;
            case 3:
                switch (placedSides.getMask()) {
                    case 1:
                        route.setBoundMinYScaled(0, true);
                        break;
                    case 2:
                        route.setBoundMaxYScaled(0, true);
                        break;
                    case 4:
                        route.setBoundMaxXScaled(0, true);
                        route.setBoundMinYScaled(0, true);
                        break;
                    default:
                        break;
                }
                route.setBoundMinX(1);
                break;
            default:
                break;
        }

        // Normalizing again after the constraints comes before the transform, and the result is
        // the shape the bounds were built from, fetched through getOriginalShape.
        bounds.normalize();
        bounds.applyTransform();

        return bounds.getOriginalShape();
    }

}
