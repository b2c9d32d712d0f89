/*
 * Lays out a graph orthogonally while respecting edges marked as directed and their port data.
 * doLayoutCore picks a mirror mode from the port data. When not mirroring, it reverses every
 * edge's bends and swaps the source and target port maps, and swaps them back at the end. Each end
 * of each edge gets a PortStyle in two edge maps: a base style, shared styles for edges on one
 * port, then replacements from balanceEdgeDirections and removeRedundantEdges. The maps are
 * registered under the PortStyle keys only while the mirrored OrthogonalLayoutStage runs.
 */
package layout.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.EdgeCursor;
import app.core.DoublyLinkedList;
import app.dominators.Acyclic;
import app.layout.AbstractLayouter;
import app.labellayout.LayoutGraph;
import app.layout.LayoutKeys;
import app.labellayout.MirrorTransform;
import app.layout.SpacedLayouter;
import layout.orthogonal.route.OrthogonalLayoutStage;
import app.layout.core.route.PortStyle;
import app.util.Accessors;
import app.util.GraphPruner;
import app.util.PortNodeKey;

public class DirectedEdgeLayouter extends AbstractLayouter {

  /**
   * Data key used to mark edges that have an intrinsic direction.
   */
  public static final Object DIRECTED_EDGE_KEY = "#DIRECTED_EDGE_DPKEY";
  /**
   * Pixel spacing, given to a SpacedLayouter core in doLayout and to the orthogonal stage in
   * doLayoutCore.
   */
  private int nodeSpacing = 20;
  /**
   * Only feeds stage.setCompact in doLayoutCore; whether the layout is mirrored is decided by
   * shouldReverse, not by this flag.
   */
  private boolean reverseEdges;

  public DirectedEdgeLayouter() {
    setOrderer(false);
    setBalanced(false);
  }

  public int getNodeSpacing() {
    return nodeSpacing;
  }

  public void setNodeSpacing(int nodeSpacing) {
    this.nodeSpacing = nodeSpacing;
  }

  public boolean isReverseEdges() {
    return reverseEdges;
  }

  public void setReverseEdges(boolean reverseEdges) {
    this.reverseEdges = reverseEdges;
  }

  public void doLayout(final LayoutGraph graph) {
    // Only a SpacedLayouter core takes the spacing; none is set by default.
    if (getCoreLayouter() instanceof SpacedLayouter)
      ((SpacedLayouter) getCoreLayouter()).setHorizontalSpacing(getNodeSpacing());
    super.doLayout(graph);
  }

  protected void doLayoutCore(final LayoutGraph graph) {
    // Two separate maps hold the style of each edge's source end and target end; assignEdgeStyles
    // first puts the same object into both.
    final DataMap sourceStyles = graph.createEdgeMap();
    final DataMap targetStyles = graph.createEdgeMap();
    // Computed before any port map is swapped, so the choice sees the caller's own source and
    // target port data.
    boolean mirror = shouldReverse(graph);

    if (!mirror) {
      normalizeNodes(graph);
    }

    // The order matters: the later passes replace styles found in the maps, keyed by the style
    // objects that assignEdgeStyles and groupEdgesByPort put there.
    assignEdgeStyles(graph, sourceStyles, targetStyles);
    balanceEdgeDirections(graph, sourceStyles, targetStyles);
    removeRedundantEdges(graph, sourceStyles, targetStyles);

    // publish the port styles for the routing stage
    graph.setDataProvider(PortStyle.SOURCE_STYLE_KEY, sourceStyles);
    graph.setDataProvider(PortStyle.TARGET_STYLE_KEY, targetStyles);

    OrthogonalLayoutStage stage = new OrthogonalLayoutStage();
    stage.setTargetPortSide((short) 0);
    stage.setGridStyle((short) 2);
    stage.setPreserveOrder(true);
    stage.setCompact(isReverseEdges());
    stage.setSpacing(getNodeSpacing());

    // The mirror mode is 2 when shouldReverse holds and 0 otherwise; the stage runs inside this
    // transform.
    MirrorTransform transform = new MirrorTransform(
        mirror ? (byte) 2 : (byte) 0);
    transform.setStage(stage);
    transform.apply(graph);

    // Providers are removed before the maps are disposed, so no disposed map stays registered on
    // the graph.
    graph.removeDataProvider(PortStyle.SOURCE_STYLE_KEY);
    graph.disposeEdgeMap(sourceStyles);
    graph.removeDataProvider(PortStyle.TARGET_STYLE_KEY);
    graph.disposeEdgeMap(targetStyles);

    if (!mirror) {
      // undo the earlier reversal
      normalizeNodes(graph);
    }

  }

