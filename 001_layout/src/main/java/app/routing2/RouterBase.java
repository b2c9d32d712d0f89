package app.routing2;

/**
 * Base of the block computations that work on the edges an {@link EdgeSource} hands out.
 */
public abstract class RouterBase
{
  protected EdgeSource source;

  public RouterBase( EdgeSource source )
  {
    this.source = source;
  }
}
