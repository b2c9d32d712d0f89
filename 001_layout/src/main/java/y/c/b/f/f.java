package y.c.b.f;

import app.util.u;
import app.layout.ports.m;
import app.core.y_2;
import app.core.z;

/**
 * Rewires, for each collected edge, one edge of its original node according to that edge's
 * direction and count.
 */
public class f
{
  private g a;
  private y.d.a do_;
  private u if_;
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
  
  public void a( y.d.d g )
  {
    y.d.k gset = g.if__2( m.ms );
    do_ = new y.d.a();
    if_ = new u( g );
    for( y.d.e segment = g.b();
        segment.do_(); 
        segment.if_() )
    {
      y_2 node = segment.void_();
      // Nodes are only collected when the map exists and marks them; a null map leaves the list
      // empty.
      if( gset != null && gset.if_( node ) )
      {
        if( node.b() > 0 )
          do_.add( node.d() );
        else
          do_.add( node.goto_() );
        if_.if__2( node );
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
    for( z nc = do_.c(); nc.do_(); nc.if_() )
    {
      y.d.h e1 = nc.c();
      y_2 n = e1.h();  
      y_2 originalNode = e1.j();  
      
      g.try__4( n );
      // modify the edges of the original nodes
      for( z nc2 = originalNode.byte_(); nc2.do_(); nc2.if_() )
      {
        y.d.h e2 = nc2.c();
        b dir = a.case__2( e2 );
        int count = a.int__3( e2 );
        
        if ( count <= 0 )
        	continue;
        
        // make new edge
        y.d.h e5 = planarizer.byte_( planarizer.try_( e2 ) );
        g.a( e1 );
        planarizer.a( e1, e5, null );
        g.a( e1, e2, null, 1, 1 );
        y.d.h e4 = planarizer.byte_( e1 );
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
		  	y.d.h e2 = n.goto_().h().a( originalNode );  
		  	// For example, gap 15 with for_ 4 gives ceil(3.75) = 4.
		  	int v = (int)Math.ceil( gap / for_ );
		  	a.for__3( e2, v );
		  	a.for__3( planarizer.byte_( e2 ), v );
  		}			
    }
  }
}
