/*
 * Removes parallel edges so that at most one edge joins a node to any neighbour, and records what
 * was removed. mergeParallel chooses the kept edge by the cut map and the flag filter, and adds
 * each removed edge to a group list owned by the kept edge. countGroup reports group sizes, and
 * splitCuts divides all removed edges by cut status. applyGroups releases the group map, so it
 * should follow any countGroup calls.
 */
package bcc;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.routing2.EdgeRef;

public class BccMerger{

    private DataMap2 cutMap;
    private DataMap2 flagged;
    private EdgeList removed;
    private DataMap groups;
    private Graph graph;

    public BccMerger( Graph g, DataMap2 cut_map, DataMap2 flags){
        graph = g;
        cutMap = cut_map;
        flagged = flags;
        removed = new EdgeList( );
        groups = graph.edgeMap( );
    }

    public void mergeParallel( ){
        AttributeAccessor nodes;
        Segment g_nodes;
        Node node,
            other_node;
        Edge mapped_edge,
            removed_edge;
        EdgeCursor node_edges;
        Edge current_edge;

        nodes = graph.nodeAttributes( );
        for( g_nodes = graph.nodes( ); g_nodes.hasNext( ); ){
            node = g_nodes.getHead( );
            for( node_edges = node.edges( ); node_edges.hasNext( ); ){
                current_edge = node_edges.currentNode( );
                other_node = current_edge.getOpposite( node);
                // nodes is per-node scratch: while a node is visited, it maps each neighbour to
                // the edge currently kept toward it.
                mapped_edge = ( Edge)nodes.get( other_node);
                if( mapped_edge != current_edge){
                    if( mapped_edge == null)
                        nodes.set( other_node, current_edge);
                    else{
                        // test for removal
                        // one is cut edge-- use cut edge, remove other
                        // neither is cut, flag is used-- use flagged edge, remove other
                        // no criteria-- remove the current edge
                        if( groups.get( mapped_edge) == null)
                            groups.put( mapped_edge, new EdgeList( ));
                        // The current edge replaces the recorded one when only the current edge is
                        // cut, or when only the current edge is accepted by flagged; either clause
                        // alone is enough. Otherwise the current edge is removed.
                        if(( !isCut( mapped_edge) && isCut( current_edge)) || ( !flagged.accepts( mapped_edge) && flagged.accepts( current_edge))){     // first test cut edge 
                            removed_edge = mapped_edge;
                            nodes.set( other_node, current_edge);
                            EdgeList list = ( EdgeList)groups.get( mapped_edge);
                            // The group list moves to the kept edge and the removed edge's entry
                            // is cleared, so countGroup on that edge then returns 1.
                            groups.put( current_edge, list);
                            groups.put( mapped_edge, null);
                            list.add( removed_edge);
                            removed.track( removed_edge);
                            graph.removeEdge( removed_edge);
                        } else{
                            removed_edge = current_edge;
                            ( ( EdgeList)groups.get( mapped_edge)).add( removed_edge);
                            removed.track( removed_edge);
                            graph.removeEdge( removed_edge);
                        }
                    }
                }
                node_edges.next( );
            }
            // Every removed edge shares its far end with a kept edge of this node, so clearing
            // through the remaining edges resets each scratch entry set in this pass.
            for( node_edges = node.edges( ); node_edges.hasNext( ); ){
                other_node = node_edges.currentNode( ).getOpposite( node);
                nodes.set( other_node, null);
                node_edges.next( );
            }
            g_nodes.next( );
        }
        graph.release( nodes);
    }

    public int countGroup( Edge edge){
        int count;

        // Example: a kept edge that absorbed two parallel edges returns 3; an edge without a list
        // returns 1.
        count = 1;
        if( groups.get( edge) != null)
            count += ( ( EdgeList)groups.get( edge)).size( );
        return( count);
    }

    public void applyGroups( ){
        graph.release( groups);
    }

    public void splitCuts( EdgeRef ref,
                           EdgeList non_cut,
                           EdgeList cut_edges){
        EdgeCursor edges;
        Edge current_edge;

        // Appends to the caller's lists without clearing them.
        for( edges = removed.cursor( ); edges.hasNext( ); ){
            current_edge = edges.currentNode( );
            if( isCut( current_edge))
                cut_edges.add( current_edge);
            else
                non_cut.add( current_edge);
            edges.next( );
        }
    }

    private boolean isCut( Edge edge){
        // Only the value 1 counts as cut.
        return( cutMap.getInt( edge) == 1);
    }
    
}
