/*
 * Turns a distance along a node side (rel) and a distance out from it (abs) into a point, for the
 * side fixed at construction. computeX and computeY give the offset from the point half the node's
 * width and height beyond getX and getY, and pointOf adds the two. The mirrored flag reverses the
 * direction in which rel runs around the border.
 */
package layout.hierarchic.sequencing;

import geom.Point;
import app.labellayout.NodeLayout;

class PortOffsetProvider extends AbstractSpacingModel
{
    protected int side;

    protected boolean mirrored;

    protected NodeLayout node;

    public PortOffsetProvider(NodeLayout node, int side, boolean mirror)
    {
        this.node = node;
        this.side = side;
        this.mirrored = mirror;
    }

    /**
     * Unmirrored, rel starts at the corners (-w/2, -h/2), (w/2, -h/2), (w/2, h/2) and (-w/2, h/2)
     * for sides 0 to 3, running around the border in one direction. Mirrored, it starts at the
     * other end of each side and runs the other way. abs always points away from the node, and a
     * side outside 0 to 3 throws.
     */
    public double computeX(double rel, double abs)
    {
        if (mirrored)
        {
            switch (side)
            {
                case 0:
                    return node.getWidth() * 0.5 - rel;
                case 1:
                    return node.getWidth() * 0.5 + abs;
                case 2:
                    return node.getWidth() * -0.5 + rel;
                case 3:
                    return node.getWidth() * -0.5 - abs;
                default:
                    throw new RuntimeException("Cannot be!");
            }
        }
        else
        {
            switch (side)
            {
                case 0:
                    return node.getWidth() * -0.5 + rel;
                case 1:
                    return node.getWidth() * 0.5 + abs;
                case 2:
                    return node.getWidth() * 0.5 - rel;
                case 3:
                    return node.getWidth() * -0.5 - abs;
                default:
                    throw new RuntimeException("Cannot be!");
            }
        }
    }

    public double computeY(double rel, double abs)
    {
        if (mirrored)
        {
            switch (side)
            {
                case 0:
                    return node.getHeight() * -0.5 - abs;
                case 1:
                    return node.getHeight() * 0.5 - rel;
                case 2:
                    return node.getHeight() * 0.5 + abs;
                case 3:
                    return node.getHeight() * -0.5 + rel;
                default:
                    throw new RuntimeException("Cannot be!");
            }
        }
        else
        {
            switch (side)
            {
                case 0:
                    return node.getHeight() * -0.5 - abs;
                case 1:
                    return node.getHeight() * -0.5 + rel;
                case 2:
                    return node.getHeight() * 0.5 + abs;
                case 3:
                    return node.getHeight() * 0.5 - rel;
                default:
                    throw new RuntimeException("Cannot be!");
            }
        }
    }

    /**
     * Example: a node at (10, 20) sized 40 by 30, unmirrored side 0, rel 5, abs 2 gives x = 30 +
     * (-20 + 5) = 15 and y = 35 + (-15 - 2) = 18.
     */
    public Point pointOf(double rel, double abs)
    {
        return new Point(node.getX() + node.getWidth() * 0.5 + computeX(rel,
                         abs), node.getY() + node.getHeight() * 0.5
                         + computeY(rel, abs));
    }
}
