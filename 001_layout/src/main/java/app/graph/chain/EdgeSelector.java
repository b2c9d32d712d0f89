/*
 * Embeds a graph by building a depth-first structure over its nodes, then walking a path for each
 * connection not marked last, through embedPath or embedPathChecked. buildNodes hides loops that
 * the planarization does not mark as reversed, lets the ordering strategy order the graph, builds
 * the DFS tree and restores the loops. From then on the nodes array holds the SequenceNodes in DFS
 * order rather than by node index. embed stops at the first path that fails, while checkEmbedding
 * tries every path and hands some connections to pending through mergeListInto, which collectEdges
 * reads. The sides, bridges and pending lists are fields shared by all walks and are emptied by
 * resetLists at the start of each embedding.
 */
package app.graph.chain;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;

import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.routing2.EdgeRef;
import app.routing2.FaceCursor;
import app.routing2.NodeRef;

public class EdgeSelector implements Embedder {

  /**
   * The planarization being embedded.
   */
  EdgeRef planarization;

  /**
   * Reference to the graph.
   */
  Graph graph;

  /**
   * The set of nodes in DFS order.
   */
  SequenceNode[] nodes;

  /**
   * Connections collected on each of the two sides during a path walk.
   */
  protected ConnectionList[] sides = new ConnectionList[2];

  /**
   * Connections of the path currently being embedded.
   */
  protected ConnectionList bridges = new ConnectionList();

  /**
   * Connections handed over by mergeListInto.
   */
  private ConnectionList pending = new ConnectionList();

  /**
   * Supplies the node and edge order for the DFS.
   */
  OrderingBase strategy;

  public EdgeSelector(){
    this( new BaseOrdering() );
  }

  /**
   * Both side lists are created here, so resetLists and the walks can clear them without null
   * checks.
   */
  EdgeSelector( OrderingBase orderingStrategy ){
    super();
    sides[0] = new ConnectionList();
    sides[1] = new ConnectionList();
    strategy = orderingStrategy;
  }




  /**
   * Lists each SequenceNode on its own line in the current order of nodes, which is DFS order once
   * buildDfsTree has run.
   */
  public String toString(){

    String s = "";

    if ( nodes != null ) {
      for ( int i = 0; i < nodes.length; i++ ) {
        s += nodes[i].toString() + "\n";
      }
    }
    else s = "nodes not initialized yet";
    return s;
  }

  /**
   * embed and checkEmbedding call this first, so connections from an earlier run do not carry over
   * into the new one.
   */
  protected void resetLists(){
    for ( int e = 0; e < 2; e++ ) {
      sides[e].clear();
    }
    pending.clear();
    bridges.clear();

  }

  /**
   * Each graph node gets a SequenceNode in the slot of its own index, so every node index must be
   * below graph.nodeCount(). Loops stay hidden while strategy.embed and buildDfsTree run and are
   * restored afterwards; the method always returns true.
   */
  boolean buildNodes(){


    nodes = new SequenceNode[ graph.nodeCount() ];
    app.core.Segment nodeSegment = graph.nodes();

    while( nodeSegment.isValid() ) {

      int idx = nodeSegment.getHead().getIndex();

      nodes[idx] = new SequenceNode( nodeSegment.getHead(), -1, null );
      app.core.EdgeCursor nc = nodeSegment.getHead().edges();

      while( nc.isValid() ) {

        // A loop whose reversed flag is set in the planarization stays visible and is not stored
        // on its node.
        if ( nc.currentNode().getSource() == nc.currentNode().getTarget()
             && !isPlanarized( nc.currentNode() ) ) {

          nodes[idx].addEdge( nc.currentNode() );
          // Hidden so the ordering strategy never sees the loop; restoreEdges brings it back.
          graph.hide( nc.currentNode() );
        }
        nc.next();
      }
      nodeSegment.next();
    }

    // The strategy must order the graph first, since buildDfsTree takes its node and edge order
    // from it.
    strategy.embed( graph );

    buildDfsTree( strategy );
    restoreEdges();

    return true;
  }

  /**
   * Runs after buildDfsTree has reordered nodes, which still holds the same SequenceNode objects,
   * so every stored loop is found.
   */
  private void restoreEdges(){
    for ( int i = 0; i < nodes.length; i++ )
      if ( nodes[i].getEdges() != null ) {
        for ( Iterator it = nodes[i].getEdges().iterator(); it.hasNext(); )
          graph.restore( (Edge) it.next() );
      }
  }

  /**
   * Prefers the planarization's reverse of e and falls back to its opposite; with no planarization
   * set the result is null.
   */
  private Edge findOpposite( Edge e ){
    if ( planarization != null ) {
      Edge opposite = planarization.getReverse( e );
      if ( opposite != null )
        return opposite;
      return planarization.getOpposite( e );
    }
    return null;
  }


