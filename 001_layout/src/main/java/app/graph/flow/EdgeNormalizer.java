package app.graph.flow;

import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import java.util.Arrays;
import java.util.Collections;
import y.c.b.a.tree.GraphTreeNode;
import y.c.b.a.tree.TreeVisitorCallback;
import y.c.b.a.tree.TreeBase;
import y.c.b.a.tree.TreeElement;
import y.c.b.a.tree.TreeVisitor;

/**
 * Visits the ordering tree in post-order, so every child is normalized before its parent.
 */
public class EdgeNormalizer {
	private PlanarEmbedder context;
	private Graph graph;
	private TreeBase ordering;
	// the edges each node's outer list kept at its end
	private EdgeList restEdges = new EdgeList();

	public EdgeNormalizer(PlanarEmbedder context) {
		this.context = context;
		this.graph = this.context.getGraph();
		this.ordering = this.context.getTypeMap();
	}
	
	public static void process(PlanarEmbedder context) {
	  EdgeNormalizer normalizer = new EdgeNormalizer(context);
	  normalizer.routeAllEdges();
  }
	
	public void routeAllEdges() {
    context.partitionAllEdges();
	  TreeVisitor.visitPostOrder(new ReroutingVisitor(), ordering);
	  // placed again once all lists are final
	  placeRestEdges(restEdges);
	  // The out edges take the new order, as the next step partitions them again.
	  context.sortAllEdges();
  }

	/**
	 * An edge put at the end of its node's list goes right after the edge along which its face
	 * first comes back to the node, as the other nodes have them; at the end it could run against
	 * their order. The edges are placed again while one moves, since an edge placed after one that
	 * moves later is left behind.
	 */
	private void placeRestEdges(EdgeList rest) {
	  for (int pass = 0, moved = 1; moved > 0 && pass < rest.size(); pass++) {
	    moved = 0;
	    for (EdgeCursor rc = rest.edges(); rc.ok(); rc.next()) {
	      Edge r = rc.edge();
	      EdgeList outer = context.getOuterEdges(r.getSource());
	      ListCell at = backOnFace(r);
	      if (at != null && at.getInfo() != r && outer.cyclicNext(at).getInfo() != r) {
	        outer.remove(r);
	        outer.insertAfter(r, at);
	        moved++;
	      }
	    }
	  }
  }
	
	/**
	 * Puts a group node's own edges, left at the end of its new outer list, back in their order
	 * round the node, from the first whose face reaches a path into the group before it comes back
	 * to another of them: right after that path. The faces are walked through the groups around
	 * the node along the paths (see step), since those groups are not normalized yet.
	 */
	private void placeOwnEdges(EdgeList rest) {
	  Edge[] own = rest.toEdgeArray();
	  for (int k = 0; k < own.length; k++) {
	    EdgeList outer = context.getOuterEdges(own[k].getSource());
	    ListCell at = backOnFace(own[k]);
	    if (at != null && !rest.contains(at.getInfo())) {
	      for (int i = 0; i < own.length; i++) {
	        outer.remove(own[(k + i) % own.length]);
	        at = outer.insertAfter(own[(k + i) % own.length], at);
	      }
	      return;
	    }
	  }
	  placeRestEdges(rest);
	}

	/**
	 * The cell of the outer list of r's source that holds the edge along which r's face first comes
	 * back to that node; null if the list does not hold it.
	 */
	private ListCell backOnFace(Edge r) {
	  Edge next = step(r);
	  while (next.getTarget() != r.getSource())
	    next = step(next);
	  return context.getOuterEdges(r.getSource()).findCell(context.getReplacement(next));
	}

	/**
	 * The edge after e on its face. A group node not normalized yet has its lists out of order, so
	 * there the walk goes on along e's path through the group's border, and where e ends at the
	 * border (an edge of the group node's own) it turns back round e's source.
	 */
	private Edge step(Edge e) {
	  Node t = e.getTarget();
	  if (context.isStateTwo(t) || ordering.getNode(t).isLeaf())
	    return context.mirrorEdge(e);
	  Edge across = ordering.getNode(e.getSource()).getParent() == ordering.getNode(t) ? context.getPrevious(context.getReplacement(e)) : null;
	  for (EdgeCursor c = context.getInnerEdges(t).edges(); across == null && c.ok(); c.next())
	    if (context.getPrevious(c.edge()) == e || context.getPrevious(c.edge()) == context.getReplacement(e))
	      across = c.edge();
	  if (across == null)
	    return context.mirrorEdge(context.getReplacement(e));
	  return across.getSource() == t ? across : context.getReplacement(across);
	}
	
