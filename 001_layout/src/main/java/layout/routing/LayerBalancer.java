package layout.routing;

import java.util.Comparator;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgePath;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import app.dominators.Acyclic;
import geom.Point;
import app.util.Log;

/**
 * Lays out each row from left to right, then shifts nodes right towards the median of their
 * neighbours in the adjacent rows.
 */
public class LayerBalancer extends AbstractCostModel {

  /**
   * Every node of a dummy chain gets the same center x, so each chain is drawn as one straight
   * vertical run.
   */
  protected void assignCosts(EdgePath[] currentPaths, DataMap2 currentRowIndices)
  {
    this.placeGroups(this.graph, currentPaths);

    /*
     * Build an auxiliary graph in which every chain of dummy nodes is merged
     * into a single node. Its edges follow the node order within the rows.
     */
    Graph newGraph = new Graph();
    AttributeAccessor pathMap = newGraph.createNodeMap();
    buildChains(this.graph, currentPaths, newGraph, pathMap);


    /*
     * Then, assign coords to the nodes in topological order of the auxiliary graph
     */
    EdgePath sortedRows = Acyclic.topologicalSort(newGraph);

    // Holds the next free x per row index, starting at 0.
    double[] startX = new double[currentPaths.length];
    Segment segment = sortedRows.segment();
    for (; segment.valid(); segment.next()) {
      EdgePath p = (EdgePath) pathMap.get(segment.getHead());
      double maxRight = 0.0;

      for (Segment segment2 = p.segment(); segment2.valid(); segment2.next()) {
        Node node = segment2.getHead();

        // Candidate center is the row's next free x plus half the node width. With startX 25 and
        // width 20, the candidate is 35.
        maxRight = Math.max(maxRight,
        										startX[currentRowIndices.getInt(node)] + this.graph.getWidth(node) / 2.0);
      }

      for (Segment segment2 = p.segment(); segment2.valid(); segment2.next()) {
        Node node = segment2.getHead();

        this.graph.setCenter(node, maxRight, this.graph.getCenterY(node));
        // With center 35, width 20 and preferredLength 5, the row's next free x becomes 35 + 10 +
        // 5 = 50.
        startX[currentRowIndices.getInt(node)] = (maxRight + this.graph.getWidth(node) / 2.0 + preferredLength);
      }
    }

    // Balancing starts from this left-packed placement and only moves nodes to the right.
    balanceLayout(currentPaths);
  }


  /**
   * Creates a node of h for every original node and for every chain of dummy nodes
   * of g. The nodes that belong to a node of h are stored in order in
   * tree_nodes_to_chains. Edges of h connect neighbours within a row.
   */
  void buildChains(Graph g, EdgePath[] paths, Graph h,
  								 AttributeAccessor tree_nodes_to_chains) {
  	// Maps each node of g to its node in h; disposed before returning.
  	AttributeAccessor node_in_row = g.createNodeMap();

  	for (Segment segment = g.nodeSegment(); segment.valid(); segment.next()) {
  		Node node = segment.getHead();
    	if (isDummyNode(node))
    	{

    		Node item; 
    		// A dummy already reached by an earlier chain walk is skipped, so each chain gets
    		// exactly one node in h.
    		if (node_in_row.get(node) == null) {   // not seen yet
    			
    			EdgePath chain = new EdgePath();
    			chain.add(node);
    			item = h.createNode();

    			node_in_row.set(node, item);
          	
    			Node pred;
    			// The walk stops at the first node that does not have exactly one in edge and one
    			// out edge, so a chain is a maximal run of such nodes.
    			for (pred = node.firstInEdge().getSource(); isDummyNode(pred); pred = pred.firstInEdge().getSource()) {
    				node_in_row.set(pred, item);
    				chain.addFirst(pred);
    			}
    			for (Node succ = node.firstOutEdge().getTarget(); isDummyNode(succ); succ = succ.firstOutEdge().getTarget())
    			{
    				node_in_row.set(succ, item); 
    				chain.addLast(succ);
    			}

    			tree_nodes_to_chains.set(item, chain); 
    		}
    	} else {
    		Node pred = h.createNode();
    		EdgePath singleNodePath = new EdgePath();
    		singleNodePath.add(node);//original nodes
    		node_in_row.set(node, pred);
    		tree_nodes_to_chains.set(pred, singleNodePath);
    	}
    }

    // For each node of h, its 1-based position in the last row processed so far; 0 means it has
    // not appeared in any row yet.
    int[] iteratorByRow = new int[g.nodeCount()];

    for (int i = 0; i < paths.length; ++i) {
    	EdgePath row = paths[i];
    	int maxLeft_seens = 0;
    	Segment segment = row.segment();
    	for (segment.toFirst(); segment.valid(); segment.next())  {
    		Node node1 = segment.getHead();
    		Node tree_node = (Node) node_in_row.get(node1);
        	
    		int id_forthis_chain = iteratorByRow[tree_node.index()];
    		   
    		if (id_forthis_chain != 0)
    		{
    			// The chain stood further left in an earlier row than a chain already passed in
    			// this row, so the two rows order them differently.
    			if (id_forthis_chain < maxLeft_seens) {
    				// the chain conflicts with the order of this row: move its remaining part to a new node
    				Node pred = h.createNode();
    				EdgePath oldChain = (EdgePath) tree_nodes_to_chains.get(tree_node);
    				EdgePath path = new EdgePath();
    				tree_nodes_to_chains.set(pred, path);
    				for (Node succ = node1; isDummyNode(succ); succ = succ.firstOutEdge().getTarget()) {

    					node_in_row.set(succ, pred);
    					path.addLast(succ);
    					oldChain.removeLast();
    				}
    			} else {
    				maxLeft_seens = id_forthis_chain;
    			}
    		}
    	}

    	// Second pass links consecutive nodes of the row in h and numbers them 1, 2, 3, and so on.
    	segment.toFirst();
    	
    	Node pred = (Node) node_in_row.get(segment.getHead());

    	int maxLeft_unseens;
    	iteratorByRow[pred.index()] = (maxLeft_unseens = 1);
    	for (segment.next(); segment.valid(); segment.next()) 
    	{
    		Node succ = (Node) node_in_row.get(segment.getHead());
        	
    		// Two nodes that are neighbours in several rows are joined by only one edge.
    		if (pred.getEdgeTo(succ) == null) {
    			h.createEdge(pred, succ);
    		}

    		iteratorByRow[succ.index()] = (++maxLeft_unseens);

    		pred = succ;
    	}
    }
    
    g.disposeNodeMap(node_in_row);     
  }

