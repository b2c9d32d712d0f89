/*
 * Single-method callback taking a graph, an EntrySet and a data provider.
 */
package layout.hierarchic.sequencing;

import app.labellayout.LayoutGraph;

public interface PathApplier {
    void applyPath(LayoutGraph cx, EntrySet group, LayoutDataProvider provider);
}
