package layout.organic2;

import java.util.List;

/**
 * Super class for calculators which need to invoke multiple other calculators.
 * This class sums up the results of all calculators to one resulting vector
 * per node.
 */
abstract class CompositeCalculator implements ForceModel
{
	/**
	 * buffer vector, used as delta
	 */
	private MutableVector2 accumulator = new Point3F();

	/**
	 * @see ForceModel#computeForce(LayoutNode,LayoutContext,MutableVector2)
	 */
	public Vector2 computeForce(LayoutNode node, LayoutContext context, MutableVector2 out)
	{
		final List calcs = collectCalculators(node, context);
		// A null or empty list returns out unchanged.
		if (calcs == null || calcs.isEmpty())
		{
			// nothing to do
			return out;
		}

		for (int i = 0; i < calcs.size(); i++)
		{
			ForceModel calculator = (ForceModel)calcs.get(i);
			// The shared buffer is cleared before every calculator so results do not add up inside
			// it. The sums go into out, which is never cleared here, so its previous content is
			// kept.
			accumulator.reset();
			out.addVector(calculator.computeForce(node, context, accumulator));
		}

		return out;
	}

	/**
	 * Collects the calculators which should participate in the common force computation.
	 * @param node the node
	 * @param context the context
	 * @return the list of calculators that should be used
	 */
	protected abstract List collectCalculators(LayoutNode node, LayoutContext context);
}
