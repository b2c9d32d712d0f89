package app.layout.routing2;

import java.util.Arrays;
import java.util.Collections;

/**
 * An embedding stage of the orthogonal layout (the planar embedder or the chain builder).
 */
public interface Chain
{
  /**
   * Puts the elements of the array in a random order.
   */
  static void reorder( Object[] items )
  {
    Collections.shuffle( Arrays.asList( items ) );
  }
}
