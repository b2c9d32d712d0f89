package layout.orthogonal.route;

import app.core.AttributeAccessor;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.layout.orthogonal.geometry.RoutePath;
import bcc.EdgeOrientation;
import app.layout.split.EdgeDirection;
import app.layout.split.SplitContext;

/**
 * The edge routing algorithm for a given orthogonal planarization of the
 * input graph. This router constructs the path objects for each of the
 * nodes based on the sides of the node its edges were assigned to.
 */
public class PortEdgeRouter {

  /** Side constant. */
  protected static final int UNSET_SIDE = -1;
  protected static final int NORTH = 0;
  protected static final int EAST = 1;
  protected static final int SOUTH = 2;
  protected static final int WEST = 3;

  protected Graph graph;
  protected SplitContext context;
  protected EdgeOrientation portInfo;
  /**
   * The graph is read once here, so routeEdges works on whatever graph the context held at this
   * call.
   */
  public void setContext(SplitContext context) {
    this.context = context;
    graph = context.getGraph();
  }

    public void setPortInfo(EdgeOrientation portInfo) {
        this.portInfo = portInfo;
    }

  /**
   * Transform the port information to actual paths.
   */
  public void routeEdges(AttributeAccessor path) {
    // Drop the side of every edge that is not a fixed port
    Edge[] edges = graph.getEdgeArray();
    // Only fixed ports keep a side after this loop, so buildPath below sees port sides on fixed
    // ports only.
    for (int i = 0; i < edges.length; i++) {
      Edge edge = edges[i];
      if (!context.isFixedPort(edge) && context.getPortSide(edge) != null) {
        context.removePortSide(edge);
      }
    }
    Segment nodes = graph.nodes();
    while (nodes.ok()) {
      Node node = nodes.getHead();
      Edge first = portInfo.getFirstOutgoing(node);
      Edge firstin = portInfo.getFirstIncoming(node);
      //set first edge
      Edge seg = null;
      boolean constrained = false;
      // The start edge is the first outgoing edge, else the first incoming edge, else the first
      // edge with a port side. If none exists, the node gets an empty route list.
      if (first != null) { seg = first;}
      else if (firstin != null) { seg = firstin; }
      else {
        if (context.hasFixedPorts(node)) {
          EdgeCursor ports = node.outEdges();
          while (ports.ok()) {
            Edge port = ports.current();
            if (context.getPortSide(port) != null) {
              if (seg == null) {
                seg = ports.current();
              }
            } else {
              constrained = true;
            }
            ports.next();
          }
        }
      }
      DoublyLinkedList route = new DoublyLinkedList();
      if (seg != null) {
			EdgeCursor start = node.outEdges();
	        skipTo(start, seg);
	        // corners is a closed list of side boundaries that starts and ends with seg, e.g. [a,
	        // b, c, a] for three sides.
	        EdgeCursor corners = buildPath(start).cursor();
	        Edge last = corners.current();
	        corners.next();
	        // buildPath moved the cursor, so it is set back on seg for the first quad to start
	        // there.
	        skipTo(start, seg);
	        while (corners.ok()) {
	          Edge fst = last;
	          last = corners.current();
	          // Each quad covers the edges from fst cyclically through last, both included. The
	          // cursor stays on last, so neighbouring quads share their boundary edge. With
	          // corners [a, a], a single quad spans the whole cycle back to a.
	          RoutePath quad = new RoutePath();
	          quad.addEdge(start.current());
	          do {
	            start.cyclicNext();
	            quad.addEdge(start.current());
	          } while (start.current() != last);
	          int dir = countSteps(fst, last, seg);
	          quad.setSteps(dir);
	          // With fixed ports, a step count of 0 costs 500 and any other costs 0. Without fixed
	          // ports, every quad costs 5000.
	          if (context.hasFixedPorts(node)) {
	            if (dir == 0) {
	              quad.setPenalty(new Integer(500));
	            } else {
	              quad.setPenalty(new Integer(0));
	            }
	          } else {
	            quad.setPenalty(new Integer(5000));
	          }
	          route.add(quad);
	          corners.next();
	        }
      }
      path.set(node, route);
      nodes.next();
    }
  }

  /**
   * Walks the cyclic edge order once from the cursor's edge and records where each run of one port
   * side starts and ends. A one-edge run is added once, and edges without a side don't break a
   * run. E.g. sides N,N,E,S,S on a..e give [a, b, c, d, e, a]. A start edge without a side
   * differs from every side. The cursor ends back on the start edge.
   */
  private EdgeList buildPath(EdgeCursor edges) {
    EdgeList path = new EdgeList();
    Edge first = edges.current();
    path.add(first);
    edges.cyclicNext();
    Edge prev = first;
    Edge start = first;
    while (edges.current() != first) {
      Edge curr = edges.current();
      String side = context.getPortSide(curr);
      if (side != null) {
        //the port has a side
        if (!side.equals(context.getPortSide(start))) {
          //the side has changed, so add the port
          if (prev != start) {
            path.add(prev); //add the end of the old side
          }
          path.add(curr); //add the start of the new side
          start = curr; //and change run start
        }
        prev = curr;
      }
      edges.cyclicNext();
    }
    if (prev != start) { //add the last one of the final side
      path.add(prev);
    }
    path.add(first);
    return path;
  }

 /**
  * Moves the cursor cyclically onto target. If a full cycle never meets it, the cursor is back
  * where it began and an IllegalArgumentException is thrown.
  */
 private void skipTo(EdgeCursor edges, Edge target) {
   Edge start = edges.current();
   do {
     if (edges.current() == target) {
       return;
     }
     edges.cyclicNext();
   } while (edges.current() != start);
   throw new IllegalArgumentException("edge is not in EdgeCursor");
 }

 /**
  * Counts the next() rotations of curr's direction until it equals prev's, minus one: one rotation
  * gives 0, two give 1. Equal directions give -1, or 3 when curr is the start edge, which closes
  * the cycle. The loop ends only if repeated next() reaches prevDir.
  */
 private int countSteps(Edge prev, Edge curr, Edge start) {
   EdgeDirection prevDir = context.getDirection(prev);
   EdgeDirection currDir = context.getDirection(curr);
   int steps = -1;
   while (prevDir != currDir) {
     currDir = currDir.next();
     steps++;
   }
   // same direction when back at the start edge counts as three steps
   if (steps == -1 && curr == start) {
     steps = 3;
   }
   return steps;
 }
}
