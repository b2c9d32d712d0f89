package app.layout.ports;

import app.core.Node;
import app.labellayout.LayoutGraph;

/**
 * A callback that is invoked with a graph and one of its nodes.
 */
public interface LayoutCallback {  
  /**
   * Receives the graph together with one of its nodes.
   */
  public void apply(LayoutGraph graph, Node node);
}
