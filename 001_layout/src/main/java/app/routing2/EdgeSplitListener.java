package app.routing2;

import app.core.Edge;

/**
 * Hears the splits of an {@link EdgeRef}: an edge replaced by pieces, pieces merged back into one
 * edge, and a face split by a new edge (before and after the split).
 */
public interface EdgeSplitListener
{
  void copyFlagsToEdges( Edge old, Edge[] newEdges );

  void mergeEdgeFlags( Edge[] olds, Edge merged );

  void beforeEdgeSplit( Edge edge, NodeRef[] oldFaces, NodeRef[] newFaces );

  void afterEdgeSplit( Edge edge, NodeRef[] oldFaces, NodeRef[] newFaces );
}
