/*
 * Wraps another drawer so that the left and right border costs it reads also cover how far each
 * node's labels stick out past the node. During drawNodes the graph's two border data maps are
 * swapped for SpacingCost views, the wrapped drawer runs, and the original maps are put back. The
 * views compute label overhang through maxSpacing, which reads the graph held in gr for the length
 * of that call. Layer index and border setters go straight to the wrapped drawer.
 */
package layout.routing;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.EdgePath;
import app.core.Node;
import geom.Rectangle2;
import app.labellayout.LabelPlacement2;
import app.labellayout.LayoutGraph;
import app.labellayout.NodeLayout;

/**
 * Decorates a {@link Drawer} so that the left and right borders of each node
 * also leave room for the node's labels.
 */
public class SpacingDecorator implements Drawer {
   private Drawer delegate;
   /**
    * Graph of the drawNodes call in progress and null otherwise, so maxSpacing and
    * SpacingCost.getDouble only work inside that call.
    */
   private LayoutGraph gr;

   public SpacingDecorator(Drawer delegate) {
      this.delegate = delegate;
   }

   public void drawNodes(LayoutGraph g, EdgePath[] routes, DataMap2 layers) {
      DataMap2 d1 = g.getDataMap(Drawer.BORDER_LEFT_KEY);
      SpacingCost cost1 = new SpacingCost(d1, true);
      DataMap2 d2 = g.getDataMap(Drawer.BORDER_RIGHT_KEY);
      SpacingCost cost2 = new SpacingCost(d2, false);
      gr = g;
      g.setDataMap(Drawer.BORDER_LEFT_KEY, cost1);
      g.setDataMap(Drawer.BORDER_RIGHT_KEY, cost2);
      // The finally block clears gr and restores the original maps even when the wrapped drawer
      // throws.
      try {
         delegate.drawNodes(g, routes, layers);
      } finally {
         gr = null;
         g.setDataMap(Drawer.BORDER_LEFT_KEY, d1);
         g.setDataMap(Drawer.BORDER_RIGHT_KEY, d2);
      }
   }

   /** How far the labels of the node stick out over its left or right side. */
   protected double maxSpacing(Node n, boolean left) {
      NodeLayout nl = gr.getNodeLayout(n);
      LabelPlacement2[] lps = gr.getLabelPlacements(n);
      // A node without labels adds no overhang.
      if (lps == null || lps.length <= 0) return 0;
      double b = 0;
      for (int i = 0; i < lps.length; ++i) {
         // Boxes lying inside the node give negative overhang, which the starting value of 0
         // clamps away.
         Rectangle2 r = lps[i].getLayoutBox();
         if (left)
            b = Math.max(b, nl.getX() - r.getX());
         else {
            // For example, a node at x 10 with width 20 ends at 30; a label box at x 25 with width
            // 15 ends at 40, giving an overhang of 10.
            b = Math.max(b, r.getX() + r.getWidth() - (nl.getX() + nl.getWidth()));
         }
      }
      return b;
   }

   public void setLayerIndex(AttributeAccessor layerIndex) {
      delegate.setLayerIndex(layerIndex);
   }

   final class SpacingCost implements DataMap2 {
      DataMap2 delegateCost;
      boolean left;

      SpacingCost(DataMap2 cost, boolean left) {
         this.delegateCost = cost;
         this.left = left;
      }

      /**
       * get, getBoolean and getInt pass through to the original map; only getDouble is widened.
       */
      public Object get(Object key) {
         return delegateCost.transform(key);
      }

      public boolean getBoolean(Object key) {
         return delegateCost.isValid(key);
      }

      public double getDouble(Object key) {
         // With no original map the overhang alone counts; an original cost of 5 and an overhang
         // of 10 give 10.
         return Math.max(delegateCost != null ? delegateCost.getCost(key) : 0, maxSpacing((Node)key, left));
      }

      public int getInt(Object key) {
         return delegateCost.getIndex(key);
      }
   }

   /**
    * Border setters change nothing here and pass straight to the wrapped drawer.
    */
   public void setBorderRight(double br) {
      delegate.setBorderRight(br);
   }
   public void setBorderBottom(double br) {
      delegate.setBorderBottom(br);
   }
   public void setBorderTop(double br) {
      delegate.setBorderTop(br);
   }
   public void setBorderLeft(double br) {
      delegate.setBorderLeft(br);
   }
}