  /**
   * With no planarization every edge counts as not planarized, so no loop stays visible and no
   * edge is skipped in the DFS.
   */
  private boolean isPlanarized( Edge e ){
    if ( planarization == null )
      return false;
    return planarization.isReversed( e );
  }

  /**
   * The stack holds pairs pushed as parent then child and popped as child then parent, while the
   * edge of each pair sits on the dfs stack, so the two stacks must stay in step. A root is pushed
   * with a null parent and a null edge. The method always returns true.
   */
  private boolean buildDfsTree( OrderingBase strategy ){


    Stack     stack = new Stack();
    Stack     dfs = new Stack();
    SequenceNode[] tmp = new SequenceNode[nodes.length];
    int       idx = 0;
    // cn[k] collects the back connections whose lower end has DFS number k, so the pass after the
    // DFS handles them in increasing order of that number.
    LinkedList[] cn = new LinkedList[nodes.length];
    for ( int i = 0; i < cn.length; i++ )
      cn[i] = new LinkedList();

    for ( Iterator nodeIt = strategy.getNodes(); nodeIt.hasNext(); ) {
      Node n = (Node) nodeIt.next();



      // An index of -1 means no earlier tree reached this node, so it starts a new one; for a
      // reached node the stack is already empty and nothing happens.
      if ( nodes[n.getIndex()].getIndex() == -1 ) {

        //start node of a new DFS tree
        stack.addElement( null );
        stack.addElement( nodes[n.getIndex()] );
        dfs.addElement( null );
      }

      // stops when all DFS edges are visited
      while ( !stack.isEmpty() ) {
        SequenceNode u = (SequenceNode) stack.pop();
        SequenceNode v = (SequenceNode) stack.pop();
        Edge e = (Edge) dfs.pop();

        // A node can be pushed several times; only its first pop gives it a DFS number, the
        // current idx, which is also its slot in tmp.
        if ( u.getIndex() == -1 ) { //not visited already

          if ( v != null ) {
            // The tree edge e from v becomes a Segment from v to u whose Connection is stored as
            // the last connection of both the segment and u before being attached.
            Segment s = new Segment( v, u );
            Connection c = new Connection( u, s, e );
            s.setLastConnection( c );
            u.setLastConnection( c );
            u.setConnection( idx, c );
            c.attach();
          }
          else {
            u.setConnection( idx, null ); //roots are attached to null
          }
          tmp[idx] = u;

          idx++;

          for ( Iterator it = strategy.getEdges( u.getNode() ); it.hasNext(); ) {
            Edge uv = (Edge) it.next();

            if ( !isPlanarized( uv ) && uv.getTarget() != uv.getSource() ) {  //exclude loops
              SequenceNode w = nodes[uv.getOpposite( u.getNode() ).getIndex()];

              // Every edge leading back to the parent node is skipped, parallel ones included, so
              // none of them is pushed again.
              if ( w != v ) {
                stack.push( u );
                stack.push( w );
                dfs.push( uv );
              }
            }
          }
        }
        else if ( ( v != null ) && ( v.getIndex() < u.getIndex() ) ) {

          //combine connection for lowest point incident to lowpoint
          if ( v.getIndex() == u.getLow() ) {

            // When v is already u's low point, e is only set on u's existing connection instead of
            // making a second one.
            u.getConnection().setEdge( e );
          }
          else {

            // Example: u with low 3 reached from v numbered 3 just updates the edge above; reached
            // from v numbered 1, low becomes 1 and a connection from v to u goes into cn[1].
            u.setLow( v.getIndex() );
            Connection c = new Connection( v, u, e );
            cn[v.getIndex()].add( c );
          }
        }
      }
    }

    // nodes are stored in DFS order from now on
    nodes = tmp;

    // Each queued connection either adds its segment to the parent connection of its start node,
    // when that connection already leads to the same node, or is added to that start node as a
    // connection of its own.
    for ( int i = 0; i < cn.length; i++ ) {
      while ( !cn[i].isEmpty() ) {
        Connection con = (Connection) cn[i].removeFirst();
        SequenceNode from = con.getFrom().getStart();
        SequenceNode to = con.getTo().getStart();
        Connection c = from.getParentConnection();
        if ( c != null ) {

          if ( (SequenceNode) c.getTo() == to ) {
            c.addSegment( con.getSegment() );
            continue;
          }
          else from.addConnection( con );
        }
        else {
          from.addConnection( con );
        }
      }
    }

    // pass the component numbers along the tree connections
    for ( int i = nodes.length - 1; i >= 0; i-- ) {
      // Going from the highest DFS number down, each node's component is copied to the start of
      // the segment its connection points to.
      SequenceNode n = nodes[i];
      if ( n.getConnection() != null ) {
        n.getConnection().getTo().getStart().setComponent( n.getComponent() );
      }
    }


    // group the segments by component
    LinkedList[] connections = new LinkedList[nodes.length];
    // connections is indexed by component number, so every component must be below nodes.length;
    // each node with a connection adds its segment at the end of its component's list.
    for ( int i = nodes.length - 1; i >= 0; i-- ) {
      SequenceNode n = nodes[i];
      int         head = n.getComponent();
      if ( connections[head] == null ) {
        connections[head] = new LinkedList();
      }
      if ( n.getConnection() != null ) {
        connections[head].addLast( (Segment) n.getConnection().getTo() );
      }
    }
    for ( int i = 0; i < connections.length; i++ ) {
      if ( connections[i] != null ) {
        for ( Iterator it = connections[i].iterator(); it.hasNext(); ) {
          Segment c = (Segment) it.next();
          // A segment whose end node is neither its own component head nor in a component equal to
          // the segment's index is replaced at its start and takes the returned chain; any other
          // segment gets no chain and is added to its start's segments.
          if ( ( c.getEnd().getComponent() != c.getEnd().getIndex() )
               && ( c.getEnd().getComponent() != c.getIndex() ) )
            c.setChain( c.getStart().replaceSegment( c ) );
          else {
            c.setChain( null );
            c.getStart().addSegment( c );
          }
        }
      }
    }


    // Starting only from roots, a stack walk over segment ends and deferred segment ends inserts
    // every incoming connection into the start of its target.
    for ( int i = 0; i < nodes.length; i++ ) {
      // missing connection indicates root
      if ( nodes[i].getConnection() == null ) {
        stack.push( nodes[i] );
      }

      while ( !stack.isEmpty() ) {

        SequenceNode u = (SequenceNode) stack.pop();

        for ( Iterator it = u.getIncoming().iterator(); it.hasNext(); ) {
          Connection c = (Connection) it.next();
          c.getTo().getStart().insertSegment( c );
        }
        for ( Iterator it = u.getSegments().iterator(); it.hasNext(); )
          stack.push( ( (Segment) it.next() ).getEnd() );

        if ( u.getDeferred() != null ) {
          for ( Iterator it = u.getDeferred().iterator(); it.hasNext(); )
            stack.push( ( (Segment) it.next() ).getEnd() );
        }
      }
    }

    return true;
  }

