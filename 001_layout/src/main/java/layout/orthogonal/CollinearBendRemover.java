package layout.orthogonal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.ListCell;
import app.core.EdgeCursor;
import geom.Geometry;
import geom.Point;
import app.labellayout.AbstractLayoutStage;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;

/**
 * This stage removes all collinear bends along edge paths before it hands over
 * control to the core layouter, and reinserts them afterwards.
 */
public class CollinearBendRemover extends AbstractLayoutStage {
    /**
     * Key of an optional edge map. When it is present, only the edges it contains are processed.
     */
    public static final Object selectedEdges = "CollinearBendHider#SELECTED_EDGES";
    
    public CollinearBendRemover(LayoutListener coreLayouter) {
        super(coreLayouter);
    }

    /**
     * This stage can layout any graph that its core layouter can layout.
     */
    public boolean canLayout(LayoutGraph graph) {
        return getCoreLayouter().canLayout(graph);
    }

    /**
     * Removes collinear bends along the edge paths, runs the core layouter and
     * then reinserts the removed bends at their former indices, offset from
     * the first bend as before.
     */
    public void doLayout(LayoutGraph graph) {
        List bendMoves = new ArrayList();
        
        DataMap2 edgeMark = graph.getDataMap(selectedEdges);
        
        EdgeCursor ec = graph.edgeCursor();
        while (ec.hasNext()) {
            BendMove bendMove;
            Edge edge = ec.currentNode();
            
            // if edgeMarks are defined, then don't process edges that are
            // not marked.
            if (edgeMark != null && !edgeMark.contains(edge)) {
                ec.next();
                continue;
            }
            
            DoublyLinkedList bends = graph.getPathPoints(edge);

            ListCell lc = bends.firstNode();
            Point thirdBend, secondBend, firstBend = (Point)lc.getValue(); // firstBend is unmodifiable
            secondBend = firstBend;
            lc = lc.next();
            thirdBend = (Point)lc.getValue();

            // index is the position of thirdBend before any removal. It grows on every step,
            // whether or not a bend was removed.
            int index = 1, count = bends.size();
            lc = lc.next();
            
            while (lc != null) {
                Point nextBend = (Point)lc.getValue();
                // secondBend is the last kept bend and nextBend the one after thirdBend. The first
                // and last bends are never removed.
                if (Geometry.isCollinear(secondBend, nextBend, thirdBend)) {
                    bendMove = new BendMove();                    
                    bendMove.edge = ec.currentNode();
                    bendMove.index = index;
                    // The bend is stored relative to the first bend. With a first bend at (10, 10)
                    // and this bend at (40, 10), the offset is (30, 0). If the layout moves the
                    // first bend to (20, 50), the bend returns at (50, 50).
                    bendMove.bend = new Point(thirdBend.x - firstBend.x, thirdBend.y - firstBend.y);
                    bendMoves.add(bendMove);
                    // lc.prev() is the cell holding thirdBend.
                    bends.unlink(lc.prev());
                    thirdBend = nextBend;
                } else {
                    secondBend = thirdBend;
                    thirdBend = nextBend;
                }
                lc = lc.next();
                ++index;
            }

            // The bends are written back only when something was removed.
            if (bends.size() < count) graph.setPathPoints(ec.currentNode(), bends);
            ec.next();
        }
        
        // continue with the core layouter
        getCoreLayouter().doLayout(graph);
        
        // Moves are replayed in the order recorded, lowest index first for each edge, so earlier
        // bends are back before a later index is counted. Example: for A, B, C, D with B and C
        // removed, B goes back at 1 and then C at 2.
        for (Iterator it = bendMoves.iterator(); it.hasNext(); ) {
            BendMove bendMove = (BendMove)it.next();
            DoublyLinkedList bends = graph.getPathPoints(bendMove.edge);            
            Point first = (Point)bends.getFirst();
            ListCell lc = bends.firstNode();
                        
            // bendMove.index is used up while stepping.
            while (lc != null && bendMove.index > 0) {
                lc = lc.next();
                --bendMove.index;
            }
            bends.insertBefore(new Point(first.x+bendMove.bend.x, first.y+bendMove.bend.y), lc);
            graph.setPathPoints(bendMove.edge, bends);
        }
    }

    static class BendMove {
        Edge edge;
        int index;
        Point bend;
    }
}
