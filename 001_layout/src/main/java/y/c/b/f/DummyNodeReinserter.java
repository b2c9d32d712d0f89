/*
 * Hides the nodes flagged under TreeComponentLayouter.DUMMY_NODE_KEY, then reinserts each one into
 * the context's LayoutGraph as a leaf beside an edge of the node it hung from. hideDummyNodes(g)
 * records one edge per flagged node and hides that node. setContext must be called before
 * reinsertDummyNodes(), which reads the graph, the EdgeRef and edge data from the context and can
 * reserve grid space for each node.
 */
package y.c.b.f;

import app.util.GraphPruner;
import app.layout.ports.TreeComponentLayouter;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import app.geometry.NodeGraph;
import app.labellayout.LayoutGraph;
import app.layout.split.EdgeDirection;
import app.routing2.EdgeRef;

public class DummyNodeReinserter
{
  /**
   * Supplies the graph, the EdgeRef and the per-edge direction, angle, shape and distance values.
   */
  private NodeGraph context;
  /**
   * One edge per hidden dummy node, in hiding order; reinsertion takes its target as the dummy and
   * its source as the node it attaches to.
   */
  private EdgeList dummyEdges;
  private GraphPruner pruner;
  /**
   * A value of -1 or any other non-positive value leaves the spacing step at the end of
   * reinsertDummyNodes() disabled.
   */
  private double gridSpacing = -1;
  
//-------------------------------------------------------
// PUBLIC INETRFACE
//-------------------------------------------------------

  public void setGridSpacing( double v )
  {
  	gridSpacing = v;
  }

  
//-------------------------------------------------------
// INITIALIZATION
//-------------------------------------------------------

  public DummyNodeReinserter() { }
  
  public void setContext( NodeGraph context )
  {
    this.context = context;
  }
  
  public void hideDummyNodes( Graph g )
  {
    // When no provider is registered under the key, gset is null and no node is hidden.
    DataMap2 gset = g.getDataProvider( TreeComponentLayouter.DUMMY_NODE_KEY );
    dummyEdges = new EdgeList();
    pruner = new GraphPruner( g );
    for( Segment segment = g.nodes();
        segment.ok(); 
        segment.next() )
    {
      Node node = segment.node();
      if( gset != null && gset.getBoolean( node ) )
      {
        if( node.inDegree() > 0 )
          dummyEdges.add( node.firstInEdge() );
        else
          dummyEdges.add( node.firstOutEdge() );
        pruner.hide( node );
      }
    }
  }
  
//-------------------------------------------------------
// EXECUTION
//-------------------------------------------------------

  public void reinsertDummyNodes()
  { 
    LayoutGraph g = (LayoutGraph)context.getGraph();
    EdgeRef planarizer = context.getEdgeRef();
    double gap = 0;
    for( EdgeCursor nc = dummyEdges.cursor(); nc.ok(); nc.next() )
    {
      Edge e1 = nc.edge();
      Node n = e1.getTarget();  
      Node originalNode = e1.getSource();  
      
      g.reinsertNode( n );
      // Stays false when no out-edge of originalNode has a positive angle, and the spacing step is
      // then skipped.
      boolean rewired = false;
      // modify the edges of the original nodes
      for( EdgeCursor nc2 = originalNode.outEdges(); nc2.ok(); nc2.next() )
      {
        Edge e2 = nc2.edge();
        EdgeDirection dir = context.getEdgeDirection( e2 );
        int count = context.getAngle( e2 );
        
        if ( count <= 0 )
        	continue;
        
        // make new edge
        Edge e5 = planarizer.getReverse( e2.getPrevOut() != null ? e2.getPrevOut() : originalNode.lastOutEdge() );
        g.reinsertEdge( e1 );
        planarizer.insertLeafEdge( e1, e5 );
        g.moveEdge( e1, originalNode, e2, 1, n, null, 1 );
        Edge e4 = planarizer.getReverse( e1 );
        planarizer.addTargetEdge( e1 );
        planarizer.addSourceEdge( e4 );
        if ( dir.includes( EdgeDirection.UP ) )
        {
         	context.setShape( e1, "<^" );
         	// The angle count of e2 is split between e2 and e1: for count 3, e2 keeps 1 and e1
         	// gets 2, so the total stays 3; e4, the reverse of e1, gets 4.
         	context.setAngle( e2, 1 );
         	context.setAngle( e1, count - 1 );
         	context.setAngle( e4, 4 );
         	// The first two directions take half of the width of n, the other two half of its height.
         	gap = 0.5 * g.getWidth( n );
        }
        else if ( dir.includes( EdgeDirection.DOWN ) )
        {
         	context.setShape( e1, ">_" );
         	context.setAngle( e2, 1 );
         	context.setAngle( e1, count - 1 );
         	context.setAngle( e4, 4 );
        	gap = 0.5 * g.getWidth( n );
        }
        else if ( dir.includes( EdgeDirection.RIGHT ) )
        {
        	context.setShape( e1, "^>" );
        	context.setAngle( e2, 1 );
        	context.setAngle( e1, count - 1 );
        	context.setAngle( e4, 4 );
         	gap = 0.5 * g.getHeight( n );
        }
        else if ( dir.includes( EdgeDirection.LEFT ) )
        {
        	context.setShape( e1, "_<" );
        	context.setAngle( e2, 1 );
        	context.setAngle( e1, count - 1 );
        	context.setAngle( e4, 4 );
        	gap = 0.5 * g.getHeight( n );
        }
        else
        	throw new IllegalStateException( "Unknown direction!" );
        context.refresh( e1 );
        rewired = true;
        break;        
      }
      
  		// gap holds this dummy's value here, because rewired is only true after one of the four
  		// direction branches has set it.
  		if ( gridSpacing > 0.0 && rewired )
  		{
  			// puts the bend node into e1: its two pieces become two edges
  			context.finish();
		  	// need space to the left and the right ...        
		  	Edge e2 = n.firstOutEdge().getTarget().getEdgeTo( originalNode );  
		  	// For example, gap 15 with grid spacing 4 gives ceil(3.75) = 4.
		  	int v = (int)Math.ceil( gap / gridSpacing );
		  	// The same minimum distance, in grid units, is set on the edge to originalNode and on
		  	// its reverse.
		  	context.setMinDistance( e2, v );
		  	context.setMinDistance( planarizer.getReverse( e2 ), v );
  		}			
    }
  }
}