  /**
  * Connects source and target unless the target is still attached,
  * in which case its active connection is returned.
  */
  protected static Connection mergePaths( OrderedElement source, OrderedElement target, int s,
                                          int t, int remaining ){

    // For a detached target the new connection comes from connectPaths, with remaining passed on
    // as its sign argument.
    if ( target.isDetached() ) {
      return connectPaths( source, target, s, t, remaining );
    }
    else return target.getActiveConnection();
  }

  /**
   * Create path connection
   */
  protected static Connection connectPaths( OrderedElement u, OrderedElement v, int s, int t, int sign ){

    // When side s of u and side t of v already hold the same connection, it is returned unchanged.
    // Otherwise a WeightedSegment of weight 1 goes from the lower index to the higher, e.g. u at 2
    // and v at 5 gives a segment from u to v, and is stored as side s of u and side t of v, where
    // 0 means first and any other value last.
    if ( u.getSideConnection( s ) != v.getSideConnection( t ) ) {
      WeightedSegment c = ( u.getIndex() < v.getIndex() ) ? new WeightedSegment( u, v, 1 ) :
                          new WeightedSegment( v, u, 1 );
      if ( s == 0 ) u.setFirstConnection( c );
      else u.setLastConnection( c );
      if ( t == 0 ) v.setFirstConnection( c );
      else v.setLastConnection( c );

      return c;
    }
    else return u.getSideConnection( s );
  }

  /**
   * Moves the first segment of u with w^1 and w while u still has a face edge for s, so the loop
   * ends only when hasFaceEdge(s) turns false.
   */
  protected void walkFace( SequenceNode u, int w, int s ){

    while ( u.hasFaceEdge( s ) ) {

      u.moveFace( u.getSegments().removeFirst(), w ^ 1, w );
    }
  }


  //--------------------------------------------------------------------------

