package y.geom;

/**
 * Gives the kernel that homogeneous points use when none is named.
 */
public class KernelFactory
{
  private static final GeometryKernel DEFAULT = new OrientationPredicate();

  /** The exact kernel of OrientationPredicate. */
  public static GeometryKernel getDefault()
  {
    return DEFAULT;
  }
}
