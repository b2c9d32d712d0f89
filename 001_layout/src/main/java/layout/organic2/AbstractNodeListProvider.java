package layout.organic2;

import java.util.Collections;
import java.util.List;
import app.labellayout.m;
import app.core.DataMap2;

abstract class AbstractNodeListProvider extends a4 {

  /**
   * A missing provider or a missing entry yields the shared immutable empty list. Otherwise the
   * stored list itself is returned, so callers must not modify the result.
   */
  protected List a(a2 node, ba context) {
    DataMap2 nodeSet = getNodeSetFor(context.a().case_());
    if (nodeSet == null) {
      return Collections.EMPTY_LIST;
    }
    List list = (List) nodeSet.get(node.b());
    if (list == null) {
      return Collections.EMPTY_LIST;
    } else {
      return list;
    }
  }

  protected abstract DataMap2 getNodeSetFor(m graph);

}