  /**
   * Reverses the bends of every edge and swaps the source and target
   * port data of the graph.
   */
  void normalizeNodes(final LayoutGraph graph) {
    // Each edge's bend list is taken out, reversed in place and written back; running this twice
    // restores the original bend order.
    EdgeCursor nc = graph.edgeCursor();
    while (nc.valid()) {
      Edge e = nc.current();
      DoublyLinkedList bends = graph.getBends(e);
      graph.clearBends(e);

      bends.reverse();

      graph.setBends(e, bends);

      nc.next();
    }

    // swap source/target ports
    final DataMap2 sourcePorts = graph.getDataMap(LayoutKeys.SOURCE_PORT_KEY);
    // Swapping the two registered maps instead of copying values makes a second call restore the
    // original assignment exactly.
    graph.setDataProvider(LayoutKeys.SOURCE_PORT_KEY,
        graph.getDataMap(LayoutKeys.TARGET_PORT_KEY));
    graph.setDataProvider(LayoutKeys.TARGET_PORT_KEY, sourcePorts);
  }

  /**
   * Replaces the active port styles of edges that point forward in the
   * node numbering.
   */
  void balanceEdgeDirections(final LayoutGraph graph,
                             final DataMap sourceStyles,
                             final DataMap targetStyles) {
    // leave out edges whose source and target styles are both inactive
    GraphPruner pruner = new GraphPruner(graph);
    // Edges whose two styles are both inactive are handed to the pruner before the graph is
    // numbered.
    EdgeCursor nc = graph.edgeCursor();
    while (nc.valid()) {
      PortStyle sourceStyle
          = (PortStyle) sourceStyles.get(nc.current());
      PortStyle targetStyle
          = (PortStyle) targetStyles.get(nc.current());
      if (!sourceStyle.isActive() && !targetStyle.isActive()) {
        pruner.deleteEdge(nc.current());
      }
      nc.next();
    }

    int[] ordering = new int[graph.nodeCount()];
    // ordering receives a DFS number for each node, indexed by Node.index(), sized by nodeCount().
    Acyclic.dfsNumbering(graph, ordering);
    Map styles = new HashMap();
    nc = graph.edgeCursor();
    while (nc.valid()) {
      Edge e = nc.current();
      // Only edges running from a lower to a higher number get replacements; for numbers 3 and 7
      // the edge qualifies, for 7 and 3 it does not.
      if (ordering[e.getSource().index()] < ordering[e.getTarget().index()]) {
        PortStyle ps = (PortStyle) sourceStyles.get(nc.current());
        PortStyle ns = (PortStyle) styles.get(ps);
        // Replacements are keyed by the old style object, so edges and ends that share one style
        // get a single shared replacement; since both ends of an ungrouped edge hold the same
        // object, the target lookup finds it already mapped and skips.
        if (ns == null && ps.isActive()) {
          // The replacement keeps the old edge and side but sets the third and last values to 1
          // and the flag to false.
          styles.put(ps,
              new PortStyle(ps.getEdge(),
                  ps.getSide(),
                  (short) 1,
                  false,
              (short) 1));
        }
        ps = (PortStyle) targetStyles.get(nc.current());
        ns = (PortStyle) styles.get(ps);
        if (ns == null && ps.isActive()) {
          styles.put(ps,
              new PortStyle(ps.getEdge(),
                  ps.getSide(),
                  (short) 1,
                  false,
              (short) 1));
        }
      }

      nc.next();
    }

    // A separate pass writes the replacements, so every edge holding a replaced style gets the new
    // one, including edges the numbering pass did not reach.
    EdgeCursor ec = graph.edgeCursor();
    while (ec.valid()) {
      Edge e = ec.current();

      PortStyle ns, s = (PortStyle) sourceStyles.get(e);
      if (s != null && styles.containsKey(s)) {
        ns = (PortStyle) styles.get(s);
        sourceStyles.set(e, ns);
      }
      s = (PortStyle) targetStyles.get(e);
      if (s != null && styles.containsKey(s)) {
        ns = (PortStyle) styles.get(s);
        targetStyles.set(e, ns);
      }

      ec.next();
    }

    pruner.flushAll();
  }

