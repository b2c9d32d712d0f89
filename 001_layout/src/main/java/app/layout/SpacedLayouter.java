package app.layout;

import app.labellayout.LayoutListener;

/**
 * A layouter whose horizontal and vertical distances between nodes can be set.
 */
public interface SpacedLayouter extends LayoutListener {
	void setHorizontalSpacing( double spacing );

	void setVerticalSpacing( double spacing );
}
