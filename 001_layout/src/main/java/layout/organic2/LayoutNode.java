package layout.organic2;

import app.core.Node;

/**
 * Node data container for the force layout engine.
 */
public interface LayoutNode
{

    /**
     * Returns this node's position.
     * 
     * @return the node's position vector
     */
    public abstract Vector2 getPosition();

    /**
     * Returns the energy value of this node.
     * 
     * @return the node's energy
     */
    public double getEnergy();

    /**
     * Returns the current node mass factor.
     * 
     * @return the node's weight
     */
    public double getWeight();

    /**
     * Returns the current displacement amount of this node.
     * 
     * @return the displacement caused by the forces acting on this node
     */
    public double getDisplacement();
    

    /**
     * Returns the magnitude value of this node.
     * 
     * @return the node's magnitude
     */
    public double getMagnitude();

    

    /**
     * Returns the node's radius.
     * 
     * @return the node's radius
     */
    public double getRadius();

    /**
     * Returns the node object this state represents.
     * 
     * @return the node
     */
    public Node getNode();

    /**
     * Returns true if the node is fixed.
     * @return the fixed state of the node
     */
    public boolean isFixed();

    public Vector2 getCenter();

    public double getCenterX();

    public double getCenterY();

    public double getX();

    public double getY();

    public double getZ();

    public double getSize();

    public double getMass();

    public double getAngle();

    public double getLoad();

    public LayoutNode getParent();

    public boolean isGroup();

    public boolean isDummy();

    public boolean isMovable();

    public boolean hasAnyFlag();
}
