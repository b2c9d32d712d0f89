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
     * Returns the potential associated with this node.
     * 
     * @return the node's potential
     */
    public double getPotential();

    /**
     * Returns the speed of this node.
     * 
     * @return the node's speed
     */
    public double getSpeed();

    /**
     * Returns the energy value of this node.
     * 
     * @return the node's energy
     */
    public double getEnergy();

    /**
     * Returns the node's distance value.
     * 
     * @return the node's distance
     */
    public double getDistance();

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
     * Returns the force vector acting on this node.
     * 
     * @return the node's force vector
     */
    public Vector2 getForce();

    /**
     * Returns the magnitude value of this node.
     * 
     * @return the node's magnitude
     */
    public double getMagnitude();

    /**
     * Returns the maximum allowed displacement value.
     * 
     * @return maximum allowed displacement value
     */
    public double getMaxDisplacement();
    
    /**
     * Returns the node's inertia.
     *
     * @return the node's inertia
     */
    public double getInertia();

    /**
     * Returns the node's radius.
     * 
     * @return the node's radius
     */
    public double getRadius();

    /**
     * Returns the node's attraction strength.
     * 
     * @return the node's attraction strength
     */
    public double getAttraction();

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

    /**
     * Returns the state of the next iteration.
     * 
     * @return the node's next state
     */
    public LayoutNode getNextState();

    /**
     * Returns the node's repulsion.
     * 
     * @return the node's repulsion
     */
    public double getRepulsion();

    /**
     * Returns the node's density.
     * @return the node's density
     */
    public double getDensity();
    
    /**
     * Returns true when the node is currently moving.
     * 
     * @return true if this node is moving
     */
    public boolean isMoving();

    /**
     * Returns true when this node is regarded as converged.
     * 
     * @return true if this node has converged
     */
    public boolean isConverged();
}
