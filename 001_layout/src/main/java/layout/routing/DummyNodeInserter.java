/*
 * Wraps another Drawer and, for one drawing pass, adds temporary nodes to the layer lists and the
 * graph. A node with an even number of out edges gets an added node in the next layer, between the
 * targets of its two middle edges. A node with an even number of in edges gets one in the previous
 * layer, between the sources of its two middle edges. The layer map is updated for each added
 * node, and the delegate draws the enlarged graph. Afterwards every added node is taken out of its
 * layer list and the graph. The node-to-cell map and the record of added nodes exist only during
 * drawNodes.
 */
package layout.routing;

import java.util.Arrays;
import java.util.Comparator;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgePath;
import app.core.ListCell;
import app.core.Node;
import app.labellayout.LayoutGraph;
import y.util.Connection;

public class DummyNodeInserter implements Drawer
{

  protected Drawer           delegate;

  /**
   * Set by setLayerIndex, and reset to null at the end of each drawNodes call.
   */
  protected AttributeAccessor layerMap;

  /**
   * Connection records pairing each added node with the layer list it was inserted into, so
   * restoreSwappedEdges can undo each insertion.
   */
  private EdgePath         swappedEdges;
  /**
   * Maps every node, original or added, to its ListCell inside its layer list.
   */
  private AttributeAccessor edgeItems;
  private AttributeAccessor layerIdMap;

  public DummyNodeInserter(Drawer delegate) 
  {
    this.delegate = delegate;
  }

  public void drawNodes(LayoutGraph graph, EdgePath[] edgePaths, DataMap2 layerIds)
  {
    // Only an AttributeAccessor can be written to, which insertDummyNodes needs to record the
    // layer of each added node; any other map is rejected.
    boolean check = layerIds instanceof AttributeAccessor;

    if (check) 
    {
      this.layerIdMap = ((AttributeAccessor)layerIds);
      this.edgeItems = graph.createNodeMap();
      this.swappedEdges = new EdgePath();

      this.insertDummyNodes(graph, edgePaths, layerIdMap);
      this.delegate.drawNodes(graph, edgePaths, layerIdMap);

      // Must run after the delegate and before edgeItems is disposed, since it looks up each added
      // node's cell in that map.
      this.restoreSwappedEdges(graph, edgePaths, layerIdMap); 

      if (this.layerIdMap != layerIds) 
      {
      	throw new IllegalStateException("Expected NodeMap layerID!");
      }

      graph.disposeNodeMap(this.edgeItems);

      this.edgeItems = null;
      this.swappedEdges = null;
      this.layerMap = null;

    } else {
    	throw new IllegalStateException("Expected NodeMap layerID!");
    }
  }

  /**
   * Stores the index and also forwards it, so the delegate sees the same map.
   */
  public void setLayerIndex(AttributeAccessor layerIndex)
  {
    this.layerMap = layerIndex;
    this.delegate.setLayerIndex(layerIndex);
  }

  public void setBorderRight(double rightBorder)
  {
    this.delegate.setBorderRight(rightBorder);
  }

  public void setBorderBottom(double bottomBorder)
  {
    this.delegate.setBorderBottom(bottomBorder);
  }

  public void setBorderTop(double topBorder)
  {
    this.delegate.setBorderTop(topBorder);
  }

  public void setBorderLeft(double leftBorder)
  {
    this.delegate.setBorderLeft(leftBorder);
  }