  /**
   * Tries to embed the path of the given connection.
   * @param v - the node whose index bounds the path
   * @param u - the node the walk starts at
   * @param curr - path connection
   */
  protected boolean embedPath( SequenceNode v, SequenceNode u, Connection curr ){


    // The walk goes out from u on both sides of the current position until it reaches a segment
    // with v's index; side counts the sides blocked by a node on v's path in the current step, and
    // the walk fails once both are blocked.
    boolean completed = false;
    int     side = 0;
    boolean[] visited = new boolean[2];
    SequenceNode pos = u;
    Segment   prev = null;
    int       prevSide = 0;
    SequenceNode curPos = pos;
    int       sign = 0;

    // vIndex bounds every isOnPath, isVisited and hasFaceEdge test in this walk.
    int       vIndex = v.getIndex();
    sides[0].clear();
    sides[1].clear();

    bridges.clear();
    // curr is always the first bridge, so it is embedded together with whatever the chosen sides
    // add.
    bridges.addLast( curr );

    // walk in parallel
    boolean interior = false;
    boolean closing = false;

    for ( ; !completed && side < 2; ) {

      // Once interior, the walk stays interior; it becomes so when a previous step closed on v's
      // path or pos lies on that path.
      interior = ( interior || closing || pos.isOnPath( vIndex ) ) ?
                 true : false;

      // An attached position counts side 0 as visited already, so only side 1 is walked from it.
      visited[0] = ( !pos.isDetached() ) ? true : false;
      visited[1] = false;

      OrderedElement parent = null;

      OrderedElement target = null;
      Segment   lastEdge = null;
      int       lastSign = 0;

      // Outside the interior, face edges of pos are moved first, with w set to 1.
      if ( !interior && pos.hasFaceEdge( vIndex ) ) {

        walkFace( pos, 1, vIndex );
      }


      //visit both sides of the current position
      for ( int i = 0; i < 2; i++ ) {

        if ( !visited[i] ) {

          parent = pos;
          int       o = i;
          Connection c;

          // On side 1 of a later step outside the interior, the walk restarts at pos through its
          // side 0 connection, with sign 1.
          if ( i == 1 && !interior && prev != null ) {

            target = pos;
            sign = i;
            c = pos.getSideConnection( i ^ 1 );
          }
          else {
            c = pos.getSideConnection( i );
            target = c.getOther( pos ); //get next vertex in chain path
          }
          boolean   selfPath = false;

          // Each round of this loop either reaches a Segment, which ends the side, or a
          // SequenceNode, whose connection for c gives the next target.
          while ( !selfPath && !visited[i] ) {

            if ( target instanceof Segment ) {

              selfPath = true; //stops loop
              Segment cv = (Segment) target;

              // In the interior, only a side 1 met while side 0 is still open merges pos with the
              // previous lastEdge and closes side 0; outside it, side 1 just closes side 0 and
              // side 0 merges parent into the segment.
              if ( interior ) {
                if ( i == 1 && !visited[0] ) {

                  mergePaths( pos, lastEdge, 0, lastSign, 1 );
                  visited[0] = true;
                }
              }
              else if ( i == 1 ) {
                visited[0] = true;
              }
              else {
                c = mergePaths( parent, cv, o, cv.getSide( c, i ^ 1 ), 1 );
              }

              // lastEdge and lastSign keep the last segment reached and the side c meets it on;
              // below they decide whether the walk completes.
              lastEdge = cv;
              lastSign = cv.getSide( c, i ^ 1 );

            }
            else if ( ( target instanceof SequenceNode ) ) {

              SequenceNode w = (SequenceNode) target;

              // A node on v's path blocks this side: parent is merged into it and closing makes
              // the next step interior; visited[i] is set, so the continue leaves the loop.
              if ( w.isOnPath( vIndex ) ) {

                ++side;
                visited[i] = true;

                mergePaths( parent, target, o, w.getSide( c, 1 ^ sign ), 1 );
                closing = true;
                selfPath = ( !visited[0] ) ? true : false;
                continue;

              }
              else if ( w.isVisited( vIndex ) ) {

                // change direction with the opposite path point to w
                sign = w.getSide( c, sign ^ 1 ) ^ 1;

                if ( w.hasFaceEdge( vIndex ) ) {

                  walkFace( w, sign, vIndex );
                }
                // A visited node with incoming connections yields a new connection that becomes
                // the next parent, stored as w's first connection for sign 1 and its last for sign
                // 0.
                if ( !w.getIncoming().isEmpty() ) {

                  Connection con = w.newConnection();
                  parent = w;
                  o = sign;
                  if ( o == 1 )
                    w.setFirstConnection( con );
                  else
                    w.setLastConnection( con );
                  c = con;
                  // Taking a back connection does not close the other side: that side stays open
                  // until the walk there is blocked, so an open side is never refused.
                  sides[i].addLast( con );
                }
              }
              // The walk moves on through w's connection for c whether or not a new one was made.
              c = w.getConnectionFor( c );
              target = c.getOther( target );
            }
          }
        }
      }
      if ( side < 2 ) {

        // s is 0 when side 0 stayed unvisited and 1 otherwise; e.g. an attached pos always gives
        // 1.
        int       s = ( !visited[0] ) ? 0 : 1;

        // A later step detaches prev when it was met on side s and adds its chains to pos, at the
        // front for side 0 or the end for side 1; the first step instead stores curr on side s of
        // pos.
        if ( prev != null ) {

          if ( prevSide == s ) prev.detach();
          if ( s == 0 ) {
            pos.getChains().addAllFirst( prev.getChains() );
          }
          else pos.getChains().addAll( prev.getChains() );
        }
        else {

          if ( s == 0 ) {
            pos.setFirstConnection( curr );
          }
          else pos.setLastConnection( curr );
          pos.newConnection();
        }

        // The chosen side's connections are embedded with curr. Those taken on the other side were
        // put on their nodes before the side was chosen: they go back to their nodes and are embedded
        // by their own walks, as that side may be blocked beyond this step.
        bridges.addAll( sides[s] );
        for ( Iterator it = sides[s ^ 1].iterator(); it.hasNext(); ) {
          Connection c = (Connection) it.next();
          ( (SequenceNode) c.getTo() ).returnConnection( c );
        }

        // A segment with v's index ends the walk: each bridge gets that segment and is attached,
        // then all bridges join its chains at the front for lastSign 0 or the end otherwise.
        if ( lastEdge.getIndex() == vIndex ) {
          completed = true;
          Connection c;

          //attach the collected connections to the segment
          for ( Iterator it = bridges.iterator(); it.hasNext(); ) {

            c = (Connection) it.next();
            c.setSegment( lastEdge );
            c.attach();
          }

          if ( lastSign == 0 )
            lastEdge.getChains().addAllFirst( bridges );
          else
            lastEdge.getChains().addAllLast( bridges );
          bridges.clear();
        }
        else {
          // Otherwise the segment is cancelled and kept as prev with its side, and the walk
          // resumes from its start with the blocked count reset.
          lastEdge.cancel();
          prev = lastEdge;
          prevSide = lastSign;
          pos = lastEdge.getStart();
          side = 0;
        }

        //we move on, re-init!
        sides[0].clear();
        sides[1].clear();
      }
    }
    return completed;
  }