  /**
   * Replaces the directed port styles of all edges except the first edge
   * entering each node.
   */
  void removeRedundantEdges(LayoutGraph graph, DataMap sourceStyles, DataMap targetStyles) {
    // leave out edges whose source and target styles are both undirected
    GraphPruner pruner = new GraphPruner(graph);
    // Edges with no directed style at either end are handed to the pruner before the incoming
    // edges are scanned.
    EdgeCursor nc = graph.edgeCursor();
    while (nc.valid()) {
      PortStyle sourceStyle
          = (PortStyle) sourceStyles.get(nc.current());
      PortStyle targetStyle
          = (PortStyle) targetStyles.get(nc.current());
      if (!sourceStyle.isDirected() && !targetStyle.isDirected()) {
        pruner.deleteEdge(nc.current());
      }
      nc.next();
    }

    // mark the first edge entering each node
    DataMap markers = Accessors.createDataMap(new boolean[graph.edgeCount()]);
    // The per-edge and per-node flags are backed by plain arrays sized by the graph's edge and
    // node counts.
    AttributeAccessor targets = Accessors.createAttributeAccessor(new boolean[graph.numberOfNodes()]);
    EdgeCursor ec = graph.edgeCursor();
    while (ec.valid()) {
      Edge e = ec.current();
      // The first edge met for each target node in cursor order is kept; for edges a→c, b→c, d→c
      // in that order only a→c is marked and the other two get replacements.
      if (!targets.contains(e.getTarget())) {
        markers.set(e, true);
        targets.set(e.getTarget(), true);
      }
      ec.next();
    }

    // new styles for the unmarked edges
    Map styles = new HashMap();
    ec = graph.edgeCursor();
    while (ec.valid()) {
      if (!markers.contains(ec.current())) {
        PortStyle ps = (PortStyle) sourceStyles.get(ec.current());
        PortStyle ns = (PortStyle) styles.get(ps);
        // Only directed styles are replaced; the copy keeps edge, side and port side and sets the
        // flag to false and the last value to 1.
        if (ns == null && ps.isDirected()) {
          styles.put(ps,
              new PortStyle(ps.getEdge(),
                  ps.getSide(),
                  ps.getPortSide(),
                  false,
                  (short) 1));
        }
        ps = (PortStyle) targetStyles.get(ec.current());
        ns = (PortStyle) styles.get(ps);
        if (ns == null && ps.isDirected()) {
          styles.put(ps,
              new PortStyle(ps.getEdge(),
                  ps.getSide(),
                  ps.getPortSide(),
                  false,
                  (short) 1));
        }
      }

      ec.next();
    }

    // As in balanceEdgeDirections, a final pass writes the replacements into both maps so shared
    // styles change together.
    EdgeCursor ee = graph.edgeCursor();
    while (ee.valid()) {
      Edge e = ee.current();

      PortStyle ns, s = (PortStyle) sourceStyles.get(e);
      if (s != null && styles.containsKey(s)) {
        ns = (PortStyle) styles.get(s);
        sourceStyles.set(e, ns);
      }
      s = (PortStyle) targetStyles.get(e);
      if (s != null && styles.containsKey(s)) {
        ns = (PortStyle) styles.get(s);
        targetStyles.set(e, ns);
      }

      ee.next();
    }

    pruner.flushAll();
  }

