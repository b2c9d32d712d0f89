package layout.organic2;

/**
 * The stop criterion of an engine run: it applies once the iteration limit is reached, or once the
 * minimum length of the layout data is below the tolerance while its cost is below the minimum
 * tolerance. Without a limit set, only the tolerances stop the run.
 */
public class IterationStopCriterion implements LayoutCondition
{
  private long limit = Long.MAX_VALUE;
  private double tolerance = 0.05;
  private double minTolerance = 0.03;

  public void setLimit( long limit )
  {
    this.limit = limit;
  }

  public void setTolerance( double tolerance )
  {
    this.tolerance = tolerance;
  }

  public void setMinTolerance( double minTolerance )
  {
    this.minTolerance = minTolerance;
  }

  public boolean isApplicable( LayoutContext context )
  {
    return context.getIteration() >= limit
        || context.getLayoutData().getMinLength() < tolerance && context.getLayoutData().getCost() < minTolerance;
  }

  /** 1 when the criterion applies, else the share of the iteration limit used so far. */
  public double getWeight( LayoutContext context )
  {
    if( isApplicable( context ) )
    {
      return 1;
    }
    return Math.min( 1 - 1e-7, (double) context.getIteration() / limit );
  }
}
