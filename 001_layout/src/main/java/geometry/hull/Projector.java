package geometry.hull;

import y.geom.Geometry;

/**
 * Maps between model objects (points and segments) and their images in a projection geometry.
 */
public interface Projector
{
  /** The geometry of the model objects. */
  Geometry getKernel();

  /** The geometry of the projected objects. */
  Geometry getProjection();

  /** The image of a model point. */
  Object projectPoint(Object modelPoint);

  /** The model point of a projected point. */
  Object toProjective(Object projectivePoint);

  /** The image of a model segment. */
  Object projectEdge(Object modelEdge);

  /** The model segment of a projected segment. */
  Object projectSegment(Object projectiveEdge);
}
