package app.core;

/**
 * Receives the structural changes of a graph.
 */
public interface GraphListener
{
  void onGraphChange( GraphEvent e );
}
