/*
 * Defines the callback for node position changes and the event that carries them: the model, the
 * node, and the node's old and new center coordinates.
 */
package layout.organic2;

import java.util.EventListener;
import java.util.EventObject;

public interface ModelListener extends EventListener {

  void modelChanged(ModelEvent event);

  /**
   * All fields are fixed at construction, but getSize reads the node's weight at call time, so
   * getOldSize and getSize always return the same value.
   */
  class ModelEvent extends EventObject {

    private final LayoutGraph model;
    private final LayoutNode node;
    private final double oldX;
    private final double oldY;
    private final double oldZ;

    private final double newX;
    private final double newY;
    private final double newZ;

    /**
     * The model serves both as the EventObject source and as the value returned by getModel.
     */
    public ModelEvent(ForceLayoutModel model, LayoutNode node, double oldX, double oldY,
                      double oldZ, double newX, double newY, double newZ) {
      super(model);
      this.model = model;
      this.node = node;
      this.oldX = oldX;
      this.oldY = oldY;
      this.oldZ = oldZ;
      this.newX = newX;
      this.newY = newY;
      this.newZ = newZ;
    }

    public LayoutGraph getModel() {
      return model;
    }

    public LayoutNode getNode() {
      return node;
    }

    public LayoutNode getLayoutNode() { return getNode(); }
    public double getX() { return getNewX(); }
    public double getY() { return getNewY(); }

    /** The node's extent, which is its weight; a move keeps it. */
    public double getSize() {
      return node.getWeight();
    }

    public double getOldSize() { return getSize(); }

    public double getNewX() {
      return newX;
    }

    public double getNewY() {
      return newY;
    }

    public double getNewZ() {
      return newZ;
    }

    public double getOldX() {
      return oldX;
    }

    public double getOldY() {
      return oldY;
    }

    public double getOldZ() {
      return oldZ;
    }
  }

}