  //--------------------------------------------------------------------

  private void mergeListInto( ConnectionList list, SequenceNode v ){

    // Each connection not starting at v is removed from its start, every one is attached, and the
    // list is appended to pending; the given list itself is not cleared here.
    for ( Iterator it = list.iterator(); it.hasNext(); ) {
      Connection c = (Connection) it.next();
      if ( c.getFrom() != v ) {
        c.getFrom().removeConnection( c );
      }
      c.attach();
    }
    pending.addAll( list );
  }

  //----------------------------------------------------------------

  private boolean embedPathChecked( SequenceNode v, SequenceNode u, Connection curr ){

    // Same walk as embedPath, except that u gets a new connection first, prev is restored and its
    // side reassigned instead of detached, curr goes on u only when the walk completes, and a walk
    // blocked on both sides moves its connections to pending.
    boolean completed = false;
    int     side = 0;
    boolean[] visited = new boolean[2];
    // prevSide records the side chosen at the first step and decides on which side of u curr is
    // stored at completion.
    int       prevSide = -1;
    SequenceNode pos = u;
    Segment   prev = null;
    int       prevSign = 0;
    SequenceNode curPos = pos;
    int       sign = 0;

    int       vIndex = v.getIndex();

    sides[0].clear();
    sides[1].clear();

    bridges.clear();
    bridges.addLast( curr );

    // walk in parallel
    boolean interior = false;
    boolean closing = false;

    u.newConnection();

    for ( ; !completed && side < 2; ) {

      interior = ( interior || closing || pos.isOnPath( vIndex ) ) ?
                 true : false;

      visited[0] = ( !pos.isDetached() ) ? true : false;
      visited[1] = false;

      OrderedElement parent = null;

      OrderedElement target = null;
      Segment   lastEdge = null;
      int       lastSign = 0;

      if ( !interior && pos.hasFaceEdge( vIndex ) ) {

        walkFace( pos, 1, vIndex );
      }


      //visit both sides of the current position
      for ( int i = 0; i < 2; i++ ) {

        if ( !visited[i] ) {

          parent = pos;
          int       o = i;
          Connection c;

          if ( i == 1 && !interior && prev != null ) {

            target = pos;
            sign = i;
            c = pos.getSideConnection( i ^ 1 );
          }
          else {
            c = pos.getSideConnection( i );
            target = c.getOther( pos ); //get next vertex in chain path
          }
          boolean   selfPath = false;

          while ( !selfPath && !visited[i] ) {

            if ( target instanceof Segment ) {

              selfPath = true;
              Segment cv = (Segment) target;

              if ( interior ) {
                if ( i == 1 && !visited[0] ) {

                  mergePaths( pos, lastEdge, 0, lastSign, 1 );
                  visited[0] = true;
                }
              }
              else if ( i == 1 ) {
                visited[0] = true;
              }
              else {
                c = mergePaths( parent, cv, o, cv.getSide( c, i ^ 1 ), 1 );
              }

              lastEdge = cv;
              lastSign = cv.getSide( c, i ^ 1 );

            }
            else if ( ( target instanceof SequenceNode ) ) {

              SequenceNode w = (SequenceNode) target;

              if ( w.isOnPath( vIndex ) ) {

                ++side;
                visited[i] = true;

                // In the interior, sides[i] goes to pending and the merge starts from pos on side
                // i instead of from parent on o.
                if ( interior == false ) {
                  mergePaths( parent, target, o, w.getSide( c, 1 ^ sign ), 1 );

                }
                else {
                  mergeListInto( sides[i], u );
                  if ( i == 0 ) {
                    if ( visited[1] ) {
                      visited[1] = false;
                      --side;
                    }
                  }
                  mergePaths( pos, target, i, w.getSide( c, 1 ^ sign ), 1 );
                }

                closing = true;
                selfPath = ( !visited[0] ) ? true : false;
                continue;

              }
              else if ( w.isVisited( vIndex ) ) {

                // change direction with the opposite path point to w
                sign = w.getSide( c, sign ^ 1 ) ^ 1;

                if ( w.hasFaceEdge( vIndex ) ) {

                  walkFace( w, sign, vIndex );
                }
                if ( !w.getIncoming().isEmpty() ) {

                  Connection con = w.newConnection();
                  parent = w;
                  o = sign;
                  if ( o == 1 )
                    w.setFirstConnection( con );
                  else
                    w.setLastConnection( con );
                  c = con;
                  // Taking a back connection does not close the other side: that side stays open
                  // until the walk there is blocked, so an open side is never refused.
                  sides[i].addLast( con );
                }
              }

              c = w.getConnectionFor( c );
              target = c.getOther( target );
            }
          }
        }
      }

      if ( side < 2 ) {

        int       s = ( !visited[0] ) ? 0 : 1;

        //re-activate, update back path to current merged side
        if ( prev != null ) {
          prev.restore();
          pos.setSide( prev, prevSign, s );
        }
        else {
          prevSide = s;
        }
        // The chosen side's connections are embedded with curr; those taken on the other side go
        // back to their nodes and are embedded by their own walks.
        bridges.addAll( sides[s] );
        for ( Iterator it = sides[s ^ 1].iterator(); it.hasNext(); ) {
          Connection c = (Connection) it.next();
          ( (SequenceNode) c.getTo() ).returnConnection( c );
        }

        if ( lastEdge.getIndex() == vIndex ) {
          completed = true;
          Connection c;

          if ( prevSide == 0 ) u.setFirstConnection( curr );
          else u.setLastConnection( curr );

          //attach the collected connections to the segment
          for ( Iterator it = bridges.iterator(); it.hasNext(); ) {
            c = (Connection) it.next();
            c.setSegment( lastEdge );
            c.attach();
          }

          if ( lastSign == 0 )
            lastEdge.getChains().addAllFirst( bridges );
          else
            lastEdge.getChains().addAllLast( bridges );
          bridges.clear();
        }
        else {
          prev = lastEdge;
          prevSign = lastSign;
          pos = lastEdge.getStart();
          if ( prev.isDetachedAt( vIndex ) == false ) lastEdge.cancel();

          side = 0;
        }
        //we move on, re-init!
        sides[0].clear();
        sides[1].clear();

      }
      else { //side==2, cancel
        // Both side lists and all bridges, curr among them, go to pending, and prev returns to pos
        // unless detached at vIndex; side stays 2, so the walk ends with false.
        mergeListInto( sides[0], u );
        mergeListInto( sides[1], u );
        mergeListInto( bridges, u );

        if ( prev != null && prev.isDetachedAt( vIndex ) == false )
          pos.addSegment( prev );
      }
    }
    return completed;
  }

