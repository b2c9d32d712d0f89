package bcc;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;

class ComponentFinder{

    /**
     * Unvisited is null, so a node with no stored state counts as unvisited.
     */
    private static final Object NONE = null;
    private static final Object ACTIVE = new Object( );
    private static final Object FINISHED = new Object( );

    //
    // Depth-first search starting at every node without (accepted)
    // edges; returns the visited nodes in the order they finish.
    //
    public static EdgePath collectFringe( Graph graph,
                                          DataMap2 lock){
        EdgePath fringe,
            next_nodes;
        AttributeAccessor states;
        Segment nodes;
        Node node,
            current_node,
            neighbor_node;
        EdgeCursor edges,
            neighs;
        int degree;
        Edge edge;

        fringe = new EdgePath( );
        next_nodes = new EdgePath( );
        states = graph.nodeAttributes( );
        for( nodes = graph.nodes( ); nodes.hasNext( ); ){
            node = nodes.getHead( );
            degree = 0;
            // With a lock, only accepted outgoing edges count toward the degree. Without one, all
            // outgoing edges count.
            if( lock != null){
                edges = node.outEdges( );
                while( edges.hasNext( )){
                    if( lock.accepts( edges.currentNode( )))
                        degree++;
                    edges.next( );
                }
            } else
                degree = node.outDegree( );
            if( degree == 0){
                next_nodes.push( node);
                while( !next_nodes.isEmpty( )){
                    current_node = ( Node)next_nodes.pop( );
                    // Second pop of an active node: everything pushed above it is done, so it
                    // finishes and joins the fringe in post-order.
                    if( states.get( current_node) == ACTIVE){
                        states.set( current_node, FINISHED);
                        fringe.add( current_node);
                    }
                    else if( states.get( current_node) == NONE){
                        states.set( current_node, ACTIVE);
                        // Pushed back beneath its neighbours so it is popped again after them.
                        next_nodes.push( current_node);
                        neighs = current_node.adjacentEdges( );
                        while( neighs.hasNext( )){
                            edge = neighs.currentNode( );
                            if( lock == null || lock.accepts( edge)){
                                // Only the source end is followed, so the search runs against the
                                // accepted edges and every node finishes after its sources. When the
                                // current node is the source, it is already active and nothing is
                                // pushed.
                                neighbor_node = edge.getSource( );
                                if( states.get( neighbor_node) == NONE)
                                    next_nodes.push( neighbor_node);
                            }
                            neighs.next( );
                        }
                    }
                }
            }
            nodes.next( );
        }
        // States persist across start nodes, so a node reached from an earlier start is never
        // added twice.
        graph.release( states);
        return( fringe);
    }

}
