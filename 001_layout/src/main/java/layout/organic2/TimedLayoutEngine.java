package layout.organic2;

import app.core.Node;
import app.dominators.AlgorithmInterruptedException;
import geom.Point;
import app.labellayout.LayoutGraph;

/**
 * The {@link OrganicLayouter} implementation for the force-based layout.
 * It can put itself to sleep when its stop criterion applies and be
 * reactivated through {@link #wake()}.
 * <p>
 * It also supports throttling, termination and a scheduler for pending
 * tasks and node state access.
 * </p>
 */
public class TimedLayoutEngine extends OrganicLayouter
{
    /**
     * the default decay value which is used during calculation
     */
    private static final double DEFAULT_DECAY = 0.9d;
    
    /**
     * the number of milliseconds to wait when throttling the CPU
     */
    private static final int SLEEP_MILLIS = 50;
    
    /**
     * true if the engine is about to terminate
     */
    private boolean terminated;
   
    private double decayFactor=DEFAULT_DECAY;

    /**
     * the accumulated time spent running
     */
    private long runningTime;

    /**
     * the amount of time this engine has already slept
     */
    private long sleptTime;

    /**
     * the start of the current run segment
     */
    private long runStartTime;

    /**
     * true if the engine has put itself to sleep
     */
    private boolean waiting;

    /**
     * true while a timed run segment is in progress
     */
    private boolean paused;
    
    /**
     * the synchronization lock object for the waiting flag
     */
    private final Object waitLock = new Object();

    private long lastActivityTime;
    
    /**
     * the scheduler that executes pending tasks and provides node states
     */
    private LayoutScheduler scheduler = new GraphDataAdapter();

    /**
     * Flag to communicate that all running operations are done.
     */
    private boolean finished;

    /**
     * Flag to communicate that the engine is about to run the layout operation
     */
    private boolean running2;

    /**
     * Flag used to communicate that a terminate request is received.
     */
    private boolean terminating;

    /**
     * Object used as synchronization monitor for terminate operation and
     * software flags.
     */
    private final Object stateLock = new Object();
    
    /**
     * Creates a new instance.
     */
    public TimedLayoutEngine()
    {
        this(true);
    }

    /**
     * Creates a new instance.
     */
    public TimedLayoutEngine(boolean randomize)
    {
        super(randomize);
        // The default criterion casts the context's layout graph to TimedLayoutEngine in its
        // idle-time checks.
        setStopCriterion(new ThresholdCalculator());
        // Values handed to the scheduler before the run reach the model before the first
        // iteration; performIteration hands over the later ones.
        addPreProcessor(new GroupingStepHandler()
        {
            public void handleStep(LayoutContext context, ForceLayoutModel model)
            {
                scheduler.complete(context);
            }
        });
    }

    /**
     * Initiates a layout run.
     * 
     * @see OrganicLayouter#doLayout(LayoutGraph)
     */
    public void doLayout(LayoutGraph graph)
    {
        synchronized(stateLock)
        {
            // Nothing in this class resets terminating, so after terminate() every later doLayout
            // and runLayout call returns at once.
            if (terminating)
            {
                // terminate has been called even before this run has started
                return;
            }
        }
        
        // Cleared only after the check above; a terminate() arriving earlier is still seen through
        // terminating.
        setTerminated(false);
        runningTime = 0;
        sleptTime = 0;
        super.doLayout(graph);
    }

	/**
	 * @see OrganicLayouter#runLayout(LayoutGraph)
	 */
	public void runLayout(LayoutGraph graph)
	{
        synchronized(stateLock)
        {
            if (terminating)
            {
                // terminate has been called even before this run has started
                // do not prevent the waiting method from returning
                running2 = false;
                // finished is set and waiters are notified so terminateAndWait does not block on a
                // run that never started.
                finished = true;
                stateLock.notifyAll();
                return;
            }
            
            running2 = true;
            finished = false;
        }
        markRunStart();

        try
        {
        		super.runLayout(graph);
        }
        finally
        {
            // In finally so waiters are released even when the layout throws.
            synchronized(stateLock)
            {
                running2 = false;
                finished = true;
                stateLock.notifyAll();
            }
        }
	}
    
