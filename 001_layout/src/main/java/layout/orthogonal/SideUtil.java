package layout.orthogonal;

import java.awt.geom.Rectangle2D;

import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Node;
import app.core.Segment;
import app.core.EdgePath;
import geom.Point;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;

/**
 *  Utility methods concerning the sides of nodes.
 *  Sides are coded as 1 (above), 2 (below), 4 (right) and 8 (left).
 */
class SideUtil {
    
    /**
     * Returns the side on which a point
     * is positioned relative to the box of a node.
     * A point lying on the box itself yields 0.
     * 
     * @param lGraph layout
     * @param node reference node
     * @param point point to determine the side of
     * @return side of the point
     */
    public static byte sideOfPoint(LayoutGraph lGraph, Node node, Point point){
        // The tests run in the order left, right, above, below, and the first hit wins. A point
        // beyond a corner therefore reports the horizontal side. For box (0,0,10,10), point
        // (-5,-5) gives 8, not 1. Because the comparisons are strict, points inside the box or on
        // its border give 0.
        byte result = 0;
        boolean found = false;
        
        NodeLayout nl = lGraph.getNodeLayout(node);
        double ax = nl.getX();
        double ay = nl.getY();
        
        double dx = ax + nl.getWidth();
        double dy = ay + nl.getHeight();
        
        if (point.x < ax) {
            result = 8;
            found = true;
        }
        
        if (point.x > dx && !found) {
            result = 4;
            found = true;
        }
        
        if (point.y < ay && !found) {
            result = 1;
            found = true;
        }
        
        if (point.y > dy && !found) {
            result = 2;
            found = true;
        }
        
        return result;
    }


    /**
    * Returns the side on which a point p
    * is positioned relative to node B,
    * depending on the side of p relative to node A.
    * Returns 0 if no side applies.
    */
    public static byte sideOfPointRelative(LayoutGraph lGraph, Node A, Point p, Node B){

        NodeLayout nl = lGraph.getNodeLayout(B);
        double ax = nl.getX();
        double ay = nl.getY();
        
        double dx = ax + nl.getWidth();
        double dy = ay + nl.getHeight();

        
        // The returned code is the direction in which B lies as seen from p. When p is above or
        // below A, B lying wholly left of p gives 8 and wholly right gives 4. The vertical tests
        // apply only when p.x falls within B's horizontal range. If p's side relative to A is 0,
        // the result is 0.
        switch(sideOfPoint(lGraph, A, p)){
        case 1: 
            if (ax < p.x && dx < p.x) {
                return 8;
            }
            if (ax > p.x && dx > p.x) {
                return 4;
            }
            if (dy < p.y) {
                return 1;
            }
            if (ay > p.y) {
                return 2;
            }
            // falls through
        case 2:
            if (ax < p.x && dx < p.x) {
                return 8;
            }
            if (ax > p.x && dx > p.x) {
                return 4;
            }
            if (dy < p.y) {
                return 1;
            }
            if (ay > p.y) {
                return 2;
            }
            // falls through
        case 8:
            if (ay < p.y && dy < p.y) {
                return 1;
            }
            if (ay > p.y && dy > p.y) {
                return 2;
            }
            if (dx < p.x) {
                return 8;
            }
            if (ax > p.x) {
                return 4;
            }
            // falls through
        case 4:
            if (ay < p.y && dy < p.y) {
                return 1;
            }
            if (ay > p.y && dy > p.y) {
                return 2;
            }
            if (dx < p.x) {
                return 8;
            }
            if (ax > p.x) {
                return 4;
            }
            break;
        default:
            break;
        }// switch
        return 0;
    }