  /**
   * Checks whether the specified node is a dummy node with exactly one incoming
   * and one outgoing edge.
   */
  private boolean isDummyNode(Node node) {
    // Any node with exactly one in edge and one out edge counts, including an original node of
    // that degree.
    return (node.inDegree() == 1) && (node.outDegree() == 1);
  }

  /**
   * Runs three passes: down, each node moves towards its successors; up, towards its predecessors. A
   * node only moves right and never closer to its right neighbour than preferredLength.
   */
  void balanceLayout(EdgePath[] paths)
  {
    Log.log(this, "balanceLayout");
    
    // orders out edges by the x coordinate of their targets
    Comparator ecomp = new Comparator()
    {
      public int compare(Object firstObj, Object secondObj)
      {
        Node firstEdge = ((Edge)firstObj).getTarget();
        Node secondEdge = ((Edge)secondObj).getTarget();
        // The cast truncates, so centers less than 1 apart compare as equal.
        return (int)(graph.getCenterX(firstEdge) - graph.getCenterX(secondEdge));
      }
      
    };
    		        
    // orders in edges by the x coordinate of their sources
    Comparator ecomp2 = new Comparator()
    {
      public int compare(Object firstObj, Object secondObj)
      {
        Node firstEdge = ((Edge)firstObj).getSource();
        Node secondEdge = ((Edge)secondObj).getSource();

        return (int)(graph.getCenterX(firstEdge) - graph.getCenterX(secondEdge));
      }
      
    };
    
    //sort 
    for (Segment seg = graph.nodeSegment(); seg.valid(); seg.next()){
    	Node node = seg.getHead();
      // medianCenterX steps to the middle entry, so the edges must be ordered by x first.
      node.sortOutEdges(ecomp);
      node.sortInEdges(ecomp2);
    }    
    
    for (int countPass = 0; countPass < 3; ++countPass)
    {     
      // down
      for (int i = 0; i < paths.length - 1; ++i)
      {
        // The rightmost node of a row has no right neighbour to bound it.
        double limit = Double.MAX_VALUE;
        Segment segment = paths[i].segment();

        Log.log(this, "ROW : " + i);
        // walk the row from right to left and move each node towards the median of its neighbours
        for (segment.toLast(); segment.valid(); segment.previous()) 
        {
          Node currentNode = segment.getHead();
          
          Log.log(this, "balancing node " + currentNode + " old centerX = "+ graph.getCenter(currentNode).getX());
          
          if (!isDummyNode(currentNode))
          {
          	double deltaLength = this.medianCenterX(currentNode, currentNode.successors()) - this.graph.getWidth(currentNode) / 2.0D;

          	Log.log(this, "medianX = " + deltaLength + "  upperLimitX = " + limit);
          	
          	//delimit the deltaLength 
          	double toMinX = Math.min(deltaLength, limit - this.graph.getWidth(currentNode));
          	
          	deltaLength = Math.max(this.graph.getX(currentNode), toMinX);
            
            Log.log(this, "node " + currentNode + " previous posX = " + this.graph.getCenterX(currentNode) + " freshX = " + deltaLength);
            
            this.graph.setLocation(currentNode,
            															new Point(deltaLength,
            																				this.graph.getY(currentNode)));
          }

          // Uses this node's final center, moved or not, to bound the next node to its left.
          limit = this.graph.getX(currentNode) - getPreferredLength();
        }
      }

      // up 
      for (int i = paths.length - 1; i > 0; --i)
      {
        double currentNode = Double.MAX_VALUE;
        Segment segment = paths[i].segment();

        segment.toLast();

        while (segment.valid()) 
        {
          Node node = segment.getHead();

          if (!isDummyNode(node)) {
          	double delta = medianCenterX(node, node.predecessors()) - this.graph.getWidth(node) / 2.0D;


          	double toMaximizeX = Math.min(delta, currentNode - this.graph.getWidth(node));

            delta = Math.max(this.graph.getX(node), toMaximizeX);

            this.graph.setLocation(node, new Point(delta,graph.getY(node)));
          }

          currentNode = this.graph.getX(node) - getPreferredLength();

          segment.previous();
        }
      }
    }

  }

  /**
   * Returns the node's own x when there are no edges, so the node stays in place. Otherwise it
   * steps (size - 1) / 2 times: 3 or 4 entries both give entry 1. Moves the given segment forward.
   */
  double medianCenterX(Node root, Segment inEdges)
  {

    double position;
    if (!inEdges.valid()) {
      position = this.graph.getCenter(root).getX();
    }
    else
    {
      // advance to the median entry
      for (int i = (inEdges.size() - 1) / 2; i > 0; --i)
      {
        inEdges.next();
      }
      position = this.graph.getCenter(inEdges.getHead()).getX();
    }
    return position;
  }
}
