/*
 * Layout stage that lets the next stage in its chain lay out the graph, if one is set, and then
 * fits the result into a fixed rectangle through BoundsFitter.
 */
package layout.organic2;

import app.labellayout.AbstractLayoutStage;
import app.labellayout.LayoutGraph;
import app.labellayout.LayoutListener;
import y.c.h.BoundsFitter;
import java.awt.Rectangle;

/**
 * A constrainer that keeps the graph within the bounds of a given rectangle,
 * {@link BoundsFitter#fit(LayoutGraph,double,double,double,double)}.
 */
class BoundsConstrainer extends AbstractLayoutStage
{
    private Rectangle bounds;
    
    public BoundsConstrainer(LayoutListener next, Rectangle bounds)
    {
        super(next);
        this.bounds=bounds;
    }

    public BoundsConstrainer(Rectangle bounds)
    {
        this.bounds=bounds;
    }

    /**
     * @see LayoutListener#canLayout(LayoutGraph)
     */
    public boolean canLayout(LayoutGraph graph)
    {
        // Only the node count is checked; the next stage is not asked.
        return graph.getNodeCount()!=0;
    }

    /**
     * @see LayoutListener#doLayout(LayoutGraph)
     */
    public void doLayout(LayoutGraph graph)
    {
        if (getNextStage()!=null)
        {
            runNextStage(graph);
        }
        // The rectangle is read here, after the next stage has run, so later edits to the same
        // Rectangle object apply to the next layout.
        BoundsFitter.fit(graph, bounds.x, bounds.y, bounds.width, bounds.height);
    }
}
