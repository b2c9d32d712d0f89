package layout.routing;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.EdgePath;
import app.labellayout.LayoutGraph;

/**
 * Interface which should be implemented by Drawers. A drawer places the
 * nodes of a graph whose nodes have been grouped into layers.
 * It also defines the data provider keys for node borders and node
 * distance.
 */

public interface Drawer {
  /**
   * These keys name data providers for node borders and node distance. Each string only serves as
   * a lookup key and is built once, by its helper, when the interface is initialized.
   */
  public final static Object BORDER_LEFT_KEY = initBorderLeftKey();

  static Object initBorderLeftKey() {
    return "y.layout.hierarchic.Drawer.NODE_BORDER_LEFT";
  }
  public final static Object BORDER_RIGHT_KEY = initBorderRightKey();

  static Object initBorderRightKey() {
    return "y.layout.hierarchic.Drawer.NODE_BORDER_RIGHT";
  }
  public final static Object BORDER_TOP_KEY = initBorderTopKey();

  static Object initBorderTopKey() {
    return "y.layout.hierarchic.Drawer.NODE_BORDER_TOP";
  }
  public final static Object BORDER_BOTTOM_KEY = initBorderBottomKey();

  static Object initBorderBottomKey() {
    return "y.layout.hierarchic.Drawer.NODE_BORDER_BOTTOM";
  }
  /**
   * The node distance key is separate from the four border keys, so it can be registered on its
   * own.
   */
  public static final Object NODE_DISTANCE_KEY = initNodeDistanceKey();

  static Object initNodeDistanceKey() {
    return "y.layout.hierarchic.Drawer.NODE_DISTANCE";
  }

  /**
   * Do the actual drawing
   *
   * @param graph     the graph
   * @param grouping  the grouping of the nodes in layers
   * @param longEdges a data provider passed to the drawer
   */
  public abstract void drawNodes(
    LayoutGraph graph, EdgePath[] grouping, DataMap2 longEdges);

  /**
   * Sets the layerIndex dataProvider
   *
   * @param layerIndex the layerIndex dataProvider
   */
  public abstract void setLayerIndex(
    AttributeAccessor layerIndex);

  /**
   * Sets the border left
   *
   * @param newValue the value
   */
  public abstract void setBorderLeft(double newValue);

  /**
   * Sets the border right
   *
   * @param newValue the value
   */
  public abstract void setBorderRight(double newValue);

  /**
   * Sets the top border
   *
   * @param newValue the value
   */
  public abstract void setBorderTop(double newValue);

  /**
   * Sets the bottom border
   *
   * @param newValue the value
   */
  public abstract void setBorderBottom(double newValue);

}
