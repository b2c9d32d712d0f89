package layout.hierarchic.sequencing;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgePath;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Segment;
import app.labellayout.AbstractLayoutStage;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;
import geom.Point;
import app.layout.grouping.LayoutKeys;
import app.util.GraphPruner;
import app.util.MapBase;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Layout stage that lays out the graph without its root group nodes and then
 * stretches the root groups over the result.
 */
public class TreeLayouter extends AbstractLayoutStage {

  private boolean alignSubtrees;
  private double spacing;

  public double getSpacing() {
    return spacing;
  }

  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  public boolean isAlignSubtrees() {
    return alignSubtrees;
  }

  public void setAlignSubtrees(boolean alignSubtrees) {
    this.alignSubtrees = alignSubtrees;
  }

  public boolean canLayout(LayoutGraph graph) {
    return getCoreLayouter() != null && getCoreLayouter().canLayout(graph);
  }

  /**
   * Runs the core layouter without the root group nodes, then sizes and places the roots around
   * the result. An empty graph is left as is.
   */
  public void doLayout(LayoutGraph graph) {
    if (graph.isEmpty()) {
      return;
    }
    DataMap2 groupKey = graph.getDataMap(LayoutKeys.GROUP_KEY);
    final DataMap2 idKey = graph.getDataMap(LayoutKeys.ID_KEY);
    DataMap2 parentIdKey = graph.getDataMap(LayoutKeys.PARENT_ID_KEY);

    // Without group, id and parent-id maps there are no groups to handle, so the core layouter
    // gets the whole graph.
    if (groupKey == null || idKey == null || parentIdKey == null) {
      getCoreLayouter().doLayout(graph);
      return;
    }

    // find root nodes and create initial node descriptors
    final HashSet parentIds = new HashSet();
    // collect the ids of all nodes
    for (Segment s = graph.nodes(); s.valid(); s.next()) {
      // Holds the id of every node, not only of parents, so membership means "this id names a node
      // in the graph".
      parentIds.add(idKey.get(s.getHead()));
    }
    final EdgePath roots = new EdgePath();
    final Map descriptorMap = new HashMap();
    final Map id2Node = new HashMap();
    int nodeIndex = 0;
    DataMap2 insetsKey = graph.getDataMap(LayoutKeys.INSETS_KEY);
    for (Segment s = graph.nodes(); s.valid(); s.next()) {
      Node node = s.getHead();
      id2Node.put(idKey.get(node), node);
      // A root is a group node whose parent id names no node here. The contains check keeps a node
      // from being added twice.
      if (groupKey.getBoolean(node) && !parentIds.contains(parentIdKey.get(node)) && !roots.contains(node)) {
        roots.add(node);
        NodeOrder order = new NodeOrder(graph, node, nodeIndex++);
        final OffsetDescriptor descriptor = new OffsetDescriptor(order);
        descriptor.setMinHeight(0.0d);
        descriptor.setMaxWidth(0.0d);
        if (insetsKey != null) {
          final Object insetsValue = insetsKey.get(node);
          if (insetsValue instanceof Insets) {
            final Insets insets = (Insets) insetsValue;
            descriptor.setMaxWidth(insets.left); // store left inset here
            descriptor.setMinHeight(insets.right); // store right inset here
          }
        }
        // layoutX and layoutY keep the raw insets so that later growth of the two slots can be
        // measured as dx and dy.
        descriptor.layoutX = descriptor.getMaxWidth(); // remember the left inset
        descriptor.layoutY = descriptor.getMinHeight(); // remember the right inset
        descriptor.setMinHeight(descriptor.getMinHeight() + spacing);
        descriptor.setEnabled(alignSubtrees);
        descriptorMap.put(node, descriptor);
      }
    }

    final GraphPruner pruner = new GraphPruner(graph);
    Comparator comparator = new Comparator() {
      public int compare(Object o1, Object o2) {
        return ((Comparable) descriptorMap.get(o1)).compareTo(((Comparable) descriptorMap.get(o2)));
      }
    };

    // an edge between a root with members and a node that is no root ends, while the core runs,
    // at a node of no size in the root's lane, so that the core routes it like the others
    final Map stands = new LinkedHashMap();
    Set memberParents = new HashSet();
    for (Segment s = graph.nodes(); s.valid(); s.next()) {
      memberParents.add(parentIdKey.get(s.getHead()));
    }
    for (Segment s = roots.cursor(); s.valid(); s.next()) {
      Node root = s.getHead();
      for (Edge e : new EdgeList(root.edges()).toEdgeArray()) {
        Node other = e.opposite(root);
        if (!roots.contains(other) && memberParents.contains(idKey.get(root))) {
          Node stand = graph.createNode();
          graph.setSize(stand, 0, 0);
          graph.setCenter(stand, graph.getCenter(root));
          stands.put(stand, root);
          graph.changeEdge(e, e.getSource() == root ? stand : other, e.getSource() == root ? other : stand);
        }
      }
    }

    // remove all root nodes from the graph
    pruner.removeNodes(roots);
    Segment ec = pruner.getNodeStackCursor();
    for (; ec.valid(); ec.next()) {
      GraphLayoutUtils.roundNodeCoordinates(graph, ec.currentNode());
    }

    if (!graph.isEmpty()) {
      // descriptor for nodes that do not belong to any root group
      SortableKey rootDescriptor = new SortableKey(new NodeOrder(graph, null, ++nodeIndex));
      rootDescriptor.setEnabled(false);
      rootDescriptor.setMaxWidth(0.0d);
      rootDescriptor.setMinHeight(spacing);

      // A node whose parent is a removed root reports the root's own parent id, which names no
      // node, so the core layouter sees it as ungrouped.
      MapBase parentMap = new MapBase() {
        public Object get(Object key) {
          Object parentId = parentIdKey.get(key);
          Object parent = id2Node.get(parentId);
          if (roots.contains(parent)) {
            // skip parents that are root nodes
            return parentIdKey.get(parent);
          }
          return parentId;
        }
      };
      // replace the parent ID map with the new wrapped data map
      graph.removeDataMap(LayoutKeys.PARENT_ID_KEY);
      graph.setDataMap(LayoutKeys.PARENT_ID_KEY, parentMap);

      // assign each node the descriptor of its root group
      AttributeAccessor accessor = graph.createNodeMap();

      Set placedRoots = new HashSet();

      for (Segment s = graph.nodes(); s.valid(); s.next()) {
        Node node = s.getHead();
        if (stands.containsKey(node)) {
          accessor.set(node, (SortableKey) descriptorMap.get(stands.get(node)));
          continue;
        }
        // walk up the parent ids until a root node or an unknown id is reached
        Object parentId = parentIdKey.get(node);
        while (true) {
          if (!parentIds.contains(parentId)) {
            accessor.set(node, rootDescriptor);
            break;
          }
          Node parent = (Node) id2Node.get(parentId);
          if (roots.contains(parent)) {
            accessor.set(node, (SortableKey) descriptorMap.get(parent));
            placedRoots.add(parent);
            break;
          }
          parentId = parentIdKey.get(parent);
        }
      }

      // roots without nodes of their own add their width to a neighbouring
      // descriptor
      if (placedRoots.size() != roots.size() && alignSubtrees) {
        roots.sort(comparator);
        double pendingOffset = 0;
        SortableKey prev = null;
        for (Segment s = roots.cursor(); s.valid(); s.next()) {
          Node root = s.getHead();
          SortableKey rootDescriptor2 = (SortableKey) descriptorMap.get(root);
          if (!placedRoots.contains(root)) {
            double nodeWidth = graph.getNodeLayout(root).getWidth();
            if (prev == null) {
              pendingOffset += nodeWidth + spacing;
            } else {
              double minHeight = prev.getMinHeight();
              prev.setMinHeight(minHeight + nodeWidth + spacing);
            }
          } else {
            rootDescriptor2.setMaxWidth(rootDescriptor2.getMaxWidth() + pendingOffset);
            pendingOffset = 0;
            prev = rootDescriptor2;
          }
        }
      }

      // re-register the layer mappings.
      DataMap2 layerKey = graph.getDataMap(layout.hierarchic.sequencing.LayoutKeys.LAYER_KEY);
      if (layerKey != null) {
        graph.removeDataMap(layerKey);
      }
      // During the core layout the layer map yields each node's root descriptor. The original map
      // is put back afterwards.
      graph.setDataMap(layout.hierarchic.sequencing.LayoutKeys.LAYER_KEY, accessor);

      // run the core layouter
      getCoreLayouter().doLayout(graph);

      // restore the parent id data map
      graph.removeDataMap(LayoutKeys.PARENT_ID_KEY);
      graph.setDataMap(LayoutKeys.PARENT_ID_KEY, parentIdKey);

      graph.removeDataMap(layout.hierarchic.sequencing.LayoutKeys.LAYER_KEY);
      if (layerKey != null) {
        graph.setDataMap(layout.hierarchic.sequencing.LayoutKeys.LAYER_KEY, layerKey);
      }

      graph.disposeNodeMap(accessor);

      // compute bounds of inner node placement
      Rectangle rectangle = graph.getBoundingBox();

      // restore all removed nodes
      pruner.flushAll();

      // set layout of groups.
      double top = rectangle.y;
      double bottom = rectangle.y + rectangle.height;
      // Extends by the largest top and bottom inset. For example, box y 100, height 50, insets 8
      // and 4 give top 92 and bottom 154. Without an insets map a fixed 10 is used.
      if (insetsKey != null) {
        Insets insets;

        for (Segment s = roots.cursor(); s.valid(); s.next()) {
          Object next = insetsKey.get(s.getHead());

          if (next instanceof Insets) {
            insets = (Insets) next;
            top = Math.min(rectangle.y - insets.top, top);
            bottom = Math.max(rectangle.y + rectangle.height + insets.bottom, bottom);
          }
        }
      } else {
        top -= 10.0d;
        bottom += 10.0d;
      }

      boolean next = false;
      double lastx = Double.NaN;
      double maxx = -Double.MAX_VALUE;
      // If no root received nodes, roots chain from the right end of the ungrouped range.
      if (placedRoots.isEmpty()) {
        next = true;
        lastx = maxx = rootDescriptor.getPosition() + rootDescriptor.getOffset();
      }
      for (Segment s = roots.cursor(); s.valid(); s.next()) {
        Node root = s.getHead();
        SortableKey rootDescriptor2 = (SortableKey) descriptorMap.get(root);
        NodeLayout nl = graph.getLayoutOf(root);
        if (rootDescriptor2.getIndex() >= 0) {
          final double dx;
          final double dy;
          if (rootDescriptor2 instanceof OffsetDescriptor) {
            OffsetDescriptor descriptor = (OffsetDescriptor) rootDescriptor2;
            // dx is space left of the group reserved for empty roots, and dy is spacing plus empty
            // roots on the right. For example, offset 200, dx 40, dy 10 give width 150 at position
            // + 40.
            dx = rootDescriptor2.getMaxWidth() - descriptor.layoutX;
            dy = rootDescriptor2.getMinHeight() - descriptor.layoutY;
          } else {
            dx = 0;
            dy = 0;
          }
          nl.setSize(rootDescriptor2.getOffset() - (dx + dy), bottom - top);
          nl.setLocation(rootDescriptor2.getPosition() + dx, top);
          lastx = nl.getX() + nl.getWidth();
          maxx = Math.max(lastx, maxx);
          // Only the first indexed root when aligning: the roots before it in the list go leftward
          // from its x, spacing apart.
          if (!next && alignSubtrees) {
            // place the preceding roots to the left of this one
            Segment s2 = roots.cursor();
            while (s2.valid() && s2.current() != root) {
              s2.next();
            }
            s2.previous();
            // we have x position of nl, append previous nodes
            double currentpos = nl.getX();
            while (s2.valid()) {
              NodeLayout nl2 = graph.getLayoutOf(s2.getHead());
              nl2.setSize(nl2.getWidth(), bottom - top);
              nl2.setLocation(currentpos - nl2.getWidth() - spacing, top);
              currentpos -= nl2.getWidth() + spacing;
              s2.previous();
            }
          }

          // Later roots with negative index then chain rightward from lastx.
          next = true;
        } else if (next && alignSubtrees) {
          // place this root right of the previous one
          nl.setSize(nl.getWidth(), bottom - top);
          nl.setLocation(lastx + spacing, top);
          lastx = nl.getX() + nl.getWidth();
        }
      }

      // Without alignment, roots with negative index go right of the rightmost placed edge,
      // spacing apart.
      if (!alignSubtrees) {
        for (Segment s = roots.cursor(); s.valid(); s.next()) {
          Node node = s.getHead();
          SortableKey desc = (SortableKey) descriptorMap.get(node);
          NodeLayout nl;
          if (desc.getIndex() < 0) {
            nl = graph.getLayoutOf(node);
            nl.setSize(nl.getWidth(), bottom - top);
            nl.setLocation(maxx + spacing, top);
            maxx = nl.getX() + nl.getWidth();
          }
        }
      }

      // the edges go back from the stand-ins to their roots and end on the roots' borders
      EdgeList moved = new EdgeList();
      for (Iterator it = stands.keySet().iterator(); it.hasNext();) {
        Node stand = (Node) it.next();
        Node root = (Node) stands.get(stand);
        Edge e = stand.firstEdge();
        Point end = graph.getCenter(stand);
        graph.changeEdge(e, e.getSource() == stand ? root : e.getSource(), e.getSource() == stand ? e.getTarget() : root);
        if (e.getSource() == root) {
          graph.setSourcePointAbs(e, end);
        } else {
          graph.setTargetPointAbs(e, end);
        }
        graph.removeNode(stand);
        moved.add(e);
      }
      for (EdgeCursor c = moved.edges(); c.ok(); c.next()) {
        // only the root's end is clipped: the other end keeps its port, also one on a side that
        // the path runs along (a port candidate at a side)
        Edge e = c.edge();
        boolean atSource = stands.containsValue(e.getSource());
        Point kept = atSource ? graph.getTargetPointAbs(e) : graph.getSourcePointAbs(e);
        GraphLayoutUtils.routeEdge(graph, e);
        if (atSource) {
          graph.setTargetPointAbs(e, kept);
        } else {
          graph.setSourcePointAbs(e, kept);
        }
      }
    } else { // only root nodes remain: place them in a row
      pruner.flushAll(); // restore all "roots"
      if (alignSubtrees) {
        roots.sort(comparator);
      }
      // All roots get the tallest height and sit in a row from x 0. For example, widths 40 and 60
      // at spacing 10 give x 0 and 50.
      double maxHeight = 0;
      for (Segment s = roots.cursor(); s.valid(); s.next()) {
        maxHeight = Math.max(maxHeight, graph.getNodeLayout(s.getHead()).getHeight());
      }
      double offset = 0;
      for (Segment s = roots.cursor(); s.valid(); s.next()) {
        NodeLayout nl = graph.getNodeLayout(s.getHead());
        nl.setSize(nl.getWidth(), maxHeight);
        nl.setLocation(offset, 0);
        offset += nl.getWidth() + spacing;
      }
    }
  }

  private static class NodeOrder implements Comparable {
    private final LayoutGraph graph;
    private final Node node;
    private int index;

    public NodeOrder(LayoutGraph graph, Node node, int index) {
      this.graph = graph;
      this.node = node;
      this.index = index;
    }

    public int compareTo(Object o) {
      NodeOrder order = (NodeOrder) o;
      if (node == null) {
        return o == this ? 0 : -1;
      }
      if (order.node == null) {
        return 1;
      }

      // compare the x-centers of the nodes
      NodeLayout nl1 = graph.getNodeLayout(node);
      NodeLayout nl2 = graph.getNodeLayout(order.node);
      // Orders by x-center, and equal centers fall back to the index, so distinct indices never
      // compare equal.
      double comparator = (nl1.getX() + (nl1.getWidth() * 0.5d)) - (nl2.getX() + (nl2.getWidth() * 0.5d));

      return comparator < 0 ? -1 : comparator > 0 ? 1 : (index - order.index);
    }
  }

  /**
   * layoutX and layoutY keep the left and right insets stored before layout.
   */
  private static class OffsetDescriptor extends SortableKey {
    double layoutX;
    double layoutY;

    private OffsetDescriptor(Comparable index) {
      super(index);
    }

  }
}
