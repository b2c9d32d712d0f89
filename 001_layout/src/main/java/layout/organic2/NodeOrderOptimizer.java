package layout.organic2;

import app.core.Node;

/**
 * Post-processor that optimizes node order.
 */
class NodeOrderOptimizer extends AbstractGroupData
{
    /**
     * the nodes in processing order
     */
    private Node[] nodes2;

    /**
     * the model degree this node order was initialized for
     */
    private int graphVersion;
    
    /**
     * true if nodes are swapped based on displacement and random picks
     * within a window
     */
    private boolean randomized;

    /**
     * The size of the window from which swap partners are picked.
     */
    private int windowSize;

    /**
     * the threshold for random swaps to occur
     */
    private double threshold = 0.25d;
    
    /**
     * buffer vector, used as accumulator/model
     */
    private MutableVector2 resultVector = new Point3F();

    /**
     * buffer vector, used as delta
     */
    private MutableVector2 tempVector = new Point3F();

    NodeOrderOptimizer()
    {
        this(false);
    }
    
    NodeOrderOptimizer(boolean randomized)
    {
       this.randomized=randomized;
    }
    
    /**
     * Returns the threshold that has to be exceeded in order to make a swap
     * occur.
     * 
     * @return the threshold value
     */
    public double getThreshold()
    {
        return this.threshold;
    }

    /**
     * Sets the threshold that has to be exceeded in order to make a swap
     * occur.
     * 
     * @param thresh the threshold value
     */
    public void setThreshold(double thresh)
    {
        this.threshold = thresh;
    }
    
    /**
     * Returns true if node order will be randomly shifted by this optimizer.
     * 
     * @return if node order will be randomly shifted
     */
    public boolean isRandomized()
    {
        return randomized;
    }
    
    /**
     * Sets true if node order will be randomly shifted by this optimizer.
     * 
     * @param random if node order will be randomly shifted
     */
    public void setRandomized(boolean random)
    {
        randomized=random;
    }
    /**
     * @see Visitor#flush()
     */
    public void flush()
    {
        nodes2 = null;
        graphVersion = -1;
    }

    /**
     * @see Visitor#visitContext(LayoutContext)
     */
    public void visitContext(LayoutContext context)
    {
        ForceLayoutModel graph = context.getGraph();
        // The order is rebuilt on first use, after flush(), and whenever the model's degree
        // differs from the one recorded in initNodes.
        if (nodes2==null||graphVersion!=graph.getDegree())
        {
            nodes2 =initNodes(graph);
        }

        for (int i=0; i<nodes2.length; i++)
        {
            ForceLayoutModel.NodeRecord state= graph.getNodeRecord(nodes2[i]);
            // A magnitude of exactly 1.0 only refreshes the displacement. Such a node gets no
            // forces and takes part in no swap.
            if (state.getMagnitude()==1.0d)
            {
                state.clear();
                state.setDisplacement(EnergyCalculator.computeEnergy(state,context));
            }
            else
            {
                moveNode(state, context);
                // Swaps change nodes2 during this loop. A node moved to a later index can be
                // handled twice in one pass, and one moved earlier can be skipped.
                placeNode(i,state,context);
            }
        }
    }

    /**
     * Determines swaps to take place in the node array.
     * 
     * @param i the index of the node
     * @param state the node's state
     * @param context the context
     */
    private void placeNode(int i, LayoutNode state, LayoutContext context)
    {
        double length = context.getLayoutData().getMinLength();
        double disp = state.getDisplacement();
        
        if (randomized)
        {
            // With minimum length 0.4 and threshold 0.25, the bound is 0.4*1.75 = 0.7. A larger
            // displacement swaps the node with the one windowSize+1 places later, wrapping at the
            // end.
            double thresh=length*(2d-threshold);
            if (disp>thresh)
            {
                // swap this node with a later one
                swapNodes(i,(i+windowSize+1)%nodes2.length);
            }
            // The random swap needs more than two nodes. Indexes are taken modulo the array length
            // so the window wraps, and equal picks leave the order unchanged.
            if (nodes2.length>2&&context.getRandom().nextInRange(0,2)==1)
            {
                // swap two nodes out of the window
                swapNodes(context.getRandom().nextInRange(i+1,i+windowSize)%nodes2.length,
                    context.getRandom().nextInRange(i+1,i+windowSize)%nodes2.length);
            }
        }
        else
        {
            // Picks the partner from nextInt(i+1); when it returns i, swapNodes leaves the order
            // as is.
            swapNodes(i,context.getRandom().nextInt(i+1));
        }

    }

    /**
     * Calculates and applies the forces to the given node.
     * 
     * @param state the node to operate on
     * @param context the context to apply
     */
    protected void moveNode(ForceLayoutModel.NodeRecord state, LayoutContext context)
    {
        // The record is cleared before the forces are summed. Both hooks run once per force model,
        // not once per node.
        state.clear();
        
        // apply each force model to the node
        for (int i = 0; i < nodes.size(); i++)
        {
            ForceModel current = (ForceModel) nodes.get(i);
            tempVector.reset();
            onNodeStart(state);
            state.applyForce(current.computeForce(state, context, tempVector));
            onCalculatorDone(current);
        }
        
        state.setDisplacement(EnergyCalculator.computeEnergy(state, context));
        resultVector.reset();
        layouter.applyForce(state, context, resultVector);
    }

    /**
     * Records the model's degree and window size and returns the graph's nodes.
     * 
     * @param graph the model
     * @return the graph's nodes
     */
    private Node[] initNodes(ForceLayoutModel graph)
    {
        graphVersion =graph.getDegree();
        // A third of the node count plus one, e.g. 10 nodes give 4; never below 1.
        windowSize =graph.getGraph().getNodeCount()/3+1;

        // Swaps rearrange this array in place.
        return  graph.getGraph().getNodeArray();
    }

    /**
     * Call-back for overriding classes.
     * 
     * @param node the node whose calculation is about to start
     */
    protected void onNodeStart(ForceLayoutModel.NodeRecord node)
    {
        // default implementation is empty
    }

    /**
     * Call-back for overriding classes.
     * 
     * @param calc the calculator that has terminated its computation
     */
    protected void onCalculatorDone(ForceModel calc)
    {
        // default implementation is empty
    }

    /**
     * Swaps the source and target nodes in the internal node ordering.
     * @param s source
     * @param t target
     */
    private void swapNodes(int s, int t)
    {
        if (s!=t)
        {
            Node tmp =  nodes2[t];
            nodes2[t] = nodes2[s];
            nodes2[s] = tmp;
        }
    }
}
