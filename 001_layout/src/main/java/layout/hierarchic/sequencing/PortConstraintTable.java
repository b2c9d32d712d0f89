/*
 * Holds twelve PortDistributor objects over one NodeLayout, three for each of four faces, and
 * answers per-face queries either by picking one of a face's three slots or by combining all
 * three, summing counts and taking the largest extent. It also gathers edges in an EdgeList that
 * is created on the first addEdge.
 */
package layout.hierarchic.sequencing;

import app.core.Edge;
import app.core.EdgeList;
import app.core.ListCell;
import app.labellayout.NodeLayout;

class PortConstraintTable implements LayerData {
  private NodeLayout context;
  /**
   * Face f uses slots 3f, 3f+1 and 3f+2; only the third slot of each face is built with the flag
   * true.
   */
  private PortDistributor[] constraints;
  private EdgeList edgeList;

  public PortConstraintTable(NodeLayout context) {
    this.context = context;

    // three distributors per face
    constraints = new PortDistributor[12];

    constraints[0] = new PortOffsetProvider(context, 0, false);
    constraints[1] = new PortOffsetProvider(context, 0, false);
    constraints[2] = new PortOffsetProvider(context, 0, true);
    constraints[3] = new PortOffsetProvider(context, 1, false);
    constraints[4] = new PortOffsetProvider(context, 1, false);
    constraints[5] = new PortOffsetProvider(context, 1, true);
    constraints[6] = new PortOffsetProvider(context, 2, false);
    constraints[7] = new PortOffsetProvider(context, 2, false);
    constraints[8] = new PortOffsetProvider(context, 2, true);
    constraints[9] = new PortOffsetProvider(context, 3, false);
    constraints[10] = new PortOffsetProvider(context, 3, false);
    constraints[11] = new PortOffsetProvider(context, 3, true);
  }

  public PortDistributor getFirstNode(int face) {
    // (face + 4) & 3 keeps the low two bits, so any int face maps onto 0..3: face -1 gives 3 and
    // slot 9, face 5 gives 1 and slot 3.
    return constraints[((face + 4) & 3) * 3];

  }

  public PortDistributor getLastNode(int face) {
    return constraints[1 + ((face + 4) & 3) * 3];
  }

  public PortDistributor getNodeAt(int face) {
    return constraints[2 + ((face + 4) & 3) * 3];
  }

  public int getCount(int face) {
    int offset = ((face + 4) & 3) * 3;
    // Each post-increment steps to the next slot, so slots offset, offset+1 and offset+2 are added
    // in turn.
    return constraints[offset++].getCount() + constraints[offset++].getCount() + constraints[offset++].getCount();
  }

  public double getExtent(int face) {
    int offset = ((face + 4) & 3) * 3;
    return Math.max(constraints[offset].getExtent(), Math.max(constraints[offset+1].getExtent(), constraints[offset+2].getExtent()));
  }

  public double getMinCoordinate(int face) {
    // Odd faces return the layout's height, even faces its width.
    return ((face + 4) & 3 & 1) == 1 ? context.getHeight() : context.getWidth();
  }

  public double getMaxCoordinate(int face) {
    throw new UnsupportedOperationException();
  }

  /**
   * Null until the first addEdge call.
   */
  public EdgeList getNodes() {
    return edgeList;
  }

  public ListCell getEdges() {
    return edgeList == null ? null : edgeList.firstCell();
  }

  public void addEdge(Edge e) {
    if (edgeList == null) {
      edgeList = new EdgeList();
    }
    edgeList.add(e);
  }
}