  protected void insertDummyNodes(LayoutGraph graph, EdgePath[] newLayers, AttributeAccessor layerIds) 
  {
  	// Scratch buffer sized by the edge count, so it can hold the in or out edges of any node; only
  	// its first j entries are sorted.
  	Edge[] edgesTemp = new Edge[graph.edgeCount()];
  	// Indexed by Node.index(): the position of the node within its layer, counted from 0 at the
  	// head.
  	int[] nodeIndex = new int[graph.numberOfNodes()];

  	// remember the list cell and the position of every node within its layer
  	for (int i = 0; i < newLayers.length; ++i)    	         
    {
    	int index = 0;
    	
    	for (ListCell cell = newLayers[i].head(); cell != null; cell = cell.next())
    	{
    		this.edgeItems.set(cell.getValue(), cell);
    		nodeIndex[((Node) cell.getValue()).index()] = index;
    		++index;
    	}
    }

  	// Orders edges by the layer position of their source; sources at positions 4 and 1 compare as
  	// 3, so the second edge sorts first.
  	Comparator edgeComparator = new Comparator() {
  			public int compare(Object leftEdge, Object rightEdge) {
  												return nodeIndex[((Edge) leftEdge).getSource().index()]
  																- nodeIndex[((Edge) rightEdge).getSource().index()];
  										}
  	};
  	Comparator dummyComparator = new Comparator()
  	{
  		public int compare(Object leftEdge, Object rightEdge) {
  												return nodeIndex[((Edge) leftEdge).getTarget().index()]
  														- nodeIndex[((Edge) rightEdge).getTarget().index()];
  										}
  	};
  	
  	/*
  	 * Nodes with an even number of out edges get a dummy node between the
  	 * targets of their two middle edges in the next layer.
  	 */
  	for (int i = 0; i < newLayers.length - 1; ++i) 
    {
    	EdgePath upPath = newLayers[i + 1];
    	for (ListCell cell = newLayers[i].head(); cell != null; cell = cell.next()) {
    		Node downNode = (Node) cell.getValue();
    		
    		// Out-degree 4 gives middleLeft 1, so the sorted edges at indices 1 and 2 form the
    		// middle pair; odd degrees have a single middle edge and are skipped.
    		if (downNode.outDegree() > 1 && downNode.outDegree() % 2 == 0) {
    			int j = 0;
    			Edge edge = downNode.firstOutEdge();
    			while (edge != null) {
    				edgesTemp[j] = edge;
    				edge = edge.getNextOut();
    				j++;
    			}
    		
    			Arrays.sort(edgesTemp, 0, j, dummyComparator);

    			int middleLeft = downNode.outDegree() / 2 - 1;//select middle two 
    			Edge middleEdge = edgesTemp[middleLeft];

    			ListCell middleListCell = (ListCell) this.edgeItems.get(edgesTemp[middleLeft].getTarget());
    			
    			ListCell middleListCell2 = (ListCell) this.edgeItems.get(edgesTemp[(middleLeft + 1)].getTarget());

    			// Equal cells mean both middle edges reach the same target, so nothing is
    			// inserted.
    			if (middleListCell != middleListCell2)
    			{
    				// walk towards each other from both sides to find the middle position
    				boolean from_the_list_where_Comparator_drived = true;
    				// The left cell steps forward and the right cell steps back, in turn, until
    				// they meet. This relies on the sort putting the left cell first. Targets at
    				// positions 2 and 5 go to 3, then 4, then 4, meeting at 4; positions 2 and 3
    				// meet at 3 after one step.
    				while (middleListCell != middleListCell2) {
    					if (from_the_list_where_Comparator_drived) {
    						from_the_list_where_Comparator_drived = false;
    						middleListCell = middleListCell.next();
    					} else {
    						from_the_list_where_Comparator_drived = true;
    						middleListCell2 = middleListCell2.previous();
    					}
    				}
    				Node dummy = graph.createNode();
    				// Recorded so that restoreSwappedEdges can later remove the node from upPath
    				// and from the graph.
    				this.swappedEdges.add(Connection.create(dummy, upPath));

    				// The returned cell is stored so the added node can be found in upPath later.
    				this.edgeItems.set(dummy, upPath.insert(dummy, middleListCell));
    				layerIds.set(dummy, i + 1);
    				graph.placeEdge(downNode, middleEdge, dummy, null, 0, 0);
    				graph.setCenter(dummy, 0.0D, 0.0D);
    			}
    		}
    	}
    }  	

  	// the same as above for in edges, in reverse order
  	for (int i = newLayers.length - 1; i >= 1; --i) {
  		EdgePath upPath = newLayers[(i - 1)];
  		for (ListCell cell = newLayers[i].head(); cell != null; cell = cell.next()) {
  			Node n = (Node) cell.getValue();
  			if (n.inDegree() > 1 && n.inDegree() % 2 == 0) {
  				int j = 0;
  				Edge edge = n.firstInEdge();
  				while (edge != null) {
  					edgesTemp[j] = edge;
  					edge = edge.getNextIn();
  					++j;
  				}
  				Arrays.sort(edgesTemp, 0, j, edgeComparator);

  				// In-degree 2 gives index2 0, pairing the sorted in edges at indices 0 and 1.
  				int index2 = n.inDegree() / 2 - 1;

  				Edge specificEdge = edgesTemp[index2];

  				ListCell listCell = (ListCell) this.edgeItems.get(edgesTemp[index2].getSource());
  				
  				ListCell listCell2 = (ListCell) this.edgeItems.get(edgesTemp[(index2 + 1)].getSource());

  				if (listCell != listCell2) {
  					boolean retrive = true;
  					while (listCell != listCell2) {
  						if (retrive) {
  							retrive = false;
  							listCell = listCell.next();
  						} else {
  							retrive = true;
  							listCell2 = listCell2.previous(); 
  						}
  					}
  					Node dummy = graph.createNode();
  					this.swappedEdges.add(Connection.create(dummy, upPath));

  					this.edgeItems.set(dummy, upPath.insert(dummy, listCell));

  					layerIds.set(dummy, i - 1);

  					graph.placeEdge(dummy, null, n, specificEdge, 0, 0);
  					graph.setCenter(dummy, 0.0D, 0.0D);
  				}
  			}
  		}
  	}  	
  }

  protected void restoreSwappedEdges(LayoutGraph graph, EdgePath[] paths, AttributeAccessor layerIds)
  {
    ListCell lc;
    // Each added node is taken out of the layer list recorded for it, using its cell from
    // edgeItems, and is then deleted from the graph.
    for (lc = this.swappedEdges.head(); lc != null; lc = lc.next())
    {
      Connection c = (Connection)lc.getValue();
      Node node = (Node)c.node;

      ListCell ln = (ListCell)this.edgeItems.get(node);
      ((EdgePath)c.edgePath).remove(ln);

      graph.removeNode(node);
    }
  }

  public Drawer getDelegate()
  {
    return this.delegate;
  }

  public void setDelegate(Drawer delegate)
  {
    this.delegate = delegate;
  }
}
