package app.layout.split;

import app.routing2.EdgeRef;

/**
 * A step of the orthogonal layout that works on the planar embedding: execute() prepares the
 * embedding before the layout, run() carries the result back afterwards.
 */
public interface SplitStep
{
  void setLayouter( EdgeRef layoutContext );

  void execute();

  /**
   * The embedding the layout goes on with after {@link #execute()}.
   */
  EdgeRef getLayouter();

  void run();
}
