package geometry.hull;

/**
 * Maps between model objects (points and segments) and their images in a projection geometry.
 */
public interface Projector
{
}
