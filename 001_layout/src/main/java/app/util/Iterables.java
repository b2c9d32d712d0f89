/*
 * Wraps graph and node traversals as Iterables so they work in for-each loops. Each iterator()
 * call asks the graph or node again, so one Iterable can be looped over more than once. Node
 * traversals come back as cursors and are adapted through CursorIterators.iterate.
 */
package app.util;

import app.core.Graph;
import app.core.Node;
import java.util.Iterator;

/**
 * Static convenience methods that provide Iterables to loop over the elements
 * of a Graph or Node.
 */
public final class Iterables
{
  /**
   * Only static methods; no instances.
   */
  private Iterables() { /* empty */ }

  public static Iterable nodes( final Graph graph )
  {
    return new Iterable() {
      public Iterator iterator() { return graph.nodeObjects(); }
    };
  }

  public static Iterable edges( final Graph graph )
  {
    return new Iterable() {
      public Iterator iterator() { return graph.edgeObjects(); }
    };
  }

  public static Iterable inEdges( final Node node )
  {
    return new Iterable() {
      public Iterator iterator() { return CursorIterators.iterate( node.inEdges() ); }
    };
  }

  public static Iterable outEdges( final Node node )
  {
    return new Iterable() {
      public Iterator iterator() { return CursorIterators.iterate( node.outEdges() ); }
    };
  }

  public static Iterable incidentEdges( final Node node )
  {
    return new Iterable() {
      public Iterator iterator() { return CursorIterators.iterate( node.edges() ); }
    };
  }

  public static Iterable adjacentNodes( final Node node )
  {
    return new Iterable()
    {
      public Iterator iterator()
      {
        return CursorIterators.iterate( node.neighbors() );
      }
    };
  }

  /**
   * Does the same as adjacentNodes: both iterate node.neighbors().
   */
  public static Iterable nodeCursorOf( final Node node ) {
    return new Iterable() {
      public Iterator iterator() {
        return CursorIterators.iterate( node.neighbors());
      }
    };
  } 
}
