package app.util;

import java.util.Comparator;
import app.core.DataMap2;
import app.core.Edge;
import app.core.Node;

/**
 * This class provides factory methods for instantiating
 * Comparator objects that help in sorting a list of nodes/edges
 * according to some attribute value associated
 * with the nodes/edges.
 * <p>
 * Additionally a <em>natural order comparator</em> is provided which
 * can be used for comparing objects that implement <code>java.lang.Comparable</code>.
 */
public class Comparators {

  /**
   * Creates a Comparator that sorts a list of edges
   * according to the values that are associated with the source nodes
   * of the edges.
   * @param key attribute that provides an int value for sorting
   * @return Comparator which compares the result of int key.getIndex(edge.source()).
   */
  public static Comparator sourceIntComparator(DataMap2 key) {
    return new SourceIntComparator(key);
  }

  /**
   * Creates a Comparator that sorts a list of edges
   * according to the values that are associated with the target nodes
   * of the edges.
   * @param key attribute that provides an int value for sorting
   * @return Comparator which compares the result of int key.getIndex(edge.target()).
   */
  public static Comparator targetIntComparator(DataMap2 key) {
    return new TargetIntComparator(key);
  }

  /**
   * Creates a Comparator that sorts a list of edges
   * according to the values that are associated with the source nodes
   * of the edges.
   * @param key attribute that provides a double value for sorting
   * @return Comparator which compares the result of double key.getWeight(edge.source()).
   */
  public static Comparator sourceDoubleComparator(DataMap2 key) {
    return new SourceDoubleComparator(key);
  }

  /**
   * Creates a Comparator that sorts a list of edges
   * according to the values that are associated with the target nodes
   * of the edges.
   * @param key attribute that provides a double value for sorting
   * @return Comparator which compares the result of double key.getWeight(edge.target()).
   */
  public static Comparator targetDoubleComparator(DataMap2 key) {
    return new TargetDoubleComparator(key);
  }

  /**
   * Creates a Comparator that sorts a list of nodes or edges
   * according to the int values that are associated with the nodes or edges via the
   * given attribute.
   * The sort order is determined by calculating <code>int key.getIndex(node1) - key.getIndex(node2)</code>
   * for two nodes <code>node1</code> and <code>node2</code>.
   * @param key data map which must provide an int by getIndex(Object)
   * @return Comparator which compares the values returned by int key.getIndex()
   */
  public static Comparator intComparator(DataMap2 key) {
    return new IntKeyComparator(key);
  }

  /**
   * Creates a Comparator that compares a list of nodes or edges
   * according to the double weights that are associated with them via the
   * given attribute.
   * The sort order is determined by calculating <code>double key.getWeight(node1) - key.getWeight(node2)</code>
   * for two nodes <code>node1</code> and <code>node2</code>.
   * @param key data map which must provide a double by getWeight(Object)
   * @return Comparator which compares the values of double key.getWeight()
   */
  public static Comparator doubleComparator(DataMap2 key) {
    return new DoubleKeyComparator(key);
  }

