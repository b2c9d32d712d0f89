package app.layout;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Random;

import app.core.Segment;
import geom.Point;
import app.labellayout.GraphLayoutUtils;
import app.labellayout.LayoutGraph;

/**
 * Places every node at a uniformly random center inside bounds; edge layouts are only reset.
 */
public class RandomLayouter extends AbstractLayouter
{

    //default bounds
    private Rectangle bounds = new Rectangle(0,0,500,500);
    /**
     * Set once at construction, so repeated doLayout calls on the same graph give the same
     * positions until setSeed is called.
     */
    private long seed;


    public RandomLayouter()
    {
        setComponentLayouterEnabled(false);
        seed = System.currentTimeMillis();
    }

    /**
     * Sets the bounds for the layout area.
     * The node positions are assigned to values within the bounds.
     */
    public void setBounds(Rectangle bounds)
    {
        // The given rectangle itself is kept, so later changes to it affect the next layout.
        this.bounds = bounds;
    }

    /**
     * Gets the bounds for the layout area.
     * The node positions are assigned to values within the bounds.
     */
    public Rectangle getBounds()
    {
        return bounds;
    }

    protected boolean canLayoutCore(LayoutGraph graph)
    {
        return true;
    }

    protected void doLayoutCore(LayoutGraph graph)
    {
        //clear all edge layouts, only the nodes are placed
        GraphLayoutUtils.resetAllEdgeLayouts(graph);

        //maximum width, height of a node
        double maxWidth = 0;
        double maxHeight = 0;


        Segment segment = graph.nodes();
        while (segment.hasNext())
        {
            maxWidth = Math.max(maxWidth, graph.nodeWidth(segment.getHead()));
            maxHeight = Math.max(maxHeight, graph.nodeHeight(segment.getHead()));
            segment.next();
        }

        Rectangle2D frame = new Rectangle2D.Double();
        // Shrinks the area by half the largest node on each side so nodes stay inside bounds; e.g.
        // 500x500 with widest node 40 and tallest 20 gives centers x in [20, 480), y in [10, 490).
        frame.setFrame(bounds.x + maxWidth / 2, bounds.y +maxHeight / 2, bounds.width - maxWidth, bounds.height - maxHeight);

        // A fresh generator per run restarts the sequence from seed.
        Random rand = new Random(seed);
        segment = graph.nodes();
        while (segment.hasNext())
        {
            Point point = new Point(rand.nextDouble() * frame.getWidth() + frame.getX(), rand.nextDouble() * frame.getHeight() + frame.getY());
            graph.setCenter(segment.getHead(), point);
            segment.next();
        }

    }


    /**
     * Returns the seed for the random number generator.
     */
    public long getSeed()
    {
        return seed;
    }

    /**
     * Sets the seed for the random number generator.
     */
    public void setSeed(long seed)
    {
        this.seed = seed;
    }
}
