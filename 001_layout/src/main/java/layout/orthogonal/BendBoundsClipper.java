/*
 * Clamps the first path point of every edge into its source node's box and the last path point
 * into its target node's box, leaving points already inside untouched. doLayout walks each node's
 * edges, tests only the end that belongs to that node, and calls clipBend to edit the list cell in
 * place before writing the path back with setPathPoints.
 */
package layout.orthogonal;

import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import geom.Point;
import app.labellayout.AbstractLayoutStage;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.labellayout.NodeLayout;

/**
 * Ensures that for all edges in a graph the first and last bends don't fall
 * outside the source and target nodes' bounding boxes, respectively.
*/
public class BendBoundsClipper extends AbstractLayoutStage {
    /**
     * This stage can layout any graph. If a core layouter is set, we leave this
     * option to it, otherwise, we return true.
     */
    public boolean canLayout(LayoutGraph graph) {
        // With no core layouter set, any graph is accepted; otherwise the core layouter's answer
        // is returned.
        LayoutListener l = getCoreLayouter();
        return (l == null ? true : l.canLayout(graph));
    }

    public void doLayout(LayoutGraph graph) {
        Segment ns = graph.nodes();

        while (ns.hasNext()) {
            Node n = (Node)ns.getHead();
            EdgeCursor ec = n.edgeCursor();

            while (ec.hasNext()) {
                Edge edge = ec.currentNode();
                DoublyLinkedList bends = graph.getPathPoints(edge);

                // A self-loop has n as both source and target, so it passes both tests and gets
                // both ends clamped.
                if (edge.getSource() == n) {
                    ListCell lc = bends.nodeAt(0);
                    Point p = (Point)lc.getValue();
                    NodeLayout leg = graph.getLayout(n);
                    
                    // Points lying on the border count as inside, so only points strictly outside
                    // the box are moved.
                    if (!(p.getY() >= leg.getY() && p.getY() <= leg.getY()+leg.getHeight() && p.getX() >= leg.getX() && p.getX() <= leg.getX()+leg.getWidth()))
                        clipBend(leg, lc);                    
                }

                if (edge.getTarget() == n) {
                    ListCell lc = bends.nodeAt(bends.size() - 1);
                    Point p = (Point)lc.getValue();
                    NodeLayout leg = graph.getLayout(n);
                    
                    if (!(p.getY() >= leg.getY() && p.getY() <= leg.getY()+leg.getHeight() && p.getX() >= leg.getX() && p.getX() <= leg.getX()+leg.getWidth()))
                        clipBend(leg, lc);
                }

                graph.setPathPoints(edge, bends);
                ec.next();
            }
            ns.next();
        }
    }

    /**
     * Clamps each coordinate separately to the box's range. For example, a box at (0,0) sized
     * 10x10 and the point (15,-5): the y test gives (15,0), then the x test gives (10,0), the
     * nearest point of the box.
     */
    private void clipBend(NodeLayout leg, ListCell lc) {
        Point p = (Point)lc.getValue();

        // Each test reads the p updated by the tests before it, so a point outside on both axes
        // gets both coordinates fixed.
        if (p.getY() < leg.getY()) {
            p = new Point(p.x, leg.getY());
            lc.setValue(p);
        }

        if (p.getX() < leg.getX()) {
            p = new Point(leg.getX(), p.y);
            lc.setValue(p);
        }

        if (p.getY() > leg.getY()+leg.getHeight()) {
            p = new Point(p.x, leg.getY()+leg.getHeight());
            lc.setValue(p);
        }

        if (p.getX() > leg.getX()+leg.getWidth()) {
            lc.setValue(new Point(leg.getX()+leg.getWidth(), p.y));
        }
    }
}
