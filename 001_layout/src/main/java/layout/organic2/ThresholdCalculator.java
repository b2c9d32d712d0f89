package layout.organic2;

/**
 * Stop criterion like AdaptiveThresholdCalculator, but without averaging. It uses the engine's
 * idle time since the last wake() in place of the elapsed time.
 */
public class ThresholdCalculator implements LayoutCondition
{
    /**
     * the threshold for the layout data's minimum length
     */
    protected double primaryRatio;
    
    /**
     * the threshold for the layout data's cost
     */
    protected double secondaryRatio;
    
    /**
     * the maximum number of iterations to perform
     */
    protected int maxIterations = Integer.MAX_VALUE;
    
    /**
     * the maximum idle time of the engine
     */
    protected long maxTime = Long.MAX_VALUE;

    /**
     * Creates a new instance with default ratios (0.05, 0.03)
     */
    public ThresholdCalculator ()
    {
        this(0.05, 0.03);
    }

    /**
     * Creates a new instance with the given ratios.
     * 
     * @param volumeRatioThreshold the threshold for the minimum length
     * @param edgeRatioThreshold the threshold for the cost
     */
    public ThresholdCalculator (double volumeRatioThreshold, double edgeRatioThreshold)
    {
        this.primaryRatio=volumeRatioThreshold;
        this.secondaryRatio=edgeRatioThreshold;
    }
    
    /**
     * Returns the threshold for the layout data's minimum length
     * @return the primary ratio
     */
    public double getPrimaryRatio()
    {
        return this.primaryRatio;
    }


    /**
     * Sets the threshold for the layout data's minimum length
     * @param ratio the primary ratio
     */
    public void setPrimaryRatio(double ratio)
    {
        this.primaryRatio = ratio;
    }

    /**
     * Returns the threshold for the layout data's cost
     * 
     * @return the secondary ratio
     */
    public double getSecondaryRatio()
    {
        return secondaryRatio;
    }

    /**
     * Sets the threshold for the layout data's cost
     * 
     * @param secondaryThershold the secondary ratio
     */
    public void setSecondaryRatio(double secondaryThershold)
    {
        this.secondaryRatio = secondaryThershold;
    }

    /**
     * Returns the maximum number of iterations to perform
     * @return the maximum number of iterations
     */
    public int getMaxIterations()
    {
        return maxIterations;
    }


    /**
     * Sets the maximum number of iterations to perform; zero means no limit.
     * @param maxIterations the maximum number of iterations
     */
    public void setMaxIterations(int maxIterations)
    {
        if (0 == maxIterations)
        {
            this.maxIterations = Integer.MAX_VALUE;
        }
        else
        {
            this.maxIterations = maxIterations;
        }
    }

    /**
     * Returns the maximum idle time of the engine
     * @return the maximum time
     */
    public long getMaxTime()
    {
        return maxTime;
    }

    /**
     * Sets the maximum idle time of the engine; zero means no limit.
     * @param maxTime the maximum time
     */
    public void setMaxTime(long maxTime)
    {
        // Zero becomes Long.MAX_VALUE, which is read as no limit; this is also the default.
        if (0L == maxTime)
        {
            this.maxTime = Long.MAX_VALUE;
        }
        else
        {
            this.maxTime = maxTime;
        }
    }

    /**
     * Returns 1.0 if {@link #isApplicable(LayoutContext)} holds; otherwise
     * the largest of the length factor, the iteration ratio and the idle time
     * ratio, kept within [0, 1).
     * 
     * @see LayoutCondition#getWeight(LayoutContext)
     */
    public double getWeight(LayoutContext context)
    {
        if (isApplicable(context))
        {
            return 1.0;
        }
        
        double a=1d-primaryRatio;
        // Example with ratio 0.05 and minimum length 0.5: 1-(0.45/0.95)≈0.526. A minimum length
        // equal to the ratio gives 1, and larger lengths give less.
        double volumeFactor=1d-(context.getLayoutData().getMinLength()-primaryRatio)/a;

        double xVal=0d;
        double yVal=0d;

        // check iterations
        if (maxIterations > 0 && maxIterations < Integer.MAX_VALUE)
        {
            yVal = (double) context.getIteration() / maxIterations;
         }

        // the bigger value counts
        xVal = Math.max(volumeFactor, yVal);

        // check time
        yVal=0d;
        if (maxTime > 0L && maxTime < Long.MAX_VALUE)
        {
            // The layout graph is cast to TimedLayoutEngine, so other graphs throw
            // ClassCastException. Here the cast happens only with a finite limit; in isApplicable
            // it happens whenever there are two or more nodes.
            yVal = (double) ((TimedLayoutEngine)context.getLayoutGraph()).getIdleTime() / maxTime;
        }

        // the bigger value counts
        xVal = Math.max(xVal, yVal);
        
        if (xVal<0d)
        {
            xVal=0d;
        }
        
        // Capped just below 1 so that only isApplicable reports exactly 1.0.
        if (xVal>1d)
        {
            xVal=1d-1e-7d;
        }

        return xVal;
    }

    /**
     * @see LayoutCondition#isApplicable(LayoutContext)
     */
    public boolean isApplicable(LayoutContext context)
    {
        // Fewer than two nodes always applies. Otherwise the condition holds when idle too long,
        // when the iteration limit is reached, or when both length and cost are below their
        // ratios.
        return 
            context.getLayoutData().getGraph().getNodeCount()<2||
            ((TimedLayoutEngine)context.getLayoutGraph()).getIdleTime() > maxTime || 
            context.getIteration() >= maxIterations ||
            (
                context.getLayoutData().getMinLength() < primaryRatio &&
                context.getLayoutData().getCost() < secondaryRatio
            );
    }
}
