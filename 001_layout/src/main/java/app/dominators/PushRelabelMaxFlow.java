/*
 * Computes an integer maximum flow between two nodes, writes each edge's flow into a map and
 * returns the flow value. maxFlow calls initialize, which saturates the source's out-arcs and sets
 * heights by a backward search from the sink; it then repeatedly polls active nodes and discharges
 * them by pushes, local relabels, gap lifts or periodic global relabels. All working arrays and
 * the phase live in fields that initialize rebuilds on each call, so one instance serves one
 * computation at a time. Infinite capacities are replaced by a scaled finite bound during the run
 * and turned back into Integer.MAX_VALUE when results are written.
 */
package app.dominators;

import app.core.DataMap;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgePath;
import app.core.Graph;
import app.core.GraphException;
import app.core.Node;
import app.core.EdgeCursor;
import app.core.Segment;
import app.util.Stopwatch;

/**
 * Push-relabel maximum flow. The first phase pushes excess towards the sink; nodes that can no
 * longer reach the sink are lifted to height nodeCount. The second phase relabels from the source
 * and returns the remaining excess to it.
 */
class PushRelabelMaxFlow {
   private static final int INFINITY = Integer.MAX_VALUE;
   /**
    * Indexed by node index and edge index respectively, matching the height/excess and
    * flow/capacity arrays.
    */
   private Node[] nodes;
   private Edge[] arcs;
   private int[] height;
   private int[] excess;
   private int[] flow;
   private int[] capacity;
   /**
    * Number of nodes at each height below nodeCount; used in the first phase to detect an emptied
    * height level (a gap).
    */
   private int[] heightCount;
   private int nodeCount;
   private int arcCount;
   private Node source;
   private Node sink;
   private Graph network;
   /**
    * 1 while pushing towards the sink, 2 while returning leftover excess to the source.
    */
   private int phase;
   /**
    * 2 * nodeCount - 1; it sizes the default bucket queue and marks nodes cut off from the sink
    * until relabelFromSource assigns them heights.
    */
   private int maxHeight;
   private int maxCapacity;
   private NodeBag queue;
   /**
    * Cleared by setQueue so initialize keeps a supplied queue instead of creating a BucketQueue.
    */
   private boolean defaultQueue;
   /**
    * Nodes found unable to reach the sink at the end of the first phase; phase-2 global relabels
    * reset them to maxHeight.
    */
   private EdgePath unreachableNodes;
   /**
    * Shared by both breadth-first relabels and gap lifting; each use drains it, so it is empty
    * between uses.
    */
   private EdgePath bfsQueue;
   private Statistics statistics;
   private boolean hasInfiniteCapacity;
   // a global relabel runs after every workFactor * arcCount arc inspections
   private int workPeriod;
   private int workFactor;
   /**
    * Inspection count at which the next global relabel fires, advanced by workPeriod each time one
    * runs.
    */
   private int workCounter;

   public PushRelabelMaxFlow() {
      this.workFactor = 5;
      this.statistics = new Statistics();
      this.defaultQueue = true;
   }

   public String getStatistics() {
      return this.statistics.toString();
   }

   public int getWorkFactor() {
      return this.workFactor;
   }

   /**
    * Takes effect on the next maxFlow call, because initialize derives workPeriod from it.
    */
   public void setWorkFactor(int workFactor) {
      this.workFactor = workFactor;
   }

   void setQueue(NodeBag queue) {
      this.defaultQueue = false;
      this.queue = queue;
   }

