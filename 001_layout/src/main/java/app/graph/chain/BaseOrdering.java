package app.graph.chain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.core.EdgeCursor;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;

/**
 * The default order: nodes and the edges of each node as the graph holds them when
 * {@link #embed} is called.
 */
class BaseOrdering implements OrderingBase {

  private ArrayList nodes = new ArrayList();

  /**
   * node to the list of its edges.
   */
  private HashMap edges = new HashMap();

  public void embed( Graph graph ){
    nodes.clear();
    edges.clear();
    for ( Segment ns = graph.nodes(); ns.isValid(); ns.next() ) {
      Node n = ns.getHead();
      nodes.add( n );
      ArrayList list = new ArrayList();
      for ( EdgeCursor ec = n.edges(); ec.isValid(); ec.next() ) {
        list.add( ec.edge() );
      }
      edges.put( n, list );
    }
  }

  public Iterator getNodes(){
    return nodes.iterator();
  }

  public Iterator getEdges( Node node ){
    return ( (ArrayList) edges.get( node ) ).iterator();
  }
}
