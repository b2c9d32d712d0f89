/*
 * Orders the edges at one node by a penalty score taken from the layer position of each edge's end
 * at that node: the source position if the node is the edge's source, and the target position
 * otherwise. Lower scores sort first, so penalized ends come before unpenalized ones.
 */
package layout.orthogonal;

import java.util.Comparator;

import app.core.Edge;
import app.core.Node;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;

// Comparator that compares edge ends at a node by penalizing them
// if their LayerPosition is blocked or lies on one of the sides.

class EdgeEndComparator implements Comparator
{
    /**
     * Penalties are negative and add up: a blocked end whose side is 1, 2, 4 or 8 scores -12, a
     * blocked end with any other side scores -8, and an end with one of those sides that is not
     * blocked scores -4.
     */
    private static final int BLOCKED_PENALTY = -8;
    private static final int ROUTED_PENALTY = -4;
    private static final int NONE_PENALTY = 0;
    ////	ATTRIBUTES
    //

    private LayoutGraph graph;
    private Node node;

    ////	CONSTRUCTION
    //
    public EdgeEndComparator(LayoutGraph graph, Node node)
    {
	super();
	this.graph = graph;
	this.node = node;
    }

    ////	INTERFACE Comparator
    //

    public int compare(Object a, Object b)
    {
	Edge  edgeA = (Edge) a, edgeB = (Edge) b;
	boolean outA, outB;
	LayerPosition posA, posB;
	int penA = 0, penB = 0;

	// The node field decides which end of each edge counts; setNode lets one comparator serve
	// another node.
	if (outA = (node == edgeA.getSource()))
	    posA = LayerPosition.getSourcePosition(graph, edgeA);
	else
	    posA = LayerPosition.getTargetPosition(graph, edgeA);

	if (outB = (node == edgeB.getSource()))
	    posB = LayerPosition.getSourcePosition(graph, edgeB);
	else
	    posB = LayerPosition.getTargetPosition(graph, edgeB);

	// A null position gets no penalty from either check and scores 0. Example: A blocked with side
	// 2 scores -12 and B with no position scores 0, so compare returns -1 and A sorts first.
	if (posA != null && posA.isBlocked())
	    penA = BLOCKED_PENALTY;
	penA += penaltyFor(posA);
	if (posB != null && posB.isBlocked())
	    penB = BLOCKED_PENALTY;
	penB += penaltyFor(posB);
	if (penA < penB)
	    return -1;
	else if  (penA > penB)
	    return 1;
	else
	    return 0;
    }

    private int penaltyFor(LayerPosition pos)
    {
	int pen = NONE_PENALTY;
	if (pos != null)
	    switch (pos.getSide())
	    {
	    case 1:
	    case 2:
	    case 4:
	    case 8:
		pen = ROUTED_PENALTY;
		break;
	    default:
	    } 
	return pen;
    }

    ////	ACCESS
    //

    public void setNode(Node node)
    { this.node = node; }
}
