package layout.orthogonal.route;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.geometry.Chain;
import app.geometry.MinCostFlowRouter;
import app.geometry.RouteCostCalculator;
import app.layout.split.SplitContext;
import app.routing2.EdgeRef;
import app.routing2.FaceCursor;
import app.routing2.NodeRef;

/**
 * Gives the split graph a shape with few bends: the angles at the nodes and the bends of the
 * edges come from a min cost flow in which every node sends four quarter turns into the faces
 * around it and every face takes the quarter turns its corners need; a flow unit from a face
 * into the face across an edge is a bend of that edge, priced by the edge's cost in the target
 * map. Every angle gets one quarter turn in advance.
 */
public class RoutePlanner
{
  private static final String SIDES = "^>_<";

  private SplitContext context;
  private DataMap costs;
  private DataMap bendFlags;
  private DataMap slots;
  private AttributeAccessor quads;
  private boolean keepOrder;
  private RouteCostCalculator costModel = new MinCostFlowRouter();
  private int stepCount;
  private HashMap preset;
  private DataMap flow;
  private HashMap fixed;
  private HashMap angleArcs;
  private HashMap bendArcs;
  private int flowCost;

  public void setContext( SplitContext context )
  {
    this.context = context;
  }

  /**
   * The cost of a bend on each edge.
   */
  public void setTargetMap( DataMap costs )
  {
    this.costs = costs;
  }

  public void setLengths( DataMap costs ) { setTargetMap( costs ); }

  /**
   * The edges whose preset shape carries a bend.
   */
  public void setSourceMap( DataMap bendFlags )
  {
    this.bendFlags = bendFlags;
  }

  public void setWeights( DataMap bendFlags ) { setSourceMap( bendFlags ); }

  /**
   * Receives for each edge the clockwise quarter turns to the next out-edge of its source.
   */
  public void setTailMap( DataMap slots )
  {
    this.slots = slots;
  }

  public void setOrientations( DataMap slots ) { setTailMap( slots ); }

  /**
   * The side runs (RoutePath lists) of the nodes. Not read: the runs carry sides only for fixed
   * ports, which no caller sets (PortEdgeRouter gives each node one run round all its edges), so
   * the side runs are read from the preset shapes (see spread).
   */
  public void setAccessor( AttributeAccessor quads )
  {
    this.quads = quads;
  }

  /**
   * Not read: the shape keeps the order of the edges round every node, as the embedding gives it,
   * with the flag or without.
   */
  public void setKeepOrder( boolean keepOrder )
  {
    this.keepOrder = keepOrder;
  }

  public void setUseFlag( boolean keepOrder ) { setKeepOrder( keepOrder ); }

  public void setCostModel( RouteCostCalculator costModel )
  {
    this.costModel = costModel;
  }

  /**
   * The number of bends of the last shape.
   */
  public int getStepCount()
  {
    return stepCount;
  }

  /**
   * The cost of the flow of the last shape.
   */
  public int getCost()
  {
    return flowCost;
  }

  public void route() { assign(); }

