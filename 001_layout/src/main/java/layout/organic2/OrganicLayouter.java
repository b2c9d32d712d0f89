package layout.organic2;

import app.core.Segment;
import java.util.ArrayList;
import java.util.List;

/**
 * The force engine. A run builds a {@link ForceLayoutModel} of the graph and repeats iterations
 * until {@link #isFinished()}: each iteration sums for every node the weighted forces of the
 * parameters and the forces of the step listeners, turns the sum into a step no longer than the
 * node's energy (see {@link EnergyCalculator}), keeps its direction as the node's angle and moves
 * the node in the plane; then every node cools by
 * {@link ForceLayoutModel#DAMPING_FACTOR}. The context counts the iterations done; its temperature
 * is the mean heat at the start of an iteration. A node's heat is its spacing value in the model, so
 * the stop criterion sees the layout cool down. Nodes of weight 1 or more (the mass factor of
 * {@link LayoutNode#getWeight()}) stay where they are; the forces give a node of mass 1 no step.
 * <p>
 * Hooks: pre-processors run once before the first iteration, initializers after them (and again
 * whenever a subclass asks), finalizers in every iteration between the forces and the move, and
 * post-processors once after the last iteration. Stages are applied when they are added; layout
 * stages run around the engine in {@link #doLayout}.
 * </p>
 */
public class OrganicLayouter implements app.labellayout.LayoutListener
{
  /** Key of the data provider that gives the preferred length of each edge. */
  public static final Object marker = "layout.organic2.OrganicLayouter.EDGE_LENGTH";

  protected LayoutContext context;

  private ForceLayoutModel model;
  private boolean randomized;
  private boolean running;
  private double nodeWidth = 1;
  private double nodeHeight = 60;
  private LayoutCondition stopCriterion = new IterationStopCriterion();

  private final List stages = new ArrayList();
  private final List layoutStages = new ArrayList();
  private final List parameters = new ArrayList();
  private final List stepListeners = new ArrayList();
  private final List initializers = new ArrayList();
  private final List preProcessors = new ArrayList();
  private final List postProcessors = new ArrayList();
  private final List finalizers = new ArrayList();

  private final MutableVector2 buffer = new Point3F();
  private final MutableVector2 sum = new Point3F();

  public OrganicLayouter( boolean randomized )
  {
    this.randomized = randomized;
  }

  public boolean canLayout( app.labellayout.LayoutGraph graph )
  {
    return hasNodes( graph );
  }

  public boolean hasNodes( app.labellayout.LayoutGraph graph )
  {
    return graph.nodeCount() > 0;
  }

  /**
   * Runs the engine wrapped in the layout stages: the stage added last is the outermost.
   */
  public void doLayout( app.labellayout.LayoutGraph graph )
  {
    app.labellayout.LayoutListener core = new app.labellayout.LayoutListener()
    {
      public boolean canLayout( app.labellayout.LayoutGraph g )
      {
        return true;
      }

      public void doLayout( app.labellayout.LayoutGraph g )
      {
        runLayout( g );
      }
    };
    for( int i = 0; i < layoutStages.size(); i++ )
    {
      app.labellayout.LayoutStage stage = (app.labellayout.LayoutStage) layoutStages.get( i );
      stage.setCoreLayouter( core );
      core = stage;
    }
    core.doLayout( graph );
  }

  /**
   * Runs the engine on the graph and writes the node centers back at the end.
   */
  public void runLayout( app.labellayout.LayoutGraph graph )
  {
    running = true;
    try
    {
      model = new ForceLayoutModel( graph );
      context = new LayoutContext( model, this, !randomized );
      runHandlers( preProcessors );
      runInitializers();
      int iteration = 0;
      while( !isFinished() )
      {
        performIteration( iteration++ );
        context.setIteration( iteration );
        onIterationEnd();
      }
      runHandlers( postProcessors );
      model.applyLayout();
      model.dispose( graph );
    }
    finally
    {
      model = null;
      running = false;
    }
  }

  public boolean isRunning()
  {
    return running;
  }

  /** True when the stop criterion applies to the current state. */
  protected boolean isFinished()
  {
    return stopCriterion.isApplicable( context );
  }

