/*
 * Splits a graph's edges into lists that are returned as blocks, in one of two ways. splitBlocks
 * gives every edge touching a node of a chain from GraphUtils.findChains its own single-edge
 * block, and gathers the other edges into one final block. splitBlocksByArticulation starts from
 * the edge components counted by Connectivity and merges those that meet at a marked node under
 * two different edge kinds. It then returns the merged groups. It reads the marks map, so setMarks
 * must be called before it.
 */
package bcc;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.dominators.Connectivity;
import app.dominators.GraphUtils;
import app.routing2.EdgeRef;
import app.routing2.EdgeSource;
import app.routing2.RouterBase;
import app.util.Log;

public class BccComputer extends RouterBase{

    /**
     * Edge map read by splitBlocksByArticulation. At a marked node, an edge with value 1 counts as
     * right when that node is its source and as left otherwise; any other value counts as rest.
     */
    private DataMap marks;

    public BccComputer( EdgeSource edgeSrc){
        super( edgeSrc);
    }

    protected EdgeList[ ] splitBlocks( EdgeRef edgeRef){
        Graph g;
        EdgePath[ ] chain;
        boolean[ ] marked;
        Segment nodes;
        EdgeCursor neighs;
        EdgePath path;
        DoublyLinkedList final_blocks;
        EdgeList single, remain;
        EdgeCursor edges;
        Edge edge;
        g = edgeRef.getGraph( );
        chain = GraphUtils.findChains( g);
        // Indexed by edge index, so there is one slot per edge of g.
        marked = new boolean[ g.edgeCount( )];
        // mark every edge touching a node of a chain
        for( int i = 0; i < chain.length; i++){
            path = chain[ i];
            // pop() is applied to each chain before its segments are walked, so only what remains
            // on the path is visited.
            path.pop( );
            nodes = path.segments( );
            while( nodes.hasNext( )){
                neighs = nodes.getHead( ).edges( );
                while( neighs.hasNext( )){
                    marked[ neighs.currentNode( ).index( )] = true;
                    neighs.next( );
                }
                nodes.next( );
            }
        }
        final_blocks = new DoublyLinkedList( );
        remain = new EdgeList( );
        for( edges = g.edges( ); edges.hasNext( ); ){
            edge = edges.currentNode( );
            // Example: with edges e0 to e4 where e1 and e3 are marked, the result is [e1], [e3],
            // then [e0, e2, e4]. The unmarked list is added only when nonempty, so a graph with
            // every edge marked yields only singletons.
            if( marked[ edge.index( )]){
                single = new EdgeList( );
                single.add( edge);
                final_blocks.add( single);
            } else
                remain.add( edge);
            edges.next( );
        }
        if( remain.size( ) > 0)
            final_blocks.add( remain);
        Log.log( this, 0, "Result-BCCs: " + final_blocks.size( ));
        return( EdgeList[ ])final_blocks.toArray( new EdgeList[ final_blocks.size( )]);
    }

    protected EdgeList[ ] splitBlocksByArticulation( EdgeRef edgeRef){
        Graph g;
        DataMap stack;
        AttributeAccessor blocks;
        int count;
        EdgeList[ ] restmap;
        EdgeCursor neigh;
        Edge edge;
        Segment nodes;
        EdgeList[ ] blks;
        int block;
        boolean[ ] left,
            right,
            rest;
        Node node;
        int start;
        DoublyLinkedList final_blocks;
        g = edgeRef.getGraph( );
        blocks = g.nodeAttributes( );
        stack = g.edgeMap( );
        // The count fills stack with one component index per edge, read below as 0 to count-1, and
        // blocks.isMarked selects the nodes handled as articulation points.
        count = Connectivity.countEdgeComponentsMarked( g, stack, blocks);
        // blks is used only for its length in the log line.
        blks = Connectivity.groupEdgesByComponent( g, stack, count);
        Log.log( this, 0, "BCCs: " + blks.length);
        for( nodes = g.nodes( ); nodes.hasNext( ); ){
            node = nodes.getHead( );
            if( blocks.isMarked( node)){
                Log.log( this, 0, "AP: " + node);
                left = new boolean[ count];
                right = new boolean[ count];
                rest = new boolean[ count];
                // Each incident edge sets one flag for its component: right when marked 1 and this
                // node is its source, left when marked 1 and this node is not its source, rest
                // otherwise.
                for( neigh = node.edges( ); neigh.hasNext( ); ){
                    edge = neigh.currentNode( );
                    block = stack.getInt( edge);
                    if( marks.getInt( edge) == 1){
                        if( edge.getSource( ) == node)
                            right[ block] = true;
                        else
                            left[ block] = true;
                    } else
                        rest[ block] = true;
                    neigh.next( );
                }
                for( int i = 0; i < count; i++)
                    Log.log( this, 0, i + ". " + right[ i] + " " + left[ i] + " " + rest[ i]);
                start = -1;
                // start becomes the lowest component index where at least two of the three kinds
                // meet; the break only stops the search once a second such index is found.
                for( int i = 0; i < count; i++){
                    if(( left[ i] && right[ i]) || ( right[ i] && rest[ i]) || ( left[ i] && rest[ i])){
                        if( start < 0)
                            start = i;
                        else
                            break;
                    }
                }
                // merge all blocks shared by two edge kinds at this node into the first one
                if( start >= 0)
                    for( neigh = g.edges( ); neigh.hasNext( ); ){
                        // Example: right[0], rest[0], left[2] and rest[2] set gives start 0, and
                        // every edge in the whole graph labelled 0 or 2 is relabelled 0. Labels
                        // change in place, so nodes visited later read the merged labels.
                        int bindx = stack.getInt( neigh.currentNode( ));
                        if(( left[ bindx] && right[ bindx]) || ( right[ bindx] && rest[ bindx]) || ( left[ bindx] && rest[ bindx])){
                            stack.setInt( neigh.currentNode( ), start);
                        }
                        neigh.next( );
                    }
            }
            nodes.next( );
        }
        // Edges are grouped by final label. Labels emptied by merging stay null and are skipped,
        // so the result is ordered by ascending label.
        restmap= new EdgeList[ count];
        for( neigh = g.edges( ); neigh.hasNext( ); ){
            start = stack.getInt( neigh.currentNode( ));
            if( restmap[ start] == null)
                restmap[ start] = new EdgeList( );
            restmap[ start].add( neigh.currentNode( ));
            neigh.next( );
        }
        final_blocks = new DoublyLinkedList( );
        for( int i = 0; i < count; i++)
            if( restmap[ i] != null)
                final_blocks.add( restmap[ i]);
        // Both scratch maps taken from g are released before returning.
        g.release( blocks);
        g.release( stack);
        Log.log( this, 0, "Result-BCCs: " + final_blocks.size( ));
        return( EdgeList[ ])final_blocks.toArray( new EdgeList[ final_blocks.size( )]);
    }

    public void setMarks( DataMap mark){
        marks = mark;
    }

    public void clearState( DataMap tags){
    }

    public Node getPreferredSource( ){
        return( null);
    }

    public Node getPreferredTarget( ){
        return( null);
    }
}
