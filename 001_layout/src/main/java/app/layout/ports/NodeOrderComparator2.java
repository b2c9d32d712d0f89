package app.layout.ports;

import java.util.Comparator;

import app.core.DataMap2;
import app.core.Edge;
import app.core.Node;

/**
 * Compares edges by comparing the so called NODE_ORDER objects of their target nodes.
 * Non-comparable objects are treated to be "less-than" comparable objects.
 * If both objects are not comparable the corresponding edges are treated to be equal.
 */
public class NodeOrderComparator2 implements Comparator {
    
    /**
     * The DataMap2 key to be used to identify node order objects.
     * The objects found by the identifier must be Comparables to be useful.
     */
    public static final Object nodeOrderKey = "y.layout.tree.TreeLayouter.NODE_ORDER_DPKEY";
    
    /**
     * Returns the result of comparing the node order objects of the target nodes of two edges.
     * @param o1 The first edge.
     * @param o2 The second edge.
     * @return As described above.
     * @see Comparable
     */
    public int compare(Object o1, Object o2) {
      final Edge e1 = (Edge) o1;
        final Edge e2 = (Edge) o2;
        final Node n1 = e1.getTarget();
        final Node n2 = e2.getTarget();
        
      // The provider is looked up on the first target's graph; without one every pair compares
      // equal.
      final DataMap2 orderDP = n1.getGraph().getDataProvider(nodeOrderKey);
      if (orderDP == null)
        return 0;
      
      Object o_n1 = orderDP.get(n1);
      Object o_n2 = orderDP.get(n2);
      
      // Order values that are not Comparable, null included, sort before Comparable ones, and two
      // of them compare equal.
      if (!(o_n1 instanceof Comparable)) {
        if (o_n2 instanceof Comparable)
          return -1;
        else
          return 0;
      }
      
      Comparable c_n1 = (Comparable) o_n1;
      if (!(o_n2 instanceof Comparable)) 
        return 1;
      
      // Only the first value is cast; the second is passed as it is to compareTo.
      return c_n1.compareTo(o_n2);
      
    }
}
