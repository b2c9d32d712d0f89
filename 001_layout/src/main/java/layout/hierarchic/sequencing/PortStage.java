/*
 * Declares apply and applyFinal, each taking the same graph, entries, data provider and graph
 * operations.
 */
package layout.hierarchic.sequencing;

import app.labellayout.LayoutGraph;

public interface PortStage {
  void apply(LayoutGraph graph, EntrySet entries, LayoutDataProvider ldp, SequenceGraphOps sgo);

  void applyFinal(LayoutGraph graph, EntrySet entries, LayoutDataProvider ldp, SequenceGraphOps sgo);
}
