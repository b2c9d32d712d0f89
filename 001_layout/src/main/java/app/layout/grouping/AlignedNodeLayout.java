/*
 * Computes a group node's bounds from the box the inherited inset-based placer returns, and
 * enlarges that box when it is smaller than a minimum width or height. The minimum is a per-node
 * size from the data provider under the layout key if there is one, otherwise the configured
 * minimum. The two alignment factors split the added space between the two sides.
 */
package app.layout.grouping;

import java.awt.geom.Rectangle2D;

import app.core.DataMap2;
import app.core.EdgePath;
import app.core.Node;
import app.labellayout.LayoutGraph;
import geom.Dimension2D;

public class AlignedNodeLayout extends InsetsNodePlacer {
    private Object layoutKey;
    private double xAlignment = 0.5;
    private double yAlignment = 0.5;
    private double minWidth;
    private double minHeight;

    public AlignedNodeLayout() {
        this(LayoutKeys.LAYOUT_KEY);
    }

    public AlignedNodeLayout(final Object layoutKey) {
        this.layoutKey = layoutKey;
    }

    public Rectangle2D nodeBounds(LayoutGraph graph, final Node groupNode, final EdgePath children) {
        double myMinWidth = minWidth;
        double myMinHeight = minHeight;
        // The per-node size replaces both configured minimums at once. This happens only when a
        // key is set, a provider is registered under it and it holds a size for this group node.
        if (layoutKey != null) {
            DataMap2 nodeLayouts = graph.getDataProvider(layoutKey);
            if (nodeLayouts != null) {
                Dimension2D nodeSize = (Dimension2D) nodeLayouts.get(groupNode);
                if (nodeSize != null) {
                    myMinWidth = nodeSize.width;
                    myMinHeight = nodeSize.height;
                }
            }
        }

        Rectangle2D box = super.nodeBounds(graph, groupNode, children);
        double bx = box.getX();
        double by = box.getY();
        double bw = box.getWidth();
        double bh = box.getHeight();
        if (bw < myMinWidth) {
            // The box grows by the shortfall and shifts left by the alignment share of it. For
            // example, width 40, minimum 100 and alignment 0.5 move x left by 30, keeping the old
            // box centred; 0 grows only rightwards and 1 only leftwards.
            bx -= xAlignment * (myMinWidth - bw);
            bw = myMinWidth;
        }
        if (bh < myMinHeight) {
            by -= yAlignment * (myMinHeight - bh);
            bh = myMinHeight;
        }
        box.setFrame(bx, by, bw, bh);
        return box;
    }

    public double getXAlignment() {
        return xAlignment;
    }

    public void setXAlignment(double horizontalAlignment) {
        // The negated range test also rejects NaN, which fails every comparison.
        if (!(horizontalAlignment >= 0 && horizontalAlignment <= 1)) {
            throw new IllegalArgumentException("xAlignment must be between 0 and 1. Given alignment is: " + horizontalAlignment);
        }
        xAlignment = horizontalAlignment;
    }

    public double getYAlignment() {
        return yAlignment;
    }

    public void setYAlignment(double verticalAlignment) {
        if (!(verticalAlignment >= 0 && verticalAlignment <= 1)) {
            throw new IllegalArgumentException("yAlignment must be between 0 and 1. Given alignment is: " + verticalAlignment);
        }
        yAlignment = verticalAlignment;
    }

    public Object getLayoutKey() {
        return layoutKey;
    }

    public void setLayoutKey(final Object layoutKey) {
        this.layoutKey = layoutKey;
    }

    public void setMinimumSize(final Dimension2D minSize) {
        minWidth = minSize.width;
        minHeight = minSize.height;
    }

    public Dimension2D getMinimumSize() {
        return new Dimension2D(minWidth, minHeight);
    }

}
