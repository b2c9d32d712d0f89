package layout.routing;

import app.core.AttributeAccessor;
import app.core.Edge;
import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Node;
import app.core.Segment;
import app.dominators.Acyclic;
import app.dominators.Connectivity;
import app.dominators.RankingFacade;
import app.labellayout.LayoutGraph;
import app.util.GraphPruner;

/**
 * Layers a directed graph: the edges that close a cycle in a depth-first search are reversed, then
 * every node gets a layer below all its predecessors. In layering mode 2 the layers are ranked
 * so that the total edge length is minimal; in any other mode each node goes to the layer after
 * its longest path from a source.
 */
public class DefaultLayerer implements PathSelector
{
  private byte layeringMode;

  public void setLayeringMode( byte mode )
  {
    this.layeringMode = mode;
  }

  public int selectPaths( LayoutGraph g, AttributeAccessor layering, EdgeList reversedEdges )
  {
    if( g.nodeCount() == 0 )
    {
      return 0;
    }
    reverseCycleEdges( g, reversedEdges );
    if( layeringMode == 2 && Connectivity.isConnected( g ) )
    {
      // the ranking takes no self-loops: they are out while it runs
      GraphPruner loops = new GraphPruner( g );
      loops.removeMarkedEdges();
      int layerCount = RankingFacade.rank( g, layering, null, null );
      loops.unhideAll();
      return layerCount;
    }
    // longest path from the sources, in topological order
    int layerCount = 0;
    for( Segment nodes = Acyclic.topologicalSort( g ).nodes(); nodes.ok(); nodes.next() )
    {
      Node n = nodes.node();
      int layer = 0;
      for( EdgeCursor ec = n.inEdges(); ec.ok(); ec.next() )
      {
        Edge e = ec.edge();
        if( e.getSource() != n )
        {
          layer = Math.max( layer, layering.getInt( e.getSource() ) + 1 );
        }
      }
      layering.setInt( n, layer );
      layerCount = Math.max( layerCount, layer + 1 );
    }
    return layerCount;
  }

  /**
   * Reverses each edge that leads back to a node still open in a depth-first search over the
   * outgoing edges, and records it in reversedEdges. Self-loops stay.
   */
  private void reverseCycleEdges( LayoutGraph g, EdgeList reversedEdges )
  {
    int[] state = new int[g.nodeCount()];
    Node[] nodeStack = new Node[g.nodeCount()];
    EdgeCursor[] edgeStack = new EdgeCursor[g.nodeCount()];
    EdgeList backEdges = new EdgeList();
    for( Segment roots = g.nodes(); roots.ok(); roots.next() )
    {
      Node root = roots.node();
      if( state[ root.index() ] != 0 )
      {
        continue;
      }
      int top = 0;
      nodeStack[ 0 ] = root;
      edgeStack[ 0 ] = root.outEdges();
      state[ root.index() ] = 1;
      while( top >= 0 )
      {
        EdgeCursor ec = edgeStack[ top ];
        if( !ec.ok() )
        {
          state[ nodeStack[ top ].index() ] = 2;
          top--;
          continue;
        }
        Edge e = ec.edge();
        ec.next();
        Node t = e.getTarget();
        if( state[ t.index() ] == 0 )
        {
          top++;
          nodeStack[ top ] = t;
          edgeStack[ top ] = t.outEdges();
          state[ t.index() ] = 1;
        }
        else if( state[ t.index() ] == 1 && t != e.getSource() )
        {
          backEdges.add( e );
        }
      }
    }
    for( EdgeCursor ec = backEdges.edges(); ec.ok(); ec.next() )
    {
      g.reverseEdge( ec.edge() );
      reversedEdges.add( ec.edge() );
    }
  }
}
