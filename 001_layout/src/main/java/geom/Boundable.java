package geom;

/**
 * An object with an axis-parallel bounding box, as swept by Relaxation.
 */
public interface Boundable
{
    /** The bounding box of this object. */
    public Rectangle2 getBounds();
}
