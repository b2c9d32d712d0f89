package layout.orthogonal;

import java.util.HashSet;
import java.util.Set;

import geom.Point;
import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import app.labellayout.AbstractLayoutStage;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import app.labellayout.LayoutStage;
import app.labellayout.NodeLayout;
import app.layout.grouping.GroupHierarchy;
import app.layout.grouping.LayoutKeys;
import app.util.MapBase;

/**
 * Routes edges around group nodes in two phases. The core layouter first runs with every group
 * node hidden, then the edges at group nodes are routed in rounds with the groups they touch put
 * back. This only happens when the hierarchy is not flat and an OrthogonalEdgeRouter is found in the core
 * layouter chain.
 */
public class GroupNodeRouterStage extends AbstractLayoutStage
{
  boolean fallbackRouting = false;

  static final Object GROUP_BORDER_NODE_DBKEY = "GroupNodeRouterStage#GROUP_BORDER_NODE_DBKEY";

  boolean insertBorderNodes = true;

  /**
   * Creates a new instance of GroupNodeRouterStage.
   */
  public GroupNodeRouterStage()
  {
  }

  /**
   * Creates a new instance of GroupNodeRouterStage and delegates to layouter
   */
  public GroupNodeRouterStage(LayoutListener layouter)
  {
    super(layouter);
  }

  public boolean canLayout(LayoutGraph graph)
  {
    if (getCoreLayouter() == null) return true;

    // The probe puts itself in place of the core layouter for the run of doLayout below.
    // probe.canLayout puts the previous core layouter back and returns the collected result, so
    // the chain is only restored once it is called.
    ChildStageProbe probe = new ChildStageProbe(this);
    doLayout(graph);

    return probe.canLayout(graph);
  }

