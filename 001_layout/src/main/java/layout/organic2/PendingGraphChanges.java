package layout.organic2;

import app.core.Edge;
import app.core.Node;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A cache for changes to the graph that are not applied right away.
 * All access is synchronized on an internal lock.
 * This cache also queues {@link Runnable} tasks that are run by
 * {@link #flushTasks(LayoutContext)}.
 * The changes are transferred to the layout data
 * with {@link #applyPendingChanges(LayoutContext)}.
 */
abstract class PendingGraphChanges implements LayoutListener, LayoutScheduler {
  /**
   * The list is both the task queue and the monitor guarding every map below.
   */
  private final List lock = new ArrayList();

  protected OrganicLayouter layout;

  /**
   * Enqueues a runnable that will be run by the next flushTasks.
   * Each task is removed from the queue before it runs. If a task throws
   * an exception, it is rethrown as RuntimeException and the remaining
   * tasks stay queued.
   */
  public void enqueue(Runnable run) {
    synchronized (lock) {
      lock.add(run);
    }
  }

  public void flushTasks(LayoutContext context) {
    synchronized (lock) {
      if (lock.isEmpty()) return;
      // The lock is held while tasks run. Java monitors are reentrant, so tasks may call the
      // setters of this cache on the same thread.
      for (Iterator it = lock.iterator(); it.hasNext();) {
        try {
          Runnable next = (Runnable) it.next();
          it.remove();
          next.run();
        } catch (Exception e) {
          throw new RuntimeException(e.getMessage());
        }
      }
    }
    // Runs outside the lock, and only if the queue was not empty and no task threw.
    context.getGraph().update();
  }

  /**
   * Keyed by element, so a later set for the same element replaces the earlier value until the
   * changes are applied.
   */
  private Map edgeWeights = new HashMap();
  private Map nodeWeights = new HashMap();
  private Map nodeMasses = new HashMap();
  private Map nodeXs = new HashMap();
  private Map nodeYs = new HashMap();
  private Map nodeAngles = new HashMap();
  private Map nodeSpacings = new HashMap();
  /**
   * A list, not a set: a node scheduled twice is reset twice.
   */
  private List dirtyNodes = new ArrayList();
  private Map nodePositions = new HashMap();
  private Map nodeCenters = new HashMap();

  /**
   * Accesses the state map for pending changes in the weight of the edges and
   * sets a new weight for a certain edge.
   */
  public void setEdgeWeight(Edge e, double weight) {
    synchronized (lock) {
      if (e == null) throw new NullPointerException("Edge must not be null");
      edgeWeights.put(e, new Double(weight));
    }
  }

  /**
   * Accesses the state map for pending changes in the weight of the nodes.
   */
  public void setNodeWeight(Node n, double weight) {
    synchronized (lock) {
      if (n == null) throw new NullPointerException("Node must not be null");
      nodeWeights.put(n, new Double(weight));
    }
  }

  /**
   * Accesses the state map for pending changes in the mass of the nodes.
   */
  public void setNodeMass(Node n, double mass) {
    synchronized (lock) {
      if (n == null) throw new NullPointerException("Node must not be null");
      nodeMasses.put(n, new Double(mass));
    }
  }

  /**
   * Accesses the state map for pending changes in the x-Position of the node.
   */
  public void setNodeX(Node n, double x) {
    synchronized (lock) {
      if (n == null) throw new NullPointerException("Node must not be null");
      nodeXs.put(n, new Double(x));
    }
  }

  /**
   * Accesses the state map for pending changes in the y-Position of the node.
   */
  public void setNodeY(Node n, double y) {
    synchronized (lock) {
      if (n == null) throw new NullPointerException("Node must not be null");
      nodeYs.put(n, new Double(y));
    }
  }


  /**
   * Accesses the state map for pending changes in the angle of the node.
   */
  public void setNodeAngle(Node n, double angle) {
    synchronized (lock) {
      if (n == null) throw new NullPointerException("Node must not be null");
      nodeAngles.put(n, new Double(angle));
    }
  }

  /**
   * Accesses the state map for pending changes in the spacing of a node.
   */
  public void setNodeSpacing(Node n, double spacing) {
    synchronized (lock) {
      if (n == null) throw new NullPointerException("Node must not be null");
      nodeSpacings.put(n, new Double(spacing));
    }
  }

  /**
   * Schedules a reset of the given node.
   */
  public void scheduleNodeReset(Node n) {
    synchronized (lock) {
      if (n == null) throw new NullPointerException("Node must not be null");
      dirtyNodes.add(n);
    }
  }

  /**
   * Accesses the state map for pending changes in the position of the nodes.
   */
  public void setNodePosition(Node n, Vector2 position) {
    synchronized (lock) {
      if (n == null) throw new NullPointerException("Node must not be null");
      // The vector is stored as given, by reference.
      nodePositions.put(n, position);
    }
  }

  /**
   * Schedules moving a node to
   * <code>(x,y)</code> at the next update.
   */
  public void setNodeCenter(Node n, double x, double y) {
    synchronized (lock) {
      if (n == null) throw new NullPointerException("Node must not be null");
      nodeCenters.put(n, new Point2D.Double(x, y));
    }
  }


  /**
   * Counts queued tasks only; pending value changes are reported by hasPendingChanges.
   */
  public boolean hasPendingTasks() {
    synchronized (lock) {
      return lock.size() > 0;
    }
  }

  public boolean hasPendingChanges() {
    synchronized (lock) {
      return !nodeCenters.isEmpty() ||
        nodeAngles.size() > 0 ||
        nodeYs.size() > 0 ||
        nodeXs.size() > 0 || nodeMasses.size() > 0 ||
        nodeWeights.size() > 0 || edgeWeights.size() > 0 || dirtyNodes.size()>0 ||
          nodeSpacings.size()>0||
          nodePositions.size()>0
        ;
    }
  }

  /**
   * The order of the blocks decides which change wins for the same node. setNodeX is overwritten
   * by a pending center. A pending center's y is overwritten by setNodeY. Positions are applied
   * after X, Y and centers. Resets run last of all. Entries whose element has no record are
   * dropped, because each map is cleared anyway.
   */
  public void applyPendingChanges(LayoutContext context) {
    synchronized (lock) {
      LayoutGraph gi = context.getGraph();
      if (!nodeWeights.isEmpty()) {
        for (Iterator it = nodeWeights.entrySet().iterator(); it.hasNext();) {
          Map.Entry next = (Map.Entry) it.next();
          ForceLayoutModel.NodeRecord info = getNodeRecord(gi, (Node) next.getKey());
          // getNodeRecord gives null for nodes without a record; the value is then discarded.
          if (info == null) continue;
          info.setWeight(((Double) next.getValue()).doubleValue());
        }
        nodeWeights.clear();
      }
      if (!nodeMasses.isEmpty()) {
        for (Iterator it = nodeMasses.entrySet().iterator(); it.hasNext();) {
          Map.Entry next = (Map.Entry) it.next();
          ForceLayoutModel.NodeRecord info = getNodeRecord(gi, (Node) next.getKey());
          if (info == null) continue;
          info.setMass(((Double) next.getValue()).doubleValue());
        }
        nodeMasses.clear();
      }
      if (!nodeXs.isEmpty()) {
        for (Iterator it = nodeXs.entrySet().iterator(); it.hasNext();) {
          Map.Entry next = (Map.Entry) it.next();
          ForceLayoutModel.NodeRecord info = getNodeRecord(gi, (Node) next.getKey());
          if (info == null) continue;
          info.setX(((Double) next.getValue()).doubleValue());
        }
        nodeXs.clear();
      }
      // Applied after nodeXs, so the center's x wins over a separate x.
      if (!nodeCenters.isEmpty()) {
        for (Iterator it = nodeCenters.entrySet().iterator(); it.hasNext();) {
          Map.Entry next = (Map.Entry) it.next();
          ForceLayoutModel.NodeRecord info = getNodeRecord(gi, (Node) next.getKey());
          if (info == null) continue;
          Point2D.Double p = (Point2D.Double) next.getValue();
          info.setX(p.x);
          info.setY(p.y);
        }
        nodeCenters.clear();
      }
      // Applied after nodeCenters, so a separate y wins over the center's y.
      if (!nodeYs.isEmpty()) {
        for (Iterator it = nodeYs.entrySet().iterator(); it.hasNext();) {
          Map.Entry next = (Map.Entry) it.next();
          ForceLayoutModel.NodeRecord info = getNodeRecord(gi, (Node) next.getKey());
          if (info == null) continue;
          info.setY(((Double) next.getValue()).doubleValue());
        }
        nodeYs.clear();
      }
      if (!nodeAngles.isEmpty()) {
        for (Iterator it = nodeAngles.entrySet().iterator(); it.hasNext();) {
          Map.Entry next = (Map.Entry) it.next();
          ForceLayoutModel.NodeRecord info = getNodeRecord(gi, (Node) next.getKey());
          if (info == null) continue;
          info.setAngle(((Double) next.getValue()).doubleValue());
        }
        nodeAngles.clear();
      }
      if (!nodeSpacings.isEmpty()) {
        for (Iterator it = nodeSpacings.entrySet().iterator(); it.hasNext();) {
          Map.Entry next = (Map.Entry) it.next();
          ForceLayoutModel.NodeRecord info = getNodeRecord(gi, (Node) next.getKey());
          if (info == null) continue;
          info.setSpacing(((Double) next.getValue()).doubleValue());
        }
        nodeSpacings.clear();
      }
      // Runs after the x, y and center blocks.
      if (!nodePositions.isEmpty()) {
        for (Iterator it = nodePositions.entrySet().iterator(); it.hasNext();) {
          Map.Entry next = (Map.Entry) it.next();
          ForceLayoutModel.NodeRecord info = getNodeRecord(gi, (Node) next.getKey());
          if (info == null) continue;
          info.setPosition((Vector2)next.getValue());
        }
        nodePositions.clear();
      }
      if (!edgeWeights.isEmpty()) {
        for (Iterator it = edgeWeights.entrySet().iterator(); it.hasNext();) {
          Map.Entry next = (Map.Entry) it.next();
          ForceLayoutModel.EdgeRecord info = getEdgeRecord(gi, (Edge) next.getKey());
          if (info == null) continue;
          info.setWeight(((Double) next.getValue()).doubleValue());
        }
        edgeWeights.clear();
      }
      // Runs last, after every other pending change to the same node.
      if (!dirtyNodes.isEmpty()) {
        for (Iterator it = dirtyNodes.iterator(); it.hasNext();) {
          Node n = (Node) it.next();
          ForceLayoutModel.NodeRecord info = getNodeRecord(gi, n);
          if (info == null) continue;
          info.reset();
        }
        dirtyNodes.clear();
      }

    }
  }

  /** As a stage, binds this cache to the engine that runs it. */
  public void apply(OrganicLayouter layouter) {
    this.layout = layouter;
  }

  public void execute(Runnable task) { enqueue(task); }
  public boolean isReady() { return hasPendingTasks(); }
  public boolean isDone() { return hasPendingChanges(); }
  public void prepare(LayoutContext context) { flushTasks(context); }
  public void complete(LayoutContext context) { applyPendingChanges(context); }
  public void applyForce(Edge edge, double strength) { setEdgeWeight(edge, strength); }
  public void setNodeCharge(Node node, double charge) { setNodeMass(node, charge); }
  public void setNodeSpeed(Node node, double speed) { setNodeSpacing(node, speed); }
  public void setNodePriority(Node node, double priority) { setNodeWeight(node, priority); }
  public LayoutNode stateOf(ForceLayoutModel model, Object node) { return getNodeData(model, node); }

  /**
   * Mobility 1 moves a node freely, 0 holds it: the model keeps the inverse as the node's mass.
   */
  public void setNodeMobility(Node node, double mobility) {
    setNodeMass(node, 1 - mobility);
  }

  /** Queued as a task, since sizes are not among the pending values. */
  public void setNodeSize(final Node node, final double width, final double height) {
    enqueue(new Runnable() {
      public void run() {
        ForceLayoutModel.NodeRecord info = getNodeRecord(layout.getGraph(), node);
        if (info != null) info.setSize(width, height);
      }
    });
  }
}
