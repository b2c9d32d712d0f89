package app.dominators;

import app.core.DataMap2;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import app.util.MapBase;

/**
 * Sorting functions for the set of nodes of a graph.
 * These methods return sorted sequences of nodes, using counting sort
 * on non-negative integer keys.
 */
public final class NodeSorter {

    private NodeSorter() {
    }

    /**
     * Sorts the nodes of a graph by their index.
     */
    public static Node[] sortNodesByIndex(Graph graph) {

        DataMap2 keyMap = new MapBase() {
            public int getInt(Object elt) {
                Node node = (Node) elt;
                // The sort key is the node index.
                return node.index();
            }
        };

        return sortNodesByKey(graph, keyMap);
    }

    /**
     * Sorts the nodes of the given Graph by the non-negative integer keys
     * provided by keyMap.
     */
    public static Node[] sortNodesByKey(Graph graph, DataMap2 keyMap) {
        // Keys are read three times, so keyMap must return the same value for a node on every
        // call.
        Node[] sorted = new Node[graph.N()];
        
        // find maximum key of the nodes
        int maxKey  = 0;
        Segment nodes = graph.nodes();
        while (nodes.hasNext()) {
            Node current = (Node) nodes.getHead();
            
            int k = keyMap.getInt(current);
            if (k > maxKey) {
                // keep biggest key
                maxKey = k;
            }
            
            nodes.next();
        }
        
        // count the occurrences of every node key
        int[] count = new int[maxKey + 1];
        nodes = graph.nodes();
        while (nodes.hasNext()) {
            Node node = (Node) nodes.getHead();
            
            int key = keyMap.getInt(node);
            // A negative key throws ArrayIndexOutOfBoundsException here. The count array needs
            // maxKey + 1 entries.
            count[key]++;
            nodes.next();
        }
        
        // accumulate the counts
        for (int i = 1; i < count.length; i++) {
            count[i] += count[i - 1];
        }
        
        // transform the accumulated counts into start indices
        for (int i = count.length - 1; i > 0; i--) {
            // Shifting turns inclusive totals into start positions. Counts [2,1,3] become totals
            // [2,3,6] and then starts [0,2,3].
            count[i] = count[i - 1];
        }
        count[0] = 0;

        // place every node at the next free index of its key
        nodes = graph.nodes();
        while (nodes.hasNext()) {
            Node node = (Node) nodes.getHead();          
            // Nodes with equal keys keep their graph order.
            sorted[count[keyMap.getInt(node)]++] = node;
             
            nodes.next();
        }        
        return sorted;
    }
}
