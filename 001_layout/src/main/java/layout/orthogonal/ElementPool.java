/*
 * Recycles graph edges and nodes. Release methods remove an element from the graph and push it
 * onto an array stack. Obtain methods pop the most recently released element and reinsert it, and
 * create a new one only when the stack is empty. Releasing a port first releases its incident
 * edges, so those edges become reusable too.
 */
package layout.orthogonal;

import app.core.Edge;
import app.core.Graph;
import app.core.Node;

/**
 * Reuses removed edges and nodes of a graph instead of creating new ones.
 */
class ElementPool {
    /**
     * Stack storage: only indices below edgeCount and portCount hold pooled elements, with the top
     * at count minus one.
     */
    Edge[] edges;
    Node[] ports;
    int edgeCount;
    int portCount;

    private Graph graph;

    public ElementPool(Graph graph) {
       this.graph = graph;
       this.edges = new Edge[200];
       this.edgeCount = 0;
       this.ports = new Node[200];
       this.portCount = 0;
    }

    public Edge obtainEdge(Node source, Node target){
       if (edgeCount == 0) {
          return graph.createEdge(source, target);
       } else {
          // The reused edge is rewired to the requested ends before it is put back into the graph.
          Edge e = this.edges[--this.edgeCount];
          graph.changeEdge(e, source, target);
          graph.reInsertEdge(e);
          return e;
       }
    }


    public void releaseEdge(Edge e){
       graph.removeEdge(e);
       if (edgeCount >= edges.length) {
          // Doubles the capacity when full; for example, 200 pooled edges grow the array to 400.
          Edge[] newList = new Edge[2 * this.edgeCount];
          System.arraycopy(this.edges, 0, newList, 0, this.edges.length);
          this.edges = newList;
        }

        edges[this.edgeCount++] = e;
    }

    public Node obtainPort(){
       if (this.portCount == 0) {
          return graph.createNode();
       } else {
          Node n = this.ports[--this.portCount];
          graph.reInsertNode(n);
          return n;
       }
    }

    public void releasePort(Node n) {
       // These loops end only because removing an edge lowers the node's degree.
       while(n.inDegree() > 0) {
          releaseEdge(n.firstInEdge());
       }
       while(n.outDegree() > 0) {
          releaseEdge(n.firstOutEdge());
       }

       graph.removeNode(n);
       if (this.portCount >= this.ports.length) {
          Node[] newList = new Node[2 * this.portCount];
          System.arraycopy(this.ports, 0, newList, 0, this.ports.length);
          this.ports = newList;
       }

       this.ports[this.portCount++] = n;
   }
}
