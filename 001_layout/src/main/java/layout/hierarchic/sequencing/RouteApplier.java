/*
 * Single-method callback taking a graph, a data provider and two EntrySet instances.
 */
package layout.hierarchic.sequencing;

import app.labellayout.LayoutGraph;

public interface RouteApplier {
    void applyRoute(LayoutGraph cx, LayoutDataProvider provider, EntrySet router1, EntrySet router2);
}
