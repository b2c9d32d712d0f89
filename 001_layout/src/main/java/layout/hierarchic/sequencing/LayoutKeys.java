package layout.hierarchic.sequencing;

import app.core.Edge;
import app.core.Node;

/**
 * Keys of the data the incremental hierarchic layout registers on its graph for its stages, and
 * the views of a node's layout data that some stages write to.
 */
public class LayoutKeys
{
  /** The group support ({@link OrthogonalRouter}) of the graph being laid out. */
  public static final Object ROUTER_KEY = "layout.hierarchic.sequencing.LayoutKeys.ROUTER";
  /** The crossing minimizer reads the group support under this name. */
  public static final Object ORTHOGONAL_ROUTER_KEY = ROUTER_KEY;
  /** The sequence constraints ({@link SequenceStrategy}) of the graph being laid out. */
  public static final Object SEQUENCE_STRATEGY_KEY = "layout.hierarchic.sequencing.LayoutKeys.SEQUENCE_STRATEGY";
  /** The subgraph sequencer reads the sequence constraints under this name. */
  public static final Object SUBGRAPH_KEY = SEQUENCE_STRATEGY_KEY;
  /** Boolean node map (incremental mode): the marked nodes are placed among the others, which keep their order. */
  public static final Object FIXED_KEY = "layout.hierarchic.sequencing.LayoutKeys.FIXED";
  /** Node map: the original node a helper node stands for. */
  public static final Object ORIGINAL_NODE_KEY = "layout.hierarchic.sequencing.LayoutKeys.ORIGINAL_NODE";
  /** Node map: a comparable descriptor of the layer (root group) a node belongs to. */
  public static final Object LAYER_KEY = "layout.hierarchic.sequencing.LayoutKeys.LAYER";

  /** The kind of a node with respect to the edges it stands for (its side code). */
  public interface EdgeMode
  {
    int getSide();
  }

  /** Layout data of a node whose sort key may be set. */
  public interface NodeSortInfo
  {
    void setSortKey( SortableKey key );
  }

  /** Layout data of a helper node standing on an edge. */
  public interface Info extends LayoutContext, NodeSortInfo
  {
    Edge getEdge();

    void setNode( Node node );

    default void setKey( SortableKey key ) { setSortKey( key ); }
  }
}
