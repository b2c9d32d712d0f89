package layout.organic2;

/**
 * An extension of {@link Vector2} that allows modification.
 */
public interface MutableVector2 extends Vector2
{
    /**
     * Deletes the components of the instance.
     */
    public void reset();

    /**
     * Adds the given vector to the current instance.
     * 
     * @param vector The vector value to be added to the current instance.
     */
    public void addVector(Vector2 vector);

    /**
     * Sets the components of the instance.
     * 
     * @param x
     * @param y
     * @param z
     */
    public void setComponents(double x, double y, double z);

    /**
     * Adds a scaled vector to the current instance.
     * 
     * @param vector - The vector value to be added to the current instance.
     * @param scale - The scale value for <i>vector</i>.
     */
    public void addScaled(Vector2 vector, double scale);

    /**
     * Changes the sign of the components of the current instance.
     */
    public void negate();

    /**
     * Multiplies each component of the current instance with a given value.
     * 
     * @param factor - The scale value.
     */
    public void scale(double factor);

    /**
     * Adds a given scalar value to the coordinates.
     * 
     * @param value
     *            The scalar value being add to the current instance.
     */
    public void addScalar(double value);

    /**
     * Multiplies the coordinates with a given factor.
     * 
     * @param factor
     *            The scalar factor.
     */
    public void multiplyBy(double factor);

    /**
     * Divides the coordinates by a given divisor.
     * 
     * @param divisor
     *            The scalar divisor value.
     */
    public void divideBy(double divisor);

    /**
     * Adds the given components to the current instance.
     * 
     * @param x
     * @param y
     * @param z
     */
    public void addComponents(double x, double y, double z);

    /**
     * Normalize this vector to the given length
     * @param length The new length of this vector
     */
    public void normalizeTo(double length);

    public void setX(double x);

    public void setY(double y);

    public void setZ(double z);

    public void set(double x, double y, double z);

    public void translate(double dx, double dy, double dz);

    public void scaleBy(double factor);

    public void add(Vector2 other);

    public void normalize();
}
