/*
 * Assigns node coordinates for a layered drawing. layout stacks the layers top to bottom and sets
 * each node's y. layoutWithContext computes every node's x by building an auxiliary constraint
 * graph and ranking it with RankingFacade. In that graph, nodes become auxiliary nodes joined by
 * separation edges whose integer lengths are distances times 2520, and each drawing edge becomes a
 * weighted split node that pulls its two ends into line. Edges marked by markInnerBends,
 * markOuterBends, partition changes or cost mode get a reduced pull. The provider and stepper stay
 * in fields for one layoutWithContext call, because calculateBendCost and the comparators read
 * them, and ranks are divided by 2520, or by 5040 when two rankings are averaged.
 */
package layout.hierarchic.sequencing;

import app.core.DataMap;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.dominators.RankingFacade;
import app.labellayout.LayoutGraph;
import app.util.Accessors;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EdgeRouter5 implements Layouter {
   /**
    * Span source for calculateBendCost. It is set only while layoutWithContext runs and is null
    * otherwise; without it, every spacing cost is 0.
    */
   private LayoutStepper penalties;
   /**
    * Weight of an unmarked edge between two stub nodes when at least one partition exists. Without
    * partitions, fallbackBudget (16000) is used instead, so stub chains then pull twenty times
    * harder.
    */
   private int pathBudget = 800;
   private int fallbackBudget = 16000;
   /**
    * Weight of both helper edges that tie a lower-flagged node to the anchor node when straight is
    * on; it is far above the base edge weight of 40.
    */
   private int maxCost = 32000;
   /**
    * Base weight of an ordinary edge's split-node pull. The middle edge of a node with odd degree
    * gets four times this on top, so 40 becomes 200.
    */
   private int bendPenalty = 40;
   /**
    * Multiplied by a partition's ratio to give the weight of the spacing edge in front of it;
    * connectWithSpacing rounds the product to int.
    */
   private int portSpacing = 16000;
   /**
    * Coordinate-to-rank factor of 2520 rank units per coordinate unit; connect, the split-node
    * lengths and the anchor lengths all multiply by 2520.0.
    */
   private static final int unitScale = 2520;
   /**
    * Provider of styles and edge data for the current layoutWithContext call. The comparators and
    * calculateBendCost read it, and it is reset to null when the call ends.
    */
   private LayoutDataProvider edgeData;
   /**
    * Vertical weight that edgeWidth returns for nodes without a port assigner. Since a node's top
    * is top + w * (height - nodeHeight), 0.0 puts it at the layer top, 1.0 at the bottom and 0.5
    * centers it.
    */
   private double defaultSpacing = 0.5;
   /**
    * When true, layoutWithContext ranks twice, the second time on the mirrored constraint graph,
    * and averages the two results.
    */
   private boolean balanced;
   /**
    * Layer height that groupOffset returns when no node of the layer has a port assigner.
    */
   private double defaultWidth = 0.0;
   /**
    * Factor in [0, 1] applied to the weights of edges between two different assigned partitions.
    * At 0 such edges lose their pull entirely, because a weight of 0 creates no split node.
    */
   private double compression = 0.0;
   /**
    * When true and some node is flagged for the lower side, each such node is tied to one shared
    * anchor node so that its current x is kept.
    */
   private boolean straight = true;
   /**
    * When false, layout always uses routeGroups and ignores flagged nodes.
    */
   private boolean enabled = true;
   /**
    * Turns on three behaviors: zero spacing cost between two lower-flagged nodes, marking of stub
    * edges in layers that hold such a node, and the rank correction in adjustOffsets.
    */
   private boolean merging = true;
   public static final int MODE_DEFAULT = 0;
   public static final int MODE_ALTERNATE = 1;
   /**
    * At stage 1 the open-to-close edges weigh twice the total of all auxiliary edge weights; at
    * any other stage they weigh 1.
    */
   private int stage = 0;
   /**
    * When true, the direct left-border-to-right-border edge gets weight 100000000 instead of 1.
    */
   private boolean dirty = false;
   /**
    * When true, every edge is marked. Its pull is then scaled by the difference of its endpoints'
    * getEdgeCount values divided by the layer count minus one.
    */
   private boolean costBased = false;

   public boolean isDirty() {
      return this.dirty;
   }

   public void setDirty(boolean dirty) {
      this.dirty = dirty;
   }

   public int getStage() {
      return this.stage;
   }

   public void setStage(int stage) {
      this.stage = stage;
   }

   public boolean isMerging() {
      return this.merging;
   }

   public void setMerging(boolean merging) {
      this.merging = merging;
   }

   boolean isStraight() {
      return this.straight;
   }

   void setStraight(boolean straight) {
      this.straight = straight;
   }

   boolean isEnabled() {
      return this.enabled;
   }

   void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public void setCompression(double compression) {
      // Accepts 0.0 and 1.0 inclusive; any value outside that range throws and leaves the old
      // value in place.
      if (!(compression < 0.0) && !(compression > 1.0)) {
         this.compression = compression;
      } else {
         throw new IllegalArgumentException();
      }
   }

   public double getCompression() {
      return this.compression;
   }

   public void setBalanced(boolean balanced) {
      this.balanced = balanced;
   }

   public boolean isBalanced() {
      return this.balanced;
   }

   /**
    * A stub node has zero width and style mode 1. A stub whose single feeding edge from another
    * stub is unmarked shares that stub's auxiliary node in layoutWithContext, and so gets the same
    * x.
    */
   private static boolean isStubEdge(LayoutDataProvider provider, Node node) {
      return ((LayoutGraph)node.getGraph()).width(node) == 0.0 && provider.getEdgeStyle(node).getMode() == 1;
   }

   /**
    * Mode 12 nodes map to one shared auxiliary node per getSourceGraph owner, kept in openNodes;
    * mode 13 nodes map to one per owner in closeNodes.
    */
   private static boolean isSpecialNode(LayoutDataProvider provider, Node node) {
      byte mode = provider.getEdgeStyle(node).getMode();
      return mode == 12 || mode == 13;
   }

   /**
    * Splits each layer, from the second on, into runs. A run ends at a chained stub node (one
    * in-edge, both ends stubs) or at the layer's last node. Each in-edge of a run whose source
    * position lies outside [lowerBound, upperBound] is marked. Example: if a chained node's source
    * sits at position 3, an earlier node fed from position 4 is marked, and so is a later node fed
    * from position 1. positions must already hold each node's index within its layer.
    */
   private void markInnerBends(EntrySet entries, LayoutDataProvider provider, DataMap marked, int[] positions) {
      int layerCount = entries.getSize();

      for(int layer = 1; layer < layerCount; ++layer) {
         int lowerBound = -1;
         int processed = 0;
         int current = 0;
         DoublyLinkedList children = entries.getEntry(layer).getChildren();
         ListCell pending = children.firstNode();

         for(ListCell cell = pending; cell != null; cell = cell.next()) {
            Node node = (Node)cell.value();
            boolean chained = false;
            Node source = null;
            if (node.inDegree() == 1) {
               source = node.firstInEdge().getSource();
               if (isStubEdge(provider, source) && isStubEdge(provider, node)) {
                  chained = true;
               }
            }

            // A run closes at a chained node, which it includes, or at the last node, so no
            // pending node is left unchecked.
            if (current == entries.getEntry(layer).getChildren().size() - 1 || chained) {
               // The upper bound is the chained node's source position, or the previous layer's
               // size for the final run, which lets any source pass on that side.
               int upperBound = chained ? positions[source.index()] : entries.getEntry(layer - 1).getChildren().size();

               // pending trails cell and visits every node of the run, including the current one.
               while(processed <= current) {
                  for(Edge edge = ((Node)pending.value()).firstInEdge(); edge != null; edge = edge.getNextIn()) {
                     int position = positions[edge.getSource().index()];
                     if (position < lowerBound || position > upperBound) {
                        marked.set(edge, true);
                     }
                  }

                  pending = pending.next();
                  ++processed;
               }

               // Math.max keeps the lower bound from moving back left when a later chain's source
               // lies further left.
               lowerBound = Math.max(lowerBound, upperBound);
            }

            ++current;
         }
      }

   }

   /**
    * Uses the same run-and-bounds marking as markInnerBends, but a run ends at a mode 12 or 13
    * node with exactly one in-edge, and that edge's source position becomes the upper bound.
    */
   private void markOuterBends(EntrySet entries, LayoutDataProvider provider, DataMap marked, int[] positions) {
      int layerCount = entries.getSize();

      for(int layer = 1; layer < layerCount; ++layer) {
         int lowerBound = -1;
         int processed = 0;
         int current = 0;
         DoublyLinkedList children = entries.getEntry(layer).getChildren();
         ListCell pending = children.firstNode();

         for(ListCell cell = pending; cell != null; cell = cell.next()) {
            Node node = (Node)cell.value();
            provider.getEdgeStyle(node);
            boolean special = false;
            Node source = null;
            // source is read only when there is exactly one in-edge, so special is true only when
            // upperBound below has a source position to use.
            if (node.inDegree() == 1) {
               source = node.firstInEdge().getSource();
               if (isSpecialNode(provider, node)) {
                  special = true;
               }
            }

            if (current == entries.getEntry(layer).getChildren().size() - 1 || special) {
               int upperBound = special ? positions[source.index()] : entries.getEntry(layer - 1).getChildren().size();

               while(processed <= current) {
                  for(Edge edge = ((Node)pending.value()).firstInEdge(); edge != null; edge = edge.getNextIn()) {
                     int position = positions[edge.getSource().index()];
                     if (position < lowerBound || position > upperBound) {
                        marked.set(edge, true);
                     }
                  }

                  pending = pending.next();
                  ++processed;
               }

               lowerBound = Math.max(lowerBound, upperBound);
            }

            ++current;
         }
      }

   }

   /**
    * Sets y-coordinates. With enabled on and at least one node flagged for the upper side,
    * routeMixedGroups keeps the flagged nodes' existing y. Otherwise routeGroups stacks all layers
    * from y = 0.
    */
   public void layout(LayoutGraph graph, LayoutDataProvider provider, EntrySet entries) {
      if (!this.enabled) {
         this.routeGroups(entries, graph, provider);
      } else {
         boolean hasFlagged = false;

         // One flagged node anywhere is enough to switch the whole graph to the mixed path.
         for(Segment nodes = graph.segments(); nodes.hasNext(); nodes.next()) {
            if (this.isFlaggedEdge(graph, provider, nodes.getHead(), true)) {
               hasFlagged = true;
               break;
            }
         }

         if (hasFlagged) {
            this.routeMixedGroups(entries, graph, provider);
         } else {
            this.routeGroups(entries, graph, provider);
         }
      }

   }

   /**
    * Stacks layers from y = 0, each as tall as the larger of groupOffset and its tallest node.
    * Example: layers 30 and 50 tall get tops 0 and 30.
    */
   private void routeGroups(EntrySet entries, LayoutGraph graph, LayoutDataProvider provider) {
      double top = 0.0;

      for(int layer = 0; layer < entries.getSize(); ++layer) {
         Group group = entries.getEntry(layer);
         double height = Math.max(this.groupOffset(graph, provider, group), this.maxNodeHeight(graph, group.getChildren()));
         this.placeGroup(graph, provider, layer, group.getChildren(), height, top);
         top += height;
      }

   }

   /**
    * Returns 0.0 for an empty layer.
    */
   private double maxNodeHeight(LayoutGraph graph, DoublyLinkedList nodes) {
      double max = 0.0;

      for(ListCell cell = nodes.firstNode(); cell != null; cell = cell.next()) {
         max = Math.max(max, graph.height((Node)cell.value()));
      }

      return max;
   }

   /**
    * Puts each node's top at top + w * (height - nodeHeight), with w from edgeWidth, and keeps its
    * x. Example: with height 40, a node 20 high and w 0.5, the top is top + 10 and the center top
    * + 20.
    */
   private void placeGroup(LayoutGraph graph, LayoutDataProvider provider, int layer, DoublyLinkedList nodes, double height, double top) {
      for(ListCell cell = nodes.firstNode(); cell != null; cell = cell.next()) {
         Node node = (Node)cell.value();
         double nodeHeight = graph.height(node);
         double y = top + this.edgeWidth(graph, provider, node, layer, height) * (height - nodeHeight);
         // setCenter takes the center, so half the node height is added to the computed top.
         graph.setCenter(node, graph.getCenterX(node), y + 0.5 * nodeHeight);
      }

   }

   /**
    * Works like routeGroups, except in layers with fixedState 0. There, nodes flagged for the
    * upper side keep their y, moved only by the accumulated shift, and the layer box is fitted
    * around them while other nodes are placed inside it. aligned is false only right after a
    * fixedState-0 layer that had no flagged node.
    */
   private void routeMixedGroups(EntrySet entries, LayoutGraph graph, LayoutDataProvider provider) {
      double top = 0.0;
      boolean aligned = true;
      double shift = 0.0;

      for(int layer = 0; layer < entries.getSize(); ++layer) {
         Group group = entries.getEntry(layer);
         // Layers with a nonzero fixedState are placed exactly as routeGroups places them.
         if (group.fixedState() != 0) {
            double height = Math.max(this.groupOffset(graph, provider, group), this.maxNodeHeight(graph, group.getChildren()));
            this.placeGroup(graph, provider, layer, group.getChildren(), height, top);
            top += height;
         } else {
            ListCell first = group.getChildren().firstNode();
            // minY and maxY span the flagged nodes' tops and bottoms; they keep their start values
            // when the layer has no flagged node.
            double minY = Double.MAX_VALUE;
            double maxY = -1.7976931348623157E308;
            ListCell flagged = null;
            double offset = this.groupOffset(graph, provider, group);
            double height = Math.max(this.maxNodeHeight(graph, group.getChildren()), offset);

            for(ListCell cell = first; cell != null; cell = cell.next()) {
               Node node = (Node)cell.value();
               double nodeHeight = graph.height(node);
               if (this.isFlaggedEdge(graph, provider, node, true)) {
                  // flagged remembers the first flagged cell; the placement loop below walks it
                  // forward.
                  if (flagged == null) {
                     flagged = cell;
                  }

                  double y = graph.getY(node);
                  minY = Math.min(minY, y);
                  maxY = Math.max(maxY, y + nodeHeight);
               }
            }

            if (minY != Double.MAX_VALUE) {
               // At the start, or after a layer with flagged nodes, top jumps to the flagged span,
               // padded evenly to the layer height if that is larger. Example: height 40 and a
               // flagged span of 100 to 120 give padding 10, top 90 and height 40.
               if (aligned) {
                  if (height > maxY - minY) {
                     double padding = (height - (maxY - minY)) * 0.5;
                     minY -= padding;
                     height = maxY + padding - minY;
                  } else {
                     height = maxY - minY;
                  }

                  top = minY;
               } else {
                  // After a layer without flagged nodes, top stays where stacking left it, and the
                  // gap to the flagged span is added to shift, which later moves the flagged
                  // nodes. Example: top 200 and minY 150 add 50 to shift.
                  shift += top - minY;
                  if (maxY - minY > height) {
                     height = maxY - minY;
                  }
               }

               aligned = true;
            } else {
               aligned = false;
            }

            double centerY;
            // centerY is the y given to nodes shorter than 1. Before the first flagged node it is
            // that node's center; between two flagged nodes it is their midpoint; after the last
            // one it is that node's center. Each value includes shift.
            if (flagged != null) {
               centerY = graph.getCenterY((Node)flagged.value()) + shift;
            } else {
               centerY = top + height * 0.5;
            }

            for(ListCell cell = first; cell != null; cell = cell.next()) {
               // Reaching a flagged cell moves flagged to the next flagged cell, so centerY covers
               // the stretch up to it.
               if (cell == flagged) {
                  ListCell current = cell;

                  // advance to the next flagged node of the group
                  for(flagged = flagged.next(); flagged != null && !this.isFlaggedEdge(graph, provider, (Node)flagged.value(), true); flagged = flagged.next()) {
                  }

                  if (flagged == null) {
                     centerY = graph.getCenterY((Node)current.value()) + shift;
                  } else {
                     centerY = 0.5 * (graph.getCenterY((Node)flagged.value()) + graph.getCenterY((Node)current.value())) + shift;
                  }
               }

               Node node = (Node)cell.value();
               // Flagged nodes keep their own y and move only by shift.
               if (this.isFlaggedEdge(graph, provider, node, true)) {
                  graph.setCenter(node, graph.getCenterX(node), graph.getCenterY(node) + shift);
               } else {
                  double nodeHeight = graph.height((Node)cell.value());
                  double weight = this.edgeWidth(graph, provider, node, layer, height);
                  double y;
                  // For nodes under 1 unit tall, the top goes to centerY instead of a weighted
                  // position, which puts their center within half a unit of it.
                  if (nodeHeight < 1.0) {
                     y = centerY;
                  } else {
                     y = top + weight * (height - nodeHeight);
                  }

                  graph.setCenter(node, graph.getCenterX(node), y + nodeHeight * 0.5);
               }
            }

            top += height;
         }
      }

   }

   /**
    * upper selects which side pair is tested: sides 6 or 4 for the upper check used by the y pass,
    * sides 5 or 4 for the lower check used by the x pass. Only mode 0 styles qualify, and a null
    * node or style is never flagged.
    */
   protected boolean isFlaggedEdge(LayoutGraph graph, LayoutDataProvider provider, Node node, boolean upper) {
      if (node == null) {
         return false;
      } else {
         LayoutContext style = provider.getEdgeStyle(node);
         if (upper) {
            return style == null ? false : style.getMode() == 0 && (style.getEdgeMode().getSide() == 6 || style.getEdgeMode().getSide() == 4);
         } else {
            return style == null ? false : style.getMode() == 0 && (style.getEdgeMode().getSide() == 5 || style.getEdgeMode().getSide() == 4);
         }
      }
   }

   /**
    * Takes the largest getOffset among the layer's port assigners, floored at 0.0 because max
    * starts there; returns defaultWidth when no node has a port assigner.
    */
   protected double groupOffset(LayoutGraph graph, LayoutDataProvider provider, Group group) {
      double max = 0.0;
      boolean found = false;

      for(ListCell cell = group.getChildren().firstNode(); cell != null; cell = cell.next()) {
         PortConstraintSettings settings = provider.getEdgeStyle((Node)cell.value()).getPortAssigner();
         if (settings != null) {
            found = true;
            max = Math.max(max, settings.getOffset());
         }
      }

      return found ? max : this.defaultWidth;
   }

   /**
    * Only the node's port assigner is consulted; graph, layer and height do not change the result.
    */
   protected double edgeWidth(LayoutGraph graph, LayoutDataProvider provider, Node node, int layer, double height) {
      PortConstraintSettings settings = provider.getEdgeStyle(node).getPortAssigner();
      return settings != null ? settings.getDefaultWeight() : this.defaultSpacing;
   }

   // Builds a constraint graph over the layers and ranks it to obtain x-coordinates (2520 rank units per coordinate unit).
   public void layoutWithContext(LayoutGraph graph, LayoutDataProvider provider, EntrySet entries, LayoutStepper stepper) {
      // Both fields must be set before any calculateBendCost call or comparator use below.
      this.edgeData = provider;
      this.penalties = stepper;
      // positions holds each node's index within its layer. partitions holds its getPathContext
      // index, or -1 when it has none.
      int[] positions = new int[graph.nodeCount()];
      int[] partitions = new int[graph.nodeCount()];
      int maxPartition = -1;
      boolean hasFlagged = false;

      for(int layer = 0; layer < entries.getSize(); ++layer) {
         int position = 0;

         for(ListCell cell = entries.getEntry(layer).getChildren().firstNode(); cell != null; cell = cell.next()) {
            Node node = (Node)cell.value();
            // hasFlagged uses the lower-side check here, unlike layout, which tests the upper
            // side.
            if (this.isFlaggedEdge(graph, provider, node, false)) {
               hasFlagged = true;
            }

            int index = node.index();
            positions[index] = position++;
            SortableKey key = this.edgeData.getEdgeStyle(node).getPathContext();
            if (key != null) {
               int partition = key.getIndex();
               partitions[index] = partition;
               maxPartition = Math.max(maxPartition, partition);
            } else {
               partitions[index] = -1;
            }
         }
      }

      // Marked edges later get half the usual pull, times the cost factor in cost mode.
      DataMap marked = Accessors.wrap(new boolean[graph.edgeCount()]);
      this.markInnerBends(entries, provider, marked, positions);
      this.markOuterBends(entries, provider, marked, positions);
      // aux is the constraint graph. weights and lengths are the two per-edge inputs passed to
      // RankingFacade.rank, and connect converts distances into lengths as ceil(2520 * distance).
      Graph aux = new Graph();
      DataMap weights = aux.createDataMap();
      DataMap lengths = aux.createDataMap();
      // splitNodes is indexed by drawing edge index and auxNodes by node index; several auxNodes
      // entries can hold the same auxiliary node.
      Node[] splitNodes = new Node[graph.edgeCount()];
      Node[] auxNodes = new Node[graph.nodeCount()];
      // Each layer's first node hangs off leftBorder, and its last node, unless it is mode 15,
      // leads into rightBorder.
      Node leftBorder = aux.createNode();
      Node rightBorder = aux.createNode();
      Node anchor = null;
      // Partitions are numbered 0 to maxPartition, so partitionCount is 0 when no node has a key.
      int partitionCount = maxPartition + 1;
      double[] partitionLeft = null;
      double[] partitionRight = null;
      Node[] partitionNodes = null;
      if (partitionCount > 0) {
         // One separator node sits between each pair of neighbouring partitions, hence
         // partitionCount - 1 of them. partitionLeft and partitionRight first hold margins and are
         // later overwritten with the computed boundaries.
         partitionNodes = new Node[partitionCount - 1];
         partitionLeft = new double[partitionCount];
         partitionRight = new double[partitionCount];
         double[] ratios = new double[partitionCount];
         double[] minWidths = new double[partitionCount];
         int layerCount = entries.getSize();

         for(int layer = 0; layer < layerCount; ++layer) {
            int position = 0;

            for(ListCell cell = entries.getEntry(layer).getChildren().firstNode(); cell != null; cell = cell.next()) {
               Node node = (Node)cell.value();
               positions[node.index()] = position++;
               SortableKey key = this.edgeData.getEdgeStyle(node).getPathContext();
               if (key != null) {
                  int partition = key.getIndex();
                  // For each partition, the maximum over its nodes is kept for each key value:
                  // getMaxWidth as left margin, getMinHeight as right margin, getMinWidth as
                  // spacing distance and getRatio as weight ratio.
                  partitionLeft[partition] = Math.max(partitionLeft[partition], key.getMaxWidth());
                  partitionRight[partition] = Math.max(partitionRight[partition], key.getMinHeight());
                  minWidths[partition] = Math.max(minWidths[partition], key.getMinWidth());
                  ratios[partition] = Math.max(ratios[partition], key.getRatio());
               }
            }
         }

         // Chains the separators left to right, each spaced from the previous one by its
         // partition's minimum width.
         for(int partition = 0; partition < partitionCount - 1; ++partition) {
            partitionNodes[partition] = aux.createNode();
            if (partition > 0) {
               this.connectWithSpacing(partitionNodes[partition - 1], partitionNodes[partition], minWidths[partition], this.portSpacing * ratios[partition], aux, weights, lengths);
            }
         }

         // Closes the chain at both borders, subtracting the outer margins from the end
         // partitions' widths; with one partition, a single edge spans both borders. Example with
         // 3 partitions: leftBorder to P0, P0 to P1, P1 to rightBorder.
         if (partitionCount > 1) {
            this.connectWithSpacing(leftBorder, partitionNodes[0], minWidths[0] - partitionLeft[0], this.portSpacing * ratios[0], aux, weights, lengths);
            this.connectWithSpacing(partitionNodes[partitionCount - 2], rightBorder, minWidths[partitionCount - 1] - partitionRight[partitionCount - 1], this.portSpacing * ratios[partitionCount - 1], aux, weights, lengths);
         } else {
            this.connectWithSpacing(leftBorder, rightBorder, minWidths[0] - partitionLeft[0] - partitionRight[0], this.portSpacing * ratios[0], aux, weights, lengths);
         }

         // Marks every edge joining nodes of different partitions, including edges to nodes with
         // no partition (-1).
         if (partitionNodes != null) {
            EdgeCursor edges = graph.edgeCursor();

            while(edges.hasNext()) {
               Edge edge = edges.currentNode();
               int source = edge.getSource().index();
               int target = edge.getTarget().index();
               if (partitions[source] != partitions[target]) {
                  marked.set(edge, true);
               }

               edges.next();
            }
         }
      }

      // In layers holding a lower-flagged node, the first in-edge and first out-edge of each stub
      // are marked. This runs before auxiliary nodes are built, so the stub is not merged with a
      // neighbour's auxiliary node through those edges.
      if (this.merging && hasFlagged) {
         for(int layer = 0; layer < entries.getSize(); ++layer) {
            Group group = entries.getEntry(layer);
            boolean groupFlagged = false;

            for(ListCell cell = group.getChildren().firstNode(); cell != null; cell = cell.next()) {
               if (this.isFlaggedEdge(graph, provider, (Node)cell.value(), false)) {
                  groupFlagged = true;
                  break;
               }
            }

            if (groupFlagged) {
               for(ListCell cell = group.getChildren().firstNode(); cell != null; cell = cell.next()) {
                  Node node = (Node)cell.value();
                  if (isStubEdge(provider, node)) {
                     marked.set(node.firstInEdge(), true);
                     marked.set(node.firstOutEdge(), true);
                  }
               }
            }
         }
      }

      // In cost mode every edge is marked, so every weight goes through the cost factor below.
      if (this.isCostBased()) {
         EdgeCursor edges = graph.edgeCursor();

         while(edges.hasNext()) {
            marked.set(edges.currentNode(), true);
            edges.next();
         }
      }

      int borderWeight = this.isDirty() ? 100000000 : 1;
      // With balanced on and no partitions, the border edge still exists but gets no explicit
      // weight.
      if (!this.balanced) {
         weights.set(aux.newEdge(leftBorder, rightBorder), borderWeight);
      } else {
         Edge borderEdge = aux.newEdge(leftBorder, rightBorder);
         if (partitionCount != 0) {
            weights.set(borderEdge, borderWeight);
         }
      }

      int stubWeight = partitionCount == 0 ? this.fallbackBudget : this.pathBudget;
      // openNodes and closeNodes live across all layers, so every mode 12 node of one owner shares
      // one auxiliary node whatever its layer, and the same holds for mode 13.
      Map openNodes = new HashMap<>();
      Map closeNodes = new HashMap<>();
      // groupEdges collects the open-to-close edges; their weights are set from stage after all
      // other edges exist.
      EdgeList groupEdges = new EdgeList();
      int linkCount = 0;

      for(int layer = 0; layer < entries.getSize(); ++layer) {
         Group group = entries.getEntry(layer);
         // Per-layer state. lastAnchored* and lastFree* track the latest mode 2 or 3 node on each
         // side. previousAux tracks the latest node of any other mode except 15, and lastRegular*
         // the latest mode 0 node. The bus and port pairs hold the latest mode 15 node and the
         // latest node with ports per side. upperOpen and lowerOpen stack the owners of open mode
         // 12 nodes, innermost last.
         double lastAnchoredY = -1.7976931348623157E308;
         double lastFreeY = Double.MAX_VALUE;
         Node lastFreeNode = null;
         Node lastAnchoredNode = null;
         Node lastRegularNode = null;
         Node lastFreeAux = null;
         Node lastAnchoredAux = null;
         LayoutContext lastFreeStyle = null;
         LayoutContext lastAnchoredStyle = null;
         Node lastAnchoredOwner = null;
         Node lastFreeOwner = null;
         Node lastRegularAux = null;
         Node previousAux = null;
         Node previousNode = null;
         Map openSources = new HashMap<>();
         Node upperBusNode = null;
         Node upperPortNode = null;
         Node lowerBusNode = null;
         Node lowerPortNode = null;
         List upperOpen = new ArrayList<>(16);
         List lowerOpen = new ArrayList<>(16);

         for(ListCell cell = group.getChildren().firstNode(); cell != null; cell = cell.next()) {
            Node node = (Node)cell.value();
            int index = node.index();
            LayoutContext style = provider.getEdgeStyle(node);
            Node auxNode;
            if (isSpecialNode(provider, node)) {
               LayoutContext special = provider.getEdgeStyle(node);
               if (special.getMode() == 12) {
                  // The first mode 12 node of an owner creates the shared node; later ones, in any
                  // layer, reuse it.
                  Node open = (Node)openNodes.get(special.getSourceGraph());
                  if (open == null) {
                     open = aux.createNode();
                     openNodes.put(special.getSourceGraph(), open);
                  }

                  auxNode = open;
                  auxNodes[index] = open;
                  openSources.put(special.getSourceGraph(), node);
                  upperOpen.add(special.getSourceGraph());
                  lowerOpen.add(special.getSourceGraph());
               } else {
                  Node close = (Node)closeNodes.get(special.getSourceGraph());
                  if (close == null) {
                     close = aux.createNode();
                     closeNodes.put(special.getSourceGraph(), close);
                  }

                  auxNode = close;
                  auxNodes[index] = close;
                  // A pending bus node of the same owner on either side gets an edge from its
                  // auxiliary node into the close node, spaced by the cost.
                  if (upperBusNode != null && provider.getEdgeStyle(upperBusNode).getSourceGraph() == special.getSourceGraph()) {
                     this.connect(auxNodes[upperBusNode.index()], auxNode, this.calculateBendCost(graph, group, upperBusNode, node), 0, aux, weights, lengths);
                  }

                  if (lowerBusNode != null && provider.getEdgeStyle(lowerBusNode).getSourceGraph() == special.getSourceGraph()) {
                     this.connect(auxNodes[lowerBusNode.index()], auxNode, this.calculateBendCost(graph, group, lowerBusNode, node), 0, aux, weights, lengths);
                  }

                  // An owner is removed from the open stacks only when it is on top, so a close
                  // that does not match the innermost open leaves the stacks unchanged.
                  if (upperOpen.size() > 0 && upperOpen.get(upperOpen.size() - 1) == special.getSourceGraph()) {
                     upperOpen.remove(upperOpen.size() - 1);
                  }

                  if (lowerOpen.size() > 0 && lowerOpen.get(lowerOpen.size() - 1) == special.getSourceGraph()) {
                     lowerOpen.remove(lowerOpen.size() - 1);
                  }
               }
            } else if (isStubEdge(provider, node) && isStubEdge(provider, node.firstInEdge().getSource()) && !marked.isMarked(node.firstInEdge())) {
               Node shared = auxNodes[node.firstInEdge().getSource().index()];
               auxNode = shared;
               auxNodes[index] = shared;
            } else {
               auxNodes[index] = auxNode = aux.createNode();
            }

            // For nodes other than mode 15, inPort and outPort are the smallest x of the node's
            // in-edge and out-edge end points. Location edges count as in when anchored and as out
            // otherwise, and MAX_VALUE means none.
            if (style.getMode() != 15) {
               double inPort = Double.MAX_VALUE;
               double outPort = Double.MAX_VALUE;
               if (node.inDegree() > 0) {
                  for(Edge edge = node.firstInEdge(); edge != null; edge = edge.getNextIn()) {
                     inPort = Math.min(inPort, graph.getTargetPoint(edge).x);
                  }
               }

               if (node.outDegree() > 0) {
                  for(Edge edge = node.firstOutEdge(); edge != null; edge = edge.getNextOut()) {
                     outPort = Math.min(outPort, graph.getSourcePoint(edge).x);
                  }
               }

               ListCell locations = style.getNodeLocations();
               if (locations != null) {
                  for(ListCell location = locations; location != null; location = location.next()) {
                     Edge edge = (Edge)location.value();
                     double port;
                     if (edge.getSource() == node) {
                        port = graph.getSourcePoint(edge).x;
                     } else {
                        port = graph.getTargetPoint(edge).x;
                     }

                     SequenceItem item = provider.getNodeData(edge);
                     if (item != null) {
                        if (item.isAnchored()) {
                           inPort = Math.min(inPort, port);
                        } else {
                           outPort = Math.min(outPort, port);
                        }
                     }
                  }
               }

               // A node with out ports closes the pending lower bus with an edge spaced by the bus
               // cost minus outPort, never below 0, and becomes the lower port node.
               if (outPort != Double.MAX_VALUE) {
                  if (lowerBusNode != null) {
                     this.connect(auxNodes[lowerBusNode.index()], auxNode, Math.max(0.0, this.calculateBendCost(graph, group, lowerBusNode, null) - outPort), 0, aux, weights, lengths);
                     lowerBusNode = null;
                  }

                  lowerPortNode = node;
               }

               if (inPort != Double.MAX_VALUE) {
                  if (upperBusNode != null) {
                     this.connect(auxNodes[upperBusNode.index()], auxNode, Math.max(0.0, this.calculateBendCost(graph, group, upperBusNode, null) - inPort), 0, aux, weights, lengths);
                     upperBusNode = null;
                  }

                  upperPortNode = node;
               }
            }

            // The first node keeps cost plus half its width from leftBorder, and adds the left
            // margin from its partition's left separator. A later node gets the separator edge
            // only where its partition differs from its predecessor's. Example: width 30 and cost
            // 5 give distance 20, length 50400.
            if (cell.previous() == null) {
               this.connect(leftBorder, auxNode, this.calculateBendCost(graph, group, null, node) + graph.width(node) * 0.5, 0, aux, weights, lengths);
               if (partitions[index] > 0) {
                  this.connect(partitionNodes[partitions[index] - 1], auxNode, this.calculateBendCost(graph, group, null, node) + graph.width(node) * 0.5 + partitionLeft[partitions[index]], 0, aux, weights, lengths);
               }
            } else {
               int previousPartition = partitions[((Node)cell.previous().value()).index()];
               int partition = partitions[node.index()];
               if (previousPartition != partition && partition > 0 && partition <= partitionNodes.length) {
                  this.connect(partitionNodes[partition - 1], auxNode, this.calculateBendCost(graph, group, null, node) + partitionLeft[partition] + graph.width(node) * 0.5, 0, aux, weights, lengths);
               }
            }

            // Mode 15 nodes join a bus on the upper or lower side. A degree-0 node picks a side by
            // its first location edge's anchored flag, and is upper when it has none; other nodes
            // are upper when they have in-edges.
            if (style.getMode() == 15) {
               boolean upper;
               if (node.degree() == 0) {
                  ListCell locations = style.getNodeLocations();
                  if (locations != null) {
                     Edge edge = (Edge)locations.value();
                     upper = this.edgeData.getNodeData(edge).isAnchored();
                  } else {
                     upper = true;
                  }
               } else {
                  upper = node.inDegree() > 0;
               }

               if (upper) {
                  // An upper bus node follows the last upper port node by that node's largest
                  // anchored port x plus the cost, never below 0. It also follows the innermost
                  // open owner by half the cost, clearing the stack, and then the previous upper
                  // bus node.
                  if (upperPortNode != null) {
                     double maxPort = -1.7976931348623157E308;

                     for(Edge edge = upperPortNode.firstInEdge(); edge != null; edge = edge.getNextIn()) {
                        maxPort = Math.max(maxPort, graph.getTargetPoint(edge).x);
                     }

                     for(ListCell location = provider.getEdgeStyle(upperPortNode).getNodeLocations(); location != null; location = location.next()) {
                        Edge edge = (Edge)location.value();
                        double port;
                        if (edge.getSource() == node) {
                           port = graph.getSourcePoint(edge).x;
                        } else {
                           port = graph.getTargetPoint(edge).x;
                        }

                        SequenceItem item = provider.getNodeData(edge);
                        if (item != null && item.isAnchored()) {
                           maxPort = Math.max(maxPort, port);
                        }
                     }

                     this.connect(auxNodes[upperPortNode.index()], auxNode, Math.max(0.0, maxPort + this.calculateBendCost(graph, group, null, node)), 0, aux, weights, lengths);
                  }

                  if (upperOpen.size() > 0) {
                     Node owner = (Node)upperOpen.get(upperOpen.size() - 1);
                     upperOpen.clear();
                     this.connect((Node)openNodes.get(owner), auxNode, this.calculateBendCost(graph, group, null, node) * 0.5, 0, aux, weights, lengths);
                  }

                  if (upperBusNode != null) {
                     this.connect(auxNodes[upperBusNode.index()], auxNode, this.calculateBendCost(graph, group, upperBusNode, node), 0, aux, weights, lengths);
                  }

                  // This node becomes the pending upper bus, and the port node is used up.
                  upperBusNode = node;
                  upperPortNode = null;
               } else {
                  // Mirrors the upper case, using out-edge source points and location edges that
                  // are not anchored.
                  if (lowerPortNode != null) {
                     double maxPort = -1.7976931348623157E308;

                     for(Edge edge = lowerPortNode.firstOutEdge(); edge != null; edge = edge.getNextOut()) {
                        maxPort = Math.max(maxPort, graph.getSourcePoint(edge).x);
                     }

                     for(ListCell location = provider.getEdgeStyle(lowerPortNode).getNodeLocations(); location != null; location = location.next()) {
                        Edge edge = (Edge)location.value();
                        double port;
                        if (edge.getSource() == node) {
                           port = graph.getSourcePoint(edge).x;
                        } else {
                           port = graph.getTargetPoint(edge).x;
                        }

                        SequenceItem item = provider.getNodeData(edge);
                        if (item != null && !item.isAnchored()) {
                           maxPort = Math.max(maxPort, port);
                        }
                     }

                     this.connect(auxNodes[lowerPortNode.index()], auxNode, Math.max(0.0, maxPort + this.calculateBendCost(graph, group, null, node)), 0, aux, weights, lengths);
                  }

                  if (lowerOpen.size() > 0) {
                     Node owner = (Node)lowerOpen.get(lowerOpen.size() - 1);
                     lowerOpen.clear();
                     this.connect((Node)openNodes.get(owner), auxNode, this.calculateBendCost(graph, group, null, node) * 0.5, 0, aux, weights, lengths);
                  }

                  if (lowerBusNode != null) {
                     this.connect(auxNodes[lowerBusNode.index()], auxNode, this.calculateBendCost(graph, group, lowerBusNode, node), 0, aux, weights, lengths);
                  }

                  lowerBusNode = node;
                  lowerPortNode = null;
               }
            } else if (cell.next() == null) {
               this.connect(auxNode, rightBorder, this.calculateBendCost(graph, group, node, null) + graph.width(node) * 0.5, 0, aux, weights, lengths);
               if (partitions[index] >= 0 && partitions[index] < partitionNodes.length) {
                  this.connect(auxNode, partitionNodes[partitions[index]], this.calculateBendCost(graph, group, node, null) + partitionRight[partitions[index]] + graph.width(node) * 0.5, 0, aux, weights, lengths);
               }
            } else {
               // Where the next node's partition differs, this node leads into its own partition's
               // right separator.
               int nextPartition = partitions[((Node)cell.next().value()).index()];
               int partition = partitions[node.index()];
               if (nextPartition != partition && partition >= 0 && partition < partitionNodes.length) {
                  this.connect(auxNode, partitionNodes[partition], this.calculateBendCost(graph, group, node, null) + partitionRight[partition] + graph.width(node) * 0.5, 0, aux, weights, lengths);
               }
            }

            // Nodes of modes other than 2, 3 and 15 form the main left-to-right order of the
            // layer.
            if (style.getMode() != 2 && style.getMode() != 3) {
               if (style.getMode() != 15) {
                  if (lastFreeAux != null) {
                     // Pending mode 2 or 3 nodes on either side are placed before this node, and
                     // the pending slot is emptied. The edge weighs 1 when this node is their
                     // getSourceGraph owner, which pulls them toward it, and 0 otherwise.
                     this.connect(lastFreeAux, auxNode, graph.width(node) * 0.5 + this.calculateBendCost(graph, group, lastFreeNode, node), lastFreeStyle.getMode() != 15 && lastFreeStyle.getSourceGraph() == node ? 1 : 0, aux, weights, lengths);
                     lastFreeY = Double.MAX_VALUE;
                     lastFreeAux = null;
                     lastFreeStyle = null;
                     lastFreeNode = null;
                     lastFreeOwner = null;
                  }

                  if (lastAnchoredAux != null) {
                     this.connect(lastAnchoredAux, auxNode, graph.width(node) * 0.5 + this.calculateBendCost(graph, group, lastAnchoredNode, node), lastAnchoredStyle.getMode() != 15 && lastAnchoredStyle.getSourceGraph() == node ? 1 : 0, aux, weights, lengths);
                     lastAnchoredY = -1.7976931348623157E308;
                     lastAnchoredAux = null;
                     lastAnchoredStyle = null;
                     lastAnchoredNode = null;
                     lastAnchoredOwner = null;
                  }

                  if (previousAux != null) {
                     // Consecutive main nodes keep half their widths plus the cost apart. Example:
                     // widths 20 and 40 with cost 10 give distance 40, length 100800.
                     this.connect(previousAux, auxNode, 0.5 * (graph.width(previousNode) + graph.width(node)) + this.calculateBendCost(graph, group, previousNode, node), 0, aux, weights, lengths);
                  }

                  if (style.getMode() == 0) {
                     // Mode 0 nodes are also spaced from the previous mode 0 node when the
                     // previous main node was a different one.
                     if (lastRegularAux != null && lastRegularAux != previousAux) {
                        this.connect(lastRegularAux, auxNode, 0.5 * (graph.width(lastRegularNode) + graph.width(node)) + this.calculateBendCost(graph, group, lastRegularNode, node), 0, aux, weights, lengths);
                     }

                     lastRegularAux = auxNode;
                     lastRegularNode = node;
                  }

                  // A mode 13 node adds one open-to-close edge per owner, spaced by the cost
                  // between the owner's latest open node and this node; hasEdgeBetween prevents
                  // duplicates across layers.
                  if (style.getMode() == 13) {
                     Node owner = style.getSourceGraph();
                     Node open = (Node)openNodes.get(owner);
                     Node close = (Node)closeNodes.get(owner);
                     if (!aux.hasEdgeBetween(open, close)) {
                        groupEdges.add(this.connect(open, close, this.calculateBendCost(graph, group, (Node)openSources.get(owner), node), 0, aux, weights, lengths));
                     }
                  }

                  previousAux = auxNode;
                  previousNode = node;
               }
            } else {
               Node owner;
               if (style.getMode() != 15) {
                  owner = style.getSourceGraph();
               } else {
                  owner = lastRegularNode;
               }

               // Here the mode is 2 or 3. Mode 3 nodes take the anchored flag of their first
               // edge's data, and mode 2 nodes count as anchored when they have in-edges.
               boolean anchored;
               if (style.getMode() != 2 && style.getMode() != 15) {
                  anchored = provider.getNodeData(style.getFirstEdge()).isAnchored();
               } else {
                  anchored = node.inDegree() > 0;
               }

               if (anchored) {
                  // An anchored node follows the previous anchored node, with weight 1 when both
                  // share an owner. Without one, it follows the last main node by half that node's
                  // width plus the cost, with weight 1 when that node is the owner.
                  if (lastAnchoredAux != null) {
                     this.connect(lastAnchoredAux, auxNode, this.calculateBendCost(graph, group, lastAnchoredNode, node), lastAnchoredOwner == owner ? 1 : 0, aux, weights, lengths);
                  } else if (previousAux != null) {
                     this.connect(previousAux, auxNode, graph.width(previousNode) * 0.5 + this.calculateBendCost(graph, group, previousNode, node), previousNode == owner ? 1 : 0, aux, weights, lengths);
                  }

                  lastAnchoredY = Math.max(lastAnchoredY, graph.getY(node));
                  // A pending free node of another owner whose top is not below this node's top is
                  // also placed before it. It is then no longer tested against later anchored
                  // nodes in this layer.
                  if (lastFreeAux != null && lastFreeOwner != owner && lastFreeY <= graph.getY(node)) {
                     this.connect(lastFreeAux, auxNode, this.calculateBendCost(graph, group, lastFreeNode, node), 0, aux, weights, lengths);
                     lastFreeY = Double.MAX_VALUE;
                  }

                  if (style.getMode() != 15) {
                     lastAnchoredOwner = owner;
                  }

                  lastAnchoredNode = node;
                  lastAnchoredStyle = style;
                  lastAnchoredAux = auxNode;
               } else {
                  // Free nodes mirror the anchored case with the sides swapped and the y test
                  // reversed.
                  if (lastFreeAux != null) {
                     this.connect(lastFreeAux, auxNode, this.calculateBendCost(graph, group, lastFreeNode, node), lastFreeOwner == owner ? 1 : 0, aux, weights, lengths);
                  } else if (previousAux != null) {
                     this.connect(previousAux, auxNode, graph.width(previousNode) * 0.5 + this.calculateBendCost(graph, group, previousNode, node), previousNode == owner ? 1 : 0, aux, weights, lengths);
                  }

                  lastFreeY = Math.min(lastFreeY, graph.getY(node));
                  if (lastAnchoredAux != null && lastAnchoredOwner != owner && lastAnchoredY >= graph.getY(node)) {
                     this.connect(lastAnchoredAux, auxNode, this.calculateBendCost(graph, group, lastAnchoredNode, node), 0, aux, weights, lengths);
                     lastAnchoredY = -1.7976931348623157E308;
                  }

                  lastFreeNode = node;
                  lastFreeAux = auxNode;
                  lastFreeStyle = style;
                  if (style.getMode() != 15) {
                     lastFreeOwner = owner;
                  }
               }
            }

            // Each location edge ties the node to the opposite node with weight 1; this is skipped
            // while the opposite's auxNodes entry is still null.
            if (style.getNodeCount() > 0) {
               for(ListCell location = style.getNodeLocations(); location != null; location = location.next()) {
                  Node opposite = ((Edge)location.value()).getOpposite(node);
                  Node nodeAux = auxNodes[node.index()];
                  Node oppositeAux = auxNodes[opposite.index()];
                  if (nodeAux != null && oppositeAux != null) {
                     this.connect(oppositeAux, nodeAux, this.calculateBendCost(graph, group, opposite, node), 1, aux, weights, lengths);
                     ++linkCount;
                  }
               }
            }
         }
      }

      // edgeWeights holds each drawing edge's pull. Edges whose ends share an auxiliary node keep
      // 0 and get no split node.
      int[] edgeWeights = new int[graph.edgeCount()];
      Comparator byTargetTotal = new Comparator() {
         public int compare(Object first, Object second) {
            return EdgeRouter5.this.edgeData.getEdgeStyle(((Edge)first).getTarget()).getNodeTotal() - EdgeRouter5.this.edgeData.getEdgeStyle(((Edge)second).getTarget()).getNodeTotal();
         }
      };
      Segment outNodes = graph.segments();

      while(outNodes.hasNext()) {
         // Only odd out-degrees have a single middle edge, so only then does sort(byTargetTotal)
         // order the out-edges before offsets are counted.
         boolean odd = (outNodes.getHead().outDegree() & 1) == 1;
         if (odd) {
            outNodes.getHead().sort(byTargetTotal);
         }

         // offset 0 marks the middle out-edge of a node with an odd out-degree
         int offset = -outNodes.getHead().outDegree() / 2;
         // Example: out-degree 3 starts at -3 / 2 = -1, so the second edge gets offset 0 and
         // weight 40 + 160 = 200.
         Edge edge = outNodes.getHead().firstOutEdge();

         while(edge != null) {
            int edgeIndex = edge.getIndex();
            if (auxNodes[edge.getSource().index()] != auxNodes[edge.getTarget().index()]) {
               int weight = this.bendPenalty;
               // An unmarked edge between two stubs takes stubWeight, and a stub source alone adds
               // 1 to 40; marked edges keep 40.
               if (!marked.isMarked(edge)) {
                  boolean sourceStub = isStubEdge(provider, edge.getSource());
                  boolean targetStub = isStubEdge(provider, edge.getTarget());
                  if (sourceStub && targetStub) {
                     weight = stubWeight;
                  } else if (sourceStub) {
                     ++weight;
                  }
               }

               if (odd && offset == 0) {
                  weight += this.bendPenalty * 4;
               }

               edgeWeights[edgeIndex] = weight;
            }

            edge = edge.getNextOut();
            ++offset;
         }

         outNodes.next();
      }

      Comparator bySourceTotal = new Comparator() {
         public int compare(Object first, Object second) {
            return EdgeRouter5.this.edgeData.getEdgeStyle(((Edge)first).getSource()).getNodeTotal() - EdgeRouter5.this.edgeData.getEdgeStyle(((Edge)second).getSource()).getNodeTotal();
         }
      };
      Segment inNodes = graph.segments();

      while(inNodes.hasNext()) {
         // Odd in-degrees get the same middle-edge bonus, with in-edges ordered by source node
         // total; only edges whose ends have different auxiliary nodes receive it.
         if ((inNodes.getHead().inDegree() & 1) == 1) {
            inNodes.getHead().sortWith(bySourceTotal);
            int offset = -inNodes.getHead().inDegree() / 2;
            Edge edge = inNodes.getHead().firstInEdge();

            while(edge != null) {
               if (auxNodes[edge.getSource().index()] != auxNodes[edge.getTarget().index()] && offset == 0) {
                  edgeWeights[edge.getIndex()] += this.bendPenalty * 4;
               }

               edge = edge.getNextIn();
               ++offset;
            }
         }

         inNodes.next();
      }

      EdgeCursor edges = graph.edgeCursor();

      while(edges.hasNext()) {
         Edge edge = edges.currentNode();
         int edgeIndex = edge.getIndex();
         double weight = edgeWeights[edgeIndex];
         double baseWeight = weight;
         // The pull drops by 10% per extra edge at the two ends, capped at 8 steps. Example:
         // source out-degree 3 and target in-degree 2 give 3 steps, so 40 becomes 28.
         double scaled = weight * (1.0 - 0.1 * Math.min(8, edge.getSource().outDegree() + edge.getTarget().inDegree() - 2));
         if (marked.isMarked(edge)) {
            double factor = 1.0;
            if (this.isCostBased()) {
               // Cost mode uses the endpoints of getEdge from the edge's data when present, and
               // the edge's own ends otherwise.
               Edge original = this.edgeData.getNodeData(edge).getEdge();
               Node source;
               Node target;
               if (original != null) {
                  source = original.getSource();
                  target = original.getTarget();
               } else {
                  source = edge.getSource();
                  target = edge.getTarget();
               }

               LayoutContext sourceStyle = this.edgeData.getEdgeStyle(source);
               LayoutContext targetStyle = this.edgeData.getEdgeStyle(target);
               if (sourceStyle != null && targetStyle != null) {
                  factor = (double)Math.abs(targetStyle.getEdgeCount() - sourceStyle.getEdgeCount()) / (entries.getSize() - 1);
               }
            }

            // Example: a marked edge scaled to 40 with factor 1 drops to 20.
            scaled *= 0.5 * factor;
         }

         // A stub source adds 2 to any positive pull.
         if (isStubEdge(this.edgeData, edge.getSource()) && scaled > 0.0) {
            scaled += 2.0;
         }

         // Edges that started with a weight keep at least 1 after scaling; edges that started at 0
         // stay 0. The cast truncates.
         edgeWeights[edgeIndex] = (int)(baseWeight > 0.0 ? Math.max(1.0, scaled) : 0.0);
         edges.next();
      }

      if (partitionNodes != null) {
         EdgeCursor crossing = graph.edgeCursor();

         while(crossing.hasNext()) {
            Edge edge = crossing.currentNode();
            int source = edge.getSource().index();
            int target = edge.getTarget().index();
            // Only edges whose two ends both have a partition are compressed; the int cast
            // truncates, so compression 0.5 turns 41 into 20.
            if (partitions[source] != partitions[target] && partitions[source] >= 0 && partitions[target] >= 0) {
               int edgeIndex = edge.getIndex();
               edgeWeights[edgeIndex] = (int)(edgeWeights[edgeIndex] * this.compression);
            }

            crossing.next();
         }
      }

      Segment segments = graph.segments();

      while(segments.hasNext()) {
         // Each edge with positive weight whose ends have different auxiliary nodes gets a split
         // node with two equally weighted edges, one to each end's auxiliary node.
         for(Edge edge = segments.getHead().firstOutEdge(); edge != null; edge = edge.getNextOut()) {
            int edgeIndex = edge.getIndex();
            int weight = edgeWeights[edgeIndex];
            if (weight > 0) {
               Node sourceAux = auxNodes[edge.getSource().index()];
               Node targetAux = auxNodes[edge.getTarget().index()];
               if (sourceAux != targetAux) {
                  // split node pulling both ends of the edge towards each other
                  Node split = aux.createNode();
                  splitNodes[edgeIndex] = split;
                  Edge toSource = aux.newEdge(split, sourceAux);
                  Edge toTarget = aux.newEdge(split, targetAux);
                  weights.set(toSource, weight);
                  weights.set(toTarget, weight);
                  // The port offset difference goes on one side only. When positive, sourceOffset
                  // minus targetOffset goes on the target side; that is how far the target center
                  // must lie right of the source center for both port points to share an x.
                  // Example: offsets 5 and 2 give 12600 and 5040, so toTarget gets 7560.
                  double sourceOffset = 2520.0 * graph.sourceOffset(edge).x;
                  double targetOffset = 2520.0 * graph.targetOffset(edge).x;
                  if (sourceOffset > targetOffset) {
                     int difference = (int)Math.rint(sourceOffset - targetOffset);
                     lengths.set(toSource, 0);
                     lengths.set(toTarget, difference);
                  } else {
                     // Otherwise the source side carries the difference, which is how far the
                     // source center must lie right of the target center.
                     lengths.set(toSource, (int)Math.rint(targetOffset - sourceOffset));
                     lengths.set(toTarget, 0);
                  }
               }
            }
         }

         segments.next();
      }

      // All lower-flagged nodes hang off one shared anchor, each through a helper with weight
      // maxCost on both edges. This repeats the split-node arrangement with the anchor in the
      // source role at x 0; the node side carries 2520 times the current center x, or the anchor
      // side its negation.
      if (this.straight && hasFlagged) {
         anchor = aux.createNode();
         int anchorWeight = this.maxCost;
         Segment nodes = graph.segments();

         while(nodes.hasNext()) {
            Node node = nodes.getHead();
            if (this.isFlaggedEdge(graph, provider, node, false)) {
               Node nodeAux = auxNodes[node.index()];
               Node helper = aux.createNode();
               Edge toAnchor = aux.newEdge(helper, anchor);
               Edge toNode = aux.newEdge(helper, nodeAux);
               weights.set(toAnchor, anchorWeight);
               weights.set(toNode, anchorWeight);
               double x = 2520.0 * graph.getCenterX(node);
               double origin = 0.0;
               if (x > origin) {
                  int difference = (int)Math.rint(x - origin);
                  lengths.set(toAnchor, 0);
                  lengths.set(toNode, difference);
               } else {
                  lengths.set(toAnchor, (int)Math.rint(origin - x));
                  lengths.set(toNode, 0);
               }
            }

            nodes.next();
         }
      }

      // At stage 1 each open-to-close edge weighs twice the sum of all auxiliary edge weights,
      // with zero weights counted as 1, which exceeds all other edges together.
      if (this.stage == 1) {
         int total = 0;
         EdgeCursor auxEdges = aux.edgeCursor();

         while(auxEdges.hasNext()) {
            int weight = weights.getInt(auxEdges.currentNode());
            total += weight == 0 ? 1 : weight;
            auxEdges.next();
         }

         EdgeCursor cursor = groupEdges.cursor();

         while(cursor.hasNext()) {
            weights.set(cursor.currentNode(), 2 * total);
            cursor.next();
         }
      } else {
         EdgeCursor cursor = groupEdges.cursor();

         while(cursor.hasNext()) {
            weights.set(cursor.currentNode(), 1);
            cursor.next();
         }
      }

      // Balanced mode ranks once as built, then again with the constraint edges reversed, and
      // averages the two. The 1/5040 scale below is that average divided by 2520.
      if (this.balanced) {
         int[] leftRanks = new int[aux.nodeCount()];
         RankingFacade.rank(aux, Accessors.wrap(leftRanks), weights, lengths);
         if (anchor != null) {
            // adjustOffsets receives the shift that puts the anchor at rank 0, so flagged nodes
            // are aimed at 2520 times their x.
            this.adjustOffsets(graph, entries, provider, -leftRanks[anchor.index()], leftRanks, auxNodes);
         }

         int[] rightRanks = new int[aux.nodeCount()];
         // splitAux flags split nodes; their edges are the ones left unreversed.
         boolean[] splitAux = new boolean[aux.nodeCount()];

         for(int i = 0; i < splitNodes.length; ++i) {
            if (splitNodes[i] != null) {
               splitAux[splitNodes[i].index()] = true;
            }
         }

         EdgeList reversed = new EdgeList();
         EdgeCursor auxEdges = aux.edgeCursor();

         while(auxEdges.hasNext()) {
            if (!splitAux[auxEdges.currentNode().getSource().index()]) {
               reversed.add(auxEdges.currentNode());
            }

            auxEdges.next();
         }

         // Every constraint edge except those of split nodes is reversed for the second ranking.
         for(EdgeCursor cursor = reversed.cursor(); cursor.hasNext(); cursor.next()) {
            Edge edge = cursor.currentNode();
            Node source = edge.getSource();
            Node target = edge.getTarget();
            int weight = weights.getInt(edge);
            int length = lengths.getInt(edge);
            aux.removeEdge(edge);
            Edge back = aux.newEdge(target, source);
            weights.set(back, weight);
            lengths.set(back, length);
         }

         // Split edges keep their direction, so their two lengths swap sides instead, which keeps
         // the port alignment valid once the second ranking is negated.
         for(int i = 0; i < splitNodes.length; ++i) {
            Node split = splitNodes[i];
            if (split != null) {
               Edge first = split.firstOutEdge();
               Edge second = first.getNextOut();
               int firstLength = lengths.getInt(first);
               lengths.set(first, lengths.get(second));
               lengths.set(second, firstLength);
            }
         }

         RankingFacade.rank(aux, Accessors.wrap(rightRanks), weights, lengths);

         // Negating the second ranking returns it to left-to-right order, so it can be added to
         // leftRanks.
         for(int i = 0; i < rightRanks.length; ++i) {
            rightRanks[i] = -rightRanks[i];
         }

         if (anchor != null) {
            this.adjustOffsets(graph, entries, provider, -rightRanks[anchor.index()], rightRanks, auxNodes);
         }

         int shift;
         // With an anchor, the sum of both rankings at the anchor is moved to 0. Otherwise the
         // shift comes from leftBorder's edges, which point into it after the reversal.
         if (anchor != null) {
            shift = -(leftRanks[anchor.index()] + rightRanks[anchor.index()]);
         } else {
            int minLeft = Integer.MAX_VALUE;
            int minRight = Integer.MAX_VALUE;
            if (leftBorder.inDegree() > 0) {
               for(Edge edge = leftBorder.firstInEdge(); edge != null; edge = edge.getNextIn()) {
                  int source = edge.getSource().index();
                  int length = lengths.getInt(edge);
                  // Each ranking contributes its smallest neighbour rank minus edge length, so the
                  // border's spacing requirements map to coordinate 0.
                  minLeft = Math.min(minLeft, leftRanks[source] - length);
                  minRight = Math.min(minRight, rightRanks[source] - length);
               }

               shift = -(minLeft + minRight);
            } else {
               shift = 0;
            }
         }

         double scale = 0.0001984126984126984;
         Segment nodes = graph.segments();

         while(nodes.hasNext()) {
            Node node = nodes.getHead();
            int auxIndex = auxNodes[node.index()].index();
            // With an anchor, lower-flagged nodes keep their current x and are not written.
            if (anchor == null || !this.isFlaggedEdge(graph, provider, node, false)) {
               graph.setCenter(node, (leftRanks[auxIndex] + rightRanks[auxIndex] + shift) * scale, graph.getCenterY(node));
            }

            nodes.next();
         }

         if (partitionNodes != null) {
            // partitionLeft and partitionRight become boundaries. Partition 0 starts at
            // leftBorder's x minus its left margin, each partition ends at its separator's x and
            // the next one starts there, and the last ends at its right margin plus rightBorder's
            // x.
            partitionLeft[0] = (leftRanks[leftBorder.index()] + rightRanks[leftBorder.index()] + shift) * scale - partitionLeft[0];

            for(int partition = 0; partition < partitionNodes.length; ++partition) {
               int auxIndex = partitionNodes[partition].index();
               partitionRight[partition] = (leftRanks[auxIndex] + rightRanks[auxIndex] + shift) * scale;
               if (partition > 0) {
                  partitionLeft[partition] = partitionRight[partition - 1];
               }
            }

            if (partitionNodes.length > 0) {
               partitionLeft[partitionNodes.length] = partitionRight[partitionNodes.length - 1];
            }

            partitionRight[partitionNodes.length] += (leftRanks[rightBorder.index()] + rightRanks[rightBorder.index()] + shift) * scale;
         }
      } else {
         // Single ranking: the 1/2520 scale turns rank units back into coordinates.
         int[] ranks = new int[aux.nodeCount()];
         RankingFacade.rank(aux, Accessors.wrap(ranks), weights, lengths);
         double scale = 0.0003968253968253968;
         int shift;
         if (anchor != null) {
            shift = -ranks[anchor.index()];
            this.adjustOffsets(graph, entries, provider, shift, ranks, auxNodes);
         } else {
            // Without an anchor, the shift brings the smallest leftBorder target rank minus edge
            // length to 0. Example: a first node spaced 5 units at rank 20000 gives 20000 - 12600
            // = 7400, so shift -7400 and center x 5.
            int minRank = Integer.MAX_VALUE;
            if (leftBorder.outDegree() > 0) {
               for(Edge edge = leftBorder.firstOutEdge(); edge != null; edge = edge.getNextOut()) {
                  int target = edge.getTarget().index();
                  int length = lengths.getInt(edge);
                  minRank = Math.min(minRank, ranks[target] - length);
               }

               shift = -minRank;
            } else {
               shift = 0;
            }
         }

         Segment nodes = graph.segments();

         while(nodes.hasNext()) {
            Node node = nodes.getHead();
            if (anchor == null || !this.isFlaggedEdge(graph, provider, node, false)) {
               graph.setCenter(node, (shift + ranks[auxNodes[node.index()].index()]) * scale, graph.getCenterY(node));
            }

            nodes.next();
         }

         if (partitionNodes != null) {
            // Same boundary conversion as in the balanced branch, using the single ranking.
            partitionLeft[0] = (ranks[leftBorder.index()] + shift) * scale - partitionLeft[0];

            for(int partition = 0; partition < partitionNodes.length; ++partition) {
               partitionRight[partition] = (ranks[partitionNodes[partition].index()] + shift) * scale;
               if (partition > 0) {
                  partitionLeft[partition] = partitionRight[partition - 1];
               }
            }

            if (partitionNodes.length > 0) {
               partitionLeft[partitionNodes.length] = partitionRight[partitionNodes.length - 1];
            }

            partitionRight[partitionNodes.length] += (ranks[rightBorder.index()] + shift) * scale;
         }
      }

      // Writes each partition's left boundary and width back to every key of that partition.
      if (partitionNodes != null) {
         for(int layer = 0; layer < entries.getSize(); ++layer) {
            int position = 0;

            for(ListCell cell = entries.getEntry(layer).getChildren().firstNode(); cell != null; cell = cell.next()) {
               Node node = (Node)cell.value();
               positions[node.index()] = position++;
               SortableKey key = this.edgeData.getEdgeStyle(node).getPathContext();
               if (key != null) {
                  int partition = key.getIndex();
                  key.setPosition(partitionLeft[partition]);
                  key.setOffset(partitionRight[partition] - partitionLeft[partition]);
               }
            }
         }
      }

      // Both fields are meaningful only during this call; the next call sets them again.
      this.edgeData = null;
      this.penalties = null;
   }

   // Moves the ranks so that flagged nodes keep their current x-coordinate, interpolating the nodes between them.
   private void adjustOffsets(LayoutGraph graph, EntrySet entries, LayoutDataProvider provider, int shift, int[] ranks, Node[] auxNodes) {
      if (!this.merging) {
         return;
      }

      // Per layer, delta is how far a lower-flagged node's rank plus shift lies from 2520 times
      // its current x. Nodes before the first flagged node move left with a negative delta. Nodes
      // between two flagged nodes are remapped or shifted. Nodes after the last one follow a
      // positive delta.
      for(int layer = 0; layer < entries.getSize(); ++layer) {
         Group group = entries.getEntry(layer);
         ListCell previousFlagged = null;
         int previousDelta = 0;

         for(ListCell cell = group.getChildren().firstNode(); cell != null; cell = cell.next()) {
            Node node = (Node)cell.value();
            if (this.isFlaggedEdge(graph, provider, node, false)) {
               int delta = (int)Math.rint(graph.getCenterX(node) * 2520.0) - (shift + ranks[auxNodes[node.index()].index()]);
               // When both this delta and the previous one are 0, the stretch and the node stay
               // unchanged.
               if (delta != 0 || previousDelta != 0) {
                  if (previousFlagged == null) {
                     if (delta < 0) {
                        for(ListCell other = group.getChildren().firstNode(); other != cell; other = other.next()) {
                           ranks[auxNodes[((Node)other.value()).index()].index()] += delta;
                        }
                     }
                  } else {
                     // When the right end moves left relative to the left end, the nodes between
                     // are remapped linearly from the old interval onto the new one. Example:
                     // start 0, end 100, previousDelta 10 and delta -20 send a node at 50 to 10 +
                     // rint(0.5 * 70) = 45.
                     int change = delta - previousDelta;
                     if (change < 0) {
                        int count = 1;
                        // start subtracts previousDelta, which was already added to the previous
                        // flagged node, to recover that node's old rank.
                        int start = ranks[auxNodes[((Node)previousFlagged.value()).index()].index()] - previousDelta;
                        int end = ranks[auxNodes[node.index()].index()];
                        ListCell other = previousFlagged.next();

                        while(other != cell) {
                           Node between = (Node)other.value();
                           double ratio = (double)(ranks[auxNodes[between.index()].index()] - start) / (end - start);
                           ranks[auxNodes[between.index()].index()] = start + previousDelta + (int)Math.rint(ratio * (end + delta - (start + previousDelta)));
                           other = other.next();
                           ++count;
                        }
                     } else if (previousDelta > 0) {
                        // Otherwise, if the left end moved right, the nodes between shift by
                        // previousDelta plus half the extra change.
                        int step = previousDelta + change / 2;

                        for(ListCell other = previousFlagged.next(); other != cell; other = other.next()) {
                           ranks[auxNodes[((Node)other.value()).index()].index()] += step;
                        }
                     }
                  }

                  // The flagged node moves by its full delta only after the nodes between have
                  // been placed from its old rank.
                  ranks[auxNodes[node.index()].index()] += delta;
               }

               previousDelta = delta;
               previousFlagged = cell;
            }
         }

         // Nodes after the last flagged node follow only a rightward move.
         if (previousDelta > 0 && previousFlagged != null) {
            for(ListCell other = previousFlagged.next(); other != null; other = other.next()) {
               ranks[auxNodes[((Node)other.value()).index()].index()] += previousDelta;
            }
         }
      }
   }

   /**
    * Rounds the double weight to int before delegating to connect.
    */
   private void connectWithSpacing(Node source, Node target, double distance, double weight, Graph aux, DataMap weights, DataMap lengths) {
      this.connect(source, target, distance, (int)Math.rint(weight), aux, weights, lengths);
   }

   /**
    * Adds one constraint edge from source to target. The length is ceil(2520 * distance), and
    * non-positive distances give 0. Example: distance 0.5 gives 1260, and 0.0001 gives 1.
    */
   private Edge connect(Node source, Node target, double distance, int weight, Graph aux, DataMap weights, DataMap lengths) {
      Edge edge = aux.newEdge(source, target);
      weights.set(edge, weight);
      if (distance > 0.0) {
         lengths.set(edge, (int)Math.ceil(2520.0 * distance));
      } else {
         lengths.set(edge, 0);
      }

      return edge;
   }

   /**
    * Spacing between two neighbours, where null stands for a border. Two lower-flagged nodes get 0
    * when merging is on; otherwise the stepper's measureSpan is used if it is not negative, and 0
    * in every other case.
    */
   protected double calculateBendCost(LayoutGraph graph, Group group, Node first, Node second) {
      if (this.merging && first != null && second != null && this.isFlaggedEdge(graph, this.edgeData, first, false) && this.isFlaggedEdge(graph, this.edgeData, second, false)) {
         return 0.0;
      } else if (this.penalties != null) {
         double span = this.penalties.measureSpan(graph, group, this.edgeData, first, second);
         if (span >= 0.0) {
            return span;
         }
      }

      return 0.0;
   }

   public boolean isCostBased() {
      return this.costBased;
   }

   public void setCostBased(boolean costBased) {
      this.costBased = costBased;
   }
}
