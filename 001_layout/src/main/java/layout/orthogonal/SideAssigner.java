package layout.orthogonal;

import java.util.ArrayList;
import java.util.Collection;

import app.core.DataMap2;
import app.core.Edge;
import app.core.Graph;
import geom.Point;
import app.labellayout.Bend;
import app.labellayout.LayerPosition;
import app.labellayout.LayoutGraph;

/**
 * Helper methods to retrieve each edge's list of side assignments.
 */
final class SideAssigner {
  private SideAssigner() {
  }

  /**
   * Returns the list of side assignments for the given edge. This returns null
   * if the DataMap2 giving the list for each edge does not exist.
   */
  public static Collection findSideRecords(Graph graph, Edge edge,
      boolean source) {
    DataMap2 sidesTable = graph.getDataMap(source ? Bend.SOURCE_KEY
        : Bend.TARGET_KEY);
    Collection result = null;
    if (sidesTable != null) {
      result = (Collection) sidesTable.get(edge);
    }

    return result;
  }

  /**
   * This is a shallow copy. The list is new, but the Bend elements are shared with the map.
   */
  public static Collection copySideRecords(Graph graph, Edge edge,
      boolean source) {
    DataMap2 sidesTable = graph.getDataMap(source ? Bend.SOURCE_KEY
        : Bend.TARGET_KEY);
    Collection result = null;
    if (sidesTable != null) {
      result = (Collection) sidesTable.get(edge);
      if (result != null) {
        result = new ArrayList(result);
      }
    }
    return result;
  }

  /**
   * For a self-loop, removes the sides shared by the first source and the
   * first target side assignment, so that both ends keep at least one side.
   * Both collections are replaced by a single resulting assignment.
   */
  public static void balanceSides(LayoutGraph layout, Edge loop,
      Collection sourceBendSets, Collection targetBendSets) {
    if (!loop.isLoop()) {
      return;
    }
    // A new list created here is local. The caller sees the balanced result only in collections it
    // passed in as non-null.
    if (sourceBendSets == null) {
      sourceBendSets = new ArrayList(1);
    }
    Bend sourceSides;
    if (sourceBendSets.isEmpty()) {
      sourceSides = Bend.ofSides(255);
    } else {
      // Only the first assignment of each end is used. Any others are dropped when both
      // collections are cleared below.
      sourceSides = (Bend) sourceBendSets.iterator().next();
    }
    if (targetBendSets == null) {
      targetBendSets = new ArrayList(1);
    }
    Bend targetSides;
    if (targetBendSets.isEmpty()) {
      targetSides = Bend.ofSides(255);
    } else {
      targetSides = (Bend) targetBendSets.iterator().next();
    }

    if (sharesSide(sourceSides, targetSides)) {
      boolean[] sourceSidesX = decodeSides(sourceSides.getSides());
      boolean[] targetSidesX = decodeSides(targetSides.getSides());
      // When both ends have equal counts, the else branch runs, so the shared sides are stripped
      // from the target.
      if (countActiveSides(sourceSidesX) > countActiveSides(targetSidesX)) {
        // the source has more possible sides: remove the shared ones there
        for (int i = 0; i < targetSidesX.length; ++i) {
          if (sourceSidesX[i] && targetSidesX[i]) {
            sourceSidesX[i] = false;
          }
        }
        // if no side is left, move one side over from the target
        if (countActiveSides(sourceSidesX) == 0) {
          for (int i = 0; i < targetSidesX.length; ++i) {
            if (targetSidesX[i]) {
              int se = (targetSidesX.length + i - 1) % targetSidesX.length;
              sourceSidesX[se] = true;
              targetSidesX[se] = false;
              break;
            }
          }
        }
      } else {
        // now do the same the other way around
        for (int i = 0; i < sourceSidesX.length; ++i) {
          if (sourceSidesX[i] && targetSidesX[i]) {
            targetSidesX[i] = false;
          }
        }
        // if no side is left, move one side over from the source
        if (countActiveSides(targetSidesX) == 0) {
          for (int i = 0; i < sourceSidesX.length; ++i) {
            if (sourceSidesX[i]) {
              int se = (i + 1) % sourceSidesX.length;
              targetSidesX[se] = true;
              sourceSidesX[se] = false;
              break;
            }
          }
        }
      }
      sourceSides = withSides(sourceSides, encodeSides(sourceSidesX));
      targetSides = withSides(targetSides, encodeSides(targetSidesX));
    }

    // Both collections end up holding exactly one assignment, even when no side was shared.
    sourceBendSets.clear();
    sourceBendSets.add(sourceSides);
    targetBendSets.clear();
    targetBendSets.add(targetSides);
  }

  /**
   * The array order is 1, 4, 2, 8, which is above, right, below, left in the SideUtil codes.
   * decodeSides uses the same order, and bits other than these four are not kept. For example,
   * decodeSides(5) gives {true,true,false,false}, and encoding that gives 5 again.
   */
  private static int encodeSides(boolean[] sides) {
    int result = 0;
    if (sides[0]) {
      result |= 1;
    }
    if (sides[1]) {
      result |= 4;
    }
    if (sides[2]) {
      result |= 2;
    }
    if (sides[3]) {
      result |= 8;
    }
    return result;
  }

  private static boolean[] decodeSides(int sides) {
    boolean[] result = new boolean[4];
    if ((sides & 1) != 0) {
      result[0] = true;
    }
    if ((sides & 4) != 0) {
      result[1] = true;
    }
    if ((sides & 2) != 0) {
      result[2] = true;
    }
    if ((sides & 8) != 0) {
      result[3] = true;
    }
    return result;
  }

  private static int countActiveSides(boolean[] sides) {
    int result = 0;
    for (int i = 0; i < sides.length; ++i) {
      if (sides[i]) {
        ++result;
      }
    }
    return result;
  }

  private static boolean sharesSide(Bend b0, Bend b1) {
    return (b0.hasSide(1) && b1.hasSide(1))
        || (b0.hasSide(2) && b1.hasSide(2))
        || (b0.hasSide(4) && b1.hasSide(4))
        || (b0.hasSide(8) && b1.hasSide(8));
  }

  private static Bend withSides(Bend b, int sides) {
    if (b.hasPosition()) {
      return Bend.create(b.getX(), b.getY(), sides, b.isStrong());
    }
    return Bend.create(sides, b.isStrong());
  }

  /**
   * Adds the side assignment of the given edge end to <code>sides</code>,
   * using the end point of the edge if its position is fixed.
   */
  public static Collection collectSide(LayoutGraph lGraph, Edge e,
      Collection sides, boolean source) {
    LayerPosition layer;
    if (source) {
      layer = LayerPosition.ofSource(lGraph, e);
      lGraph.getEdgeLayout(e).getSourcePoint();
    } else {
      layer = LayerPosition.ofTarget(lGraph, e);
      lGraph.getEdgeLayout(e).getTargetPoint();
    }

    // An assignment is added only if the end has a LayerPosition. The caller must keep the
    // returned collection, because a new one is created when sides is null.
    if (layer != null) {
      Bend side = Bend.create(layer);
      // With a fixed point, the assignment takes the current end point coordinates and keeps the
      // same sides.
      if (layer.hasFixedPoint()) {
        Point endpoint = source ? lGraph.getEdgeLayout(e).getSourcePoint() : lGraph
            .getEdgeLayout(e).getTargetPoint();
        side = Bend.create(endpoint.x, endpoint.y, side.getSides());
      }
      if (sides == null) {
        sides = new ArrayList(1);
      }
      sides.add(side);
    }
    return sides;
  }
}
