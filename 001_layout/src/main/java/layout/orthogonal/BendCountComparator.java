/*
 * Orders edges by a score that is never positive, most negative first. An edge scores -128 when
 * the router context holds its source, otherwise -64 when it holds its target. Each end then adds
 * the lowest score among the side records SideAssigner finds for it. A side record scores -16 if
 * preferred and -4 otherwise, plus 1 for each direction flag it carries.
 */
package layout.orthogonal;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import app.core.Edge;
import app.labellayout.Bend;
import app.labellayout.LayoutGraph;

/**
 *  Sorting criterion for edges in ChainBuilder.
 * @see ChainBuilder
 */
class BendCountComparator implements Comparator {
    private static final int TOP_PENALTY = -128;
    private static final int SIDE_PENALTY = -64;
    private static final int SMALL_BEND_PENALTY = -16;
    private static final int ONE_BEND_PENALTY = -4;
	private static final int UNIT_PENALTY = -1;
    private static final int NO_BEND_PENALTY = 0;


    private LayoutGraph graph;
    private OrthogonalEdgeRouter context;

    public BendCountComparator(LayoutGraph graph, OrthogonalEdgeRouter context) { 
        this.graph = graph;
        this.context = context;
    }


    public int compare(Object o1, Object o2) { 
    
        // Scores stay between -160 and 0, so the subtraction cannot overflow.
        return bendPenalty((Edge) o1) - bendPenalty((Edge) o2);
    }


    private int bendPenalty(Edge edge) {
        int result = 0;

        // A source match skips the target check, so an edge gets at most one of the two penalties.
        if (context.contains(edge.getSource())) { 
            result += TOP_PENALTY;          
        }
        else if (context.contains(edge.getTarget())) { 
            result += SIDE_PENALTY; 
        }

        // take free source side
        result += minPenalty(
            SideAssigner.findSideRecords(graph, edge, true));
        // take free target side
        result += minPenalty(
            SideAssigner.findSideRecords(graph, edge, false));
        
        return result;
    }
    

    /**
     *  Return minimal penalty for available sides.
     */
    private int minPenalty(Collection sides) { 
        // Starting at 0 keeps the result at most 0, and a null or empty collection yields 0.
        int result = 0;
        
        if ((sides != null) && (sides.isEmpty() == false)) { 
            
            Iterator it = sides.iterator();
            while (it.hasNext()) {
                Bend bend = (Bend)it.next();

                int penalty = 0;
                if (bend.isPreferred()) {
                    penalty = SMALL_BEND_PENALTY;   
                }
                else {
                    penalty = ONE_BEND_PENALTY;
                }
                if (bend.hasDirection(1)) {
                    // Subtracting the negative unit adds 1, e.g. a preferred bend with flags 1 and
                    // 8 scores -16 + 2 = -14.
                    penalty -= UNIT_PENALTY;
                }
                if (bend.hasDirection(2)) {
                    penalty -= UNIT_PENALTY;
                }
                if (bend.hasDirection(8)) {
                    penalty -= UNIT_PENALTY;
                }
                if (bend.hasDirection(4)) {
                    penalty -= UNIT_PENALTY;
                }                

                result = Math.min(penalty, result);
            }
        }
        return result;
    }
}