  //----------------------------------------------------------------

  /**
   * Resets all nodes.
   */
  protected void resetNodes(){

    for ( int i = 0; i < nodes.length; i++ )
      nodes[i].reset();
  }


  /**
   * Walks the connection tree in DFS order and passes the orientation
   * of each node on to the nodes it reaches.
   */
  private void computeDfsOrder(){


    // mode is 0 for unreached nodes, 1 for each tree start, and for any other node the start's
    // mode times the weights on the way; e.g. weights -1 then -1 give -1 and then 1. A negative
    // mode resets the node's chains before they are read.
    Stack     stack = new Stack();
    int[]     mode = new int[nodes.length];
    for ( int i = 0; i < nodes.length; i++ ) {
      if ( mode[nodes[i].getIndex()] == 0 ) {
        mode[nodes[i].getIndex()] = 1;
        stack.push( nodes[i] );
        while ( !stack.isEmpty() ) {
          SequenceNode u = (SequenceNode) stack.pop();

          int       curr = mode[u.getIndex()];
          if ( curr < 0 )
            u.getChains().reset();
          for ( Iterator it = u.getChains().iterator(); it.hasNext(); ) {
            Connection c = (Connection) it.next();

            // Only last connections with segments are followed, and only to a node whose own tree
            // connection is that connection.
            if ( c.getSegments() != null && c.isLast() ) {
              SequenceNode w = c.getOther( u ).getStart();
              if ( w.getConnection() == c ) {
                stack.push( w );
                mode[w.getIndex()] = curr * c.getWeight();
              }
            }
          }
        }
      }
    }
  }


