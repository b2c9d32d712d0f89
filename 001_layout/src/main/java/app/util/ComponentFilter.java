package app.util;

import app.core.DataMap2;
import app.core.Graph;
import app.core.Node;
import app.core.Segment;
import java.util.Objects;

/**
 * Shows one partition of a graph at a time: the partition of a node is its value in the id map
 * (null included), and the nodes of other partitions are hidden (with their edges) until the
 * filter is ended.
 */
public class ComponentFilter
{
  private final Graph graph;
  private final DataMap2 ids;
  private final GraphPruner pruner;

  public ComponentFilter( Graph graph, DataMap2 ids )
  {
    this.graph = graph;
    this.ids = ids;
    this.pruner = new GraphPruner( graph );
  }

  /** Hides every node, so that no partition is shown. */
  public void begin()
  {
    pruner.flushAll();
    pruner.removeAllNodes();
  }

  /** Shows exactly the nodes whose id equals the given one; all others are hidden. */
  public void select( Object id )
  {
    pruner.flushAll();
    hide( id, false );
  }

  /** Hides the shown nodes whose id equals the given one. */
  public void deselect( Object id )
  {
    hide( id, true );
  }

  /** Brings back every hidden node and edge. */
  public void end()
  {
    pruner.flushAll();
  }

  public void activate( Object id ) { select( id ); }
  public void deactivate( Object id ) { deselect( id ); }
  public void release() { end(); }
  public void addLabel( Object id ) { select( id ); }
  public void finish() { end(); }

  /** Hides the nodes of the graph whose id equals (or, when matching is false, differs from) id. */
  private void hide( Object id, boolean matching )
  {
    for( Segment nodes = graph.nodes(); nodes.ok(); nodes.next() )
    {
      Node n = nodes.node();
      if( Objects.equals( id, ids.get( n ) ) == matching ) pruner.hide( n );
    }
  }
}
