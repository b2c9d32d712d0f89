package layout.organic2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstract base class that stores the group nodes, the force strategy and
 * the evaluator shared by its sub-classes.
 */
abstract class AbstractGroupData implements Visitor {

  /**
   * The group nodes handled by this instance.
   */
  protected List nodes;

  protected ForceStrength layouter;

  protected Evaluator groupData;

  AbstractGroupData()
  {
    // nodes is never null. getNodes wraps this same list, so its view reflects later calls to
    // visitList.
    nodes = new ArrayList();
  }

  /**
   * Returns the unmodifiable {@link java.util.List List} of the
   * group nodes in the group handled by this instance.
   * @return the unmodifiable {@link java.util.List List} of the
   * group nodes in the group handled by this instance.
   */
  public List getNodes()
  {
    return Collections.unmodifiableList(nodes);
  }

  /**
   * Copies the graph nodes from the given {@link java.util.List List} to the
   * internal {@link java.util.List java.util.List} of group nodes.
   * @param list the list of graph nodes.
   * @see #getNodes()
   */
  public void visitList(List list)
  {
    // The list is cleared before copying, so contents are replaced, not appended. Passing the view
    // from getNodes() leaves the list empty, because that view is cleared before it is read.
    nodes.clear();
    nodes.addAll(list);
  }

  public ForceStrength getLayouter()
  {
    return layouter;
  }

  public void visitQueue(ForceStrength layouter)
  {
    this.layouter = layouter;
  }

  public Evaluator getGroupData()
  {
    return groupData;
  }

  public void visitEvaluator(Evaluator graphData)
  {
    this.groupData = graphData;
  }

  /**
   * Provides empty implementation.
   */
  public void flush()
  {
  }
}
