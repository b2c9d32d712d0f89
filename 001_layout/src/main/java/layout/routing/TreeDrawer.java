/*
 * Lays out a graph as a tree when its first layer holds exactly one node and no node has more than
 * one incoming edge; otherwise it hands the whole job to a Drawer delegate. The border setters
 * keep the delegate in step with this object so either path sees the same settings. In the tree
 * case the layer sequences are placed first, and then an EdgeRouter drives SubtreePlacer, which
 * sets child subtrees side by side and centers each parent over its median children.
 */
package layout.routing;

import app.core.DataMap2;
import app.core.Edge;
import app.core.Node;
import app.core.EdgePath;
import app.core.Segment;
import geom.Segment2;
import app.labellayout.LayoutGraph;
import app.layout.ports.BaseLayouter;
import app.layout.ports.EdgeRouter;
import app.layout.ports.LayoutCallback;
import app.util.Log;
import java.awt.geom.Rectangle2D;

public class TreeDrawer extends AbstractCostModel {

    @Override public void setBorderRight( double den ) {
        super.setBorderRight( den );
        delegate.setBorderRight( den );
    }

    @Override public void setBorderTop( double hmin ) {
        super.setBorderTop( hmin );
        delegate.setBorderTop( hmin );
    }

    /**
     * Unlike the two setters above, this one and setBorderBottom write the inherited field
     * directly instead of calling super.
     */
    @Override public void setBorderLeft( double preferredLength ) {
        this.preferredLength = preferredLength;
        delegate.setBorderLeft( preferredLength );
    }

    @Override public void setBorderBottom( double maxLength ) {
        this.maxLength = maxLength;
        delegate.setBorderBottom( maxLength );
    }


    /**
     * Gets the whole layout when the graph is not a tree. A new delegate set through setDelegate
     * does not receive border values set earlier, so setDelegate should come before the setters.
     */
    private Drawer delegate = new CoordinateAssigner();

    public void setDelegate( Drawer delegate ) {
        this.delegate = delegate;
    }

    /**
     * paths must hold at least one entry, since paths[0] is read without a check. costs reaches
     * only the delegate; the tree branch does not use it.
     */
    protected void assignCosts( EdgePath paths[], DataMap2 costs ) {
        LayoutGraph graph = this.graph;

        // Passed on before the tree test, so the delegate has the excluded nodes in either branch.
        if (delegate != null && excludedNodes != null) {
          delegate.setLayerIndex(excludedNodes);
        }

        // A tree needs exactly one node in the first layer, its root; anything else falls back to
        // the delegate.
        if( paths[0].size() != 1 ) {
            Log.log( this, "Treedrawer: Not a tree !" );
            delegate.drawNodes( graph, paths, costs );
            return;
        }
        Segment nodes = graph.nodes();
        // A node with more than one incoming edge also rules out a tree, and the scan stops at the
        // first such node.
        while( nodes.valid() ) {
            if( nodes.getHead().inDegree() > 1 ) {
                Log.log( this, "Treedrawer: Not a tree !" );
                delegate.drawNodes( graph, paths, costs );
                return;
            }
            nodes.next();
        }
        Log.log( this, "Treedrawer: It's a tree !" );

        Segment layers[] = new Segment[paths.length];
        for( int i = 0; i < paths.length; i++ ) 
            layers[i] = paths[i].getSegment();

        placeSequences( graph, layers );

        EdgeRouter router = new EdgeRouter();
        router.setPlacer( new SubtreePlacer( getPreferredLength() ) );
        // The callback does nothing for each node, so routing leaves no extra per-node work.
        router.setCallback( new LayoutCallback() {
            public void apply( LayoutGraph graph, Node node ) {
            }
        } );
        router.prepare();
        router.route( graph );
    }

    /**
     * Builds each node's result from its children's results, and getDirection gives the same value
     * for every node.
     */
    public static class SubtreePlacer extends BaseLayouter {

        private final double spc;

        public SubtreePlacer( double spc ) {
            this.spc = spc;
        }

        protected byte getDirection( Node node ) {
            return -2;
        }

        protected EdgeRouter.RouteResult createData( Node node, byte direction ) {
            EdgeRouter.RouteResult result;
            EdgeRouter.RouteResult loop;
            EdgeRouter.RouteResult data = null;

            // A leaf's result is only its own target data.
            if( node.outDegree() == 0 ) {
                result = getTargetData( node );
            } else {

                result = getTargetData( node );
                Rectangle2D bnds = result.getBounds();

                double lft =  Double.MAX_VALUE;
                double rt = -Double.MAX_VALUE;
                Segment2 lseg = null;

                double px = 0.0d;

                Edge edge = node.firstOutEdge();
                for( int count = 0; edge != null; count++ ) {
                    loop = getSourceData( edge.getTarget() );

                    loop.advanceTo( loop.getPosition(), 0.0d );

                    if( lseg == null ) {
                        lseg = loop.getSegment( 1 );
                    } else {
                        // Each child after the first is moved along x by spc minus the distance
                        // from lseg to its segment 3, so it sits spc from the shape built so far.
                        loop.shift( -lseg.distanceTo( loop.getSegment( 3 ) ) + spc, 0.0d );

                        lseg.setNext( loop.getSegment( 1 ) );
                    }

                    lft = Math.min( lft, loop.getPosition() );
                    rt  = Math.max( rt,  loop.getPosition() );

                    if( data == null ) {
                        data = loop;
                    } else {
                        data.append( loop );
                    }

                    // For outDegree 4, med = 1 and px becomes the mean of the positions of
                    // children 1 and 2. For outDegree 3, med = 1 and px is the position of child
                    // 1. With one child, med = 0 and px is that child's position.
                    boolean even = (node.outDegree() & 1) == 0;
                    int med = node.outDegree() % 2 == 1 ? (node.outDegree() - 1) / 2 : node.outDegree() / 2 - 1;

                    if( even ) {
                        if( count == med ) {
                            px = loop.getPosition();
                        } else if( count == med + 1 ) {
                            px = ( px + loop.getPosition() ) * 0.5;
                        }
                    } else {
                        if( count == med ) {
                            px = loop.getPosition();
                        }
                    }

                    // Children are visited from firstOutEdge on through nextOutEdge, and count
                    // follows that order.
                    edge = edge.nextOutEdge();
                }

                // Shifting by px minus the center of the node's own bounds centers the parent over
                // its median children; the collected child data is then added to the result.
                result.shift( px - bnds.getCenterX(), 0.0d );
                result.append( data );
            }
            return result;
        }
    }
}