  //--------------------------------------------------------------------

  /**
   * Hides all edges and restores those that belong to the embedding.
   */
  private void markBackEdges(){

    // Every edge is hidden first, so only edges restored below stay visible: segment edges of last
    // connections that start at v, and the loops kept on v.
    for ( app.core.EdgeCursor nc = graph.edges(); nc.isValid(); nc.next() )
      graph.hide( nc.currentNode() );

    // Loops stored on the nodes are restored too; when prepare runs they are already paired with
    // their opposites by normalizeEdges.
    for ( int i = 0; i < nodes.length; i++ ) {

      SequenceNode v = nodes[i];

      for ( Iterator it = v.getChains().iterator(); it.hasNext(); ) {

        Connection c = (Connection) it.next();

        if ( c.getSegments() != null && c.isLast() ) {
          for ( Iterator eit = c.getSegments().iterator(); eit.hasNext(); ) {
            Edge      e = (Edge) eit.next();
            // Edges whose source is not v's node stay hidden.
            if ( e.getSource() == v.getNode() ) {
              graph.restore( e );
            }
          }
        }
      }

      if ( v.getEdges() != null ) {
        for ( Iterator it = v.getEdges().iterator(); it.hasNext(); )
          graph.restore( (Edge) it.next() );
      }
    }
  }

  /**
   * Convenience method to add backEdges to chains.
   */
  private void normalizeEdges(){

    // For connections with segments leading to a higher DFS number, a last connection gets the
    // opposites of its edges appended in reverse order, e.g. a, b becomes a, b, opp(b), opp(a);
    // any other such connection has its edges hidden.
    LinkedList order = new LinkedList();
    for ( int i = 0; i < nodes.length; i++ ) {

      for ( Iterator it = nodes[i].getChains().iterator(); it.hasNext(); ) {
        Connection c = (Connection) it.next();
        if ( c.getSegments() != null && c.getOther( nodes[i] ).getIndex() > i ) {
          if ( c.isLast() ) {
            //add reverse backEdge segment
            order.clear();
            for ( Iterator eit = c.getSegments().iterator(); eit.hasNext(); ) {
              Edge      e = (Edge) eit.next();
              order.addFirst( findOpposite( e ) );
            }

            c.getSegments().addAll( order );
          }
          else {
            for ( Iterator eit = c.getSegments().iterator(); eit.hasNext(); ) {
              Edge      e = (Edge) eit.next();
              graph.hide( e );
            }
          }
        }
      }
      // Each stored loop is followed by its opposite, so e1, e2 becomes e1, opp(e1), e2, opp(e2).
      if ( nodes[i].getEdges() != null ) {
        LinkedList order2 = new LinkedList();
        for ( Iterator uit = nodes[i].getEdges().iterator(); uit.hasNext(); ) {
          Edge      e = (Edge) uit.next();
          order2.addLast( e );
          order2.addLast( findOpposite( e ) );
        }

        nodes[i].setEdges( order2 );
      }
    }
  }

  /**
   * A null planarization returns false with nothing changed; otherwise it is kept for isPlanarized
   * and findOpposite before its graph is embedded.
   */
  private boolean initGraph( EdgeRef planarization ){

    if ( planarization == null )
      return false;

    this.planarization = planarization;
    return embed( planarization.getGraph() );
  }