   /**
    * Throws when source equals sink and returns 0 without work when the source has no out-arcs or
    * the sink no in-arcs. Otherwise the result is the excess collected at the sink, since the sink
    * is never discharged.
    */
   public int maxFlow(Graph graph, Node source, Node sink, DataMap2 capacities, DataMap flowMap) {
      int nodeIndex = 0;
      int arcIndex = 0;
      int neighborIndex = 0;
      int residual = 0;
      this.statistics.reset();
      if(sink == source) {
         throw new GraphException("source == sink");
      } else if(source.outDegree() != 0 && sink.inDegree() != 0) {
         this.initialize(graph, source, sink, capacities);

         while(true) {
            Node node;
            while((node = this.queue.poll()) != null) {
               nodeIndex = node.getIndex();
               // The sink keeps its excess as the flow value. First-phase nodes lifted to
               // nodeCount are skipped because they cannot reach the sink and wait for the second
               // phase.
               if(node != this.sink && (this.height[nodeIndex] != this.nodeCount || this.phase != 1)) {
                  int remaining = this.excess[nodeIndex];
                  int nodeHeight = this.height[nodeIndex];
                  int minHeight = Integer.MAX_VALUE;
                  // In phase 2 every height is at least nodeCount, so forward pushes are skipped
                  // and excess only travels back along arcs carrying flow.
                  if(this.height[nodeIndex] < this.nodeCount) {
                     EdgeCursor outEdges = node.outEdges();

                     while(outEdges.ok()) {
                        ++this.statistics.inspectionCount;
                        Edge edge = outEdges.currentNode();
                        arcIndex = edge.getIndex();
                        residual = this.capacity[arcIndex] - this.flow[arcIndex];
                        if(residual != 0) {
                           Node target = edge.getTarget();
                           neighborIndex = target.getIndex();
                           int targetHeight = this.height[neighborIndex];
                           // Only strictly lower neighbours accept flow; every other residual
                           // neighbour just lowers minHeight, the base for a later relabel.
                           if(targetHeight < nodeHeight) {
                              ++this.statistics.pushCount;
                              // A node is queued only when its excess goes from zero to positive,
                              // so it is never queued twice for one excess.
                              if(this.excess[neighborIndex] == 0) {
                                 this.queue.pushNodeAt(target, targetHeight);
                              }

                              // With remaining 7 and residual 4, 4 is pushed and the scan goes on
                              // with 3; with residual 10 all 7 go and the scan stops.
                              if(remaining <= residual) {
                                 this.excess[neighborIndex] += remaining;
                                 this.flow[arcIndex] += remaining;
                                 remaining = 0;
                                 break;
                              }

                              this.excess[neighborIndex] += residual;
                              this.flow[arcIndex] += residual;
                              remaining -= residual;
                           } else if(targetHeight < minHeight) {
                              minHeight = targetHeight;
                           }
                        }

                        outEdges.next();
                     }
                  }

                  Node neighbor;
                  // Leftover excess is pushed back through in-arcs with positive flow, which are
                  // the reverse residual arcs.
                  if(remaining > 0) {
                     EdgeCursor inEdges = node.inEdges();

                     while(inEdges.ok()) {
                        ++this.statistics.inspectionCount;
                        Edge edge = inEdges.currentNode();
                        arcIndex = edge.getIndex();
                        if(this.flow[arcIndex] != 0) {
                           neighbor = edge.getSource();
                           neighborIndex = neighbor.getIndex();
                           int sourceHeight = this.height[neighborIndex];
                           if(sourceHeight < nodeHeight) {
                              ++this.statistics.pushCount;
                              if(this.excess[neighborIndex] == 0) {
                                 this.queue.pushNodeAt(neighbor, sourceHeight);
                              }

                              if(remaining <= this.flow[arcIndex]) {
                                 this.flow[arcIndex] -= remaining;
                                 this.excess[neighborIndex] += remaining;
                                 remaining = 0;
                                 break;
                              }

                              this.excess[neighborIndex] += this.flow[arcIndex];
                              remaining -= this.flow[arcIndex];
                              this.flow[arcIndex] = 0;
                           } else if(sourceHeight < minHeight) {
                              minHeight = sourceHeight;
                           }
                        }

                        inEdges.next();
                     }
                  }

                  this.excess[nodeIndex] = remaining;
                  if(remaining > 0) {
                     // Once the inspection count passes the threshold, all heights are recomputed
                     // globally; otherwise only this node is relabelled.
                     if(this.statistics.inspectionCount > this.workCounter) {
                        this.workCounter += this.workPeriod;
                        ++this.statistics.globalRelabelCount;
                        // Cleared because each breadth-first relabel re-queues every active node
                        // it reaches.
                        this.queue.clear();
                        if(this.phase == 1) {
                           for(int i = 0; i < this.nodeCount; ++i) {
                              this.height[i] = this.nodeCount;
                           }

                           this.relabelFromSink();
                           // An empty queue after relabelling from the sink means no active node
                           // can still reach it, so the second phase starts at once.
                           if(this.queue.isEmpty()) {
                              for(int i = 0; i < this.nodeCount; ++i) {
                                 if(this.height[i] == this.nodeCount) {
                                    this.unreachableNodes.add(this.nodes[i]);
                                    this.height[i] = this.maxHeight;
                                 }
                              }

                              this.phase = 2;
                              this.relabelFromSource();
                           }
                        } else {
                           // relabelFromSource only updates nodes at maxHeight, so the cut-off
                           // nodes are reset first to get fresh heights.
                           Segment unreachable = this.unreachableNodes.cursor();

                           while(unreachable.ok()) {
                              this.height[unreachable.getHead().getIndex()] = this.maxHeight;
                              unreachable.next();
                           }

                           this.relabelFromSource();
                        }
                     } else {
                        ++this.statistics.relabelCount;
                        if(this.phase == 1) {
                           // The node leaves its height level. If the level is now empty, nodes
                           // above it cannot reach the sink. If minHeight is at least nodeCount -
                           // 1, the new height would reach nodeCount anyway; with nodeCount 10 and
                           // minHeight 9 it would be 10.
                           --this.heightCount[nodeHeight];
                           if(this.heightCount[nodeHeight] == 0 || minHeight >= this.nodeCount - 1) {
                              // gap or no usable height left: lift the node and every node it reaches
                              // over residual arcs to nodeCount
                              this.height[nodeIndex] = this.nodeCount;
                              // With no residual neighbour below nodeCount there is nothing to
                              // spread to. Otherwise each node reached over residual arcs is
                              // lifted and removed from its height count.
                              if(minHeight < this.nodeCount) {
                                 this.bfsQueue.add(node);

                                 while(!this.bfsQueue.isEmpty()) {
                                    neighbor = this.bfsQueue.removeFirst();
                                    nodeIndex = neighbor.getIndex();
                                    ++this.statistics.gapCount;
                                    EdgeCursor gapOutEdges = neighbor.outEdges();

                                    while(gapOutEdges.ok()) {
                                       Edge edge = gapOutEdges.currentNode();
                                       arcIndex = edge.getIndex();
                                       Node target = edge.getTarget();
                                       neighborIndex = target.getIndex();
                                       if(this.flow[arcIndex] < this.capacity[arcIndex] && this.height[neighborIndex] < this.nodeCount) {
                                          this.bfsQueue.add(target);
                                          --this.heightCount[this.height[neighborIndex]];
                                          this.height[neighborIndex] = this.nodeCount;
                                       }

                                       gapOutEdges.next();
                                    }

                                    EdgeCursor gapInEdges = neighbor.inEdges();

                                    while(gapInEdges.ok()) {
                                       Edge edge = gapInEdges.currentNode();
                                       arcIndex = edge.getIndex();
                                       Node edgeSource = edge.getSource();
                                       neighborIndex = edgeSource.getIndex();
                                       if(this.flow[arcIndex] > 0 && this.height[neighborIndex] < this.nodeCount) {
                                          this.bfsQueue.add(edgeSource);
                                          --this.heightCount[this.height[neighborIndex]];
                                          this.height[neighborIndex] = this.nodeCount;
                                       }

                                       gapInEdges.next();
                                    }
                                 }
                              }
                           } else {
                              // Ordinary relabel to one above the lowest residual neighbour:
                              // minHeight 3 gives height 4, counted and re-queued at that height.
                              this.height[nodeIndex] = ++minHeight;
                              ++this.heightCount[minHeight];
                              this.queue.pushNode(node, minHeight);
                           }
                        } else {
                           // Phase-2 heights are nodeCount or more, beyond heightCount's range, so
                           // no level counting is done here.
                           this.height[nodeIndex] = ++minHeight;
                           this.queue.pushNode(node, minHeight);
                        }
                     }
                  }
               }
            }

            // An empty queue in phase 2 means all leftover excess is back at the source. The
            // validity check only prints, and flows are written regardless.
            if(this.phase == 2) {
               if(!this.isValidFlow()) {
                  System.err.println("checkMaxFlow failed !");
               }

               for(int i = 0; i < this.arcCount; ++i) {
                  if(this.hasInfiniteCapacity && this.flow[i] == this.maxCapacity) {
                     flowMap.setInt(this.arcs[i], Integer.MAX_VALUE);
                  } else {
                     flowMap.setInt(this.arcs[i], this.flow[i]);
                  }
               }

               this.statistics.snapshotTime();
               int sinkIndex = this.sink.getIndex();
               return this.hasInfiniteCapacity && this.excess[sinkIndex] >= this.maxCapacity?Integer.MAX_VALUE:this.excess[sinkIndex];
            } else {
               // first phase finished: nodes cut off from the sink return their excess in the second phase
               for(int i = 0; i < this.nodeCount; ++i) {
                  this.height[i] = this.nodeCount;
               }

               this.relabelFromSink();

               // Nodes still at nodeCount after the sink search have no residual path to the sink,
               // so they are recorded and parked at maxHeight.
               for(int i = 0; i < this.nodeCount; ++i) {
                  if(this.height[i] == this.nodeCount) {
                     this.unreachableNodes.add(this.nodes[i]);
                     this.height[i] = this.maxHeight;
                  }
               }

               this.phase = 2;
               this.relabelFromSource();
            }
         }
      } else {
         this.statistics.snapshotTime();
         return 0;
      }
   }

