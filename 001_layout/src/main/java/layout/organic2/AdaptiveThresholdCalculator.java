package layout.organic2;

/**
 * Stop criterion whose weight is a smoothed combination of the layout's
 * minimum length and cost, the iteration count and the elapsed time.
 */
public class AdaptiveThresholdCalculator implements LayoutCondition
{
    /**
     * the threshold for the layout data's minimum length
     */
    protected double primaryWeight;
    
    /**
     * the threshold for the layout data's cost
     */
    protected double secondaryWeight;
    
    /**
     * the maximum number of iterations to perform
     */
    protected int maxIterations = Integer.MAX_VALUE;
    
    /**
     * the maximum amount of time to spend in the layout calculation
     */
    protected long maxTime = 30000L;
    
    /**
     * the running average 
     */
    private double smoothedValue;
    
    /**
     * Creates a new instance with the default weights 0.03 and 0.02.
     */
    public AdaptiveThresholdCalculator ()
    {
        this(0.03d, 0.02d);
        maxTime=30000L;
    }

    /**
     * Creates a new instance with the given weights.
     * 
     * @param energyWeight the threshold for the minimum length
     * @param costWeight the threshold for the cost
     */
    public AdaptiveThresholdCalculator (double energyWeight, double costWeight)
    {
        this.primaryWeight=energyWeight;
        this.secondaryWeight=costWeight;
    }
    
    /**
     * Returns the threshold for the layout data's minimum length.
     * @return the primary weight
     */
    public double getPrimaryWeight()
    {
        return this.primaryWeight;
    }


    /**
     * Sets the threshold for the layout data's minimum length.
     * @param weight the primary weight
     */
    public void setPrimaryWeight(double weight)
    {
        this.primaryWeight = weight;
    }

    /**
     * Returns the threshold for the layout data's cost.
     * 
     * @return the secondary weight
     */
    public double getSecondaryWeight()
    {
        return secondaryWeight;
    }

    /**
     * Sets the threshold for the layout data's cost.
     * 
     * @param costThreshold the secondary weight
     */
    public void setSecondaryWeight(double costThreshold)
    {
        this.secondaryWeight = costThreshold;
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
        // Zero becomes Integer.MAX_VALUE, which is read as no limit. A negative limit is stored as
        // is and makes isApplicable hold from the first iteration.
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
     * Returns the maximum amount of time to spend in the layout calculation
     * @return the maximum time
     */
    public long getMaxTime()
    {
        return maxTime;
    }

    /**
     * Sets the maximum amount of time to spend in the layout calculation;
     * zero means no limit.
     * @param maxTime the maximum time
     */
    public void setMaxTime(long maxTime)
    {
        // Zero becomes Long.MAX_VALUE, which is read as no limit. A negative limit makes
        // isApplicable hold at once.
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
     * the running average of the largest of the length/cost factor, the
     * iteration ratio and the time ratio, kept within [0, 1).
     * 
     * @see LayoutCondition#getWeight(LayoutContext)
     */
    public double getWeight(LayoutContext context)
    {
        if (isApplicable(context))
        {
            return 1.0;
        }

        // An iteration below 1 marks a new run, so the average left from a previous run is
        // dropped.
        if (context.getIteration () < 1)
        {
            // reset our memory
            smoothedValue=0d;
        }
        
        // prepare
        double energyWeight=1d-primaryWeight;
        // Example with weights 0.03 and 0.02, minimum length 0.5 and cost 0.2: 0.5/0.97≈0.515,
        // 0.3/0.95≈0.316 and 0.8/0.98≈0.816 give 0.4*0.515+0.5*0.316+0.1*0.816≈0.446, which
        // squares below to about 0.199.
        double newEnergy=(1-context.getLayoutData().getMinLength())/energyWeight;
        double costWeight=1d-(primaryWeight+secondaryWeight);
        double aPlusC = context.getLayoutData().getMinLength()+context.getLayoutData().getCost();
        double costFactor=(1d-aPlusC)/costWeight;
        double totalWeight=1d-secondaryWeight;
        double totalCost=1d-context.getLayoutData().getCost();
        double rawValue=0.4d*newEnergy+0.5d*costFactor+0.1d*(totalCost/totalWeight);
        
        
        double xVal=rawValue*rawValue;

        // check iterations
        double yVal=0d;
        // The ratio counts only for a finite limit; Integer.MAX_VALUE stands for no limit.
        if (maxIterations > 0 && maxIterations < Integer.MAX_VALUE)
        {
            yVal = (double) context.getIteration() / maxIterations;
        }

        // the bigger value counts
        xVal = Math.max(xVal,yVal);

        // check time
        yVal=0d;
        if (maxTime > 0L && maxTime < Long.MAX_VALUE)
        {
            yVal = (double) context.getElapsedTime() / maxTime;
        }

        // the bigger value counts
        xVal = Math.max(xVal,yVal);
        
        // Exponential moving average. With a previous value of 0 and 0.199, this step gives
        // 0.0796, so the value rises gradually over several iterations.
        smoothedValue=smoothedValue*0.6d+xVal*0.4d;
        
        xVal=smoothedValue;
        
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
        // Fewer than two nodes always applies. Otherwise the condition holds when the time or
        // iteration limit is reached, or when both length and cost are below their weights.
        return 
            context.getLayoutData().getGraph().getNodeCount()<2||
            context.getElapsedTime() > maxTime || 
            context.getIteration() >= maxIterations ||
            (
                context.getLayoutData().getMinLength() < primaryWeight &&
                context.getLayoutData().getCost() < secondaryWeight
            );
    }
}
