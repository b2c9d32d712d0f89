package layout.organic2;

/**
 * A scheduler that also carries the settings of a spring run: damping, step size and the time
 * the run may take.
 */
public abstract class SpringSettingsBase extends GraphDataAdapter
{
  private double damping;
  private double stepSize;
  private long timeLimit;
  private long startTime = System.currentTimeMillis();

  public void setDamping( double damping )
  {
    this.damping = damping;
  }

  public void setStepSize( double stepSize )
  {
    this.stepSize = stepSize;
  }

  /** Sets the time the run may take and starts counting it from now. */
  public void setTimeLimit( long timeLimit )
  {
    this.timeLimit = timeLimit;
    startTime = System.currentTimeMillis();
  }

  public void setDuration( long duration ) { setTimeLimit( duration ); }

  public long getElapsedTime()
  {
    return System.currentTimeMillis() - startTime;
  }
}