   /**
    * Rebuilds all per-call state, so it must run before the discharge loop. Capacities are copied
    * into an array, so later map changes do not affect this run.
    */
   private void initialize(Graph graph, Node source, Node sink, DataMap2 capacities) {
      this.network = graph;
      this.source = source;
      this.sink = sink;
      this.nodeCount = this.network.nodeCount();
      this.arcCount = this.network.edgeCount();
      // For 5 nodes this is 9, the top bucket of the default queue.
      this.maxHeight = 2 * this.nodeCount - 1;
      this.phase = 1;
      this.nodes = this.network.getNodeArray();
      this.arcs = new Edge[this.arcCount];
      this.height = new int[this.nodeCount];
      this.excess = new int[this.nodeCount];
      this.flow = new int[this.arcCount];
      this.capacity = new int[this.arcCount];
      if(this.defaultQueue) {
         this.queue = new BucketQueue(this.maxHeight);
      }

      this.bfsQueue = new EdgePath();
      this.unreachableNodes = new EdgePath();
      // With factor 5 and 20 arcs, a global relabel runs about every 100 arc inspections.
      this.workPeriod = this.workFactor * this.arcCount;
      this.workCounter = this.workPeriod;
      this.maxCapacity = 0;
      this.hasInfiniteCapacity = false;
      EdgeCursor edges = this.network.edges();

      while(edges.ok()) {
         Edge edge = edges.currentNode();
         int arcIndex = edge.getIndex();
         int cap = capacities.getInt(edge);
         if(cap < 0) {
            throw new GraphException("found negative capacity");
         }

         // Integer.MAX_VALUE marks an infinite arc and is kept out of the finite maximum.
         if(cap == Integer.MAX_VALUE) {
            this.hasInfiniteCapacity = true;
         } else if(cap > this.maxCapacity) {
            this.maxCapacity = cap;
         }

         this.arcs[arcIndex] = edge;
         this.capacity[arcIndex] = cap;
         edges.next();
      }

      // infinite capacities are replaced by a value larger than any finite cut
      if(this.hasInfiniteCapacity) {
         // The product exceeds any sum of finite capacities: largest finite 10 over 6 arcs gives
         // 61, above the 60 those arcs can carry.
         long scaledCapacity = (long)this.maxCapacity * this.arcCount + 1L;
         // Throws when the scaled value does not fit in an int.
         if(scaledCapacity > Integer.MAX_VALUE) {
            throw new RuntimeException("MaxFlow Error:  Integer-Overflow by infinity scaling!");
         }

         this.maxCapacity = (int)scaledCapacity;

         for(int i = 0; i < this.arcCount; ++i) {
            if(this.capacity[i] == Integer.MAX_VALUE) {
               this.capacity[i] = this.maxCapacity;
            }
         }
      }

      // maxFlow only gets here when the source has out-arcs, so the division is by a positive
      // degree. Exceeding the bound only prints a warning.
      if(Integer.MAX_VALUE / this.source.outDegree() < this.maxCapacity) {
         System.err.println("Warning: Integer-Overflow possible!");
      }

      // Each source out-arc is saturated; targets gain the capacity as excess and the source's
      // excess goes negative by the same amount.
      edges = this.source.outEdges();

      while(edges.ok()) {
         Edge edge = edges.currentNode();
         int arcIndex = edge.getIndex();
         int cap = this.capacity[arcIndex];
         if(cap != 0) {
            this.flow[arcIndex] = cap;
            Node target = edge.getTarget();
            int targetIndex = target.getIndex();
            this.excess[targetIndex] += cap;
            this.excess[this.source.getIndex()] -= cap;
         }

         edges.next();
      }

      // Every node starts at nodeCount, the "not reached" mark that relabelFromSink looks for.
      for(int i = 0; i < this.nodeCount; ++i) {
         this.height[i] = this.nodeCount;
      }

      this.relabelFromSink();
   }