	/**
	 * The edges kept at the end of a node's new outer list go back to where they were in its old
	 * one, where the path extractor put the paths that pass the node at the corners of the faces
	 * they cross: each right after the edge before it there, the path edges in their new order.
	 * Where the new order runs the other way round (the inner walk mirrors the old order), the old
	 * one is read backwards.
	 */
	private void placeAtCorners(EdgeList old, EdgeList outer, EdgeList rest) {
	  Edge[] edges = old.toEdgeArray();
	  Edge[] now = outer.toEdgeArray();
	  int[] pos = new int[3];
	  int kept = 0;
	  for (int k = 0; k < edges.length && kept < 3; k++)
	    if (!rest.contains(edges[k]))
	      pos[kept++] = Arrays.asList(now).indexOf(edges[k]);
	  boolean back = kept == 3 && !cyclic(pos[0], pos[1], pos[2]);
	  if (back)
	    Collections.reverse(Arrays.asList(edges));
	  int n = edges.length, start = 0;
	  while (start < n && rest.contains(edges[start]))
	    start++;
	  ListCell at = null;
	  for (int k = 0; k < n; k++) {
	    Edge e = edges[(start + k) % n];
	    if (rest.contains(e)) {
	      outer.remove(e);
	      at = outer.insertAfter(e, at);
	    } else {
	      at = outer.findCell(e);
	    }
	  }
  }
	
	/** Whether a, b and c follow each other in this order round a cycle. */
	private static boolean cyclic(int a, int b, int c) {
	  return a < b && b < c || b < c && c < a || c < a && a < b;
	}
	
  private class ReroutingVisitor implements TreeVisitorCallback {
    public void visit(TreeElement elem) {
      GraphTreeNode treeNode = (GraphTreeNode)elem;
      Node node = treeNode.getNodeData();
      // skip nodes marked as skipped
      if (treeNode.isSkipped()) return;
      EdgeList inEdges = context.getInnerEdges(node);
      // check if we are on a leaf node
      if (treeNode.isLeaf()) {
        context.markNormalized(node);
        return;
      }
      // check it there are any edges to route
      if (inEdges.size() == 0) {
        context.markNormalized(node);
        return;
      }
      // rewire the edges through the node and store them in the edge list
      rewireThroughNode(node);
      // put the outgoing edges into the outer neighborhood
      redirectEdgesTo(node);
      context.markNormalized(node);
    }
  }
  
	/**
	 * Precondition: the inner list is not empty. Walks the face from the first inner edge back to
	 * it, passing edges that end at node via their replacement. Edges leaving node are pushed to
	 * the front, so discovery order first, b, c gives [c, b, first].
	 */
	public void rewireThroughNode(Node node) {
	  EdgeList edgeList = context.getInnerEdges(node);
    EdgeList incomingEdges = new EdgeList();
    
    // find first edge in the neighborhood  
    Edge firstEdge = ((Edge)edgeList.getFirst());
    Edge edge3 = context.mirrorEdge(firstEdge);
    incomingEdges.addFirst(firstEdge);
    
    // search for the last edge of the face
    while (firstEdge != edge3) {
      if (edge3.getTarget() == node) {
        edge3 = context.getReplacement(edge3);
      }
      else {
        // collect the edges leaving the node on the face
        if (edge3.getSource() == node) incomingEdges.addFirst(edge3);
        edge3 = context.mirrorEdge(edge3);
      }
    }
    context.setInnerEdges(node, incomingEdges);
	}
	
  /**
   * The new outer list holds the previous edges of the inner edges in reverse order, then the
   * outer edges not picked up: inner [x, y] gives [prev(y), prev(x), rest].
   */
  public void redirectEdgesTo(Node node) {
    // put the outgoing edges into the outer neighborhood
    EdgeList incomingEdges = context.getInnerEdges(node);
    EdgeList outgoingEdges = context.getOuterEdges(node);
    EdgeList old = new EdgeList(outgoingEdges.edges());
    EdgeList edgeList = new EdgeList();
    
    // iterate over inner neighborhood and find outgoing 
    // edges which are to be processed
    EdgeCursor cur = incomingEdges.edgeCursor();
    while (cur.valid()) {
      Edge edge2 = cur.currentNode();
      // take the previous edge, or its replacement when it ends at the node
      Edge temp = context.getPrevious(edge2);
      if (node == temp.getTarget()) {
        temp = context.getReplacement(temp);
      }
      edgeList.addFirst(temp);
      // the collected edges are removed from the 
      // original outgoing edges 
      outgoingEdges.remove(temp);
      cur.next();
    }
    // add remaining isolated outgoing edges
    edgeList.addAll(outgoingEdges);
    context.setOuterEdges(node, edgeList);
    // Where the path extractor put paths among the node's own edges (a path edge after one of
    // them), the own edges keep their corners; else they go by their faces.
    boolean placed = false;
    for (ListCell c = old.firstCell(); c != null && c.next() != null; c = c.next())
      placed |= outgoingEdges.contains(c.getInfo()) && !outgoingEdges.contains(c.next().getInfo());
    if (placed) {
      placeAtCorners(old, edgeList, outgoingEdges);
      return;
    }
    restEdges.addAll(outgoingEdges);
    // placed at once too, since the group around the node walks its order (a nested group with an
    // edge at its group node and paths beside it gave its parent a border the edges crossed)
    placeOwnEdges(outgoingEdges);
  }
}
