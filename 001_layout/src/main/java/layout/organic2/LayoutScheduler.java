package layout.organic2;

import app.core.Edge;
import app.core.Node;

/**
 * Takes changes and tasks for a running engine and hands them over between two iterations:
 * tasks are run by {@link #prepare(LayoutContext)}, pending node and edge values are written to
 * the model by {@link #complete(LayoutContext)}.
 */
public interface LayoutScheduler
{
  void execute( Runnable task );

  /** True while tasks wait for {@link #prepare(LayoutContext)}. */
  boolean isReady();

  /** True while values wait for {@link #complete(LayoutContext)}. */
  boolean isDone();

  void prepare( LayoutContext context );

  void complete( LayoutContext context );

  void applyForce( Edge edge, double strength );

  void setNodeWeight( Node node, double weight );

  void setNodeCharge( Node node, double charge );

  void setNodeMobility( Node node, double mobility );

  void setNodeSpeed( Node node, double speed );

  void setNodePriority( Node node, double priority );

  void setNodeSize( Node node, double width, double height );

  /** The engine's state of the given node, or null. */
  LayoutNode stateOf( ForceLayoutModel model, Object node );
}
