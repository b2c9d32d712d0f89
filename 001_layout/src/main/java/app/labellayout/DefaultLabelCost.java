package app.labellayout;

/**
 * The core a labeling stage runs before it places labels by default: it keeps the layout as it
 * is.
 */
public class DefaultLabelCost implements LayoutListener {
	public boolean canLayout( LayoutGraph graph ) {
		return true;
	}

	public void doLayout( LayoutGraph graph ) {
	}
}
