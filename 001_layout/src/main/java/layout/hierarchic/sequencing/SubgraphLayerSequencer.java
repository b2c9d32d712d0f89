package layout.hierarchic.sequencing;

import app.core.DataMap2;
import app.core.DoublyLinkedList;
import app.core.Edge;
import app.core.Graph;
import app.core.ListCell;
import app.core.Node;
import app.core.Segment;
import app.dominators.AlgorithmInterruptedException;
import app.dominators.DepthFirstSearch;
import app.labellayout.LayoutGraph;
import app.util.SeededRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Orders the nodes within each layer of a layered graph to reduce edge crossings.
 * 
 * <p>
 * The sequencer performs a series of top/down and bottom/up sweeps over the layers.
 * During each sweep a layer is ordered by the mean (barycenter) or median position
 * of each node's neighbors on the adjacent layer. Adjacent nodes may additionally be
 * transposed, and randomized restarts are tried within the configured time limit.
 * The order with the fewest crossings is kept.
 * </p>
 * 
 * <h3>Input Properties</h3>
 * <table border="1">
 * <tr><th>Property</th><th>Type, Default Value</th><th>Description</th></tr>
 * <tr><td>SubgraphLayerSequencer.weightHeuristic</td><td>byte, 0</td>
 * <td>specifies which weight heuristic is applied in each pass 
 * 		(<code>SORT_BARYCENTER == 0, SORT_MEDIAN == 1</code>).</td></tr>
 * <tr><td>SubgraphLayerSequencer.maximalDuration</td><td>long [ms], 10000</td>
 * <td>the maximal time in milliseconds this algorithm has the right to absorb.</td></tr>
 * <tr><td>SubgraphLayerSequencer.transpositionEnabled</td><td>boolean, true</td>
 * <td>Specifies whether transposition is applied alternately to barycenter rounds.</td></tr>
 * <tr><td>SubgraphLayerSequencer.randomizationRounds</td><td>int, 250</td>
 * <td>specifies the number of random layouts calculated by this algorithm.</td></tr>
 * </table>
 */
class SubgraphLayerSequencer implements Arranger {
	
	/**
	 * The number of randomized layouts calculated by this algorithm.
	 * The best result is selected.
	 */
	private int randomizationRounds = 250;
	
	/**
	 * Specifies whether transposition is applied alternately to barycenter rounds.
	 */
	private boolean transpositionEnabled = true;
	
	/**
	 * A comparator that sorts nodes according to the values contained within the
	 * {@link #positions} array.
	 */
	private Comparator positionComparator;
	
	/**
	 * The maximal time in milliseconds this algorithm has the right to absorb.
	 * Default is 10000 ms (10 seconds).
	 */
	private long maximalDuration = 10000;
	
	/**
	 * Denotes the weight heuristic applied in each pass:
	 * <ul><li><code>0 == BARYCENTER</code> is the mean barycenter heuristic.</li>
	 * <li><code>1 == MEDIAN</code> is the median barycenter heuristic.</li></ul>
	 * The default is <code>BARYCENTER</code>.
	 * @see #SORT_BARYCENTER
	 */
	private byte weightHeuristic = 0;
	
	/**
	 * The single weight used for each node. Indexed by node index.
	 */
	private float[] positions;
	
	/**
	 * Buffer for computing median position of node neighbors.
	 */
	private float[] medianBuffer;
	
	/**
	 * Buffer for storing sorted nodes.
	 */
	private Node[] nodeBuffer;
	
	/**
	 * Subgraph range width of each node.
	 */
	private int[] rangeWidths;
	
	/**
	 * Subgraph range offset of each node.
	 */
	private int[] rangeOffsets;
	
	/**
	 * A cell for each edge indexed by edge index.
	 * Used for collecting edges while counting crossings.
	 */
	private ListCell[] nodeCells;
	
	/**
	 * Edges between two adjacent layers that are pending while counting crossings.
	 */
	private DoublyLinkedList leftBuffer, rightBuffer;
	
	/**
	 * Dangling edges that are pending while counting crossings.
	 */
	private DoublyLinkedList leftTail, rightTail;
	
	/**
	 * The port rank of each edge. Indexed by edge index.
	 */
	private byte leftPortRank[], rightPortRank[];
	
	/**
	 * The port order of each edge. Indexed by edge index.
	 */
	private int leftPortOrder[], rightPortOrder[];

	static final byte PORT_LEFT = -1;
	
	static final byte PORT_NONE = 0;
	
	static final byte PORT_RIGHT = 1;
	
	static final byte PORT_UNSET = -2;
	
	/**
	 * Edge comparator created by the node ordering for the top side.
	 */
	private Comparator topComparator;
	
	/**
	 * Edge comparator created by the node ordering for the bottom side.
	 */
	private Comparator bottomComparator;
	
	/**
	 * Out-edge comparator created by the node ordering.
	 */
	private Comparator upperComparator;
	
	/**
	 * In-edge comparator created by the node ordering.
	 */
	private Comparator lowerComparator;
	
	/**
	 * The in-edge comparator used when counting crossings.
	 */
	private Comparator currentTopComparator;
	
	/**
	 * The out-edge comparator used when counting crossings.
	 */
	private Comparator currentBottomComparator;
	
	/** 
	 * The graph that is currently processed.
	 */
	private LayoutGraph graph;
	
	/**
	 * All layers this algorithm operates on.
	 */
	private DoublyLinkedList[] layers;
	
	/**
	 * The layer each node resides on; negative for the dummy nodes of dangling edges.
	 * Indexed by node index.
	 */
	private int[] layerOf;
	
	/**
	 * The index of each node with reference to its corresponding layer.
	 * Indexed by node index.
	 */
	private int[] indexInLayer;
	
	/**
	 * For each layer a list of respectively all sequenced nodes - or
	 * <code>null</code> in case that all nodes of that layer are not
	 * sequenced.
	 */
	private Node[][] sequencedNodes;
	
	/**
	 * For each layer a list of respectively all unsequenced nodes - or
	 * <code>null</code> in case that all nodes of that layer are sequenced.
	 */
	private Node[][] unsequencedNodes;
	
	/**
	 * The top-most layer containing sequenced nodes.
	 */
	private int firstLayer = 0;
	
	/**
	 * The bottom-most layer containing sequenced nodes.
	 */
	private int lastLayer = 0;
	
	/**
	 * The total number of sequenced nodes.
	 */
	private int sequencedCount = 0;
	
	/**
	 * The fixed node order.
	 * Indexed by node index.
	 */
	int[] fixedOrder;
	
	/**
	 * The highest order assigned to any node.
	 */
	int maxFixedOrder;
	
	/**
	 * The fixed node comparator.
	 */
	Comparator fixedComparator;
	
	/**
	 * The subgraph sequencer.
	 */
	private SequenceStrategy subgraphs;
	
	/**
	 * The subgraph comparator.
	 */
	private Comparator subgraphComparator;
	
	private OrthogonalRouter observer;
	
	// --------------------------------------------------------------
    //  Constants
    // --------------------------------------------------------------
	
	/**
	 * Applies a barycenter heuristic in each pass.
	 */
	public static final byte SORT_BARYCENTER = 0;
	
	/**
	 * Applies the median heuristic in each pass.
	 */
	public static final byte SORT_MEDIAN = 1;
	
	/**
	 * The number of edges per port rank of the node processed in
	 * {@link #countLeftCrossings(Node, DoublyLinkedList, DoublyLinkedList, DoublyLinkedList)} and 
	 * {@link #countRightCrossings(Node, DoublyLinkedList, DoublyLinkedList, DoublyLinkedList)}.
	 */
	final int[] portTypeCounts = new int[4];
	
	/**
	 * Addresses the right slot within {@link #portTypeCounts}.
	 */
	private static final byte SLOT_RIGHT = 3;
	
	/**
	 * Addresses the left slot within {@link #portTypeCounts}.
	 */
	private static final byte SLOT_LEFT = 1;
	
	/**
	 * Addresses the center slot within {@link #portTypeCounts}.
	 */
	private static final byte SLOT_CENTER = 2;
	
	/**
	 * The number of slots within {@link #portTypeCounts}.
	 */
	private static final byte SLOT_COUNT = SLOT_CENTER + 2;
	// --------------------------------------------------------------
    //  Configure algorithm
    // --------------------------------------------------------------
	
	 /**
     * Configures this algorithm with the given properties.
     * @param settings the configuration map consisting of the keys listed
     * in the description of this class.
     */
    void configure(Map settings) {
        Object weight = settings.get("SubgraphLayerSequencer.weightHeuristic");
        if (weight instanceof Number) {
            // byteValue keeps the low 8 bits, so 257 becomes 1 (median) while 2 is rejected.
            // Values of the wrong type are ignored and the setting stays unchanged.
            setWeightHeuristic(((Number) weight).byteValue());
        }
        Object duration = settings.get("SubgraphLayerSequencer.maximalDuration");
        if (duration instanceof Number) {
            setMaximalDuration(((Number) duration).longValue());
        }
        
        Object enableTransposition = settings.get("SubgraphLayerSequencer.transpositionEnabled");
            if (enableTransposition instanceof Boolean) {
                setTranspositionEnabled(((Boolean) enableTransposition).booleanValue());
            }
        
        Object rands = settings.get("SubgraphLayerSequencer.randomizationRounds");
        if (rands instanceof Number) {
            setRandomizationRounds(((Number) rands).intValue());
        }
    }
    
    /**
     * Enables or disables transposition.
     * 
     * @param enabled <code>true</code> enables transposition, <code>false</code>
     * disables it.
     */
    public void setTranspositionEnabled(boolean enabled) {
        transpositionEnabled = enabled;
    }
    
    /**
     * Checks whether transposition is enabled.
     * 
     * @return <code>true</code> if transposition is enabled, <code>false</code>
     * otherwise.
     */
    public boolean isTranspositionEnabled() {
        return transpositionEnabled;
    }
	
	/**
	 * Specifies the weight heuristic that is used for positioning a node on a layer.
	 * 
	 * @param type the heuristic type.
	 * @see #SORT_BARYCENTER
	 * @see #SORT_MEDIAN
	 */
	public void setWeightHeuristic(byte type) {
		// BARYCENTER==0, MEDIAN==1
	    if ((type == SORT_BARYCENTER) || (type == SORT_MEDIAN)) {
	        this.weightHeuristic = type;
	    } else {
	        throw new IllegalArgumentException();
	    }
	}
	
	/**
	 * @return the weight heuristic used to determine the position of a node on
	 * 		a layer.
	 * @see #SORT_BARYCENTER
	 * @see #SORT_MEDIAN
	 */
	public byte getWeightHeuristic() {
		return this.weightHeuristic;
	}
	
	/**
	 * The maximal time in milliseconds this barycenter algorithm has the right 
	 * to absorb.
	 * 
	 * @return the maximal absorbable duration in milliseconds.
	 */
	public long getMaximalDuration() {
		return this.maximalDuration;
	}
	
	/**
	 * Returns the number of calculated layouts on randomized nodes sequences.
	 * The best result is then chosen.
	 * 
	 * @return the number of calculated layouts.
	 */
	public int getRandomizationRounds() {
		return this.randomizationRounds;
	}
	
	/**
	 * Specifies the number of calculated layouts on randomized nodes sequences.
	 * The best result is then chosen.
	 * 
	 * @param rounds the number of calculated layouts.
	 */
	public void setRandomizationRounds(int rounds) {
		// There is no range check; 0 or a negative count skips the random rounds.
		this.randomizationRounds = rounds;
	}
	
	/**
	 * Sets the maximal time in milliseconds this barycenter algorithm has the right 
	 * to absorb. The default value is 10000 ms (10 seconds).
	 * 
	 * @param duration the maximal absorbable duration in milliseconds.
	 */
	public void setMaximalDuration(long duration) {
		this.maximalDuration = duration;
	}
	
	// --------------------------------------------------------------
	//  Implementation - Port rank
	// --------------------------------------------------------------
	