    /**
     * Computes the rectangular area between a given <code>cutNode</code> and the
     * bounding box of the <code>connected</code> nodes on the given <code>side</code>.
     *     
     * @param graph layout
     * @param cutNode node to compute the area relative to
     * @param connected nodes in the direction of the 'side'
     * @param side direction of the area
     * @return the computed area
     */
    public static Rectangle2D computeGapRect(
        LayoutGraph graph, 
        Node cutNode, 
        EdgePath connected, 
        byte side){

        // The result spans from the facing edge of the connected nodes' bounds to the facing edge
        // of cutNode, widened across the other axis to cover both. For side 1, with cutNode
        // (0,100,50,20) and R (30,0,40,60), this gives x=0, y=60, width 70 and height 40. If the
        // nodes are not strictly beyond that side, the width or height is negative. An unknown
        // side gives an all-zero rectangle.
        Rectangle2D R = GraphLayoutUtils.getNodesBounds(graph, connected.nodes());
        Rectangle2D.Double result = new Rectangle2D.Double();

        switch(side){
        case 1:
            double x = Math.min(graph.getX(cutNode), R.getX());
            double y = R.getY() + R.getHeight();
            result.setFrame(
                x, 
                y, 
                Math.max(graph.getX(cutNode) + graph.getWidth(cutNode), R.getX() + R.getWidth()) - x,
                graph.getY(cutNode) - y);
            break;
        
        case 2:
            x = Math.min(graph.getX(cutNode), R.getX());
            y = graph.getY(cutNode) + graph.getHeight(cutNode);
            result.setFrame(
                x,
                y, 
                Math.max( graph.getX(cutNode) + graph.getWidth(cutNode), R.getX() + R.getWidth()) - x,
                R.getY() - y);
            break;
       
        case 4:
            x = graph.getX(cutNode) + graph.getWidth(cutNode);
            y = Math.min(R.getY(), graph.getY(cutNode));
            result.setFrame(
                x, 
                y, 
                R.getX() - x, 
                Math.max(graph.getY(cutNode) + graph.getHeight(cutNode), R.getY() + R.getHeight()) - y);
            break;
        
        case 8:
            x = R.getX() + R.getWidth();
            y = Math.min(R.getY(), graph.getY(cutNode));
            result.setFrame(
                x, 
                y, 
                graph.getX(cutNode) - (R.getX() + R.getWidth()), 
                Math.max(graph.getY(cutNode) + graph.getHeight(cutNode), R.getY() + R.getHeight()) - y);
            break;
        default:
            break;
        }
        return result;
    }


    /**
     * Filters all nodes from a given <code>path</code> which lie on a given
     * <code>side</code> of <code>startNode</code> at least <code>mindist</code> away.
     * 
     * @param lGraph layout
     * @param startNode reference node
     * @param path to search in
     * @param side side to search in
     * @param mindist required distance to startNode
     * @return filtered <code>path</code>
     */
    public static EdgePath filterNodesInRange(
        LayoutGraph lGraph,
        Node startNode,
        EdgePath path,
        byte side,
        double mindist){

        NodeLayout nl = lGraph.getNodeLayout(startNode);
        double ax = nl.getX();
        double ay = nl.getY();
        double dx = ax + nl.getWidth();
        double dy = ay + nl.getHeight();

        EdgePath result = new EdgePath();

        for (Segment s = path.nodes(); s.ok(); s.next()) {
            Node downstreamNode = s.node();
            NodeLayout nodeLayout = lGraph.getNodeLayout(downstreamNode);
            // A node is kept only if it lies wholly beyond that side with a gap of at least
            // mindist. For example, with startNode top at y=100 and mindist 10, side 1 keeps nodes
            // whose bottom is at or above 90. The order of path is kept, and an unknown side gives
            // an empty list.
            switch(side){
            case 1:          
                if(ay-mindist >= nodeLayout.getY()+nodeLayout.getHeight()) {
                    result.add(downstreamNode);
                }
                break;
            case 2:        
                if(dy+mindist <= nodeLayout.getY()) {
                    result.add(downstreamNode);
                }
                break;
            case 4:
                if(dx+mindist <= nodeLayout.getX()) {
                    result.add(downstreamNode);
                }   
                break;
            case 8:
                if(ax-mindist >= nodeLayout.getX()+nodeLayout.getWidth()) {
                    result.add(downstreamNode);
                }
                break;
            default:
                break;
            }                       
        }
        return result;
    }

