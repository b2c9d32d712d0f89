package app.routing2;

import app.core.EdgeList;

/**
 * Intercepts edges and routes planar and nonplanar edges to
 * their respective handlers.
 */
public class PlanarizingHandler implements EdgeSource {

  EdgeSource handler = null;
  private int state = 0;
  private EdgeFilter tester;

  /**
   * Creates a handler that passes everything the tester rejects on to the given handler.
   *
   * @param handler the handler for non-planar input
   */
  public PlanarizingHandler( EdgeSource handler ){
    super();
    if ( handler == null )
      throw new IllegalArgumentException( "You must specify a handler for non-planar graphs!" );
    this.handler = handler;
    tester = new EdgeFilter();
  }


  /**
   * state records only the last visit: 1 when the tester accepted the edge, 2 when it went to the
   * fallback handler.
   */
  public void visit( EdgeRef edge ) {

    if ( tester.acceptEdge(edge) )
      state = 1;
    else {
      handler.visit( edge );
      state = 2;
    }
  }



  public EdgeList getEdges() {
    // A state of 0 means visit was never called.
    if ( state == 0 )
      throw new RuntimeException( "Invalid Execution Order: call 'createPlanarization' first!" );

    if ( state == 1 )
     return tester.getPath();
    else
      return handler.getEdges();

  }
}
