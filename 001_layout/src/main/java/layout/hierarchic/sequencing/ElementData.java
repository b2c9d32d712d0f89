package layout.hierarchic.sequencing;

import app.core.Edge;
import app.core.ListCell;
import app.core.Node;
import app.labellayout.LayerPosition;

/**
 * The kinds of node and edge data the group support reads from the layouter's data provider. The
 * layouter that creates the data implements the kind that fits each node or edge.
 */
public final class ElementData
{
  private ElementData()
  {
  }

  /** Data of a group's BEGIN (mode 12) or END (mode 13) node; getSourceGraph is the group. */
  public interface BoundaryPort extends PortEdge
  {
  }

  /**
   * Data of a path node (mode 15) standing for a group in one layer; getGraph is the group,
   * getNodeLocations the cells of the group's edges that still end at it.
   */
  public interface PathEdge extends PortEdge
  {
    /** Takes the cell out of getNodeLocations; the cell keeps its next(). */
    void removeEdgeCell( ListCell cell );

    /** The number of cells left in getNodeLocations. */
    int getSize();
  }

  /** Data of a node in a layer of a grouped graph; its group node is set with setTarget. */
  public interface PortEdge extends LayoutKeys.Info
  {
    /** The position within its layer, as last set by setIndex. */
    int getEdgeCount2();

    void setIndex( int index );

    /** Sets the edge this node stands for (getEdge). */
    void setNode( Edge edge );

    default void setTarget( Node group ) { setNode( group ); }
  }

  /** Data of an edge at a group node whose port constraints may be changed. */
  public interface PathEdgeData extends SequenceItem
  {
    /** Sets the source (true) or target (false) port constraint. */
    void setFlag( boolean source, LayerPosition port );
  }

  /** Data of an edge at a group node whose port constraints and group keys may be changed. */
  public interface LabelEdge extends PathEdgeData
  {
    /** Sets the source group key. */
    void setSourceAnchor( Object key );

    /** Sets the target group key. */
    void setAnchor( Object key );
  }
}
