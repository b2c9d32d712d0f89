/*
 * Extends EdgeSource with choosing source and target nodes, setting chooser, boundary edges and
 * graph, and getting an edge cursor and blocks.
 */
package bcc;

import app.core.DataMap;
import app.core.EdgeList;
import app.core.Node;
import app.core.EdgeCursor;
import app.routing2.EdgeRef;
import app.routing2.EdgeSource;

public interface BccContext extends EdgeSource{

    public Node chooseSource();

    public Node chooseTarget();

    public void setChooser( EdgeOrientation chooser);

    public void setBoundaryEdges( DataMap weight);

    public void setGraph( EdgeRef graph);

    public EdgeCursor newEdgeCursor();

    public EdgeList getBlocks();
}
