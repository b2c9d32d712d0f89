/*
 * Read-only accessors describing one layout step: the graph with its source and target graphs,
 * label boxes by index or relative to a node layout, node-location and first-edge cells, several
 * counts, a position and a layer, a mode byte, a data key, and the EntrySet, port and edge-mode
 * settings. The sixteen OPTION constants are the bytes 0 to 15, and getType simply returns
 * getMode.
 */
package layout.hierarchic.sequencing;

import app.core.Edge;
import app.core.ListCell;
import app.core.Node;
import app.labellayout.NodeLayout;
import geom.Segment2;

public interface LayoutContext {
    byte OPTION_0 = 0;
    byte OPTION_1 = 1;
    byte OPTION_2 = 2;
    byte OPTION_3 = 3;
    byte OPTION_4 = 4;
    byte OPTION_5 = 5;
    byte OPTION_6 = 6;
    byte OPTION_7 = 7;
    byte OPTION_8 = 8;
    byte OPTION_9 = 9;
    byte OPTION_10 = 10;
    byte OPTION_11 = 11;
    byte OPTION_12 = 12;
    byte OPTION_13 = 13;
    byte OPTION_14 = 14;
    byte OPTION_15 = 15;

    Node getGraph();

    Segment2 getLabelBox(int dataIndex);

    Segment2 getLabelBoxInLayout(int labelIdentifier, NodeLayout nodeLayout);

    ListCell getNodeLocations();

    int getNodeCount();

    byte getMode();

    Object getDataKey();

    Node getSourceGraph();

    Edge getFirstEdge();

    int getEdgeCount();

    int getNodeTotal();

    Node getTargetGraph();

    EntrySet getRouter();

    LayoutKeys.EdgeMode getEdgeMode();

    PortConstraintSettings getPortAssigner();

    SortableKey getPathContext();
    int getPosition();
    int getLayer();
    ListCell firstEdgeCell();
    default byte getType() { return getMode(); }
}
