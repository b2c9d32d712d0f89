/*
 * Three hooks: applyStart and applyEnd over an EntrySet, and measureSpan returning a double for a
 * node pair within one Group.
 */
package layout.hierarchic.sequencing;

import app.core.Node;
import app.labellayout.LayoutGraph;

public interface LayoutStepper {
    void applyStart(LayoutGraph cx, EntrySet entries, LayoutDataProvider provider);

    double measureSpan(LayoutGraph cx, Group group, LayoutDataProvider provider, Node first, Node second);

    void applyEnd(LayoutGraph cx, EntrySet entries, LayoutDataProvider provider);
}
