package app.graph.chain;

import app.core.Graph;
import app.routing2.EdgeRef;

    /**
     * Interface embedder.
     * Embeds a graph into the plane.
     */
public interface Embedder {

  /**
   * Embeds a graph
   * @param planar Graph
   * @return Returns true if successful, false else
   */
  public boolean embed( Graph planar );

  /**
   * Embeds the graph of the given planarization.
   * @param e EdgeRef
   * @return boolean
   */
  public boolean embedPlanarization( EdgeRef e );
}
