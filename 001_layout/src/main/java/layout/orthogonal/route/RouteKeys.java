package layout.orthogonal.route;

/**
 * Data provider keys of the orthogonal routing.
 */
public interface RouteKeys
{
  /**
   * Key of the node map read when edges are swapped around a node.
   */
  public static final Object SWAP_KEY = "layout.orthogonal.route.RouteKeys.SWAP_KEY";
}