  /**
   * Returns a <em>natural order comparator</em> that assumes the compared
   * objects implement the java.lang.Comparable interface.
   * Thus for arguments <code>arg1</code> and <code>arg2</code>,
   * <code>arg1</code> is defined to be less than <code>arg2</code>
   * if <code>((Comparable)arg1).compareTo(arg2)</code> &lt; 0
   * and arg1 is defined to be greater than arg2
   * if <code>((Comparable)arg1).compareTo(arg2)</code> &gt; 0
   * @return Comparator which compares arg1 with arg2 using <code>((Comparable)arg1).compareTo(arg2)</code>
   */
  public static Comparator naturalOrder() {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        // Throws ClassCastException unless o1 is Comparable; the order is whatever its compareTo
        // defines.
        return ((Comparable)o1).compareTo(o2);
      }
    };
  }

  /**
   * Returns a Comparator for sorting objects according to
   * Comparable values derived from some attribute of these
   * objects.
   * @param key data map that maps objects to Comparable values
   * @return Comparator which compares the Comparable values returned by
   * <code>((Comparable)key.getValue(arg1)).compareTo(key.getValue(arg2))</code>.
   */
  public static Comparator comparableComparator(DataMap2 key) {
    return new ComparableKeyComparator(key);
  }

  // comparator implementation for sources of edges
  private static class SourceIntComparator implements Comparator {
    DataMap2 key;
    public SourceIntComparator(DataMap2 key) {
      this.key = key;
    }
    /**
     * Both arguments must be edges, otherwise the cast throws ClassCastException; values are read
     * from the map on every comparison, so it must not change during a sort.
     */
    public int compare(Object o1, Object o2) {
      Node n1 = ((Edge)o1).source();
      Node n2 = ((Edge)o2).source();
      // The raw difference is returned, e.g. indices 7 and 3 give 4; callers may rely only on its
      // sign.
      return (key.getIndex(n1)-key.getIndex(n2));
    }
  }

  // comparator implementation for targets of edges
  private static class TargetIntComparator implements Comparator {
    DataMap2 key;
    public TargetIntComparator(DataMap2 key) {
      this.key = key;
    }
    public int compare(Object o1, Object o2) {
      Node n1 = ((Edge)o1).target();
      Node n2 = ((Edge)o2).target();
      // Same as SourceIntComparator but keyed by the target node.
      return (key.getIndex(n1)-key.getIndex(n2));
    }
  }

  // comparator implementation for sources of edges
  private static class SourceDoubleComparator implements Comparator {
    DataMap2 key;
    public SourceDoubleComparator(DataMap2 key) {
      this.key = key;
    }
    public int compare(Object o1, Object o2) {
      Node n1 = ((Edge)o1).source();
      Node n2 = ((Edge)o2).source();
      double diff = key.getWeight(n1)-key.getWeight(n2);
      // The difference is reduced to its sign, e.g. weights 2.5 and 2.0 give +1; a NaN difference
      // gives 0, so NaN weights compare equal to everything.
      return (diff>0) ? +1 : (diff<0) ? -1 : 0;
    }
  }

  // comparator implementation for targets of edges
  private static class TargetDoubleComparator implements Comparator {
    DataMap2 key;
    public TargetDoubleComparator(DataMap2 key) {
      this.key = key;
    }
    public int compare(Object o1, Object o2) {
      Node n1 = ((Edge)o1).target();
      Node n2 = ((Edge)o2).target();
      double diff = key.getWeight(n1)-key.getWeight(n2);
      // Sign of the difference of the target weights; NaN compares equal as above.
      return (diff>0) ? +1 : (diff<0) ? -1 : 0;
    }
  }

  // comparator implementation for int keys
  private static class IntKeyComparator implements Comparator {
    DataMap2 key;
    public IntKeyComparator(DataMap2 key) {
      this.key = key;
    }
    public int compare(Object o1, Object o2) {
      // Works on any object the map accepts, nodes or edges alike; the result is a raw difference
      // as in SourceIntComparator.
      return (key.getIndex(o1)-key.getIndex(o2));
    }
  }

  // comparator implementation for double keys
  private static class DoubleKeyComparator implements Comparator {
    DataMap2 key;
    public DoubleKeyComparator(DataMap2 key) {
      this.key = key;
    }
    public int compare(Object o1, Object o2) {
      double diff = key.getWeight(o1)-key.getWeight(o2);
      // Sign of the weight difference, as in SourceDoubleComparator.
      return (diff>0) ? +1 : (diff<0) ? -1 : 0;
    }
  }

  // comparator implementation for java.lang.Comparable keys
  private static class ComparableKeyComparator implements Comparator {
    DataMap2 key;
    public ComparableKeyComparator(DataMap2 key) {
      this.key = key;
    }
    public int compare(Object o1, Object o2) {
      // A null value for o1 throws NullPointerException; values of unrelated Comparable types may
      // throw ClassCastException.
      return ((Comparable)key.getValue(o1)).compareTo((Comparable)key.getValue(o2));
    }
  }

}
