/*
 * Orders edges so that those whose ends have fixed or side-assigned layer positions come first.
 * Each edge's score weights its root-side end three times as much as its far end, and lower scores
 * sort earlier.
 */
package layout.orthogonal;

import java.util.Comparator;

import app.core.Edge;
import app.core.Node;
import app.labellayout.LayoutGraph;
import app.labellayout.LayerPosition;

/**
 *  Orders edges by the layer positions at their ends, as seen from
 *  a root node.
 */
class LayerOrderComparator implements Comparator {      
    /**
     * An end scores LARGE_PENALTY if its position is fixed, plus SMALL_PENALTY if its side is 1,
     * 2, 4 or 8, so each end scores 0, -4, -8 or -12.
     */
    private static final int LARGE_PENALTY = -8; 
    private static final int SMALL_PENALTY = -4;
    private static final int NO_PENALTY = 0;

    private LayoutGraph graph;
    private Node root;

    public LayerOrderComparator(LayoutGraph graph, Node root) { 
        this.graph = graph;
        this.root = root;
    } 

    public int compare(Object o1, Object o2) { 
    
        Edge edge1 = (Edge)o1;
        Edge edge2 = (Edge)o2;

        // for first edge
        LayerPosition pos1;
        LayerPosition pos2;
        // When root is not the source, the edge's target end is taken as the root side, including
        // when root is neither endpoint.
        if (root == edge1.getSource()) {
            pos1 = LayerPosition.sourcePosition(graph, edge1);
            pos2 = LayerPosition.targetPosition(graph, edge1);
        } 
        else { 
            pos1 = LayerPosition.targetPosition(graph, edge1);
            pos2 = LayerPosition.sourcePosition(graph, edge1);
        }

        // for second edge
        LayerPosition pos3;
        LayerPosition pos4;
        if (root == edge2.getSource()) {
            pos3 = LayerPosition.sourcePosition(graph, edge2);
            pos4 = LayerPosition.targetPosition(graph, edge2);
        } 
        else { 
            pos3 = LayerPosition.targetPosition(graph, edge2);
            pos4 = LayerPosition.sourcePosition(graph, edge2);
        }

        int cost1 = 
              ((pos1 == null) || !pos1.isFixed() ? 0 : LARGE_PENALTY) + penaltyFor(pos1);
        // E.g. a fixed root end with side 1 and a far end with no position give -12 * 3 + 0 = -36;
        // a root end of -4 with a far end of 0 ties at -12 with a root end of 0 and a far end of
        // -12.
        cost1 *= 3;
        cost1 += ( (pos2 == null) || !pos2.isFixed()? 0 : LARGE_PENALTY)  + penaltyFor(pos2);

        int cost2 = 
              ((pos3 == null) || !pos3.isFixed() ? 0 : LARGE_PENALTY) + penaltyFor(pos3);
        cost2 *= 3;
        cost2 = cost2 + ( (pos4 == null) || !pos4.isFixed()? 0 : LARGE_PENALTY)  + penaltyFor(pos4);
                
        if (cost1 < cost2) { 
            return -1;
        }
        else { 
            if (cost1 > cost2) { 
                return 1;
            }
            else { 
                return 0;
            }
        }
    } 

    private int penaltyFor(LayerPosition pos) { 
        int result = 0;
        // A null position adds nothing here, as the fixed check above also treats null as unfixed.
        if (pos == null) { 
            result = NO_PENALTY;    
        }
        else { 
            switch (pos.getSide()) {
                case 1:
                case 2:
                case 4:
                case 8:
                    result = SMALL_PENALTY;
                    break;      
    
                default: 
                    result = NO_PENALTY;
                    break;
            }
        }
        return result;
    }    

    /**
     * Changing root changes which end of each edge gets the triple weight.
     */
    public void setRoot(Node root) { 
        this.root = root;
    }
}
