package layout.organic;

import app.core.GraphInterface;
import app.core.Edge;
import app.core.Graph;
import app.core.Node;
import geom.Point;
import app.labellayout.GraphCopier2;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import layout.organic2.GraphDataAdapter;
import layout.organic2.GraphElementLookup;
import layout.organic2.InitialPlacementStage;
import layout.organic2.LayoutNode;
import layout.organic2.LayouterBase;
import layout.organic2.LayouterChangeListener;
import layout.organic2.SpringSettings;
import layout.organic2.TimedLayoutEngine;

public class LayoutController implements LayoutListener
{
    private final TimedLayoutEngine engine;
    /**
     * This is the scheduler handed to the engine. The time limit, time scale and elapsed time are
     * read from and written to it.
     */
    private SpringSettings timer;
    private boolean useCopy;
    private OutputRestriction mode = OutputRestriction.NONE;

    // the graph to layout
    private LayoutGraph graph;
    private LayouterBase.CenterAligner stepper;
    private LayouterBase.DisplacementLimiter interpolator;

    /**
     * Creates a new instance.
     */
    public LayoutController()
    {
        engine =new TimedLayoutEngine(false);
        reset();
        timer=new SpringSettings();
        engine.setScheduler(timer);
        engine.addStage(timer);
        engine.addStage(new InitialPlacementStage());
    }

    /**
     * Resets the layout engine.
     */
    public void reset()
    {
        engine.clearStages();
    }

    public boolean getUseCopy()
    {
        return useCopy;
    }

    public void setUseCopy(boolean useCopy)
    {
        this.useCopy=useCopy;
    }

    public boolean canLayout(LayoutGraph graph)
    {
        return engine.hasNodes(graph);
    }

    /**
     * Runs the layout synchronously on the calling thread. The graph is kept in a field only while
     * this call lasts, so stepOnce, interpolate and syncCopiedGraph do nothing before or after it.
     * The finally block clears it even when the run throws.
     */
    public void doLayout(
        final LayoutGraph graph)
    {
        this.graph = graph;
        stepper = null;
        interpolator = null;
        LayouterChangeListener listener = null;

        if (graph instanceof GraphCopier2)
        {
            final GraphCopier2 copier = (GraphCopier2) graph;
            final GraphInterface baseGraph = copier.getSourceGraph();

            // The change listener is registered only when copying is enabled and the source is a
            // Graph. This is the case the finally block undoes.
            if (useCopy && baseGraph instanceof Graph)
            {
                listener =new LayouterChangeListener(engine,copier);
                ((Graph)baseGraph).addListener(listener);
            }

            // Each call adds one more stage to the engine and only reset() removes them, so stages
            // from earlier calls stay in place.
            engine.addStage(new GraphElementLookup(engine));
        }
        else
        {
            engine.addStage(new GraphDataAdapter());
        }

        try
        {
            // sets the parameters of the layouter according to the output mode
            mode.apply(engine);
            // The mode configures the engine first and then gets hooks around the run. afterLayout
            // is skipped if runLayout throws.
            mode.beforeLayout(engine,graph);
            engine.runLayout(graph);
            mode.afterLayout(engine,graph);
        }
        finally
        {
             // the listener is only registered if the source graph is a Graph
            if (listener != null)
            {
                ((Graph)((GraphCopier2)graph).getSourceGraph()).removeListener(listener);
                // Removal sits in finally, so the source graph stops notifying the engine even
                // after a failed run.
                listener = null;
            }

            this.graph = null;
        }
    }