  /**
   * Computes the shape: the slots into the tail map and a shape string for every edge, written
   * from a preset edge by its preset side (else from an edge running north). A preset edge (the
   * upward edges of the directed layout) keeps its bends, which are booked between its faces;
   * preset edges leaving a node by one side are spread over its sides (see spread). At a node
   * whose preset sides go once around it, the angles are kept: the angle between
   * two neighbouring preset edges is booked in advance and gets no arc; the angles between two
   * preset edges with others between them take the turns of the two from a node of their own.
   * A face with two or more preset edges kept at both ends is then split into chains between
   * them (see chains), each a node of its own, and the flow is found again, so that edges of free
   * shape between preset edges do not turn them against each other (see shifted); where the chains
   * cannot take their turns, the faces stay whole. A preset edge that still loses its side to the shape so
   * found was tied to no chain of the others: edges of free shape at its node are tied to it
   * (see anchor), all together or else each alone, and the flow is found once more, or else the
   * shape stays.
   */
  public void assign()
  {
    Graph graph = context.getGraph();
    EdgeRef embedding = context.getEdgeRef();
    NodeRef outer = embedding.getOuterFace();
    if ( outer == null )
    {
      outer = largest( embedding );
    }

    HashMap chainsOf = new HashMap(), dartKeys = new HashMap(), cornerKeys = new HashMap();
    for ( int breaking = 2; ; breaking-- )
    {
      // a side run broken against the order of its turns can leave the faces no shape, where
      // broken the other way it has one
      preset( graph, breaking );
      try
      {
        solve( graph, embedding, outer, chainsOf, dartKeys, cornerKeys );
        break;
      }
      catch ( RuntimeException ex )
      {
        if ( breaking == 0 ) throw ex;
      }
    }
    for ( FaceCursor fc = embedding.getFaces(); fc.ok(); fc.next() )
    {
      chainsOf.put( fc.getFace(), chains( fc.getFace(), new HashMap(), dartKeys, cornerKeys ) );
    }
    if ( !dartKeys.isEmpty() )
    {
      try
      {
        shifted( graph, embedding, outer, chainsOf, dartKeys, cornerKeys );
      }
      catch ( RuntimeException ex )
      {
        // the chains cannot take the turns their ends ask for: the faces are left whole
        chainsOf.clear();
        dartKeys.clear();
        cornerKeys.clear();
        solve( graph, embedding, outer, chainsOf, dartKeys, cornerKeys );
      }
    }

    write( graph );
    HashMap anchors = new LinkedHashMap();
    if ( anchor( graph, anchors ) )
    {
      // all the new ends of chains together, else each alone, else the shape of before; the
      // chains count their turns from the shape found last
      ArrayList tries = new ArrayList(), parts = new ArrayList();
      tries.add( anchors );
      for ( Object y : anchors.keySet() )
      {
        HashMap one = new HashMap();
        one.put( y, anchors.get( y ) );
        if ( anchors.size() > 1 ) tries.add( one );
      }
      for ( int i = 0; i < tries.size(); i++ )
      {
        HashMap tried = (HashMap) tries.get( i ), chainsTo = new HashMap(), dartsTo = new HashMap(), cornersTo = new HashMap();
        for ( FaceCursor fc = embedding.getFaces(); fc.ok(); fc.next() )
        {
          chainsTo.put( fc.getFace(), chains( fc.getFace(), tried, dartsTo, cornersTo ) );
        }
        parts.add( new HashMap[] { chainsTo, dartsTo, cornersTo } );
      }
      tries.add( new HashMap() );
      parts.add( new HashMap[] { chainsOf, dartKeys, cornerKeys } );
      for ( int i = 0; i < tries.size(); i++ )
      {
        HashMap tried = (HashMap) tries.get( i );
        HashMap[] part = (HashMap[]) parts.get( i );
        preset.keySet().removeAll( anchors.keySet() );
        for ( Object y : tried.keySet() )
        {
          preset.put( y, String.valueOf( SIDES.charAt( ( (Integer) tried.get( y ) ).intValue() ) ) );
        }
        try
        {
          solve( graph, embedding, outer, part[0], part[1], part[2] );
          break;
        }
        catch ( RuntimeException ex )
        {
          // the chains cannot take the turns of these ends
        }
      }
      write( graph );
    }
  }

  /**
   * Reads the preset shapes and spreads the side runs (see spread).
   */
  private void preset( Graph graph, int breaking )
  {
    preset = new HashMap();
    for ( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      // '+' stands for the part the other end decides: only the part before it is preset
      String shape = context.getShape( ec.edge() );
      shape = shape == null || shape.indexOf( '+' ) < 0 ? shape : shape.substring( 0, shape.indexOf( '+' ) );
      if ( shape != null && shape.length() > 0 )
      {
        preset.put( ec.edge(), shape );
      }
    }
    for ( app.core.Segment ns = graph.nodes(); ns.ok(); ns.next() )
    {
      spread( ns.node(), breaking );
    }
  }

  /**
   * Writes the shape the flow gives: the slots into the tail map and the shapes (see writeShapes).
   */
  private void write( Graph graph )
  {
    // angles: the slot of an edge is the angle in front of the next out-edge
    for ( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      Edge e = ec.edge();
      Edge next = e.getNextOut() != null ? e.getNextOut() : e.getSource().firstOutEdge();
      slots.setInt( e, 1 + ( fixed.containsKey( next ) ? ( (Integer) fixed.get( next ) ).intValue()
          : flow.getInt( angleArcs.get( next ) ) ) );
    }
    // bends: a unit out of the face on the left of an edge turns it left, one out of the face
    // on its right turns it right
    stepCount = 0;
    DataMap turns = graph.createEdgeMap();
    for ( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      Edge e = ec.edge();
      Edge r = context.getReverse( e );
      int lefts = bendArcs.containsKey( e ) ? flow.getInt( bendArcs.get( e ) ) : 0;
      int rights = bendArcs.containsKey( r ) ? flow.getInt( bendArcs.get( r ) ) : 0;
      StringBuilder sb = new StringBuilder();
      boolean kept = preset.containsKey( e ) && preset.containsKey( r );
      if ( kept )
      {
        // a preset edge keeps its turns
        String shape = (String) preset.get( e );
        for ( int i = 1; i < shape.length(); i++ )
        {
          sb.append( ( SIDES.indexOf( shape.charAt( i ) ) - SIDES.indexOf( shape.charAt( i - 1 ) ) + 4 ) % 4 == 3 ? 'L' : 'R' );
        }
        lefts = leftTurns( shape );
      }
      for ( int i = 0; !kept && i < lefts; i++ )
      {
        sb.append( 'L' );
      }
      for ( int i = 0; !kept && i < rights; i++ )
      {
        sb.append( 'R' );
      }
      turns.set( e, sb.toString() );
      stepCount += lefts;
    }
    writeShapes( graph, turns );
    graph.disposeEdgeMap( turns );
  }

