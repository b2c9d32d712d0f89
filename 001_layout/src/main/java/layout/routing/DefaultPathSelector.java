package layout.routing;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.Edge;
import app.core.EdgeList;
import app.core.EdgePath;
import app.core.Segment;
import app.core.EdgeCursor;
import app.dominators.BfsLayering;
import app.dominators.Connectivity;
import app.labellayout.LayoutGraph;

/**
 * Layers the graph by breadth first search and reverses the edges that point
 * from a higher to a lower layer.
 */
public class DefaultPathSelector implements PathSelector {
   /** Key of a data map marking the nodes the layering starts from. */
   public static final Object START_NODES_KEY = new Object();

   public int selectPaths(LayoutGraph g, AttributeAccessor layering, EdgeList order) {
      // An empty graph returns 0 without clearing order.
      if (g.isEmpty()) {
         return 0;
      }
      Object o = null;
      DataMap2 marks = g.getDataMap(START_NODES_KEY);
      EdgePath starts = new EdgePath();
      if (marks != null) {
         Segment nc = g.nodes();
         while (nc.ok()) {
            if (marks.isValid(nc.node())) {
               starts.add(nc.node());
            }
            nc.next();
         }
      }
      // This is reached when there is no marks map or when no node is marked.
      if (starts.isEmpty()) {
         // each component starts at its nodes without incoming edges, or else at its first node
         EdgePath[] components = Connectivity.connectedComponents(g);
         for (int i = 0; i < components.length; i++) {
            EdgePath component = components[i];
            boolean found = false;
            Segment nc = component.nodes();
            while (nc.ok()) {
               if (nc.node().inDegree() == 0) {
                  starts.add(nc.node());
                  found = true;
               }
               nc.next();
            }
            // A component in which every node has an incoming edge, such as a cycle, still gets
            // one start node.
            if (!found) {
               starts.add(component.getFirstNode());
            }
         }
      }
      EdgePath[] layers = BfsLayering.assignLayers(g, starts, layering);
      // After this call, order holds exactly the edges that this call reversed.
      order.clear();
      EdgeCursor ec = g.edges();
      while (ec.ok()) {
         Edge e = ec.edge();
         // Only edges pointing strictly to a lower layer are reversed. Edges within one layer are
         // kept.
         if (layering.getInt(e.source()) > layering.getInt(e.target())) {
            order.addEdge(e);
            g.reverseEdge(e);
         }
         ec.next();
      }
      return layers.length;
   }
}