  protected void performIteration( int counter )
  {
    context.setTemperature( model.getMinLength() );
    for( Segment s = model.getGraph().nodes(); s.ok(); s.next() )
    {
      ForceLayoutModel.NodeRecord record = model.getNodeInfo2( s.node() );
      record.resetDisplacement();
      if( record.getWeight() >= 1 )
      {
        continue;
      }
      sum.reset();
      addForces( parameters, record );
      addForces( stepListeners, record );
      sum.setZ( 0 );
      double energy = EnergyCalculator.computeEnergy( record, context );
      sum.scaleBy( energy );
      if( sum.length() > energy )
      {
        sum.normalizeTo( energy );
      }
      record.addDisplacement( sum );
      if( !sum.isZero() )
      {
        record.setAngle( Math.atan2( sum.getY(), sum.getX() ) );
      }
    }
    runHandlers( finalizers );
    for( Segment s = model.getGraph().nodes(); s.ok(); s.next() )
    {
      ForceLayoutModel.NodeRecord record = model.getNodeInfo2( s.node() );
      if( record.getWeight() < 1 )
      {
        record.translate( record.getMutableDisplacement() );
      }
    }
  }

  private void addForces( List forces, LayoutNode node )
  {
    for( int i = 0; i < forces.size(); i++ )
    {
      buffer.reset();
      sum.add( ( (ForceModel) forces.get( i ) ).computeForce( node, context, buffer ) );
    }
  }

  /** Cools every node by the damping factor. */
  protected void onIterationEnd()
  {
    for( Segment s = model.getGraph().nodes(); s.ok(); s.next() )
    {
      ForceLayoutModel.NodeRecord record = model.getNodeInfo2( s.node() );
      record.setSpacing( record.getSpacing() * ForceLayoutModel.DAMPING_FACTOR );
    }
  }

  public void runInitializers()
  {
    runHandlers( initializers );
  }

  private void runHandlers( List handlers )
  {
    for( int i = 0; i < handlers.size(); i++ )
    {
      ( (GroupingStepHandler) handlers.get( i ) ).handleStep( context, model );
    }
  }

  public void addStage( LayoutPhase stage )
  {
    stages.add( stage );
    stage.apply( this );
  }

  /** Adds a layout stage that {@link #doLayout} runs around the engine. */
  public void addStage( app.labellayout.LayoutStage stage )
  {
    layoutStages.add( stage );
  }

  /** The first stage of the given class, or null. */
  public LayoutPhase getStage( Class stageClass )
  {
    for( int i = 0; i < stages.size(); i++ )
    {
      if( stageClass.isInstance( stages.get( i ) ) )
      {
        return (LayoutPhase) stages.get( i );
      }
    }
    return null;
  }

  /** Forgets the stages; what they installed stays. */
  public void clearStages()
  {
    stages.clear();
    layoutStages.clear();
  }

  public void addParameter( ForceParameter parameter )
  {
    parameters.add( parameter );
  }

  public void addStepListener( ForceModel force )
  {
    stepListeners.add( force );
  }

  public void removeStepListener( ForceModel force )
  {
    stepListeners.remove( force );
  }

  public List getStepListeners()
  {
    return stepListeners;
  }

  public void addInitializer( GroupingStepHandler handler )
  {
    initializers.add( handler );
  }

  public void addPreProcessor( GroupingStepHandler handler )
  {
    preProcessors.add( handler );
  }

  public void addPostProcessor( GroupingStepHandler handler )
  {
    postProcessors.add( handler );
  }

  public void addFinalizer( GroupingStepHandler handler )
  {
    finalizers.add( handler );
  }

  public void removeFinalizer( GroupingStepHandler handler )
  {
    finalizers.remove( handler );
  }

  public LayoutContext getContext()
  {
    return context;
  }

  /** The model of the current run, or null between runs. */
  public ForceLayoutModel getGraph()
  {
    return model;
  }

  public LayoutGraph getGraphAccess() { return getGraph(); }

  public LayoutCondition getStopCriterion()
  {
    return stopCriterion;
  }

  public void setStopCriterion( LayoutCondition stopCriterion )
  {
    this.stopCriterion = stopCriterion;
  }

  public void setRandomized( boolean randomized )
  {
    this.randomized = randomized;
  }

  /** The layout size, see {@link LayoutContext#getLayoutSize()}. */
  public double getNodeWidth()
  {
    return nodeWidth;
  }

  public void setNodeWidth( double nodeWidth )
  {
    this.nodeWidth = nodeWidth;
  }

  /** The node spacing, see {@link LayoutContext#getNodeSpacing()}. */
  public double getNodeHeight()
  {
    return nodeHeight;
  }

  public void setNodeHeight( double nodeHeight )
  {
    this.nodeHeight = nodeHeight;
  }
}
