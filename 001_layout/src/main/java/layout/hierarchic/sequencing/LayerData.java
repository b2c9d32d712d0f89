/*
 * Declares per-position access to port distributors, coordinate bounds, extents and counts of a
 * layer, along with access to its nodes and edges and a way to add an edge.
 */
package layout.hierarchic.sequencing;

import app.core.Edge;
import app.core.EdgeList;
import app.core.ListCell;

interface LayerData
{
  PortDistributor getFirstNode( int pos );
  
  PortDistributor getLastNode( int pos );
  
  PortDistributor getNodeAt( int pos );
  
  double getMinCoordinate( int from );
  
  double getMaxCoordinate( int to );
  
  double getExtent( int from );
  
  int getCount( int pos );

  EdgeList getNodes( );
  
  void addEdge( Edge edge );
  
  ListCell getEdges( );
}