    public Thread layoutInBackground(final LayoutGraph graph)
    {
        Thread thread=new Thread(new Runnable()
        {
            public void run()
            {
                doLayout(graph);
            }
        });

        // A daemon thread does not keep the JVM alive. Use terminate() or terminateAndWait() to
        // stop the run early.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public void stepOnce()
    {
        if (!engine.isRunning()||graph==null)
        {
            return;
        }

        if (stepper==null)
        {
            // Created on the first call during a run; doLayout clears it so each run binds it to
            // that run's graph.
            stepper=new LayouterBase.CenterAligner(engine,graph);
        }

        stepper.align();
    }

    public double interpolate(double start, double end)
    {
        if (!engine.isRunning()||graph==null)
        {
            // Returns 0, not a limited value, when no layout is running.
            return 0;
        }

        if (interpolator==null)
        {
            interpolator=new LayouterBase.DisplacementLimiter(engine,graph);
        }
        return interpolator.limit(start,end);
    }

    public void wakeEngine()
    {
        engine.wake();
    }

    public long getLastUpdateTime()
    {
        return engine.getLastActivityTime();
    }

    /**
     * Runs the given task on the layouter's engine.
     *
     * @param runnable the task to run
     */
    public void runLater(Runnable runnable)
    {
        engine.getScheduler().execute(runnable);
    }

    public void terminate()
    {
        engine.terminate();
    }

    public boolean isTerminated()
    {
        return engine.isTerminated();
    }

    public boolean isWaiting()
    {
        return engine.isWaiting();
    }

	public boolean isRunning()
	{
		return engine.isRunning();
	}

    /**
     * Returns the decay factor of the engine.
     *
     * @return the decay factor
     * @see TimedLayoutEngine#getDecayFactor()
     */
    public double getDecayFactor()
    {
        return engine.getDecayFactor();
    }

    /**
     * Sets the decay factor of the engine.
     *
     * @param decayFactor the decay factor
     * @see TimedLayoutEngine#setDecayFactor(double)
     */
    public void setDecayFactor(double decayFactor)
    {
        engine.setDecayFactor(decayFactor);
    }

    public void setLoadFactor(double loadFactor)
    {
        engine.setNodeWidth(loadFactor);
    }

    public void setStepSize(double stepSize)
    {
        engine.setNodeHeight(stepSize);
    }

    public void applyNodeForce(Edge edge, double strength)
    {
        engine.getScheduler().applyForce(edge, strength);
    }

    /**
     * Sets the speed of the node in question.
     * 
     * @param node the node
     * @param speed the speed
     */
    public void setNodeSpeed(Node node, double speed)
    {
        engine.getScheduler().setNodeSpeed(node,speed);
    }


    /**
     * Sets the size of the node in question.
     * @param node the node
     * @param width the width
     * @param height the height
     */
    public void setNodeSize(Node node, double width, double height)
    {
        engine.getScheduler().setNodeSize(node,width,height);
    }

    public void setNodePriority(Node node, double priority)
    {
        engine.getScheduler().setNodePriority(node,priority);
    }

    /**
     * Sets the weight of the node in question.
     * 
     * @param node the node
     * @param weight the weight
     * @see LayoutNode#getWeight()
     */
    public void setNodeWeight(Node node, double weight)
    {
        engine.getScheduler().setNodeWeight(node,weight);
    }

    /**
     * Sets the mobility of the node in question.
     * 
     * @param node the node
     * @param mobility the mobility
     */
    public void setNodeMobility(Node node, double mobility)
    {
        engine.getScheduler().setNodeMobility(node,mobility);
    }

    /**
     * Returns the displacement of the node in question.
     * 
     * @param node the node
     * @return the node's displacement, or 0.0 if no state is known for the node
     * @see TimedLayoutEngine#getNodeState(Object)
     * @see LayoutNode#getDisplacement()
     */
     public double getNodeDisplacement(Node node)
     {
         LayoutNode state =engine.getNodeState(node);
         if (state==null)
         {
             return 0.0;
         }
         else
         {
             return state.getDisplacement();
         }
     }

     public void setNodeCharge(Node node, double charge)
     {
        engine.getScheduler().setNodeCharge(node,charge);
     }

     public Point getNodeLocation(Node node)
     {
        return engine.getNodeLocation(node);
     }

     public double getNodeX(Node node)
     {
         // getNodeLocation returns null when neither a node state nor the owner graph gives a
         // location, so this and getNodeY then throw NullPointerException.
         return engine.getNodeLocation(node).getX();
     }

     public double getNodeY(Node node)
     {
         return engine.getNodeLocation(node).getY();
     }

    public void setTimeLimit(long i)
    {
        timer.setDuration(i);
    }

    public void setTimeScale(double i)
    {
        timer.setScale(i);
    }

    public long getElapsedTime()
    {
        return this.timer.getElapsedTime();
    }

    public double getTimeScale()
    {
        return this.timer.getScale();
    }

    public void syncCopiedGraph()
    {
        if (!isRunning()||graph==null)
        {
            return;
        }


        if (graph instanceof GraphCopier2)
        {
            // The sync is queued on the scheduler rather than run on the caller's thread. It does
            // nothing unless a layout is running, and a graph that is not a GraphCopier2 throws
            // IllegalStateException.
            engine.getScheduler().execute(new Runnable()
            {
				public void run()
				{
					((GraphCopier2) graph).syncAll();
				}
			});
        }
        else
        {
        	throw new IllegalStateException("The given graph is not an instance of CopiedGraphLayout");
        }
    }


	public void setMode(OutputRestriction mode)
	{
        this.mode=mode;
	}

	public OutputRestriction getMode()
	{
		return this.mode;
	}

    public void terminateAndWait()
    {
        engine.terminateAndWait();
    }
}