  /**
   * After a shape was written: a kept edge whose shape no longer starts by its preset side was
   * not tied to the edge the walk started from (no chain or node run led from one to the other).
   * Where such an edge x and an edge y of free shape leave one node, and y lies on a face with a
   * kept edge that was not moved like x, y is to keep the side it was written with, turned as x
   * was moved back: preset at its source (the node run ties it to x) and as an end of chains on
   * its face. Gives those sides; true if there is any.
   */
  private boolean anchor( Graph graph, HashMap anchors )
  {
    EdgeRef embedding = context.getEdgeRef();
    HashMap moved = new HashMap();
    for ( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      if ( kept( ec.edge() ) )
      {
        int by = firstSide( ec.edge() ) - SIDES.indexOf( context.getShape( ec.edge() ).charAt( 0 ) );
        moved.put( ec.edge(), Integer.valueOf( Math.floorMod( by, 4 ) ) );
        moved.put( embedding.getFace( ec.edge() ), Integer.valueOf( Math.floorMod( by, 4 ) ) );
      }
    }
    for ( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      Edge x = ec.edge();
      Integer by = (Integer) moved.get( x );
      for ( EdgeCursor yc = x.getSource().outEdges(); by != null && yc.ok(); yc.next() )
      {
        Edge y = yc.edge();
        Integer other = (Integer) moved.get( embedding.getFace( y ) );
        if ( !preset.containsKey( y ) && !preset.containsKey( context.getReverse( y ) ) && other != null && !other.equals( by ) )
        {
          int side = ( SIDES.indexOf( context.getShape( y ).charAt( 0 ) ) + by.intValue() ) % 4;
          anchors.put( y, Integer.valueOf( side ) );
          break;
        }
      }
    }
    return !anchors.isEmpty();
  }

  /**
   * Whether the preset shape of e is kept: it is preset at both ends.
   */
  private boolean kept( Edge e )
  {
    return preset.containsKey( e ) && preset.containsKey( context.getReverse( e ) );
  }

