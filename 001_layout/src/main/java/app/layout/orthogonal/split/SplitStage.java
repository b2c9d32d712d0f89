package app.layout.orthogonal.split;

import app.layout.split.SplitContext;

/**
 * The placement stage of the orthogonal layout: it is handed the orthogonal representation of
 * the split graph and gives its edges their shapes.
 */
public interface SplitStage
{
  void initialize( SplitContext context );

  void applyLayout();
}