  /**
   * First routes the edges that do not connect to group nodes, then routes the
   * edges at group nodes in rounds, where the edges of one round have no
   * conflicting group hierarchies.
   */
  public void doLayout(LayoutGraph graph)
  {
    OrthogonalEdgeRouter groupStage = findGroupStage();

    DataMap2 aDP = graph.getDataProvider(LayoutKeys.GROUP_DPKEY);
    // Border nodes are simulated only when insertBorderNodes is set and the group stage keeps a
    // positive minimum distance to nodes.
    boolean simulateGroups = insertBorderNodes;

    if (groupStage != null && groupStage.getMinimumDistanceToNode() <= 0.0d) {
      simulateGroups = false;
    }

    // no hierarchy => fall back to standard behavior
    if (GroupHierarchy.isFlat(graph)) {
      // A flat hierarchy falls through to the single core layout call at the end of the method.
      ;
    } else if (groupStage == null) {
      // nothing to do
    } else {
      // needed to hold some input information
      DataMap sourceMap = graph.createEdgeMap();
      DataMap targetMap = graph.createEdgeMap();
      EdgeList linkedToNode = new EdgeList();
      EdgePath toRemove = new EdgePath();
      AttributeAccessor groupBorderMap = graph.createNodeMap();
      if (simulateGroups) {
        graph.addDataProvider(GROUP_BORDER_NODE_DBKEY, groupBorderMap);
      }

      // build node map for group hierarchy relations
      GroupHierarchy hierarchy = new GroupHierarchy(graph);

      // partition graph in inner an outer edges
      Segment nodes = graph.nodes();
      for (; nodes.ok(); nodes.next()) {
        Node v = nodes.getHead();

        // Every group node is hidden for the first pass. Its edges are collected before hiding so
        // they can be reinserted round by round.
        if (aDP.getBool(v)) {
          linkedToNode.addEdges(v.edges());
          toRemove.add(v);

          if (simulateGroups) {
            Node lp = graph.createNode();
            NodeLayout ll = graph.getLayout(v);

            graph.setSize(lp, groupStage.getMinimumDistance(), groupStage.getMinimumDistance());
            graph.setLocation(lp, ll.getX(), ll.getY());

            DoublyLinkedList path = new DoublyLinkedList();
            path.add(new Point(ll.getX() + ll.getWidth(), ll.getY()));
            path.add(new Point(ll.getX() + ll.getWidth(), ll.getY() + ll.getHeight()));
            path.add(new Point(ll.getX(), ll.getY() + ll.getHeight()));
            graph.setPoints(graph.createEdge(lp, lp), path);

            // The mark lets oa and ia skip this loop and lets the final sweep remove these nodes.
            groupBorderMap.setBool(lp, true);
          }

          graph.hideNode(v);
        }
      }

      DataMap2 selectedOriginalEdges = graph.getDataProvider(LayoutListener.SELECTED_EDGES);
      DataMap2 selectedNodes = graph.getDataProvider(LayoutListener.SELECTED_NODES);
      // Saved so the group stage gets its original value back after all rounds; it runs with 2 in
      // between.
      final byte origSOA = groupStage.getSphereOfAction();
      // Filter for the first pass. With origSOA 2 only edges already selected pass, and with 4
      // only edges with a selected end. For any value other than 4, border loops are left out.
      MapBase oa = new MapBase() {
        public boolean getBoolean(Object obj) {
          Edge e = (Edge) obj;

          if ((origSOA == 2) && !selectedOriginalEdges.getBool(e)) {
            return false;
          }
          if (origSOA == 4) {
            if (!selectedNodes.getBool(e.getSource()) && !selectedNodes.getBool(e.getTarget())) {
              return false;
            }
          } else if (groupBorderMap.getBool(e.getSource()))
            return false;
          return true;
        }
      };
      groupStage.setSphereOfAction((byte) 2);
      graph.addDataProvider(LayoutListener.SELECTED_EDGES, oa);

      // call routing algorithm for outer edges
      getCoreLayouter().doLayout(graph);

      // build information for orthogonal edge layout stage
      MapBase ia = new MapBase() {
        public boolean getBoolean(Object obj) {
          Edge e = (Edge) obj;

          if ((origSOA == 2) && !selectedOriginalEdges.getBool(e)) {
            return false;
          }
          if (origSOA == 4) {
            if (!selectedNodes.getBool(e.getSource()) && !selectedNodes.getBool(e.getTarget())) {
              return false;
            }
          } else if (groupBorderMap.getBool(e.getSource()))
            return false;

          return aDP.getBool(e.getSource()) || aDP.getBool(e.getTarget());
        }
      };
      // ia replaces oa for the rounds: the same filter, narrowed to edges with a group node at one
      // end.
      graph.addDataProvider(LayoutListener.SELECTED_EDGES, ia);

      int round = 1;

      EdgeList toLayout = new EdgeList(linkedToNode.edges());
      Set visited = new HashSet();
      // One batch per round; the loop ends in the first round that admits no edge.
      for (EdgeList tmp = new EdgeList();; tmp.clear(), visited.clear()) {
        // determine batch of edges that have to be drawn in this round
        for (ListCell lc = toLayout.firstNode(); lc != null; lc = lc.next()) {
          // An edge waits for a later round if either end is an ancestor or descendant of a hidden
          // end already taken this round. That end itself is not marked, so several edges at the
          // same group can share a round.
          Edge e = (Edge) lc.getInfo();
          // check hierarchy conflicts
          if ((!visited.contains(e.getSource())) && (!visited.contains(e.getTarget()))) {
            // edge has no conflict
            if (!graph.containsNode(e.getSource())) {
              for (Node v = hierarchy.getParent(e.getSource()); v != null; v = hierarchy.getParent(v))
                visited.add(v);
              visited.addAll(hierarchy.getDescendants(e.getSource()));
            }
            if (!graph.containsNode(e.getTarget())) {
              for (Node v = hierarchy.getParent(e.getTarget()); v != null; v = hierarchy.getParent(v))
                visited.add(v);
              visited.addAll(hierarchy.getDescendants(e.getTarget()));
            }
            // add edge to batch and remove from todo list
            tmp.add(e);
            toLayout.unlink(lc);
          }
        }
        // batch complete, check if tmp is empty => stop
        if (tmp.isEmpty()) {
          // The first remaining edge always passes because visited starts empty, so tmp is empty
          // only once toLayout is.
          break;
        }

        // reinsert the end nodes and the edges of this batch
        for (EdgeCursor ec = tmp.edges(); ec.ok(); ec.next()) {
          // End nodes go back before the edge, since an edge needs both ends in the graph.
          Edge e = ec.currentEdge();
          if (!graph.containsNode(e.getSource())) {
            graph.reinsertNode(e.getSource());
          }
          if (!graph.containsNode(e.getTarget())) {
            graph.reinsertNode(e.getTarget());
          }
          if (!graph.containsEdge(e)) {
            graph.reinsertEdge(e);
          }
        }

        // layout inner edges
        getCoreLayouter().doLayout(graph);

        // attach the group node ends of the routed edges to dummy nodes
        for (EdgeCursor ec = tmp.edges(); ec.ok(); ec.next()) {
          Edge e = ec.currentEdge();
          // Each group end is replaced by a 5 x 5 dummy centred on the path's end point, so hiding
          // the groups again leaves the routed edge in the graph. The original end is kept in
          // sourceMap or targetMap. The path is read before changeEdge and set after it to keep
          // the routed bends.
          if (aDP.getBool(e.getSource())) {
            Node v = graph.createNode();
            graph.setSize(v, 5d, 5d);
            DoublyLinkedList edgePath = graph.getPathPoints(e);
            graph.setCenter(v, (Point) edgePath.getFirst());
            sourceMap.set(e, e.getSource());
            graph.changeEdge(e, v, e.getTarget());
            graph.setPathPoints(e, edgePath);
          }
          if (aDP.getBool(e.getTarget())) {
            Node v = graph.createNode();
            graph.setSize(v, 5d, 5d);
            DoublyLinkedList edgePath = graph.getPathPoints(e);
            graph.setCenter(v, (Point) edgePath.getLast());
            targetMap.set(e, e.getTarget());
            graph.changeEdge(e, e.getSource(), v);
            graph.setPathPoints(e, edgePath);
          }
        }

        // hide the group nodes again
        for (Segment nc = toRemove.nodes(); nc.ok(); nc.next()) {
          // Groups not reinserted in this round are still hidden.
          if (graph.containsNode(nc.getHead())) {
            graph.hideNode(nc.getHead());
          }
        }
      }

      // reinsert the group nodes
      for (Segment nc = toRemove.nodes(); nc.ok(); nc.next()) {
        // All groups must be back in the graph before edges are attached to them again.
        if (!graph.containsNode(nc.getHead())) {
          graph.reinsertNode(nc.getHead());
        }
      }

      // reconnect the edges to their original end nodes
      for (EdgeCursor ec = linkedToNode.edges(); ec.ok(); ec.next()) {
        // Edges with no entry in sourceMap or targetMap keep their current ends.
        Edge e = ec.currentEdge();
        // the dummy nodes are removed afterwards
        Node src = (Node) sourceMap.get(e);
        Node dummy = null;
        Node tgt = null;
        if (src == null) {
          src = e.getSource();
        } else {
          dummy = e.getSource();
        }
        Node s = (Node) targetMap.get(e);
        if (s == null) {
          s = e.getTarget();
        } else {
          tgt = e.getTarget();
        }
        DoublyLinkedList edgePath = graph.getPathPoints(e);
        graph.changeEdge(e, src, s);
        graph.setPathPoints(e, edgePath);
        if (dummy != null)
          graph.removeNode(dummy);
        if (tgt != null && tgt != dummy)
          graph.removeNode(tgt);
      }

      // remove group border nodes
      for (Segment nc = graph.nodes(); nc.ok(); nc.next()) {
        if (groupBorderMap.getBool(nc.getHead()))
          graph.removeNode(nc.getHead());
      }

      // Restores the state changed above. When there was no SELECTED_EDGES provider at the start,
      // none is left.
      groupStage.setSphereOfAction(origSOA);
      graph.removeDataProvider(LayoutListener.SELECTED_EDGES);
      if (selectedOriginalEdges != null) {
        graph.addDataProvider(LayoutListener.SELECTED_EDGES, selectedOriginalEdges);
      }
      graph.disposeEdgeMap(sourceMap);
      graph.disposeEdgeMap(targetMap);
      if (simulateGroups) {
        graph.removeDataProvider(GROUP_BORDER_NODE_DBKEY);
      }
      graph.disposeNodeMap(groupBorderMap);

      hierarchy.dispose();
      // Returning here skips the core layout call below, which serves only the flat and
      // no-group-stage cases.
      return;
    }
    getCoreLayouter().doLayout(graph);
  }

  /**
   * Walks the chain of core layouters and returns the first OrthogonalEdgeRouter. Returns null when a non-stage
   * or null is reached first.
   */
  OrthogonalEdgeRouter findGroupStage()
  {
    LayoutListener stage = getCoreLayouter();

    while (stage instanceof LayoutStage) {
      if (stage instanceof OrthogonalEdgeRouter) {
        return (OrthogonalEdgeRouter) stage;
      }

      stage = ((LayoutStage) stage).getCoreLayouter();
    }

    return null;
  }

  class ChildStageProbe extends AbstractLayoutStage
  {
    LayoutStage owner = null;

    boolean childSucceeded = true;

    LayoutListener nextStage;

    public ChildStageProbe(LayoutStage currentStage)
    {
      this.nextStage = currentStage.getCoreLayouter();
      this.owner = currentStage;
      currentStage.setCoreLayouter(this);
    }

    public void doLayout(LayoutGraph graph)
    {
      if (!nextStage.canLayout(graph)) {
        childSucceeded = false;
      }
    }

    public boolean canLayout(LayoutGraph graph)
    {
      owner.setCoreLayouter(nextStage);
      return childSucceeded;
    }
  }
}