  /**
   * Builds the flow network of the shape and solves it, with the faces split into the given
   * chains (see chains): the flow, the fixed angles and the arcs of the angles and bends are
   * kept for the shape.
   */
  private void solve( Graph graph, EdgeRef embedding, NodeRef outer, HashMap chainsOf, HashMap dartKeys, HashMap cornerKeys )
  {
    Graph net = new Graph();
    DataMap cost = net.createEdgeMap();
    flow = net.createEdgeMap();
    ArrayList links = new ArrayList();
    Node source = net.createNode();
    Node sink = net.createNode();
    HashMap faceNodes = new HashMap();
    fixed = new HashMap();
    HashMap booked = new HashMap();
    HashMap runs = new HashMap();
    HashMap runNodes = new HashMap();
    HashMap runTurns = new HashMap();
    for ( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      // the preset bends of an edge are kept: their flow between the faces beside it is booked
      Edge e = ec.edge();
      if ( preset.containsKey( e ) && preset.containsKey( context.getReverse( e ) ) )
      {
        int lefts = leftTurns( (String) preset.get( e ) );
        book( booked, key( dartKeys, e ), -lefts );
        book( booked, key( dartKeys, context.getReverse( e ) ), lefts );
      }
    }
    for ( app.core.Segment ns = graph.nodes(); ns.ok(); ns.next() )
    {
      // kept where the preset sides go once around the node; the angles between two preset
      // edges with others between them share the turns of the two, in a run of their own
      Node n = ns.node();
      HashMap turns = new HashMap();
      HashMap run = new HashMap();
      int sum = 0;
      boolean fits = true;
      for ( EdgeCursor ec = n.outEdges(); ec.ok(); ec.next() )
      {
        Edge e = ec.edge(), next = e;
        EdgeList between = new EdgeList();
        do
        {
          next = next.getNextOut() != null ? next.getNextOut() : n.firstOutEdge();
          between.add( next );
        }
        while ( firstSide( e ) >= 0 && firstSide( next ) < 0 );
        int t = next == e ? 4 : ( firstSide( next ) - firstSide( e ) + 4 ) % 4;
        if ( firstSide( e ) >= 0 )
        {
          fits &= t >= between.size();
          sum += t;
          for ( EdgeCursor bc = between.cursor(); bc.ok(); bc.next() )
          {
            run.put( bc.edge(), next );
          }
          turns.put( next, Integer.valueOf( t - between.size() ) );
        }
      }
      if ( sum == 4 && fits )
      {
        for ( EdgeCursor ec = n.outEdges(); ec.ok(); ec.next() )
        {
          Edge last = (Edge) run.get( ec.edge() );
          int t = ( (Integer) turns.get( last ) ).intValue();
          if ( single( run, last ) )
          {
            fixed.put( ec.edge(), Integer.valueOf( t ) );
            book( booked, key( cornerKeys, ec.edge() ), t );
          }
          else
          {
            runs.put( ec.edge(), last );
            runTurns.put( last, Integer.valueOf( t ) );
          }
          if ( last == ec.edge() )
          {
            book( booked, n, t );
          }
        }
      }
    }
    int amount = 0;
    for ( FaceCursor fc = embedding.getFaces(); fc.ok(); fc.next() )
    {
      NodeRef face = fc.getFace();
      int corners = 0;
      for ( EdgeCursor ec = face.edges(); ec.ok(); ec.next() )
      {
        corners++;
      }
      // a face needs 2n - 4 quarter turns inside, the outer face 2n + 4; n come in advance; a
      // chain of a face (see chains) with n corners that turns left t times needs n - t
      ArrayList parts = (ArrayList) chainsOf.get( face );
      if ( parts == null )
      {
        parts = new ArrayList();
        parts.add( new int[] { corners, face == outer ? -4 : 4 } );
      }
      for ( int i = 0; i < parts.size(); i++ )
      {
        Object part = chainsOf.get( face ) == null ? face : parts.get( i );
        Node f = net.createNode();
        faceNodes.put( part, f );
        int demand = ( (int[]) parts.get( i ) )[0] - ( (int[]) parts.get( i ) )[1] - booked( booked, part );
        if ( demand > 0 )
        {
          arc( net, cost, links, f, sink, demand, 0 );
        }
        else if ( demand < 0 )
        {
          arc( net, cost, links, source, f, -demand, 0 );
          amount -= demand;
        }
      }
    }
    // unbounded capacities: no arc carries more than all supplies together
    int unbounded = 4 * graph.nodeCount() + 4 * graph.edgeCount() + 8;
    // the face of a ring (the ring split flags it) stays a rectangle round its node: no angle in
    // it above a half turn and no bend turning into it; a bent ring put the node in a corner of
    // its face and an edge by the wrong side
    DataMap2 rings = graph.getDataProvider( "y.layout.orthogonal.general.NodeSplitter.NODE_FACES" );
    if ( rings == null ) rings = new app.util.MapBase() { public boolean getBoolean( Object key ) { return false; } };
    angleArcs = new HashMap();
    for ( app.core.Segment ns = graph.nodes(); ns.ok(); ns.next() )
    {
      Node n = ns.node();
      Node v = net.createNode();
      int supply = 4 - n.outDegree() - booked( booked, n );
      if ( supply > 0 )
      {
        arc( net, cost, links, source, v, supply, 0 );
        amount += supply;
      }
      for ( EdgeCursor ec = n.outEdges(); ec.ok(); ec.next() )
      {
        Node f = (Node) faceNodes.get( key( cornerKeys, ec.edge() ) );
        Edge last = (Edge) runs.get( ec.edge() );
        if ( last != null && !runNodes.containsKey( last ) )
        {
          runNodes.put( last, net.createNode() );
          int turns = ( (Integer) runTurns.get( last ) ).intValue();
          arc( net, cost, links, source, (Node) runNodes.get( last ), turns, 0 );
          amount += turns;
        }
        if ( !fixed.containsKey( ec.edge() ) )
        {
          angleArcs.put( ec.edge(), arc( net, cost, links, last == null ? v : (Node) runNodes.get( last ), f, rings.getBool( embedding.getFace( ec.edge() ) ) ? 1 : 3, 0 ) );
        }
      }
    }
    bendArcs = new HashMap();
    for ( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      Edge e = ec.edge();
      Node left = (Node) faceNodes.get( key( dartKeys, e ) );
      Node right = (Node) faceNodes.get( key( dartKeys, context.getReverse( e ) ) );
      if ( left != right && !( preset.containsKey( e ) && preset.containsKey( context.getReverse( e ) ) ) && !rings.getBool( embedding.getFace( context.getReverse( e ) ) ) )
      {
        bendArcs.put( e, arc( net, cost, links, left, right, unbounded, costs.getInt( e ) ) );
      }
    }

    flowCost = costModel.computeRouteCost( net, source, sink, cost, flow, amount, links, new ArrayList(),
        net.createEdgeMap(), net.createEdgeMap() );
  }