  /**
   * Embeds the given graph.
   *
   * @param g - reference to the Graph
   *
   * @return successful embedding
   */
  public boolean embed( Graph g ){

    graph = g;
    resetLists();
    buildNodes();
    // Paths are embedded from the highest DFS number down; the first failing path returns false
    // and earlier paths are not undone.
    for ( int i = nodes.length - 1; i >= 0; i-- ) {
      for ( Iterator it = nodes[i].getConnections().iterator(); it.hasNext(); ) {
        Connection c = (Connection) it.next();
        if ( c.isLast() == false ) {
          if ( !embedPath( nodes[i], c.getOther( nodes[i] ).getStart(), c ) ) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Same as initGraph but runs the checked embedding, which tries every path.
   */
  private boolean embedSafely( EdgeRef planarization ){

    if ( planarization == null )
      return false;

    this.planarization = planarization;

    return checkEmbedding( planarization.getGraph() );

  }

  private boolean checkEmbedding( Graph g ){

    graph = g;

    resetLists();

    buildNodes();

    // A failing path does not stop the loop; valid only records that one failed.
    boolean   valid = true;
    for ( int i = nodes.length - 1; i >= 0; i-- ) {
      for ( Iterator it = nodes[i].getConnections().iterator(); it.hasNext(); ) {
        Connection c = (Connection) it.next();
        if ( c.isLast() == false ) {
          if ( !embedPathChecked( nodes[i], c.getOther( nodes[i] ).getStart(), c ) ) {
            valid = false;
          }
        }
      }
    }
    return valid;
  }


  /**
   * Orientation is spread over the chains before nodes are reset, and edges are paired with their
   * opposites before markBackEdges decides which stay visible.
   */
  private void prepare(){

    computeDfsOrder();
    resetNodes();
    normalizeEdges();
    markBackEdges();
  }

  /**
   * Counts a face's edges by stepping its cursor to the end.
   */
  private int countEdges( NodeRef face ){

    int count = 0;
    for ( app.core.EdgeCursor nc = face.getCursor(); nc.isValid(); nc.next() )
      count++;
    return count;
  }

  /**
   * Returns false when the planarization is null or embedding fails, and true when it has no
   * faces. Otherwise the face with most edges is chosen, the first one on a tie, and a non-planar
   * result throws.
   */
  public boolean embedPlanarization( EdgeRef planarization ){

    if ( initGraph( planarization ) ) {
      prepare();

      planarization.computeFaces();
      FaceCursor outer = planarization.getFaces();
      if ( outer.isValid() ) {
        outer.getFace();
        NodeRef   face = null;
        int       best = 0;

        // select the face with the most edges
        for ( FaceCursor fc = planarization.getFaces(); fc.isValid(); fc.next() ) {
          int       sz = fc.getFace().getCursor().size();
          if ( sz > best ) {
            best = sz;
            face = fc.getFace();
          }
        }
        planarization.setFace( face );

        if ( planarization.isPlanar() ) {
          return true;
        }

        throw new RuntimeException( "Constructed planar embedding was corrupt!" );
      }
      else {

        return true;
      }
    }
    else return false;

  }

  /**
   * Returns the edges of all connections in the pending list.
   */
  public EdgeList collectEdges(){

    // pending is filled only by mergeListInto during checked walks and emptied by resetLists, so
    // the edges come from the latest embedding run.
    EdgeList  curr = new EdgeList();
    for ( Iterator it = pending.iterator(); it.hasNext(); ) {
      curr.addAll( ( (Connection) it.next() ).getSegments() );
    }
    return curr;
  }

  /**
   * Faces are recomputed whatever the checked embedding returns, and the first face becomes the
   * chosen one.
   */
  public boolean embedAndRefresh( EdgeRef planarization ){

    boolean   result = embedSafely( planarization );
    prepare();
    planarization.computeFaces();

    planarization.setFace( planarization.getFaces().getFace() );

    return result;
  }


  /**
   * Builds nodes and the DFS tree without embedding any path.
   */
  void setGraph( Graph g ){
    graph = g;
    buildNodes();
  }
  /**
   * Aliases: acceptGraph embeds, acceptEdge embeds a planarization, getPath returns pending's
   * edges and isOnPath runs embedAndRefresh.
   */
  public boolean acceptGraph( Graph g ){ return embed( g ); }
  public boolean acceptEdge( EdgeRef planarization ){ return embedPlanarization( planarization ); }
  public EdgeList getPath(){ return collectEdges(); }
  public boolean isOnPath( EdgeRef planarization ){ return embedAndRefresh( planarization ); }
}
