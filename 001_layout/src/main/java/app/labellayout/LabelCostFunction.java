package app.labellayout;

/**
 * Interface definition for label objective functions.
 */
public interface LabelCostFunction {
	/**
	 * Calculates the cost criterion for a given label instance.
	 */
	double cost( PlacedLabel label );
}