  private void assignEdgeStyles(final LayoutGraph graph,
                                final DataMap sourceStyles,
                                final DataMap targetStyles) {
    // The directed marks are optional; without the map every edge gets the undirected base style.
    DataMap2 markers = graph.getDataMap(DIRECTED_EDGE_KEY);
    DataMap2 src = graph.getDataMap(LayoutKeys.SOURCE_PORT_KEY);
    DataMap2 trg = graph.getDataMap(LayoutKeys.TARGET_PORT_KEY);

    EdgeCursor ec = graph.edgeCursor();
    while (ec.valid()) {
      Edge e = ec.current();
      if (markers != null && markers.contains(e)) {
        // Marked edges get a style with 1, 2, 2; unmarked edges get 0, 2, 1; the same object goes
        // to both ends.
        PortStyle style = new PortStyle(
            (short) 1,
            (short) 2,
            (short) 2, false,
            (short) 1);
        sourceStyles.set(e, style);
        targetStyles.set(e, style);
      } else {
        PortStyle style = new PortStyle(
            (short) 0,
            (short) 2,
            (short) 1, false,
            (short) 1);
        sourceStyles.set(e, style);
        targetStyles.set(e, style);
      }
      ec.next();
    }

    // edges sharing a port at the same node get one common style
    groupEdgesByPort(graph, src, true, markers, sourceStyles);
    groupEdgesByPort(graph, trg, false, markers, targetStyles);
  }

  private boolean shouldReverse(LayoutGraph graph) {
    DataMap2 src = graph.getDataMap(LayoutKeys.SOURCE_PORT_KEY);
    DataMap2 trg = graph.getDataMap(LayoutKeys.TARGET_PORT_KEY);

    // No source port data means mirror; source data without target data means no mirror.
    if (src == null) {
      return true;
    } else {
      if (trg == null) {
        return false;
      } else {
        int target = 0, source = 0;
        // count the edges that have source and target port data

        EdgeCursor ec = graph.edgeCursor();
        while (ec.valid()) {
          Edge e = ec.current();
          if (src.get(e) != null) {
            source++;
          }
          if (trg.get(e) != null) {
            target++;
          }
          ec.next();
        }

        // Ties favour mirroring: 5 target and 3 source entries give true, 2 target and 4 source
        // give false, and 0 and 0 give true.
        return target >= source;
      }
    }
  }

  // edges that share a port at the same node get one common style,
  // which is directed if any of them is marked as directed.
  private void groupEdgesByPort(final Graph graph, final DataMap2 src,
                                final boolean fromSource,
                                final DataMap2 markers,
                                final DataMap styles) {
    // Without port data for this end the base styles from assignEdgeStyles stay as they are.
    if (src == null) return;

    Map ports = new HashMap();
    EdgeCursor ec = graph.edgeCursor();
    while (ec.valid()) {
      Edge e = ec.current();
      if (src != null && src.get(e) != null) {
        // The key pairs the port value with the edge's node at this end, so equal port values on
        // different nodes form separate groups.
        final PortNodeKey key = new PortNodeKey(src.get(e),
            fromSource ? e.getSource() : e.getTarget());

        EdgeList list = (EdgeList) ports.get(key);
        if (list == null) {
          ports.put(key, new EdgeList(e));
        } else {
          list.add(e);
        }
      }
      ec.next();
    }

    for (Iterator iterator = ports.values().iterator(); iterator.hasNext();) {
      EdgeList list = (EdgeList) iterator.next();
      // A group of one edge keeps its own base style; only larger groups get a shared one.
      if (list.size() > 1) {
        boolean directed = false;
        EdgeCursor ectr = list.cursor();
        while (ectr.valid()) {
          if (markers != null && markers.contains(ectr.current())) {
            directed = true;
            break;
          }
          ectr.next();
        }

        // One object is built per group so the later passes, which look up replacements by style
        // object, treat the whole group as one; e.g. two edges leaving node n at port p, one
        // marked, both get the directed variant.
        PortStyle style = new PortStyle(
            directed ? (short) 1
                : (short) 0,
            (short) 1,
            directed ? (short) 2
                : (short) 1,
            !fromSource,
            (short) 1);

        EdgeCursor esy = list.cursor();
        while (esy.valid()) {
          styles.set(esy.current(), style);
          esy.next();
        }
      }
    }
  }

  protected boolean canLayoutCore(LayoutGraph graph) {
    // no constraint on graphs
    return true;
  }
}