   /**
    * Breadth-first search backwards from the sink over residual arcs, setting each reached node's
    * height to its distance to the sink. An out-arc with flow can be undone from its target, and
    * an unsaturated in-arc can still carry flow from its source. heightCount is rebuilt from
    * scratch, and reached nodes with excess are queued.
    */
   private void relabelFromSink() {
      this.bfsQueue.add(this.sink);
      this.height[this.sink.getIndex()] = 0;
      this.heightCount = new int[this.nodeCount];
      this.heightCount[0] = 1;

      while(!this.bfsQueue.isEmpty()) {
         Node node = this.bfsQueue.removeFirst();
         int nodeIndex = node.getIndex();
         int nextHeight = this.height[nodeIndex] + 1;
         EdgeCursor outEdges = node.outEdges();

         while(outEdges.ok()) {
            Edge edge = outEdges.currentNode();
            int arcIndex = edge.getIndex();
            if(this.flow[arcIndex] != 0) {
               Node target = edge.getTarget();
               int targetIndex = target.getIndex();
               if(this.height[targetIndex] >= this.nodeCount) {
                  this.height[targetIndex] = nextHeight;
                  this.bfsQueue.add(target);
                  ++this.heightCount[nextHeight];
                  if(this.excess[targetIndex] > 0) {
                     this.queue.pushNode(target, nextHeight);
                  }
               }
            }

            outEdges.next();
         }

         EdgeCursor inEdges = node.inEdges();

         while(inEdges.ok()) {
            Edge edge = inEdges.currentNode();
            int arcIndex = edge.getIndex();
            if(this.capacity[arcIndex] != this.flow[arcIndex]) {
               Node edgeSource = edge.getSource();
               int sourceIndex = edgeSource.getIndex();
               // Only nodes still at nodeCount or above are relabelled, so each node gets the
               // distance of its first discovery.
               if(this.height[sourceIndex] >= this.nodeCount) {
                  this.height[sourceIndex] = nextHeight;
                  this.bfsQueue.add(edgeSource);
                  ++this.heightCount[nextHeight];
                  if(this.excess[sourceIndex] > 0) {
                     this.queue.pushNode(edgeSource, nextHeight);
                  }
               }
            }

            inEdges.next();
         }
      }

   }

