package y.c.b.f;

import app.util.GraphPruner;
import app.layout.ports.m;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;

/**
 * Rewires, for each collected edge, one edge of its original node according to that edge's
 * direction and count.
 */
public class f
{
  private g a;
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
  
  public void a( g context )
  {
    a = context;
  }
  
  public void a( Graph g )
  {
    DataMap2 gset = g.getDataProvider( m.ms );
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
        if( node.outDegree() > 0 )
          do_.add( node.firstOutEdge() );
        else
          do_.add( node.firstInEdge() );
        if_.hide( node );
      }
    }
  }
  
//-------------------------------------------------------
// EXECUTION
//-------------------------------------------------------

  public void a()
  { 
    y.c.m g = (y.c.m)a.g();
    y.c.i.h planarizer = (y.c.i.h)a.d();
    double gap = 0;
    for( EdgeCursor nc = do_.cursor(); nc.ok(); nc.next() )
    {
      Edge e1 = nc.edge();
      Node n = e1.getTarget();  
      Node originalNode = e1.getSource();  
      
      g.try__4( n );
      // modify the edges of the original nodes
      for( EdgeCursor nc2 = originalNode.outEdges(); nc2.ok(); nc2.next() )
      {
        Edge e2 = nc2.edge();
        b dir = a.case__2( e2 );
        int count = a.int__3( e2 );
        
        if ( count <= 0 )
        	continue;
        
        // make new edge
        Edge e5 = planarizer.byte_( planarizer.try_( e2 ) );
        g.a( e1 );
        planarizer.a( e1, e5, null );
        g.a( e1, e2, null, 1, 1 );
        Edge e4 = planarizer.byte_( e1 );
        planarizer.b( e1 );
        planarizer.char__2( e4 );
        if ( dir.if__3( b.do_ ) )
        {
         	a.a( e1, "<^" );
         	// e2 keeps 1 and e1 gets count - 1, so the two together still carry count.
         	a.if__2( e2, 1 );
         	a.if__2( e1, count - 1 );
         	a.if__2( e4, 4 );
         	// The first two directions take half of g.d(n), the other two half of g.k(n).
         	gap = 0.5 * g.d( n );
        }
        else if ( dir.if__3( b.new_ ) )
        {
         	a.a( e1, ">_" );
         	a.if__2( e2, 1 );
         	a.if__2( e1, count - 1 );
         	a.if__2( e4, 4 );
        	gap = 0.5 * g.d( n );
        }
        else if ( dir.if__3( b.byte_ ) )
        {
        	a.a( e1, "^>" );
        	a.if__2( e2, 1 );
        	a.if__2( e1, count - 1 );
        	a.if__2( e4, 4 );
         	gap = 0.5 * g.k( n );
        }
        else if ( dir.if__3( b.case_ ) )
        {
        	a.a( e1, "_<" );
        	a.if__2( e2, 1 );
        	a.if__2( e1, count - 1 );
        	a.if__2( e4, 4 );
        	gap = 0.5 * g.k( n );
        }
        else
        	throw new IllegalStateException( "Unknown direction!" );
        a.else__2( e1 );
        // Only the first edge with a positive count is rewired per node.
        break;        
      }
      
  		if ( for_ > 0.0 )
  		{
  			a.do__4( e1 );
		  	// need space to the left and the right ...        
		  	Edge e2 = n.firstInEdge().getTarget().a( originalNode );  
		  	// For example, gap 15 with for_ 4 gives ceil(3.75) = 4.
		  	int v = (int)Math.ceil( gap / for_ );
		  	a.for__3( e2, v );
		  	a.for__3( planarizer.byte_( e2 ), v );
  		}			
    }
  }
}