	/**
	 * Creates the port rank and order arrays and the node ordering based on them.
	 */
	private NodeOrdering createSequencer(LayoutGraph graph, EntrySet layering, LayoutDataProvider info, int[] indexInLayer, int[] layerOf) {
		leftPortRank = new byte[graph.edgeIndexBound()];
		// Ranks start as PORT_UNSET, so edges without a rank land in slot 0 of portTypeCounts and
		// count as unranked in comparisons.
		Arrays.fill(leftPortRank, PORT_UNSET);
		leftPortOrder = new int[graph.edgeIndexBound()];
		rightPortRank = new byte[graph.edgeIndexBound()];
		Arrays.fill(rightPortRank, PORT_UNSET);
		rightPortOrder = new int[graph.edgeIndexBound()];
		return NodeOrdering.create(graph, layering, info, layerOf, indexInLayer, leftPortRank, leftPortOrder, rightPortRank, rightPortOrder, (byte) 1, (byte) 0);
	}
	/**
	 * Executed during randomization rounds to shuffle node positions and sort the edges accordingly.
	 */
	private void randomizeNodePositions(Graph graph, SeededRandom gen) {
		for (Segment nodes = graph.nodeCursor(); nodes.hasNext(); nodes.next()) {
			Node node = (Node) nodes.getHead();
			positions[node.index()] = gen.nextInt();
		}
		// Edge lists are sorted by the random values at their sources and targets.
		graph.sortEdges(new Comparator() {
			public int compare(Object edge1, Object edge2) {
				return Float.compare(positions[((Edge) edge1).getSource().index()], positions[((Edge) edge2).getSource().index()]);
			}}, new Comparator() {
			public int compare(Object edge1, Object edge2) {
				return Float.compare(positions[((Edge) edge1).getTarget().index()], positions[((Edge) edge2).getTarget().index()]);
			}});
	}
	
	// ------------------------------------------------------------------------
    // Count crossings
    // ------------------------------------------------------------------------
    private int countCrossings() {
    	// Edge lists are sorted with the current comparators first, because the counting walks
    	// each node's edges in list order.
    	setGraphComparators(graph, currentTopComparator, currentBottomComparator);
        int bound = 0;
        for (int index = layers.length - 1; index > 0; index--) {
            DoublyLinkedList upperLayer = layers[index - 1];
            DoublyLinkedList lowerLayer = layers[index];
            // With sequenced nodes present, only pairs touching a layer that holds some are
            // counted. Such bounds are only comparable with bounds computed the same way.
            if (sequencedCount == 0 || sequencedNodes[index] != null || sequencedNodes[index - 1] != null) {
            	bound += countLayerPairCrossings(upperLayer, lowerLayer);
            }
        }
        return bound;
    }
    
    private int countLayerPairCrossings(DoublyLinkedList upperLayer, DoublyLinkedList lowerLayer) {
      ListCell topCell = upperLayer.firstNode();
      ListCell bottomCell = lowerLayer.firstNode();
      
      leftBuffer.clear();
      rightBuffer.clear();
      leftTail.clear();
      rightTail.clear();
      
      int k = 0;
      
      // The two layers are walked in lockstep, one upper node and then one lower node. Each edge
      // is opened at whichever end is reached first and closed at the other, and crossings are
      // counted when it closes. The loops below drain the longer layer.
      while ((topCell != null) && (bottomCell != null)) {
        Node u = (Node) topCell.getValue();
        Node v = (Node) bottomCell.getValue();
        
        // iterate over out-edges of u and in-edges of v in parallel
        k += countLeftCrossings(u, leftBuffer, leftTail, rightBuffer);
        k += countRightCrossings(v, rightBuffer, rightTail, leftBuffer);
        
        topCell = topCell.next();
        bottomCell = bottomCell.next();
      }

      // if one layer contains fewer nodes then continue with the remaining nodes
      while (topCell != null) {
        Node u = (Node) topCell.getValue();

        k += countLeftCrossings(u, leftBuffer, leftTail, rightBuffer);
        
        topCell = topCell.next();
      }
      while (bottomCell != null) {
        Node v = (Node) bottomCell.getValue();

        k += countRightCrossings(v, rightBuffer, rightTail, leftBuffer);
        
        bottomCell = bottomCell.next();
      }
      
      return k;
    }
    
    // counts the crossings of the out-edges of u with the edges collected so far
    // new out-edges are appended to rightBuffer and new dangling edges to leftTail;
    // edges already met are removed from leftBuffer or leftTail
    private int countLeftCrossings(Node u, DoublyLinkedList leftBuffer, DoublyLinkedList leftTail, DoublyLinkedList rightBuffer) {
      int k = 0;
      // The local named layer holds u's index within its layer. It is compared against the upper
      // ends of pending edges.
      int layer = indexInLayer[u.index()];

      // Per-rank counts of u's edges opened in this call. They are reset for each node because
      // they only correct for edges sharing u.
      portTypeCounts[0] = portTypeCounts[1] = portTypeCounts[2] = portTypeCounts[3] = 0;
      
      for (Edge e = u.firstOutEdge(); e != null; e = e.getNextOut()) {
        int id = e.getIndex();
        ListCell edgeCell = nodeCells[id];
        
        // A null cell value means the edge has not been reached from either end. While the edge is
        // pending, the cell holds the edge itself, or for a dangling edge its partner edge.
        if (edgeCell.getValue() == null) {
          Node v = e.getTarget();
          
          // A negative layerOf marks the dummy node of a dangling edge. The partner edge at the
          // dummy is queued in leftTail instead of the edge itself.
          if (layerOf[v.index()] < 0) {
            Edge f = e.getNextOut() == null ? e.getNextIn() : e.getNextOut();
            ListCell danglingCell = nodeCells[f.getIndex()];
            
            leftTail.linkLast(danglingCell);
            danglingCell.setValue(f);
          } else {
            // add in-edge of lower layer vertex
            k += leftTail.size();
            
            rightBuffer.linkLast(edgeCell);
            edgeCell.setValue(e);
          }
          
          // Maps a rank to its slot by adding 2: PORT_UNSET -2 goes to 0, PORT_LEFT -1 to
          // SLOT_LEFT 1, PORT_NONE 0 to SLOT_CENTER 2, PORT_RIGHT 1 to SLOT_RIGHT 3. A rank
          // outside -2..1 would index outside the array.
          portTypeCounts[leftPortRank[id] + 2]++;
        } else {
          Node v = e.getTarget();
          
          if (layerOf[v.index()] < 0) {
            leftTail.unlink(edgeCell);
            edgeCell.setValue(null);
            
            for (ListCell i = edgeCell.next(); i != null; i = i.next()) {
              k++;
            }
          } else {
            // When a normal edge closes, an explicit port order makes it count every pending edge
            // before it. Otherwise it counts only edges whose upper end lies right of u, or whose
            // rank is above a set rank of this edge.
            leftBuffer.unlink(edgeCell);
            edgeCell.setValue(null);

            // add crossings between edges going into lower layer vertices
            if (leftPortOrder[id] > 0) {
              for (ListCell i = edgeCell.prev(); i != null; i = i.prev()) {
                k++;
              }
              
              k += rightBuffer.size();
              k += leftTail.size();
            } else {
              byte nodePortType = leftPortRank[id];

              for (ListCell i = edgeCell.prev(); i != null; i = i.prev()) {
                Edge e1 = (Edge) i.getValue();
                
                if ((indexInLayer[e1.getSource().index()] > layer) ||
                    ((nodePortType != PORT_UNSET) && (leftPortRank[e1.getIndex()] > nodePortType))) {
                  k++;
                }
              }
              
              k += rightBuffer.size();
              k += leftTail.size();
              
              // Edges of u with the same rank, opened earlier in this call, are in rightBuffer and
              // were counted above although they share u. Their number is taken back out.
              // PORT_UNSET has no case, so nothing is subtracted for it.
              switch (nodePortType) {
              case PORT_LEFT:  k -= portTypeCounts[SLOT_LEFT];   break;
              case PORT_NONE:  k -= portTypeCounts[SLOT_CENTER]; break;
              case PORT_RIGHT: k -= portTypeCounts[SLOT_RIGHT];  break;
              }
            }
          }
        }
      }
      
      return k;
    }
    
    // counts the crossings of the in-edges of u with the edges collected so far
    // new in-edges are appended to leftBuffer and new dangling edges to rightTail;
    // edges already met are removed from rightBuffer or rightTail
    private int countRightCrossings(Node u, DoublyLinkedList rightBuffer, DoublyLinkedList rightTail, DoublyLinkedList leftBuffer) {
      int k = 0;
      int layer = indexInLayer[u.index()];

      portTypeCounts[0] = portTypeCounts[1] = portTypeCounts[2] = portTypeCounts[3] = 0;

      for (Edge e = u.firstInEdge(); e != null; e = e.getNextIn()) {
        int id = e.getIndex();
        ListCell edgeCell = nodeCells[id];
  
        if (edgeCell.getValue() == null) {
          Node v = e.getSource();
          
          if (layerOf[v.index()] < 0) {
            Edge f = e.getPrevOut() == null ? e.getPrevIn() : e.getPrevOut();
            ListCell danglingCell = nodeCells[f.getIndex()];
            
            rightTail.linkLast(danglingCell);
            danglingCell.setValue(f);
          } else {
            k += rightTail.size();
            
            leftBuffer.linkLast(edgeCell);
            edgeCell.setValue(e);
          }
          
          portTypeCounts[rightPortRank[id] + 2]++;
        } else {
          Node v = e.getSource();
          
          if (layerOf[v.index()] < 0) {
            rightTail.unlink(edgeCell);
            edgeCell.setValue(null);
            
            for (ListCell i = edgeCell.next(); i != null; i = i.next()) {
              k++;
            }
          } else {
            rightBuffer.unlink(edgeCell);
            edgeCell.setValue(null);
            
            if (rightPortOrder[id] > 0) {
              for (ListCell i = edgeCell.prev(); i != null; i = i.prev()) {
                k++;
              }
              
              k += leftBuffer.size();
              k += rightTail.size();
            } else {
              byte nodePortType = rightPortRank[id];
              
              for (ListCell i = edgeCell.prev(); i != null; i = i.prev()) {
                Edge e1 = (Edge) i.getValue();
                
                if ((indexInLayer[e1.getTarget().index()] > layer) ||
                    ((nodePortType != PORT_UNSET) && (rightPortRank[e1.getIndex()] > nodePortType))) {
                  k++;
                }
              }
              
              k += leftBuffer.size();
              k += rightTail.size();
              
              switch (nodePortType) {
              case PORT_LEFT:  k -= portTypeCounts[SLOT_LEFT];   break;
              case PORT_NONE:  k -= portTypeCounts[SLOT_CENTER]; break;
              case PORT_RIGHT: k -= portTypeCounts[SLOT_RIGHT];  break;
              }
            }
          }
        }
      }
      
      return k;
    }
    
    private byte sweepAll(int[] indexInLayer) {
    	return sweepRange(0, layers.length - 1, indexInLayer);
    }
    private byte sweepRange(int first, int last, int[] indexInLayer) {
    	byte rvalue = 0;    	
    	if (first <= last) {
    		boolean changed = true;
    		// ct runs from 19 down to 1, so there are at most 19 passes. Passes repeat while the
    		// most recently swept layer reported a swap (flag 4). With sequenced nodes, only layers
    		// holding some are swept, and the flags are ORed over all of them.
    		for (int ct = 20; changed && --ct > 0; ) {
	    		changed = false;
	    		for (int i = first; i <= last; i++) {
	    			if (sequencedCount == 0 || sequencedNodes[i] != null) {
	    				DoublyLinkedList layer = layers[i];
	    				setLayerComparators(layer, lowerComparator, upperComparator);
	    				byte result = sweepLayer(i, layer, true, true, indexInLayer);
	    				changed = (result & 4) != 0;
	    				rvalue |= result;
	    			}
	    		}
    		}
    	} else {
    		boolean changed = true;
    		for (int ct = 20; changed && --ct > 0; ) {
	    		changed = false;
	    		for (int i = first; i >= last; i--) {
	    			if (sequencedCount == 0 || sequencedNodes[i] != null) {
	    				DoublyLinkedList layer = layers[i];
	    				setLayerComparators(layer, lowerComparator, upperComparator);
	    				byte result = sweepLayer(i, layer, true, true, indexInLayer);
	    				changed = (result & 4) != 0;
	    				rvalue |= result;
	    			}
	    		}
    		}
    	}
    	return rvalue;
    }
    
    /**
	 * Transposes adjacent nodes using a greedy heuristic.
	 * <p> 
	 * Tries to reduce the number of edge crossings by exchanging
	 * consecutive nodes (i.e. iterates in a bubble sort fashion over all 
	 * nodes of a layer and swaps nodes if the number of crossings is reduced).
	 * </p>
	 * @param leftToRight if <code>true</code> the in-edges of the nodes are considered.
	 * @param rightToLeft if <code>true</code> the out-edges of the nodes are considered.
	 */
	private byte sweepLayer(int componentNumber, DoublyLinkedList layer, boolean leftToRight, boolean rightToLeft, int[] indexInLayer) {
		// With sequenced nodes present, layers without any are never transposed.
		if ((sequencedCount > 0) && (sequencedNodes[componentNumber] == null)) {
			return 0;
		}
		return (byte) (transposeForward(layer, leftToRight, rightToLeft, indexInLayer) | transposeBackward(layer, leftToRight, rightToLeft, indexInLayer));
	}
	