   /**
    * Breadth-first search from the source over out-arcs carrying flow, along which a target can
    * return excess. Only nodes at maxHeight are relabelled, each to nodeCount plus its distance,
    * and reached nodes with excess are queued.
    */
   private void relabelFromSource() {
      this.bfsQueue.add(this.source);
      this.height[this.source.getIndex()] = this.nodeCount;

      while(!this.bfsQueue.isEmpty()) {
         Node node = this.bfsQueue.removeFirst();
         int nodeIndex = node.getIndex();
         int nextHeight = this.height[nodeIndex] + 1;
         EdgeCursor outEdges = node.outEdges();

         while(outEdges.ok()) {
            Edge edge = outEdges.currentNode();
            int arcIndex = edge.getIndex();
            if(this.flow[arcIndex] != 0) {
               Node target = edge.getTarget();
               int targetIndex = target.getIndex();
               if(this.height[targetIndex] == this.maxHeight) {
                  this.height[targetIndex] = nextHeight;
                  if(this.excess[targetIndex] > 0) {
                     this.queue.pushNode(target, nextHeight);
                  }

                  this.bfsQueue.add(target);
               }
            }

            outEdges.next();
         }
      }

   }

   /**
    * Checks capacity bounds per arc, zero balance at every node other than source and sink, and
    * that no residual path leads from source to sink. It prints the first failure and returns
    * false.
    */
   private boolean isValidFlow() {
      int[] balance = new int[this.nodeCount];

      for(int i = 0; i < this.arcCount; ++i) {
         if(this.flow[i] < 0 || this.flow[i] > this.capacity[i]) {
            System.err.println("checkMaxFlow: found wrong flow value!");
            return false;
         }

         int sourceIndex = this.arcs[i].getSource().getIndex();
         int targetIndex = this.arcs[i].getTarget().getIndex();
         balance[sourceIndex] -= this.flow[i];
         balance[targetIndex] += this.flow[i];
      }

      for(int i = 0; i < this.nodeCount; ++i) {
         if(this.nodes[i] != this.source && this.nodes[i] != this.sink && balance[i] != 0) {
            System.err.println("checkMaxFlow: found wrong excess!");
            return false;
         }
      }

      // the sink must not be reachable from the source in the residual graph
      boolean[] reached = new boolean[this.nodeCount];
      EdgePath pending = new EdgePath();
      pending.add(this.source);
      reached[this.source.getIndex()] = true;

      // Residual search: unsaturated out-arcs reach their targets, and in-arcs with flow reach
      // their sources.
      while(!pending.isEmpty()) {
         Node node = pending.removeFirst();
         node.getIndex();
         EdgeCursor outEdges = node.outEdges();

         while(outEdges.ok()) {
            Edge edge = outEdges.currentNode();
            int arcIndex = edge.getIndex();
            Node target = edge.getTarget();
            int targetIndex = target.getIndex();
            if(this.flow[arcIndex] < this.capacity[arcIndex] && !reached[targetIndex]) {
               reached[targetIndex] = true;
               pending.add(target);
            }

            outEdges.next();
         }

         EdgeCursor inEdges = node.inEdges();

         while(inEdges.ok()) {
            Edge edge = inEdges.currentNode();
            int arcIndex = edge.getIndex();
            Node edgeSource = edge.getSource();
            int sourceIndex = edgeSource.getIndex();
            if(this.flow[arcIndex] > 0 && !reached[sourceIndex]) {
               reached[sourceIndex] = true;
               pending.add(edgeSource);
            }

            inEdges.next();
         }
      }

      if(reached[this.sink.getIndex()]) {
         System.err.println("checkMaxFlow: t reachable from s!");
         return false;
      } else {
         return true;
      }
   }

   /**
    * Counters filled in by maxFlow; reset runs at the start of each call and snapshotTime at each
    * return, so the time covers one call.
    */
   public class Statistics {
      private String elapsedTime;
      private Stopwatch timer = new Stopwatch();
      int relabelCount;
      int pushCount;
      int inspectionCount;
      int globalRelabelCount;
      int gapCount;

      public void reset() {
         this.relabelCount = this.pushCount = this.inspectionCount = this.globalRelabelCount = this.gapCount = 0;
         this.elapsedTime = "0";
         this.timer.start();
         this.timer.reset();
      }

      public void snapshotTime() {
         this.elapsedTime = this.timer.toString();
      }

      public String toString() {
         return "\nMaxFlow-Statistics:\n   Time: " + this.elapsedTime + "\n   Pushes: " + this.pushCount + "\n   Inspections: " + this.inspectionCount + "\n   Relabels: " + this.relabelCount + "\n   GlobalRelabels: " + this.globalRelabelCount + "\n   Gaps: " + this.gapCount;
      }
   }
}
