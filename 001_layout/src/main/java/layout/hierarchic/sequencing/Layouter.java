package layout.hierarchic.sequencing;

import app.labellayout.LayoutGraph;

/**
 * Node placement of the incremental hierarchic layout: layout sets the coordinates across the
 * layers (one band per layer), layoutWithContext those within the layers, keeping the distances
 * the stepper measures between neighbours.
 */
public interface Layouter
{
  void layout( LayoutGraph graph, LayoutDataProvider provider, EntrySet entries );

  void layoutWithContext( LayoutGraph graph, LayoutDataProvider provider, EntrySet entries, LayoutStepper stepper );
}
