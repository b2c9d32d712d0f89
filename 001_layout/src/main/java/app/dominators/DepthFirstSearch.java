package app.dominators;

import app.core.AttributeAccessor;
import app.core.DataMap;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;

/**
 * A depth-first search (DFS) over a graph that allows easy extension of the
 * search.
 * <p>
 * The search reports its progress through protected hook methods that
 * subclasses may override:
 *    {@link #onNodeDiscovered(Node,int)} <br>
 *    {@link #onEdgeSkipped(Edge,Node)}<br>
 *    {@link #onEdgeTraversed(Edge,Node,boolean)}<br>
 *    {@link #onNodeFinished(Node,int,int)}<br>
 *    {@link #onRootStarted(Node)}<br>
 * <p>
 * The node states of a running search are kept in a node map and, if edges
 * are not reused, the used edges in an edge map. Both are allocated when a
 * search starts and disposed when it ends.
 *
 * @see #setVisitAllNodes
 * @see #setReuseEdges
 */
public class DepthFirstSearch {
    
    /**
     * When true, no edge map is allocated and edges are followed from source to target only.
     */
    private boolean reuseEdges;
     
    private boolean visitAllNodes;
    
    private int preorderCounter;
    private int postorderCounter;
    private DataMap edgeStates;
    protected AttributeAccessor nodeStates;
    
    // node states
    protected static final Object UNVISITED = null;
    /**
     * States are compared by identity. UNVISITED is null, so a node with no stored state counts as
     * unvisited.
     */
    protected static final Object VISITED = new Object();
    protected static final Object FINISHED = new Object();
    
    /**
     * Creates a new depth first search operation for a graph.
    */
    public DepthFirstSearch() {
        this.reuseEdges   = false;
        this.visitAllNodes  = true;
    }

    /**
     * If set to true, the search only follows outgoing edges.
     * If set to false (the default), edges are followed in both directions
     * and every edge is used at most once.
    */
    public void setReuseEdges(boolean bool) {
        reuseEdges = bool;
    }
    
    /**
     * Sets whether all nodes in the graph are visited.
     * 
     * If visitAllNodes is true (the default), the search continues with 
     * unvisited nodes after all nodes reachable from the start node are
     * finished, so every node in the graph is visited.
     * <p>
     * If visitAllNodes is false, only the nodes reachable from the start
     * node are visited.
     *
     * @param b flag
     */
    public void setDirected(boolean directed) { setReuseEdges(directed); }

    public void setVisitAllNodes(boolean b) { 
        this.visitAllNodes = b;
    }
    
    /**
     * Runs the depth first search algorithm starting from the first node
     * of the graph. Does nothing on a graph without nodes.
     */
    public void search(Graph graph) {
        if (graph.nodeCount() == 0) {
            return;
        }
        searchFrom(graph, graph.firstNode());
    } 
    
    /**
     * Runs the depth-first-search algorithm starting from a given node.
     * Does nothing if start is null.
     *
     * @param graph the graph to search
     * @param start the node from which the search starts
     */
    public void searchFrom(Graph graph, Node start) { 
        
        // if no start node is given we are done
        if (start == null) {
            return;
        }
        // allocate maps for the node and edge states
        this.nodeStates = graph.createNodeMap();
         
        if (!reuseEdges) {
             edgeStates  = graph.createEdgeMap();
        }
        
        // the stack starts small and grows whenever it is too small
         
        preorderCounter  = 0;
        postorderCounter = 0;
        // The initial capacity is at most 60. push grows the stack as needed.
        int initialSize = Math.min(60, graph.N() + 3);
        DfsStack stack = new DfsStack(initialSize);       
        // The finally block disposes the maps even if a hook throws.
        try {
            // traverse from the start node and go on with further components if requested
        
            traverseFrom(stack, start);
        
            if (visitAllNodes) {
                for (Segment nodes = graph.nodes(); nodes.hasNext(); nodes.next()) {
                    Node n = nodes.getHead(); 
                    // Only roots after the start node get onRootStarted.
                    if (nodeStates.get(n) == UNVISITED) {
                        // unvisited node found, start a new traversal from there
                        onRootStarted(n);
                        traverseFrom(stack, n);
                    }
                }
            }
        }
        finally {
            graph.disposeNodeMap(nodeStates);
            // The state map is released and cleared, so hooks must not read nodeStates after the
            // search.
            nodeStates = null;; 
            if (!reuseEdges) {
                graph.disposeEdgeMap(edgeStates);
                edgeStates  = null;
            }
        }
    }
    
    // Returns the next edge of u to explore after e and updates the state:
    // 0 = start, 1 = outgoing edges only, 2 = outgoing edges followed by
    // incoming edges, 3 = incoming edges
    private final Edge nextEdge(Node u, Edge e, byte[] state) {
        switch (state[0]) {
          case 0:
            if (reuseEdges) {
                // only outgoing edges
                state[0] = 1;
                return u.firstOut();
            }
            else {
                // outgoing edges first, then incoming edges
                Edge f = u.firstOut();
                if (f != null) {
                    state[0] = 2;
                    return f;
                }
                else {
                    state[0] = 3;
                    return u.firstIn();
                }
            }
          case 1:
            // Outgoing edges are stepped with getNextOut and incoming edges with getNextIn.
            return e.getNextOut(); 
          case 2:
            Edge f = e.getNextOut();
            if (f == null) {
                f  = u.firstIn();
                state[0] = 3;
            }
            return f;
          case 3:
            return e.getNextIn();
        }
        // Only reached if a state outside 0 to 3 is stored.
        throw new InternalError();
    }
    
