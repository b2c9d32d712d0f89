package layout.organic2;

/**
 * Interface for a vector.
 */
public interface Vector2
{
    /**
     * Computes the dot product with the given vector.
     * 
     * @param other the other vector
     * @return the dot product
     */
    public double dotProduct(Vector2 other);

    /**
     * Calculates the squared length of the vector.
     * 
     * @return Squared length of the vector.
     */
    public double getSquaredLength();
    
    /**
     * Adds the given vector to this one and stores the result in the output vector.
     * 
     * @param in the vector to add
     * @param out the vector receiving the result
     * @return the output vector
     */
    public MutableVector2 addInto(Vector2 in, MutableVector2 out);

    /**
     * Computes and returns the Euclidian distance to the given vector.
     * 
     * @param vector a vector to calculate the distance to
     * @return the Euclidian distance of <code>this</code> to
     *         <code>vector</code>
     */
    public double distanceTo(Vector2 vector);

    /**
     * Projects a vector onto the current instance.
     * 
     * @param in
     *            Vector to be projected onto the current instance.
     * @return the projection value
     */
    public double projectionOn(Vector2 in);
 
    
    /**
     * Returns the x-component of the vector.
     * @return the vector's x-component
     */
    public double getX();
    
    /**
     * Returns the y-component of the vector.
     * @return the vector's y-component
     */
    public double getY();

    /**
     * Returns the length of the vector.
     * @return the vector's length
     */
    public double getLength();

    /**
     * Returns true if the this vector has no deflection.
     * @return true if the vector is zero
     */
    public boolean isZero();

    public double getZ();

    public double length();

    public double distance(Vector2 other);

    public MutableVector2 subtractInto(Vector2 other, MutableVector2 result);
}
