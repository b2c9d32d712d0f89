/*
 * Computes a stacking coordinate for a set of interval segments on one axis, so that segments
 * whose padded intervals overlap are kept apart by their widths and margins, between an optional
 * lower and upper boundary. Callers register segments, grouped segments and pairwise constraints,
 * then run compact(), which calls layout() and places every segment; pushLeft, pushRight and
 * compactChains instead place parts of the chains that an earlier layout() built. layout() merges
 * each group into one segment, splits the segments into chains of overlapping intervals, and
 * orders each chain by ranking a weighted constraint graph. placeSegment then stacks each segment
 * onto a step profile: the bottom profile is stored as is and the top profile is stored negated,
 * so one routine serves both sides. Positions, the profiles and maxShiftEver stay in the instance
 * until clear() resets them.
 */
package layout.hierarchic.sequencing;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.dominators.CycleFinder;
import app.dominators.Connectivity;
import app.dominators.RankingFacade;
import app.util.Accessors;
import geom.Segment2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class EdgeRouter3 {
   /**
    * Maps a key to its Bend. After mergeGroups this also maps each group's member list object to
    * the group's merged Bend.
    */
   private Map segments;
   /**
    * Segments in registration order. layout() reads this list, so a merged group Bend replaces its
    * earlier copy here instead of being added twice.
    */
   private List segmentList;
   /**
    * Highest level any placement has produced; isOverflowing compares it with 0. It is set to -1
    * only by clear(), so before the first clear it starts at Java's default of 0.
    */
   private double maxPlacedLevel;
   /**
    * Level given to bottom profile steps where no bottom boundary value applies, and to boundary
    * values equal to -Double.MAX_VALUE.
    */
   private double minRange;
   /**
    * Negated, this is the level of top profile steps where no top boundary value applies.
    */
   private double maxRange;
   /**
    * Margin used on both sides by the addSegment and addGroupedSegment overloads that take no
    * explicit margin.
    */
   private double minEdgeLength;
   /**
    * Group key to the DoublyLinkedList of its member Bends. The list object itself becomes the key
    * of the merged Bend in segments.
    */
   private Map groups;
   private List groupList;
   /**
    * Member key to the list of its group; findSegment follows this to reach the merged Bend.
    */
   private Map groupMembership;
   /**
    * Every key that getPosition can answer: direct segment keys, plus member keys once mergeGroups
    * has run.
    */
   private Set keys;
   private Segment2 topBoundary;
   private Segment2 bottomBoundary;
   /**
    * Returned by getPosition for segments whose position is NaN, meaning they were pruned or never
    * placed.
    */
   private double defaultPosition;
   private boolean pruning;
   /**
    * Distance within which a neighbouring profile entry of the other flag direction still raises
    * the placement level, in placeSegment.
    */
   private double minGapDistance;
   /**
    * Segments with length plus width below this value are pruned when pruning is on; see
    * placeSegment.
    */
   private double pruningThreshold;
   /**
    * Largest position minus lowerOffset seen in any placement. It only grows, from 0, until
    * clear().
    */
   private double maxShiftEver;
   /**
    * Margin copied into every boundary profile entry built by buildBoundaryProfiles.
    */
   private double orientationFactor;
   /**
    * Each element is an Object[] of {key1, key2, Integer}. layout() turns it into a weight-3 edge
    * when both keys fall in the same chain.
    */
   private ArrayList interSequentialEdges;
   private static final int TYPE_START = 0;
   private static final int TYPE_END = 2;
   private static final int ROLE_FIRST = 0;
   private static final int ROLE_MIDDLE = 1;
   private static final int ROLE_LAST = 2;
   private final Comparator segmentComparator;
   /**
    * One Bend[] per chain found by layout(), each sorted by the position computed there. It is
    * null until layout() runs.
    */
   private List chains;
   /**
    * Step profile of the upper side, with levels stored negated so that the same placement code as
    * for the bottom applies.
    */
   private DoublyLinkedList topProfile;
   private DoublyLinkedList bottomProfile;
   /**
    * Smallest start and largest end over segmentList, computed in layout(); the boundary profiles
    * are padded out to this range.
    */
   private double minPosition;
   private double maxPosition;

   /**
    * The profile, chain and range fields are left unset here. layout() fills them, so every
    * placement or query method needs layout() or compact() to have run first.
    */
   public EdgeRouter3() {
      this.maxShiftEver = 0.0D;
      this.minRange = -1.7976931348623157E308D;
      this.maxRange = 1.7976931348623157E308D;
      this.minEdgeLength = 10.0D;
      this.groups = new HashMap();
      this.groupList = new ArrayList();
      this.groupMembership = new HashMap();
      this.keys = new HashSet();
      this.defaultPosition = 0.0D;
      this.pruning = true;
      this.minGapDistance = 1.0D;
      this.pruningThreshold = 0.5D;
      this.orientationFactor = 0.0D;
      this.interSequentialEdges = new ArrayList();
      this.segmentComparator = new EdgeRouter3.SegmentOrder();
      this.segments = new HashMap(11);
      this.segmentList = new ArrayList(62);
   }

   public double getMinLimit() {
      return this.minRange;
   }

   public void setMinLimit(double valf) {
      this.minRange = valf;
   }

   public void clear() {
      this.maxShiftEver = 0.0D;
      // Empties both the groups and the direct segments. maxShiftEver and orientationFactor are
      // reset as well, so the next layout starts from scratch.
      this.keys.clear();
      this.groupMembership.clear();
      this.groupList.clear();
      this.groups.clear();
      this.segments.clear();
      this.interSequentialEdges.clear();
      this.segmentList.clear();
      this.orientationFactor = 0.0D;
      this.maxPlacedLevel = -1.0D;
      this.chains = null;
   }

   public void setDefaultValue(double valf) {
      this.defaultPosition = valf;
   }

   public double getDefaultValue() {
      return this.defaultPosition;
   }

   public void setBaseOffset(double valf) {
      this.orientationFactor = valf;
   }

   public double getBaseOffset() {
      return this.orientationFactor;
   }

   /**
    * setSpacing and setDefaultWidth both store the base offset, which buildBoundaryProfiles uses
    * as the margin of each boundary profile entry.
    */
   public void setSpacing(double valf) { this.setBaseOffset(valf); }

   public void setDefaultWidth(double valf) { this.setBaseOffset(valf); }

   public void setOffset(double valf) { this.setDefaultValue(valf); }

   public void setFlag(boolean prune) { this.setPruningEnabled(prune); }

   /**
    * Sets only the bottom boundary; the top boundary has its own setter.
    */
   public void setBounds(Segment2 seg) { this.setBottomBoundary(seg); }

   public void setTopBoundary(Segment2 seg) {
      this.topBoundary = seg;
   }

   public void setBottomBoundary(Segment2 seg) {
      this.bottomBoundary = seg;
   }

   public Segment2 getTopBoundary() {
      return this.topBoundary;
   }

   public Segment2 getBottomBoundary() {
      return this.bottomBoundary;
   }

   /**
    * Registers a zero-width segment with minEdgeLength (10) as the margin on both sides.
    */
   public void addSegment(Object key, double start, boolean leftFlag, double end, boolean rightFlag) {
      this.addSegmentAt(key, 0.0D, this.minEdgeLength, start, leftFlag, end, rightFlag);
   }

   public EdgeRouter3.Bend addSegment(Object key, double halfWidth, double margin, double start, boolean leftFlag, double end, boolean rightFlag) { return this.addSegmentAt(key, halfWidth, margin, start, leftFlag, end, rightFlag); }

   public EdgeRouter3.Bend addBend(Object key, double halfWidth, double margin, double start, boolean leftFlag, double end, boolean rightFlag) { return this.addSegmentAt(key, halfWidth, margin, start, leftFlag, end, rightFlag); }

   public EdgeRouter3.Bend addBend(Object key, double halfWidth, double leftPad, double rightPad, double start, boolean leftFlag, double end, boolean rightFlag) { return this.addSegmentRange(key, halfWidth, leftPad, rightPad, start, leftFlag, end, rightFlag); }

   public EdgeRouter3.Bend getSegment(Object key) {
      return (EdgeRouter3.Bend) this.segments.get(key);
   }

   public Iterator iterateSegments() {
      return this.segments.values().iterator();
   }

   /**
    * Applies the same margin to both sides.
    */
   public EdgeRouter3.Bend addSegmentAt(Object key, double halfWidth, double margin, double start, boolean leftFlag, double end, boolean rightFlag) {
      return this.addSegmentRange(key, halfWidth, margin, margin, start, leftFlag, end, rightFlag);
   }

   /**
    * The halfWidth argument is passed to Bend as its full width and halved there. For example, 6
    * here gives Bend.halfWidth 3. Reversed endpoints are swapped together with their flags, so the
    * flag always stays with its own endpoint.
    */
   public EdgeRouter3.Bend addSegmentRange(Object key, double halfWidth, double leftPad, double rightPad, double start, boolean leftFlag, double end, boolean rightFlag) {
      EdgeRouter3.Bend seg;
      if(start > end) {
         seg = EdgeRouter3.Bend.create(key, halfWidth, end, rightFlag, start, leftFlag, leftPad, rightPad);
      } else {
         seg = EdgeRouter3.Bend.create(key, halfWidth, start, leftFlag, end, rightFlag, leftPad, rightPad);
      }

      // A key that is registered again replaces the map entry, while segmentList keeps both
      // objects.
      this.segments.put(key, seg);
      this.segmentList.add(seg);
      this.keys.add(key);
      return seg;
   }

   /**
    * Adds a member to a group. Members are not put into segments or segmentList; layout() later
    * replaces the whole group with one merged Bend.
    */
   public EdgeRouter3.Bend addGroupedSegment(Object key, Object gkey, double start, boolean leftFlag, double end, boolean rightFlag) {
      return this.addGroupedSegmentRange(key, gkey, 0.0D, this.minEdgeLength, start, leftFlag, end, rightFlag);
   }

   public EdgeRouter3.Bend addGroupedSegmentRange(Object key, Object gkey, double halfWidth, double margin, double start, boolean leftFlag, double end, boolean rightFlag) {
      DoublyLinkedList groupList1 = (DoublyLinkedList)this.groups.get(gkey);
      if(groupList1 == null) {
         groupList1 = new DoublyLinkedList();
         this.groups.put(gkey, groupList1);
         this.groupList.add(groupList1);
      }

      // create() orders the endpoints itself, so reversed input is handled here too.
      EdgeRouter3.Bend seg = EdgeRouter3.Bend.create(key, halfWidth, start, leftFlag, end, rightFlag, margin, margin);
      groupList1.add(seg);
      this.groupMembership.put(key, groupList1);
      return seg;
   }

   /**
    * Only constraints with a positive third value are used. They are applied only when both keys
    * resolve through getSegment to segments of the same chain, and each then becomes a weight-3
    * ordering edge from key1's node to key2's node.
    */
   public void addConstraint(Object key1, Object key2, int minError) {
      this.interSequentialEdges.add(new Object[]{key1, key2, new Integer(minError)});
   }

   public void connectGroups(Object key1, Object key2, int minError) { this.addConstraint(key1, key2, minError); }

   public void connectEdge(Object key1, Object key2, int minError) { this.addConstraint(key1, key2, minError); }

   public Iterator keyIterator() {
      return this.keys.iterator();
   }

   public boolean hasKey(Object key) {
      return this.keys.contains(key);
   }

   /**
    * True only for a group key whose merged Bend exists, which means after mergeGroups has run
    * during layout().
    */
   public boolean isRegistered(Object key) {
      Object k = this.groups.get(key);
      return k != null && this.segments.containsKey(k);
   }

   public void layout() {
      // Groups must be merged first so that each one takes part in the chain sweep as a single
      // segment.
      if(this.groups.size() > 0) {
         this.mergeGroups();
      }

      // Orders Bends by the position assigned during ranking; it is used as the final sort of each
      // chain.
      Comparator comp = new Comparator() {
         public int compare(Object o1, Object o2) {
            if(o1 == o2) {
               return 0;
            } else {
               EdgeRouter3.Bend b1 = (EdgeRouter3.Bend)o1;
               EdgeRouter3.Bend b2 = (EdgeRouter3.Bend)o2;
               double diff = b1.position - b2.position;
               return diff < 0.0D?-1:(diff > 0.0D?1:0);
            }
         }
      };
      this.chains = new ArrayList();
      EdgeRouter3.Bend[] segments = new EdgeRouter3.Bend[this.segmentList.size()];
      this.minPosition = 1.7976931348623157E308D;
      this.maxPosition = -1.7976931348623157E308D;

      // Copies the list into an array and records the overall coordinate range that
      // buildBoundaryProfiles later pads to.
      for(int segIndex = this.segmentList.size() - 1; segIndex >= 0; --segIndex) {
         EdgeRouter3.Bend seg = (EdgeRouter3.Bend)this.segmentList.get(segIndex);
         this.maxPosition = Math.max(this.maxPosition, seg.end);
         this.minPosition = Math.min(this.minPosition, seg.start);
         segments[segIndex] = seg;
      }

      EdgeRouter3.Bend[] segImg = new EdgeRouter3.Bend[segments.length];
      System.arraycopy(segments, 0, segImg, 0, segments.length);
      // Two events per segment: a start and an end of its interval, widened by the larger margin
      // and the half width.
      EdgeRouter3.Event[] bounds = new EdgeRouter3.Event[segImg.length * 2];

      EdgeRouter3.Bend nseg;
      EdgeRouter3.Event chain;
      for(int sl = 0; sl < segImg.length; ++sl) {
         nseg = segImg[sl];
         chain = new EdgeRouter3.Event();
         // For example, start 10, maxMargin 5 and halfWidth 2 give an opening coordinate of 3; end
         // 20 gives a closing coordinate of 27.
         chain.coordinate = nseg.start - nseg.maxMargin - nseg.halfWidth;
         chain.isStart = true;
         chain.segment = nseg;
         bounds[sl * 2] = chain;
         chain = new EdgeRouter3.Event();
         chain.coordinate = nseg.end + nseg.maxMargin + nseg.halfWidth;
         chain.isStart = false;
         chain.segment = nseg;
         bounds[sl * 2 + 1] = chain;
      }

      // Arrays.sort on objects is stable, so events with equal coordinates keep their array order,
      // which follows segmentList. An end event placed before an equal start event can therefore
      // close a chain at a point where the two intervals only touch.
      Arrays.sort(bounds, new Comparator() {
         public int compare(Object o1, Object o2) {
            double diff = ((EdgeRouter3.Event)o1).coordinate - ((EdgeRouter3.Event)o2).coordinate;
            return diff > 0.0D?1:(diff < 0.0D?-1:0);
         }
      });
      // sweep over the extended segment bounds; each run of overlapping segments forms a chain
      int dof = 0;
      ArrayList chainList = new ArrayList(segImg.length);

      // dof counts intervals that are currently open. When it falls back to 0, every segment
      // collected since the last split belongs to one chain.
      int graphIds;
      for(graphIds = 0; graphIds < bounds.length; ++graphIds) {
         chain = bounds[graphIds];
         if(chain.isStart) {
            ++dof;
            // chainIndex is the segment's index within the current chain. It keeps its old value
            // from earlier chains, so users check chainList.get(index) == segment before relying
            // on it.
            chain.segment.chainIndex = chainList.size();
            chainList.add(chain.segment);
         } else {
            --dof;
            if(dof == 0) {
               int nodes = chainList.size();
               // A single-segment chain needs no ordering, so its position stays NaN until
               // placement.
               if(nodes > 1) {
                  // e1 holds one ranking-graph node per chain segment, at the same index as in
                  // chainList.
                  Node[] e1 = new Node[nodes];
                  Graph graph = new Graph();
                  new Graph();
                  // Undirected-style helper graph whose connected components later receive small
                  // distinct position offsets.
                  Graph auxGraph = new Graph();
                  AttributeAccessor segments1 = auxGraph.createNodeMap();
                  Node[] me = new Node[chainList.size()];
                  // Weight of each ranking edge. Source edges get 0, ordering edges 1 to 3 and
                  // constraint edges 3; cycle breaking later adds negative weights on dummy edges.
                  DataMap todelete = graph.createEdgeMap();
                  DataMap capacities = graph.createEdgeMap();

                  for(int ne = 0; ne < nodes; ++ne) {
                     e1[ne] = graph.createNode();
                     // segments1 maps each helper node back to its Bend so that component offsets
                     // can be applied later.
                     segments1.set(me[ne] = auxGraph.createNode(), chainList.get(ne));
                  }

                  // common source connected to every segment node
                  Node source = graph.createNode();
                  // Each segment node gets an edge from the source with weight 0 and no capacity
                  // set.
                  Segment nodeCursor = graph.nodes();

                  while(nodeCursor.ok()) {
                     Node node = nodeCursor.getHead();
                     if(node != source) {
                        todelete.setInt(graph.createEdge(source, node), 0);
                     }

                     nodeCursor.next();
                  }

                  Iterator constraintIt = this.interSequentialEdges.iterator();

                  while(constraintIt.hasNext()) {
                     Object[] constraint = (Object[])constraintIt.next();
                     EdgeRouter3.Bend b1 = this.getSegment(constraint[0]);
                     EdgeRouter3.Bend b2 = this.getSegment(constraint[1]);
                     // The index checks confirm that both segments belong to this chain, because
                     // chainIndex may still point into an earlier chain.
                     if(b1 != null && b2 != null && b1.chainIndex >= 0 && b1.chainIndex < nodes && chainList.get(b1.chainIndex) == b1 && b2.chainIndex >= 0 && b2.chainIndex < nodes && chainList.get(b2.chainIndex) == b2 && ((Integer)constraint[2]).intValue() > 0) {
                        Edge lastEdge = graph.createEdge(e1[b1.chainIndex], e1[b2.chainIndex]);
                        todelete.setInt(lastEdge, 3);
                        capacities.setInt(lastEdge, 1);
                        // At most one helper edge is added per pair, in either direction.
                        if(!auxGraph.containsEdge(me[b1.chainIndex], me[b2.chainIndex]) && !auxGraph.containsEdge(me[b2.chainIndex], me[b1.chainIndex])) {
                           auxGraph.createEdge(me[b1.chainIndex], me[b2.chainIndex]);
                        }
                     }
                  }

                  for(int i = 0; i < nodes; ++i) {
                     EdgeRouter3.Bend j = (EdgeRouter3.Bend)chainList.get(i);

                     for(int k = i + 1; k < nodes; ++k) {
                        EdgeRouter3.Bend other = (EdgeRouter3.Bend)chainList.get(k);
                        // Tests whether the intervals overlap once widened by margin and half
                        // width, the same extension the sweep used.
                        boolean overlap = j.end + j.maxMargin + j.halfWidth > other.start - other.maxMargin - other.halfWidth && j.start - j.maxMargin - j.halfWidth < other.end + other.maxMargin + other.halfWidth;
                        if(overlap) {
                           // When the bare intervals plus half widths are separate but the widened
                           // ones overlap, the kinds of the two segments decide whether they are
                           // joined in the helper graph. In every other overlapping case they are
                           // joined.
                           boolean allowcrossing = true;
                           if(j.start - j.halfWidth > other.end + other.halfWidth) {
                              if(j.kind == 0 || j.kind == 2) {
                                 if(other.kind == 1 || other.kind == 0) {
                                    allowcrossing = false;
                                 }
                              } else if(other.kind == 3 || other.kind == 2) {
                                 allowcrossing = false;
                              }
                           } else if(other.start - other.halfWidth > j.end + j.halfWidth) {
                              if(j.kind == 0 || j.kind == 1) {
                                 if(other.kind == 2 || other.kind == 0) {
                                    allowcrossing = false;
                                 }
                              } else if(other.kind == 3 || other.kind == 1) {
                                 allowcrossing = false;
                              }
                           }

                           if(allowcrossing && me[i].getEdgeTo(me[k]) == null) {
                              auxGraph.createEdge(me[i], me[k]);
                           }
                        }

                        // A positive result adds an edge from j's node to other's node, a negative
                        // one the reverse, and the absolute value becomes the edge weight. Zero
                        // adds no edge.
                        int order = this.compareSegments(j, other);
                        if(order != 0) {
                           Edge edge;
                           if(order > 0) {
                              edge = graph.createEdge(e1[i], e1[k]);
                              todelete.setInt(edge, order);
                              capacities.setInt(edge, 1);
                           } else {
                              edge = graph.createEdge(e1[k], e1[i]);
                              todelete.setInt(edge, -order);
                              capacities.setInt(edge, 1);
                           }
                        }
                     }
                  }

                  // break cycles by redirecting the lowest-weight edge of each cycle into a new node
                  int[] cycleCounts = new int[4];

                  EdgeList cycle;
                  // The source has no incoming edges and dummy nodes have no outgoing ones, so any
                  // cycle found uses only edges of weight 1 to 3. That keeps minWeight inside
                  // cycleCounts.
                  while(!(cycle = CycleFinder.findCycle(graph, true)).isEmpty()) {
                     Edge minEdge = cycle.firstEdge();
                     int minWeight = todelete.getInt(minEdge);

                     Edge edge;
                     for(EdgeCursor edgeCursor = cycle.edges(); edgeCursor.ok(); edgeCursor.next()) {
                        edge = edgeCursor.currentNode();
                        int weight = todelete.getInt(edge);
                        if(weight < minWeight) {
                           minWeight = weight;
                           minEdge = edge;
                        }
                     }

                     // The lightest edge of the cycle is redirected from its old target to a new
                     // dummy node, and the old target also gets an edge into that dummy. Both now
                     // end at a sink, which breaks this cycle while keeping a link between the two
                     // nodes.
                     Node dummy = graph.createNode();
                     todelete.setInt(graph.createEdge(minEdge.getTarget(), dummy), -minWeight);
                     // Counts how many edges of each weight were redirected. The counts scale the
                     // lengths of the dummy edges below.
                     ++cycleCounts[minWeight];
                     graph.changeEdge(minEdge, minEdge.getSource(), dummy);
                  }

                  // Each factor exceeds the previous one times the number of broken cycles at that
                  // weight. For example, counts [0,2,1,0] give factors 1, 3, 4, 1.
                  int[] weightFactors = new int[4];
                  weightFactors[0] = 1;

                  for(int w = 1; w < 4; ++w) {
                     weightFactors[w] = cycleCounts[w] * weightFactors[w - 1] + 1;
                  }

                  AttributeAccessor ranks = Accessors.createNodeMap(new int[graph.nodeCount()]);
                  // Lengths start at 0, and only dummy edges, marked by negative weights, get a
                  // nonzero length.
                  DataMap lengths = Accessors.createEdgeMap(new int[graph.edgeCount()]);
                  EdgeCursor edgeCursor = graph.edges();

                  while(edgeCursor.ok()) {
                     Edge edge = edgeCursor.currentNode();
                     int weight = todelete.getInt(edge);
                     if(weight < 0) {
                        lengths.setInt(edge, weightFactors[-weight]);
                     }

                     edgeCursor.next();
                  }

                  // RankingFacade.rank fills ranks with an integer per node from the graph, the
                  // edge lengths and the capacities.
                  RankingFacade.rank(graph, ranks, lengths, capacities);

                  for(int idx = 0; idx < e1.length; ++idx) {
                     Node node = e1[idx];
                     EdgeRouter3.Bend seg = (EdgeRouter3.Bend)chainList.get(idx);
                     // The integer rank becomes the segment's position. Kind 0 moves down by 0.25
                     // and kind 3 up by 0.25, so equal ranks are split by kind.
                     seg.position = ranks.getInt(node);
                     if(seg.kind == 0) {
                        seg.position -= 0.25D;
                     } else if(seg.kind == 3) {
                        seg.position += 0.25D;
                     }
                  }

                  EdgePath[] components = Connectivity.getComponentNodes(auxGraph);
                  // Each helper component gets its own small offset. For example, 4 components
                  // give step 0.05 and offsets 0, 0.05, 0.1 and 0.15.
                  double step = 0.2D / (double)components.length;

                  for(int idx = 0; idx < components.length; ++idx) {
                     Segment node = components[idx].nodes();

                     while(node.ok()) {
                        ((EdgeRouter3.Bend)segments1.get(node.getHead())).position += step * (double)idx;
                        node.next();
                     }
                  }
               }

               // Runs for every chain, including single-segment ones, and empties chainList for
               // the next sweep run.
               EdgeRouter3.Bend[] sorted = (EdgeRouter3.Bend[])chainList.toArray(new EdgeRouter3.Bend[chainList.size()]);
               chainList.clear();
               Arrays.sort(sorted, this.segmentComparator);
               // The stable position sort keeps the SegmentOrder order among segments with equal
               // positions.
               Arrays.sort(sorted, comp);
               this.chains.add(sorted);
            }
         }
      }

      // The profiles are rebuilt on each layout, so a new compact starts from the boundaries
      // again.
      this.buildBoundaryProfiles();
   }

   /**
    * Returns 0 when the two segments need no ordering, which includes when their margin-widened
    * intervals are disjoint. Otherwise the sign gives the edge direction in layout(): positive
    * means from m to n. The magnitude 1 to 3 is a priority, because cycle breaking redirects the
    * lowest weight first.
    */
   private int compareSegments(EdgeRouter3.Bend m, EdgeRouter3.Bend n) {
      if(m.end + m.maxMargin < n.start - n.maxMargin) {
         return 0;
      } else if(m.start - m.maxMargin > n.end + n.maxMargin) {
         return 0;
      } else {
         if(n.getKind() == m.getKind()) {
            switch(n.getKind()) {
            // For kind 0, m enclosing n gives -2 and m strictly inside n gives 2. Example: m
            // [0,10] and n [2,8] give -2.
            case 0:
            default:
               if(m.start <= n.start) {
                  if(m.end >= n.end) {
                     return -2;
                  }
               } else if(m.end < n.end) {
                  return 2;
               }
               break;
            // Nested kind 1 segments are decided by which endpoint pair lies within the smaller
            // margin of each other. Other overlaps are ordered by which one starts first.
            case 1:
               if(m.start <= n.start && m.end >= n.end) {
                  boolean startOverlap1 = this.overlaps(m.start, m.maxMargin, n.start, n.maxMargin);
                  boolean endOverlap1 = this.overlaps(m.end, m.maxMargin, n.end, n.maxMargin);
                  if(startOverlap1 && !endOverlap1) {
                     return -1;
                  }

                  if(endOverlap1 && !startOverlap1) {
                     return 1;
                  }

                  return 0;
               }

               if(n.start <= m.start && n.end <= m.end) {
                  boolean startOverlap = this.overlaps(m.start, m.maxMargin, n.start, n.maxMargin);
                  boolean endOverlap = this.overlaps(m.end, m.maxMargin, n.end, n.maxMargin);
                  if(startOverlap && !endOverlap) {
                     return 1;
                  }

                  if(endOverlap && !startOverlap) {
                     return -1;
                  }

                  return 0;
               }

               if(m.start <= n.start && m.end <= n.end) {
                  return 2;
               }

               if(n.start <= m.start && n.end <= m.end) {
                  return -2;
               }
               break;
            // Mirrors the kind 1 rules with the signs reversed.
            case 2:
               if(m.start <= n.start && m.end >= n.end) {
                  boolean startOverlap2 = this.overlaps(m.start, m.maxMargin, n.start, n.maxMargin);
                  boolean endOverlap2 = this.overlaps(m.end, m.maxMargin, n.end, n.maxMargin);
                  if(startOverlap2 && !endOverlap2) {
                     return 1;
                  }

                  if(endOverlap2 && !startOverlap2) {
                     return -1;
                  }

                  return 0;
               }

               if(n.start <= m.start && n.end <= m.end) {
                  boolean overlap = this.overlaps(m.start, m.maxMargin, n.start, n.maxMargin);
                  boolean extensible = this.overlaps(m.end, m.maxMargin, n.end, n.maxMargin);
                  if(overlap && !extensible) {
                     return -1;
                  }

                  if(extensible && !overlap) {
                     return 1;
                  }

                  return 0;
               }

               if(m.start <= n.start && m.end <= n.end) {
                  return -2;
               }

               if(n.start <= m.start && n.end <= m.end) {
                  return 2;
               }
               break;
            // Reverses the kind 0 rules: an enclosing m gives 2 and an enclosed m gives -2.
            case 3:
               if(m.start <= n.start) {
                  if(m.end >= n.end) {
                     return 2;
                  }
               } else if(m.end < n.end) {
                  return -2;
               }
            }
         } else {
            // Mixed kinds: a kind 0 segment always gets a weight-3 edge out to the other one, and
            // any other segment gets a weight-3 edge out to a kind 3 segment. These rules are
            // checked in that order.
            if(n.getKind() == 0) {
               return -3;
            }

            if(m.getKind() == 0) {
               return 3;
            }

            if(n.getKind() == 3) {
               return 3;
            }

            if(m.getKind() == 3) {
               return -3;
            }

            // What remains is one kind 1 and one kind 2 segment. They are ordered by which
            // endpoint pair lies close.
            boolean startOverlap3 = this.overlaps(m.start, m.maxMargin, n.start, n.maxMargin);
            boolean endOverlap3 = this.overlaps(m.end, m.maxMargin, n.end, n.maxMargin);
            if(m.getKind() == 2) {
               if(startOverlap3) {
                  if(!endOverlap3) {
                     return 2;
                  }

                  // When both endpoint pairs are close, the closer pair wins. For example, gaps of
                  // 1 at the start and 3 at the end give 1, and equal gaps give 0.
                  double startGap = Math.abs(m.start - n.start);
                  double endGap = Math.abs(m.end - n.end);
                  return startGap == endGap?0:(startGap > endGap?-1:1);
               }

               if(endOverlap3) {
                  return -2;
               }
            } else {
               if(startOverlap3) {
                  if(!endOverlap3) {
                     return -2;
                  }

                  double startGap1 = Math.abs(m.start - n.start);
                  double endGap1 = Math.abs(m.end - n.end);
                  return startGap1 == endGap1?0:(startGap1 > endGap1?1:-1);
               }

               if(endOverlap3) {
                  return 2;
               }
            }
         }

         return 0;
      }
   }

   /**
    * True when two points lie closer than the smaller of their margins. For example, 5 and 8 with
    * margins 10 and 4 give 3 < 4, so true.
    */
   private boolean overlaps(double p1, double m1, double p2, double m2) {
      return Math.abs(p1 - p2) < Math.min(m1, m2);
   }

   /**
    * Builds both profiles as lists of steps sorted by position, each entry holding a level that
    * applies until the next entry. Padding entries at minPosition and maxPosition make the
    * profiles cover every segment, which placeSegment and findProfileEntry rely on.
    */
   private void buildBoundaryProfiles() {
      this.topProfile = new DoublyLinkedList();
      if(this.topBoundary != null) {
         Segment2.Entry first = this.topBoundary.firstCell();
         if(this.topBoundary.getX(first) > this.minPosition) {
            // Pads the left end of the top profile when the boundary starts after the first
            // segment.
            this.topProfile.addFirst(new EdgeRouter3.ProfileEntry(this.minPosition, -this.maxRange, 0.0D, this.orientationFactor, false));
         }

         for(Segment2.Entry cell = this.topBoundary.firstCell(); cell != null; cell = this.topBoundary.nextCell(cell)) {
            double value = this.topBoundary.getValue(cell);
            double x = this.topBoundary.getX(cell);
            // Top levels are stored negated. A boundary value of Double.MAX_VALUE becomes
            // -maxRange instead.
            double y = value == 1.7976931348623157E308D?-this.maxRange:-value;
            this.topProfile.addLast(new EdgeRouter3.ProfileEntry(x, y, 0.0D, this.orientationFactor, false));
         }

         Segment2.Entry last = this.topBoundary.lastCell();
         if(this.topBoundary.getX(last) < this.maxPosition) {
            this.topProfile.addLast(new EdgeRouter3.ProfileEntry(this.maxPosition, -this.maxRange, 0.0D, this.orientationFactor, false));
         }
      } else {
         this.topProfile.addFirst(new EdgeRouter3.ProfileEntry(this.minPosition, -this.maxRange, 0.0D, this.orientationFactor, false));
         this.topProfile.addLast(new EdgeRouter3.ProfileEntry(this.maxPosition, -this.maxRange, 0.0D, this.orientationFactor, false));
      }

      this.bottomProfile = new DoublyLinkedList();
      if(this.bottomBoundary != null) {
         Segment2.Entry first1 = this.bottomBoundary.firstCell();
         if(this.bottomBoundary.getX(first1) > this.minPosition) {
            // Bottom levels are stored as given. A value of -Double.MAX_VALUE becomes minRange
            // instead.
            this.bottomProfile.addFirst(new EdgeRouter3.ProfileEntry(this.minPosition, this.minRange, 0.0D, this.orientationFactor, false));
         }

         for(Segment2.Entry c = this.bottomBoundary.firstCell(); c != null; c = this.bottomBoundary.nextCell(c)) {
            double v = this.bottomBoundary.getValue(c);
            double p = this.bottomBoundary.getX(c);
            double position = v == -1.7976931348623157E308D?this.minRange:v;
            this.bottomProfile.addLast(new EdgeRouter3.ProfileEntry(p, position, 0.0D, this.orientationFactor, false));
         }

         Segment2.Entry last2 = this.bottomBoundary.lastCell();
         if(this.bottomBoundary.getX(last2) < this.maxPosition) {
            this.bottomProfile.addLast(new EdgeRouter3.ProfileEntry(this.maxPosition, this.minRange, 0.0D, this.orientationFactor, true));
         }
      } else {
         this.bottomProfile.addFirst(new EdgeRouter3.ProfileEntry(this.minPosition, this.minRange, 0.0D, this.orientationFactor, true));
         this.bottomProfile.addLast(new EdgeRouter3.ProfileEntry(this.maxPosition, this.minRange, 0.0D, this.orientationFactor, true));
      }

   }

   /**
    * Returns a widened copy of a profile and leaves the stored profile as it is. Each step whose
    * flag matches up grows sideways by its extent plus margin, so a higher step spreads over its
    * lower neighbours.
    */
   private static DoublyLinkedList shiftProfile(DoublyLinkedList profile, boolean up) {
      DoublyLinkedList xProfile = new DoublyLinkedList();
      ListCell c = profile.firstNode();
      EdgeRouter3.ProfileEntry last = (EdgeRouter3.ProfileEntry)c.getValue();
      // The first step is moved left by its own extent and margin.
      last = new EdgeRouter3.ProfileEntry(last.position - (up == last.upward ? last.extent + last.margin : 0.0D), last.level, last.extent, last.margin, last.upward);
      xProfile.add(last);

      for(; c != null; c = c.next()) {
         EdgeRouter3.ProfileEntry entry = (EdgeRouter3.ProfileEntry)c.getValue();
         // A step down, where the level falls, moves the boundary right, and a step up moves it
         // left. Either way the higher side gets wider.
         int sign = -1;
         if(entry.level < last.level) {
            sign = 1;
         }

         double sx = up == entry.upward ? (double)sign * (entry.extent + Math.max(entry.margin, last.margin)) : 0.0D;
         last = new EdgeRouter3.ProfileEntry(entry.position + sx, entry.level, entry.extent, entry.margin, entry.upward);
         xProfile.add(last);
      }

      // merge entries that no longer lie strictly after their predecessor
      ListCell first = xProfile.firstNode();
      EdgeRouter3.ProfileEntry previous = (EdgeRouter3.ProfileEntry)first.getValue();

      for(c = first.next(); c != null; c = c.next()) {
         EdgeRouter3.ProfileEntry current = (EdgeRouter3.ProfileEntry)c.getValue();
         if(current.position <= previous.position) {
            // A boundary pushed onto or past its predecessor is folded into it. The merged entry
            // keeps the earlier position, the later level and the larger extent and margin.
            c.prev().setValue(new EdgeRouter3.ProfileEntry(previous.position, current.level, Math.max(previous.extent, current.extent), Math.max(previous.margin, current.margin), current.upward));
            xProfile.unlink(c);
         } else {
            previous = current;
         }
      }

      return xProfile;
   }

   /**
    * Walks the widened bottom and top profiles together, like merging two sorted lists, so that
    * each pair of steps sharing an x range is compared once. It returns the smallest free gap
    * minus the required gap, which is negative when the sides are too close.
    */
   private double computeMinGap(double minGap) {
      ListCell bot = shiftProfile(this.bottomProfile, true).firstNode();
      ListCell top = shiftProfile(this.topProfile, false).firstNode();
      double cand = -1.7976931348623157E308D;

      while(bot != null && top != null) {
         EdgeRouter3.ProfileEntry e2 = (EdgeRouter3.ProfileEntry)bot.getValue();
         EdgeRouter3.ProfileEntry current = (EdgeRouter3.ProfileEntry)top.getValue();
         // Top levels are negated, so -(level + extent) is the lower edge of the top step and
         // level + extent is the upper edge of the bottom step.
         double gap = -(current.level + current.extent) - (e2.level + e2.extent);
         // Example: a bottom edge at 6 and a top edge at 19 give gap 13. With a required 2 this
         // contributes 2 - 13 = -11.
         cand = Math.max(cand, Math.max(minGap, Math.max(e2.margin, current.margin)) - gap);
         // Moves along whichever profile has the nearer next boundary. Once one profile is used
         // up, only the other advances.
         if(bot.next() != null && top.next() != null) {
            if(((EdgeRouter3.ProfileEntry)bot.next().getValue()).position < ((EdgeRouter3.ProfileEntry)top.next().getValue()).position) {
               bot = bot.next();
            } else {
               top = top.next();
            }
         } else if(top.next() != null) {
            top = top.next();
         } else {
            if(bot.next() == null) {
               break;
            }

            bot = bot.next();
         }
      }

      return -cand;
   }

   /**
    * Gives the larger of the shift recorded during placement and the current gap deficit. With the
    * -11 example above and maxShiftEver 0 this returns 0.
    */
   public double computeMaxShift(double minGap) {
      double ms = Math.max(this.maxShiftEver, -this.computeMinGap(minGap));
      if(ms == -1.7976931348623157E308D) {
         ms = 0.0D;
      }

      return ms;
   }

   /**
    * Places the leading kind 0 segments of each chain against the bottom profile and leaves the
    * rest of the chain unplaced.
    */
   public void pushLeft() {
      Iterator it = this.chains.iterator();

      while(true) {
         EdgeRouter3.Bend[] chain;
         do {
            if(!it.hasNext()) {
               return;
            }

            chain = (EdgeRouter3.Bend[])it.next();
         } while(chain.length <= 0);

         int first = 0;

         while(first < chain.length && chain[first].kind == 0) {
            EdgeRouter3.Bend seg = chain[first];
            this.placeSegment(this.bottomProfile, seg);
            ++first;
         }
      }
   }

   /**
    * Places the trailing kind 3 segments of each chain against the negated top profile. The
    * offsets are swapped and negated for the call, and the result is negated back, so seg.position
    * ends up in real coordinates.
    */
   public void pushRight() {
      Iterator it = this.chains.iterator();

      while(true) {
         EdgeRouter3.Bend[] chain;
         do {
            if(!it.hasNext()) {
               return;
            }

            chain = (EdgeRouter3.Bend[])it.next();
         } while(chain.length <= 0);

         int last = chain.length - 1;

         while(last >= 0 && chain[last].kind == 3) {
            EdgeRouter3.Bend seg = chain[last];
            // The offsets are restored after placement because the Bend keeps them for later
            // calls.
            double ml = seg.upperOffset;
            double mr = seg.lowerOffset;
            seg.lowerOffset = -ml;
            seg.upperOffset = -mr;
            this.placeSegment(this.topProfile, seg);
            seg.position = -seg.position;
            seg.upperOffset = ml;
            seg.lowerOffset = mr;
            --last;
         }
      }
   }

   /**
    * Places the remaining middle of each chain. Leading kind 0 and trailing kind 3 segments are
    * skipped, since pushLeft and pushRight handle them; segments up to the split go to the bottom
    * and the others, from the end backwards, go to the top.
    */
   public void compactChains() {
      Iterator it = this.chains.iterator();

      while(true) {
         EdgeRouter3.Bend[] chain;
         do {
            if(!it.hasNext()) {
               return;
            }

            chain = (EdgeRouter3.Bend[])it.next();
         } while(chain.length <= 0);

         int split = this.findSplitIndex(chain);

         int top;
         for(top = 0; top <= split && chain[top].kind == 0; ++top) {
            ;
         }

         while(top <= split) {
            EdgeRouter3.Bend seg = chain[top];
            this.placeSegment(this.bottomProfile, seg);
            ++top;
         }

         top = chain.length - 1;

         while(top > split && chain[top].kind == 3) {
            --top;
         }

         while(top > split) {
            EdgeRouter3.Bend seg = chain[top];
            double ml = seg.upperOffset;
            double mr = seg.lowerOffset;
            seg.lowerOffset = -ml;
            seg.upperOffset = -mr;
            this.placeSegment(this.topProfile, seg);
            seg.position = -seg.position;
            seg.upperOffset = ml;
            seg.lowerOffset = mr;
            --top;
         }
      }
   }

   /**
    * Returns the last index that goes to the bottom profile. Without a kind 3 segment the whole
    * chain goes to the bottom, and without a kind 0 segment everything before the first kind 3
    * does. Otherwise the split falls midway between the last kind 0 and the first kind 3.
    */
   private int findSplitIndex(EdgeRouter3.Bend[] chain) {
      int lastBoth = -1;
      int firstRight = chain.length;

      for(int i = 0; i < chain.length; ++i) {
         EdgeRouter3.Bend seg = chain[i];
         if(seg.kind == 0) {
            lastBoth = i;
         } else if(seg.kind == 3 && firstRight == chain.length) {
            firstRight = i;
         }
      }

      if(firstRight == chain.length) {
         return firstRight - 1;
      } else if(lastBoth < 0) {
         return firstRight - 1;
      } else {
         // Example: last kind 0 at 1 and first kind 3 at 4 give gap 3 and split 1 + 1 = 2. When
         // kind 3 comes first, say 4 and 1, gap is -3, -3/2 truncates to -1, and the split is 3.
         int gap = firstRight - lastBoth;
         return Math.min(chain.length - 1, lastBoth + gap / 2);
      }
   }

   /**
    * Rebuilds the chains and profiles, then places every segment: indices up to the split go
    * against the bottom, and the rest go from the chain's end backwards against the top.
    */
   public void compact() {
      this.layout();
      Iterator it = this.chains.iterator();

      while(it.hasNext()) {
         EdgeRouter3.Bend[] chain = (EdgeRouter3.Bend[])it.next();
         int split = this.findSplitIndex(chain);

         int top;
         EdgeRouter3.Bend seg;
         for(top = 0; top <= split; ++top) {
            seg = chain[top];
            this.placeSegment(this.bottomProfile, seg);
         }

         // segments after the split are placed mirrored against the top profile
         for(top = chain.length - 1; top > split; --top) {
            seg = chain[top];
            double ml = seg.upperOffset;
            double mr = seg.lowerOffset;
            // Against the top, both the left and right margins and the offsets are swapped,
            // because that profile runs mirrored. They are restored afterwards.
            double lx = seg.leftMargin;
            double rx = seg.rightMargin;
            seg.leftMargin = rx;
            seg.rightMargin = lx;
            seg.lowerOffset = -ml;
            seg.upperOffset = -mr;
            this.placeSegment(this.topProfile, seg);
            seg.position = -seg.position;
            seg.leftMargin = lx;
            seg.rightMargin = rx;
            seg.upperOffset = ml;
            seg.lowerOffset = mr;
         }
      }

      // Folds the remaining gap deficit between the two finished profiles into maxShiftEver.
      this.maxShiftEver = Math.max(this.maxShiftEver, this.computeMaxShift(0.0D));
   }

   public void finish() { this.compact(); }

   public void calculate() { this.compact(); }

   public double getBottomPosition(double x) {
      return this.getBottomPositionWithGap(x, 0.0D);
   }

   /**
    * Gives the bottom profile level at x plus the larger of its margin and minGap. At x equal to a
    * step boundary the earlier step is used.
    */
   public double getBottomPositionWithGap(double x, double minGap) {
      EdgeRouter3.ProfileEntry entry = this.findProfileEntry(this.bottomProfile, x);
      return entry.level + Math.max(entry.margin, minGap);
   }

   public double getTopPosition(double x) {
      return this.getTopPositionWithGap(x, 0.0D);
   }

   /**
    * Same lookup on the top profile, with the sign turned back to real coordinates.
    */
   public double getTopPositionWithGap(double x, double minGap) {
      EdgeRouter3.ProfileEntry entry = this.findProfileEntry(this.topProfile, x);
      return -(entry.level + Math.max(entry.margin, minGap));
   }

   public double getBottomRangeMax(double minX, double maxX, double minGap) {
      return this.rangeMax(this.bottomProfile, minX, maxX, minGap);
   }

   public double getTopRangeMax(double minX, double maxX, double minGap) {
      return -this.rangeMax(this.topProfile, minX, maxX, minGap);
   }

   /**
    * Returns the highest level plus spacing among the steps that cover (minX, maxX). The result is
    * NaN when no later entry starts after minX.
    */
   private double rangeMax(DoublyLinkedList profile, double minX, double maxX, double minGap) {
      EdgeRouter3.ProfileEntry last = (EdgeRouter3.ProfileEntry)profile.getFirst();
      ListCell c = profile.firstNode();

      for(c = c.next(); c != null; c = c.next()) {
         EdgeRouter3.ProfileEntry current = (EdgeRouter3.ProfileEntry)c.getValue();
         // The first entry past minX means that last is the step holding minX, so it seeds the
         // result.
         if(current.position > minX) {
            double result;
            for(result = last.level + Math.max(last.margin, minGap); c != null; c = c.next()) {
               EdgeRouter3.ProfileEntry entry = (EdgeRouter3.ProfileEntry)c.getValue();
               // Steps starting at or beyond maxX no longer overlap the range.
               if(entry.position >= maxX) {
                  break;
               }

               result = Math.max(result, entry.level + Math.max(entry.margin, minGap));
            }

            return result;
         }

         last = current;
      }

      return Double.NaN;
   }

   /**
    * Returns the step whose range [its position, next position] contains x, or null when x lies
    * outside the profile.
    */
   private EdgeRouter3.ProfileEntry findProfileEntry(DoublyLinkedList profile, double x) {
      EdgeRouter3.ProfileEntry last = (EdgeRouter3.ProfileEntry)profile.getFirst();
      ListCell c = profile.firstNode();

      for(c = c.next(); c != null; c = c.next()) {
         EdgeRouter3.ProfileEntry current = (EdgeRouter3.ProfileEntry)c.getValue();
         if(last.position <= x && current.position >= x) {
            return last;
         }

         last = current;
      }

      return null;
   }

   /**
    * Moves the upper side by dy: the top boundary, the top profile levels, and the positions of
    * segments after each chain's split, which compact placed against the top.
    */
   public void shiftAll(double dy) {
      if(dy != 0.0D) {
         if(this.topBoundary != null) {
            this.topBoundary.translate(dy);
         }

         Iterator it = this.chains.iterator();

         while(it.hasNext()) {
            EdgeRouter3.Bend[] chain = (EdgeRouter3.Bend[])it.next();
            int split = this.findSplitIndex(chain) + 1;

            for(int i = split; i < chain.length; ++i) {
               EdgeRouter3.Bend seg = chain[i];
               // Pruned segments keep NaN, so getPosition still reports the default for them.
               if(!Double.isNaN(seg.position)) {
                  seg.position += dy;
               }
            }
         }

         ListCell c;
         // Top levels are stored negated, so they move by -dy.
         for(c = this.topProfile.firstNode(); c != null; c = c.next()) {
            ((EdgeRouter3.ProfileEntry)c.getValue()).level -= dy;
         }

      }
   }

   /**
    * Replaces each group with one Bend covering all its members. Because the merged Bend is keyed
    * by the group's list object, member keys resolve to it through groupMembership.
    */
   private void mergeGroups() {
      for(int i = this.groupList.size() - 1; i >= 0; --i) {
         DoublyLinkedList group = (DoublyLinkedList)this.groupList.get(i);
         double start = 1.7976931348623157E308D;
         double end = -1.7976931348623157E308D;
         double upperOffset = -1.7976931348623157E308D;
         double lowerOffset = 1.7976931348623157E308D;
         boolean leftFlag = true;
         boolean rightFlag = true;
         double leftMargin = 0.0D;
         double rightMargin = 0.0D;
         double margin = 0.0D;

         EdgeRouter3.Bend seg;
         for(ListCell c = group.firstNode(); c != null; c = c.next()) {
            seg = (EdgeRouter3.Bend)c.getValue();
            upperOffset = Math.max(upperOffset, seg.upperOffset);
            lowerOffset = Math.min(lowerOffset, seg.lowerOffset);
            // The merged width uses the largest member half width. create() halves its width
            // argument, so margin * 2 brings the merged halfWidth back to that value.
            margin = Math.max(margin, seg.halfWidth);
            rightMargin = Math.max(rightMargin, seg.rightMargin);
            leftMargin = Math.max(leftMargin, seg.leftMargin);
            byte kind;
            // Each endpoint flag comes from the member that sets that end: kinds 0 and 2 carry a
            // start flag, kinds 1 and 0 an end flag.
            if(seg.start < start) {
               start = seg.start;
               kind = seg.getKind();
               leftFlag = kind == 2 || kind == 0;
            }

            if(seg.end > end) {
               end = seg.end;
               kind = seg.getKind();
               rightFlag = kind == 1 || kind == 0;
            }

            this.keys.add(seg.key);
         }

         seg = EdgeRouter3.Bend.create(group, margin * 2.0D, start, leftFlag, end, rightFlag, leftMargin, rightMargin);
         seg.upperOffset = upperOffset;
         seg.lowerOffset = lowerOffset;
         // put returns the Bend merged by an earlier layout, if any, and it is removed from
         // segmentList so that repeated layouts do not pile up copies.
         this.segmentList.remove(this.segments.put(group, seg));
         this.segmentList.add(seg);
      }

   }

   /**
    * True once any placement reached a level above 0.
    */
   public boolean isOverflowing() {
      return this.maxPlacedLevel > 0.0D;
   }

   /**
    * Also accepts group member keys. Pruned or unplaced segments report defaultPosition.
    */
   public double getPosition(Object key) {
      EdgeRouter3.Bend seg = this.findSegment(key);
      return Double.isNaN(seg.position)?this.defaultPosition:seg.position;
   }

   public double getOffset(Object key) { return this.getPosition(key); }

   public double getStart(Object key) {
      EdgeRouter3.Bend seg = this.findSegment(key);
      return seg.start;
   }

   public double getEnd(Object key) {
      EdgeRouter3.Bend seg = this.findSegment(key);
      return seg.end;
   }

   /**
    * Looks up the group's list and then the merged Bend keyed by it, so this works only after
    * layout().
    */
   public double getGroupPosition(Object key) {
      return this.getPosition(this.groups.get(key));
   }

   // places the segment on top of the given profile and inserts its extent into the profile
   private void placeSegment(DoublyLinkedList profile, EdgeRouter3.Bend segment) {
      // Pruning skips short segments. Kinds 0 and 3 also count their full width. Example:
      // threshold 0.5 and a kind 1 segment [3, 3.2] give 0.2 < 0.5, so it is pruned and gets NaN.
      if(this.pruning) {
         double subProfile = 0.0D;
         if(segment.kind == 3 || segment.kind == 0) {
            subProfile = segment.halfWidth * 2.0D;
         }

         if(Math.abs(segment.end - segment.start) + subProfile < this.pruningThreshold) {
            segment.position = Double.NaN;
            return;
         }
      }

      byte kind = segment.getKind();
      // Entries for the segment's two ends. Each is flagged upward when its endpoint's flag is
      // set: start for kinds 0 and 2, end for kinds 0 and 1.
      EdgeRouter3.ProfileEntry s = new EdgeRouter3.ProfileEntry(segment.start, 0.0D, segment.halfWidth, segment.rightMargin, kind == 0 || kind == 2);
      EdgeRouter3.ProfileEntry e = new EdgeRouter3.ProfileEntry(segment.end, 0.0D, segment.halfWidth, segment.rightMargin, kind == 1 || kind == 0);
      ListCell c = profile.firstNode();
      EdgeRouter3.ProfileEntry last = (EdgeRouter3.ProfileEntry)c.getValue();
      EdgeRouter3.ProfileEntry last0 = last;
      double margin = Math.max(segment.leftMargin, last.margin);
      // The level starts from the profile's first step plus spacing, or from upperOffset minus the
      // half width if that is higher.
      double prv = Math.max(last.level + last.extent + margin, segment.upperOffset - segment.halfWidth);

      // Skips steps lying wholly left of the widened start. The right padding entry at maxPosition
      // from buildBoundaryProfiles keeps this from running off the list.
      for(; segment.start - segment.halfWidth - margin > last.position + last.extent; margin = Math.max(segment.leftMargin, last.margin)) {
         last0 = last;
         c = c.next();
         last = (EdgeRouter3.ProfileEntry)c.getValue();
      }

      // Steps just before the start raise the level only when their flag differs from the start's
      // flag, together with the step before them.
      while(c != null && segment.start > last.position) {
         if(s.upward != last.upward) {
            if(c.prev() != null) {
               EdgeRouter3.ProfileEntry before = (EdgeRouter3.ProfileEntry)c.prev().getValue();
               prv = Math.max(prv, before.level + before.extent + Math.max(segment.leftMargin, before.margin));
            }

            prv = Math.max(prv, last.level + last.extent + Math.max(last.margin, segment.leftMargin));
         }

         last0 = last;
         c = c.next();
         last = (EdgeRouter3.ProfileEntry)c.getValue();
      }

      // The step under the start point always counts.
      prv = Math.max(prv, last0.level + last0.extent + Math.max(last0.margin, segment.leftMargin));
      ListCell inserted = profile.insertBefore(s, c);

      // remove the entries covered by the segment
      while(segment.end >= last.position) {
         // Every step starting within the segment raises the level and is unlinked, because the
         // segment's own step replaces them. last0 ends as the step under the segment's end.
         last0 = last;
         prv = Math.max(last.level + last.extent + Math.max(last.margin, segment.leftMargin), prv);
         profile.unlink(c);
         c = c.next();
         if(c == null) {
            break;
         }

         last = (EdgeRouter3.ProfileEntry)c.getValue();
      }

      // Steps just after the end within half width plus margin raise the level only when their
      // flag differs from the end's flag.
      margin = Math.max(segment.leftMargin, last.margin);

      while(c != null && segment.end + segment.halfWidth + margin > last.position - last.extent) {
         if(e.upward != last.upward) {
            prv = Math.max(last.level + last.extent + margin, prv);
         }

         c = c.next();
         if(c == null) {
            break;
         }

         last = (EdgeRouter3.ProfileEntry)c.getValue();
         margin = Math.max(segment.leftMargin, last.margin);
      }

      // A neighbour closer than minGapDistance with the opposite flag also brings in the step
      // before it.
      if(inserted.prev() != null) {
         EdgeRouter3.ProfileEntry before = (EdgeRouter3.ProfileEntry)inserted.prev().getValue();
         if(before.position + this.minGapDistance > segment.start && before.upward != s.upward && inserted.prev().prev() != null) {
            EdgeRouter3.ProfileEntry beforeLast = (EdgeRouter3.ProfileEntry)inserted.prev().prev().getValue();
            prv = Math.max(prv, beforeLast.level + beforeLast.extent + Math.max(beforeLast.margin, segment.leftMargin));
         }
      }

      if(inserted.next() != null) {
         EdgeRouter3.ProfileEntry after = (EdgeRouter3.ProfileEntry)inserted.next().getValue();
         if(after.position - this.minGapDistance < segment.end && after.upward != e.upward) {
            prv = Math.max(prv, after.level + after.extent + Math.max(after.margin, segment.leftMargin));
         }
      }

      // The segment rests half its width above the highest level found. Its entry becomes the new
      // step over [start, end].
      double position = prv + segment.halfWidth;
      inserted.setValue(new EdgeRouter3.ProfileEntry(segment.start, position, segment.halfWidth, segment.rightMargin, segment.kind == 2 || segment.kind == 0));
      // After the end, the profile falls back to the level of the last covered step.
      profile.insertAfter(new EdgeRouter3.ProfileEntry(segment.end, last0.level, last0.extent, last0.margin, segment.kind == 0 || segment.kind == 1), inserted);
      segment.position = position;
      // lowerOffset defaults to Double.MAX_VALUE, so this only grows when a caller has set that
      // public field.
      if(position - segment.lowerOffset > this.maxShiftEver) {
         this.maxShiftEver = Math.max(this.maxShiftEver, position - segment.lowerOffset);
      }

      this.maxPlacedLevel = Math.max(this.maxPlacedLevel, position);
   }

   /**
    * Resolves direct keys first, then member keys through their group's merged Bend. Unknown keys
    * throw IllegalArgumentException.
    */
   private EdgeRouter3.Bend findSegment(Object key) {
      EdgeRouter3.Bend ret = (EdgeRouter3.Bend)this.segments.get(key);
      if(ret == null) {
         Object k = this.groupMembership.get(key);
         if(k != null) {
            ret = (EdgeRouter3.Bend)this.segments.get(k);
         } else {
            throw new IllegalArgumentException("No such key registered!");
         }
      }

      return ret;
   }

   public boolean isPruningEnabled() {
      return this.pruning;
   }

   public void setPruningEnabled(boolean prune) {
      this.pruning = prune;
   }

   public double getPruningThreshold() {
      return this.pruningThreshold;
   }

   public void setPruningThreshold(double thresh) {
      this.pruningThreshold = thresh;
   }

   /**
    * Sweep event for one end of a segment's widened interval.
    */
   private static final class Event {
      EdgeRouter3.Bend segment;
      double coordinate;
      boolean isStart;
      int index;
   }

   /**
    * Sorts by kind code first, ascending from 0 to 3, and then by interval rules that differ per
    * kind. Pairs not decided by those rules fall back to start, then end, and identical intervals
    * compare equal.
    */
   private static class SegmentOrder implements Comparator {
      public int compare(Object o1, Object o2) {
         EdgeRouter3.Bend n1 = (EdgeRouter3.Bend)o1;
         EdgeRouter3.Bend n2 = (EdgeRouter3.Bend)o2;
         byte k1 = n1.getKind();
         byte k2 = n2.getKind();
         if(k1 != k2) {
            return k1 - k2;
         } else {
            switch(k1) {
            // Kind 0: a segment strictly inside another comes first, an enclosing one comes later,
            // and disjoint ones are ordered by position.
            case 0:
               if(n1.start > n2.start && n1.end < n2.end) {
                  return -1;
               }

               if(n1.start <= n2.start && n1.end >= n2.end) {
                  return 1;
               }

               if(n1.end < n2.start) {
                  return -1;
               }

               if(n1.end >= n2.start) {
                  return 1;
               }
               break;
            case 1:
               if(n1.start < n2.start && n1.end < n2.end) {
                  return -1;
               }

               if(n1.start >= n2.start && n1.end >= n2.end) {
                  return 1;
               }

               if(n1.start == n2.start) {
                  return n1.end < n2.end?-1:1;
               }

               if(n1.end == n2.end) {
                  return n1.start < n2.start?-1:1;
               }

               return n1.start >= n2.start?-1:1;
            // Kind 2 follows the kind 1 rules with the directions reversed.
            case 2:
               if(n1.start > n2.start && n1.end > n2.end) {
                  return -1;
               }

               if(n1.start <= n2.start && n1.end <= n2.end) {
                  return 1;
               }

               if(n1.start == n2.start) {
                  return n1.end > n2.end?-1:1;
               }

               if(n1.end == n2.end) {
                  return n1.start > n2.start?-1:1;
               }

               return n1.start <= n2.start?-1:1;
            case 3:
               if(n1.start < n2.start && n1.end > n2.end) {
                  return -1;
               }

               if(n1.start > n2.start && n1.end < n2.end) {
                  return 1;
               }

               if(n1.end < n2.start) {
                  return 1;
               }

               if(n2.end < n1.start) {
                  return -1;
               }
               break;
            default:
               break;
            }

            double startDiff = n1.start - n2.start;
            if(startDiff == 0.0D) {
               double endDiff = n1.end - n2.end;
               if(endDiff == 0.0D) {
                  startDiff = n1.start - n2.start;
                  return startDiff > 0.0D?-1:(startDiff < 0.0D?1:0);
               } else {
                  return endDiff > 0.0D?1:-1;
               }
            } else {
               return startDiff > 0.0D?1:-1;
            }
         }
      }
   }

   /**
    * One step of a profile: from position up to the next entry the level is level, occupied with
    * the given extent and margin. upward holds the endpoint flag the step came from.
    */
   private static final class ProfileEntry {
      final boolean upward;
      final double position;
      /**
       * level is the only mutable field, because shiftAll moves top profile steps in place.
       */
      double level;
      final double extent;
      final double margin;

      ProfileEntry(double position, double level) {
         this(position, level, 0.0D, 0.0D, true);
      }

      ProfileEntry(double position, double level, double extent, double margin) {
         this(position, level, extent, margin, true);
      }

      ProfileEntry(double position, double level, boolean upward) {
         this(position, level, 0.0D, 0.0D, upward);
      }

      ProfileEntry(double position, double level, double extent, double margin, boolean upward) {
         this.margin = margin;
         this.position = position;
         this.extent = extent;
         this.level = level;
         this.upward = upward;
      }
   }

   /**
    * A placed segment. Its kind code comes from the two endpoint flags: 0 both set, 1 only the end
    * flag, 2 only the start flag, 3 neither.
    */
   static class Bend {
      public static final byte KIND_BOTH = 0;
      public static final byte KIND_NONE = 2;
      public static final byte KIND_LEFT = 1;
      public static final byte KIND_RIGHT = 3;
      public final Object key;
      public final double start;
      public final double end;
      public double position;
      final double halfWidth;
      /**
       * The left and right margins are not final because compact swaps them for placement against
       * the top profile.
       */
      double leftMargin;
      double rightMargin;
      /**
       * The larger margin, fixed at construction. It is used for chain overlap tests and ordering.
       */
      final double maxMargin;
      /**
       * Public bounds read during placement. create() sets them to -MAX and +MAX, which leaves
       * them without effect unless a caller changes them.
       */
      public double upperOffset;
      public double lowerOffset;
      public final byte kind;
      /**
       * Index within the chain being built by layout(), or -1 before the first sweep.
       */
      int chainIndex = -1;

      public byte getKind() {
         return this.kind;
      }

      /**
       * delta is the full width, so halfWidth is delta * 0.5. The position starts as NaN, meaning
       * not placed.
       */
      private Bend(Object key, double delta, double start, double end, byte kind, double upper, double lower, double lmargin, double rmargin) {
         this.maxMargin = Math.max(lmargin, rmargin);
         this.leftMargin = lmargin;
         this.rightMargin = rmargin;
         this.upperOffset = upper;
         this.lowerOffset = lower;
         this.halfWidth = delta * 0.5D;
         this.key = key;
         this.position = Double.NaN;
         this.kind = kind;
         this.start = start;
         this.end = end;
      }

      static EdgeRouter3.Bend create(Object key, double delta, double start, boolean ls, double end, boolean le, double leftMargin, double rightMargin) {
         return createOrdered(key, delta, start, ls, end, le, -1.7976931348623157E308D, 1.7976931348623157E308D, leftMargin, rightMargin);
      }

      /**
       * Orders the endpoints and keeps each flag with its own endpoint. For example, start 10 with
       * flag true and end 2 with flag false become [2, 10] with only the end flag set, which is
       * kind 1.
       */
      static EdgeRouter3.Bend createOrdered(Object key, double delta, double start, boolean ls, double end, boolean le, double upper, double lower, double lmargin, double rmargin) {
         if(start > end) {
            return new EdgeRouter3.Bend(key, delta, end, start, le?(ls?(byte)0:2):(ls?(byte)1:3), upper, lower, lmargin, rmargin);
         } else {
            return new EdgeRouter3.Bend(key, delta, start, end, ls?(le?(byte)0:2):(le?(byte)1:3), upper, lower, lmargin, rmargin);
         }
      }
   }
}
