/*
 * Adds edges around marked nodes in two passes that share the swaps list. collectSwaps visits
 * nodes that pass the filter, have an entry in the graph's swap map and have exactly one edge on
 * one side per EdgeRef.isLeft. Starting from an edge picked by the chooser, it goes once around
 * the node and records pairs of consecutive neighbours reached over the chosen side. applySwaps
 * replays those pairs in reverse. It flags an existing edge between a pair in weights, or adds a
 * new edge when exactly one candidate edge at each end leads to the same EdgeRef node.
 */
package bcc;

import java.util.ArrayList;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import layout.orthogonal.route.RouteKeys;
import app.routing2.EdgeRef;
import app.routing2.NodeRef;

public class BccEdgeFixer{

    private AttributeAccessor edgeFilter;
    /**
     * Swap records appended by collectSwaps and read by applySwaps; nothing here removes them, so
     * repeated collect calls accumulate.
     */
    private ArrayList swaps;
    private EdgeOrientation chooser;
    private DataMap weights;

    public BccEdgeFixer( AttributeAccessor attr_map,
                         EdgeOrientation chooser,
                         DataMap weights){
        edgeFilter = attr_map;
        this.chooser = chooser;
        this.weights = weights;
        swaps = new ArrayList( );
    }

    public void collectSwaps( EdgeRef edgeRef){
        DataMap2 smap;
        Segment nodes;
        Node node,
            prev,
            last;
        EdgeCursor edges;
        Edge right_edge,
            edge;
        boolean in_flag,
            out_flag;
        int[ ] edge_count;
        
        smap = edgeRef.getGraph( ).getMap( RouteKeys.SWAP_KEY);
        for( nodes = edgeRef.getGraph( ).nodes( );
             nodes.hasNext( );
             ){
            node = nodes.getHead( );
            if( edgeFilter.isMarked( node)){
                edges = node.adjacentEdges( );
                if( smap.get( node) != null){
                    edge_count = countSides( node, edgeRef);
                    // in_flag means exactly one left edge and out_flag exactly one other edge;
                    // when both hold, out_flag picks the start edge but edges of both sides are
                    // recorded.
                    in_flag = edge_count[ 0] == 1;
                    out_flag = edge_count[ 1] == 1;
                    right_edge = null;
                    if( out_flag)
                        right_edge = chooser.getFirstIncoming( node);
                    else if( in_flag)
                        right_edge = chooser.getFirstOutgoing( node);
                    if( right_edge != null){
                        // Rotate the cursor onto right_edge; advanceWrap cycles past the end, so
                        // the search wraps around the node's edges.
                        while( edges.hasNext( )){
                            if( edges.currentNode( ) == right_edge)
                                break;
                            edges.advanceWrap( );
                        }
                        // prev holds the target of the last recorded edge, starting with
                        // right_edge's target.
                        prev = right_edge.getTarget( );
                        edges.advanceWrap( );
                        // walk once around the node, starting after right_edge
                        while( edges.currentNode( ) != right_edge){
                            edge = edges.currentNode( );
                            last = prev;
                            // Example: out_flag with right_edge to A, followed by left edges to B
                            // and then C, gives Swap(node, A, B) and Swap(node, B, C).
                            if(( edgeRef.isLeft( edge) && out_flag) || ( !edgeRef.isLeft( edge) && in_flag)){
                                prev = edge.getTarget( );
                                swaps.add( new Swap( node, last, prev));
                            }
                            edges.advanceWrap( );
                        }
                    }
                }
            }
            nodes.next( );
        }
    }

    private int[ ] countSides( Node node,
                               EdgeRef edgeRef){
        int[ ] result;
        EdgeCursor edges;

        // result[0] counts adjacent edges that are left per EdgeRef and result[1] all others; one
        // left and three others gives {1, 3}.
        result = new int[ 2];
        for( edges = node.adjacentEdges( ); edges.hasNext( ); ){
            if( edgeRef.isLeft( edges.currentNode( )))
                result[ 0]++;
            else
                result[ 1]++;
            edges.next( );
        }
        return( result);
    }

    public void applySwaps( EdgeRef edgeRef){
        Node node,
            next;
        Graph graph;
        Swap swap;
        Edge right_edge,
            last_edge,
            prev,
            e,
            new_edge,
            existing_edge;
        EdgeCursor edges;
        int count;
        int[ ] edge_count;
        boolean in_flag;
        NodeRef left2,
            right2;
        
        graph = edgeRef.getGraph( );
        for( int i = swaps.size( ) - 1; i >= 0; i--){      // reverse order
            swap = ( Swap)swaps.get( i);
            node = swap.getSecond( );
            next = swap.getThird( );
            existing_edge = node.edgeTo( next);
            // An edge from node to next that is already present is only flagged; otherwise a new
            // one is made only if the checks below pass.
            if( existing_edge == null){
                right_edge = null;
                prev = null;
                count = 0;
                // in_flag is taken from the side counts of the swap's first node at apply time.
                edge_count = countSides( swap.getFirst( ), edgeRef);
                in_flag = edge_count[ 0] == 1;
                for( edges = node.adjacentEdges( ); edges.hasNext( ); ){
                    e = edges.currentNode( );
                    // Candidates at node have attachTo 2 when in_flag and attachTo 1 otherwise.
                    // The last candidate becomes right_edge, and prev is the mapped edge just
                    // before it in cyclic order, read by stepping the cursor back and then forward
                    // again.
                    if(( chooser.attachTo( e) == 2 && in_flag) || ( chooser.attachTo( e) == 1 && !in_flag)){
                        right_edge = e;
                        edges.retreatWrap( );
                        prev = edgeRef.mapEdge( edges.currentNode( ));
                        edges.advanceWrap( );
                        count++;
                    }
                    edges.next( );
                }
                last_edge = null;
                for( edges = next.adjacentEdges( ); edges.hasNext( ); ){
                    e = edges.currentNode( );
                    if(( chooser.attachTo( e) == 2 && in_flag) || ( chooser.attachTo( e) == 1 && !in_flag)){
                        last_edge = e;
                        count++;
                    }
                    edges.next( );
                }
                if( last_edge != null && right_edge != null){
                    left2 = edgeRef.nodeOf( edgeRef.mapEdge( last_edge));
                    right2 = edgeRef.nodeOf( right_edge);
                    // count == 2 requires exactly one candidate at each end, and both must resolve
                    // to the same EdgeRef node, where the new edge goes between prev and the
                    // mapped last_edge.
                    if(( count == 2) && ( right2 == left2)){
                        new_edge = graph.createEdge( node, next);
                        weights.setFlag( new_edge, true);
                        chooser.setKind( new_edge, 0);
                        edgeRef.registerEdge( new_edge);
                        edgeRef.insertEdgeBetween( right2, new_edge, prev, edgeRef.mapEdge( last_edge));
                    }
                }
            } else
                weights.setFlag( existing_edge, true);
        }
    }

    /**
     * Holds the walked node and two consecutive neighbour targets found around it. applySwaps uses
     * the second and third as the ends of the edge to add and the first for its side counts.
     */
    class Swap{

        private Node node1,
            node2,
            node3;

        public Swap( Node n1, Node n2, Node n3){
            node1 = n1;
            node2 = n2;
            node3 = n3;
        }

        public Node getFirst( ){
            return( node1);
        }
        
        public Node getSecond( ){
            return( node2);
        }
        
        public Node getThird( ){
            return( node3);
        }
        
    }

}
