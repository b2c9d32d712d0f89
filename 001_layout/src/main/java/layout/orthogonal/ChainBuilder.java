package layout.orthogonal;

import app.core.EdgeList;
import app.labellayout.LayoutGraph;

/**
 *  Creates copies of an edge list that are sorted by the bend
 *  penalties of their edges with respect to a context element.
 * @see BendCountComparator
 */
class ChainBuilder {


    LayoutGraph graph;
    OrthogonalEdgeRouter context;
    private EdgeList baseList;

    public ChainBuilder(LayoutGraph graph, EdgeList baseList, OrthogonalEdgeRouter context) {
        this.graph = graph;
        this.context = context;
        this.baseList = baseList;
    }
    
    
    public EdgeList createSortedList() { 

        BendCountComparator comparator = new BendCountComparator(graph, context);
        // Sorting a copy leaves baseList in its original order. Each call builds a new comparator
        // and a new list, so a changed context shows up on the next call.
        EdgeList sorted = new EdgeList(baseList);
        sorted.sort(comparator);
        
        return sorted;
    }
}