  /**
   * Solves with the chains as counted, else with four turns moved from one chain of free shape
   * of a face to another, else with two such moves in chains that an edge of free shape joins:
   * the counts nearest to those of the whole faces can leave the flow no solution where others
   * of the sides' counts have one.
   */
  private void shifted( Graph graph, EdgeRef embedding, NodeRef outer, HashMap chainsOf, HashMap dartKeys, HashMap cornerKeys )
  {
    ArrayList moves = new ArrayList();
    moves.add( new int[0][] );
    for ( Object parts : chainsOf.values() )
    {
      for ( int i = 0; parts != null && i < ( (ArrayList) parts ).size(); i++ )
      {
        for ( int j = 0; j < ( (ArrayList) parts ).size(); j++ )
        {
          int[] c = (int[]) ( (ArrayList) parts ).get( i ), d = (int[]) ( (ArrayList) parts ).get( j );
          if ( c != d && c[2] > 0 && d[2] > 0 ) moves.add( new int[][] { c, d } );
        }
      }
    }
    for ( int a = 1, m = moves.size(); a < m; a++ )
    {
      for ( int b = a + 1; b < m; b++ )
      {
        int[][] x = (int[][]) moves.get( a ), y = (int[][]) moves.get( b );
        boolean joined = false;
        for ( Object d : dartKeys.keySet() )
        {
          Object left = dartKeys.get( d ), right = dartKeys.get( context.getReverse( (Edge) d ) );
          joined |= !kept( (Edge) d ) && ( left == x[0] || left == x[1] ) && ( right == y[0] || right == y[1] );
        }
        if ( joined ) moves.add( new int[][] { x[0], x[1], y[0], y[1] } );
      }
    }
    for ( int k = 0; ; k++ )
    {
      int[][] move = (int[][]) moves.get( k );
      for ( int p = 0; p < move.length; p += 2 ) { move[p][1] += 4; move[p + 1][1] -= 4; }
      try
      {
        solve( graph, embedding, outer, chainsOf, dartKeys, cornerKeys );
        return;
      }
      catch ( RuntimeException ex )
      {
        for ( int p = 0; p < move.length; p += 2 ) { move[p][1] -= 4; move[p + 1][1] += 4; }
        if ( k == moves.size() - 1 ) throw ex;
      }
    }
  }

  /**
   * Walks the edges from a preset edge by its preset side (else from one edge running north):
   * the next out-edge turns by the slot, the reverse starts against the last piece of its edge.
   */
  private void writeShapes( Graph graph, DataMap turns )
  {
    DataMap done = graph.createEdgeMap();
    // a walk starts at a preset edge where there is one, by its preset side
    EdgeList starts = new EdgeList();
    for ( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      if ( firstSide( ec.edge() ) >= 0 ) starts.add( ec.edge() );
    }
    for ( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      if ( firstSide( ec.edge() ) < 0 ) starts.add( ec.edge() );
    }
    for ( EdgeCursor start = starts.cursor(); start.ok(); start.next() )
    {
      if ( done.getBool( start.edge() ) )
      {
        continue;
      }
      EdgeList queue = new EdgeList( start.edge() );
      done.setBool( start.edge(), true );
      HashMap sides = new HashMap();
      sides.put( start.edge(), Integer.valueOf( Math.max( 0, firstSide( start.edge() ) ) ) );
      while ( !queue.isEmpty() )
      {
        Edge e = queue.popFirst();
        int side = ( (Integer) sides.get( e ) ).intValue();
        String turn = (String) turns.get( e );
        Edge back = context.getReverse( e ), found = back;
        int ahead = 0;
        while ( !preset.containsKey( e ) && !done.getBool( back ) && context.getEdgeRef().getFace( e ) == context.getEdgeRef().getFace( back ) && firstSide( found ) < 0 && ( ahead == 0 || found != back ) )
        {
          // a bridge without a preset shape, first reached from this end, bends freely: it ends
          // so that the next preset edge at its target leaves by its preset side
          ahead += slots.getInt( found );
          found = found.getNextOut() != null ? found.getNextOut() : found.getSource().firstOutEdge();
        }
        if ( found != back && firstSide( found ) >= 0 )
        {
          int end = Math.floorMod( firstSide( found ) - ahead + 2, 4 );
          turn = ( end - side + 4 ) % 4 == 0 ? "" : ( end - side + 4 ) % 4 == 1 ? "R" : ( end - side + 4 ) % 4 == 3 ? "L" : "RR";
          // its reverse takes the turns the other way round
          turns.set( back, turn.replace( 'R', 'l' ).replace( 'L', 'R' ).replace( 'l', 'L' ) );
        }
        StringBuilder shape = new StringBuilder().append( SIDES.charAt( side ) );
        for ( int i = 0; i < turn.length(); i++ )
        {
          side = ( side + ( turn.charAt( i ) == 'L' ? 3 : 1 ) ) % 4;
          shape.append( SIDES.charAt( side ) );
        }
        context.setShape( e, shape.toString() );
        Edge r = context.getReverse( e );
        if ( !done.getBool( r ) )
        {
          done.setBool( r, true );
          sides.put( r, Integer.valueOf( ( side + 2 ) % 4 ) );
          queue.add( r );
        }
        Edge next = e.getNextOut() != null ? e.getNextOut() : e.getSource().firstOutEdge();
        if ( !done.getBool( next ) )
        {
          done.setBool( next, true );
          int first = SIDES.indexOf( context.getShape( e ).charAt( 0 ) );
          sides.put( next, Integer.valueOf( ( first + slots.getInt( e ) ) % 4 ) );
          queue.add( next );
        }
      }
    }
    graph.disposeEdgeMap( done );
  }

