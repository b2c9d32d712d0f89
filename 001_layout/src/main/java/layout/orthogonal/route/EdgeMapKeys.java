package layout.orthogonal.route;

/**
 * Keys of the edge maps the orthogonal layout reads from the graph: the edges to be kept on the
 * left and on the right side of their nodes.
 */
public interface EdgeMapKeys
{
  Object LEFT_KEY = "layout.orthogonal.route.EdgeMapKeys.LEFT_KEY";

  Object RIGHT_KEY = "layout.orthogonal.route.EdgeMapKeys.RIGHT_KEY";
}
