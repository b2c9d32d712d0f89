/*
 * Converts model Points and Segments into homogeneous points and edges of an OrientationBase
 * projection, and converts them back. A Transform kernel is stored alongside and created by
 * default when none is passed. projectPoint and projectEdge go toward the projection, while
 * toProjective and projectSegment return to model coordinates.
 */
package geometry.hull;

import geom.Point;
import geom.Segment;
import y.geom.Edge;
import y.geom.Geometry;
import y.geom.HomogeneousPoint;
import y.geom.OrientationBase;
import y.geom.Transform;

public class ProjectiveMapper
	implements Projector
{
	private Transform kernel;
	private OrientationBase projection;
	
	public ProjectiveMapper(OrientationBase projection)
	{
		this(Transform.createDefault(), projection);
	}
	
	public ProjectiveMapper(Transform kernel, OrientationBase projection)
	{
		this.kernel = kernel;
		this.projection = projection;
	}
	
	public Geometry getKernel()
	{
		return this.kernel;
	}

	public Geometry getProjection()
	{
		return projection;
	}

	public Object projectPoint(Object modelPoint)
	{
		Point p = (Point) modelPoint;
		return this.projection.createPoint(p.getX(), p.getY());
	}

	public Object toProjective(Object projectivePoint)
	{
		HomogeneousPoint p = (HomogeneousPoint) projectivePoint;
		// Dividing the first two weights by the third gives the plain coordinates, so weights (4,
		// 6, 2) yield the point (2, 3).
		return new Point(p.getWeight1() / p.getWeight3(), p.getWeight2() / p.getWeight3());
	}

	public Object projectEdge(Object modelEdge)
	{
		Segment s = (Segment) modelEdge;
		
		// Each endpoint is projected separately, then cast to HomogeneousPoint for createEdge.
		return projection.createEdge((HomogeneousPoint) projectPoint(s.getStart()), (HomogeneousPoint) projectPoint(s.getEnd()));
	}

	public Object projectSegment(Object projectiveEdge)
	{
		Edge e = (Edge) projectiveEdge;
		// Reverses projectEdge by converting both endpoints back with toProjective.
		return new Segment((Point) toProjective(e.getStart()), (Point) toProjective(e.getEnd()));
	}
}
