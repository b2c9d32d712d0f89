package y.geom;

public class OrientationPredicate extends OrientationBase
{
  public Object orientationOf(final double x, final double y)
  {
    return createPoint(new RealNumber(x), new RealNumber(y));
  }

  public int compareOrientation(final Object p0, final Object p1, final Object p2)
  {
    if(filterEnabled)
    {
      HomogeneousPoint hp0 = (HomogeneousPoint)p0;
      HomogeneousPoint hp1 = (HomogeneousPoint)p1;
      HomogeneousPoint hp2 = (HomogeneousPoint)p2;

      //floating-point filter; if it is inconclusive the exact predicate is used
      filteredCount++;

      double x0 = hp0.getWeight1();
      double y0 = hp0.getWeight2();
      double w0 = hp0.getWeight3();
      double x1 = hp1.getWeight1();
      double y1 = hp1.getWeight2();
      double w1 = hp1.getWeight3();
      double x2 = hp2.getWeight1();
      double y2 = hp2.getWeight2();
      double w2 = hp2.getWeight3();

      double a = y0 * w1;
      double b = y1 * w0;
      double c1 = x0 * w2;
      double d = x2 * w0;
      double a1 = x0 * w1;
      double b1 = x1 * w0;
      double c = y0 * w2;
      double d1 = y2 * w0;

      // Equals the orientation determinant of the normalized points times w0*w0*w1*w2. With
      // positive weights its sign is that of the exact test.
      double det = (a1-b1)*(c-d1)-(a-b)*(c1-d);
      double test = 40 * ((Math.abs(a)+Math.abs(b))*(Math.abs(c1)+Math.abs(d))+
			  (Math.abs(a1)+Math.abs(b1))*(Math.abs(c)+Math.abs(d1)))*epsilon;

      // Only a determinant outside [-test, test] counts as decided. Otherwise zero is returned
      // when the bound is below 1.0 and all components are whole numbers (then det is computed
      // exactly); else the count is undone and the exact predicate decides.
      if(det > test)
	return 1;
      else if(det < -test)
	return -1;
      else if(test < 1.0 && x0 % 1 == 0 && y0 % 1 == 0 && w0 % 1 == 0 && x1 % 1 == 0 && y1 % 1 == 0
	      && w1 % 1 == 0 && x2 % 1 == 0 && y2 % 1 == 0 && w2 % 1 == 0)
	return 0;
      else filteredCount--;
    }
    return exactOrientation(p0, p1, p2);
  }
}