    private final void traverseFrom(DfsStack stack, Node r) {     
        // The shared one-element array and the state maps are fields, so one instance cannot run
        // two searches at once, including from inside a hook.
        byte[] state = edgeState;
        state[0] = 0;
            
        Node u = r;
        nodeStates.set(u, DepthFirstSearch.VISITED);
        onNodeDiscovered(u, ++preorderCounter);
        
        Edge firstEdge = nextEdge(u, null, state);
        // Each stack entry keeps the next edge to examine and its mode, so a node resumes where it
        // left off.
        stack.push(u, firstEdge, state[0], preorderCounter);
        
        
        while (!stack.isEmpty()) {
            Edge e = stack.topEdge();
            state[0] = stack.topState();

            while (e != null) {
                // Without reuse an edge is marked on first use and skipped when met again from its
                // other end.
                if (reuseEdges || !edgeStates.isSet(e)) {
                    Node v;
                    // without reuse every edge is marked and used only once
                    if (!reuseEdges) {
                        edgeStates.setBool(e, true);
                        v = e.getOpposite(u);
                    }
                    else {
                        v = e.getTarget();
                    }
                    // VISITED and FINISHED both count as already seen.
                    if (nodeStates.get(v) == DepthFirstSearch.UNVISITED) {
                        onEdgeTraversed(e, v, true);
                        
                        nodeStates.set(v, VISITED);
                        u = v;
                        onNodeDiscovered(u, ++preorderCounter);
                        
                        // A newly discovered node starts its own edge walk from mode 0.
                        state[0] = 0;
                        e = nextEdge(u, null, state);
                        stack.push(u, e, state[0], preorderCounter);
                        
                    }
                    else {
                        // v has been discovered before, just advance
                        onEdgeTraversed(e, v, false);
                        e = nextEdge(u, e, state);
                        stack.setTopEdge(e, state[0]);
                        
                    }
                }
                else {
                    // edge already used, go on
                    e = nextEdge(u, e, state);
                    stack.setTopEdge(e, state[0]);
                }
            }
            
            // u is finished now, go back to its parent
            
            onNodeFinished(u, stack.topPreorder(), ++postorderCounter);
            
            nodeStates.set(u, DepthFirstSearch.FINISHED);
            stack.pop();
            if (!stack.isEmpty()) {
                // The parent's stored edge is the tree edge that led to u. It is reported, then
                // the parent advances past it.
                e = stack.topEdge();
                onEdgeSkipped(e, u);
                u = stack.topNode();
                state[0] = stack.topState();
                e = nextEdge(u, e, state);
                stack.setTopEdge(e, state[0]);
                
            }
        }
    }
    
    /**
     * Used as an out parameter so nextEdge can return both an edge and a mode.
     */
    private final byte[] edgeState = new byte[1];
    
    
    // ==== METHODS THAT MAY BE OVERRIDDEN BY DERIVING CLASSES =================

    /**
     * Called when the search discovers a node, with its preorder number.
     */
    protected void onNodeDiscovered(Node n, int preorder) {
    }    
    
    /**
     * Called when the search returns over the tree edge e from the
     * finished node u.
     */
    protected void onEdgeSkipped(Edge e, Node u) {
    }
    
    /**
     * Called for every edge the search follows.
     *
     * @param e the edge that is followed
     * @param target the node reached over e
     * @param newTarget true if target is discovered through e
     */
    protected void onEdgeTraversed(Edge e, Node target, boolean newTarget) {
    }
    
    /**
     * Called when a node has been fully explored, with its preorder
     * and postorder numbers.
     */
    protected void onNodeFinished(Node n, int preorder, int postorder) {
    }

    /** Called every time a new tree of the spanning forest is started from an unvisited node. */
    protected void onRootStarted(Node root) {
    }

    // explicit stack of the nodes on the current search path
    final static class DfsStack {
        Node[]  nodes;
        Edge[]  edges;
        byte[]  states;
        int[]   preorders;
        int     top;
        
        DfsStack(int initialDepth) {
            top  = -1;
            preorders = new int[initialDepth];
            edges     = new Edge[initialDepth];
            states    = new byte[initialDepth];
            nodes     = new Node[initialDepth];
        }
        
        final boolean isEmpty() {
            return top < 0;
        }
        
        final void pop() {
            // Popped slots keep their references until overwritten.
            top--;
        }
        
        final Node topNode() {
            return nodes[top];
        }
        
        final Edge topEdge() {
            return edges[top];
        }
        
        final byte topState() {
            return states[top];
        }
        
        final int topPreorder() {
            return preorders[top];
        }
        
        final int push(Node node, Edge firstEdge, byte b, int p) {
            top++;
            if (top == nodes.length) {
                // too small, double
                int size = 2*(top + 1);
                Node[] newNodes = new Node[size];
                System.arraycopy(nodes, 0, newNodes, 0, nodes.length);
                nodes = newNodes;
                
                Edge[] newEdges = new Edge[size];
                System.arraycopy(edges, 0, newEdges, 0, edges.length);
                edges = newEdges;
                
                int[] newPreorders = new int[size];
                System.arraycopy(preorders, 0, newPreorders, 0, preorders.length);
                preorders = newPreorders;
                
                byte[] newStates = new byte[size];
                System.arraycopy(states, 0, newStates, 0, states.length);
                states = newStates;
            }
            
            nodes[top] = node;
            edges[top] = firstEdge;
            states[top] = b;
            preorders[top] = p;
            return p;
        }
        
        final void setTopEdge(Edge f, byte b) {
            edges[top] = f;
            states[top] = b;
        }
    }
}