	/**
	 * Sweeps forward.
	 * Returns flags: 4 if nodes were swapped, 2 if swapped nodes have in-edges,
	 * 1 if swapped nodes have out-edges.
	 */
	private byte transposeForward(DoublyLinkedList layer, boolean leftToRight, boolean rightToLeft, int[] indexInLayer) {
		boolean changed = false;
		boolean sourceChanged = false;
		boolean targetChanged = false;
		ListCell nextCell = layer.firstNode();
		for (int k = 0; k < (layer.size() - 1); k++) {
			ListCell firstCell = nextCell;
			nextCell = firstCell.next();
			Node first = (Node) firstCell.getValue();
			Node second = (Node) nextCell.getValue();
			
			// With sequenced nodes present, only pairs containing at least one sequenced node are
			// considered.
			if (sequencedCount > 0 && (!isFixed(first) && !isFixed(second))) {
				continue;
			}
			int cost1, cost2;
			// Two nodes with different fixed orders are never swapped, while a node with order -1
			// may swap with any node. Subgraph adjacency blocks a swap the same way.
			if (fixedOrder != null) {
				int orderA = fixedOrder[first.index()];
				int orderB = fixedOrder[second.index()];
				if ((orderA >= 0 && orderB >= 0) && (orderA != orderB)) {
					continue;
				}
			} else if (subgraphs != null) {
				if (subgraphs.areAdjacent(graph, first, second)) {
					continue;
				}
			}
			
			// cost1 is the crossing count of the current order and cost2 that of the swapped
			// order. cost2 is only computed when it can matter. With one direction and a cost1 of
			// 0 it stays 0, and the pair falls through to the dangling-edge tie break.
			cost1 = cost2 = 0;
			if (leftToRight) {
				cost1 = countEdgeOrderRight(first, second, indexInLayer);
				if (rightToLeft || (cost1 > 0)) {
					cost2 = countEdgeOrderRight(second, first, indexInLayer);
				}
			}
			if (rightToLeft) {
				cost1 += countEdgeOrderLeft(first, second, indexInLayer);
				if (leftToRight || (cost1 > 0)) {
					cost2 += countEdgeOrderLeft(second, first, indexInLayer);
				}
			}
			
			if (cost1 < cost2) {
				continue;
			} else if (cost1 > cost2) {
				// swap
				changed = true;
				int tempIndex = indexInLayer[first.index()];
				indexInLayer[first.index()] = indexInLayer[second.index()];
				indexInLayer[second.index()] = tempIndex;
				firstCell.setValue(second);
				nextCell.setValue(first);
				sourceChanged |= (first.outDegree() > 0) || (second.outDegree() > 0);
				targetChanged |= (first.inDegree() > 0) || (second.inDegree() > 0);
				// Both nodes' edge lists are re-sorted so that later counts see them in comparator
				// order. first has moved right and is passed forward = true.
				reorderNodeEdges(first, leftToRight ? lowerComparator : null, rightToLeft ? upperComparator : null, true);
				reorderNodeEdges(second, leftToRight ? lowerComparator : null, rightToLeft ? upperComparator : null, false);
				continue;
			}
			
			// Equal direct costs are decided by countSwapCost, which sums the directions toward
			// the other ends of dangling edges.
			cost1 = countSwapCost(first, second, true, true, indexInLayer);
			cost2 = countSwapCost(second, first, true, true, indexInLayer);
		
			if (cost1 < cost2) {
				continue;
			} else if (cost1 > cost2) {
				// swap
				changed = true;
				int tempIndex = indexInLayer[first.index()];
				indexInLayer[first.index()] = indexInLayer[second.index()];
				indexInLayer[second.index()] = tempIndex;
				firstCell.setValue(second);
				nextCell.setValue(first);
				sourceChanged |= (first.outDegree() > 0) || (second.outDegree() > 0);
				targetChanged |= (first.inDegree() > 0) || (second.inDegree() > 0);
				reorderNodeEdges(first, leftToRight ? lowerComparator : null, rightToLeft ? upperComparator : null, true);
				reorderNodeEdges(second, leftToRight ? lowerComparator : null, rightToLeft ? upperComparator : null, false);
			}
		}
		return (byte) ((changed ? 4 : 0) | (targetChanged ? 2 : 0) | (sourceChanged ? 1 : 0));
	}
	
	/**
	 * Sweeps backward.
	 * Returns flags: 4 if nodes were swapped, 2 if swapped nodes have in-edges,
	 * 1 if swapped nodes have out-edges.
	 */
	private byte transposeBackward(DoublyLinkedList layer, boolean leftToRight, boolean rightToLeft, int[] indexInLayer) {
		boolean changed = false;
		boolean sourceChanged = false;
		boolean targetChanged = false;
		ListCell prevCell = layer.lastNode();
		// k only counts the remaining pairs, while the cells are walked from the last pair to the
		// first.
		for (int k = layer.size() - 2; k >= 0; k--) {
			ListCell secondCell = prevCell;
			prevCell = secondCell.prev();
			Node first = (Node) prevCell.getValue();
			Node second = (Node) secondCell.getValue();
			
			if (sequencedCount > 0 && (!isFixed(first) && !isFixed(second))) {
				continue;
			}
			int cost1, cost2;
			if (fixedOrder != null) {
				int orderA = fixedOrder[first.index()];
				int orderB = fixedOrder[second.index()];
				if ((orderA >= 0 && orderB >= 0) && (orderA != orderB)) {
					continue;
				}
			} else if (subgraphs != null) {
				if (subgraphs.areAdjacent(graph, first, second)) {
					continue;
				}
			}
		
			cost1 = cost2 = 0;
			if (leftToRight) {
				cost1 = countEdgeOrderRight(first, second, indexInLayer);
				if (rightToLeft || (cost1 > 0)) {
					cost2 = countEdgeOrderRight(second, first, indexInLayer);
				}
			}
			if (rightToLeft) {
				cost1 += countEdgeOrderLeft(first, second, indexInLayer);
				if (leftToRight || (cost1 > 0)) {
					cost2 += countEdgeOrderLeft(second, first, indexInLayer);
				}
			}
			
			if (cost1 < cost2) {
				continue;
			} else if (cost1 > cost2) {
				// swap
				changed = true;
				int tempIndex = indexInLayer[first.index()];
				indexInLayer[first.index()] = indexInLayer[second.index()];
				indexInLayer[second.index()] = tempIndex;
				secondCell.setValue(first);
				prevCell.setValue(second);
				sourceChanged |= (first.outDegree() > 0) || (second.outDegree() > 0);
				targetChanged |= (first.inDegree() > 0) || (second.inDegree() > 0);
				reorderNodeEdges(first, leftToRight ? lowerComparator : null, rightToLeft ? upperComparator : null, true);
				reorderNodeEdges(second, leftToRight ? lowerComparator : null, rightToLeft ? upperComparator : null, false);
				continue;
			}
			
			cost1 = countSwapCost(first, second, true, true, indexInLayer);
			cost2 = countSwapCost(second, first, true, true, indexInLayer);
		
			// Unlike the forward sweep, an equal dangling-edge cost also swaps when both
			// directions are considered.
			if (cost1 < cost2) {
				continue;
			} else if ((cost1 > cost2) || (cost1 == cost2 && leftToRight && rightToLeft)) {
				// swap
				changed = true;
				int tempIndex = indexInLayer[first.index()];
				indexInLayer[first.index()] = indexInLayer[second.index()];
				indexInLayer[second.index()] = tempIndex;
				secondCell.setValue(first);
				prevCell.setValue(second);
				sourceChanged |= (first.outDegree() > 0) || (second.outDegree() > 0);
				targetChanged |= (first.inDegree() > 0) || (second.inDegree() > 0);
				reorderNodeEdges(first, leftToRight ? lowerComparator : null, rightToLeft ? upperComparator : null, true);
				reorderNodeEdges(second, leftToRight ? lowerComparator : null, rightToLeft ? upperComparator : null, false);
			}
		}
		return (byte) ((changed ? 4 : 0) | (targetChanged ? 2 : 0) | (sourceChanged ? 1 : 0));
	}
	
