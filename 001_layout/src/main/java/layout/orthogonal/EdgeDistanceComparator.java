/*
 * Orders edges by how far the segment mapped from each edge's opposite node lies from a reference
 * point, measured across the segment's orientation. The node set via setGraph starts null, so it
 * must be set before sorting.
 */
package layout.orthogonal;

import app.core.DataMap2;
import app.core.Edge;
import app.core.Node;
import geom.Point;
import java.util.Comparator;

class EdgeDistanceComparator
    implements Comparator
{
    private Point referencePoint;
    private Node graph;
    private DataMap2 edgeMap;

    public EdgeDistanceComparator(Point referencePoint, DataMap2 edgeMap)
    {
        this.referencePoint= referencePoint;
        this.edgeMap= edgeMap;
    }

    public void setReferencePoint(Point referencePoint)
    {
        this.referencePoint= referencePoint;
    }

    public void setGraph(Node graph)
    {
        this.graph= graph;
    }

    public void setEdgeMap(DataMap2 edgeMap)
    {
        this.edgeMap= edgeMap;
    }

    public int compare(Object o1, Object o2)
    {
        double r1;
        Edge e1= (Edge) o1;
        double r2;
        Edge e2= (Edge) o2;
        // Each edge is resolved to its end opposite the stored node, and that node is the key into
        // the segment map.
        Node n1= e1.getOpposite(graph);
        EdgeSegment edgeSegment1= (EdgeSegment) edgeMap.get(n1);
        Node n2= e2.getOpposite(graph);
        EdgeSegment edgeSegment2= (EdgeSegment) edgeMap.get(n2);
        // Edges without a segment sort before all others, and two such edges compare equal.
        if (edgeSegment1 == null)
            return edgeSegment2 == null ? 0 : -1;
        if (edgeSegment2 == null)
            return 1;
        // A vertical segment's distance is its center's x offset; e.g. center x 7 and reference x
        // 4 give 3.
        if (edgeSegment1.isVertical())
            r1= Math.abs(edgeSegment1.getCenterX() - referencePoint.x);
        else
            r1= Math.abs(edgeSegment1.getCenterY() - referencePoint.y);
        if (edgeSegment2.isVertical())
            r2= Math.abs(edgeSegment2.getCenterX() - referencePoint.x);
        else
            r2= Math.abs(edgeSegment2.getCenterY() - referencePoint.y);
        if (r1 < r2)
            return -1;
        else if (r1 > r2)
            return 1;
        else
            return 0;
    }
}