  /**
   * A side run (preset edges that leave n by one side, with no quarter turn between them) is
   * spread over the sides next to it: an edge may leave by the side before or after its own and
   * turn into it, dropping its first piece where that is the turn and the piece runs on later in
   * the shape (else the edge gets the new piece in front). The angles between neighbouring preset
   * edges change by the sides their edges move by; of the choices that give each angle a quarter
   * turn for each edge up to the next preset one, the one with the fewest changes is taken, fewer
   * new pieces first. Where none exists, or the preset sides do not go once around n, the edges at
   * n keep no preset. Where breaking and the best choice moves a kept edge by two sides, or none
   * fits, the run may also break between other two of its edges than the order of their turns
   * gives (an edge leaves by the side after the last one; two edges that turn alike have no such
   * order), and a cheaper choice found so is taken: the first of the cheapest, or the last where
   * breaking is 1 (which of two edges turning alike leaves outside is told by the faces only).
   */
  private void spread( Node n, int breaking )
  {
    ArrayList edges = new ArrayList();
    for ( EdgeCursor ec = n.outEdges(); ec.ok(); ec.next() )
    {
      if ( preset.containsKey( ec.edge() ) ) edges.add( ec.edge() );
    }
    int k = edges.size(), sum = 0;
    int[] angles = new int[k], between = new int[k];
    for ( int i = 0; i < k; i++ )
    {
      // the angle to the next preset edge, 0 between two of one side run, whose order along the
      // side goes from the edges turning left to those turning right
      Edge e = (Edge) edges.get( i ), next = (Edge) edges.get( ( i + 1 ) % k );
      angles[i] = k == 1 ? 4 : ( firstSide( next ) - firstSide( e ) + 4 ) % 4;
      angles[i] += k > 1 && angles[i] == 0 && rank( e ) > rank( next ) ? 4 : 0;
      sum += angles[i];
      for ( Edge x = e; x != next || between[i] == 0; x = x.getNextOut() != null ? x.getNextOut() : n.firstOutEdge() )
      {
        between[i]++;
      }
    }
    // each edge keeps its side (0), or moves by one (1, 2) or two (3, 4) sides clockwise or
    // counter-clockwise
    int best = -1, least = Integer.MAX_VALUE, choices = sum == 4 && k <= 5 ? (int) Math.pow( 5, k ) : 0;
    for ( int wrap = 0; wrap < ( breaking > 0 ? 2 : 1 ) && least >= 100; wrap++ )
    // first the run in the order of the turns, then broken anywhere
    for ( int choice = 0; choice < ( wrap == 0 || sum % 4 > 0 || k > 5 ? choices : (int) Math.pow( 5, k ) ); choice++ )
    {
      int cost = 0, total = 0;
      boolean fits = true;
      for ( int i = 0, c = choice; i < k; i++, c /= 5 )
      {
        Edge e = (Edge) edges.get( i );
        String shape = (String) preset.get( e );
        cost += c % 5 == 0 ? 0 : preset.get( context.getReverse( e ) ) == null || cut( shape, move( c ) ) ? 1 : c % 5 < 3 ? 10 : 100;
        // an angle that the moves take below nothing goes once round: the side run may break
        // between any two of its edges
        int angle = angles[i] + move( choice / (int) Math.pow( 5, ( i + 1 ) % k ) ) - move( c );
        angle = k > 1 && wrap > 0 ? Math.floorMod( angle, 4 ) : angle;
        fits &= angle >= between[i];
        total += angle;
      }
      fits &= total == 4;
      if ( fits && ( cost < least || cost == least && wrap > 0 && breaking == 1 ) )
      {
        best = choice;
        least = cost;
      }
    }
    for ( EdgeCursor ec = n.outEdges(); best < 0 && ec.ok(); ec.next() )
    {
      preset.remove( ec.edge() );
    }
    for ( int i = 0, c = best; best > 0 && i < k; i++, c /= 5 )
    {
      Edge e = (Edge) edges.get( i ), r = context.getReverse( e );
      String shape = (String) preset.get( e ), back = (String) preset.get( r );
      int side = SIDES.indexOf( shape.charAt( 0 ) ), by = move( c );
      if ( by != 0 && back == null )
      {
        // the turns of an edge not kept are left to the flow
        preset.put( e, String.valueOf( SIDES.charAt( ( side + by + 4 ) % 4 ) ) );
      }
      else if ( cut( shape, by ) )
      {
        preset.put( e, shape.substring( 1 ) );
        preset.put( r, back.substring( 0, back.length() - 1 ) );
      }
      for ( int j = 1; back != null && !cut( shape, by ) && j <= Math.abs( by ); j++ )
      {
        // a new piece in front, from the side moved to back towards the edge's own
        int piece = ( side + Integer.signum( by ) * j + 4 ) % 4;
        preset.put( e, SIDES.charAt( piece ) + (String) preset.get( e ) );
        preset.put( r, (String) preset.get( r ) + SIDES.charAt( ( piece + 2 ) % 4 ) );
      }
    }
  }