    /**
     * Computes in which direction most of the nodes lie
     * at the sources or targets of the given edges.
     * 
     * @param lGraph layout
     * @param node reference node.
     * @param edges the edges.
     * @param isSource whether the sources or the targets are examined
     * @return the dominant side
     */
    public static byte dominantSideOfSpread(LayoutGraph lGraph, 
        Node node,
        EdgeList edges, boolean isSource) {
        
        NodeLayout nl = lGraph.getNodeLayout(node);
        double ax = nl.getX();
        double ay = nl.getY();
        double dx = ax + nl.getWidth();
        double dy = ay + nl.getHeight();


        // The indices are 0 above, 1 below, 2 left and 3 right. A diagonal node counts twice, and
        // a node overlapping the reference box on both axes counts nowhere. Ties resolve in the
        // order 1, 2, 8, 4 because of the strict comparisons, so with no edges the result is 1.
        double[] counts =  new double[4];

        for(EdgeCursor c = edges.edges(); c.ok(); c.next()){
            Node n = (isSource)
                    ? c.edge().getSource()
                    : c.edge().getTarget();
            NodeLayout nl2 = lGraph.getNodeLayout(n);
            if (nl2.getY() + nl2.getHeight() < ay) {
                counts[0]++;
            }
            if (nl2.getY() > dy) {
                counts[1]++;
            }
            if (nl2.getX() + nl2.getWidth() < ax) {
                counts[2]++;
            }
            if (nl2.getX() > dx)
                ++counts[3];
        }
        byte side = 1;
        double bestVal = counts[0];
        if (counts[1] > bestVal) { 
            bestVal = counts[1]; 
            side = 2;
        }

        if (counts[2] > bestVal) {
            bestVal = counts[2]; 
            side = 8;
        }

        if (counts[3] > bestVal) {
            bestVal = counts[3]; 
            side = 4;
        }

        return side;
    }         

    /**
     * Computes the dominant side for the given edges by counting
     * their constrained sides and the positions of their source nodes,
     * plus a bias towards the direction in which the sources are spread less.
     * 
     * @param lGraph layout 
     * @param node reference node            
     * @param edges edges at the reference node
     * @return best side for the edges
     */
    public static byte dominantSideOfEdge(LayoutGraph lGraph, 
        Node node,
        EdgeList edges){
            
        NodeLayout nl = lGraph.getNodeLayout(node);
        double ax = nl.getX();
        double ay = nl.getY();
        double dx = ax + nl.getWidth();
        double dy = ay + nl.getHeight();

        double[] counts =  new double[4];
        
        // take into account the target constraint of the first edge
        LayerPosition pos = 
            LayerPosition.ofTarget(lGraph, edges.firstEdge());
        if (pos != null && !pos.isFree()) {
            if(pos.atTop()) ++counts[0];
            if(pos.atBottom()) ++counts[1];
            if(pos.atLeft()) ++counts[2];
            if(pos.atRight())++counts[3];
        }
            
        // take into account the source constraint and source position of each edge
        for(EdgeCursor c = edges.edges(); c.ok(); c.next()){
            Edge current = c.edge();
            pos = LayerPosition.ofSource(lGraph, 
                current);
                                
            if (pos != null) {
                if(!pos.isFree()){
                    if (pos.atTop()) ++counts[0];
                    if (pos.atBottom()) ++counts[1];
                    if (pos.atLeft()) ++counts[2];
                    if (pos.atRight()) ++counts[3];
                }
            }

            NodeLayout nl2 = lGraph.getNodeLayout(current.getSource());
            if (nl2.getY() + nl2.getHeight() < ay) {
                counts[0]++;
            }
            if (nl2.getY() > dy) {
                counts[1]++;
            }
            if (nl2.getX() + nl2.getWidth() < ax) {
                counts[2]++;
            }
            if (nl2.getX() > dx) {
                ++counts[3];
            }
        }

        // The 0.5 breaks ties towards the axis across which the sources are less spread. For
        // example, counts {2,0,2,0} with a vertical spread become {2.5... no: {2,0,2.5,0.5}, so
        // the result is 8.
        if (isVerticallySpread(lGraph, edges)) {
            counts[2]+=0.5;
            counts[3]+=0.5;
        } else {
            counts[0]+=0.5;
            counts[1]+=0.5;
        }
            
        byte side = 1;
        double bestVal = counts[0];
        if(counts[1] > bestVal) { bestVal = counts[1]; side = 2;}
        if(counts[2] > bestVal) { bestVal = counts[2]; side = 8;}
        if(counts[3] > bestVal) { bestVal = counts[3]; side = 4;}

        return side;
    }
    