    /**
     * Sleeps for a short while when the ratio of running time to slept time
     * asks for it, thereby throttling the layout process.
     */
    private void throttle()
    {
        if (runningTime*(1d - decayFactor) > sleptTime)
        {
            long startTime = System.currentTimeMillis();
            try
            {
                Thread.sleep(SLEEP_MILLIS);
            }
            catch(InterruptedException e)
            {
                AlgorithmInterruptedException.checkInterrupted();
            }
            finally
            {
                // Slept time is counted even when the sleep is interrupted.
                sleptTime += System.currentTimeMillis() - startTime;
            }
        }
    }
    
    /**
     * Blocks until woken, as described in {@link #wake()}, when the stop
     * criterion applies and the scheduler has no pending work.
     * 
     * @return true when the engine is about to terminate
     */
    protected boolean isFinished()
    {
        // Termination wins, pending scheduler work keeps the engine running, and only then can the
        // stop criterion put it to sleep.
        if (isTerminated())
        {
            return true;
        }

        if (scheduler.isReady() || scheduler.isDone())
        {
            // the scheduler has pending work; don't wait
            return false;
        }
        
        if (getStopCriterion().isApplicable(getContext()))
        {
            synchronized (waitLock)
            {
                if (isTerminated())
                {
                    return true;
                }
                waiting=true;
                
                // Loops because only wake() clears the flag; spurious or interrupted wakeups wait
                // again.
                while(waiting)
                {
                    try
                    {
                        waitLock.wait();
                    }
                    catch(InterruptedException e)
                    {
                        AlgorithmInterruptedException.checkInterrupted();
                    }
                }
            }
            
            // we have been woken; check whether we should terminate
            if (isTerminated())
            {
                return true;
            }
            else
            {
                // A new run segment starts timing after being woken.
                markRunStart();
            }
        }
        
        return false;
    }
    
    /**
     * Calls the superclass method and updates the scheduler.
     * 
     * @see OrganicLayouter#performIteration(int)
     */
    protected void performIteration(int counter)
    {
        // After each iteration, a ready scheduler is prepared and the initializers run again; a
        // done scheduler is then completed.
        super.performIteration(counter);
        if (scheduler.isReady())
        {
            scheduler.prepare(context);
            runInitializers();
        }

        if (scheduler.isDone())
        {
            scheduler.complete(context);
        }
    }

    
    /**
     * Wakes the engine, ending any waiting in the {@link #isFinished()}
     * method, and records the activity time.
     */
    public void wake()
    {
        synchronized(waitLock)
        {
            if (waiting)
            {
                waiting = false;
                waitLock.notifyAll();
            }
        }

        // Updated even when the engine was not waiting, so every call resets the idle time used by
        // ThresholdCalculator.
        lastActivityTime = System.currentTimeMillis();
    }
    
    /**
     * Accounts the running time, calls the parent class's implementation and
     * throttles.
     */
    protected void onIterationEnd()
    {
        // Running time is added before the sleep in throttle, so sleeping is not counted as
        // running.
        accumulateRunningTime();
        super.onIterationEnd();
        throttle();
        markRunStart();
    }

    /**
     * Adds the time spent since the run start to the running time value.
     */
    private void accumulateRunningTime()
    {
        runningTime += System.currentTimeMillis() - runStartTime;
        paused = false;
    }

	/**
     * Marks the start of a run segment.
     */
    private void markRunStart()
    {
        runStartTime = System.currentTimeMillis();
        paused = true;
    }

    /**
     * @param scheduler the scheduler to use
     */
    public void setScheduler(LayoutScheduler scheduler)
    {
        this.scheduler = scheduler;
    }

    /**
     * Returns the scheduler of this engine.
     * 
     * @return the scheduler
     */
    public LayoutScheduler getScheduler()
    {
        return scheduler;
    }

