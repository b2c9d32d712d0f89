package layout.organic2;

import app.core.Edge;
import app.core.Node;

/**
 * Looks up the engine records of the graph elements at layout time; a stage of the engine.
 */
interface LayoutListener extends LayoutPhase
{
  ForceLayoutModel.NodeRecord getNodeData( ForceLayoutModel graph, Object node );

  ForceLayoutModel.EdgeRecord getEdgeData( ForceLayoutModel graph, Object edge );

  default ForceLayoutModel.NodeRecord getNodeRecord( LayoutGraph graph, Node node ) { return getNodeData( (ForceLayoutModel) graph, node ); }

  default ForceLayoutModel.EdgeRecord getEdgeRecord( LayoutGraph graph, Edge edge ) { return getEdgeData( (ForceLayoutModel) graph, edge ); }
}