    /**
     * Compares the spread of the source nodes of the given edges
     * around their center.
     * 
     * @param lGraph layout
     * @param edges the edges
     * @return true, if the vertical spread is larger than the horizontal spread 
     */
    static boolean isVerticallySpread(LayoutGraph lGraph, EdgeList edges){
        // These are sums of squared deviations, not divided by the count. Both sums share the same
        // count, so the comparison is unaffected. For example, source centers (0,0) and (0,10)
        // give v=50 and h=0, so the result is true. Equal spread gives false, and with no edges
        // the centers are NaN, which also gives false.
        double xcenter = 0.0;
        double ycenter = 0.0;
        double hVariance = 0.0;
        double vVariance = 0.0;
        
        for(EdgeCursor c = edges.edges(); c.ok(); c.next()){
            Edge current = c.edge();
            xcenter += lGraph.getCenterX(current.getSource());
            ycenter += lGraph.getCenterY(current.getSource());                    
        }
        xcenter = xcenter/edges.size();
        ycenter = ycenter/edges.size();
        
        for(EdgeCursor c = edges.edges(); c.ok(); c.next()){
            double s;
            s = (xcenter-lGraph.getCenterX(c.edge().getSource()));
            hVariance += s*s;
            s = (ycenter-lGraph.getCenterY(c.edge().getSource()));
            vVariance += s*s;                          
        } 
        return (vVariance > hVariance);
    }

    /**
     * Returns the opposite of a given side
     * 
     * @param side side to retrieve the opposite of
     * @return opposite of side, or 0 for an unknown side
     */
    public static byte oppositeSide(byte side){
        byte result;
        switch(side){
        case 1:
            result = 2;
            break;
        case 2:
            result = 1;
            break;
        case 4:
            result = 8;
            break;
        case 8:
            result = 4;
            break;
        default: result =0;
        }
        return result;
    }

    
    /**
     * Decides if two points are on the same x-coordinate
     * 
     * @param p1 first point
     * @param p2 second point
     * @return true, if first and second point are on the same x-coordinate
     * 
     */
    public static boolean sameX (Point p1, Point p2) {
        // This is an exact double comparison with no tolerance.
        return  (p1.x == p2.x );
    }
    
    
    /**
     * Decides if two points are on the same y-coordinate
     * 
     * @param p1 first point
     * @param p2 second point
     * @return true, if first and second point are on the same y-coordinate
     * 
     */
    public static boolean sameY (Point p1, Point p2) {
        return  (p1.y == p2.y );
    }

    
    /**
     * Decides the side of a section, given by its first two points, relative to a node.
     * 
     * @param lGraph graph
     * @param n node referenced to 
     * @param sectionPoints section points to decide the side of  
     * @return the side
     */
    public static byte sideBetween(LayoutGraph lGraph, Node n, DoublyLinkedList sectionPoints) {
        // The list needs at least two points. If the first section is vertical, the result is 1 or
        // 2, decided by the start y against the node center. Otherwise it is 8 or 4, decided by
        // the start x. A start exactly on the center gives 2 or 4.
        Point start    =(Point) sectionPoints.valueAt(0);
        Point end =(Point) sectionPoints.valueAt(1);

        if (start.x == end.x) {
            if (start.y < lGraph.getCenterY(n)) 
                return 1;
            else 
            return 2;
        }
        if (start.x < lGraph.getCenterX(n)) 
            return 8;
        else 
        return 4;
    }
}