  /**
   * Splits a face with two or more kept preset edges (preset at both ends) into chains, each from
   * a kept edge to the next one round the face, with the corners in front of the edges after the
   * kept one up to the next kept one. A chain turns left as often as the preset sides of its two
   * kept edges ask for, counted in whole turns from the turns it takes in the shape of the whole
   * face (the flow), so the kept edges keep their sides against each other where edges with free
   * shapes lie between them; the turns round the face still add up to four, minus four round
   * the outer face. Gives the chains as {corners, left turns}, with the chain of each edge and of
   * the corner in front of it; none where the face has fewer kept edges.
   */
  private ArrayList chains( NodeRef face, HashMap anchors, HashMap dartKeys, HashMap cornerKeys )
  {
    ArrayList darts = new ArrayList(), kept = new ArrayList(), chains = new ArrayList();
    for ( EdgeCursor ec = face.edges(); ec.ok(); ec.next() )
    {
      darts.add( ec.edge() );
      if ( kept( ec.edge() ) || anchors.containsKey( ec.edge() ) ) kept.add( ec.edge() );
    }
    if ( kept.size() < 2 )
    {
      return null;
    }
    int m = darts.size(), first = darts.indexOf( kept.get( 0 ) ), rest = 0;
    HashMap corners = new HashMap(), keys = new HashMap();
    int[] chain = null;
    for ( int j = 0; j <= m; j++ )
    {
      // {corners, left turns, edges of free shape, left turns in the shape of the whole face}
      Edge d = (Edge) darts.get( ( first + j ) % m ), r = context.getReverse( d );
      if ( chain != null )
      {
        corners.put( d, chain );
        chain[3] += 1 - ( fixed.containsKey( d ) ? ( (Integer) fixed.get( d ) ).intValue() : flow.getInt( angleArcs.get( d ) ) );
      }
      if ( j < m && kept.contains( d ) )
      {
        // the turns of d itself and those up to the side the next kept edge starts by
        String shape = kept( d ) ? (String) preset.get( d ) : "^";
        int own = 2 * leftTurns( shape ) - shape.length() + 1;
        chain = new int[] { 0, side( anchors, d ) - side( anchors, (Edge) kept.get( ( kept.indexOf( d ) + 1 ) % kept.size() ) ), 0, own, own };
        chains.add( chain );
      }
      if ( j < m && !kept( d ) )
      {
        chain[2]++;
        chain[3] += ( bendArcs.containsKey( d ) ? flow.getInt( bendArcs.get( d ) ) : 0 ) - ( bendArcs.containsKey( r ) ? flow.getInt( bendArcs.get( r ) ) : 0 );
      }
      if ( j < m )
      {
        keys.put( d, chain );
        chain[0]++;
      }
    }
    for ( int i = 0; i < chains.size(); i++ )
    {
      // the nearest count of turns that fits the sides; one corner alone turns left once at most
      // and right twice at most (own turns aside)
      int[] c = (int[]) chains.get( i );
      c[1] = c[2] > 0 ? c[3] + Math.floorMod( c[1] - c[3] + 2, 4 ) - 2 : c[4] - 2 + Math.floorMod( c[1] - c[4] + 2, 4 );
      rest += c[1] - c[3];
    }
    while ( rest != 0 )
    {
      // whole turns too many go off the chain of free shape that gained the most
      int[] best = null;
      for ( int i = 0; i < chains.size(); i++ )
      {
        int[] c = (int[]) chains.get( i );
        if ( c[2] > 0 && ( best == null || ( c[1] - c[3] - best[1] + best[3] ) * rest > 0 ) ) best = c;
      }
      if ( best == null )
      {
        return null;
      }
      best[1] -= 4 * Integer.signum( rest );
      rest -= 4 * Integer.signum( rest );
    }
    dartKeys.putAll( keys );
    cornerKeys.putAll( corners );
    return chains;
  }

