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

/**
 * Rewires, for each collected edge, one edge of its original node according to that edge's
 * direction and count.
 */
public class f
{
  private NodeGraph a;
  private EdgeList do_;
  private GraphPruner if_;
  /**
   * A value of -1 or any other non-positive value leaves the spacing step at the end of a()
   * disabled.
   */
  private double for_ = -1;
  
//-------------------------------------------------------
// PUBLIC INETRFACE
//-------------------------------------------------------

  public void a( double v )
  {
  	for_ = v;
  }

  
//-------------------------------------------------------
// INITIALIZATION
//-------------------------------------------------------

  public f() { }
  
  public void a( NodeGraph context )
  {
    a = context;
  }
  
  public void a( Graph g )
  {
    DataMap2 gset = g.getDataProvider( TreeComponentLayouter.DUMMY_NODE_KEY );
    do_ = new EdgeList();
    if_ = new GraphPruner( g );
    for( Segment segment = g.nodes();
        segment.ok(); 
        segment.next() )
    {
      Node node = segment.node();
      // Nodes are only collected when the map exists and marks them; a null map leaves the list
      // empty.
      if( gset != null && gset.getBoolean( node ) )
      {
        if( node.inDegree() > 0 )
          do_.add( node.firstInEdge() );
        else
          do_.add( node.firstOutEdge() );
        if_.hide( node );
      }
    }
  }
  
//-------------------------------------------------------
// EXECUTION
//-------------------------------------------------------

  public void a()
  { 
    LayoutGraph g = (LayoutGraph)a.getGraph();
    EdgeRef planarizer = a.getEdgeRef();
    double gap = 0;
    for( EdgeCursor nc = do_.cursor(); nc.ok(); nc.next() )
    {
      Edge e1 = nc.edge();
      Node n = e1.getTarget();  
      Node originalNode = e1.getSource();  
      
      g.reinsertNode( n );
      boolean rewired = false;
      // modify the edges of the original nodes
      for( EdgeCursor nc2 = originalNode.outEdges(); nc2.ok(); nc2.next() )
      {
        Edge e2 = nc2.edge();
        EdgeDirection dir = a.getEdgeDirection( e2 );
        int count = a.getAngle( e2 );
        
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
         	a.setShape( e1, "<^" );
         	// e2 keeps 1 and e1 gets count - 1, so the two together still carry count.
         	a.setAngle( e2, 1 );
         	a.setAngle( e1, count - 1 );
         	a.setAngle( e4, 4 );
         	// The first two directions take half of the width of n, the other two half of its height.
         	gap = 0.5 * g.getWidth( n );
        }
        else if ( dir.includes( EdgeDirection.DOWN ) )
        {
         	a.setShape( e1, ">_" );
         	a.setAngle( e2, 1 );
         	a.setAngle( e1, count - 1 );
         	a.setAngle( e4, 4 );
        	gap = 0.5 * g.getWidth( n );
        }
        else if ( dir.includes( EdgeDirection.RIGHT ) )
        {
        	a.setShape( e1, "^>" );
        	a.setAngle( e2, 1 );
        	a.setAngle( e1, count - 1 );
        	a.setAngle( e4, 4 );
         	gap = 0.5 * g.getHeight( n );
        }
        else if ( dir.includes( EdgeDirection.LEFT ) )
        {
        	a.setShape( e1, "_<" );
        	a.setAngle( e2, 1 );
        	a.setAngle( e1, count - 1 );
        	a.setAngle( e4, 4 );
        	gap = 0.5 * g.getHeight( n );
        }
        else
        	throw new IllegalStateException( "Unknown direction!" );
        a.refresh( e1 );
        rewired = true;
        // Only the first edge with a positive count is rewired per node.
        break;        
      }
      
  		if ( for_ > 0.0 && rewired )
  		{
  			// puts the bend node into e1: its two pieces become two edges
  			a.finish();
		  	// need space to the left and the right ...        
		  	Edge e2 = n.firstOutEdge().getTarget().getEdgeTo( originalNode );  
		  	// For example, gap 15 with for_ 4 gives ceil(3.75) = 4.
		  	int v = (int)Math.ceil( gap / for_ );
		  	a.setMinDistance( e2, v );
		  	a.setMinDistance( planarizer.getReverse( e2 ), v );
  		}			
    }
  }
}
