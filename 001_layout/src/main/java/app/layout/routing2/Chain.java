package app.layout.routing2;

import java.util.Arrays;
import java.util.Collections;

import app.routing2.EdgeRef;

/**
 * An embedding stage of the orthogonal layout (the planar embedder or the chain builder).
 */
public interface Chain
{
  /**
   * The split graph whose embedding this stage computes.
   */
  void setGraph( EdgeRef graph );

  /**
   * Gives the split graph its embedding: the cyclic order of the edges and the outer face.
   */
  void embed();

  /**
   * Puts the elements of the array in a random order.
   */
  static void reorder( Object[] items )
  {
    Collections.shuffle( Arrays.asList( items ) );
  }
}
