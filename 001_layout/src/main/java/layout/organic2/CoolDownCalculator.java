package layout.organic2;

import app.core.AttributeAccessor;
import app.core.DataMap2;
import app.core.EdgePath;
import app.core.Node;
import app.core.Segment;
import app.dominators.Connectivity;
import app.labellayout.LayoutGraph;

/**
 * Class that is tasked to decrease layout changes over time.
 * This class assigns each part of the graph an individual cooldown
 * factor. This allows different parts of the graph to 'cool down'
 * individually.
 */
public class CoolDownCalculator extends LayoutFeature
{
    /**
     * the key under which the per-node cool down factors are stored
     */
    public static final Object COOL_DOWN_FACTOR_KEY = "CoolDownCalculator.DP_KEY_COOL_DOWN_FACTOR";
    
    /**
     * the lower bound of the assigned cool down factors; zero disables the
     * assignment
     */
    private double coolDownFactor;
    
    /**
     * Creates a new instance.
     * @param maxCoolDownFactor cooldown factor - assignments won't fall below
     * this factor.
     */
    public CoolDownCalculator(double maxCoolDownFactor)
    {
        this.coolDownFactor=maxCoolDownFactor;
    }

    /**
     * @see LayoutFeature#configure(OrganicLayouter)
     */
    public void configure(final OrganicLayouter layouter)
    {
        super.configure(layouter);
        
        // The initializer creates the factor map, the finalizer scales displacements by it, and
        // the post-processor removes and disposes it after the run. The latter two do nothing
        // until the map exists.
        layouter.addInitializer(new FactorAssigner());
        layouter.addFinalizer(new EnergyScaler());
        layouter.addPostProcessor(new GroupingStepHandler()
        {
			public void handleStep(LayoutContext context, ForceLayoutModel model)
			{
				LayoutGraph graph=model.getGraph();
				DataMap2 nodeGp=graph.getDataMap(COOL_DOWN_FACTOR_KEY);
				if (nodeGp==null)
				{
					// no data created yet
					return;
				}
				
				graph.removeDataProvider(COOL_DOWN_FACTOR_KEY);
				graph.disposeNodeMap((AttributeAccessor)nodeGp);
			}
        });
    }

    /**
     * Returns the lower bound of the assigned cool down factors
     * @return the cool down factor
     */
    public double getCoolDownFactor()
    {
        return coolDownFactor;
    }

    /**
     * Sets the lower bound of the assigned cool down factors
     * @param energyFactor the cool down factor to set
     */
    public void setCoolDownFactor(double energyFactor)
    {
        this.coolDownFactor = energyFactor;
    }

    /**
     * Calculator for distributing the cool down factor.
     * This calculator assigns each node its own cool down factor
     * based on the size of the component it is a part of. Thus, parts
     * of the graph can cool down individually.
     */
    class FactorAssigner implements GroupingStepHandler
    {
    	/**
    	 * Factor that determines how much stronger the cooling down
    	 * will be for smaller components.
    	 */
    	private double baseFactor=0.1d;
        /**
         * @see GroupingStepHandler#handleStep(LayoutContext,ForceLayoutModel)
         */
        public void handleStep(LayoutContext context, ForceLayoutModel data)
        {
            // A factor of zero disables the feature. No map is created, so the other two handlers
            // return early.
            if (coolDownFactor==0d)
            {
                return;
            }
            
            LayoutGraph graph=data.getGraph();
        	AttributeAccessor aa=graph.createAccessor();
        	
            // Each run of the initializer registers a fresh accessor under the key, replacing the
            // previous one.
            graph.addDataProvider(COOL_DOWN_FACTOR_KEY,aa);
            EdgePath[] sets = Connectivity.getComponentNodes(graph);
            for (int i=0; i<sets.length; i++)
            {
                EdgePath set= sets[i];
                Segment it = set.cursor();
                while(it.valid())
                {
                	// All nodes of one component get the same factor, computed from the component
                	// size.
                	aa.setValue(it.getHead(),computeFactor(set.size()));
                	it.next();
                }
            }
        }
    	
    	/**
    	 * Returns the cooldownfactor for components with the given
    	 * number of nodes.
    	 * 
    	 * @param numNodes The number of nodes in the node's component.
    	 * @return The factor that determines how fast layouting of the given
    	 * component will cool down.
    	 */
    	double computeFactor(int numNodes)
    	{
    		// for smaller number of nodes, we cool down more
        	double f=baseFactor/numNodes;
        	
        	// check if we are below the threshold or the component is large
        	if (f<coolDownFactor||numNodes>32)
        	{
        		// With base 0.1 and a lower bound of 0.01: 5 nodes give 0.02, and 20 nodes give
        		// 0.005, which is raised to 0.01. Components above 32 nodes, e.g. 40, always take
        		// the bound.
        		f=coolDownFactor;
        	}
            System.out.println("returning factor "+f);
            
            return f;
        }
    }
    
    /**
     * Class which scales each node's displacement down by its assigned
     * cool down factor.
     */
    static class EnergyScaler implements GroupingStepHandler
    {
		/**
		 * @see GroupingStepHandler
		 */
		public void handleStep(LayoutContext context, ForceLayoutModel graph)
		{
	        LayoutGraph lg=graph.getGraph();
	    	DataMap2 nodeGp=lg.getDataMap(COOL_DOWN_FACTOR_KEY);
	    	if (nodeGp==null)
	    	{
	    		// no data created yet
	    		return;
	    	}
	    	
	    	Segment it=lg.nodeCursor();
	    	while(it.valid())
	    	{
	    		Node n=it.getHead();
	    		ForceLayoutModel.NodeRecord state=graph.getNodeRecord(n);
	    		// The displacement is multiplied by 1 minus the factor, so 0.02 keeps 98 percent.
	    		// A factor above 1 would reverse the sign.
	    		double displacement= state.getDisplacement();
	    		
                // decrease the energy of this node
	    		state.setDisplacement(displacement*(1d-nodeGp.getDouble(n)));
	    		
	    		it.next();
	    	}
		}
    }
}
