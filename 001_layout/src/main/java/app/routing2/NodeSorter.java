package app.routing2;

import java.util.ArrayList;
import java.util.Random;

import app.core.Graph;
import app.core.Node;
import app.core.Segment;

/**
 * State of a node order built by removing nodes one at a time: the graph, the remaining degree
 * and the removed flag of each node (by node index), two work lists, and whether ties are broken
 * at random.
 */
public abstract class NodeSorter
{
  protected Graph graph;
  protected int[] degrees;
  protected boolean[] done;
  protected boolean randomized;
  protected ArrayList candidates = new ArrayList();
  protected ArrayList minimal = new ArrayList();
  private Random random = new Random();

  public void setGraph( Graph graph )
  {
    this.graph = graph;
    degrees = new int[graph.nodeCount()];
    done = new boolean[graph.nodeCount()];
  }

  /**
   * Every node gets its degree back and counts as not removed; the work lists are emptied.
   */
  protected void reset()
  {
    for( Segment s = graph.nodes(); s.ok(); s.next() )
    {
      degrees[s.node().getIndex()] = s.node().degree();
      done[s.node().getIndex()] = false;
    }
    candidates.clear();
    minimal.clear();
  }

  public void setRandomized( boolean randomized )
  {
    this.randomized = randomized;
  }

  /**
   * Returns a node of the list chosen at random.
   */
  protected Node pickRandom( ArrayList nodes )
  {
    return (Node) nodes.get( random.nextInt( nodes.size() ) );
  }
}