    public LayoutScheduler getPendingChanges() { return getScheduler(); }
    public void enqueue(Runnable task) { invokeLater(task); }
    public LayoutNode getLayoutNode(Object node) { return getNodeState(node); }
    public LayoutNode getNodeInfo(Node node) { return getNodeState(node); }

    /**
     * Makes the scheduler execute the given task.
     * @param task the task to execute
     */
    public void invokeLater(Runnable task)
    {
        scheduler.execute(task);
    }

    /**
     * Returns true while a timed run segment is in progress.
     * 
     * @return the flag value
     */
    public boolean isPaused()
    {
        return paused;
    }

    /**
     * Instructs the engine to stop running as soon as possible.
     * This sets the terminated flags and wakes the engine if it is waiting.
     */
    public void terminate()
    {
        synchronized(stateLock)
        {
            // Both flags are set under the lock before waking, so the woken thread sees terminated
            // and isFinished returns true.
            terminating = true;
            terminated = true;
        }
        
        if (isWaiting())
        {
            wake();
        }
    }

    /**
     * Terminates the engine and waits until a running layout has finished.
     * @see #runLayout(LayoutGraph)
     */
    public void terminateAndWait()
    {
    	terminate();
        synchronized(stateLock)
        {
            // Returns at once when no run is in progress. Otherwise it waits for runLayout's
            // finally block.
            while(running2 && !finished)
            {
                try
                {
                    stateLock.wait();
                }
                catch (InterruptedException ie)
                {
                    // no interruption allowed
                }
            }
        }
    }

    /**
     * Returns the decayFactor value.
     * 
     * @return the decayFactor value
     */
    public double getDecayFactor()
    {
        return decayFactor;
    }

    /**
     * Sets the decayFactor value.
     * 
     * @param decayFactor the decayFactor value to set
     */
    public void setDecayFactor(double decayFactor)
    {
        this.decayFactor=decayFactor;
    }

    /**
     * @param terminated the terminated to set
     */
    void setTerminated(boolean terminated)
    {
        synchronized(stateLock)
        {
            this.terminated = terminated;
        }
    }

    /**
     * Returns true if the engine is ending its computation.
     * 
     * @return the terminated flag
     */
    public boolean isTerminated()
    {
        synchronized(stateLock)
        {
            return terminated;
        }
    }

    /**
     * Returns true if the engine is gone to sleep.
     * 
     * @return <code>true</code> if the engine is currently asleep
     */
    public boolean isWaiting()
    {
        synchronized(waitLock)
        {
            return waiting;
        }
    }

	/**
	 * @return the time of the last wake call
	 */
	public long getLastActivityTime()
	{
		return lastActivityTime;
	}
    
    /**
     * Returns the idle time of the engine, i.e. the time that has gone by
     * since the engine was last woken.
     * @return the time since the last wake call
     */
    long getIdleTime()
    {
        // lastActivityTime starts at 0, so before the first wake() the idle time is the full
        // current clock value and any finite idle limit already applies.
        return System.currentTimeMillis()-lastActivityTime;
    }
    
    /**
     * Returns the current state of a node in this layout, or
     * <code>null</code> if there is no current model.
     */
    public LayoutNode getNodeState(Object obj)
    {
		ForceLayoutModel current =getGraph();
    		if (current==null)
    		{
    			return null;
    		}

    		// Null when there is no current model; otherwise the scheduler decides.
    		return getScheduler().stateOf(current,obj);
    }

    /**
     * Returns the location of the node's center.
     * 
     * @param node the node
     * @return the point of the node's center
     */
    public Point getNodeLocation(Node node)
    {
        LayoutNode state = getNodeState(node);
        if (state == null)
        {
			// no state known; ask the node's graph
			try
			{
                // Any failure, including an owner that is not a LayoutGraph, yields null.
                return ((LayoutGraph) node.getOwner()).getLocation(node);
            }
            catch (Exception e)
            {
				return null;
			}
        }
        
        Vector2 pos=state.getPosition();
        
        // A new Point is made per call, so changing it does not move the node.
        return new Point(pos.getX(),pos.getY());
    }
}