	// moves the last (forward) or first edge of u to the other end of its edge list
	// as long as the given comparator finds the ends out of order
	private void reorderNodeEdges(final Node u, Comparator positionsSource, Comparator positionsTarget, boolean forward) {
		// Each round re-reads the end edge, so the loop ends only if reconnect moves e away from
		// that end.
		if (forward) {
			if (positionsSource != null) {
				if (u.inDegree() > 1) {
					Edge f = u.firstInEdge();
					for (Edge e = u.lastInEdge(); positionsSource.compare(f, e) > 0; e = u.lastInEdge()) {
						if (e.getPrevOut() != null) {
							graph.reconnect(e, e.getPrevOut(), f, 1, 1);
						} else { 
							graph.moveEdge(e, e.getSource(), e.getNextOut(), 1, u, f, 1);
						}
					}
				}
			}
			if (positionsTarget != null) {
				if (u.outDegree() > 1) {
					Edge f = u.firstOutEdge();
					for (Edge e = u.lastOutEdge(); positionsTarget.compare(f, e) > 0; e = u.lastOutEdge()) {
						if (e.getNextOut() != null) {
							graph.reconnect(e, f, e.getNextOut(), 1, 1);
						} else {
							graph.moveEdge(e, u, f, 1, e.getTarget(), e.getNextIn(), 1);
						}
					}
				}
			}
		} else {
			if (positionsSource != null) {
				if (u.inDegree() > 1) {
					Edge f = u.lastInEdge();
					for (Edge e = u.firstInEdge(); positionsSource.compare(e, f) > 0; e = u.firstInEdge()) {
						if (e.getPrevOut() != null) {
							graph.reconnect(e, e.getPrevOut(), f, 1, 0);
						} else { 
							graph.moveEdge(e, e.getSource(), e.getNextOut(), 1, u, f, 0);
						}
					}
				}
			}
			if (positionsTarget != null) {
				if (u.outDegree() > 1) {
					Edge f = u.lastOutEdge();
					for (Edge e = u.firstOutEdge(); positionsTarget.compare(e, f) > 0; e = u.firstOutEdge()) {
						if (e.getNextOut() != null) {
							graph.moveEdge(e, u, f, 0, e.getTarget(), e.getNextIn(), 1);
						} else {
							graph.reconnect(e, f, e.getNextIn(), 0, 0);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The sum of both sign counts; with incoming and outgoing both false it is 0.
	 */
	private int countSwapCost(Node u1, Node u2, boolean incoming, boolean outgoing, int[] indexInLayer) {
		int value = 0;
		if (incoming) {
			value = countInEdgeOrder(u1, u2, indexInLayer);
		}
		if (outgoing) {
			value += countOutEdgeOrder(u1, u2, indexInLayer);
		}
		return value;
	}
	
	// sums the directions from u1 to the other ends of its dangling in-edges, ignoring u2
	private int countInEdgeOrder(Node u1, Node u2, int[] indexInLayer) {
		// Example: u1 at index 3 with dangling partners at 1 and 5 gives -1 + 1 = 0. A partner at
		// index 3 counts 0.
		int i = 0;
		int indexU1 = indexInLayer[u1.index()];
		for (Edge e1 = u1.firstInEdge(); e1 != null; e1 = e1.getNextIn()) {
			if (layerOf[e1.getSource().index()] < 0) {
				Node to1 = (e1.getPrevOut() == null ? e1.getPrevIn().getTarget() : e1.getPrevOut().getTarget());
				if (to1 != u2) {
					i += ((indexInLayer[to1.index()] - indexU1) > 0 ? 1 : (indexInLayer[to1.index()] - indexU1) < 0 ? -1 : 0);
				}
			}
		}
		return i;
	}
	// sums the directions from u1 to the other ends of its dangling out-edges, ignoring u2
	private int countOutEdgeOrder(Node u1, Node u2, int[] indexInLayer) {
		int i = 0;
		int indexU1 = indexInLayer[u1.index()];
		for (Edge e1 = u1.firstOutEdge(); e1 != null; e1 = e1.getNextOut()) {
			if (layerOf[e1.getTarget().index()] < 0) {
				Node from1 = (e1.getNextOut() == null ? e1.getNextIn().getSource() : e1.getNextOut().getSource());
				if (from1 != u2) {
					i += ((indexInLayer[from1.index()] - indexU1) > 0 ? 1 : (indexInLayer[from1.index()] - indexU1) < 0 ? -1 : 0);
				}
			}
		}
		return i;
	}
	
	/**
	 * Counts the crossings between the out-edges of two nodes when
	 * <code>last</code> is placed left of <code>first</code>.
	 * 
	 * @param last the left node.
	 * @param first the right node.
	 */
	private int countEdgeOrderLeft(Node last, Node first, int[] indexInLayer) {
		// Merges the two out-edge lists in list order. Each edge of first that comes before the
		// current edge of last raises shiftCount. Each edge of last adds the current shiftCount,
		// which is the number of first's edges it must cross. Example: last targets at 2 and 4,
		// first targets at 1 and 3. 1 shifts, 2 adds 1, 3 shifts, then 4 is handled by the tail
		// loop and adds 2. The total is 3, for the pairs (2,1), (4,1) and (4,3).
		Edge eLast = last.firstOutEdge();
		Edge eFirst = first.firstOutEdge();
		int outCount = 0;
		int shiftCount = 0;
		while ((eLast != null) && (eFirst != null)) {
			boolean isLast = true;
			if (layerOf[eLast.getTarget().index()] < 0) {
				Edge fLast = eLast.getNextOut() == null ? eLast.getNextIn() : eLast.getNextOut();
				Node toLast = fLast.getSource();
				// A dangling edge whose other end is the other node of the pair runs between the
				// two nodes, so it is left out of the count.
				if (toLast == first) {
					eLast = eLast.getPrevOut();
					continue;
				}
				// side1 is true when the dangling edge of last leads to a node left of last.
				boolean side1 = indexInLayer[toLast.index()] < indexInLayer[last.index()];
				if (layerOf[eFirst.getTarget().index()] < 0) {
					Edge fFirst = eFirst.getNextOut() == null ? eFirst.getNextIn() : eFirst.getNextOut();
					Node toFirst = fFirst.getSource();
					if (toFirst == last) {
						eFirst = eFirst.getPrevOut();
						continue;
					}
					boolean side2 = indexInLayer[toFirst.index()] < indexInLayer[first.index()];
					// Dangling edges leading to opposite sides are ordered by side alone.
					// Same-side ones are ordered by the positions of their other ends, then by
					// port rank, then by port order.
					if (side1 != side2) {
						isLast = side1;
					} else {
						int positionDiff = indexInLayer[toLast.index()] - indexInLayer[toFirst.index()];
						if (positionDiff == 0) {
							byte rank1 = leftPortRank[fLast.getIndex()];
							byte rank2 = leftPortRank[fFirst.getIndex()];
							// An unset rank on either edge, or rank1 >= rank2, places last's edge
							// first. Equal set ranks fall back to port order, where 0 means no
							// order.
							if ((rank1 == PORT_UNSET) || (rank2 == PORT_UNSET) || (rank1 >= rank2)) {
								isLast = true;
								if ((rank1 == rank2) && (rank1 != PORT_UNSET)) { // Nodes have fixed port ordering.
									int order1 = leftPortOrder[fLast.getIndex()];
									int order2 = leftPortOrder[fFirst.getIndex()];
									if ((order1 == 0) || (order2 == 0) || (order1 >= order2)) {
										isLast = true;
									} else {
										isLast = false;
									}
								}
							} else {
								isLast = false;
							}
						} else {
							isLast = positionDiff > 0;
						}
					}
				} else {
					isLast = side1;
				}
			} else if (layerOf[eFirst.getTarget().index()] < 0) {
				Edge fFirst = eFirst.getNextOut() == null ? eFirst.getNextIn() : eFirst.getNextOut();
				Node toFirst = fFirst.getSource();
				if (toFirst == last) {
					eFirst = eFirst.getPrevOut();
					continue;
				}
				isLast = indexInLayer[toFirst.index()] >= indexInLayer[last.index()];
			} else {
				int indexLast = indexInLayer[eLast.getTarget().index()];
				int indexFirst = indexInLayer[eFirst.getTarget().index()];
				if (indexLast == indexFirst) {
					byte rank1 = rightPortRank[eLast.getIndex()];
					byte rank2 = rightPortRank[eFirst.getIndex()];
					// For a shared target, last's edge goes after first's (isLast false) when both
					// ranks are set and rank1 > rank2. With equal ranks it does so only when both
					// orders are set and order1 > order2.
					if ((rank1 != PORT_UNSET) && (rank2 != PORT_UNSET) && (rank1 >= rank2)) {
						isLast = false;
						if (rank1 == rank2) { // Nodes have fixed port ordering.
							int order1 = rightPortOrder[eLast.getIndex()];
							int order2 = rightPortOrder[eFirst.getIndex()];
							if ((order1 != 0) && (order2 != 0) && (order1 > order2)) {
								isLast = false;
							} else {
								isLast = true;
							}
						}
					} else {
						isLast = true;
					}
				} else {
					isLast = indexLast < indexFirst;
				}
			}
			if (isLast) {
				outCount += shiftCount;
				eLast = eLast.getPrevOut();
			} else {
				shiftCount ++;
				eFirst = eFirst.getPrevOut();
			}
		}
		// Edges of last still left after first's list ends each cross all shiftCount edges.
		// Dangling ones leading back to first are left out again. With no shift they would add 0,
		// so the loop is skipped.
		if (shiftCount > 0) {
			while (eLast != null) {
				boolean isLast = true;
				if (layerOf[eLast.getTarget().index()] < 0) {
					Edge fLast = eLast.getNextOut() == null ? eLast.getNextIn() : eLast.getNextOut();
					Node toLast = fLast.getSource();
					isLast = (toLast != first);
				}
				if (isLast) {
					outCount += shiftCount;
				}
				eLast = eLast.getPrevOut();
			}
		}
		return outCount;
	}
	
	// counts the crossings between the in-edges of two nodes when last is placed left of first
	private int countEdgeOrderRight(Node last, Node first, int[] indexInLayer) {
		// The same merge as countEdgeOrderLeft, but over in-edges and source positions. The rank
		// arrays swap roles: the dangling case reads rightPortRank and the direct case
		// leftPortRank.
		Edge eLast = last.firstInEdge();
		Edge eFirst = first.firstInEdge();
		int inCount = 0;
		int shiftCount = 0;
		while ((eLast != null) && (eFirst != null)) {
			boolean isLast = true;
			if (layerOf[eLast.getSource().index()] < 0) {
				Edge fLast = eLast.getPrevOut() == null ? eLast.getPrevIn() : eLast.getPrevOut();
				Node fromLast = fLast.getTarget();
				if (fromLast == first) {
					eLast = eLast.getNextOut();
					continue;
				}
				boolean side1 = indexInLayer[fromLast.index()] < indexInLayer[last.index()];
				if (layerOf[eFirst.getSource().index()] < 0) {
					Edge fFirst = eFirst.getPrevOut() == null ? eFirst.getPrevIn() : eFirst.getPrevOut();
					Node fromFirst = fFirst.getTarget();
					if (fromFirst == last) {
						eFirst = eFirst.getNextOut();
						continue;
					}
					boolean side2 = indexInLayer[fromFirst.index()] < indexInLayer[first.index()];
					if (side1 != side2) {
						isLast = side1;
					} else {
						int positionDiff = indexInLayer[fromLast.index()] - indexInLayer[fromFirst.index()];
						if (positionDiff == 0) {
							byte rank1 = rightPortRank[fLast.getIndex()];
							byte rank2 = rightPortRank[fFirst.getIndex()];
							if ((rank1 == PORT_UNSET) || (rank2 == PORT_UNSET) || (rank1 >= rank2)) {
								if ((rank1 == rank2) && (rank1 != PORT_UNSET)) { // Nodes have fixed port ordering.
									int order1 = rightPortOrder[fLast.getIndex()];
									int order2 = rightPortOrder[fFirst.getIndex()];
									if ((order1 == 0) || (order2 == 0) || (order1 >= order2)) {
										isLast = true;
									} else {
										isLast = false;
									}
								} else {
									isLast = true;
								}
							} else {
								isLast = false;
							}
						} else {
							isLast = positionDiff > 0;
						}
					}
				} else {
					isLast = side1;
				}
			} else if (layerOf[eFirst.getSource().index()] < 0) {
				Edge fFirst = eFirst.getPrevOut() == null ? eFirst.getPrevIn() : eFirst.getPrevOut();
				Node fromFirst = fFirst.getTarget();
				if (fromFirst == last) {
					eFirst = eFirst.getNextOut();
					continue;
				}
				isLast = indexInLayer[fromFirst.index()] >= indexInLayer[last.index()];
			} else {
				int indexLast = indexInLayer[eLast.getSource().index()];
				int indexFirst = indexInLayer[eFirst.getSource().index()];
				if (indexLast == indexFirst) {
					byte rank1 = leftPortRank[eLast.getIndex()];
					byte rank2 = leftPortRank[eFirst.getIndex()];
					if ((rank1 != PORT_UNSET) && (rank2 != PORT_UNSET) && (rank1 >= rank2)) {
						isLast = false;
						if (rank1 == rank2) { // Nodes have fixed port ordering.
							int order1 = leftPortOrder[eLast.getIndex()];
							int order2 = leftPortOrder[eFirst.getIndex()];
							if ((order1 != 0) && (order2 != 0) && (order1 > order2)) {
								isLast = false;
							} else {
								isLast = true;
							}
						}
					} else {
						isLast = true;
					}
				} else {
					isLast = indexLast < indexFirst;
				}
			}
			if (isLast) {
				inCount += shiftCount;
				eLast = eLast.getNextOut();
			} else {
				shiftCount ++;
				eFirst = eFirst.getNextOut();
			}
		}
		if (shiftCount > 0) {
			while (eLast != null) {
				boolean isLast = true;
				if (layerOf[eLast.getSource().index()] < 0) {
					Edge fLast = eLast.getPrevOut() == null ? eLast.getPrevIn() : eLast.getPrevOut();
					Node fromLast = fLast.getTarget();
					isLast = (fromLast != first);
				}
				if (isLast) {
					inCount += shiftCount;
				}
				eLast = eLast.getNextOut();
			}
		}
		return inCount;
	}

	// ------------------------------------------------------------------------
	//  Partition nodes into fixed and unfixed ones.
	// ------------------------------------------------------------------------
	private boolean partitionFixedNodes(LayoutGraph graph, EntrySet layering, DataMap2 fixedNodeMap) {
		Node[][] newLayers = new Node[layering.getSize()][];
		Node[][] oldLayers = new Node[layering.getSize()][];
		
		int first = Integer.MAX_VALUE, last = 0, total = 0;
		List fixed = new ArrayList(120);
		List unfixed = new ArrayList(120);
		for (int layerIndex = 0; layerIndex < layering.getSize(); layerIndex++) {
			fixed.clear();
			unfixed.clear();
			
			for (ListCell nodeCell = layering.getEntry(layerIndex).getEdges().firstNode(); nodeCell != null; nodeCell = nodeCell.next()) {
				Node node = (Node) nodeCell.getValue();
				// Marked nodes are moved to the front of the graph's node list while they are collected,
				// so that they hold the indices isFixed expects.
				if (fixedNodeMap.getBoolean(node)) {
					fixed.add(node);
					graph.moveToFirst(node);
				} else {
					unfixed.add(node);
				}
			}
			// A layer without marked nodes leaves both entries null. A layer with only marked
			// nodes leaves its unsequenced entry null.
			if (fixed.size() > 0) {
				// Found fixed nodes in given layer.
				if (unfixed.size() > 0) {
					oldLayers[layerIndex] = (Node[]) unfixed.toArray(new Node[unfixed.size()]);
				}
				if (layerIndex < first) {
					first = layerIndex;
				}
				last = layerIndex;
				
				Node[] sequence = (Node[]) fixed.toArray(new Node[fixed.size()]);
				newLayers[layerIndex] = sequence;
				total += sequence.length;
			}
		}
		// Both branches return true, so arrange stops early whenever a fixed-node map exists and
		// no node in it is marked.
		if (total > 0) {
			sequencedNodes = newLayers;
			sequencedCount = total;
			firstLayer = first;
			lastLayer = last;
			unsequencedNodes = oldLayers;
			return true;
		} else {
			sequencedCount = 0;
			sequencedNodes = unsequencedNodes = null;
			return true;
		}
	}
	
	final private boolean isFixed(Node n) {
		// A node counts as sequenced exactly when its index is below sequencedCount. This holds
		// only if the sequenced nodes occupy indices 0 to sequencedCount - 1.
		return (n.index()) < sequencedCount;
	}
	
	final private boolean isFixedEdge(Edge e) {
		return (e.getSource().index()) < sequencedCount || (e.getTarget().index()) < sequencedCount;
	}
	
	// --------------------------------------------------------------
    //  Implementation - Main
    // --------------------------------------------------------------
    /**
     * Sequences the nodes in each layer.
     * 
     * @param graph to be sorted by this algorithm.
     */
	public void arrange(LayoutGraph graph, EntrySet layering, LayoutDataProvider info, SequenceGraphOps ops) {
		observer = (OrthogonalRouter)graph.getData(LayoutKeys.ROUTER_KEY).get(graph);
		subgraphs = (SequenceStrategy) graph.getData(LayoutKeys.SUBGRAPH_KEY).get(graph);
		DataMap2 fixedNodeFilterMap = graph.getData(LayoutKeys.FIXED_KEY);
		boolean skip = (fixedNodeFilterMap != null) && partitionFixedNodes(graph, layering, fixedNodeFilterMap);
		if (skip && (sequencedCount == 0)) {
			// No fixed nodes found: nothing to do here.
			return;
		} else {
			// Build up lists of nodes for each layer. A list is necessary in order to set & re-arrange its elements.
			layers = new DoublyLinkedList[layering.getSize()];
			int maxLSize = 0;
			List dummies = new ArrayList(); 
			
			int sumEdges = 0;
			for (Segment nodes = graph.nodeCursor(); nodes.hasNext(); nodes.next()) {
				Node node = (Node) nodes.getHead();
				sumEdges += info.getEdgeStyle(node).getNodeCount();
			}
			// Room for one dummy per two counted dangling entries. A dummy is made only at the
			// source end of a listed edge.
			layerOf = new int[graph.nodeCount() + (sumEdges / 2)];
			indexInLayer = new int[graph.nodeCount() + (sumEdges / 2)];
			
			for (int k = 0; k < layering.getSize(); k++) {
				layers[k] = new DoublyLinkedList();
				int index = 0;
				for (ListCell nodeCell = layering.getEntry(k).getEdges().firstNode(); nodeCell != null; nodeCell = nodeCell.next()) {
					Node node = (Node) nodeCell.getValue();
					// consider dangling edges
					LayoutContext delphi = info.getEdgeStyle(node);
					if (delphi.getNodeCount() > 0) {
						for (ListCell edgeCell = delphi.getNodeLocations(); edgeCell != null; edgeCell = edgeCell.next()) {
							Edge edge = (Edge) edgeCell.getValue();
							SequenceItem data = info.getNodeData(edge);
							if (edge.getSource() == node) {
								Node dummyNode = graph.createNode();
								dummies.add(dummyNode);
								int degree;
								if (data.isAnchored()) {
									ops.createEdgeBetween(dummyNode, node, edge, false, true);
									ops.connectNodes(dummyNode, edge.getTarget(), edge, false, true);
									degree = Math.max(maxLSize, edge.getTarget().inDegree());
								} else {
									ops.connectNodes(node, dummyNode, edge, true, false);
									ops.createEdgeBetween(edge.getTarget(), dummyNode, edge, true, false);
									degree = Math.max(maxLSize, edge.getTarget().outDegree());
								}
								// medianBuffer is sized from maxLSize, which must cover the
								// largest in- or out-degree of any node, including edges added for
								// dangling edges.
								maxLSize = Math.max(2, degree);
								indexInLayer[dummyNode.index()] = -1;
								// A dummy's layerOf is -(k + 1), so even layer 0 gives -1 and
								// layer 3 gives -4. Any negative value marks a dummy in the
								// counting code.
								layerOf[dummyNode.index()] = -(k + 1);
							}
						}
					}
					maxLSize = Math.max(maxLSize, Math.max(node.inDegree(), node.outDegree()));
					layers[k].addLast(node);
					indexInLayer[node.index()] = index;
					layerOf[node.index()] = k;
					index++;
				}
			}
			
			leftBuffer = new DoublyLinkedList();
			rightBuffer = new DoublyLinkedList();
			
			leftTail = new DoublyLinkedList();
			rightTail = new DoublyLinkedList();
			
			nodeBuffer = new Node[graph.nodeIndexBound()];
			positions = new float[graph.nodeIndexBound()];
			// Indexed by edge index but sized by edgeCount, which is taken after the dangling
			// edges were added. Edge indices must stay below the edge count.
			nodeCells = new ListCell[graph.edgeCount()];
			
			// Create cached cells.
			DoublyLinkedList listCellPool = new DoublyLinkedList();
			for (int i = graph.edgeCount() - 1; i >= 0; i--) {
				// Each cell is created through a list and removed at once. This leaves a detached
				// cell with a null value, which the counting reads as an edge not yet reached.
				ListCell cell = listCellPool.addFirst(null);
				listCellPool.removeFirst();
				nodeCells[i] = cell;
			}
			
			medianBuffer = new float[maxLSize + 2];
			
			positionComparator = new PositionComparator(positions);
			
			// A fixed order takes precedence: when one exists, the subgraph ranges are never set
			// up and the random rounds use the fixed-order branch.
			if (initFixedOrder(graph, layers, info)) {
				fixedComparator = new NodeOrdering.EdgeIndexDiffComparator(fixedOrder);
				// re-sort all layers
				for (int i = 0; i < layers.length; i++) {
					sortLayer(layers[i], indexInLayer, fixedComparator);
				}
			} else {
				if (subgraphs != null) {
					rangeWidths = new int[graph.nodeIndexBound()];
					rangeOffsets = new int[graph.nodeIndexBound()];
					subgraphs.applyRouting(graph, info, true);
					subgraphs.computeOffsets(graph, rangeOffsets, rangeWidths);
					// re-sort all layers
					subgraphComparator = subgraphs.createComparator(graph, layers, indexInLayer);
					for (int i = 0; i < layers.length; i++) {
						sortLayer(layers[i], indexInLayer, subgraphComparator);
					}
				}
			}
			this.graph = graph;
			
			try {
				NodeOrdering sequencer = createSequencer(graph, layering, info, indexInLayer, layerOf);
				topComparator = sequencer.leftComparator(false);
				bottomComparator = sequencer.leftComparator(true);
				upperComparator = sequencer.rightComparator(true);
				lowerComparator = sequencer.rightComparator(false);
				currentTopComparator = topComparator;
				currentBottomComparator = bottomComparator;
			
				long deadline = System.currentTimeMillis() + getMaximalDuration();
				SeededRandom gen = new SeededRandom(666);
				
				resequenceLayers(graph, layers, indexInLayer, null);
				observer.orderByWeights(layers, indexInLayer, true);
				// Holds the best indexInLayer across all rounds; randomizedRestarts keeps its own
				// best within a round.
				int[] bestOrder = new int[indexInLayer.length];
			
				int bestBound = randomizedRestarts(gen);
				copyOrder(indexInLayer, bestOrder);
				
				// The deadline is checked only between rounds, so a running round may overrun it.
				// A maximal duration of 0 or less skips the random rounds, and so does a first
				// bound of 0.
				if (System.currentTimeMillis() < deadline && bestBound > 0) {
					for (int ct = 0; ct < randomizationRounds && bestBound > 0 && System.currentTimeMillis() < deadline; ct++) {
						
						// Rounds 0, 1, 4, 5, ... reshuffle through the depth-first resequencing.
						// Rounds 2, 3, 6, 7, ... draw random positions per layer.
						if ((ct & 3) < 2) {
							resequenceLayers(graph, layers, indexInLayer, gen);
						} else {
							for (int i = 0; i < layers.length; i++) {
								if (sequencedCount == 0) {
									if ((fixedOrder == null) && (subgraphs == null)) {
										// Positions of every node are redrawn before each layer is
										// sorted; the sort affects only layer i.
										for (int j = 0; j < positions.length; j++) {
											positions[j] = gen.nextFloat();
										}
									} else {
										if (fixedOrder != null) {
											for (int j = 0; j < positions.length; j++) {
												int order = fixedOrder[j];
												if (order < 0) {
													// Unordered nodes spread over [0, 2 * (maxFixedOrder
													// + 1)). Ordered ones land in [2 * (order + 1), 2 *
													// (order + 1) + 1). Example: with maxFixedOrder 2,
													// order 0 falls in [2, 3), order 2 in [6, 7) and
													// unordered nodes in [0, 6).
													positions[j] = gen.nextFloat() * (maxFixedOrder + 1) * 2;
												} else {
													positions[j] = gen.nextFloat() + 2 * (order + 1);
												}
											}
										} else {
											for (int j = 0; j < positions.length; j++) {
												// A random position inside the node's subgraph
												// range, from offset to offset + width.
												positions[j] = gen.nextFloat() * rangeWidths[j] + rangeOffsets[j];
											}
										}
									}
									sortLayer(layers[i], indexInLayer, positionComparator);
								} else {
									int index = 0;
									if ((sequencedNodes[i] != null) && ((sequencedNodes[i]).length > 0)) {
										// Unsequenced nodes get evenly spaced positions that keep
										// their order, and sequenced ones random positions in [0,
										// 1). Example: 5 nodes with 2 sequenced give an increment
										// of 1/4, so the unsequenced nodes sit at 0.25, 0.5 and
										// 0.75.
										float increment = 1.0f / (1 + layers[i].size() - (sequencedNodes[i]).length);
										for (ListCell nodeCell = layers[i].firstNode(); nodeCell != null; nodeCell = nodeCell.next()) {
											Node node = (Node) nodeCell.getValue();
											int nodeIndex = node.index();
											if (nodeIndex < sequencedCount) {
												positions[nodeIndex] = gen.nextFloat();
											} else {
												positions[nodeIndex] = increment * (++index);
											}
										}
										sortLayer(layers[i], indexInLayer, positionComparator);
										if (fixedOrder != null) {
											sortLayer(layers[i], indexInLayer, fixedComparator);
										} else {
											if (subgraphs != null) {
												subgraphComparator = subgraphs.createComparator(graph, layers, indexInLayer);
												sortLayer(layers[i], indexInLayer, subgraphComparator);
											}
										}
									}
								}
								
							}
						}
						observer.orderByWeights(layers, indexInLayer, true);
						int bound = randomizedRestarts(gen);
						if (bound < bestBound) {
							copyOrder(indexInLayer, bestOrder);
							bestBound = bound;
						}
					}
					// Only reached after random rounds; otherwise the order from the first restart
					// is already the best.
					applyOrder(bestOrder);
				}
				// The final transposition runs only when observer is not active, as in every
				// sweep.
				if (transpositionEnabled && (!observer.isActive())) {
					sweepAll(indexInLayer);
				}
			} finally {
				// Restores the fixed or subgraph order and reattaches the dummy nodes even when an
				// exception ends the search. The layering below is written back only on normal
				// completion.
				if (fixedComparator != null) {
					for (int i = 0; i < layers.length; i++) {
						sortLayer(layers[i], indexInLayer, fixedComparator);
					}
				} else {
					if (subgraphs != null) {
						// re-sort all layers
						subgraphComparator = subgraphs.createComparator(graph, layers, indexInLayer);
						for (int i = 0; i < layers.length; i++) {
							sortLayer(layers[i], indexInLayer, subgraphComparator);
						}
						subgraphs.applyRoutingReverse(graph, info, false);
					}
				}
				
				for (int i = 0; i < dummies.size(); i++) {
					graph.removeNode((Node) dummies.get(i));
				}
				// Working arrays are dropped so they are not held between calls.
				this.graph = null;
				indexInLayer = null;
				leftTail = rightTail = null;
				leftBuffer = rightBuffer = null;
				positions = null;
				nodeCells = null;
				medianBuffer = null;
				nodeBuffer = null;
				leftPortRank = rightPortRank = null;
				positionComparator = null;
				leftPortOrder = rightPortOrder = null;
				topComparator = bottomComparator = upperComparator = lowerComparator = currentTopComparator = currentBottomComparator = null;
				
				// Fixed node commons
				fixedComparator = null;
				fixedOrder = null;
				sequencedCount = 0;
				sequencedNodes = unsequencedNodes = null;
			}
			if (layers != null) {
				// re-arrange nodes.
				for (int i = 0; i < layering.getSize(); i++) {
					Group entry = layering.getEntry(i);
					entry.setNodes(layers[i]);
				}
				observer.assignCoordinates(layering);
			}
		}
		layers = null;
	}
	
	/**
	 * Collects the fixed order of each node.
	 * 
	 * @return <code>true</code> if at least one node has an order and the
	 * 		highest order is greater than <code>0</code>.
	 */
	boolean initFixedOrder(Graph graph, DoublyLinkedList[] layers, LayoutDataProvider delphi) {
		// -1 marks a node without a fixed order.
		int[] orderArr = new int[graph.nodeCount()];
		for (int i = 0; i < orderArr.length; i++) {
			orderArr[i] = -1;
		}
		
		int count = 0;
		
		int maxOrder = -1;
		
		for (int i = 0; i < layers.length; i++) {
			for (ListCell cell = layers[i].firstNode(); cell != null; cell = cell.next()) {
				Node node = (Node) cell.getValue();
				SortableKey context = delphi.getEdgeStyle(node).getPathContext();
				if (context != null) {
					count++;
					int order = context.getIndex();
					orderArr[node.index()] = order;
					maxOrder = Math.max(maxOrder, order);
				}
			}
		}
		// A maximum order of 0 means all ordered nodes share order 0, which constrains nothing.
		// Example: orders {0, 0} return false and {0, 1} return true.
		if ((count > 0) && (maxOrder > 0)) {
			fixedOrder = orderArr;
			maxFixedOrder = maxOrder;
			return true;
		} else {
			fixedOrder = null;
			maxFixedOrder = -1;
			return false;
		}
	}
	
	/**
	 * Re-orders the nodes of each layer by a depth-first search that moves fixed
	 * nodes to the end of their layer. If a random generator is given, the edges
	 * are shuffled first.
	 */
	void resequenceLayers(final Graph graph, final DoublyLinkedList[] layers, final int[] indexInLayer, SeededRandom gen) {
		Node startNode = null;
		final ListCell[] cells = new ListCell[graph.nodeCount()];
		final int[] layerOf = new int[graph.nodeCount()];
		for (int i = 0; i < layers.length; i++) {
			DoublyLinkedList layer = layers[i];
			if (startNode == null) {
				startNode = (Node) layer.getFirst();
			}
			for (ListCell cell = layer.firstNode(); cell != null; cell = cell.next()) {
				Node node = (Node) cell.getValue();
				cells[node.index()] = cell;
				// The local layerOf stores layer + 1, so the default 0 marks nodes in no layer,
				// such as dummies. The discovery callback skips those.
				layerOf[node.index()] = i + 1;
			}
		}
		if (gen != null) {
			randomizeNodePositions(graph, gen);
			// With a generator, edges are first ordered by random node positions and indexInLayer
			// is zeroed, before the port-rank sort.
			Arrays.fill(indexInLayer, 0);
		}
		graph.sortEdges(new NodeOrdering.SignedByteComparator(rightPortRank), new NodeOrdering.SignedByteComparator(leftPortRank));
		
		DepthFirstSearch search = new DepthFirstSearch() {
			public void onNodeDiscovered(Node node, int time) {
				ListCell cell = cells[node.index()];
				int indexA = layerOf[node.index()] - 1;
				if (indexA >= 0) {
					DoublyLinkedList layer = layers[indexA];
					// move fixed nodes to the end of their layer
					if (isFixed(node)) {
						layer.unlink(cell);
						layer.linkLast(cell);
					}
				}
			}
		};
		search.setReuseEdges(false);
		search.setVisitAllNodes(true);
		// Each sequenced node moves to the end of its layer when discovered, so sequenced nodes
		// end up after the others in discovery order.
		search.searchFrom(graph ,startNode);
		
		if (fixedComparator != null) {
			// re-sort all layers
			for (int i = 0; i < layers.length; i++) {
				sortLayer(layers[i], indexInLayer, fixedComparator);
			}
		} else {
			if (subgraphs != null) {
				// re-sort all layers
				subgraphComparator = subgraphs.createComparator(graph, layers, indexInLayer);
				for (int i = 0; i < layers.length; i++) {
					sortLayer(layers[i], indexInLayer, subgraphComparator);
				}
			} else {
				// re-index all layers
				for (int i = 0; i < layers.length; i++) {
					 // The search moved cells without updating indexInLayer, so indices are
					 // rebuilt here or by the sorts above.
					 assignIndices(layers[i], indexInLayer);
				}
			}
		}
	}
	
	/**
	 * Alternates downward and upward sweeps until the crossing count stops improving
	 * and restores the best order found.
	 * 
	 * @return the smallest number of crossings found.
	 */
	private int randomizedRestarts(SeededRandom gen) {
    	AlgorithmInterruptedException.checkInterrupted();
    	boolean valid = false;
    	int bestBound = Integer.MAX_VALUE;
    	int bound = Integer.MAX_VALUE;
    	int[] bestOrder = new int[indexInLayer.length];
    	boolean toLeft = gen.nextBoolean();
    	int equalCount = 0, degree = 0;
    	// Stops after two sweeps worse than the best or six equal ones, counted in total rather
    	// than in a row, or at zero crossings. The first direction is random.
    	while ((degree < 2) && (equalCount < 6) && (bestBound > 0)) {
    		bound = sweepOnce(toLeft);
    		if (bound < bestBound) {
    			bestBound = bound;
    			valid = true;
    			copyOrder(indexInLayer, bestOrder);
    		} else if (bound > bestBound) {
    			degree++;
    		} else {
    			equalCount++;
    		}
    		toLeft = !toLeft;
		}
    	// The order is restored only when the last sweep was worse; an equal last sweep already
    	// has the best count.
    	if (valid && (bound > bestBound)) {
    		applyOrder(bestOrder);
    	}
    	return bestBound;
    }
	
	/**
	 * Sets the given in-edge and out-edge comparators for the nodes of the given layer.
	 * 
	 * @param layer the nodes.
	 * @param source the in-edge comparator or <code>null</code>.
	 * @param target the out-edge comparator or <code>null</code>.
	 */
	private void setLayerComparators(DoublyLinkedList layer, Comparator source, Comparator target) {
		if ((source != null) || (target != null)) {
			for (ListCell first = layer.firstNode(); first != null; first = first.next()) {
				Node node = (Node) first.getValue();
				if (source != null) {
					node.setInEdgeComparator(source);
				}
				if (target != null) {
					node.setOutEdgeComparator(target);
				}
			}
		}
	}
	
	/** 
	 * Sorts the edges of the given graph with the given comparators.
	 * 
	 * @param graph the graph.
	 * @param source the in-edge comparator or <code>null</code>.
	 * @param target the out-edge comparator or <code>null</code>.
	 */
	private void setGraphComparators(Graph graph, Comparator source, Comparator target) {
		if (source != null || target != null) {
			graph.sortEdges(source, target);
		}
	}
	
	/**
	 * Resorts the nodes on each layer of the barycenter layout according to
	 * the positions of neighbouring nodes.
	 * @return the number of edge crossings in the configuration that
	 * 		results after applying barycenter.
	 */
	private int sweepOnce(boolean toLeft) {
		int bound;
		if (sequencedCount > 0) {
			// layers with sequenced nodes only
			if (toLeft) { // ->
				// Downward sweeps need a layer above, so they start at max(1, firstLayer). Upward
				// ones start one above min(length - 1, lastLayer). Example: firstLayer 0 starts
				// the downward sweep at layer 1, with layer 0 as reference.
				observer.resetRange(Math.max(1, firstLayer) - 1);
				for (int i = Math.max(1, firstLayer); i <= lastLayer; i++) {
					if (sequencedNodes[i] != null) {
						sweepLayerByBarycenter(true, false, i, layers[i], layers[i - 1], null, positions, indexInLayer);
					}
				}
			} else { // <-
				observer.resetRange(Math.min(layers.length - 1, lastLayer));
				for (int i = Math.min(layers.length - 1, lastLayer) - 1; i >= firstLayer; i--) {
					if (sequencedNodes[i] != null) {
						sweepLayerByBarycenter(false, true, i, layers[i], null, layers[i + 1], positions, indexInLayer);
					}
	    		}
			}
		} else {
			// all layers
			if (toLeft) { // ->
				observer.resetRange(0);
				for (int i = 1; i < layers.length; i++) {
					sweepFromAbove(layers, i, indexInLayer);
				}
			} else { // <-
				observer.resetRange(layers.length - 1);
				for (int i = layers.length - 2; i >= 0; i--) {
					sweepFromBelow(layers, i, indexInLayer);
				}
			}
		}
		if (transpositionEnabled && (!observer.isActive())) {
			sweepAll(indexInLayer);
		}
		bound = countCrossings();
		return bound;
	}
	
	private void sweepLayerByBarycenter(boolean lastIsAbove, boolean lastIsBelow, int layerIndex, DoublyLinkedList layer, DoublyLinkedList above, DoublyLinkedList below, float[] positions, int[] indexInLayer) {
		int m = layer.size();
		int pos = 0;
		int n2 = m * 2;
		float highestPosition = 1.0f;
		for (ListCell nodeCell = layer.firstNode(); nodeCell != null; nodeCell = nodeCell.next(), pos += 2) {
			Node node = (Node) nodeCell.getValue();
			// make space for points between the nodes of the layer
			indexInLayer[node.index()] = pos + 1;
			// Nodes get odd indices 1, 3, 5, ... and positions 0, 2, 4, ..., which leaves the even
			// indices free. A sequenced node can then be tried just left or right of an
			// unsequenced node at index i by giving it i - 1 or i + 1, without renumbering anyone.
			positions[node.index()] = pos;
			if (highestPosition < positions[node.index()]) {
				highestPosition = positions[node.index()];
			}
		}
		if (lastIsBelow) {
			setLayerComparators(layer, null, upperComparator);
		}
		if (lastIsAbove) {
			setLayerComparators(layer, lowerComparator, null);
		}
		// Only called for layers whose sequenced entry is not null; the unsequenced entry may be
		// null.
		Node[] filledLayer = sequencedNodes[layerIndex];
		Node[] emptyLayer = unsequencedNodes[layerIndex];
		int aboveCount = lastIsAbove ? above.size() : 0;
		int belowCount = lastIsBelow ? below.size() : 0;
		// Place each sequenced node between the unsequenced nodes of the layer
		for (int k = 0; k < filledLayer.length; k++) {
			Node r = filledLayer[k];
			int rIndexInLayer = r.index();
			int connectCount = 0;
			float weight = 0;
			if (lastIsAbove) {
				for (Edge e1 = r.firstInEdge(); e1 != null; e1 = e1.getNextIn()) {
					weight += edgePosition(true, e1, m, n2, indexInLayer);
					connectCount++;
				}
				weight /= aboveCount;
			}
			if (lastIsBelow) {
				float weight1 = 0;
				for (Edge e1 = r.firstOutEdge(); e1 != null; e1 = e1.getNextOut()) {
					weight1 += edgePosition(false, e1, m, n2, indexInLayer);
					connectCount++;
				}
				weight += weight1 / belowCount;
			}
			float newPosition;
			// A node without edges toward the reference layer keeps its current odd index as its
			// position.
			if (connectCount == 0) {
				newPosition = indexInLayer[rIndexInLayer];
			} else {
				// The weight sums are divided by the adjacent layer size and scaled by n2, which
				// maps neighbor indices into this layer's doubled index range. The index / 200
				// term only separates equal weights by current order. Example: 4 nodes above,
				// in-edges from indices 1 and 3, and m = 3 so n2 = 6. Then weight = 4 / 4 = 1 and
				// newPosition = 1 * 6 / 2 = 3 plus index / 200.
				newPosition = ((weight * n2) / connectCount) + indexInLayer[rIndexInLayer] / 200f;
			}
			
			int indexBF = 0;
			int scoreBF = 0;
			int bestIndex = -1;
			// The chosen gap index plus newPosition / n2 becomes the node's position. The fraction
			// orders sequenced nodes that chose the same gap. Without unsequenced nodes,
			// newPosition is used as it is.
			if ((emptyLayer != null) && ((emptyLayer).length > 0)) {
				// Find the gap between unsequenced nodes with the fewest crossings.
				for (int i = 0; i < emptyLayer.length; i++) {
					Node t = (Node) emptyLayer[i];
					if (fixedOrder != null) {
						if ((fixedOrder[rIndexInLayer] >= 0)&& (fixedOrder[t.index()] >= 0)){
							// A sequenced node with a higher fixed order than t must go right of
							// t, so the slot after t is forced and scanning goes on. A lower order
							// ends the scan.
							if (fixedOrder[rIndexInLayer] > fixedOrder[t.index()]) {
								scoreBF = indexBF;
								bestIndex = indexInLayer[t.index()] + 1;
								continue;
							} else if (fixedOrder[rIndexInLayer] < fixedOrder[t.index()]) {
								break;
							}
						}
					} else if (subgraphs != null) {
						// Subgraph adjacency acts like fixed order: t before r forces the slot
						// after t, and r before t ends the scan.
						if (subgraphs.areAdjacent(r.getGraph(), t, r)) {
							// Place sequenced after unsequenced (!)
							scoreBF = indexBF;
							bestIndex = indexInLayer[t.index()] + 1;
							continue;
						} else if (subgraphs.areAdjacent(r.getGraph(), r, t)) {
							break;
						}
					}
					// The free slot left of t. Adding 2 below moves the trial to the slot right of
					// t.
					int freeIndexInLayer = indexInLayer[t.index()] - 1;
					int untangle = 0;
					if (lastIsAbove) {
						// consider in-edge constellation
						indexInLayer[rIndexInLayer] = freeIndexInLayer;
						// r's edge lists are re-sorted after each trial move, because the
						// edge-order counts walk edges in list order.
						reorderNodeEdges(r, lowerComparator, null, true);
						
						untangle -= countEdgeOrderRight(r, t, indexInLayer);
						indexInLayer[rIndexInLayer] += 2;
						reorderNodeEdges(r, lowerComparator, null, true);
						untangle += countEdgeOrderRight(t, r, indexInLayer);
					}
					if (lastIsBelow) {
					   // consider out-edge constellation
						indexInLayer[rIndexInLayer] = freeIndexInLayer;
						reorderNodeEdges(r, null, upperComparator, true);
						
						untangle -= countEdgeOrderLeft(r, t, indexInLayer);
						indexInLayer[rIndexInLayer] += 2;
						reorderNodeEdges(r, null, upperComparator, true);
						untangle += countEdgeOrderLeft(t, r, indexInLayer);
					}
					// untangle is the crossing cost of r right of t minus that of r left of t.
					// indexBF sums it over the unsequenced nodes scanned so far, and the smallest
					// running total wins. Ties go to the slot nearest newPosition. bestIndex
					// starts at -1 with score 0.
					indexBF += untangle;
					if (indexBF < scoreBF) {
						bestIndex = freeIndexInLayer;
						scoreBF = indexBF;
					} else {
						if ((indexBF == scoreBF) && (Math.abs(freeIndexInLayer - newPosition) < Math.abs(bestIndex - newPosition))) {
							bestIndex = freeIndexInLayer;
						}
					}
				}
				// insert node within free nodes layout
				positions[rIndexInLayer] = bestIndex + newPosition / n2;
			} else {
				positions[rIndexInLayer] = newPosition;
			}
			if (highestPosition < positions[rIndexInLayer]) {
				highestPosition = positions[rIndexInLayer];
			}
		}
		if (fixedOrder != null) {
			// separate the positions by fixed order
			float step = layer.size() * 3;
			// Ordered nodes are shifted by (order + 1) * step, with step three times the layer
			// size. Unordered ones are scaled by (maxFixedOrder + 1) * step / (n2 + 1). Example
			// with 4 nodes: step 12, so order 0 adds 12 and order 1 adds 24.
			for (ListCell fixedCell = layer.firstNode(); fixedCell != null; fixedCell = fixedCell.next()) {
				Node n = (Node) fixedCell.getValue();
				int nIndexInLayer = n.index();
				int order = fixedOrder[nIndexInLayer];
				if (order >= 0) {
					positions[nIndexInLayer] = positions[nIndexInLayer] + (order + 1) * step;
				} else {
					positions[nIndexInLayer] = (positions[nIndexInLayer] / (n2 + 1)) * (maxFixedOrder + 1) * step;
				}
			}
		} else {
			if (subgraphs != null) {
				// map the positions into the subgraph ranges
				for (ListCell fixedCell = layer.firstNode(); fixedCell != null; fixedCell = fixedCell.next()) {
					Node n = (Node) fixedCell.getValue();
					int nIndexInLayer = n.index();
					// Maps positions into each node's subgraph range, from offset to offset +
					// width. highestPosition starts at 1, so the divisor is never below 1.
					positions[nIndexInLayer] = (positions[nIndexInLayer] / highestPosition) * rangeWidths[nIndexInLayer] + rangeOffsets[nIndexInLayer];
				}
			}
		}
		if (observer.isActive()) {
			observer.sortSegment(layer, layerIndex, positions, indexInLayer);
		} else {
			sortLayer(layer, indexInLayer, positionComparator);
		}
		if (transpositionEnabled && (!observer.isActive())) {
			if (lastIsAbove) {
				sweepLayer(layerIndex, layer, true, false, indexInLayer);
			}
			if (lastIsBelow) {
				sweepLayer(layerIndex, layer, false, true, indexInLayer);
			}
		}
	}
	
	void sweepFromAbove(DoublyLinkedList[] layers, int k, int[] indexInLayer) {
		DoublyLinkedList upper = layers[k - 1];
		DoublyLinkedList lower = layers[k];
		int m = upper.size();
		int n = lower.size();
		float highestPosition = 1.0f;
		for (ListCell nodeCell = lower.firstNode(); nodeCell != null; nodeCell = nodeCell.next()) {
			Node next = (Node) nodeCell.getValue();
			int nextIndexInLayer = next.index();
			switch (weightHeuristic) {
				case SORT_BARYCENTER:
					// use the mean barycenter heuristic in every pass
					positions[nextIndexInLayer] = averagePosition(next, n, false, m, indexInLayer);
					break;
				case SORT_MEDIAN:
					// use the median barycenter heuristic in every pass
					positions[nextIndexInLayer] = medianPosition(next, n, false, m, indexInLayer);
					break;
			}
			// use actual index to preserve order for equal positions
			positions[nextIndexInLayer] += (float)indexInLayer[nextIndexInLayer] / (m * 200);
			if (fixedOrder != null) {
				// separate the positions by fixed order
				int order = fixedOrder[nextIndexInLayer];
				if (order < 0) {
					// Unordered positions are scaled by 2 * (maxFixedOrder + 1), and ordered ones
					// shifted by (order + 1) * 2 * (m + 1). Example: m = 3 gives +8 for order 0
					// and +16 for order 1.
					positions[nextIndexInLayer] = (positions[nextIndexInLayer] * 2) * (maxFixedOrder + 1);
				} else {
					positions[nextIndexInLayer] += ((order + 1)* ((m + 1) * 2));
				}
			}
			if (highestPosition < positions[nextIndexInLayer]) {
				highestPosition = positions[nextIndexInLayer];
			}
		}
		if ((fixedOrder == null) && (subgraphs != null)) {
			// map the positions into the subgraph ranges (a fixed order takes precedence)
			for (ListCell fixedCell = lower.firstNode(); fixedCell != null; fixedCell = fixedCell.next()) {
				Node node = (Node) fixedCell.getValue();
				int nIndexInLayer = node.index();
				positions[nIndexInLayer] = (positions[nIndexInLayer] / highestPosition) * rangeWidths[nIndexInLayer] + rangeOffsets[nIndexInLayer];
			}
		}
		if (observer.isActive()) {
			observer.sortSegment(lower, k, positions, indexInLayer);
		} else {
			sortLayer(lower, indexInLayer, positionComparator);
		}
		if (transpositionEnabled && (!observer.isActive())) {
			setLayerComparators(lower, lowerComparator, null);
			sweepLayer(k, lower, true, false, indexInLayer);
			// After transposing, the upper layer's out-edge comparator is set back to
			// bottomComparator.
			setLayerComparators(upper, null, bottomComparator);
		}
	}
	void sweepFromBelow(DoublyLinkedList[] layers, int k, int[] indexInLayer) {
		DoublyLinkedList lower = layers[k + 1];
		DoublyLinkedList upper = layers[k];
		int m = lower.size();
		int n = upper.size();
		float highestPosition = 1.0f;
		for (ListCell nodeCell = upper.firstNode(); nodeCell != null; nodeCell = nodeCell.next()) {
			Node prev = (Node) nodeCell.getValue();
			int prevIndexInLayer = prev.index();
			switch (weightHeuristic) {
				case SORT_BARYCENTER:
					// use the mean barycenter heuristic in every pass
					positions[prevIndexInLayer] = averagePosition(prev, n, true, m, indexInLayer);
					break;
				case SORT_MEDIAN:
					// use the median barycenter heuristic in every pass
					positions[prevIndexInLayer] = medianPosition(prev, n, true, m, indexInLayer);
					break;
			}
			// use actual index to preserve order for equal positions
			positions[prevIndexInLayer] += (float)indexInLayer[prevIndexInLayer] / (m * 200);
			if (fixedOrder != null) {
				// separate the positions by fixed order
				int order = fixedOrder[prevIndexInLayer];
				if (order < 0) {
					positions[prevIndexInLayer] = (positions[prevIndexInLayer] * 2) * (maxFixedOrder + 1);
				} else {
					positions[prevIndexInLayer] += ((order + 1)* ((m + 1) * 2));
				}
			}
			if (highestPosition < positions[prevIndexInLayer]) {
				highestPosition = positions[prevIndexInLayer];
			}
		}
		if ((fixedOrder == null) && (subgraphs != null)) {
			// map the positions into the subgraph ranges (a fixed order takes precedence)
			for (ListCell fixedCell = upper.firstNode(); fixedCell != null; fixedCell = fixedCell.next()) {
				Node node = (Node) fixedCell.getValue();
				int nIndexInLayer = node.index();
				positions[nIndexInLayer] = (positions[nIndexInLayer] / highestPosition) * rangeWidths[nIndexInLayer] + rangeOffsets[nIndexInLayer];
			}
		}
		if (observer.isActive()) {
			observer.sortSegment(upper, k, positions, indexInLayer);
		} else {
			sortLayer(upper, indexInLayer, positionComparator);
		}
		if (transpositionEnabled && (!observer.isActive())) {
			setLayerComparators(upper, null, bottomComparator);
			sweepLayer(k, upper, false, true, indexInLayer);
			setLayerComparators(lower, topComparator, null);
		}
	}
	/**
     * Calculates the position of the other end of the given in- or outgoing edge.
     * For a dangling edge the position of the node at its other end is scaled from
     * the node's own layer to the adjacent layer. Port ranks and orders add small offsets.
     * 
     * @param incoming whether the edge is an in-edge.
     * @param e the edge.
     * @param m the size of the node's layer.
     * @param n2 the size of the adjacent layer.
     * @param indexInLayer the index of each node within its layer.
     * @return the position.
     */
    private float edgePosition(boolean incoming, Edge e, int m, int n2, int[] indexInLayer) {
		float value;
		if (incoming) {
			int sourceIndex = e.getSource().index();
			if (layerOf[sourceIndex] < 0) {
				Edge f = e.getPrevOut() == null ? e.getPrevIn() : e.getPrevOut();
				// A dangling edge's other end lies on the node's own layer, so its index is scaled
				// from m to n2. Example: m = 5, n2 = 9 and index 2 give 8 * 2 / 4 = 4. Port
				// offsets take the opposite sign to the direct case.
				value = ((n2 - 1) * indexInLayer[f.getTarget().index()]) / ((float) m - 1);
				if (rightPortRank != null) {
					int edgeIndex = f.getIndex();
					switch (rightPortRank[edgeIndex]) {
						case PORT_LEFT: value += .3f; break;
						case PORT_RIGHT: value -= .3f; break;
					}
					value -= rightPortOrder[edgeIndex] * 0.01f; 
				}
			} else {
				value = indexInLayer[sourceIndex];
				if (leftPortRank != null) {
					int edgeIndex = e.getIndex();
					switch (leftPortRank[edgeIndex]) {
						// The 0.3 rank offset plus 0.01 per port order stays below half an index
						// step only while the order is below 20 (0.3 + 19 * 0.01 = 0.49).
						case PORT_LEFT: value -= .3f; break;
						case PORT_RIGHT: value += .3f; break;
					}
					value += leftPortOrder[edgeIndex] * 0.01f; 
				}
			}
		} else {
			int targetIndex = e.getTarget().index();
			if (layerOf[targetIndex] < 0) {
				Edge f = e.getNextOut() == null ? e.getNextIn() : e.getNextOut();
				value = ((n2 - 1) * indexInLayer[f.getSource().index()]) / ((float) m - 1);
				if (leftPortRank != null) {
					int edgeIndex = f.getIndex();
					switch (leftPortRank[edgeIndex]) {
						case PORT_LEFT: value += .3f; break;
						case PORT_RIGHT: value -= .3f; break;
					}
					value -= leftPortOrder[edgeIndex] * 0.01f; 
				}
			} else {
				value = indexInLayer[targetIndex];
				if (rightPortRank != null) {
					int edgeIndex = e.getIndex();
					switch (rightPortRank[edgeIndex]) {
						case PORT_LEFT: value -= .3f; break;
						case PORT_RIGHT: value += .3f; break;
					}
					value += rightPortOrder[edgeIndex] * 0.01f; 
				}
			}
		}
		return value;
    }
	// --------------------------------------------------------------
    //  Implementation - Median position
    // --------------------------------------------------------------
	/**
	 * Calculates the median position of the neighbours of the given node.
     * @param r the node whose median position is calculated.
     * @param m the size of the node's layer.
     * @param outFrom if <code>true</code> the positions of each successor node is used
     * 		for calculating the position, otherwise each predecessor node's position.
     * @param n2 the size of the adjacent layer.
     * @return the median position of all associated neighbours.
     */
	private float medianPosition(Node r, int m, boolean outFrom, int n2, int[] indexInLayer) {
		// medianBuffer must hold one value per edge of r; it is sized from the largest degree plus
		// 2.
		int count = 0;
		if (outFrom) {
			for (Edge e1 = r.firstOutEdge(); e1 != null; e1 = e1.getNextOut()) {
				medianBuffer[count] = edgePosition(false, e1, m, n2, indexInLayer);
				count++;
			}
		} else {
			for (Edge e1 = r.firstInEdge(); e1 != null; e1 = e1.getNextIn()) {
				medianBuffer[count] = edgePosition(true, e1, m, n2, indexInLayer);
				count++;
			}
		}
		if (count == 0) {
			// Without edges the node is placed by its own index: the first goes before all (-1),
			// the last after all (n2), and the others are scaled. Example: m = 5, n2 = 9 and index
			// 2 give 4.
			int index = indexInLayer[r.index()];
			if (index == 0) {
				return -1;
			}
			if (index >= m - 1) {
				return n2;
			}
			return (float) ((n2 - 1) * indexInLayer[r.index()]) / (m - 1);
		} else {
			// Sort positions in Buffer in ascending order.
			Arrays.sort(medianBuffer, 0, count);
			// 1. odd number of values --> use the middle value.
			// 2. two values --> use mean of those two.
			// 3. more than two values --> interpolate between the two middle values.
			
			int middle = count >> 1;
			if (count % 2 == 1) {
				// case (1)
				return medianBuffer[middle];
			} else {
				// case (2)
				if (count == 2) {
					return (medianBuffer[0] + medianBuffer[1]) * 0.5f;
				} else {
					// For four or more values, the two middle ones are weighted toward the tighter
					// side. Example: [0, 1, 3, 10] gives left 1 and right 7, so (1 * 7 + 3 * 1) /
					// 8 = 1.25.
					float left = medianBuffer[middle - 1] - medianBuffer[0];
					float right = medianBuffer[count - 1] - medianBuffer[middle];
					if ((left == 0) && (right == 0)) {
						// Use mean of two middle neighbours
						return (medianBuffer[middle - 1] + medianBuffer[middle]) * 0.5f;
					} else {
						// case (3)
						return (medianBuffer[middle - 1] * right + medianBuffer[middle] * left) / (left + right);
					}
				}
			}
		}
	}
    
	// --------------------------------------------------------------
    //  Implementation - Mean position
    // --------------------------------------------------------------
	
	/**
	 * Calculates the mean position of the neighbours of the given node.
     * @param node the node whose mean position is calculated.
     * @param m the size of the node's layer.
     * @param outFrom if <code>true</code> the positions of each successor node is used
     * 		for calculating the position, otherwise each predecessor node's position.
     * @param n2 the size of the adjacent layer.
     * @return the average position of all associated neighbours.
     */
	private float averagePosition(Node node, int m, boolean outFrom, int n2, int[] indexInLayer) {
		float weight = 0;
		// count uses the degree, which must equal the number of edges the loops visit.
		int count = (outFrom ? node.outDegree() : node.inDegree());
		if (count == 0) {
			int index = indexInLayer[node.index()];
			if (index == 0) {
				return -1;
			}
			if (index >= m - 1) {
				return n2;
			}
			return (float) ((n2 - 1) * indexInLayer[node.index()]) / (m - 1);
		} else {
			if (outFrom) {
			    for (Edge e1 = node.firstOutEdge(); e1 != null; e1 = e1.getNextOut()) {
			       	weight += edgePosition(false, e1, m, n2, indexInLayer);
				}
			} else {
			    for (Edge e1 = node.firstInEdge(); e1 != null; e1 = e1.getNextIn()) {
					weight += edgePosition(true, e1, m, n2, indexInLayer);
				}
			}
			return weight / count;
		}
	}
	
	// -------------------------------------------------------------- 
	//  Implementation - Common values
	// --------------------------------------------------------------
	/**
     * Assigns the current indices of each node within the given list of nodes.
     * @param layer the list of nodes.
     * @param positions receives the index of each node.
     */
	private final void assignIndices(DoublyLinkedList layer, int[] positions) {
		int index = 0;
		for (ListCell nodeCell = layer.firstNode(); nodeCell != null; nodeCell = nodeCell.next()) {
			Node node = (Node) nodeCell.getValue();
			positions[node.index()] = index++;
		}
	}
	
	/**
     * Applies the given node order on all layers of this sequencer's graph.
     * @param order index of each node in its respective layer.
     */
    private final void applyOrder(final int[] order) {
        copyOrder(order, indexInLayer);
        for (int i = 0; i < layers.length; i++) {
            applyLayerOrder(layers[i], indexInLayer);
        }
    }
    
    /**
     * Applies the given node order on the given list of nodes.<br><br>
     * <b>Note:</b>This re-sort operation does not allow multiple indices for
     * different nodes.
     * 
     * @param layer the list of nodes to be sorted.
     * @param positions the new index of each node in the given list.
     */
    private final void applyLayerOrder(DoublyLinkedList layer, int[] positions) {
		for (ListCell nodeCell = layer.firstNode(); nodeCell != null; nodeCell = nodeCell.next()) {
			Node node = (Node) nodeCell.getValue();
			// The indices must form a permutation of 0..size-1 for this layer. A duplicate
			// overwrites one slot and leaves another holding a node from an earlier call.
			nodeBuffer[positions[node.index()]] = node;
		}
		ListCell nodeCell = layer.firstNode();
		for (int i = 0; nodeCell != null; nodeCell = nodeCell.next(), i++) {
			nodeCell.setValue(nodeBuffer[i]);
		}
    }
    
    /**
     * Copies the given array of indices.
     * @param source the array holding the current order of each element.
     * @param target the array receiving the order of each element.
     */
    private final void copyOrder(final int[] source, final int[] target) {
        System.arraycopy(source, 0, target, 0, source.length);
    }
    
    /**
     * Sorts the nodes of the given list with the given comparator and stores
     * the new index of each node.
     * 
     * @param layer the list of <code>Node</code>s.
     * @param indexInLayer receives the new index of each node.
     * @param c the comparator.
     */
    private final void sortLayer(final DoublyLinkedList layer, final int[] indexInLayer, final Comparator c) {
		int count = 0;
		for (ListCell nodeCell = layer.firstNode(); nodeCell != null; nodeCell = nodeCell.next()) {
			nodeBuffer[count++] = (Node) nodeCell.getValue();
		}
		// Arrays.sort on objects is stable, so nodes the comparator finds equal keep their current
		// order.
		Arrays.sort(nodeBuffer, 0, layer.size(), c);
		count = 0;
		for (ListCell nodeCell = layer.firstNode(); nodeCell != null; nodeCell = nodeCell.next()) {
			Node node = nodeBuffer[count];
			nodeCell.setValue(node);
			indexInLayer[node.index()] = count++;
		}
	}
    
    // --------------------------------------------------------------
    //  Internal comparators
    // --------------------------------------------------------------
	
	/**
	 * Compares nodes by their position values.
	 */
	static final class PositionComparator implements Comparator {
		
		final float positions[];
		
		/**
		 * Initiates this comparator.
		 * 
		 * @param positions the weight of each node, indexed by node index.
		 */
		PositionComparator(float[] positions) {
			// Keeps the array it is given, so later writes into positions change the order this
			// comparator yields.
			this.positions = positions;
		}
		/**
		 * @return Returns -1 if o1 is smaller than o2;
		 * 		0 if o1 is equal to o2;
		 * 		+1 if o1 is greater than o2.
		 */
		public int compare(final Object o1, final Object o2) {
			// Uses the sign of the float difference, since casting a difference of 0.3 to int
			// would make it 0 and the nodes equal.
			float f = positions[((Node) o1).index()] - positions[((Node) o2).index()];
			return f > 0 ? 1 : (f < 0 ? -1 : 0);
		}
	}
	/**
	 * Compares edges by port rank, port order, target index and a second
	 * port rank and order.
	 */
	static final class PortOrderComparator implements Comparator {
		
		final int[] targetPositions;

		/**
		 * Port rank compared first. Indexed by edge index.
		 */
		final byte[] first;
		
		/**
		 * Port rank compared after the target index. Indexed by edge index.
		 */
		final byte[] second;
		
		final int[] keyA;
		final int[] keyB;
		
		PortOrderComparator(int[] indices, byte[] edgeRanks, int[] edgeOrders, byte[] fixedEdgeRanks, int[] tempOrders) {
			targetPositions = indices;
			first = edgeRanks;
			second = fixedEdgeRanks;
			keyA = edgeOrders;
			keyB = tempOrders;
		}
		/**
		 * @return Returns a negative value if o1 is smaller than o2;
		 * 		0 if o1 is equal to o2;
		 * 		a positive value if o1 is greater than o2.
		 */
		public int compare(final Object o1, final Object o2) {
			Edge e1 = (Edge) o1;
			Edge e2 = (Edge) o2;
			
			int idx1 = e1.getIndex();
			int idx2 = e2.getIndex();
			
			// Ranks are bytes, so the difference cannot overflow.
			int val = first[idx1] - first[idx2];
			if (val != 0) {
				return val;
			} else {
				int p1 = keyA[idx1];
				int p2 = keyA[idx2];
				// A positive order sorts before an unset one (0 or less), and positive orders sort
				// ascending. Example: 3 vs 0 gives -1, and 2 vs 5 gives -3.
				if (p1 > 0) {
					if (p2 > 0) {
						return p1 - p2;
					} else {
						return -1;
					}
				} else if (p2 > 0) {
					return 1;
				}
				
				val = targetPositions[e1.getTarget().index()] - targetPositions[e2.getTarget().index()];
				if (val != 0) {
					return val;
				} else {
					int s1 = second[idx1]; 
					int s2 = second[idx2];
					val = s1 - s2;
					if (val != 0) {
						return val;
					} else {
						int k1 = keyB[idx1];
						int k2 = keyB[idx2];
						if (k1 > 0) {
							if (k2 > 0) {
								return k1 - k2;
							} else {
								return -1;
							}
						} else if (k2 > 0) {
							return 1;
						}
					}
				}
			}
			return 0;
		}
	}
	
	/**
	 * Compares edges by fixedEdgeRanks, then tempOrders, then source offset, then edgeRanks, then
	 * edgeOrders. A positive order sorts before an unset one.
	 */
	static class NodeOrderComparator implements Comparator {
		final byte[] second, first;
		final int[] keyA, keyB;
		
		final int[] sourceOffsets;
		
		NodeOrderComparator(int[] indices, byte[] edgeRanks, int[] edgeOrders, byte[] fixedEdgeRanks, int[] tempOrders) {
			sourceOffsets = indices;
			second = edgeRanks;
			first = fixedEdgeRanks;
			keyA = edgeOrders;
			keyB = tempOrders;
		}
		/**
		 * @return Returns a negative value if o1 is smaller than o2;
		 * 		0 if o1 is equal to o2;
		 * 		a positive value if o1 is greater than o2.
		 */
		public int compare(final Object o1, final Object o2) {
			Edge e1 = (Edge) o1;
			Edge e2 = (Edge) o2;
			
			int idx1 = e1.getIndex();
			int idx2 = e2.getIndex();
			
			int val = first[idx1] - first[idx2];
			if (val != 0) {
				return val;
			} else {
				int p1 = keyB[idx1];
				int p2 = keyB[idx2];
				if (p1 > 0) {
					if (p2 > 0) {
						return p1 - p2;
					} else {
						return -1;
					}
				} else if (p2 > 0) {
					return 1;
				}
				
				val = sourceOffsets[e1.getSource().index()] - sourceOffsets[e2.getSource().index()];
				if (val != 0) {
					return val;
				} else {
					int s1 = second[idx1]; 
					int s2 = second[idx2];
					val = s1 - s2;
					if (val != 0) {
						return val;
					} else {
						int k1 = keyA[idx1];
						int k2 = keyA[idx2];
						if (k1 > 0) {
							if (k2 > 0) {
								return k1 - k2;
							} else {
								return -1;
							}
						} else if (k2 > 0) {
							return 1;
						}
					}
				}
			}
			return 0;
		}
	}
}