  private int side( HashMap anchors, Edge e )
  {
    return anchors.containsKey( e ) ? ( (Integer) anchors.get( e ) ).intValue() : firstSide( e );
  }

  private Object key( HashMap keys, Edge e )
  {
    return keys.containsKey( e ) ? keys.get( e ) : context.getEdgeRef().getFace( e );
  }

  /**
   * The sides a choice moves an edge by, clockwise.
   */
  private static int move( int choice )
  {
    return new int[] { 0, 1, -1, 2, -2 }[choice % 5];
  }

  /**
   * Whether the shape turns by the given side after its first piece, which runs on later in it:
   * dropping the first piece moves it by that side.
   */
  private static boolean cut( String shape, int by )
  {
    return Math.abs( by ) == 1 && shape.length() > 2 && SIDES.indexOf( shape.charAt( 1 ) ) == ( SIDES.indexOf( shape.charAt( 0 ) ) + by + 4 ) % 4
        && shape.indexOf( shape.charAt( 0 ), 2 ) > 0;
  }

  /**
   * 0 for an edge whose shape turns left after its first piece, 2 for one that turns right, else
   * 1; read from the shape as given, before a change at the other end of the edge.
   */
  private int rank( Edge e )
  {
    String shape = context.getShape( e );
    int turn = shape.length() < 2 || SIDES.indexOf( shape.charAt( 1 ) ) < 0 ? 0 : ( SIDES.indexOf( shape.charAt( 1 ) ) - SIDES.indexOf( shape.charAt( 0 ) ) + 4 ) % 4;
    return turn == 3 ? 0 : turn == 1 ? 2 : 1;
  }

  /**
   * The side the preset shape of e leaves its source by, -1 for none.
   */
  private int firstSide( Edge e )
  {
    String shape = (String) preset.get( e );
    return shape == null || shape.length() == 0 ? -1 : SIDES.indexOf( shape.charAt( 0 ) );
  }

  /**
   * The number of left turns of the shape.
   */
  private static int leftTurns( String shape )
  {
    int count = 0;
    for ( int i = 1; i < shape.length(); i++ )
    {
      count += ( SIDES.indexOf( shape.charAt( i ) ) - SIDES.indexOf( shape.charAt( i - 1 ) ) + 4 ) % 4 == 3 ? 1 : 0;
    }
    return count;
  }

  /**
   * Whether one edge alone maps to the given one.
   */
  private static boolean single( HashMap run, Edge last )
  {
    int count = 0;
    for ( Object value : run.values() )
    {
      count += value == last ? 1 : 0;
    }
    return count == 1;
  }

  private static void book( HashMap booked, Object key, int turns )
  {
    booked.put( key, Integer.valueOf( booked( booked, key ) + turns ) );
  }

  private static int booked( HashMap booked, Object key )
  {
    Integer turns = (Integer) booked.get( key );
    return turns == null ? 0 : turns.intValue();
  }

  private static NodeRef largest( EdgeRef embedding )
  {
    NodeRef best = null;
    int most = -1;
    for ( FaceCursor fc = embedding.getFaces(); fc.ok(); fc.next() )
    {
      int size = 0;
      for ( EdgeCursor ec = fc.getFace().edges(); ec.ok(); ec.next() )
      {
        size++;
      }
      if ( size > most )
      {
        most = size;
        best = fc.getFace();
      }
    }
    return best;
  }

  private static Edge arc( Graph net, DataMap cost, ArrayList links, Node from, Node to, int capacity, int c )
  {
    Edge e = net.createEdge( from, to );
    cost.setInt( e, c );
    links.add( new Chain( new EdgeList( e ), capacity ) );
    return e;
  }
}
