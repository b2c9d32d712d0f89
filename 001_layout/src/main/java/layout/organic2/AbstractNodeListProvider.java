/*
 * Supplies a node's force list by looking it up in a map the subclass picks for the graph; a null
 * map or a missing entry yields the shared empty list, so the result is never null.
 */
package layout.organic2;

import java.util.Collections;
import java.util.List;
import app.labellayout.LayoutGraph;
import app.core.DataMap2;

abstract class AbstractNodeListProvider extends NodeForceProvider {

  protected List getForces(LayoutNode node, LayoutContext context) {
    DataMap2 nodeSet = getNodeSetFor(context.getGraph().getGraph());
    if (nodeSet == null) {
      return Collections.EMPTY_LIST;
    }
    List list = (List) nodeSet.get(node.getNode());
    if (list == null) {
      return Collections.EMPTY_LIST;
    } else {
      return list;
    }
  }

  protected abstract DataMap2 getNodeSetFor(LayoutGraph graph);

}
